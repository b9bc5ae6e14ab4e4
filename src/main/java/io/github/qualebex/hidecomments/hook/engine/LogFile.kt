/*
 * Copies the Logger snapshot to module.log under the activity's external files directory, or under
 * internal files if that is unavailable. attach resolves the directory and starts a main-thread
 * loop that runs every 1.5 seconds. Each tick rewrites the whole file, but only when the line
 * count has changed. stop cancels the loop.
 */
package io.github.qualebex.hidecomments.hook.engine

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.github.qualebex.hidecomments.hook.Host
import io.github.qualebex.hidecomments.hook.Logger
import java.io.File
import java.util.Date

/**
 * 把 [Logger] 内部日志定期刷写到外部文件，方便用户/开发者排查（进 app 私有外部目录，零权限）。
 *
 * [attach] 时在目标 Activity 上解析出目录；
 * 之后用主线程定时器周期写出全部日志（覆盖写，保证能看到完整一份最新日志）。
 * 路径：`<外部files>/hidecomments/module.log`
 */
internal object LogFile {

    private const val DIR_NAME = "hidecomments"
    private const val FILE_NAME = "module.log"
    private const val INTERVAL_MS = 1500L

    /**
     * Bound to the main looper, so the file writes in flush run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var targetDir: File? = null
    /**
     * Starting at -1 makes the first flush write even when the log is empty.
     */
    @Volatile private var lastWrittenCount = -1

    /** 调用方读取到当前落盘路径（给 UI 显示）。 */
    @Volatile var lastPath: String? = null
        private set

    /** 在宿主 Activity 上下文下解析目录，并启动定时刷写（幂等）。 */
    fun attach(activity: Activity) {
        val dir = resolveDir(activity) ?: return
        // Re-attaching to the same directory returns early, so the loop is not restarted.
        if (targetDir?.absolutePath == dir.absolutePath) return
        targetDir = dir
        lastPath = File(dir, FILE_NAME).absolutePath
        Logger.i("日志文件 -> $lastPath")
        start()
    }

    private fun resolveDir(activity: Activity): File? {
        // A null result means both directory lookups failed, and attach then does nothing.
        val base = runCatching { activity.getExternalFilesDir(null) }.getOrNull()
            ?: runCatching { activity.filesDir }.getOrNull()
            ?: return null
        val dir = File(base, DIR_NAME)
        // The mkdirs result is ignored; if it fails, the write in flush throws and the runCatching
        // there swallows it.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun start() {
        // Clears pending ticks so that a second attach never runs two loops at once.
        handler.removeCallbacksAndMessages(null)
        val tick = object : Runnable {
            override fun run() {
                runCatching { flush() }.onFailure { Logger.d("log flush failed: ${it.message}") }
                // The next tick is scheduled even when flush failed, so the loop keeps going.
                handler.postDelayed(this, INTERVAL_MS)
            }
        }
        handler.post(tick)
    }

    /** 把当前全部日志覆盖写入文件。仅当日志有变化时才写。 */
    private fun flush() {
        val dir = targetDir ?: return
        val lines = Logger.snapshot()
        // A change is judged by line count alone, so a log with the same number of lines is not
        // rewritten.
        if (lines.size == lastWrittenCount) return
        // Updated before writing, so a failed write is not retried until the count changes again.
        lastWrittenCount = lines.size
        val file = File(dir, FILE_NAME)
        runCatching {
            val text = buildString {
                appendLine("# HideComments 运行日志")
                appendLine("# 目标 App : ${Host.packageName}")
                appendLine("# 更新时间 : ${Date()}")
                appendLine("# 共 ${lines.size} 行")
                appendLine()
                lines.forEach { appendLine(it) }
            }
            // 覆盖写
            file.writeText(text)
        }
    }

    fun stop() {
        // Drops every pending tick on the handler; targetDir and lastPath stay set.
        handler.removeCallbacksAndMessages(null)
    }
}
