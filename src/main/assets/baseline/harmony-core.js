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

  // ==== end engine/hapticbudget ====


  // ==== part 1: calendar, letterday, hexagram, classics, pinyin, cast, context, format, model/Records, model/CitationDetail ====

  // ==== end part 1 ====


  // ==== part 2: question, questionsuggestions, clarification, approvedstream, readingcheck, shake ====

  // ==== end part 2 ====
})(globalThis);
