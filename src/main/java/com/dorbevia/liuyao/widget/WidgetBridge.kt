/*
 * Keeps a JSON snapshot of the widget state in app-private storage and drives widget updates from
 * it. publish builds the snapshot from the AppModel and writes it atomically, but only when the
 * bytes differ. After a write, refresh broadcasts an update to every placed LetterWidget and
 * re-arms the refresh alarm from the stored file; when nothing changed, publish only re-arms the
 * alarm. schedule cancels the alarm once no widgets remain, and open routes incoming shishiruyi
 * deep links to screens in the model.
 */
package com.dorbevia.liuyao.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AtomicFile
import android.util.Log
import com.dorbevia.liuyao.engine.jsonCodec
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.MessageCenter
import com.dorbevia.liuyao.model.Route
import java.io.File

/** 桌面组件的状态快照读写、刷新调度与深链入口。 */
object WidgetBridge {
    /**
     * Alarm window of 10 × 60 × 1000 = 600,000 ms, so the system may deliver the refresh anywhere
     * in the ten minutes after the requested time.
     */
    private const val REFRESH_WINDOW_MS = 10 * 60 * 1_000L
    const val ACTION_REFRESH = "com.dorbevia.liuyao.widget.REFRESH"

    private fun file(context: Context) = File(context.filesDir, "widget-state.json")

    /**
     * A record becomes a reminder only if it has a remindAt and its receiptStatus is exactly
     * "waiting"; a record with a due time but any other status is dropped. Names are rendered with
     * the current tradNames setting.
     */
    fun snapshot(model: AppModel, records: List<CastRecord> = model.records): WidgetState =
        WidgetState(
            model.settings.tradNames,
            model.settings.lunarTime,
            records.mapNotNull { record ->
                val due = record.remindAt ?: return@mapNotNull null
                if (record.receiptStatus != "waiting") return@mapNotNull null
                WidgetReminder(record.id, record.name(model.settings.tradNames), record.createdAt, due, record.values)
            },
        )

    /**
     * Any failure, such as a missing file, unreadable bytes or JSON that fails to decode, yields a
     * default WidgetState instead of throwing.
     */
    fun read(context: Context): WidgetState = try {
        AtomicFile(file(context)).readFully().toString(Charsets.UTF_8).let { jsonCodec.decodeFromString(WidgetState.serializer(), it) }
    } catch (_: Throwable) {
        WidgetState()
    }

    fun publish(context: Context, model: AppModel) {
        val state = snapshot(model)
        val bytes = jsonCodec.encodeToString(WidgetState.serializer(), state).toByteArray(Charsets.UTF_8)
        val stored = AtomicFile(file(context))
        val current = try {
            stored.readFully()
        } catch (_: Throwable) {
            null
        }
        // Identical bytes skip both the write and the update broadcast, but the alarm is still
        // re-armed from the freshly built state.
        if (current?.contentEquals(bytes) == true) {
            schedule(context, state); return
        }
        val output = stored.startWrite()
        try {
            output.write(bytes)
            // finishWrite commits the new file; on an exception, failWrite discards the partial
            // output, so the previous snapshot stays and no refresh is sent.
            stored.finishWrite(output)
        } catch (throwable: Throwable) {
            stored.failWrite(output)
            Log.w("LiuyaoWidget", "state write failed: ${throwable.javaClass.simpleName}")
            return
        }
        refresh(context)
    }

    fun refresh(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, LetterWidget::class.java))
        // The update broadcast goes out only when widgets are placed; schedule then reads the file
        // back, so it works from what was last stored.
        if (ids.isNotEmpty()) context.sendBroadcast(Intent(context, LetterWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        schedule(context, read(context))
    }

    fun schedule(context: Context, state: WidgetState, now: Long = System.currentTimeMillis()) {
        val manager = AppWidgetManager.getInstance(context)
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        // Request code 7 with FLAG_UPDATE_CURRENT targets the same PendingIntent on every call, so
        // each setWindow replaces the earlier alarm and cancel removes it.
        val pending = PendingIntent.getBroadcast(context, 7, Intent(context, LetterWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (manager.getAppWidgetIds(ComponentName(context, LetterWidget::class.java)).isEmpty()) {
            // 没有桌面组件时取消已排的刷新闹钟。
            alarm.cancel(pending)
            return
        }
        // RTC does not wake the device; the target is the next letter publication or an earlier
        // reminder due time.
        alarm.setWindow(AlarmManager.RTC, WidgetContent.nextRefresh(state, now), REFRESH_WINDOW_MS, pending)
    }

    fun open(uri: Uri?, model: AppModel) {
        // A null uri also fails this check, so uri is non-null below.
        if (uri?.scheme != "shishiruyi") return
        when (uri.host) {
            "letter" -> model.setPath(listOf(Route.letter))
            "review" -> {
                val id = uri.getQueryParameter("id").orEmpty()
                // Empty ids and ids over 256 UTF-8 bytes are ignored without navigating anywhere.
                if (id.isEmpty() || id.toByteArray(Charsets.UTF_8).size > 256) return
                try {
                    // A missing outcome defaults to "progress", the same default
                    // WidgetContent.link writes. If MessageCenter does not take the link, the
                    // messages list opens instead.
                    if (!MessageCenter.open(id, model, uri.getQueryParameter("outcome") ?: "progress")) {
                        model.setPath(listOf(Route.messages))
                    }
                } catch (_: Exception) {
                    model.setPath(listOf(Route.messages))
                    model.info("这条提醒已变化", "请在消息或卦例中查看当前记录。")
                }
            }

            // 路径形如 /review:<id>；消息中心未接手时直接打开该记录的解读页。
            "calendar" -> {
                val path = uri.path.orEmpty().removePrefix("/")
                val id = path.removePrefix("review:")
                // removePrefix leaves the text unchanged when the prefix is absent, so the
                // startsWith check is what rejects other paths; "/review:abc" yields the id "abc".
                if (!path.startsWith("review:") || id.isEmpty() || id.toByteArray(Charsets.UTF_8).size > 256) return
                try {
                    if (!MessageCenter.open(id, model)) {
                        model.loadReceiptRecord(id)
                        model.restoreHistory(id)
                        model.setPath(listOf(Route.reveal, Route.reading))
                    }
                } catch (_: Exception) {
                    // On failure, the route stack is cleared on tab 1 instead of opening the
                    // record.
                    model.selectTab(1)
                    model.setPath(emptyList())
                }
            }
        }
    }
}
