/*
 * Owns one native QuickJS runtime through an opaque handle. Every public member first calls
 * live(), which checks the calling thread and that the runtime is open before passing the handle
 * to the native side. Code, arguments and results cross the boundary as UTF-8 byte arrays. close
 * destroys the runtime and zeroes the handle, so later calls fail with IllegalStateException.
 */
package com.dorbevia.liuyao.engine

import java.io.Closeable
import kotlin.jvm.JvmStatic

/**
 * QuickJS 运行时的 Kotlin 包装。**非线程安全**：线程亲和——实例只能在
 * 创建它的线程上调用。
 */
public class QuickJs : Closeable {
    /**
     * Zero means no runtime: either creation failed or close has run.
     */
    private var handle: Long = nativeCreate()
    private val owner: Thread = Thread.currentThread()

    init {
        check(handle != 0L) { "QuickJS 运行时创建失败" }
    }

    /**
     * The thread check comes first, so a wrong-thread call is reported even on a closed instance.
     */
    private fun live(): Long {
        check(Thread.currentThread() === owner) {
            "QuickJS 实例只能在创建它的线程上调用（${owner.name}）"
        }
        val h = handle
        check(h != 0L) { "QuickJS 实例已关闭" }
        return h
    }

    /** 求值一段脚本，返回结果文本。 */
    public fun eval(code: String, filename: String = "<eval>"): String =
        String(nativeEval(live(), code.toByteArray(Charsets.UTF_8), filename), Charsets.UTF_8)

    /** 按路径调用全局函数，参数与返回值均为 UTF-8 文本。 */
    public fun call(path: String, vararg args: String): String {
        val encoded = Array(args.size) { args[it].toByteArray(Charsets.UTF_8) }
        return String(nativeCall(live(), path, encoded), Charsets.UTF_8)
    }

    public val memoryUsed: Long
        get() = nativeMemoryUsed(live())

    public fun gc(): Unit = nativeGc(live())

    public override fun close() {
        // A second close returns here without any check, even from another thread.
        if (handle != 0L) {
            // Throws before nativeDestroy if called off the owner thread, leaving the runtime
            // intact.
            live() // 仅允许在所属线程上关闭
            nativeDestroy(handle)
            // Zeroing makes later live() calls fail and repeated close a no-op.
            handle = 0L
        }
    }

    companion object {
        // 在任何 native 方法被调用前加载本地库。
        init {
            // Runs when the class is first initialized, before the handle field calls
            // nativeCreate.
            System.loadLibrary("liuyao_engine")
        }

        @JvmStatic private external fun nativeCreate(): Long

        @JvmStatic private external fun nativeDestroy(handle: Long)

        @JvmStatic private external fun nativeEval(
            handle: Long,
            code: ByteArray,
            filename: String,
        ): ByteArray

        @JvmStatic private external fun nativeCall(
            handle: Long,
            path: String,
            args: Array<ByteArray>,
        ): ByteArray

        @JvmStatic private external fun nativeMemoryUsed(handle: Long): Long

        @JvmStatic private external fun nativeGc(handle: Long)
    }
}
