/*
 * Drives the module's hooks end to end under Robolectric. Each test saves a HideConfig through
 * FrameworkRepository and has the framework load the module for a package and process. It then
 * makes the target's calls through page.app or framework.call so that any hooks on them run.
 * Results are read from view visibility, the pager's current item, recorded activity starts, tab
 * titles and the HideComments log lines. save advances uptime past the module's reread interval,
 * and tests that change settings on an open page then idle the main looper so the page catches up.
 */
package io.github.qualebex.hidecomments

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bilibili.app.comment3.ui.adapter.CommentListAdapter
import com.bilibili.app.comment3.ui.widget.CommentNewNoticeView
import com.bilibili.app.gemini.ui.UIComponentViewHolder
import com.google.android.material.tabs.TabLayout
import com.kwai.plugin.dva.feature.core.loader.FeaturePluginLoader
import com.yxcorp.gifshow.comment.adapter.CommentAdapterImpl2
import com.yxcorp.gifshow.comment.common.CommonCommentsFragment
import io.github.qualebex.hidecomments.app.FrameworkRepository
import io.github.qualebex.hidecomments.core.HideConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import target.app.TargetActivity
import target.app.TargetActivity.Companion.ADD_VIEW
import target.app.TargetActivity.Companion.PERFORM_CLICK
import target.app.TargetActivity.Companion.SET_TEXT
import tv.danmaku.bili.comment.ReplyPanelLayout
import xposed.framework.StandInFramework
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The module's jobs, each through HideCommentsModule as the framework stand-in loads it. */
@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val framework = StandInFramework(app)
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Only GONE counts as hidden; an INVISIBLE view does not.
     */
    private val View.hidden get() = visibility == View.GONE

    /**
     * With no level, every HideComments line is returned. Log.DEBUG or Log.WARN keeps only the
     * lines of that priority.
     */
    private fun moduleLog(level: Int? = null) =
        ShadowLog.getLogsForTag("HideComments").filter { level == null || it.type == level }.map { it.msg }

    /** Saves [config] as the settings app does; the phone's uptime passes the module's reread interval. */
    private fun save(config: HideConfig) {
        // Binding first gives FrameworkRepository a framework to save into, and a false result
        // from save fails the test.
        framework.bindService()
        assertTrue(FrameworkRepository.save(config))
        // Three seconds is more than the two-second reread interval, so the module's next check
        // reads these settings.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
    }

    /** Bilibili's main process with the module loaded, and its video page open and resumed. */
    private fun openPage(config: HideConfig = HideConfig()): TargetActivity {
        save(config)
        // Settings are saved before the module is loaded. The framework is handed to
        // TargetActivity before the page is built, so the page's calls pass through the hooks.
        framework.loadModule("tv.danmaku.bili", "tv.danmaku.bili")
        TargetActivity.framework = framework
        val page = Robolectric.buildActivity(TargetActivity::class.java).setup().get()
        // Resume goes through page.app so the module's hook on it runs. Half a second of looper
        // time lets the work it posts finish.
        page.app(TargetActivity.ON_POST_RESUME, page)
        looper.idleFor(Duration.ofMillis(500))
        return page
    }

    @Test
    fun `M1 only a target package's main process gets hooks`() {
        // Both a non-target package and a target's :web process load the module without any hook
        // being installed. Only the process named like its package gets hooks.
        framework.loadModule("com.example.video", "com.example.video")
        framework.loadModule("tv.danmaku.bili:web", "tv.danmaku.bili")
        assertFalse(framework.isHooked(TargetActivity.SET_VISIBILITY))
        framework.loadModule("tv.danmaku.bili", "tv.danmaku.bili")
        assertTrue(framework.isHooked(TargetActivity.SET_VISIBILITY))
    }

    @Test
    fun `M2 the saved settings decide what is active and verbose turns on debug lines`() {
        // enabledApps holds only "douyin". tv.danmaku.bili is therefore off: the entry keeps its
        // count text, both views stay shown, and a click logs nothing at DEBUG level.
        val page = openPage(HideConfig(enabledApps = setOf("douyin")))
        assertEquals("评论 1.2万", page.entry.text.toString())
        assertFalse(page.entry.hidden || page.panel.hidden)
        page.app(PERFORM_CLICK, page.entry)
        assertTrue(moduleLog(Log.DEBUG).isEmpty())

        save(HideConfig(verboseLog = true))
        // After the save, a second of looper time lets the open page pick up the new config
        // without being reopened.
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(page.entry.hidden && page.panel.hidden)
        page.app(PERFORM_CLICK, page.entry)
        assertTrue(moduleLog(Log.DEBUG).any { it.startsWith("blocked click") })
    }

    @Test
    fun `M3 a comment label's setText is blocked and hides its entry, a label that lands hides its view`() {
        val page = openPage()
        val entry = Button(page).apply { text = "评论" }
        page.root.addView(entry)
        // The hooked setText to a count label is refused: the old text stays and the button is
        // hidden. The page's own entry, which shows 评论 1.2万 when the module is off (M2), holds
        // only 评论 here.
        assertEquals(true, page.app(SET_TEXT, entry, "评论 99"))
        assertEquals("评论", entry.text.toString())
        assertTrue(entry.hidden)
        assertEquals("评论", page.entry.text.toString())

        val header = TextView(page)
        page.root.addView(header)
        // Unlike a count, a header text is let through, but its view is hidden once the text
        // lands.
        page.app(SET_TEXT, header, "精选评论")
        assertEquals("精选评论", header.text.toString())
        assertTrue(header.hidden)
    }

    @Test
    fun `M4 views added with comment ids, class names or texts are hidden with their containers`() {
        val page = openPage()
        // When the page opens, the panel is hidden and the like button is not.
        assertTrue(page.panel.hidden)
        assertFalse(page.like.hidden)
        val panel = ReplyPanelLayout(page)
        page.app(ADD_VIEW, page.root, panel)
        assertTrue(panel.hidden)

        // The chip is added outside the hooks. Adding a clickable 评论 label to it through ADD_VIEW
        // hides both the label and its container.
        val chip = LinearLayout(page)
        page.root.addView(chip)
        val label = TextView(page).apply { text = "评论"; isClickable = true }
        page.app(ADD_VIEW, chip, label)
        assertTrue(label.hidden && chip.hidden)

        val sheet = FrameLayout(page).apply { addView(ReplyPanelLayout(page)) }
        // The sheet is added outside the hooks with a 200 px height, and it still shows after 200
        // ms. A comment header added into it through the hooks then hides the whole sheet.
        page.root.addView(sheet, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200))
        looper.idleFor(Duration.ofMillis(200))
        assertFalse(sheet.hidden)
        val header = TextView(page).apply { text = "热门评论" }
        page.app(ADD_VIEW, sheet, header)
        assertTrue(sheet.hidden)
    }

    @Test
    fun `M5 the screen is rescanned, restored while allowed, and restored on destroy`() {
        val page = openPage()
        // late is added outside the hooks, so only the rescan within 300 ms can hide it. closed is
        // already GONE before it is added.
        val late = Button(page).apply { text = "评论" }
        page.root.addView(late, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val closed = ReplyPanelLayout(page).apply { visibility = View.GONE }
        page.app(ADD_VIEW, page.root, closed)
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(late.hidden)

        // A session allowance for "bilibili" shows late and the panel again. closed stays GONE,
        // because it was already gone when it was added.
        save(HideConfig(sessionAllow = setOf("bilibili")))
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse(late.hidden || page.panel.hidden)
        assertTrue(closed.hidden)

        // Clearing the allowance hides them again, and destroying the page restores them.
        save(HideConfig())
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(late.hidden && page.panel.hidden)
        page.app(TargetActivity.ON_DESTROY, page)
        assertFalse(late.hidden || page.panel.hidden)
    }

    @Test
    fun `M6 the app cannot show a hidden view again`() {
        val page = openPage()
        // A hooked setVisibility(VISIBLE) leaves the panel GONE. A direct change that skips the
        // hooks is undone at the next pre-draw pass.
        page.app(TargetActivity.SET_VISIBILITY, page.panel, View.VISIBLE)
        assertTrue(page.panel.hidden)
        page.panel.visibility = View.VISIBLE
        page.window.decorView.viewTreeObserver.dispatchOnPreDraw()
        assertTrue(page.panel.hidden)
    }

    @Test
    fun `M7 clicks on a comment entry are swallowed`() {
        val page = openPage()
        val clicks = mutableListOf<String>()
        page.entry.setOnClickListener { clicks += "entry" }
        page.like.setOnClickListener { clicks += "like" }
        // Only the like listener runs; the entry's click is dropped before its listener is
        // reached.
        page.app(PERFORM_CLICK, page.entry)
        page.app(PERFORM_CLICK, page.like)
        assertEquals(listOf("like"), clicks)
    }

    @Test
    fun `M8 navigation to a comment screen is blocked while that switch is on`() {
        val page = openPage()
        val toComments = Intent().setClassName("tv.danmaku.bili", "com.bilibili.app.comment3.ui.CommentDetailActivity")
        // Of the two starts, only the video URI is recorded. nextStartedActivity pops it, and the
        // null that follows shows the comment screen was never started. The two-argument
        // startActivity on ContextWrapper is blocked as well.
        page.app(TargetActivity.START_ACTIVITY, page, toComments)
        page.app(TargetActivity.START_ACTIVITY, page, Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://video/1")))
        assertEquals("bilibili://video/1", shadowOf(page).nextStartedActivity.dataString)
        assertNull(shadowOf(page).nextStartedActivity)
        page.app(ContextWrapper::class.java.getMethod("startActivity", Intent::class.java, Bundle::class.java), page, toComments, null)
        assertNull(shadowOf(page).nextStartedActivity)

        // With blockNavigation off, the same comment intent does start.
        save(HideConfig(blockNavigation = false))
        page.app(TargetActivity.START_ACTIVITY, page, toComments)
        assertEquals(toComments.component, shadowOf(page).nextStartedActivity.component)
    }

    @Test
    fun `M9 a comment tab is kept out or removed, and its page is not reached`() {
        val page = openPage(HideConfig(verboseLog = true))
        // Tab 1 is hidden when the page opens, and setCurrentItem(1) through the hooks leaves the
        // pager on page 0.
        assertTrue(page.tabs.getTabAt(1)!!.view.hidden)
        page.app(TargetActivity.SET_CURRENT_ITEM, page.pager, 1)
        assertEquals(0, page.pager.currentItem)

        // The pager's first child is its RecyclerView. A 30 px horizontal scroll through its
        // layout manager returns 0, so no pixel was scrolled.
        val layoutManager = (page.pager.getChildAt(0) as RecyclerView).layoutManager!!
        val scroll = layoutManager.javaClass.getMethod(
            "scrollHorizontallyBy", Int::class.java, RecyclerView.Recycler::class.java, RecyclerView.State::class.java,
        )
        assertEquals(0, page.app(scroll, layoutManager, -30, null, null))
        val intercept = ViewGroup::class.java.getMethod("onInterceptTouchEvent", MotionEvent::class.java)
        val now = SystemClock.uptimeMillis()
        // A drag from x 200 to x 100 on the pager is refused and logged.
        page.app(intercept, page.pager, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 50f, 0))
        page.app(intercept, page.pager, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100f, 50f, 0))
        assertTrue(moduleLog().any { it.startsWith("不让手势滑向评论页") })
        // Another container's drag and another horizontal list's scroll are left alone.
        val refusals = { moduleLog().count { it.startsWith("不让手势") || it.startsWith("挡住") } }
        val refused = refusals()
        page.app(intercept, page.root, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200f, 50f, 0))
        page.app(intercept, page.root, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100f, 50f, 0))
        val list = RecyclerView(page).also { it.layoutManager = LinearLayoutManager(page, RecyclerView.HORIZONTAL, false); it.adapter = page.pager.adapter }
        page.root.addView(list, LinearLayout.LayoutParams(300, 100))
        looper.idleFor(Duration.ofMillis(200))
        page.app(scroll, list.layoutManager, -30, list.Recycler(), RecyclerView.State())
        assertEquals(refused, refusals())

        // While "bilibili" is allowed, the tab shows and page 1 can be reached. After page 0 is
        // set and the allowance is cleared, the tab hides again and paging to 1 is refused.
        save(HideConfig(sessionAllow = setOf("bilibili")))
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse(page.tabs.getTabAt(1)!!.view.hidden)
        page.app(TargetActivity.SET_CURRENT_ITEM, page.pager, 1)
        assertEquals(1, page.pager.currentItem)
        page.app(TargetActivity.SET_CURRENT_ITEM, page.pager, 0)
        save(HideConfig(verboseLog = true))
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(page.tabs.getTabAt(1)!!.view.hidden)
        page.app(TargetActivity.SET_CURRENT_ITEM, page.pager, 1)
        assertEquals(0, page.pager.currentItem)

        val addTab = TabLayout::class.java.getMethod("addTab", TabLayout.Tab::class.java)
        // A new 评论 tab is kept out, so the count stays at 2. A 热门 tab gets in, making 3, and is
        // removed once it is renamed to 评论. The original hidden 评论 tab stays, so the titles are 简介
        // and 评论.
        page.app(addTab, page.tabs, page.tabs.newTab().setText("评论"))
        assertEquals(2, page.tabs.tabCount)
        val later = page.tabs.newTab().setText("热门")
        page.app(addTab, page.tabs, later)
        assertEquals(3, page.tabs.tabCount)
        page.app(TabLayout.Tab::class.java.getMethod("setText", CharSequence::class.java), later, "评论")
        assertEquals(listOf("简介", "评论"), (0 until page.tabs.tabCount).map { page.tabs.getTabAt(it)!!.text })

        // A second video page's pager is guarded by the same hooks, which are not installed again.
        val second = Robolectric.buildActivity(TargetActivity::class.java).setup().get()
        second.app(TargetActivity.ON_POST_RESUME, second)
        looper.idleFor(Duration.ofMillis(500))
        assertTrue(second.tabs.getTabAt(1)!!.view.hidden)
        assertEquals(0, second.app(scroll, (second.pager.getChildAt(0) as RecyclerView).layoutManager, -30, null, null))
        assertEquals(2, moduleLog().count { it.startsWith("hook installed id=hc.pagerScrollGuard") || it.startsWith("hook installed id=hc.pagerTouchGuard") })
    }

    @Test
    fun `M10 Bilibili's view holder, comment adapter and widgets hide what they bind or build`() {
        // No page is opened here; framework.call invokes the target's methods directly. The bound
        // row, the bound item and the notice view that the constructor builds all end up hidden.
        save(HideConfig())
        framework.loadModule("tv.danmaku.bili", "tv.danmaku.bili")
        val row = View(app)
        framework.call(UIComponentViewHolder::class.java.getMethod("bindViewHolder", Any::class.java, View::class.java), UIComponentViewHolder(), null, row)
        val item = View(app)
        framework.call(CommentListAdapter::class.java.getMethod("onBindViewHolder", RecyclerView.ViewHolder::class.java, Int::class.java), CommentListAdapter(), object : RecyclerView.ViewHolder(item) {}, 0)
        val notice = framework.call(CommentNewNoticeView::class.java.getConstructor(android.content.Context::class.java), null, app) as View
        assertTrue(row.hidden && item.hidden && notice.hidden)
    }

    @Test
    fun `M10 Kuaishou's plugin loader registers the comment plugin, then its known classes are hooked`() {
        save(HideConfig())
        // The base loader refuses every com.yxcorp. class, so at load time the comment fragment is
        // out of reach and onViewCreated stays unhooked.
        val baseApk = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name.startsWith("com.yxcorp.")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        }
        framework.loadModule("com.smile.gifmaker", "com.smile.gifmaker", appClassLoader = baseApk)
        val onViewCreated = CommonCommentsFragment::class.java.getMethod("onViewCreated", View::class.java, Bundle::class.java)
        assertFalse(framework.isHooked(onViewCreated))

        val load = FeaturePluginLoader::class.java.getMethod("a", String::class.java, ClassLoader::class.java)
        // FeaturePluginLoader's method is called with comment_feature and the test's own loader,
        // which can see those classes. After that call, the fragment's onViewCreated root, its
        // onCreateView result and an adapter row are all hidden.
        framework.call(load, FeaturePluginLoader(), "comment_feature", javaClass.classLoader)
        val root = View(app)
        framework.call(onViewCreated, CommonCommentsFragment(), root, null)
        val onCreateView = CommonCommentsFragment::class.java.getMethod("onCreateView", LayoutInflater::class.java, ViewGroup::class.java, Bundle::class.java)
        val created = framework.call(onCreateView, CommonCommentsFragment(), LayoutInflater.from(app), null, null) as View
        val row = View(app)
        val bind = CommentAdapterImpl2::class.java.getMethod("onBindViewHolder", RecyclerView.ViewHolder::class.java, Int::class.java)
        framework.call(bind, CommentAdapterImpl2(), object : RecyclerView.ViewHolder(row) {}, 0)
        assertTrue(root.hidden && created.hidden && row.hidden)
    }

    @Test
    fun `M11 view classes found in the app's dex become constructor hooks, an unreadable source is skipped`() {
        save(HideConfig())
        // Builds a base APK holding one classes.dex from the test resources, alongside a split
        // path that does not exist.
        val apk = File(app.cacheDir, "base.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            javaClass.getResourceAsStream("/dex/classes.dex")!!.use { it.copyTo(zip) }
        }
        val info = ApplicationInfo().apply {
            packageName = "tv.danmaku.bili"
            sourceDir = apk.path
            splitSourceDirs = arrayOf(File(app.cacheDir, "missing.apk").path)
        }
        framework.loadModule("tv.danmaku.bili", "tv.danmaku.bili", appInfo = info)
        // The missing split only logs a warning. The dex in the base APK still yields
        // ReplyPanelLayout, and its constructor hook hides the newly built panel.
        assertTrue(moduleLog(Log.WARN).any { it.startsWith("dex source unreadable") })
        val panel = framework.call(ReplyPanelLayout::class.java.getConstructor(android.content.Context::class.java), null, app) as View
        assertTrue(panel.hidden)
    }

    @Test
    fun `M12 the log reaches logcat, the framework log and module_log, and the dump switch writes the view tree`() {
        val page = openPage(HideConfig(dumpViewTree = true))
        looper.idleFor(Duration.ofSeconds(4))
        // The panel's hidden line must also end a line logged under the framework's tag and appear
        // in module.log in the app's external files directory. A viewtree file must also mark the
        // panel match.
        val line = moduleLog().first { it.startsWith("hidden[panel]") }
        assertTrue(ShadowLog.getLogsForTag(StandInFramework.TAG).any { it.msg.endsWith(line) })
        val dir = File(page.getExternalFilesDir(null), "hidecomments")
        assertTrue(File(dir, "module.log").readText().contains(line))
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("viewtree-") && it.readText().contains("<== MATCH PANEL") })
    }
}
