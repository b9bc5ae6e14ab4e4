/*
 * Drives the settings app's two screens under Robolectric against StandInFramework and checks what
 * each user action leaves in the framework's remote preferences. Each test opens MainActivity
 * after binding or killing the framework service, clicks real views by id, and reads the stored
 * JSON back through HideConfig.fromJson. SettingsActivity is reached only through the intent that
 * MainActivity starts from its more-settings click. The main looper is idled after each connection
 * change, so work posted to it runs before the status is read.
 */
package io.github.qualebex.hidecomments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import io.github.qualebex.hidecomments.app.MainActivity
import io.github.qualebex.hidecomments.app.R
import io.github.qualebex.hidecomments.app.SettingsActivity
import io.github.qualebex.hidecomments.core.HideConfig
import io.github.qualebex.hidecomments.core.Strength
import io.github.qualebex.hidecomments.core.TargetApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xposed.framework.StandInFramework

/** The settings app's jobs, through its activities as HideCommentsApp starts them. */
@RunWith(RobolectricTestRunner::class)
class SettingsAppTest {

    /**
     * Only two target packages are in scope, so the status line is expected to list the remaining
     * targets as out of scope.
     */
    private val framework = StandInFramework(RuntimeEnvironment.getApplication()).apply {
        scope = listOf("tv.danmaku.bili", "com.smile.gifmaker")
    }

    /**
     * Reads back what the app stored; when nothing is stored, fromJson gives the defaults.
     */
    private fun saved() = HideConfig.fromJson(framework.getRemotePreferences(HideConfig.PREFS_GROUP).getString(HideConfig.PREFS_KEY, null))

    private fun openMain(connected: Boolean = true): MainActivity {
        // The connection state is set before the activity is built, so the state is already in
        // place when the activity is set up.
        if (connected) framework.bindService() else framework.killService()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun openSettings(): SettingsActivity {
        val main = openMain()
        main.findViewById<View>(R.id.more_settings)!!.performClick()
        // SettingsActivity is built from the intent that MainActivity actually started, not from a
        // fresh one.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.status_text)!!.text.toString()

    /**
     * Only children that hold an app_name view count as rows, so any other child of the list is
     * skipped.
     */
    private fun MainActivity.rows(): List<View> = findViewById<ViewGroup>(R.id.app_list)!!.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.app_name) != null }
    }

    @Test
    fun `A1 the main screen shows the framework and the targets out of scope, and follows the connection`() {
        val main = openMain()
        // The framework name and version come first, then the targets whose packages are not in
        // the scope set above.
        assertEquals("已连接：StandIn 1.0\n未加入作用域：抖音、哔哩哔哩国际版", main.status())
        assertTrue(main.findViewById<View>(R.id.status_dot)!!.isEnabled)

        framework.killService()
        // Runs the work that the disconnect posted to the main thread before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("未连接 Xposed 框架：框架连接已断开", main.status())
        assertFalse(main.findViewById<View>(R.id.status_dot)!!.isEnabled)
        framework.bindService()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.status().startsWith("已连接"))
    }

    @Test
    fun `A2 the master switch turns all hiding off and on, saved`() {
        val main = openMain()
        val master = main.findViewById<CompoundButton>(R.id.switch_master)!!
        // Each click flips the switch and is expected to be saved at once, with no separate save
        // step.
        master.performClick()
        assertFalse(saved().masterEnabled)
        master.performClick()
        assertTrue(saved().masterEnabled)
    }

    @Test
    fun `A3 each target app has a row whose switch and allow button are saved`() {
        val main = openMain()
        assertEquals(TargetApp.entries.map { it.displayName },
            main.rows().map { it.findViewById<TextView>(R.id.app_name)!!.text.toString() })
        // Rows are expected in TargetApp.entries order, so the ordinal picks this app's row.
        val row = main.rows()[TargetApp.KUAISHOU.ordinal]
        row.findViewById<CompoundButton>(R.id.app_switch)!!.performClick()
        assertFalse(saved().isAppEnabled("kuaishou"))
        // Turning one app off leaves the other apps enabled.
        assertTrue(saved().isAppEnabled("douyin"))

        val allow = row.findViewById<Button>(R.id.app_allow)!!
        // The allow button toggles the app in sessionAllow and swaps its label on each click.
        allow.performClick()
        assertEquals(setOf("kuaishou"), saved().sessionAllow)
        assertEquals("恢复隐藏", allow.text.toString())
        allow.performClick()
        assertEquals(emptySet<String>(), saved().sessionAllow)
        assertEquals("暂时放行", allow.text.toString())
    }

    @Test
    fun `A4 the settings screen saves strength and each switch, and its back arrow returns`() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.strength_aggressive)!!.performClick()
        assertEquals(Strength.AGGRESSIVE, saved().strength)
        assertEquals(Strength.AGGRESSIVE.description, settings.findViewById<TextView>(R.id.strength_desc)!!.text.toString())

        val switches = listOf(R.id.switch_entry, R.id.switch_panel, R.id.switch_navigation, R.id.switch_verbose, R.id.switch_dump)
        // Each switch is clicked once, starting from the defaults; the expected list shows that
        // the first three start on and the last two start off.
        switches.forEach { settings.findViewById<View>(it)!!.performClick() }
        val config = saved()
        assertEquals(listOf(false, false, false, true, true),
            listOf(config.hideEntry, config.hidePanel, config.blockNavigation, config.verboseLog, config.dumpViewTree))

        val toolbar = settings.findViewById<MaterialToolbar>(R.id.toolbar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun `A5 the settings screen shows the framework and, on its toggle, the module's file paths`() {
        val settings = openSettings()
        // The expected text gives the framework name and version, then the API level, joined by a
        // middle dot.
        assertEquals("StandIn 1.0 · API 101", settings.findViewById<TextView>(R.id.framework_text)!!.text.toString())
        val paths = settings.findViewById<TextView>(R.id.paths_text)!!
        val toggle = settings.findViewById<Button>(R.id.paths_toggle)!!
        assertEquals(View.GONE, paths.visibility)
        toggle.performClick()
        assertEquals(View.VISIBLE, paths.visibility)
        assertEquals("收起路径", toggle.text.toString())
        // The paths text is expected to hold a line for every target package, naming the log file
        // and the view-tree dumps.
        for (pkg in TargetApp.allPackages) {
            assertTrue(paths.text.contains("Android/data/$pkg/files/hidecomments/{module.log, viewtree-*.txt}"))
        }
        toggle.performClick()
        assertEquals(View.GONE, paths.visibility)
    }

    @Test
    fun `A6 a change without the framework stays on screen and says it was not saved, a start failure is shown`() {
        val main = openMain(connected = false)
        val master = main.findViewById<CompoundButton>(R.id.switch_master)!!
        // Without the framework, the switch springs back and a toast reports that nothing was
        // saved.
        master.performClick()
        assertFalse(master.isChecked)
        assertEquals("未保存：没有连接到框架", ShadowToast.getTextOfLatestToast())

        // a theme that the Material views cannot work with
        val app = RuntimeEnvironment.getApplication()
        // Gives MainActivity an AppCompat theme in place of its own, so that its setup with
        // Material views fails.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).activities!!
            .first { it.name == MainActivity::class.java.name }.theme = androidx.appcompat.R.style.Theme_AppCompat_Light
        val broken = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Instead of crashing, the activity is expected to show a single TextView that carries the
        // failure message as its content.
        val shown = broken.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertTrue(shown.text.startsWith("干掉评论区 · 设置界面初始化失败"))
    }
}
