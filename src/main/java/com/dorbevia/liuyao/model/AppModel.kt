/*
 * Holds the app's Compose-observable state and connects screens to SharedPreferences, the
 * RecordStore and the engine. Settings and appearance are read from preferences at construction
 * and written back on each real change. Cast records are mirrored from the store into `records`
 * through publish, which every store write goes through. A cast runs begin, then tosses that fill
 * `values`, then saveCast, which stores the record and arms a pending reveal. selectCurrent resets
 * per-record drafts and issues a new sessionIdentity, so callbacks that carry an older session are
 * ignored.
 */
package com.dorbevia.liuyao.model

import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.flag
import com.dorbevia.liuyao.engine.jsonCodec
import com.dorbevia.liuyao.sys.CastMotionSource
import com.dorbevia.liuyao.sys.DeviceCastMotionSource
import com.dorbevia.liuyao.sys.ReviewService
import com.dorbevia.liuyao.theme.AppRule

import java.util.Calendar
import java.util.HashMap
import java.util.UUID

class AppModel(
    launch: LaunchOptions,
    private val prefs: SharedPreferences,
    val store: RecordStore,
    val engine: HarmonyEngine,
    private val coins: CoinSource = SecureCoinSource(),
) {
    var settings by mutableStateOf(loadSettings(prefs)); private set
    /**
     * A missing key or any stored value other than dark or system falls back to light.
     */
    var appearance by mutableStateOf(
        when (prefs.getString(APPEARANCE_KEY, null)) { "dark" -> "dark"; "system" -> "system"; else -> "light" }
    ); private set
    /**
     * Clamped, so an initial tab of 5 opens tab 2 and -1 opens tab 0.
     */
    var tab by mutableIntStateOf(launch.initialTab.coerceIn(TAB_ASK, TAB_PROFILE))
    var reduceMotion by mutableStateOf(launch.forceReduceMotion)
    /**
     * Kept apart from reduceMotion so refreshReduceMotion can never switch off a reduction forced
     * at launch.
     */
    private val forcedReduceMotion = launch.forceReduceMotion
    val motionSource: () -> CastMotionSource = launch.motion ?: { DeviceCastMotionSource(checkNotNull(AppServices.instance).app) }
    val path = mutableStateListOf<Route>()
    var clockNow by mutableLongStateOf(System.currentTimeMillis())
    var panel by mutableStateOf<Panel?>(null); private set
    /**
     * Set by dismissPanel, dropped by showPanel, and run once by panelClosed.
     */
    private var pendingPanelAction: (() -> Unit)? = null
    var castBackAction: (() -> Unit)? = null
    var castRevealHandoff: CastRevealHandoff? = null
    var onAppearanceChanged: (() -> Unit)? = null
    /**
     * The reveal ordinal is tied to a record id and is exposed only while that record is current.
     */
    private var pendingRevealId = ""; private var pendingRevealCount = 0
    val records = mutableStateListOf<CastRecord>()
    var storeReady by mutableStateOf(false); private set
    var question by mutableStateOf(""); var clarification by mutableStateOf(""); var error by mutableStateOf("")
    val values = mutableStateListOf<Int>()
    var lastTossBacks = listOf(false, false, false)
    var firstToss by mutableStateOf<Long?>(null); var method by mutableStateOf("coins_tap"); var castingBusy by mutableStateOf(false)
    var currentId by mutableStateOf(""); private set
    /**
     * Replaced on every selectCurrent and compared by clearFollowupDraft and rememberReadingOffset
     * to drop stale writes.
     */
    var sessionIdentity = UUID.randomUUID().toString(); private set
    var revealCitation by mutableStateOf(RevealCitationSelection())
    var readingEvidenceExpanded by mutableStateOf(false)
    var followupDraft by mutableStateOf(""); var readingDraft by mutableStateOf(""); var followupSendPending by mutableStateOf(false)
    var actionDraft by mutableStateOf(""); var actionEditing by mutableStateOf(false)
    var reminderWarning by mutableStateOf("")
    var pendingReceiptId by mutableStateOf(""); var pendingReceiptOutcome by mutableStateOf("progress")
    var historySearch by mutableStateOf("")
    lateinit var reviews: ReviewService
    /**
     * Sessions are created lazily per record id, and nothing in this class removes them.
     */
    private val readingSessions = HashMap<String, ReadingSession>(); private val followupSessions = HashMap<String, FollowupSession>()
    var readingOffset = 0; private set

    init {
        // If the read fails, storeReady stays false, so the store-writing methods refuse to run or
        // throw.
        try { publish(store.read()); storeReady = true } catch (_: Throwable) { error = "卦例读取失败，请重试。" }
        // Counts model constructions; the value always differs, so it is always persisted.
        updateSettings { it.copy(welcomeShown = it.welcomeShown + 1) }
    }

    /**
     * Selecting another record makes this null without clearing the pending state, so returning to
     * that record brings the ordinal back.
     */
    val pendingRevealOrdinal: Int? get() = if (pendingRevealId == currentId && currentId.isNotEmpty()) pendingRevealCount else null
    val current: CastRecord? get() = records.firstOrNull { it.id == currentId }

    fun updateSettings(change: (AppSettings) -> AppSettings) {
        val next = change(settings)
        // A change that returns an equal value skips both the state update and the preferences
        // write.
        if (next == settings) return
        settings = next
        prefs.edit().putString(SETTINGS_KEY, jsonCodec.encodeToString(AppSettings.serializer(), next)).apply()
    }

    fun updateAppearance(kind: String) {
        if (kind == appearance) return
        appearance = kind
        prefs.edit().putString(APPEARANCE_KEY, kind).apply()
        // The callback fires only when the appearance actually changed.
        onAppearanceChanged?.invoke()
    }

    /**
     * An animator scale of 0 means system animations are off.
     */
    fun refreshReduceMotion(systemAnimatorScale: Float) { reduceMotion = forcedReduceMotion || systemAnimatorScale == 0f }
    fun selectTab(index: Int) { if (index != tab) tab = index }
    fun setPath(routes: List<Route>) { path.clear(); path.addAll(routes) }
    fun push(route: Route) { path.add(route) }
    fun pop() { if (path.isNotEmpty()) path.removeAt(path.lastIndex) }
    fun showPanel(value: Panel) { pendingPanelAction = null; panel = value }
    fun info(title: String, message: String) = showPanel(Panel(title, message))
    fun dismissPanel(action: (() -> Unit)? = null) { pendingPanelAction = action; panel = null }
    /**
     * The action is cleared before it is invoked, so a re-entrant close cannot run it twice.
     */
    fun panelClosed() { val action = pendingPanelAction; pendingPanelAction = null; action?.invoke() }

    fun selectCurrent(id: String) {
        // Clears the reading position, citation and evidence state so nothing carries over from
        // the previous record.
        currentId = id; sessionIdentity = UUID.randomUUID().toString(); revealCitation = RevealCitationSelection(); readingEvidenceExpanded = false; readingOffset = 0
        readingDraft = ""; followupDraft = ""; followupSendPending = false; actionDraft = ""; actionEditing = false
    }

    fun prepareReveal(ordinal: Int) { pendingRevealId = currentId; pendingRevealCount = ordinal }
    /**
     * Only the id is cleared; pendingRevealCount stays, but the ordinal reads null because the ids
     * no longer match.
     */
    fun consumeReveal() { pendingRevealId = ""; castRevealHandoff = null }
    fun readingSession(id: String): ReadingSession = readingSessions.getOrPut(id) { ReadingSession() }
    fun followupSession(id: String): FollowupSession = followupSessions.getOrPut(id) { FollowupSession() }

    /**
     * The list is refilled in place so observers keep the same instance.
     */
    internal fun publish(rows: List<CastRecord>) { records.clear(); records.addAll(rows) }
    fun reloadRecords() { publish(store.read()); storeReady = true }

    @Throws(RecordFailure::class)
    fun loadReceiptRecord(id: String): CastRecord {
        // Reads the store rather than the in-memory mirror, and publishes only when the id is
        // found.
        val next = store.read()
        val item = next.firstOrNull { it.id == id } ?: throw RecordFailure.deleted
        publish(next); storeReady = true; return item
    }

    fun restoreHistory(id: String) {
        // record throws before any state changes if the store is not ready or the id is gone.
        record(id); selectCurrent(id); error = ""; reminderWarning = ""
        castRevealHandoff = null; pendingRevealId = ""; pendingRevealCount = 0
    }

    fun clearFollowupDraft(session: String) {
        if (sessionIdentity == session) { followupDraft = ""; readingDraft = "" }
    }

    fun openReadingFollowup(send: Boolean) {
        val item = current ?: return
        if (send) {
            // Sending needs a ready store, fewer than three followups and a non-empty
            // sourceTrimmed draft; otherwise it neither navigates nor sets the pending flag.
            if (!storeReady || item.followups.size >= AppRule.followupsPerCast || readingDraft.sourceTrimmed.isEmpty()) return
            followupDraft = readingDraft
        }
        followupSendPending = send
        push(Route.followup)
    }

    fun rememberReadingOffset(offset: Int, session: String) {
        if (sessionIdentity == session) readingOffset = offset.coerceAtLeast(0)
    }

    fun begin() {
        if (!storeReady) { error = "卦例读取失败，请重试。"; return }
        // Only non-empty parts are joined: question "A" with an empty clarification gives "A", and
        // both filled give "A；B".
        val text = listOf(question, clarification).filter(String::isNotEmpty).joinToString("；")
        if (engine.assess(text).get("blocked").flag) { error = "这一问，卦不答。可以换成与你自己的选择有关的一件事。"; return }
        val key = engine.normalize(question)
        // The same normalized question asked earlier on the same calendar day reopens that record
        // instead of casting; an empty key skips this check.
        if (key.isNotEmpty()) records.firstOrNull { it.questionKey == key && isToday(it.createdAt) }?.let { duplicate ->
            selectCurrent(duplicate.id); error = "这一问今天已有一卦，可以去卦例继续看。"; return
        }
        castRevealHandoff = null
        values.clear(); lastTossBacks = listOf(false, false, false); firstToss = null
        // Selecting "" leaves `current` null for the whole cast.
        selectCurrent(""); pendingRevealId = ""; method = "coins_tap"; error = ""; push(Route.cast)
    }

    fun randomToss(): List<Boolean> = coins.toss(values.size)
    fun sampleTosses(complete: Boolean): List<List<Boolean>> {
        // With 4 values, complete yields two tosses with indices 4 and 5; otherwise one toss with
        // index 4.
        if (values.size >= 6) return emptyList(); val remaining = if (complete) 6 - values.size else 1
        return List(remaining) { coins.toss(values.size + it) }
    }

    @Throws(StoreUnavailable::class)
    fun saveCast() {
        if (!storeReady) throw StoreUnavailable()
        // Returns silently when the first toss is missing or there are not exactly six values.
        val tossed = firstToss ?: return
        if (values.size != 6) return
        val context = engine.makeContext(question, clarification, values.toList(), tossed, method, settings.tradNames)
        val item = CastRecord(
            createdAt = tossed, questionText = question, clarification = clarification,
            questionKey = engine.normalize(question), values = values.toList(), context = context,
        )
        // New records go to the front, so the list is newest first.
        val next = store.change { it.add(0, item) }
        publish(next); selectCurrent(item.id)
        updateSettings { it.copy(castCount = it.castCount + 1) }
        // Reads the incremented count, so a castCount of 4 makes this cast's reveal ordinal 5.
        prepareReveal(settings.castCount)
    }

    fun update(record: CastRecord) {
        if (!storeReady) throw StoreUnavailable()
        // Taken from the in-memory mirror, which may differ from what the store holds.
        val existingPlan = records.firstOrNull { it.id == record.id }?.actionPlan
        publish(store.change { next ->
            val index = next.indexOfFirst { it.id == record.id }
            // A record that is missing from the store aborts with deleted.
            if (index < 0) throw RecordFailure.deleted
            // An unchanged plan keeps whatever plan the store already holds
            next[index] = if (record.actionPlan == existingPlan) record.copy(actionPlan = next[index].actionPlan) else record
        })
    }
    /**
     * An unknown id still publishes the store's list unchanged.
     */
    fun remove(id: String) { if (!storeReady) throw StoreUnavailable(); publish(store.change { next -> next.removeAll { it.id == id } }) }
    /**
     * Looks up only the in-memory mirror, not the store.
     */
    fun record(id: String): CastRecord { if (!storeReady) throw StoreUnavailable(); return records.firstOrNull { it.id == id } ?: throw RecordFailure.deleted }

    companion object {
        const val APPEARANCE_KEY = "appearance"
        const val SETTINGS_KEY = "settings"

        /**
         * A missing key or undecodable JSON yields default settings.
         */
        fun loadSettings(prefs: SharedPreferences): AppSettings = prefs.getString(SETTINGS_KEY, null)
            ?.let { runCatching { jsonCodec.decodeFromString(AppSettings.serializer(), it) }.getOrNull() } ?: AppSettings()
        /**
         * Compares year and day of year in the default time zone, so two times on the same local
         * date match.
         */
        fun isToday(epochMs: Long, now: Long = System.currentTimeMillis()): Boolean {
            val item = Calendar.getInstance().apply { timeInMillis = epochMs }
            val today = Calendar.getInstance().apply { timeInMillis = now }
            return item.get(Calendar.YEAR) == today.get(Calendar.YEAR) && item.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        }
    }
}

/**
 * Tab indices run consecutively from zero, and each must stay distinct.
 */
const val TAB_ASK = 0
const val TAB_HISTORY = 1
const val TAB_PROFILE = 2
