/*
 * Checks, under Robolectric, the rules that the hooks and settings rest on: how ViewClassifier
 * sorts a laid-out view into a MatchKind at each Strength, how NavigationGuard names the part of
 * an Intent that makes it comment-related, how HideConfig round-trips through JSON and decides
 * whether an app is active, and how ConfigProvider caches the stored config. The view tests build
 * a small tree with laidOut, so position and size are fixed before classify runs, and pass that
 * root as classify's third argument. The last test drives ConfigProvider through
 * StandInFramework's remote preferences and Robolectric's shadowed system clock.
 */
package io.github.qualebex.hidecomments

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.github.qualebex.hidecomments.core.HideConfig
import io.github.qualebex.hidecomments.core.Strength
import io.github.qualebex.hidecomments.hook.ConfigProvider
import io.github.qualebex.hidecomments.hook.engine.MatchKind
import io.github.qualebex.hidecomments.hook.engine.NavigationGuard
import io.github.qualebex.hidecomments.hook.engine.ViewClassifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import xposed.framework.StandInFramework
import java.time.Duration

/** The rules that the module's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Robolectric's application context, used for every view the tests build.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** A root of 1000 x 2000 with [child] laid out at [top], [width] x [height]. */
    private fun laidOut(child: View, top: Int, width: Int, height: Int): View {
        val root = FrameLayout(context)
        root.addView(child)
        // The root is laid out before the child because laying out the root runs FrameLayout's own
        // pass over its children, which would overwrite bounds set on the child beforehand.
        root.layout(0, 0, 1000, 2000)
        // Bounds are set directly, without a measure pass; for example top 1800 and height 40 put
        // the child at 1800..1840, the bottom 160 px of the 2000 px root.
        child.layout(0, top, width, top + height)
        return root
    }

    @Test
    fun `the classifier uses text only from balanced up and layout only when aggressive`() {
        val label = TextView(context).apply { text = "评论(12)"; isClickable = true }
        val root = laidOut(label, 1800, 100, 40)
        // The test expects this clickable, narrow label near the bottom with a count in its text
        // to give nothing at GENTLE and an entry from BALANCED.
        assertEquals(MatchKind.NONE, ViewClassifier.classify(label, Strength.GENTLE, root))
        assertEquals(MatchKind.ENTRY, ViewClassifier.classify(label, Strength.BALANCED, root))

        val sheet = LinearLayout(context).apply { repeat(4) { addView(View(context)) } }
        // Four plain children with no text, full width, from 800 to 1800: the test expects a panel
        // only at AGGRESSIVE, which the test name ties to layout.
        val sheetRoot = laidOut(sheet, 800, 1000, 1000)
        assertEquals(MatchKind.NONE, ViewClassifier.classify(sheet, Strength.BALANCED, sheetRoot))
        assertEquals(MatchKind.PANEL, ViewClassifier.classify(sheet, Strength.AGGRESSIVE, sheetRoot))
    }

    @Test
    fun `the classifier's text rules`() {
        val caption = TextView(context).apply { text = "评论区域" }
        val root = laidOut(caption, 1800, 100, 40)
        // The same caption goes from NONE to ENTRY only by becoming clickable, so clickability is
        // part of the entry rule.
        assertEquals(MatchKind.NONE, ViewClassifier.classify(caption, Strength.BALANCED, root))
        caption.isClickable = true
        assertEquals(MatchKind.ENTRY, ViewClassifier.classify(caption, Strength.BALANCED, root))

        val wide = TextView(context).apply { text = "评论"; isClickable = true }
        // A width of 900 of the 1000 px root turns an otherwise matching clickable label into
        // NONE.
        assertEquals(MatchKind.NONE, ViewClassifier.classify(wide, Strength.BALANCED, laidOut(wide, 1800, 900, 40)))
        val header = TextView(context).apply { text = "热门评论" }
        // An unclickable header across the full width at the top is expected to be a panel even at
        // BALANCED.
        assertEquals(MatchKind.PANEL, ViewClassifier.classify(header, Strength.BALANCED, laidOut(header, 0, 1000, 100)))

        // The leading count and the space are expected to be dropped.
        assertEquals("条评论", ViewClassifier.normalizeText("127 条评论"))
        // A bracketed prefix and a trailing count still leave a label; a long sentence that
        // contains the word, or a bare count, does not.
        assertTrue(ViewClassifier.isCommentLabel("【置顶】回复 3"))
        assertFalse(ViewClassifier.isCommentLabel("评论这部电影的人很多很多"))
        assertFalse(ViewClassifier.isCommentLabel("(12)"))
    }

    @Test
    fun `navigation counts component, action, data and extras keys as comment sources`() {
        // Each case expects the matching source in a fixed form: component=, action=, data= or
        // extra:key=value.
        val pkg = "tv.danmaku.bili"
        assertEquals("component=$pkg.ReplyListActivity",
            NavigationGuard.commentRelatedReason(Intent().setClassName(pkg, "$pkg.ReplyListActivity")))
        assertEquals("action=$pkg.OPEN_CMT", NavigationGuard.commentRelatedReason(Intent("$pkg.OPEN_CMT")))
        assertEquals("data=bilibili://comment/1",
            NavigationGuard.commentRelatedReason(Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://comment/1"))))
        // The abbreviation counts inside an action name but not inside a data URI; a boolean extra
        // whose key contains the word is expected to give null, while a long comment_id gives a
        // reason.
        assertNull(NavigationGuard.commentRelatedReason(Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://cmt/1"))))
        assertEquals("extra:comment_id=42", NavigationGuard.commentRelatedReason(Intent().putExtra("comment_id", 42L)))
        assertNull(NavigationGuard.commentRelatedReason(Intent().putExtra("show_comment", true)))
        assertNull(NavigationGuard.commentRelatedReason(Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://video/1"))))
    }

    @Test
    fun `the config's JSON keeps every field, and missing or broken input gives the defaults`() {
        val config = HideConfig(
            masterEnabled = false, enabledApps = setOf("kuaishou"), sessionAllow = setOf("douyin"),
            hideEntry = false, hidePanel = false, blockNavigation = false, strength = Strength.GENTLE,
            verboseLog = true, dumpViewTree = true,
        )
        // Every field set away from its default is expected to survive toJson followed by
        // fromJson.
        assertEquals(config, HideConfig.fromJson(config.toJson()))
        assertEquals(HideConfig(), HideConfig.fromJson(null))
        assertEquals(HideConfig(), HideConfig.fromJson("{not json"))
        // A strength name that does not parse falls back to the default strength without
        // discarding the valid field beside it.
        assertEquals(HideConfig(hideEntry = false), HideConfig.fromJson("""{"hideEntry":false,"strength":"nope"}"""))
        // An empty package entry is expected to be dropped from the set.
        assertEquals(setOf("douyin"), HideConfig.fromJson("""{"enabledApps":["douyin",""]}""").enabledApps)
    }

    @Test
    fun `an app is active only with the master switch on, the app enabled and not allowed for now`() {
        // The default config is active for this app, and each of the three conditions alone is
        // expected to turn it off.
        assertTrue(HideConfig().isActiveFor("bilibili"))
        assertFalse(HideConfig(masterEnabled = false).isActiveFor("bilibili"))
        assertFalse(HideConfig(enabledApps = setOf("douyin")).isActiveFor("bilibili"))
        assertFalse(HideConfig().toggledSessionAllow("bilibili").isActiveFor("bilibili"))
        val config = HideConfig()
        // Enabling an app that is already enabled is expected to return the same instance, not an
        // equal copy.
        assertSame(config, config.withAppEnabled("bilibili", true))
        assertFalse(config.withAppEnabled("bilibili", false).isAppEnabled("bilibili"))
    }

    @Test
    fun `the module rereads its settings at most every 2 s, at once after invalidate`() {
        val framework = StandInFramework(context)
        val prefs = framework.getRemotePreferences(HideConfig.PREFS_GROUP)
        prefs.edit().putString(HideConfig.PREFS_KEY, HideConfig(hidePanel = false).toJson()).commit()
        // The clock is moved a minute on before init, with the hidePanel=false config already
        // stored.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        ConfigProvider.init(framework)
        assertFalse(ConfigProvider.get().hidePanel)

        prefs.edit().putString(HideConfig.PREFS_KEY, HideConfig(verboseLog = true).toJson()).commit()
        // 1500 ms after the first read, the cached config is still served, so hidePanel stays
        // false even though the newly stored config has hidePanel at its default.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        assertFalse(ConfigProvider.get().hidePanel)
        // After 2000 ms in all, the newly stored config is read.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        assertTrue(ConfigProvider.get().verboseLog)

        prefs.edit().putString(HideConfig.PREFS_KEY, HideConfig(strength = Strength.GENTLE).toJson()).commit()
        // invalidate makes the next get reread at once, with no time passing.
        ConfigProvider.invalidate()
        assertEquals(Strength.GENTLE, ConfigProvider.get().strength)
    }
}
