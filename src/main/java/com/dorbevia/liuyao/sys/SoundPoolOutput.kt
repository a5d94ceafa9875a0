/*
 * Plays sound effects through a SoundPool limited to 12 streams, and a looping ambient track
 * through its own MediaPlayer. The constructor loads every sounds/sfx_*.ogg asset, mapping the
 * name without its extension to a sample id. A sample becomes playable only after its
 * load-complete callback reports status 0. play records returned stream ids so stopAll can stop
 * them. The ambient player is prepared asynchronously and starts at the level last passed to
 * ambientVolume.
 */
package com.dorbevia.liuyao.sys

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool

/**
 * Android 音频实现：一次性音效走 SoundPool；
 * 常驻环境底改用 MediaPlayer 循环播放（独立于槽位池）。
 * 资产按实际可见的 `sfx_xxx.ogg` 加载；未就绪的音效播放时直接返回 null。
 */
class SoundPoolOutput(private val context: Context) : SoundOutput {
    private val pool: SoundPool
    private val ids = HashMap<String, Int>()
    /**
     * Sample ids whose load finished successfully; this fills asynchronously, so sounds requested
     * right after construction may not be ready yet.
     */
    private val ready = HashSet<Int>()
    private var ambient: MediaPlayer? = null
    /**
     * Last requested ambient volume, kept so the prepared listener can apply it.
     */
    private var ambientLevel: Float = 0f
    private var ambientPrepared = false
    private val streams = HashSet<Int>()       // 音效池里在播的流 id

    init {
        pool = SoundPool.Builder()
            .setMaxStreams(12)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) ready.add(sampleId)
        }

        val names = context.assets.list("sounds")
            ?.filter { it.startsWith("sfx_") && it.endsWith(".ogg") }
            .orEmpty()
        for (file in names) {
            val name = file.removeSuffix(".ogg")
            context.assets.openFd("sounds/$file").use { descriptor ->
                ids[name] = pool.load(descriptor, 1)
            }
        }
    }

    override val loaded: Set<String>
        get() = ids.filterValues { it in ready }.keys

    override val active: Int
        get() = streams.size

    override fun play(name: String, volume: Double, loop: Boolean, priority: Int): Int? {
        // Unknown names and samples still loading both return null instead of playing.
        val id = ids[name]?.takeIf { it in ready } ?: return null
        val v = volume.toFloat().coerceIn(0f, 1f)
        // A loop count of -1 repeats indefinitely and 0 plays once; SoundPool returns 0 when it
        // could not start a stream.
        val stream = pool.play(id, v, v, priority, if (loop) -1 else 0, 1f)
        if (stream == 0) return null
        streams.add(stream)
        return stream
    }

    override fun stop(stream: Int) {
        streams.remove(stream)
        pool.stop(stream)   // 立即停止，不淡出
    }

    override fun volume(stream: Int, volume: Double) {
        val v = volume.toFloat().coerceIn(0f, 1f)
        pool.setVolume(stream, v, v)
    }

    override fun stopAll() {
        for (s in streams) pool.stop(s)
        streams.clear()
    }

    override fun startAmbient(): Boolean {
        return try {
            val descriptor = context.assets.openFd("sounds/amb_guzheng.ogg")
            val player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            descriptor.close()
            player.isLooping = true
            player.setVolume(0f, 0f)
            player.setOnErrorListener { _, _, _ ->
                if (ambient === player) stopAmbient()
                true
            }
            player.setOnPreparedListener {
                if (ambient === player) {
                    ambientPrepared = true
                    player.setVolume(ambientLevel, ambientLevel)
                    player.start()
                }
            }
            ambient = player
            ambientPrepared = false
            // Resetting to 0 keeps the track silent on start unless ambientVolume raises the level
            // before preparation finishes.
            ambientLevel = 0f
            player.prepareAsync()
            true
        } catch (_: Exception) {
            stopAmbient()
            false
        }
    }

    override fun ambientVolume(volume: Double) {
        ambientLevel = volume.toFloat().coerceIn(0f, 1f)
        // Before preparation only the stored level changes; errors from setVolume are swallowed by
        // runCatching.
        ambient?.takeIf { ambientPrepared }?.runCatching { setVolume(ambientLevel, ambientLevel) }
    }

    override fun stopAmbient() {
        ambient?.let {
            it.runCatching { stop() }
            it.runCatching { release() }
        }
        ambient = null
        ambientPrepared = false
    }
}
