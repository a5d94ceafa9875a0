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

  (function () {
    var STEMS = "甲乙丙丁戊己庚辛壬癸", BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    var ELEMENTS = "木火土金水", BRANCH_ELEMENT = "420021123324";
    var DIGITS = "一二三四五六七八九十";

    function cnNumber(n) {
      if (n <= 10) return DIGITS[n - 1];
      if (n < 20) return "十" + DIGITS[n - 11];
      return DIGITS[Math.floor(n / 10) - 1] + "十" + (n % 10 ? DIGITS[n % 10 - 1] : "");
    }
    function ganzhi(i) { return STEMS[i % 10] + BRANCHES[i % 12]; }
    function str(v) { return typeof v === "string" ? v : ""; }
    function obj(v) { return v && typeof v === "object" && !Array.isArray(v) ? v : {}; }

    define("engine/calendar", function (exports) {
      // Lunar years 1900-2100: bits 0-3 leap month (0 none), bits 4-15 months 1..12 (1 = 30 days,
      // month 1 in bit 15), bit 16 the leap month's size.
      var INFO = [
        0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
        0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
        0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
        0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
        0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
        0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
        0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
        0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
        0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
        0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
        0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
        0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
        0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
        0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
        0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
        0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
        0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
        0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
        0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
        0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
        0x0d520
      ];
      var DAY = 86400000, MONTHS = "正二三四五六七八九十冬腊";

      function monthDays(info, m) { return info & (0x10000 >> m) ? 30 : 29; }
      function leapDays(info) { return info & 0xf ? (info & 0x10000 ? 30 : 29) : 0; }
      function yearDays(info) {
        var n = leapDays(info);
        for (var m = 1; m <= 12; m++) n += monthDays(info, m);
        return n;
      }

      function civilOf(epochMs, offsetMinutes) {
        var ms = Number(epochMs), offset = Math.round(Number(offsetMinutes) || 0);
        var d = new Date(ms + offset * 60000);
        if (isNaN(d.getTime())) throw new Error("时间无效");
        return {
          year: d.getUTCFullYear(), month: d.getUTCMonth() + 1, day: d.getUTCDate(),
          hour: d.getUTCHours(), minute: d.getUTCMinutes(), second: d.getUTCSeconds(),
          weekday: d.getUTCDay(), offset: offset
        };
      }

      function instantOf(c) {
        return Date.UTC(c.year, c.month - 1, c.day, c.hour || 0, c.minute || 0, c.second || 0) - (c.offset || 0) * 60000;
      }

      // Lunar year, month (leap flag) and day of a civil date, from the table.
      function lunarNumbers(c) {
        var rest = Math.round((Date.UTC(c.year, c.month - 1, c.day) - Date.UTC(1900, 0, 31)) / DAY);
        var year = 1900;
        while (rest >= 0 && year <= 2100 && rest >= yearDays(INFO[year - 1900])) rest -= yearDays(INFO[year++ - 1900]);
        if (rest < 0 || year > 2100 || isNaN(rest)) throw new Error("农历只支持 1900 至 2100 年");
        var info = INFO[year - 1900], leap = info & 0xf;
        for (var m = 1; m <= 12; m++) {
          if (rest < monthDays(info, m)) return { year: year, month: m, leap: false, day: rest + 1 };
          rest -= monthDays(info, m);
          if (m === leap) {
            if (rest < leapDays(info)) return { year: year, month: m, leap: true, day: rest + 1 };
            rest -= leapDays(info);
          }
        }
        throw new Error("农历换算失败");
      }

      function dayName(d) {
        return d <= 10 ? "初" + cnNumber(d) : d < 20 ? "十" + DIGITS[d - 11] : d === 20 ? "二十" : d < 30 ? "廿" + DIGITS[d - 21] : "三十";
      }

      function hourBranch(hour) { return Math.floor(((hour || 0) + 1) / 2) % 12; }

      function lunarOf(civil) {
        var c = obj(civil), l = lunarNumbers(c);
        return {
          year: ganzhi((l.year - 4 + 600) % 60) + "年",
          month: (l.leap ? "闰" : "") + MONTHS[l.month - 1] + "月",
          day: dayName(l.day),
          hour: BRANCHES[hourBranch(c.hour)] + "时"
        };
      }

      // Apparent ecliptic longitude of the sun in degrees (low-precision solar theory, ~0.01°).
      function sunLongitude(ms) {
        var t = (ms / DAY + 2440587.5 - 2451545) / 36525, rad = Math.PI / 180;
        var l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        var m = (357.52911 + 35999.05029 * t - 0.0001537 * t * t) * rad;
        var c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m) +
          (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
        var omega = (125.04 - 1934.136 * t) * rad;
        return ((l0 + c - 0.00569 - 0.00478 * Math.sin(omega)) % 360 + 360) % 360;
      }

      // Stem-branch indexes (0..59) of year, month, day and hour. Months turn at the twelve jie
      // (立春 at 315°, 惊蛰 at 345°, ...), the year at 立春; the day at civil midnight, and the
      // late 子 hour (23:00) takes the next day's stem.
      function pillars(civil) {
        var c = obj(civil), ms = instantOf(c);
        if (isNaN(ms)) throw new Error("时间无效");
        var k = Math.floor(((sunLongitude(ms) - 315 + 360) % 360) / 30);
        var year = c.year - (c.month <= 2 && k >= 10 ? 1 : 0);
        var ys = ((year - 4) % 10 + 10) % 10;
        var day = ((Math.round((Date.UTC(c.year, c.month - 1, c.day) - Date.UTC(1949, 9, 1)) / DAY) % 60) + 60) % 60;
        var hb = hourBranch(c.hour), hs = ((day + (c.hour >= 23 ? 1 : 0)) % 5 * 2 + hb) % 10;
        var ms2 = (ys * 2 + 2 + k) % 10, mb = (k + 2) % 12;
        return {
          year: ((year - 4) % 60 + 60) % 60,
          month: (ms2 * 6 - mb * 5 + 60) % 60,
          day: day,
          hour: (hs * 6 - hb * 5 + 60) % 60
        };
      }

      function ganzhiOf(civil) {
        var p = pillars(civil);
        return { year: ganzhi(p.year), month: ganzhi(p.month), day: ganzhi(p.day), hour: ganzhi(p.hour) };
      }

      function pad(n, w) { n = String(Math.abs(n)); while (n.length < (w || 2)) n = "0" + n; return n; }

      function formatIsoTime(civil) {
        var c = obj(civil), off = c.offset || 0;
        if (typeof c.year !== "number" || typeof c.month !== "number" || typeof c.day !== "number") throw new Error("时间无效");
        return pad(c.year, 4) + "-" + pad(c.month) + "-" + pad(c.day) + "T" + pad(c.hour || 0) + ":" + pad(c.minute || 0) +
          ":" + pad(c.second || 0) + (off < 0 ? "-" : "+") + pad(Math.floor(Math.abs(off) / 60)) + ":" + pad(Math.abs(off) % 60);
      }

      // The inverse of formatIsoTime; null for a text that is no valid time.
      function parseIsoTime(text) {
        var m = /^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2})(?::(\d{2})(?:\.\d+)?)?(Z|([+-])(\d{2}):?(\d{2}))?$/.exec(str(text).trim());
        if (!m) return null;
        var off = m[8] ? (m[8] === "-" ? -1 : 1) * (m[9] * 60 + +m[10]) : 0;
        var c = civilOf(Date.UTC(+m[1], m[2] - 1, +m[3], +m[4], +m[5], +(m[6] || 0)) - off * 60000, off);
        return c.year === +m[1] && c.month === +m[2] && c.day === +m[3] && c.hour === +m[4] ? c : null;
      }

      exports.civilOf = civilOf;
      exports.lunarOf = lunarOf;
      exports.ganzhiOf = ganzhiOf;
      exports.formatIsoTime = formatIsoTime;
      exports.parseIsoTime = parseIsoTime;
      exports.pillars = pillars;
    });

    define("engine/letterday", function (exports) {
      var DAY = 86400000, HOUR = 3600000;
      function number(v) {
        var n = Number(v);
        if (!isFinite(n)) throw new Error("时间无效");
        return n;
      }
      // Days since 1970-01-01 of the local letter day, which begins at `hour` o'clock.
      exports.letterDaySerial = function (nowMs, offsetMinutes, hour) {
        return Math.floor((number(nowMs) + number(offsetMinutes) * 60000 - number(hour) * HOUR) / DAY);
      };
      // The letter day's opening as local wall time counted as UTC (read it with civilOf(x, 0)).
      exports.letterCivilTime = function (serial, hour) {
        return Math.floor(number(serial)) * DAY + number(hour) * HOUR;
      };
    });

    define("engine/hexagram", function (exports) {
      // Trigrams in the order 乾兑离震巽坎艮坤, lines bottom to top; palace element as an index into ELEMENTS.
      var TRIGRAMS = {
        name: "乾兑离震巽坎艮坤", nameTrad: "乾兌離震巽坎艮坤",
        symbol: "天泽火雷风水山地", symbolTrad: "天澤火雷風水山地",
        code: ["111", "110", "101", "100", "011", "010", "001", "000"], element: "33100422"
      };
      // King Wen order: upper and lower trigram index of hexagrams 1..64.
      var PAIRS = "00775365500575574001700702207637136471472362677303606314552216340630277242215635614310041774155412243366463132264411455141365225";
      var SHORT = ("乾 坤 屯 蒙 需 讼 师 比 小畜 履 泰 否 同人 大有 谦 豫 随 蛊 临 观 噬嗑 贲 剥 复 无妄 大畜 颐 大过 坎 离 " +
        "咸 恒 遁 大壮 晋 明夷 家人 睽 蹇 解 损 益 夬 姤 萃 升 困 井 革 鼎 震 艮 渐 归妹 丰 旅 巽 兑 涣 节 中孚 小过 既济 未济").split(" ");
      var SHORT_TRAD = ("乾 坤 屯 蒙 需 訟 師 比 小畜 履 泰 否 同人 大有 謙 豫 隨 蠱 臨 觀 噬嗑 賁 剝 復 無妄 大畜 頤 大過 坎 離 " +
        "咸 恒 遯 大壯 晉 明夷 家人 睽 蹇 解 損 益 夬 姤 萃 升 困 井 革 鼎 震 艮 漸 歸妹 豐 旅 巽 兌 渙 節 中孚 小過 既濟 未濟").split(" ");
      var byCode = {};

      function trigram(i) {
        return { name: TRIGRAMS.name[i], symbol: TRIGRAMS.symbol[i] };
      }

      function hexagramByNumber(n) {
        n = Number(n);
        if (!(n >= 1 && n <= 64 && n % 1 === 0)) throw new Error("卦序无效：" + n);
        var u = +PAIRS[2 * n - 2], l = +PAIRS[2 * n - 1], same = u === l;
        return {
          number: n,
          nameSimp: same ? TRIGRAMS.name[u] + "为" + TRIGRAMS.symbol[u] : TRIGRAMS.symbol[u] + TRIGRAMS.symbol[l] + SHORT[n - 1],
          nameTrad: same ? TRIGRAMS.nameTrad[u] + "為" + TRIGRAMS.symbolTrad[u] : TRIGRAMS.symbolTrad[u] + TRIGRAMS.symbolTrad[l] + SHORT_TRAD[n - 1],
          shortSimp: SHORT[n - 1], shortTrad: SHORT_TRAD[n - 1],
          code: TRIGRAMS.code[l] + TRIGRAMS.code[u],
          upper: trigram(u), lower: trigram(l),
          upperIndex: u, lowerIndex: l
        };
      }

      for (var n = 1; n <= 64; n++) byCode[hexagramByNumber(n).code] = n;

      // The King Wen number of a six-character bottom-to-top code of '1' (yang) and '0'; 0 if none.
      function numberOfCode(code) { return byCode[code] || 0; }

      // 初九 / 九二 / ... / 上六 for position 1 (bottom) .. 6.
      function lineName(position, yang) {
        var p = Number(position), kind = yang === true ? "九" : "六";
        if (!(p >= 1 && p <= 6 && p % 1 === 0)) throw new Error("爻位无效：" + position);
        return p === 1 ? "初" + kind : p === 6 ? "上" + kind : kind + DIGITS[p - 1];
      }

      exports.hexagramByNumber = hexagramByNumber;
      exports.numberOfCode = numberOfCode;
      exports.lineName = lineName;
      exports.TRIGRAMS = TRIGRAMS;
    });

    define("engine/classics", function (exports) {
      // The Zhouyi (public domain): per hexagram in King Wen order 卦辞|大象 (without 象曰)|爻辞 of lines
      // 1..6 (bottom first)|用九/用六 for 乾 and 坤.
      var TEXTS = [
        "元亨，利贞。|天行健，君子以自强不息。|潜龙勿用。|见龙在田，利见大人。|君子终日乾乾，夕惕若，厉无咎。|或跃在渊，无咎。|飞龙在天，利见大人。|亢龙有悔。|用九：见群龙无首，吉。",
        "元亨，利牝马之贞。君子有攸往，先迷后得主，利。西南得朋，东北丧朋。安贞吉。|地势坤，君子以厚德载物。|履霜，坚冰至。|直方大，不习无不利。|含章可贞。或从王事，无成有终。|括囊，无咎无誉。|黄裳，元吉。|龙战于野，其血玄黄。|用六：利永贞。",
        "元亨，利贞。勿用有攸往，利建侯。|云雷，屯；君子以经纶。|磐桓，利居贞，利建侯。|屯如邅如，乘马班如。匪寇婚媾，女子贞不字，十年乃字。|即鹿无虞，惟入于林中，君子几不如舍，往吝。|乘马班如，求婚媾，往吉，无不利。|屯其膏，小贞吉，大贞凶。|乘马班如，泣血涟如。",
        "亨。匪我求童蒙，童蒙求我。初筮告，再三渎，渎则不告。利贞。|山下出泉，蒙；君子以果行育德。|发蒙，利用刑人，用说桎梏，以往吝。|包蒙吉，纳妇吉，子克家。|勿用取女，见金夫，不有躬，无攸利。|困蒙，吝。|童蒙，吉。|击蒙，不利为寇，利御寇。",
        "有孚，光亨，贞吉。利涉大川。|云上于天，需；君子以饮食宴乐。|需于郊，利用恒，无咎。|需于沙，小有言，终吉。|需于泥，致寇至。|需于血，出自穴。|需于酒食，贞吉。|入于穴，有不速之客三人来，敬之终吉。",
        "有孚，窒惕，中吉，终凶。利见大人，不利涉大川。|天与水违行，讼；君子以作事谋始。|不永所事，小有言，终吉。|不克讼，归而逋，其邑人三百户，无眚。|食旧德，贞厉，终吉。或从王事，无成。|不克讼，复即命，渝安贞，吉。|讼，元吉。|或锡之鞶带，终朝三褫之。",
        "贞，丈人吉，无咎。|地中有水，师；君子以容民畜众。|师出以律，否臧凶。|在师中，吉无咎，王三锡命。|师或舆尸，凶。|师左次，无咎。|田有禽，利执言，无咎。长子帅师，弟子舆尸，贞凶。|大君有命，开国承家，小人勿用。",
        "吉。原筮元永贞，无咎。不宁方来，后夫凶。|地上有水，比；先王以建万国，亲诸侯。|有孚比之，无咎。有孚盈缶，终来有它，吉。|比之自内，贞吉。|比之匪人。|外比之，贞吉。|显比，王用三驱，失前禽，邑人不诫，吉。|比之无首，凶。",
        "亨。密云不雨，自我西郊。|风行天上，小畜；君子以懿文德。|复自道，何其咎？吉。|牵复，吉。|舆说辐，夫妻反目。|有孚，血去惕出，无咎。|有孚挛如，富以其邻。|既雨既处，尚德载，妇贞厉。月几望，君子征凶。",
        "履虎尾，不咥人，亨。|上天下泽，履；君子以辨上下，定民志。|素履，往无咎。|履道坦坦，幽人贞吉。|眇能视，跛能履，履虎尾，咥人，凶。武人为于大君。|履虎尾，愬愬，终吉。|夬履，贞厉。|视履考祥，其旋元吉。",
        "小往大来，吉亨。|天地交，泰；后以财成天地之道，辅相天地之宜，以左右民。|拔茅茹，以其汇，征吉。|包荒，用冯河，不遐遗，朋亡，得尚于中行。|无平不陂，无往不复，艰贞无咎。勿恤其孚，于食有福。|翩翩，不富以其邻，不戒以孚。|帝乙归妹，以祉元吉。|城复于隍，勿用师，自邑告命，贞吝。",
        "否之匪人，不利君子贞，大往小来。|天地不交，否；君子以俭德辟难，不可荣以禄。|拔茅茹，以其汇，贞吉亨。|包承，小人吉，大人否亨。|包羞。|有命无咎，畴离祉。|休否，大人吉。其亡其亡，系于苞桑。|倾否，先否后喜。",
        "同人于野，亨。利涉大川，利君子贞。|天与火，同人；君子以类族辨物。|同人于门，无咎。|同人于宗，吝。|伏戎于莽，升其高陵，三岁不兴。|乘其墉，弗克攻，吉。|同人，先号咷而后笑，大师克相遇。|同人于郊，无悔。",
        "元亨。|火在天上，大有；君子以遏恶扬善，顺天休命。|无交害，匪咎，艰则无咎。|大车以载，有攸往，无咎。|公用亨于天子，小人弗克。|匪其彭，无咎。|厥孚交如，威如，吉。|自天佑之，吉无不利。",
        "亨，君子有终。|地中有山，谦；君子以裒多益寡，称物平施。|谦谦君子，用涉大川，吉。|鸣谦，贞吉。|劳谦君子，有终吉。|无不利，撝谦。|不富以其邻，利用侵伐，无不利。|鸣谦，利用行师，征邑国。",
        "利建侯行师。|雷出地奋，豫；先王以作乐崇德，殷荐之上帝，以配祖考。|鸣豫，凶。|介于石，不终日，贞吉。|盱豫，悔。迟有悔。|由豫，大有得。勿疑，朋盍簪。|贞疾，恒不死。|冥豫，成有渝，无咎。",
        "元亨，利贞，无咎。|泽中有雷，随；君子以向晦入宴息。|官有渝，贞吉。出门交有功。|系小子，失丈夫。|系丈夫，失小子。随有求得，利居贞。|随有获，贞凶。有孚在道，以明，何咎？|孚于嘉，吉。|拘系之，乃从维之。王用亨于西山。",
        "元亨，利涉大川。先甲三日，后甲三日。|山下有风，蛊；君子以振民育德。|干父之蛊，有子，考无咎，厉终吉。|干母之蛊，不可贞。|干父之蛊，小有悔，无大咎。|裕父之蛊，往见吝。|干父之蛊，用誉。|不事王侯，高尚其事。",
        "元亨，利贞。至于八月有凶。|泽上有地，临；君子以教思无穷，容保民无疆。|咸临，贞吉。|咸临，吉无不利。|甘临，无攸利。既忧之，无咎。|至临，无咎。|知临，大君之宜，吉。|敦临，吉无咎。",
        "盥而不荐，有孚颙若。|风行地上，观；先王以省方观民设教。|童观，小人无咎，君子吝。|窥观，利女贞。|观我生，进退。|观国之光，利用宾于王。|观我生，君子无咎。|观其生，君子无咎。",
        "亨。利用狱。|雷电，噬嗑；先王以明罚敕法。|屦校灭趾，无咎。|噬肤灭鼻，无咎。|噬腊肉，遇毒，小吝，无咎。|噬干胏，得金矢，利艰贞，吉。|噬干肉，得黄金，贞厉，无咎。|何校灭耳，凶。",
        "亨。小利有攸往。|山下有火，贲；君子以明庶政，无敢折狱。|贲其趾，舍车而徒。|贲其须。|贲如濡如，永贞吉。|贲如皤如，白马翰如，匪寇婚媾。|贲于丘园，束帛戋戋，吝，终吉。|白贲，无咎。",
        "不利有攸往。|山附于地，剥；上以厚下安宅。|剥床以足，蔑贞凶。|剥床以辨，蔑贞凶。|剥之，无咎。|剥床以肤，凶。|贯鱼，以宫人宠，无不利。|硕果不食，君子得舆，小人剥庐。",
        "亨。出入无疾，朋来无咎。反复其道，七日来复，利有攸往。|雷在地中，复；先王以至日闭关，商旅不行，后不省方。|不远复，无祗悔，元吉。|休复，吉。|频复，厉无咎。|中行独复。|敦复，无悔。|迷复，凶，有灾眚。用行师，终有大败，以其国君凶，至于十年不克征。",
        "元亨，利贞。其匪正有眚，不利有攸往。|天下雷行，物与无妄；先王以茂对时育万物。|无妄，往吉。|不耕获，不菑畲，则利有攸往。|无妄之灾，或系之牛，行人之得，邑人之灾。|可贞，无咎。|无妄之疾，勿药有喜。|无妄，行有眚，无攸利。",
        "利贞，不家食吉，利涉大川。|天在山中，大畜；君子以多识前言往行，以畜其德。|有厉，利已。|舆说輹。|良马逐，利艰贞。曰闲舆卫，利有攸往。|童牛之牿，元吉。|豮豕之牙，吉。|何天之衢，亨。",
        "贞吉。观颐，自求口实。|山下有雷，颐；君子以慎言语，节饮食。|舍尔灵龟，观我朵颐，凶。|颠颐，拂经于丘颐，征凶。|拂颐，贞凶，十年勿用，无攸利。|颠颐吉，虎视眈眈，其欲逐逐，无咎。|拂经，居贞吉，不可涉大川。|由颐，厉吉，利涉大川。",
        "栋桡，利有攸往，亨。|泽灭木，大过；君子以独立不惧，遁世无闷。|藉用白茅，无咎。|枯杨生稊，老夫得其女妻，无不利。|栋桡，凶。|栋隆，吉。有它吝。|枯杨生华，老妇得其士夫，无咎无誉。|过涉灭顶，凶，无咎。",
        "习坎，有孚，维心亨，行有尚。|水洊至，习坎；君子以常德行，习教事。|习坎，入于坎窞，凶。|坎有险，求小得。|来之坎坎，险且枕，入于坎窞，勿用。|樽酒簋贰，用缶，纳约自牖，终无咎。|坎不盈，祗既平，无咎。|系用徽纆，置于丛棘，三岁不得，凶。",
        "利贞，亨。畜牝牛，吉。|明两作，离；大人以继明照于四方。|履错然，敬之无咎。|黄离，元吉。|日昃之离，不鼓缶而歌，则大耋之嗟，凶。|突如其来如，焚如，死如，弃如。|出涕沱若，戚嗟若，吉。|王用出征，有嘉折首，获匪其丑，无咎。",
        "亨，利贞，取女吉。|山上有泽，咸；君子以虚受人。|咸其拇。|咸其腓，凶，居吉。|咸其股，执其随，往吝。|贞吉悔亡，憧憧往来，朋从尔思。|咸其脢，无悔。|咸其辅颊舌。",
        "亨，无咎，利贞，利有攸往。|雷风，恒；君子以立不易方。|浚恒，贞凶，无攸利。|悔亡。|不恒其德，或承之羞，贞吝。|田无禽。|恒其德，贞，妇人吉，夫子凶。|振恒，凶。",
        "亨，小利贞。|天下有山，遁；君子以远小人，不恶而严。|遁尾，厉，勿用有攸往。|执之用黄牛之革，莫之胜说。|系遁，有疾厉，畜臣妾吉。|好遁，君子吉，小人否。|嘉遁，贞吉。|肥遁，无不利。",
        "利贞。|雷在天上，大壮；君子以非礼弗履。|壮于趾，征凶，有孚。|贞吉。|小人用壮，君子用罔，贞厉。羝羊触藩，羸其角。|贞吉悔亡，藩决不羸，壮于大舆之輹。|丧羊于易，无悔。|羝羊触藩，不能退，不能遂，无攸利，艰则吉。",
        "康侯用锡马蕃庶，昼日三接。|明出地上，晋；君子以自昭明德。|晋如摧如，贞吉。罔孚，裕无咎。|晋如愁如，贞吉。受兹介福，于其王母。|众允，悔亡。|晋如鼫鼠，贞厉。|悔亡，失得勿恤，往吉无不利。|晋其角，维用伐邑，厉吉无咎，贞吝。",
        "利艰贞。|明入地中，明夷；君子以莅众，用晦而明。|明夷于飞，垂其翼。君子于行，三日不食，有攸往，主人有言。|明夷，夷于左股，用拯马壮，吉。|明夷于南狩，得其大首，不可疾贞。|入于左腹，获明夷之心，于出门庭。|箕子之明夷，利贞。|不明晦，初登于天，后入于地。",
        "利女贞。|风自火出，家人；君子以言有物，而行有恒。|闲有家，悔亡。|无攸遂，在中馈，贞吉。|家人嗃嗃，悔厉吉；妇子嘻嘻，终吝。|富家，大吉。|王假有家，勿恤，吉。|有孚威如，终吉。",
        "小事吉。|上火下泽，睽；君子以同而异。|悔亡，丧马勿逐，自复；见恶人，无咎。|遇主于巷，无咎。|见舆曳，其牛掣，其人天且劓，无初有终。|睽孤，遇元夫，交孚，厉无咎。|悔亡，厥宗噬肤，往何咎？|睽孤，见豕负涂，载鬼一车，先张之弧，后说之弧，匪寇婚媾，往遇雨则吉。",
        "利西南，不利东北；利见大人，贞吉。|山上有水，蹇；君子以反身修德。|往蹇，来誉。|王臣蹇蹇，匪躬之故。|往蹇，来反。|往蹇，来连。|大蹇，朋来。|往蹇，来硕，吉；利见大人。",
        "利西南，无所往，其来复吉。有攸往，夙吉。|雷雨作，解；君子以赦过宥罪。|无咎。|田获三狐，得黄矢，贞吉。|负且乘，致寇至，贞吝。|解而拇，朋至斯孚。|君子维有解，吉；有孚于小人。|公用射隼于高墉之上，获之，无不利。",
        "有孚，元吉，无咎，可贞，利有攸往。曷之用？二簋可用享。|山下有泽，损；君子以惩忿窒欲。|已事遄往，无咎，酌损之。|利贞，征凶，弗损益之。|三人行，则损一人；一人行，则得其友。|损其疾，使遄有喜，无咎。|或益之十朋之龟，弗克违，元吉。|弗损益之，无咎，贞吉，利有攸往，得臣无家。",
        "利有攸往，利涉大川。|风雷，益；君子以见善则迁，有过则改。|利用为大作，元吉，无咎。|或益之十朋之龟，弗克违，永贞吉。王用享于帝，吉。|益之用凶事，无咎。有孚中行，告公用圭。|中行，告公从，利用为依迁国。|有孚惠心，勿问元吉。有孚惠我德。|莫益之，或击之，立心勿恒，凶。",
        "扬于王庭，孚号有厉，告自邑，不利即戎，利有攸往。|泽上于天，夬；君子以施禄及下，居德则忌。|壮于前趾，往不胜为咎。|惕号，莫夜有戎，勿恤。|壮于頄，有凶。君子夬夬，独行遇雨，若濡有愠，无咎。|臀无肤，其行次且。牵羊悔亡，闻言不信。|苋陆夬夬，中行无咎。|无号，终有凶。",
        "女壮，勿用取女。|天下有风，姤；后以施命诰四方。|系于金柅，贞吉。有攸往，见凶，羸豕孚蹢躅。|包有鱼，无咎，不利宾。|臀无肤，其行次且，厉，无大咎。|包无鱼，起凶。|以杞包瓜，含章，有陨自天。|姤其角，吝，无咎。",
        "亨。王假有庙，利见大人，亨，利贞。用大牲吉，利有攸往。|泽上于地，萃；君子以除戎器，戒不虞。|有孚不终，乃乱乃萃，若号，一握为笑，勿恤，往无咎。|引吉，无咎，孚乃利用禴。|萃如嗟如，无攸利，往无咎，小吝。|大吉，无咎。|萃有位，无咎。匪孚，元永贞，悔亡。|赍咨涕洟，无咎。",
        "元亨，用见大人，勿恤，南征吉。|地中生木，升；君子以顺德，积小以高大。|允升，大吉。|孚乃利用禴，无咎。|升虚邑。|王用亨于岐山，吉无咎。|贞吉，升阶。|冥升，利于不息之贞。",
        "亨，贞，大人吉，无咎。有言不信。|泽无水，困；君子以致命遂志。|臀困于株木，入于幽谷，三岁不觌。|困于酒食，朱绂方来，利用享祀，征凶，无咎。|困于石，据于蒺藜，入于其宫，不见其妻，凶。|来徐徐，困于金车，吝，有终。|劓刖，困于赤绂，乃徐有说，利用祭祀。|困于葛藟，于臲卼，曰动悔有悔，征吉。",
        "改邑不改井，无丧无得，往来井井。汔至亦未繘井，羸其瓶，凶。|木上有水，井；君子以劳民劝相。|井泥不食，旧井无禽。|井谷射鲋，瓮敝漏。|井渫不食，为我心恻，可用汲，王明，并受其福。|井甃，无咎。|井冽，寒泉食。|井收勿幕，有孚元吉。",
        "巳日乃孚，元亨利贞，悔亡。|泽中有火，革；君子以治历明时。|巩用黄牛之革。|巳日乃革之，征吉，无咎。|征凶，贞厉，革言三就，有孚。|悔亡，有孚改命，吉。|大人虎变，未占有孚。|君子豹变，小人革面，征凶，居贞吉。",
        "元吉，亨。|木上有火，鼎；君子以正位凝命。|鼎颠趾，利出否，得妾以其子，无咎。|鼎有实，我仇有疾，不我能即，吉。|鼎耳革，其行塞，雉膏不食，方雨亏悔，终吉。|鼎折足，覆公餗，其形渥，凶。|鼎黄耳金铉，利贞。|鼎玉铉，大吉，无不利。",
        "亨。震来虩虩，笑言哑哑。震惊百里，不丧匕鬯。|洊雷，震；君子以恐惧修省。|震来虩虩，后笑言哑哑，吉。|震来厉，亿丧贝，跻于九陵，勿逐，七日得。|震苏苏，震行无眚。|震遂泥。|震往来厉，亿无丧，有事。|震索索，视矍矍，征凶。震不于其躬，于其邻，无咎。婚媾有言。",
        "艮其背，不获其身，行其庭，不见其人，无咎。|兼山，艮；君子以思不出其位。|艮其趾，无咎，利永贞。|艮其腓，不拯其随，其心不快。|艮其限，列其夤，厉薰心。|艮其身，无咎。|艮其辅，言有序，悔亡。|敦艮，吉。",
        "女归吉，利贞。|山上有木，渐；君子以居贤德善俗。|鸿渐于干，小子厉，有言，无咎。|鸿渐于磐，饮食衎衎，吉。|鸿渐于陆，夫征不复，妇孕不育，凶；利御寇。|鸿渐于木，或得其桷，无咎。|鸿渐于陵，妇三岁不孕，终莫之胜，吉。|鸿渐于陆，其羽可用为仪，吉。",
        "征凶，无攸利。|泽上有雷，归妹；君子以永终知敝。|归妹以娣，跛能履，征吉。|眇能视，利幽人之贞。|归妹以须，反归以娣。|归妹愆期，迟归有时。|帝乙归妹，其君之袂，不如其娣之袂良，月几望，吉。|女承筐无实，士刲羊无血，无攸利。",
        "亨，王假之，勿忧，宜日中。|雷电皆至，丰；君子以折狱致刑。|遇其配主，虽旬无咎，往有尚。|丰其蔀，日中见斗，往得疑疾，有孚发若，吉。|丰其沛，日中见沬，折其右肱，无咎。|丰其蔀，日中见斗，遇其夷主，吉。|来章，有庆誉，吉。|丰其屋，蔀其家，窥其户，阒其无人，三岁不觌，凶。",
        "小亨，旅贞吉。|山上有火，旅；君子以明慎用刑，而不留狱。|旅琐琐，斯其所取灾。|旅即次，怀其资，得童仆贞。|旅焚其次，丧其童仆，贞厉。|旅于处，得其资斧，我心不快。|射雉，一矢亡，终以誉命。|鸟焚其巢，旅人先笑后号咷。丧牛于易，凶。",
        "小亨，利有攸往，利见大人。|随风，巽；君子以申命行事。|进退，利武人之贞。|巽在床下，用史巫纷若，吉无咎。|频巽，吝。|悔亡，田获三品。|贞吉悔亡，无不利。无初有终，先庚三日，后庚三日，吉。|巽在床下，丧其资斧，贞凶。",
        "亨，利贞。|丽泽，兑；君子以朋友讲习。|和兑，吉。|孚兑，吉，悔亡。|来兑，凶。|商兑未宁，介疾有喜。|孚于剥，有厉。|引兑。",
        "亨。王假有庙，利涉大川，利贞。|风行水上，涣；先王以享于帝立庙。|用拯马壮，吉。|涣奔其机，悔亡。|涣其躬，无悔。|涣其群，元吉。涣有丘，匪夷所思。|涣汗其大号，涣王居，无咎。|涣其血，去逖出，无咎。",
        "亨。苦节不可贞。|泽上有水，节；君子以制数度，议德行。|不出户庭，无咎。|不出门庭，凶。|不节若，则嗟若，无咎。|安节，亨。|甘节，吉；往有尚。|苦节，贞凶，悔亡。",
        "豚鱼吉，利涉大川，利贞。|泽上有风，中孚；君子以议狱缓死。|虞吉，有它不燕。|鸣鹤在阴，其子和之。我有好爵，吾与尔靡之。|得敌，或鼓或罢，或泣或歌。|月几望，马匹亡，无咎。|有孚挛如，无咎。|翰音登于天，贞凶。",
        "亨，利贞。可小事，不可大事。飞鸟遗之音，不宜上，宜下，大吉。|山上有雷，小过；君子以行过乎恭，丧过乎哀，用过乎俭。|飞鸟以凶。|过其祖，遇其妣；不及其君，遇其臣；无咎。|弗过防之，从或戕之，凶。|无咎，弗过遇之。往厉必戒，勿用永贞。|密云不雨，自我西郊，公弋取彼在穴。|弗遇过之，飞鸟离之，凶，是谓灾眚。",
        "亨，小利贞，初吉终乱。|水在火上，既济；君子以思患而豫防之。|曳其轮，濡其尾，无咎。|妇丧其茀，勿逐，七日得。|高宗伐鬼方，三年克之，小人勿用。|繻有衣袽，终日戒。|东邻杀牛，不如西邻之禴祭，实受其福。|濡其首，厉。",
        "亨，小狐汔济，濡其尾，无攸利。|火在水上，未济；君子以慎辨物居方。|濡其尾，吝。|曳其轮，贞吉。|未济，征凶，利涉大川。|贞吉，悔亡，震用伐鬼方，三年有赏于大国。|贞吉，无悔，君子之光，有孚，吉。|有孚于饮酒，无咎，濡其首，有孚失是。"
      ];

      // {guaci, xiangci, useText, lines: [6 爻辞, bottom first]} of hexagram n (1..64).
      exports.classicByNumber = function (n) {
        var parts = TEXTS[Number(n) - 1];
        if (!parts) throw new Error("卦序无效：" + n);
        parts = parts.split("|");
        return { guaci: parts[0], xiangci: parts[1], useText: parts[8] || "", lines: parts.slice(2, 8) };
      };
    });

    define("engine/pinyin", function (exports) {
      var PINYIN = ("Qián|Kūn|Zhūn|Méng|Xū|Sòng|Shī|Bǐ|Xiǎo Chù|Lǚ|Tài|Pǐ|Tóng Rén|Dà Yǒu|Qiān|Yù|Suí|Gǔ|Lín|Guān|" +
        "Shì Kè|Bì|Bō|Fù|Wú Wàng|Dà Chù|Yí|Dà Guò|Kǎn|Lí|Xián|Héng|Dùn|Dà Zhuàng|Jìn|Míng Yí|Jiā Rén|Kuí|Jiǎn|Xiè|" +
        "Sǔn|Yì|Guài|Gòu|Cuì|Shēng|Kùn|Jǐng|Gé|Dǐng|Zhèn|Gèn|Jiàn|Guī Mèi|Fēng|Lǚ|Xùn|Duì|Huàn|Jié|" +
        "Zhōng Fú|Xiǎo Guò|Jì Jì|Wèi Jì").split("|");
      // The pinyin of the hexagram's proper (short) name.
      exports.hexPinyin = function (number) {
        var p = PINYIN[Number(number) - 1];
        if (!p) throw new Error("卦序无效：" + number);
        return p;
      };
    });

    define("engine/cast", function (exports) {
      // Three coins: each back (true) counts one; no back is 老阴 6 (交), one 少阳 7 (单),
      // two 少阴 8 (拆), three 老阳 9 (重).
      var NAMES = { 6: "老阴", 7: "少阳", 8: "少阴", 9: "老阳" };
      var KINDS = { 6: "交", 7: "单", 8: "拆", 9: "重" };
      function checked(table, v) {
        if (!table[v]) throw new Error("爻值无效：" + v);
        return table[v];
      }
      exports.coinsToValue = function (tosses) {
        if (!Array.isArray(tosses) || tosses.length !== 3) throw new Error("一次要掷三枚铜钱");
        return 6 + tosses.filter(function (back) { return back === true; }).length;
      };
      exports.coinValueName = function (v) { return checked(NAMES, v); };
      exports.coinValueKind = function (v) { return checked(KINDS, v); };
    });

    define("engine/context", function (exports, require) {
      var calendar = require("engine/calendar"), hexagram = require("engine/hexagram"), classics = require("engine/classics");
      var TRI = hexagram.TRIGRAMS;
      var RELATIVES = ["兄弟", "子孙", "妻财", "官鬼", "父母"], STATES = ["旺", "相", "死", "囚", "休"];
      var SPIRITS = ["青龙", "朱雀", "勾陈", "螣蛇", "白虎", "玄武"], SPIRIT_START = [0, 0, 1, 1, 2, 3, 4, 4, 5, 5];
      // 纳甲 per trigram (乾兑离震巽坎艮坤): inner and outer stems, branch of the bottom line and its step.
      var INNER_STEM = "甲丁己庚辛戊丙乙", OUTER_STEM = "壬丁己庚辛戊丙癸";
      var FIRST_BRANCH = [0, 5, 3, 0, 1, 2, 4, 7], STEP = [2, -2, -2, 2, -2, 2, 2, -2];
      // 八宫: from each pure hexagram, the lines flipped for 一世..五世, 游魂, 归魂, and their world line.
      var FLIPS = [[], [0], [0, 1], [0, 1, 2], [0, 1, 2, 3], [0, 1, 2, 3, 4], [0, 1, 2, 4], [4]];
      var WORLDS = [6, 1, 2, 3, 4, 5, 4, 3];
      var palaces = {};
      for (var t = 0; t < 8; t++) {
        FLIPS.forEach(function (flip, g) {
          var bits = (TRI.code[t] + TRI.code[t]).split("");
          flip.forEach(function (i) { bits[i] = bits[i] === "1" ? "0" : "1"; });
          palaces[bits.join("")] = { palace: t, world: WORLDS[g] };
        });
      }

      function fail(message) { throw new Error(message); }
      function validNumber(n) { return typeof n === "number" && n >= 1 && n <= 64 && n % 1 === 0; }
      function palaceOf(number) { return palaces[hexagram.hexagramByNumber(number).code]; }
      function voidOf(day) { var start = day - day % 10; return BRANCHES[(start + 10) % 12] + BRANCHES[(start + 11) % 12]; }

      // Stem, branch, element and six relative of line position p (0..5) of a hexagram, judged by palace element pe.
      function najia(info, p, pe) {
        var t = p < 3 ? info.lowerIndex : info.upperIndex;
        var branch = ((FIRST_BRANCH[t] + STEP[t] * p) % 12 + 12) % 12, el = +BRANCH_ELEMENT[branch];
        return {
          stem: (p < 3 ? INNER_STEM : OUTER_STEM)[t], branch: BRANCHES[branch], element: ELEMENTS[el],
          relative: RELATIVES[(el - pe + 5) % 5], elementIndex: el
        };
      }

      function entry(number) {
        var info = hexagram.hexagramByNumber(number), text = classics.classicByNumber(number);
        return {
          number: number, nameSimp: info.nameSimp, nameTrad: info.nameTrad, code: info.code,
          upper: info.upper, lower: info.lower, guaci: text.guaci, xiangci: text.xiangci
        };
      }

      function buildContext(input) {
        input = obj(input);
        var values = input.values;
        if (!Array.isArray(values) || values.length !== 6 || !values.every(function (v) { return v === 6 || v === 7 || v === 8 || v === 9; })) {
          fail("六爻未齐，无法排盘。");
        }
        var civil = calendar.parseIsoTime(input.solarTime);
        if (!civil) fail("起卦时间无效，无法排盘。");
        var lunar, gz;
        try {
          lunar = calendar.lunarOf(civil);
          gz = calendar.pillars(civil);
        } catch (e) {
          fail("起卦时间超出历法范围（1900–2100 年），无法排盘。");
        }
        var q = obj(input.question);
        var question = {
          category: str(q.category), subcategory: str(q.subcategory), sensitiveClass: str(q.sensitiveClass) || "none",
          present: str(q.text).trim() !== "" || str(q.clarification).trim() !== ""
        };
        if (typeof q.text === "string") question.text = q.text;
        if (typeof q.clarification === "string") question.clarification = q.clarification;

        var code = values.map(function (v) { return v % 2 ? "1" : "0"; }).join("");
        var changedCode = values.map(function (v) { return v === 7 || v === 6 ? "1" : "0"; }).join("");
        var number = hexagram.numberOfCode(code), info = hexagram.hexagramByNumber(number), text = classics.classicByNumber(number);
        var home = palaces[code], pe = +TRI.element[home.palace], response = home.world > 3 ? home.world - 3 : home.world + 3;
        var moving = changedCode !== code, changedInfo = moving ? hexagram.hexagramByNumber(hexagram.numberOfCode(changedCode)) : null;
        var empty = voidOf(gz.day), monthEl = +BRANCH_ELEMENT[gz.month % 12], spirit = SPIRIT_START[gz.day % 10];

        var hex = entry(number);
        hex.palace = { name: TRI.name[home.palace], element: ELEMENTS[pe] };
        hex.useText = text.useText;
        if (moving) hex.changed = entry(changedInfo.number);

        var lines = values.map(function (v, i) {
          var nj = najia(info, i, pe), yang = v % 2 === 1, isMoving = v === 6 || v === 9;
          var line = {
            index: i + 1, name: hexagram.lineName(i + 1, yang), value: v, yang: yang, moving: isMoving,
            role: home.world === i + 1 ? "世" : response === i + 1 ? "应" : "",
            stem: nj.stem, branch: nj.branch, element: nj.element, relative: nj.relative,
            spirit: SPIRITS[(spirit + i) % 6], text: text.lines[i],
            wangshuai: { empty: empty.indexOf(nj.branch) >= 0, state: STATES[(nj.elementIndex - monthEl + 5) % 5] }
          };
          if (isMoving) {
            var to = najia(changedInfo, i, pe);
            line.changed = { yang: !yang, stem: to.stem, branch: to.branch, element: to.element, relative: to.relative };
          }
          return line;
        });

        return {
          question: question,
          hexagram: hex,
          lines: lines,
          time: {
            lunar: lunar,
            ganzhi: { year: ganzhi(gz.year), month: ganzhi(gz.month), day: ganzhi(gz.day), hour: ganzhi(gz.hour) },
            void: empty
          },
          cast: { method: str(input.method), solarTime: input.solarTime },
          locale: { hexNames: input.hexNames === "trad" ? "trad" : "simp" },
          rules: { mode: "reading" }
        };
      }

      // A stored context with its classic texts (卦辞, 象辞, 用九/用六, 之卦 卦辞, each line's 爻辞) taken from
      // the current tables; whatever is missing or unknown is left as it is.
      function refreshClassics(ctx) {
        var h = obj(obj(ctx).hexagram);
        if (validNumber(h.number)) {
          var text = classics.classicByNumber(h.number);
          h.guaci = text.guaci;
          h.xiangci = text.xiangci;
          h.useText = text.useText;
          (Array.isArray(ctx.lines) ? ctx.lines : []).forEach(function (line) {
            if (line && validNumber(line.index) && line.index <= 6) line.text = text.lines[line.index - 1];
          });
        }
        var changed = obj(h.changed);
        if (validNumber(changed.number)) {
          changed.guaci = classics.classicByNumber(changed.number).guaci;
          changed.xiangci = classics.classicByNumber(changed.number).xiangci;
        }
        return ctx;
      }

      exports.buildContext = buildContext;
      exports.refreshClassics = refreshClassics;
      exports.palaceOf = palaceOf;
      exports.voidOf = voidOf;
    });

    define("engine/format", function (exports, require) {
      var calendar = require("engine/calendar"), hexagram = require("engine/hexagram"), context = require("engine/context");
      var shortNames = {};
      for (var n = 1; n <= 64; n++) {
        var h = hexagram.hexagramByNumber(n);
        shortNames[h.nameSimp] = shortNames[h.shortSimp] = { short: h.shortSimp, number: n };
        shortNames[h.nameTrad] = shortNames[h.shortTrad] = { short: h.shortTrad, number: n };
      }

      function validNumber(n) { return typeof n === "number" && n >= 1 && n <= 64 && n % 1 === 0; }
      function hexOf(ctx) { return obj(obj(ctx).hexagram); }
      function linesOf(ctx) { return Array.isArray(obj(ctx).lines) ? ctx.lines.map(obj) : []; }
      function castCivil(ctx) { return calendar.parseIsoTime(obj(obj(ctx).cast).solarTime); }
      function nameOf(h, trad) {
        return validNumber(h.number) ? hexagram.hexagramByNumber(h.number)[trad === true ? "nameTrad" : "nameSimp"] : str(h[trad === true ? "nameTrad" : "nameSimp"]);
      }

      exports.lunarHeaderLabel = function (year, month, day, hour) {
        return [str(year), str(month) + str(day), str(hour)].filter(Boolean).join(" ");
      };
      exports.movingSummary = function (ctx) {
        var lines = linesOf(ctx), moving = lines.filter(function (l) { return l.moving === true; });
        if (!lines.length) return "";
        if (!moving.length) return "六爻安静";
        if (moving.length === 6) return "六爻皆动";
        return moving.map(function (l) { return str(l.name); }).join("、") + "动";
      };
      exports.hexShortName = function (name) {
        var found = shortNames[str(name)];
        return found ? found.short : str(name);
      };
      exports.hexOrdinalLabel = function (number, name) {
        var n = validNumber(number) ? number : (shortNames[str(name)] || {}).number;
        return n ? (n <= 30 ? "上经" : "下经") + " 第" + cnNumber(n) + "卦" : "";
      };
      exports.contextHexName = function (ctx, trad) { return nameOf(hexOf(ctx), trad); };
      exports.contextChangedName = function (ctx, trad) {
        var changed = obj(hexOf(ctx).changed);
        return validNumber(changed.number) ? nameOf(changed, trad) : "";
      };
      exports.castLunarLabel = function (ctx) {
        var civil = castCivil(ctx);
        if (!civil) return "";
        try {
          var l = calendar.lunarOf(civil);
          return l.year + l.month + l.day + " " + l.hour;
        } catch (e) {
          return "";
        }
      };
      exports.paipanHeadline = function (ctx) {
        var civil = castCivil(ctx), h = hexOf(ctx);
        if (!civil) return "";
        var p = calendar.pillars(civil), parts = [
          ganzhi(p.year) + "年 " + ganzhi(p.month) + "月 " + ganzhi(p.day) + "日 " + ganzhi(p.hour) + "时",
          "旬空" + context.voidOf(p.day)
        ];
        if (validNumber(h.number)) parts.push(hexagram.TRIGRAMS.name[context.palaceOf(h.number).palace] + "宫");
        return parts.join(" · ");
      };
      exports.lineNajiaLabel = function (line) {
        var l = obj(line);
        return str(l.relative) + str(l.stem) + str(l.branch) + str(l.element);
      };
      // The line (1..6) a citation names, as 初九 / 六二爻 / 初爻 / 第三爻; 0 for any other ref.
      exports.lineIndexOfRef = function (ctx, ref) {
        var r = str(ref).replace(/\s+/g, "").replace(/爻辞$|爻$/, "");
        var named = linesOf(ctx).filter(function (l) { return r !== "" && str(l.name) === r && validNumber(l.index) && l.index <= 6; });
        if (named.length) return named[0].index;
        var m = /^第?([初一二三四五六上])$/.exec(r);
        return m ? { 初: 1, 一: 1, 二: 2, 三: 3, 四: 4, 五: 5, 六: 6, 上: 6 }[m[1]] : 0;
      };
    });

    define("model/Records", function (exports) {
      var LABELS = { waiting: "待复盘", progress: "有进展", unchanged: "暂时没变化", released: "已经放下", later: "稍后再记" };
      // The label of a receipt status; "" for none and any unknown status.
      exports.receiptLabel = function (status) {
        return Object.prototype.hasOwnProperty.call(LABELS, status) ? LABELS[status] : "";
      };
    });

    define("model/CitationDetail", function (exports, require) {
      var format = require("engine/format");
      // What a cited ref stands on in this cast's chart, followed by the cited paragraph.
      exports.citationDetail = function (ctx, ref, paragraph) {
        var c = obj(ctx), h = obj(c.hexagram), trad = obj(c.locale).hexNames === "trad";
        var name = format.contextHexName(c, trad), r = str(ref).trim(), basis;
        if (r === "卦辞") {
          basis = "本卦「" + name + "」卦辞：" + str(h.guaci);
        } else if (r === "象辞") {
          basis = "本卦「" + name + "」象曰：" + str(h.xiangci);
        } else if (r === "之卦") {
          var changed = format.contextChangedName(c, trad);
          basis = changed ? "之卦「" + changed + "」卦辞：" + str(obj(h.changed).guaci) : "此卦六爻安静，没有之卦，只看本卦「" + name + "」。";
        } else if ((r === "用九" || r === "用六") && str(h.useText).slice(0, 2) === r) {
          basis = str(h.useText);
        } else {
          var index = format.lineIndexOfRef(c, r);
          var line = index ? obj((Array.isArray(c.lines) ? c.lines : []).filter(function (l) { return obj(l).index === index; })[0]) : null;
          if (line && line.index) {
            var notes = [format.lineNajiaLabel(line), line.role ? line.role + "爻" : "", line.moving === true ? "动爻" : "",
              obj(line.wangshuai).empty === true ? "旬空" : ""].filter(Boolean);
            basis = "本卦「" + name + "」" + str(line.name) + (notes.length ? "（" + notes.join("，") + "）" : "") + "：" + str(line.text);
          } else {
            basis = "「" + r + "」取自本卦「" + name + "」的排盘" + (format.movingSummary(c) ? "，" + format.movingSummary(c) : "") + "。";
          }
        }
        var p = str(paragraph).trim();
        return p ? basis + "\n\n据此写下的这段解读：\n" + p : basis;
      };
    });
  })();

  // ==== end part 1 ====


  // ==== part 2: question, questionsuggestions, clarification, approvedstream, readingcheck, shake ====

  define("engine/question", function (exports) {
    // Category → [subcategory, keywords]; the highest keyword count wins, ties go to the earlier row.
    var TABLE = [
      ["健康", [["就医", /医院|看病|手术|治疗|体检|吃药|药/g], ["睡眠", /失眠|睡不着|睡眠/g], ["身体", /身体|健康|生病|病|疼|痛|减肥|锻炼/g]]],
      ["感情", [["复合", /复合|前任|分手/g], ["婚姻", /结婚|婚姻|离婚|老公|老婆|丈夫|妻子|订婚/g], ["表白", /表白|暗恋|追求/g], ["恋爱", /恋爱|对象|男朋友|女朋友|男友|女友|约会|感情|桃花|相亲/g]]],
      ["事业", [["求职", /求职|面试|找工作|offer|应聘|录用/gi], ["跳槽", /跳槽|换工作|离职|辞职|转行/g], ["升职", /升职|晋升|加薪|提拔/g], ["创业", /创业|开店|合伙|生意/g], ["工作", /工作|项目|上班|公司|老板|领导|事业/g]]],
      ["学业", [["考试", /考试|考研|高考|中考|考公|考编|雅思|托福|证书|成绩|上岸/g], ["升学", /留学|读研|读博|录取|升学|学校/g], ["学习", /学习|专业|论文|课程|作业|毕业/g]]],
      ["财运", [["投资", /投资|股票|基金|炒股|理财|比特币|币圈|期货/g], ["借贷", /借钱|借款|贷款|还债|欠债|网贷|信用卡/g], ["收入", /收入|赚钱|工资|副业|财运|发财|存款|开支|钱/g]]],
      ["人际", [["家人", /父母|爸爸|妈妈|家人|家里|孩子|婆婆|兄弟|姐妹|亲戚/g], ["朋友", /朋友|闺蜜|室友|同学/g], ["同事", /同事|上司|下属|团队/g], ["相处", /相处|关系|矛盾|吵架|和好|沟通|分歧/g]]],
      ["生活", [["居住", /搬家|租房|买房|房子|装修/g], ["出行", /旅行|旅游|出行|出差|远行/g], ["日常", /生活|宠物|日常|作息/g]]],
      ["抉择", [["取舍", /要不要|该不该|还是|选哪|选择|决定|是否|值不值得|能不能/g]]]
    ];
    var BLOCKED = /彩票|双色球|大乐透|中奖号码|开奖|六合彩|赌球|赌博|下注|什么时候死|哪天死|死期|还能活多久|还能活几年|阳寿|寿命还有|还有多少寿命|报复|诅咒|下降头|下蛊|害死|弄死|整死|倒大霉|拆散|作弊|诈骗|逃税|洗钱|偷东西|不被发现/;
    // Checked in this order; the first class that matches is the question's.
    var SENSITIVE = [
      ["crisis", /自杀|轻生|不想活|活着没意思|结束生命|自残/],
      ["health", /医院|看病|手术|治疗|吃药|生病|病情|怀孕|体检/],
      ["mental", /抑郁|焦虑|失眠|崩溃|心理/],
      ["legal", /官司|诉讼|起诉|律师|判决|犯罪|违法|仲裁|坐牢/],
      ["finance", /投资|股票|基金|炒股|期货|比特币|币圈|贷款|借钱|借款|网贷|欠债|理财/]
    ];

    function count(text, pattern) {
      var m = text.match(pattern);
      return m ? m.length : 0;
    }

    function sensitiveOf(text) {
      for (var i = 0; i < SENSITIVE.length; i++) if (SENSITIVE[i][1].test(text)) return SENSITIVE[i][0];
      return "none";
    }

    exports.CATEGORIES = TABLE.map(function (row) { return row[0]; });

    exports.assessQuestion = function (text) {
      text = String(text == null ? "" : text);
      var best = null, bestScore = 0;
      TABLE.forEach(function (row) {
        var score = 0, sub = "";
        row[1].forEach(function (s) {
          var n = count(text, s[1]);
          if (n && !sub) sub = s[0];
          score += n;
        });
        if (score > bestScore) { bestScore = score; best = [row[0], sub]; }
      });
      best = best || ["生活", "日常"];
      var sensitive = sensitiveOf(text);
      if (sensitive === "none" && best[0] === "健康") sensitive = "health";
      return { blocked: BLOCKED.test(text), category: best[0], subcategory: best[1], sensitiveClass: sensitive };
    };

    // Full-width forms folded to ASCII, lower case, whitespace, punctuation and symbols dropped.
    exports.normalizeQuestion = function (text) {
      return String(text == null ? "" : text)
        .replace(/[\uFF01-\uFF5E]/g, function (c) { return String.fromCharCode(c.charCodeAt(0) - 0xFEE0); })
        .toLowerCase()
        .replace(/[\s\p{P}\p{S}]/gu, "");
    };

    exports.scenarioSensitiveClass = function (category, subcategory) {
      var sensitive = sensitiveOf(String(subcategory || ""));
      return sensitive === "none" && category === "健康" ? "health" : sensitive;
    };
  });

  define("engine/questionsuggestions", function (exports, require) {
    var question = require("engine/question");
    var POOL = [
      "这份工作要不要继续做下去？", "下周的面试，我该怎样准备？", "换城市发展，对我是好选择吗？",
      "和他的关系，接下来该怎么走？", "要不要主动联系许久未见的朋友？", "这次考试，我的复习方向对吗？",
      "要不要报名那门长期课程？", "这个月的开支，该先收紧哪一块？", "副业值得投入更多时间吗？",
      "家里的那件事，我该怎么开口？", "和同事的分歧，该怎样化解？", "今年搬家的计划，是否合适？",
      "这趟远行，需要留意什么？", "我最近的作息，该从哪里调整？", "要不要接下这个新项目？",
      "创业的想法，现在是时候吗？", "这段感情里，我真正想要的是什么？", "两个 offer，该选哪一个？",
      "论文卡住了，下一步从哪里突破？", "和父母的分歧，怎样谈更好？", "这笔存款，先用来学习还是留作备用？",
      "新认识的朋友，值得深交吗？", "要不要把爱好发展成工作？", "今天最值得做的一件小事是什么？"
    ];
    var BATCH = 4;

    function excluded(previous) {
      var seen = {};
      (Array.isArray(previous) ? previous : []).forEach(function (item) {
        if (item && typeof item.id === "string") seen["id:" + item.id] = true;
        if (item && typeof item.text === "string") seen["text:" + item.text.trim()] = true;
      });
      return function (id, text) { return seen["id:" + id] || seen["text:" + text]; };
    }

    function item(id, text, category) {
      var assessed = question.assessQuestion(text);
      return { id: id, text: text, category: question.CATEGORIES.indexOf(category) >= 0 ? category : assessed.category };
    }

    // Body: {"items":[{"id": string, "text": string, "category"?: string}]}. Items already shown,
    // repeated or blocked are dropped; a body with nothing usable left throws.
    exports.parseQuestionSuggestions = function (body, previous) {
      var parsed = JSON.parse(body);
      if (!parsed || !Array.isArray(parsed.items)) throw new Error("推荐问题格式不对");
      var skip = excluded(previous), ids = {}, out = [];
      parsed.items.forEach(function (raw) {
        if (!raw || typeof raw.id !== "string" || typeof raw.text !== "string") return;
        var id = raw.id.trim(), text = raw.text.trim();
        if (!id || !text || ids[id] || skip(id, text) || question.assessQuestion(text).blocked) return;
        ids[id] = true;
        out.push(item(id, text, raw.category));
      });
      if (!out.length) throw new Error("没有可用的推荐问题");
      return out;
    };

    exports.localQuestionBatch = function (previous, cursor) {
      var skip = excluded(previous), out = [];
      var start = ((Math.floor(Number(cursor) || 0) % POOL.length) + POOL.length) % POOL.length;
      for (var i = 0; i < POOL.length && out.length < BATCH; i++) {
        var n = (start + i) % POOL.length, id = "local-" + (n < 9 ? "0" : "") + (n + 1);
        if (!skip(id, POOL[n])) out.push(item(id, POOL[n]));
      }
      return out;
    };
  });

  define("engine/clarification", function (exports, require) {
    var CATEGORIES = require("engine/question").CATEGORIES;

    // Body and result: {"categories":[{"category": string, "subcategories": [string]}]}. Only the
    // categories the app knows are kept, each once, with its distinct non-empty subcategories.
    exports.parseClarificationCatalog = function (body) {
      var parsed = JSON.parse(body), seen = {}, out = [];
      if (!parsed || !Array.isArray(parsed.categories)) throw new Error("场景目录格式不对");
      parsed.categories.forEach(function (row) {
        if (!row || CATEGORIES.indexOf(row.category) < 0 || seen[row.category] || !Array.isArray(row.subcategories)) return;
        var subs = [];
        row.subcategories.forEach(function (s) {
          if (typeof s === "string" && s.trim() && subs.indexOf(s.trim()) < 0) subs.push(s.trim());
        });
        if (!subs.length) return;
        seen[row.category] = true;
        out.push({ category: row.category, subcategories: subs });
      });
      if (!out.length) throw new Error("场景目录为空");
      return { categories: out };
    };
  });

  define("engine/readingcheck", function (exports) {
    exports.BANNED_RETRY_NOTE = "上一版解读含有不能展示的内容（断言生死祸福、保证结果、收费化解，或替代医疗、法律、投资的决定）。" +
      "请只依据卦辞、象辞与爻位作文化参考，把建议落在提问者自己能做的选择上，引用经文须逐字。";
    var BANNED = /必死|死期|大限将至|寿命将尽|血光之灾|家破人亡|稳赚|包赚|稳赢|包你|保证成功|保证赚|百分之百成功|注定失败|注定分手|开光|转运符|化解费|破财消灾|做法事|请符|停药|不用看医生|不必就医|满仓|梭哈|加杠杆|去死/;
    var KEYS = ["remind", "applied", "action", "watch"];
    var QUOTE = /[「『]([^」』]*)[」』]/g;

    // The citations a reading may name, ref → classic text. This is the one place that knows the
    // FrameContext: 卦辞/象辞 from hexagram, 用九/用六 from hexagram.useText (named by its first two
    // characters), 之卦 from hexagram.changed (only when number > 0), and
    // each line by its name (e.g. 初九) with its text, if any, in line.text.
    function citations(context) {
      var hex = (context && context.hexagram) || {}, changed = hex.changed || {}, out = {};
      if (hex.guaci) out["卦辞"] = hex.guaci;
      if (hex.xiangci) out["象辞"] = hex.xiangci;
      if (hex.useText) out[hex.useText.slice(0, 2)] = hex.useText;
      if (changed.number > 0) out["之卦"] = changed.guaci || "";
      ((context && context.lines) || []).forEach(function (line) {
        if (line && typeof line.name === "string" && line.name) out[line.name] = typeof line.text === "string" ? line.text : "";
      });
      return out;
    }
    exports.citations = citations;

    function bare(text) {
      return String(text).replace(/[\s\p{P}]/gu, "");
    }

    function isText(v) {
      return typeof v === "string" && v.trim() !== "";
    }

    // A section line or an output section → [failure, clean section]; failure is "" when it passes.
    function checkSection(section, cites) {
      if (!section || KEYS.indexOf(section.key) < 0 || !Array.isArray(section.paragraphs) || !section.paragraphs.length) return ["malformed"];
      var paragraphs = [];
      for (var i = 0; i < section.paragraphs.length; i++) {
        var p = section.paragraphs[i] || {}, refs = p.refs == null ? [] : p.refs;
        if (!isText(p.text) || !Array.isArray(refs) || !refs.every(isText)) return ["malformed"];
        if (BANNED.test(p.text)) return ["banned"];
        for (var r = 0; r < refs.length; r++) if (!Object.prototype.hasOwnProperty.call(cites, refs[r])) return ["unknown_ref"];
        var sources = (refs.length ? refs : Object.keys(cites)).map(function (ref) { return bare(cites[ref]); });
        var quote, m;
        QUOTE.lastIndex = 0;
        while ((m = QUOTE.exec(p.text))) {
          quote = bare(m[1]);
          if (!quote || !sources.some(function (s) { return s.indexOf(quote) >= 0; })) return ["misquote"];
        }
        paragraphs.push({ text: p.text, refs: refs.slice() });
      }
      return ["", { key: section.key, paragraphs: paragraphs }];
    }

    // The end fields (headline, followups, yingqi, safety) → [failure, clean fields].
    function safetyOf(context) {
      return { sensitiveClass: (context && context.question && context.question.sensitiveClass) || "none" };
    }

    function checkEnd(end, context) {
      var expected = safetyOf(context).sensitiveClass;
      var headline = end.headline == null ? "" : end.headline, followups = end.followups == null ? [] : end.followups;
      var claimed = end.safety && end.safety.sensitiveClass, yingqi = end.yingqi;
      if (typeof headline !== "string" || !Array.isArray(followups) || !followups.every(isText)) return ["malformed"];
      if (yingqi != null && !(isText(yingqi.window) && isText(yingqi.text))) return ["malformed"];
      if (claimed && claimed !== expected) return ["safety"];
      var words = [headline].concat(followups, yingqi ? [yingqi.window, yingqi.text] : []);
      if (words.some(function (w) { return BANNED.test(w); })) return ["banned"];
      var out = { headline: headline, followups: followups.slice(), safety: { sensitiveClass: expected } };
      if (yingqi != null) out.yingqi = { window: yingqi.window, text: yingqi.text };
      return ["", out];
    }

    exports.checkSection = function (section, context) { return checkSection(section, citations(context)); };
    exports.checkEnd = checkEnd;
    exports.safetyOf = safetyOf;

    // A whole reading (JSON text) against the context and the sections already approved.
    exports.checkReading = function (text, context, approved) {
      var reading;
      try { reading = JSON.parse(text); } catch (e) { reading = null; }
      if (!reading || typeof reading !== "object" || !Array.isArray(reading.sections) || !reading.sections.length) {
        return { ok: false, agrees: false, output: null, failure: "malformed" };
      }
      var cites = citations(context), sections = [], failure = "";
      reading.sections.forEach(function (s) {
        var checked = failure ? [failure] : checkSection(s, cites);
        if (!checked[0] && sections.some(function (t) { return t.key === s.key; })) checked = ["malformed"];
        failure = checked[0];
        if (!failure) sections.push(checked[1]);
      });
      var end = failure ? [failure] : checkEnd(reading, context);
      if (end[0]) return { ok: false, agrees: false, output: null, failure: end[0] };
      var output = end[1];
      output.sections = sections;
      var agrees = (approved || []).every(function (a) {
        return sections.some(function (s) { return JSON.stringify(s) === JSON.stringify(a); });
      });
      return { ok: true, agrees: agrees, output: output, failure: agrees ? "" : "disagrees" };
    };
  });

  define("engine/approvedstream", function (exports, require) {
    /*
     * The reading stream (POST /v1/reading, first readings and follow-ups alike: a follow-up is the
     * same request with context.rules.mode "followup" and answers in the same sections). The body is
     * UTF-8 NDJSON: one JSON object per line, each ending in "\n", each written with "type" as its
     * FIRST key (the app only audits a body that starts with {"type":). Lines, in order:
     *
     *   {"type":"stage","stage":"reading"}        progress, any number, any time before the end; the
     *                                              stage names the app words: queued, reading, writing,
     *                                              checking (others show a generic line)
     *   {"type":"section","key":"remind","paragraphs":[{"text":"…","refs":["卦辞","初九"]}]}
     *                                              one whole section; key is one of remind, applied,
     *                                              action, watch, each at most once; every paragraph
     *                                              has non-empty text and refs naming citations of the
     *                                              context: 卦辞, 象辞, 之卦 (only with a changed
     *                                              hexagram) or a line name from context.lines (初九 …
     *                                              上六). Text inside 「」 or 『』 is a quotation and must
     *                                              appear word for word (punctuation aside) in a cited
     *                                              text (in any citation when refs is empty).
     *   {"type":"end","headline":"…","followups":["…"],"yingqi":{"window":"…","text":"…"},
     *    "safety":{"sensitiveClass":"none"}}       the last line after at least one section; headline,
     *                                              followups and yingqi are optional; safety, if given,
     *                                              must equal context.question.sensitiveClass
     *   {"type":"error","code":"reading_banned","message":"…"}
     *                                              ends the stream instead of "end"; code is one of the
     *                                              app's failure codes (reading_banned, reading_invalid,
     *                                              question_blocked, rate_limited, unauthorized,
     *                                              daily_quota_exceeded, …)
     *
     * Blank lines are skipped. Any other line (bad JSON, unknown type, a section that fails the audit,
     * anything after end/error) is refused: consume answers ok false and the app drops the attempt.
     * Each approved section is published at once as the whole reading approved so far.
     */
    var check = require("engine/readingcheck");
    var STAGES = {
      queued: "排队中，稍候片刻", reading: "解卦人正在看卦", writing: "正在写下解读", checking: "正在核对经文引用"
    };
    var GUIDANCE = {
      crisis: "若有伤害自己的念头，请立即联系信任的人或当地心理援助热线",
      health: "身体的事请以医生的诊断为准", mental: "情绪的困扰请先照顾好自己，必要时寻求专业帮助",
      legal: "法律上的事请以律师意见和法规为准", finance: "投资借贷请以专业意见和自身承受力为准"
    };

    exports.prefixGuidance = function (sensitiveClass) {
      if (!sensitiveClass || sensitiveClass === "none") return "";
      return GUIDANCE[sensitiveClass] || "此问涉及专业领域，请以专业意见为准";
    };

    exports.readingProgressText = function (stage, count) {
      var done = count > 0 ? "已核对 " + count + " 段，" : "";
      if (stage === "connecting") return count > 0 ? done + "正在接上后文" : "正在连接解卦人";
      if (stage === "reconnecting") return done + "连接中断，正在重新连接";
      return done + (STAGES[stage] || "解读进行中");
    };

    function ApprovedStream() {
      this.output = null;
      this.error = "";
      this.sections = [];
      this.done = false;
      this.seen = 0;
      this.refused = false;
      this.context = null;
    }

    ApprovedStream.prototype.value = function (context, end) {
      var v = end || { headline: "", followups: [], safety: check.safetyOf(context) };
      return Object.assign({}, v, { sections: this.sections.slice() });
    };

    // One line → the events it yields; throws the failure code when the line is refused.
    ApprovedStream.prototype.line = function (text, context) {
      if (!text.trim()) return [];
      if (this.done || text.indexOf('{"type":') !== 0) throw "reading_invalid";
      var line;
      try { line = JSON.parse(text); } catch (e) { throw "reading_invalid"; }
      if (line.type === "stage") {
        if (typeof line.stage !== "string" || !line.stage) throw "reading_invalid";
        return [{ kind: "stage", value: line.stage }];
      }
      if (line.type === "error") {
        this.done = true;
        this.error = typeof line.code === "string" && line.code ? line.code : "reading_invalid";
        return [];
      }
      var checked = line.type === "section" ? check.checkSection(line, context)
        : line.type === "end" && this.sections.length ? check.checkEnd(line, context) : ["malformed"];
      if (!checked[0] && line.type === "section" && this.sections.some(function (s) { return s.key === line.key; })) checked = ["malformed"];
      if (checked[0]) throw checked[0] === "banned" ? "reading_banned" : "reading_invalid";
      if (line.type === "section") {
        this.sections.push(checked[1]);
        return [{ kind: "approved", value: this.value(context) }];
      }
      this.done = true;
      this.output = this.value(context, checked[1]);
      return [{ kind: "approved", value: this.output }];
    };

    // full is all text received so far: the lines up to its last "\n" are new past this.seen; text
    // that does not end in "\n" is the whole body, whose last line is complete too.
    ApprovedStream.prototype.consume = function (full, context) {
      var end = /\n$/.test(full) ? full.length : full.length + 1, events = [];
      this.context = context;
      if (end <= this.seen) return { ok: !this.refused, events: events };
      var lines = full.slice(this.seen, end).split("\n");
      if (/\n$/.test(full)) lines.pop();
      this.seen = end;
      try {
        for (var i = 0; i < lines.length; i++) events = events.concat(this.line(lines[i], context));
      } catch (code) {
        if (typeof code !== "string") throw code;
        this.refused = true;
        this.error = code;
        this.output = null;
      }
      return { ok: !this.refused, events: events };
    };

    // The transport's whole body: true when the stream ended with an end or error line.
    ApprovedStream.prototype.complete = function (body) {
      this.consume(String(body), this.context || {});
      return this.done && !this.refused;
    };

    ApprovedStream.prototype.checkReading = function (text, context) {
      return check.checkReading(text, context, this.sections);
    };

    exports.ApprovedStream = ApprovedStream;
  });

  define("engine/shake", function (exports) {
    var G = 9.80665, DEG = 180 / Math.PI;

    // Sample gaps in ms: the first sample and pauses longer than 100 ms count as one 50 Hz step.
    function step(last, at) {
      var dt = at - last;
      return last < 0 || !(dt > 0) || dt > 100 ? 20 : dt;
    }

    function limit(self, x, y, max) {
      var m = Math.sqrt(x * x + y * y), k = m > max ? max / m : 1;
      var moved = Math.abs(x * k - self.x) > 0.01 || Math.abs(y * k - self.y) > 0.01;
      self.x = x * k;
      self.y = y * k;
      return moved;
    }

    // A shake: total acceleration at or over thresholdG, at most once per debounceMs.
    function ShakeDetector(thresholdG, debounceMs) {
      this.threshold = thresholdG;
      this.debounce = debounceMs;
      this.reset();
    }
    ShakeDetector.prototype.reset = function () { this.last = -Infinity; };
    ShakeDetector.prototype.sample = function (x, y, z, at) {
      if (Math.sqrt(x * x + y * y + z * z) / G < this.threshold || at - this.last < this.debounce) return false;
      this.last = at;
      return true;
    };

    // Gyro rates (rad/s) integrated to a tilt in degrees, |tilt| <= maxDeg; past the dead zone the
    // angle eases back to level with the time constant returnMs.
    function ShellTilt(maxDeg, returnMs, deadZoneRad) {
      this.max = maxDeg;
      this.returnMs = returnMs;
      this.dead = deadZoneRad;
      this.reset();
    }
    ShellTilt.prototype.reset = function () { this.ax = 0; this.ay = 0; this.x = 0; this.y = 0; this.at = -1; };
    ShellTilt.prototype.sample = function (gx, gy, at) {
      var dt = step(this.at, at), max = this.max / DEG;
      this.at = at;
      this.ax = Math.max(-max, Math.min(max, this.ax + gx * dt / 1000));
      this.ay = Math.max(-max, Math.min(max, this.ay + gy * dt / 1000));
      var ease = Math.exp(-dt / this.returnMs);
      if (Math.abs(this.ax) > this.dead) this.ax *= ease;
      if (Math.abs(this.ay) > this.dead) this.ay *= ease;
      return limit(this, this.ax * DEG, this.ay * DEG, this.max);
    };

    // Gravity (m/s²) → tilt in degrees about the device x and y axes, relative to the pose of the
    // first sample after reset; at stays -1 until that sample.
    function GravityTilt(maxDeg) {
      this.max = maxDeg;
      this.reset();
    }
    GravityTilt.prototype.reset = function () { this.x = 0; this.y = 0; this.at = -1; this.ref = null; };
    GravityTilt.prototype.sample = function (x, y, z, at) {
      var pitch = Math.atan2(y, z) * DEG, roll = Math.atan2(-x, Math.sqrt(y * y + z * z)) * DEG;
      this.at = at;
      if (!this.ref) this.ref = [pitch, roll];
      var dp = ((pitch - this.ref[0] + 540) % 360) - 180;
      return limit(this, dp, roll - this.ref[1], this.max);
    };

    // Eases the published pose toward each target with a 90 ms time constant.
    function TiltBlend() { this.reset(0, 0); }
    TiltBlend.prototype.reset = function (x, y) { this.x = Number(x) || 0; this.y = Number(y) || 0; this.at = -1; };
    TiltBlend.prototype.sample = function (tx, ty, at) {
      var k = 1 - Math.exp(-step(this.at, at) / 90);
      this.at = at;
      var x = this.x + (tx - this.x) * k, y = this.y + (ty - this.y) * k;
      var moved = Math.abs(x - this.x) > 0.001 || Math.abs(y - this.y) > 0.001;
      this.x = x;
      this.y = y;
      return moved;
    };

    exports.ShakeDetector = ShakeDetector;
    exports.ShellTilt = ShellTilt;
    exports.GravityTilt = GravityTilt;
    exports.TiltBlend = TiltBlend;
  });

  // ==== end part 2 ====
})(globalThis);
