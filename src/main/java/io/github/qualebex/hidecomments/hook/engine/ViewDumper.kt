/*
 * Writes a text snapshot of the host app's view hierarchy to app storage for debugging, only when
 * the dumpViewTree config flag is on. maybeDump filters by package and by the last dumped Activity
 * instance, then posts two delayed dumps to a main-looper handler. Each dump resolves an output
 * directory, writes a device header plus an indented tree built by recursive walk, which tags
 * views that ViewClassifier matches at BALANCED strength. It then prunes older dump files so only
 * the newest three remain. The walk is bounded by a depth limit and a shared node counter.
 */
package io.github.qualebex.hidecomments.hook.engine

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.github.qualebex.hidecomments.core.Strength
import io.github.qualebex.hidecomments.hook.Host
import io.github.qualebex.hidecomments.hook.Logger
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 【调试用】dump 当前 Activity 的视图树到文件。
 *
 * 输出里标出了模块通用规则的命中处，类名/id 可直接抄进 ViewClassifier 的规则。
 */
internal object ViewDumper {
    /**
     * Bound to the main looper, so the delayed dumps run on the UI thread where the views are
     * read.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so remembering the last activity does not keep it alive; once it is collected,
     * get() returns null and the check below no longer blocks.
     */
    private var lastDumped: WeakReference<Activity>? = null

    /** 同一 Activity 实例不重复 dump（只记最近一次 dump 的实例）。 */
    fun maybeDump(activity: Activity, root: View) {
        // Any exception while reading the config is treated the same as dumping being turned off.
        val cfg = runCatching { Host.config() }.getOrNull() ?: return
        if (!cfg.dumpViewTree) return
        // 只 dump 宿主包自身的 Activity。
        if (activity.packageName != Host.packageName) return
        // Identity comparison: a recreated activity is a new instance and is dumped again.
        if (lastDumped?.get() === activity) return
        lastDumped = WeakReference(activity)
        // 打开后 1s 和 3s 各 dump 一次，取不同时刻的快照。
        scheduleDump(activity, root, 1_000)
        scheduleDump(activity, root, 3_000)
    }

    private fun scheduleDump(activity: Activity, root: View, delayMs: Long) {
        handler.postDelayed({
            runCatching { dump(activity, root) }.onFailure { Logger.w("view dump failed", it) }
        }, delayMs)
    }

    private fun dump(activity: Activity, root: View) {
        val dir = resolveDir(activity)
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            Logger.w("view dump: cannot create output dir for ${activity.packageName}")
            return
        }
        // The file name has one-second resolution, so the 1s and 3s dumps land in separate files.
        val file = File(dir, "viewtree-${stamp.format(Date())}.txt")

        val sb = StringBuilder()
        sb.appendLine("# package : ${activity.packageName}")
        sb.appendLine("# activity: ${activity.javaClass.name}")
        sb.appendLine("# device  : ${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("# android : ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        sb.appendLine("# root    : ${root.width}x${root.height}")
        sb.appendLine("# MATCH 是模块的通用规则命中处，类名/id 可直接抄进 ViewClassifier")
        sb.appendLine()
        var nodes = 0
        // The counter is incremented before the comparison, so the 4000th call returns false and
        // at most 3999 nodes are written. Every later call also returns false, so all remaining
        // siblings are skipped.
        walk(root, 0, sb, RootHolder(root)) { ++nodes < MAX_NODES }
        file.writeText(sb.toString())
        Logger.i("view tree dumped -> ${file.absolutePath}")
        pruneOldDumps(dir)
    }

    /** 按修改时间保留最新 3 个 viewtree-*.txt，删其余。 */
    private fun pruneOldDumps(dir: File) {
        val files = runCatching {
            dir.listFiles { f -> f.name.startsWith("viewtree-") && f.name.endsWith(".txt") }
                ?.sortedByDescending { it.lastModified() }
        }.getOrNull() ?: return
        // Example: with five matching files sorted newest first, drop(3) keeps three and deletes
        // the two oldest. A failed delete is ignored.
        files.drop(3).forEach { runCatching { it.delete() } }
    }

    /** dump 输出目录解析：优先 getExternalFilesDir，拿不到时回退 App 内部存储 filesDir。
     *  返回 null 表示两种方式都拿不到。 */
    private fun resolveDir(activity: Activity): File? {
        val base = (runCatching { activity.getExternalFilesDir(null) }.getOrNull()
            ?: runCatching { activity.filesDir }.getOrNull())
        if (base == null) {
            Logger.w("view dump: no writable dir for ${activity.packageName}")
            return null
        }
        return File(base, "hidecomments")
    }

    private fun walk(
        view: View, depth: Int, out: StringBuilder, holder: RootHolder, tick: () -> Boolean,
    ) {
        // Depth is checked before tick, so nodes deeper than 60, along with their subtrees, are
        // neither written nor counted.
        if (depth > MAX_DEPTH) return
        if (!tick()) return
        out.append("  ".repeat(depth))
        out.append(view.javaClass.name)
        ViewClassifier.idName(view)?.let { out.append("  #").append(it) }
        out.append("  [").append(view.width).append('x').append(view.height).append(']')
        if (view.visibility != View.VISIBLE) out.append("  vis=").append(visName(view.visibility))
        if (view.isClickable) out.append("  clickable")
        if (view is TextView) {
            // Text is read inside runCatching. Blank text is omitted and longer text is cut to 40
            // characters.
            runCatching { view.text?.toString() }.getOrNull()?.takeIf { it.isNotBlank() }
                ?.let { out.append("  text=\"").append(it.take(40)).append('"') }
        }
        // 标出模块通用规则当前会命中处
        val kind = ViewClassifier.classify(view, Strength.BALANCED, holder.root)
        if (kind != MatchKind.NONE) out.append("   <== MATCH ").append(kind.name)
        out.appendLine()

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                walk(view.getChildAt(i), depth + 1, out, holder, tick)
            }
        }
    }

    /**
     * Values other than the three known constants are printed as the raw integer.
     */
    private fun visName(v: Int) = when (v) {
        View.VISIBLE -> "VISIBLE"
        View.INVISIBLE -> "INVISIBLE"
        View.GONE -> "GONE"
        else -> v.toString()
    }

    // ViewClassifier.classify 需要的 root 参数：dump 时用整棵树的根。
    private class RootHolder(val root: View)

    private const val MAX_DEPTH = 60
    private const val MAX_NODES = 4000
    /**
     * Locale.US keeps the timestamp digits ASCII whatever the device locale is.
     */
    private val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
}
