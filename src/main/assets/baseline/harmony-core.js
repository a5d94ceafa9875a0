/*
 * harmony-core.js: the app's own rules, as a registry of modules keyed "main/ets/<module>".
 * Evaluated as a plain global script by QuickJS before engine/bridge.js. Kotlin reaches it only
 * through Harmony.call(module, function, argsJson) and the __bridge functions; every argument is
 * a string and every result that Kotlin parses is JSON text ("null" for undefined).
 * A module is define(name, function (exports, require) { ... }); require(name) takes
 * "engine/x" or "main/ets/engine/x" and builds the module on first use.
 */
(function (global) {
  "use strict";
  var factories = {};
  var cache = {};

  function key(name) {
    return name.indexOf("main/ets/") === 0 ? name : "main/ets/" + name;
  }

  function define(name, factory) {
    factories[key(name)] = factory;
  }

  function require(name) {
    var id = key(name);
    if (!Object.prototype.hasOwnProperty.call(cache, id)) {
      if (!factories[id]) throw new Error("未知模块：" + id);
      var exports = {};
      cache[id] = exports;
      factories[id](exports, require);
    }
    return cache[id];
  }

  function json(value) {
    return value === undefined ? "null" : JSON.stringify(value);
  }

  global.Harmony = {
    require: require,
    json: json,
    call: function (module, name, argsJson) {
      var exports = require(module);
      var fn = exports[name];
      if (typeof fn !== "function") throw new Error("未知函数：" + module + "." + name);
      return json(fn.apply(exports, JSON.parse(argsJson || "[]")));
    }
  };

  // ==== engine/hapticbudget (build issue) ====
  define("engine/hapticbudget", function (exports) {
    // The app's day starts at 07:00 (AppRule.letterHour); night runs from startHour until then.
    var NIGHT_END_HOUR = 7;

    // Takes count transients at nowMs when the keyboard, the interval and the toss budget allow it.
    function take(budget, nowMs, count) {
      if (budget.shown || nowMs - budget.lastAt < budget.minIntervalMs) return false;
      if (budget.tossing && budget.used + count > budget.maxPerToss) return false;
      budget.lastAt = nowMs;
      budget.used += count;
      return true;
    }

    // Transient budget for haptics. Every transient keeps minIntervalMs from the last one; between
    // beginToss and endToss at most maxPerToss transients play, the toss pattern's own included.
    // While the soft keyboard is shown, no transient plays.
    class HapticBudget {
      constructor(minIntervalMs, maxPerToss) {
        this.minIntervalMs = minIntervalMs;
        this.maxPerToss = maxPerToss;
        this.lastAt = -Infinity;
        this.tossAt = -Infinity;
        this.tossing = false;
        this.used = 0;
        this.shown = false;
      }

      get keyboardShown() {
        return this.shown;
      }

      set keyboardShown(value) {
        if (typeof value !== "boolean") throw new TypeError("keyboardShown 须为布尔值：" + JSON.stringify(value));
        this.shown = value;
      }

      allow(nowMs) {
        return take(this, nowMs, 1);
      }

      // A toss starts a fresh budget, from which its pattern takes its transients at once.
      beginToss(nowMs, transients) {
        this.tossing = true;
        this.used = 0;
        if (!take(this, nowMs, transients)) return false;
        this.tossAt = nowMs;
        return true;
      }

      // The line-ink transient stays silent within suppressMs after a toss pattern began.
      allowLineInk(nowMs, suppressMs) {
        return nowMs - this.tossAt >= suppressMs && take(this, nowMs, 1);
      }

      endToss() {
        this.tossing = false;
        this.used = 0;
      }
    }

    function dbToGain(db) {
      return Math.pow(10, db / 20);
    }

    exports.HapticBudget = HapticBudget;
    exports.dbToGain = dbToGain;
    exports.nightGain = function (hour, startHour, db) {
      return hour >= startHour || hour < NIGHT_END_HOUR ? dbToGain(db) : 1;
    };
  });
  // ==== end engine/hapticbudget ====


  // ==== part 1: calendar, letterday, hexagram, classics, pinyin, cast, context, format, model/Records, model/CitationDetail ====

  // ==== end part 1 ====


  // ==== part 2: question, questionsuggestions, clarification, approvedstream, readingcheck, shake ====

  // ==== end part 2 ====
})(globalThis);
