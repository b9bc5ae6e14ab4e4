package io.github.qualebex.hidecomments.hook.engine

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import io.github.qualebex.hidecomments.hook.Host
import io.github.qualebex.hidecomments.hook.Logger
import io.github.qualebex.hidecomments.hook.util.Reflect
import io.github.qualebex.hidecomments.hook.util.hookAfter
import io.github.qualebex.hidecomments.hook.util.hookBefore
import io.github.qualebex.hidecomments.hook.util.hookExec
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Central hooks: lifecycle, view attach/text, clicks, navigation.
 */
object CoreHooks {

    /** Views whose text was recognised as a (possible) comment label. */
    private val pendingCommentTexts: MutableSet<View> =
        Collections.newSetFromMap(WeakHashMap())

    /**
     * Tab -> owning [com.google.android.material.tabs.TabLayout], weakly keyed
     * by the tab, with the layout held weakly too.
     */
    private val tabOwners: MutableMap<Any, WeakReference<View>> = Collections.synchronizedMap(WeakHashMap())
    private const val TAB_LAYOUT_CLASS =
        "com.google.android.material.tabs.TabLayout"

    fun install() {
        hookLifecycle()
        hookVisibility()
        hookAttach()
        hookTextChange()
        hookCommentTabs()
        hookClicks()
        hookNavigation()
        PagerGuard.install()
        // The config is supplied lazily, so ViewShield always reads the current Host.config().
        ViewShield.bindConfigProvider { Host.config() }
    }

    /**
     * Keeps comment tabs out of TabLayout: blocks addTab for tabs already
     * labelled as comments and removes tabs that get such a label later.
     */
    private fun hookCommentTabs() {
        val tabLayoutCls =
            Host.resolveClass(TAB_LAYOUT_CLASS) ?: run {
                Logger.d("TabLayout 不存在，跳过标签页拦截")
                return
            }
        // The name uses the JVM '$' form of the nested Tab class. This is the form that both
        // getName and resolveClass match.
        val tabClassName = "com.google.android.material.tabs.TabLayout\$Tab"

        // Only addTab methods whose FIRST parameter is the Tab type.
        val candidates = Reflect.findMethodsByName(tabLayoutCls, "addTab")
            .filter { m -> m.parameterTypes.firstOrNull()?.name == tabClassName }
        for (m in candidates) {
            Host.module.hookBefore(m, "hc.addTab") { chain ->
                if (!Host.isActive()) return@hookBefore false
                val tab = chain.getArg(0) ?: return@hookBefore false
                val text = readTabText(tab) ?: return@hookBefore false
                if (!ViewClassifier.isCommentLabel(text)) return@hookBefore false
                Logger.i("拦下评论 Tab「$text」：不让它进入标签栏")
                true
            }
            // Remember which TabLayout owns each tab so setText (which has no
            // access to the layout) can locate the tab index.
            Host.module.hookAfter(m, "hc.addTab.after") { chain, _ ->
                val tab = chain.getArg(0) ?: return@hookAfter
                val owner = chain.thisObject as? View ?: return@hookAfter
                // The map holds tabs and their layouts weakly (the layout holds its tabs), so an
                // entry goes away once its tab is collected. A tab added twice keeps only its latest
                // owner.
                tabOwners[tab] = WeakReference(owner)
            }
        }

        // If the tab text is set AFTER add, the addTab hook never saw it. Read
        // the freshly-applied text and, if it is a comment label, locate and
        // remove the tab right away.
        val tabCls = Host.resolveClass(tabClassName) ?: return
        for (m in Reflect.findMethodsByName(tabCls, "setText")) {
            // Only the single-argument setText overloads are hooked, because the text can be read
            // back from the tab once the call returns.
            if (m.parameterCount != 1) continue
            Host.module.hookAfter(m, "hc.tabSetText") { chain, _ ->
                if (!Host.isActive()) return@hookAfter
                val tab = chain.thisObject ?: return@hookAfter
                val text = readTabText(tab) ?: return@hookAfter
                if (!ViewClassifier.isCommentLabel(text)) return@hookAfter
                // The owner is known only if the addTab after-hook saw this tab. A tab whose text
                // is set before it is ever added returns here, and the addTab before-hook handles
                // it instead.
                val layout = tabOwners[tab]?.get() ?: return@hookAfter
                val index = indexOfTab(layout, tab)
                if (index < 0) return@hookAfter
                Logger.i("摘掉后设文字的评论 Tab「$text」（第 $index 个）")
                removeTabAt(layout, index)
            }
        }
    }

