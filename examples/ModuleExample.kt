// Start of the module: does the framework's part and no more, under Robolectric. The settings are saved
// as the app saves them, the framework stand-in loads the module into Bilibili's main process, and a
// stand-in video page makes its calls through the framework. Run: see README.
import android.content.Intent
import android.os.Looper
import android.view.View
import io.github.qualebex.hidecomments.app.FrameworkRepository
import io.github.qualebex.hidecomments.core.HideConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import target.app.TargetActivity
import xposed.framework.StandInFramework
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ModuleExample {

    /**
     * Only GONE prints as hidden. An INVISIBLE view prints as shown.
     */
    private fun state(v: View) = if (v.visibility == View.GONE) "hidden" else "shown"

    @Test
    fun run() {
        val framework = StandInFramework(RuntimeEnvironment.getApplication())
        framework.bindService()
        // Bound before saving, as ModuleJobsTest.save does. The saved settings are the HideConfig
        // defaults.
        FrameworkRepository.save(HideConfig())
        // a phone has been up for a while; the module rereads its settings at most every 2 s
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // Process name equals package name, so this is the main process. A ":web" process gets no
        // hooks, as M1 shows.
        framework.loadModule("tv.danmaku.bili", "tv.danmaku.bili")

        // Set before the page is built, so the page's calls go through the framework's hooks.
        TargetActivity.framework = framework
        val page = Robolectric.buildActivity(TargetActivity::class.java).setup().get()
        // onPostResume goes through the framework so the module sees it. The 2 s of looper time
        // let its posted work run.
        page.app(TargetActivity.ON_POST_RESUME, page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        println("entry \"${page.entry.text}\": ${state(page.entry)}")
        println("like \"${page.like.text}\": ${state(page.like)}")
        println("comment panel: ${state(page.panel)}")
        for (i in 0 until page.tabs.tabCount) println("tab \"${page.tabs.getTabAt(i)?.text}\": ${state(page.tabs.getTabAt(i)!!.view)}")
        // Compared with true, so both a null and a false result print false.
        println("click on entry swallowed: ${page.app(TargetActivity.PERFORM_CLICK, page.entry) == true}")
        val toComments = Intent().setClassName("tv.danmaku.bili", "com.bilibili.app.comment3.ui.CommentDetailActivity")
        page.app(TargetActivity.START_ACTIVITY, page, toComments)
        // Null means the start never reached the activity.
        println("navigation to comments started: ${shadowOf(page).nextStartedActivity != null}")
        page.app(TargetActivity.SET_CURRENT_ITEM, page.pager, 1)
        println("paging to the comment tab's page: now on page ${page.pager.currentItem}")
        println("-- module log --")
        ShadowLog.getLogsForTag("HideComments").forEach { println(it.msg) }
    }
}
