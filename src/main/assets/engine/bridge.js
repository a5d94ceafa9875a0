/*
 * bridge.js: the __bridge functions that HarmonyEngine calls beside Harmony.call. Live objects
 * (ApprovedStream, HapticBudget, ShakeDetector, ...) stay in a handle table; Kotlin holds their ids.
 */
(function (global) {
  "use strict";
  var require = global.Harmony.require;
  var json = global.Harmony.json;
  var live = {};
  var next = 1;

  function object(id) {
    var target = live[id];
    if (!target) throw new Error("对象已释放：" + id);
    return target;
  }

  global.__bridge = {
    value: function (module, name) {
      return json(require(module)[name]);
    },
    newObject: function (module, name, argsJson) {
      var Type = require(module)[name];
      if (typeof Type !== "function") throw new Error("未知类：" + module + "." + name);
      var args = JSON.parse(argsJson || "[]");
      var id = name + "#" + next++;
      live[id] = new (Function.prototype.bind.apply(Type, [null].concat(args)))();
      return id;
    },
    invoke: function (id, method, argsJson) {
      var target = object(id);
      if (typeof target[method] !== "function") throw new Error("未知方法：" + method);
      return json(target[method].apply(target, JSON.parse(argsJson || "[]")));
    },
    get: function (id, name) {
      return json(object(id)[name]);
    },
    set: function (id, name, valueJson) {
      object(id)[name] = JSON.parse(valueJson);
      return "";
    },
    free: function (id) {
      delete live[id];
      return "";
    },
    // The ApprovedStream takes all text received so far and the reading context; it answers
    // {ok, events: [{kind, value}]}.
    consume: function (id, full, inputJson) {
      return json(object(id).consume(full, JSON.parse(inputJson)));
    },
    // {ok, agrees, output, failure} for a whole reading text against the context and the stream.
    checkReading: function (id, text, inputJson) {
      return json(object(id).checkReading(text, JSON.parse(inputJson)));
    },
    refreshClassics: function (contextJson) {
      return json(require("engine/context").refreshClassics(JSON.parse(contextJson)));
    }
  };
})(globalThis);