    /**
     * Reflection keeps this free of a compile-time dependency on the material library. Any
     * failure, or a non-text result, gives null.
     */
    private fun readTabText(tab: Any): CharSequence? = runCatching {
        tab.javaClass.methods.firstOrNull {
            it.name == "getText" && it.parameterCount == 0
        }?.invoke(tab) as? CharSequence
    }.getOrNull()

    /** Find tab's index via TabLayout.getTabAt(i) and identity-compare. */
    private fun indexOfTab(tabLayout: View, tab: Any): Int {
        val getTabAt = tabLayout.javaClass.methods.firstOrNull {
            it.name == "getTabAt" && it.parameterCount == 1
        } ?: return -1
        // The scan stops at 64 positions, or earlier once getTabAt returns null or throws. A tab
        // past index 63 is reported as -1 and is left in place.
        for (i in 0 until 64) {
            val t = runCatching { getTabAt.invoke(tabLayout, i) }.getOrNull() ?: return -1
            // Tabs are matched by identity (===), because the tab object itself is the key stored
            // in tabOwners.
            if (t === tab) return i
        }
        return -1
    }

    private fun removeTabAt(tabLayout: View, index: Int) {
        runCatching {
            // When no removeTabAt method is found, nothing happens and nothing is logged. Only an
            // invocation that throws is logged.
            tabLayout.javaClass.methods.firstOrNull {
                it.name == "removeTabAt" && it.parameterCount == 1
            }?.invoke(tabLayout, index)
        }.onFailure { Logger.w("removeTabAt failed", it) }
    }

    // ------------------------------------------------------------- lifecycle

    private fun hookLifecycle() {
        // onPostResume is called once the activity is fully resumed. We use it as
        // the primary "UI is ready" signal and trigger a scan from there.
        val onPostResume =
            Reflect.findMethod(Activity::class.java, "onPostResume")
        Host.module.hookAfter(onPostResume, "hc.onPostResume") { chain, _ ->
            val activity = chain.thisObject as? Activity ?: return@hookAfter
            if (activity.packageName != Host.packageName) return@hookAfter
            onActivityReady(activity)
        }

        // setContentView(View) is a secondary "UI is ready" signal.
        val setContentView = Reflect.findMethod(Activity::class.java, "setContentView", View::class.java)
        Host.module.hookAfter(setContentView, "hc.setContentView") { chain, _ ->
            val act = chain.thisObject as? Activity ?: return@hookAfter
            if (act.packageName != Host.packageName) return@hookAfter
            val root = chain.getArg(0) as? View ?: return@hookAfter
            onActivityReady(act, root)
        }

        // Stop ViewShield whenever an activity of the target package is
        // destroyed; the next onPostResume/setContentView re-arms it.
        val onDestroy = Reflect.findMethod(Activity::class.java, "onDestroy")
        Host.module.hookAfter(onDestroy, "hc.onDestroy") { chain, _ ->
            val act = chain.thisObject as? Activity ?: return@hookAfter
            if (act.packageName != Host.packageName) return@hookAfter
            // Skip destroys caused by configuration changes.
            if (act.isChangingConfigurations) return@hookAfter
            ViewShield.stop()
        }
    }

    private fun onActivityReady(activity: Activity, content: View? = null) {
        // setContentView passes its own root. onPostResume falls back to the window's decor view,
        // and returns if there is no window.
        val root = content ?: runCatching { activity.window?.decorView }.getOrNull() ?: return
        ViewShield.setRoot(root)
        attachPreDrawGuard(root)
        // The root is set before the first scan so that classify calls inside the scan have a root
        // to work against.
        ViewShield.scanCurrent()
        ViewShield.startPeriodicScan()
        ViewDumper.maybeDump(activity, root)
        LogFile.attach(activity)
        // compareAndSet makes the readiness log line appear once per process, however many
        // activities become ready.
        if (dumpAnnounced.compareAndSet(false, true)) {
            // If reading the config throws, the log reports false instead of failing the ready
            // path.
            val on = runCatching { Host.config().dumpViewTree }.getOrDefault(false)
            Logger.i("界面就绪：${activity.javaClass.simpleName}；导出 View 树 = $on")
        }
    }

