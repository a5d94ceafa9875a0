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
    // FrameContext: 卦辞/象辞 from hexagram, 之卦 from hexagram.changed (only when number > 0), and
    // each line by its name (e.g. 初九) with its text, if any, in line.text.
    function citations(context) {
      var hex = (context && context.hexagram) || {}, changed = hex.changed || {}, out = {};
      if (hex.guaci) out["卦辞"] = hex.guaci;
      if (hex.xiangci) out["象辞"] = hex.xiangci;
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
