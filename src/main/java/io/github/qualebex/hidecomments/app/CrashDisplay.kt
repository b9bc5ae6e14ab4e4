/*
 * Logs the error and then replaces an activity's whole content with a single scrolling-free
 * TextView. The view shows a heading, the full stack trace and a logcat command filtered to the
 * same tag used for the log entry.
 */
package io.github.qualebex.hidecomments.app

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.widget.TextView

object CrashDisplay {

    private const val TAG = "HideComments"

    fun show(activity: Activity, throwable: Throwable) {
        Log.e(TAG, "settings UI failed", throwable)
        val text = buildString {
            appendLine("干掉评论区 · 设置界面初始化失败")
            appendLine()
            appendLine(throwable.stackTraceToString())
            appendLine()
            appendLine("详细日志请执行：")
            appendLine("adb logcat -s HideComments AndroidRuntime")
        }
        activity.setContentView(
            TextView(activity).apply {
                this.text = text
                textSize = 10f
                setTextColor(Color.parseColor("#E6E6E6"))
                setBackgroundColor(Color.parseColor("#101014"))
                // setPadding takes raw pixels, so this is 32 px on every side, not 32 dp.
                setPadding(32, 32, 32, 32)
            },
        )
    }
}