    private val dumpAnnounced = AtomicBoolean(false)
    private var guardedRoot: WeakReference<View>? = null

    /**
     * Re-asserts the hidden views right before each draw of [root], so a
     * visibility change made by the app between frames is undone before it
     * is painted.
     */
    private fun attachPreDrawGuard(root: View) {
        // Avoid chaining multiple identical observers across resume/setContentView
        // firing for the same root.
        if (guardedRoot?.get() === root) return
        val vto: ViewTreeObserver = runCatching { root.viewTreeObserver }
            .getOrNull() ?: return
        // A dead observer throws on add, so the listener is registered only while it is alive.
        if (!vto.isAlive) return
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Failures are caught and logged so that an exception never escapes into the app's
                // draw pass.
                runCatching {
                    if (Host.isActive()) ViewShield.reassert()
                }.onFailure { Logger.w("pre-draw guard failed", it) }
                // Returning true lets every frame draw. The guard only reasserts hidden state and
                // never cancels a draw.
                return true
            }
        })
        guardedRoot = WeakReference(root)
    }

    // ----------------------------------------------------------- visibility

    private fun hookVisibility() {
        val m = Reflect.findMethod(View::class.java, "setVisibility", Int::class.java)
        Host.module.hookExec(m, "hc.setVisibility") { chain ->
            // Our own hide writes pass through untouched.
            if (ViewShield.isReentrant() || !Host.isActive()) {
                return@hookExec chain.proceed()
            }
            val view = chain.thisObject as? View ?: return@hookExec chain.proceed()
            val requested = chain.getArg(0) as? Int ?: return@hookExec chain.proceed()
            // A GONE request is already what the shield wants, so it passes through unchanged.
            // Only requests to show a hidden view (VISIBLE or INVISIBLE) are rewritten below.
            if (requested == View.GONE) {
                return@hookExec chain.proceed()
            }
            if (!ViewShield.isHidden(view)) {
                return@hookExec chain.proceed()
            }
            Logger.d("app tried to show ${view.javaClass.simpleName}, forcing GONE")
            // The original setVisibility still runs, but with GONE in place of the app's value.
            // The view stays hidden while the app's call chain carries on normally.
            chain.proceed(arrayOf<Any?>(View.GONE))
        }
    }

    // ------------------------------------------------------------- text

    private fun hookTextChange() {
        val methods = Reflect.findMethodsByName(TextView::class.java, "setText")
        // Only the single-argument setText(CharSequence).
        val charSeqVariants = methods.filter { m ->
            val pt = m.parameterTypes
            // Only setText(CharSequence) is hooked. The other overloads are left alone.
            pt.size == 1 && pt[0] == CharSequence::class.java
        }
        for (m in charSeqVariants) {
            // Block setText with a known comment label before it applies, and
            // hide the surrounding entry or tab item.
            Host.module.hookBefore(m, "hc.setText.block") { chain ->
                if (!Host.isActive()) return@hookBefore false
                val incoming = chain.getArg(0) as? CharSequence ?: return@hookBefore false
                // The length window 1..24 skips empty text and long body text before any string or
                // classifier work. A 25-character label is never blocked here.
                if (incoming.length !in 1..24) return@hookBefore false
                // The substring pre-check runs before isCommentLabel. Both must agree before the
                // call is blocked.
                if (!maybeCommentLabel(incoming.toString())) return@hookBefore false
                if (!ViewClassifier.isCommentLabel(incoming)) return@hookBefore false
                Logger.i("拦下评论文字「$incoming」：不让它显示出来")
                val view = chain.thisObject as? View
                // A non-View receiver skips this bookkeeping, but the call is still blocked.
                if (view != null) pendingCommentTexts.add(view)
                hideEntryAndTabItem(view)
                // Returning true stops TextView.setText from running, so the label text is never
                // applied. The view is remembered in pendingCommentTexts so later addView and tab
                // checks can find it.
                true
            }
            Host.module.hookAfter(m, "hc.setText") { chain, _ ->
                if (!Host.isActive()) return@hookAfter
                val view = chain.thisObject as? TextView ?: return@hookAfter
                // Cheap text pre-check before any classifier work.
                val t = runCatching { view.text }.getOrNull() ?: return@hookAfter
                if (t.length !in 1..24) return@hookAfter
                val s = t.toString()
                if (!maybeCommentLabel(s)) return@hookAfter
                // The view is recorded even if the classifier later rejects it.
                // containsPendingCommentText depends only on this set.
                pendingCommentTexts.add(view)
                val wasHiddenBefore = ViewShield.isHidden(view)
                hideIfCandidate(view)
                // The log line is written only when this call changed the hidden state, not on
                // repeat setText calls for a view that is already hidden.
                if (!wasHiddenBefore && ViewShield.isHidden(view)) {
                    Logger.i("fast-path hide on setText: \"$s\"")
                }
            }
        }
    }

    private fun containsPendingCommentText(root: View, depth: Int = 4): Boolean {
        // The view itself counts at depth 4, and children are searched down to four levels below
        // it.
        if (pendingCommentTexts.contains(root)) return true
        if (depth <= 0 || root !is ViewGroup) return false
        for (i in 0 until root.childCount) {
            if (containsPendingCommentText(root.getChildAt(i), depth - 1)) return true
        }
        return false
    }

    /**
     * Cheap pre-filter: the setText hook fires for every TextView, so a short
     * substring check against distinctive comment tokens runs before the
     * classifier is consulted.
     */
    private fun maybeCommentLabel(s: String): Boolean {
        // Each token is a plain substring test, so longer text containing it also passes. Only the
        // English tokens ignore case.
        return s.contains("评论")
            || s.contains("回复")
            || s.contains("热门")
            || s.contains("热度")
            || s.contains("精选")
            || s.contains("时间")
            || s.contains("comment", ignoreCase = true)
            || s.contains("reply", ignoreCase = true)
    }

    /**
     * Given a label-like view whose text matched a comment signature, hide the
     * surrounding entry containers if the classifier sees it as an ENTRY;
     * otherwise hide the enclosing tab item, if there is one.
     */
    private fun hideEntryAndTabItem(view: View?) {
        if (view == null) return
        val root = ViewShield.currentRoot()
        if (root != null) {
            val cfg = Host.config()
            // When entry hiding is off, or the view is not an ENTRY, the code falls through to the
            // tab-item fallback.
            if (cfg.hideEntry &&
                ViewClassifier.classify(view, cfg.strength, root) == MatchKind.ENTRY) {
                for (r in ViewClassifier.entryContainers(view, root)) {
                    ViewShield.hide(r, MatchKind.ENTRY)
                }
                // Once the entry containers are hidden, the tab fallback is skipped.
                return
            }
        }
        // Fallback: walk up to the enclosing Tab item if we recognize one.
        val tab = ViewClassifier.findTabItemAncestor(view)
        if (tab != null) ViewShield.hide(tab, MatchKind.ENTRY)
    }

    private fun hookAttach() {
        // Hook the (View), (View, int) and (View, int, LayoutParams) variants
        // of addView so we catch views wherever the app attaches them.
        for (m in listOf(
            Reflect.findMethod(ViewGroup::class.java, "addView", View::class.java),
            Reflect.findMethod(ViewGroup::class.java, "addView", View::class.java, Int::class.java),
            Reflect.findMethod(
                ViewGroup::class.java, "addView",
                View::class.java, Int::class.java, ViewGroup.LayoutParams::class.java
            ),
        )) {
            Host.module.hookAfter(m, "hc.addView") { chain, _ ->
                val child = chain.getArg(0) as? View ?: return@hookAfter
                hideIfCandidate(child)
            }
        }
    }

    private fun hideIfCandidate(child: View) {
        // No classifier work on views we're in the middle of hiding.
        if (ViewShield.isReentrant()) return
        if (!Host.isActive()) return
        // Already hidden: skip re-classifying.
        if (ViewShield.isHidden(child)) return
        val name = child.javaClass.name
        // TabLayout item views are matched by class name, since the material class may be missing.
        // They are hidden only for a comment label and are never passed to the general classifier.
        if (name.contains("TabLayout\$TabView")) {
            if (ViewClassifier.containsCommentLabel(child) || containsPendingCommentText(child)) {
                ViewShield.hide(child, MatchKind.ENTRY)
                // PagerGuard is told about the hidden tab so it can take part in handling the
                // paired page.
                PagerGuard.noteCommentTab(child)
                Logger.i("隐藏评论 Tab：${child.javaClass.name}")
            }
            return
        }
        if (containsPendingCommentText(child)) {
            // The enclosing tab item is hidden when there is one; otherwise the view itself is
            // hidden.
            val target = ViewClassifier.findTabItemAncestor(child) ?: child
            ViewShield.hide(target, MatchKind.ENTRY)
            Logger.i("隐藏评论文案所在控件：${child.javaClass.name}")
            return
        }
        if (!ViewClassifier.quickCandidate(child)) return
        val cfg = Host.config()

        // Text-only fast path: when ViewShield has no root yet, classify by
        // text alone and hide the view itself if it matches.
        val root = ViewShield.currentRoot()
        // Before any activity is ready there is no root for structural classification, so only a
        // text match can hide the view here.
        if (root == null) {
            val kind = ViewClassifier.classifyTextOnly(child, cfg.strength)
            if (kind == MatchKind.NONE) {
                // Not an immediate candidate; ask for a scan instead.
                ViewShield.requestImmediateScan()
                return
            }
            ViewShield.hide(child, kind)
            Logger.i("fast-path hide (no root): ${child.javaClass.name}")
            return
        }

        val kind = ViewClassifier.classify(child, cfg.strength, root)
        if (kind == MatchKind.NONE) return
        // Each kind is hidden only when its matching config switch is on. NONE was already
        // returned above.
        val allowed = when (kind) {
            MatchKind.ENTRY -> cfg.hideEntry
            MatchKind.PANEL -> cfg.hidePanel
            else -> false
        }
        if (!allowed) return
        val targets: List<View> = when (kind) {
            MatchKind.ENTRY -> ViewClassifier.entryContainers(child, root)
            MatchKind.PANEL -> {
                // For a matched label, hide the enclosing panel container
                // rather than only the label.
                if (child is TextView) {
                    // For a PANEL match on a label, the label is swapped for the container
                    // returned by panelContainer, so the whole panel is hidden.
                    listOf(ViewClassifier.panelContainer(child, root))
                } else {
                    listOf(child)
                }
            }
            MatchKind.NONE -> emptyList()
        }
        for (target in targets) ViewShield.hide(target, kind)
    }

    // ------------------------------------------------------------ clicks

    private fun hookClicks() {
        val m = Reflect.findMethod(View::class.java, "performClick")
        Host.module.hookBefore(m, "hc.performClick") { chain ->
            if (!Host.isActive()) return@hookBefore false
            val cfg = Host.config()
            if (!cfg.hideEntry) return@hookBefore false
            val view = chain.thisObject as? View ?: return@hookBefore false
            if (!ViewClassifier.quickCandidate(view)) return@hookBefore false

            // With no root yet, clicks pass through, because classification needs one.
            val root = ViewShield.currentRoot() ?: return@hookBefore false
            val kind = ViewClassifier.classify(view, cfg.strength, root)
            if (kind != MatchKind.ENTRY) return@hookBefore false
            Logger.d("blocked click on comment entry ${view.javaClass.simpleName}")
            // Returning true skips performClick, so the entry's click listener never fires.
            true
        }
    }

    // ------------------------------------------------------------ nav

    private fun hookNavigation() {
        // Both ContextWrapper overloads are hooked, so each call path into startActivity is
        // covered.
        for (params in listOf(
            arrayOf<Class<*>>(Intent::class.java),
            arrayOf<Class<*>>(Intent::class.java, Bundle::class.java),
        )) {
            val startActivity = Reflect.findMethod(ContextWrapper::class.java, "startActivity", *params)
            Host.module.hookBefore(startActivity, "hc.startActivity") { chain ->
                if (!Host.isActive()) return@hookBefore false
                if (!Host.config().blockNavigation) return@hookBefore false
                val intent = chain.getArg(0) as? Intent ?: return@hookBefore false
                // A non-null reason marks the intent as comment-related. That reason is logged,
                // and the start is skipped.
                val reason = NavigationGuard.commentRelatedReason(intent)
                if (reason != null) {
                    Logger.d("blocked startActivity -> ${intent.component?.className} ($reason)")
                    true
                } else false
            }
        }
    }
}
