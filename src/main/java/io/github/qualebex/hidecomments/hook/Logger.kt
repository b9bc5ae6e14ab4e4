package io.github.qualebex.hidecomments.hook

import android.util.Log
import io.github.libxposed.api.XposedInterface
import java.util.ArrayDeque

/**
 * 诊断日志，同时写到：
 *  - Android Logcat；
 *  - 框架日志（已 [attach] 时，可在 LSPosed 日志页查看）；
 *  - 内存环形缓冲（[buffer]），可通过 [snapshot] 取出。
 *
 * 两级门控：
 *  - [i]/[w]/[e]：**始终记录**；
 *  - [d]：详细/排错日志，**仅开启 [verbose] 时**才记录。[verbose] 由
 *    [io.github.qualebex.hidecomments.hook.ConfigProvider] 从配置同步。
 */
object Logger {

    const val TAG = "HideComments"

    /**
     * Stays null until attach is called. Until then, lines go only to Logcat and the buffer.
     */
    @Volatile
    private var module: XposedInterface? = null

    /** 详细日志开关。为 true 时 [d] 才真正记录；由 ConfigProvider 同步 */
    @Volatile
    var verbose: Boolean = false

    /** 注入框架句柄（libxposed API：`module.log(...)` 落到框架自己的日志系统，可在 LSPosed 查看） */
    fun attach(target: XposedInterface) {
        this.module = target
    }

    fun i(message: String) {
        Log.i(TAG, message)
        module?.log(Log.INFO, TAG, message)
        record("I", message)
    }

    fun w(message: String, tr: Throwable? = null) {
        Log.w(TAG, message, tr)
        module?.log(Log.WARN, TAG, message, tr)
        // The ring buffer keeps only the exception message, not the stack trace. Logcat and the
        // framework log receive the full Throwable.
        record("W", "$message${tr?.let { " | ${it.message}" } ?: ""}")
    }

    fun e(message: String, tr: Throwable? = null) {
        Log.e(TAG, message, tr)
        module?.log(Log.ERROR, TAG, message, tr)
        record("E", "$message${tr?.let { " | ${it.message}" } ?: ""}")
    }

    /** 详细日志：仅 [verbose] 开启时才记录 */
    fun d(message: String) {
        // The check runs before anything is formatted or written. Callers still build their
        // message string, though.
        if (!verbose) return
        Log.d(TAG, message)
        module?.log(Log.DEBUG, TAG, message)
        record("D", message)
    }

    // ---- 内存环形缓冲：仅保留最近 BUFFER_LIMIT 行，避免内存膨胀 ----

    private const val BUFFER_LIMIT = 500
    private val buffer = ArrayDeque<String>()

    /**
     * Each entry is prefixed with wall-clock millis and the level letter, for example
     * "1700000000000 W msg | cause".
     */
    private fun record(level: String, msg: String) {
        synchronized(buffer) {
            buffer.addLast("${System.currentTimeMillis()} $level $msg")
            // Trimming from the head keeps the newest 500 lines. When entry 501 arrives, the
            // oldest line is dropped.
            while (buffer.size > BUFFER_LIMIT) buffer.removeFirst()
        }
    }

    /** 取缓冲快照 */
    fun snapshot(): List<String> = synchronized(buffer) { buffer.toList() }

    /**
     * This is a snapshot under the lock, and the value may already be outdated when it is read.
     */
    fun size(): Int = synchronized(buffer) { buffer.size }
}
