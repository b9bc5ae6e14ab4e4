/*
 * Hides views in the host app that ViewClassifier marks as comment entries or panels. It walks the
 * tree from a weakly held root, sets each hit to GONE and records its earlier visibility in a
 * weak-keyed map. startPeriodicScan runs scan on the main-thread handler, every 120 ms for the
 * first five seconds and then every second, for as long as the root stays attached;
 * requestImmediateScan queues one merged extra scan. A change in config fingerprint restores every
 * tracked view before the rescan, and stop cancels the loop, restores everything and drops the
 * root and fingerprint.
 */
package io.github.qualebex.hidecomments.hook.engine

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.github.qualebex.hidecomments.core.HideConfig
import io.github.qualebex.hidecomments.hook.Logger
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/**
 * 视图遮蔽引擎。
 *
 * 定期对根视图做「扫描补齐」，保证任意进场路径都不会漏：
 * 每次扫描会把命中规则的视图置为 GONE，并恢复不再命中的视图。
 */
object ViewShield {

    /**
     * With these values the loop runs about 41 scans in the first 5000 ms at 120 ms spacing, then
     * one scan per 1000 ms.
     */
    private const val BURST_DURATION_MS = 5000L
    private const val BURST_INTERVAL_MS = 120L
    /**
     * Pops are counted before the duplicate check, so a view pushed twice counts twice toward this
     * cap.
     */
    private const val MAX_NODES = 20000
    private const val SCAN_INTERVAL_MS = 1000L

    /**
     * Weak keys let views that leave the hierarchy be collected; iterating the map still needs
     * synchronized(hidden), which reassert, scan and restoreAll hold.
     */
    private val hidden = Collections.synchronizedMap(
        WeakHashMap<View, HiddenState>()
    )

    private var rootRef: WeakReference<View>? = null

    /** 上一次扫描使用的规则指纹，用于检测配置是否变化 */
    private var configFingerprint: String? = null

    /** 隐藏/恢复过程中的重入标记，避免 setVisibility 回调再次进入 */
    private val reentry = ThreadLocal<Boolean>()

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Until bindConfigProvider is called, scans use a default HideConfig.
     */
    private var configProvider: () -> HideConfig = { HideConfig() }

    /**
     * A single Runnable instance lets removeCallbacks in requestImmediateScan find and drop an
     * earlier queued request.
     */
    private val immediateScan = Runnable { scanCurrent() }

    /** 当前宿主应用标识，供 isActiveFor 核对 */
    private var appId = ""

    fun setApp(id: String) { appId = id }
    internal fun currentAppId() = appId

    fun bindConfigProvider(provider: () -> HideConfig) {
        configProvider = provider
    }

    /** 设置新的根容器（弱引用持有），传 null 则清除。 */
    fun setRoot(root: View?) {
        rootRef = root?.let { WeakReference(it) }
    }

    fun currentRoot(): View? = rootRef?.get()

    fun isHidden(view: View) = hidden.containsKey(view)
    fun isReentrant() = reentry.get() == true

    // ---------------- 隐藏 / 恢复 ----------------

    fun hide(view: View, kind: MatchKind) {
        val reason = if (kind == MatchKind.ENTRY) "entry" else "panel"
        if (kind == MatchKind.PANEL) {
            runCatching { PagerGuard.noteCommentPage(view) }
                .onFailure { Logger.i("noteCommentPage 出错: ${it.message}") }
        }
        val viewClass = view.javaClass.name
        // A class name containing TabLayout$TabView matches a tab view of a TabLayout.
        if (viewClass.contains("TabLayout\$TabView")) {
            runCatching { PagerGuard.noteCommentTab(view) }
                .onFailure { Logger.i("noteCommentTab 出错: ${it.message}") }
        }
        // An already tracked view is only forced back to GONE, so the visibility recorded when it
        // was first hidden is kept.
        if (hidden.containsKey(view)) {
            applyGone(view)
            return
        }
        val isTab = viewClass.contains("TabLayout\$TabView")
        // Tab views are stored as sticky, so the stale pass in scan never releases them; only
        // restoreAll does.
        hidden[view] = HiddenState(view.visibility, reason, isTab)
        applyGone(view)
        Logger.i("hidden[$reason] ${describe(view)}")
    }

    /**
     * 单条视图置 GONE：仅在当前不是 GONE 时才调用 setVisibility。
     */
    fun applyGone(view: View) {
        // If setVisibility leads back here on the same thread, the nested call returns without
        // touching the view.
        if (reentry.get() == true) return
        reentry.set(true)
        try {
            if (view.visibility != View.GONE) view.visibility = View.GONE
        } catch (t: Throwable) {
            Logger.w("setVisibility(GONE) failed", t)
        } finally {
            reentry.set(false)
        }
    }

    fun reassert() {
        // The keys are copied under the map lock, and applyGone runs outside it.
        val targets = synchronized(hidden) { hidden.keys.toList() }
        if (targets.isEmpty()) return
        for (v in targets) {
            // A tracked view that the app made visible again is set back to GONE.
            if (v.visibility != View.GONE) {
                Logger.d("app restored visibility, re-hiding ${describe(v)}")
                applyGone(v)
            }
        }
    }

    fun scanCurrent() {
        val snapshot = currentRoot() ?: return
        runCatching { scan(snapshot, configProvider()) }
            .onFailure { Logger.w("scan failed", it) }
    }

    /**
     * 立即排队一次扫描；已排队但未执行的同类请求会被合并。
     */
    fun requestImmediateScan() {
        // Removing before posting means several calls before the handler runs still produce one
        // scan.
        handler.removeCallbacks(immediateScan)
        handler.post(immediateScan)
    }

    fun scan(root: View, config: HideConfig) {
        val fp = fingerprintOf(config)
        // On the first scan the stored fingerprint is null, so it never counts as a change.
        val configChanged = configFingerprint != null && configFingerprint != fp
        configFingerprint = fp

        if (configChanged) {
            Logger.d("config changed -> restore all, then rescan")
            restoreAll()
        }

        // Insertion order follows discovery, and a repeated view keeps its latest kind, so a view
        // first found as PANEL and later listed as an entry container ends up ENTRY.
        val toHide = LinkedHashMap<View, MatchKind>()
        // Identity comparison makes sure the same instance is classified only once, even if it was
        // pushed twice.
        val seen = IdentityHashMap<View, Boolean>()
        val stack = ArrayDeque<View>()
        stack.addLast(root)
        var scanned = 0
        while (stack.isNotEmpty()) {
            if (++scanned > MAX_NODES) {
                Logger.d("scan hit node cap ($MAX_NODES), remaining subtree skipped")
                break
            }
            // Taking from the end gives a depth-first walk, and the last child of a group is
            // visited first.
            val v = stack.removeLast()
            if (seen.put(v, true) != null) continue

            val kind = ViewClassifier.classify(v, config.strength, root)
            if (kind != MatchKind.NONE && isKindEnabled(config, kind)) {
                // 面板文字命中 → 面板外壳整体隐藏；入口命中 → 隐藏自身及其入口容器。
                if (kind == MatchKind.PANEL && v is TextView) {
                    // A matching text view stands in for its panel container, which is what gets
                    // hidden.
                    toHide[ViewClassifier.panelContainer(v, root)] = MatchKind.PANEL
                } else {
                    toHide[v] = kind
                }
                if (kind == MatchKind.ENTRY) {
                    ViewClassifier.entryContainers(v, root)
                        .forEach { toHide[it] = MatchKind.ENTRY }
                }
            }

            // 命中的面板若不可见或足够大，不再向下钻取
            val isPanelHit = kind == MatchKind.PANEL &&
                (v.visibility != View.VISIBLE ||
                    (root.height > 0 && v.height >= root.height / 4))
            // Example: with a root height of 2000, a PANEL hit of height 500 or more is not
            // descended. With a root height of 0, only the hit's visibility decides.
            if (v is ViewGroup && !isPanelHit) {
                for (i in 0 until v.childCount) stack.addLast(v.getChildAt(i))
            }
        }

        // 恢复已出现但本次未匹配的视图
        val stale = ArrayList<Pair<View, HiddenState>>()
        synchronized(hidden) {
            val it = hidden.entries.iterator()
            while (it.hasNext()) {
                val (v, state) = it.next()
                when {
                    state.sticky -> continue
                    // Unmatched views that are no longer GONE leave tracking. Unmatched views
                    // still GONE stay tracked.
                    v !in toHide && v.visibility != View.GONE -> {
                        stale += v to state
                        it.remove()
                    }
                }
            }
        }
        // Restores run after the lock is released.
        for ((v, state) in stale) {
            restore(v, state.originalVisibility)
            Logger.i("restored ${describe(v)}")
        }

        // Hiding runs after the stale pass. Views in toHide are never put in stale.
        for ((v, kind) in toHide) hide(v, kind)
    }

    fun restoreAll() {
        // The map is copied and cleared in one locked step, so a view is restored at most once per
        // call.
        val all = synchronized(hidden) {
            val s = hidden.entries.toList()
            hidden.clear()
            s
        }
        for ((v, state) in all) restore(v, state.originalVisibility)
        // A restored comment tab's page can be reached again; the next active scan learns it anew.
        PagerGuard.clear()
    }

    fun startPeriodicScan() {
        // All pending callbacks are cleared first, including any earlier loop and queued immediate
        // scans, so only this loop keeps running.
        handler.removeCallbacksAndMessages(null)
        val startedAtMs = SystemClock.uptimeMillis()
        handler.post(object : Runnable {
            override fun run() {
                try {
                    val snapshot = currentRoot() ?: return
                    // Returning here skips rescheduling as well, because the finally block checks
                    // attachment too.
                    if (!snapshot.isAttachedToWindow) return
                    // If the provider throws, the scan falls back to a default HideConfig.
                    val cfg = runCatching { configProvider() }.getOrElse { HideConfig() }
                    if (cfg.isActiveFor(currentAppId())) {
                        runCatching { scan(snapshot, cfg) }
                            .onFailure { Logger.w("periodic scan failed", it) }
                    } else {
                        // 未对当前应用生效时恢复全部
                        restoreAll()
                    }
                } catch (t: Throwable) {
                    // The finally block below still reschedules while the root is attached.
                    Logger.e("periodic scan crashed, stopping loop", t)
                } finally {
                    // 无论成败，只要根视图仍挂在窗口上就重新排程
                    val snapshot = currentRoot()
                    if (snapshot != null && snapshot.isAttachedToWindow) {
                        // Example: 3000 ms after start the next run waits 120 ms, and at 6000 ms
                        // it waits 1000 ms.
                        val burst = SystemClock.uptimeMillis() - startedAtMs < BURST_DURATION_MS
                        val interval = if (burst) BURST_INTERVAL_MS else SCAN_INTERVAL_MS
                        handler.postDelayed(this, interval)
                    }
                }
            }
        })
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        restoreAll()
        ViewClassifier.clearCache()
        // Clearing the fingerprint keeps the first scan after a restart from being treated as a
        // config change.
        configFingerprint = null
        rootRef = null
    }

    // ---------------- 内部工具 ----------------

    private fun restore(view: View, originalVisibility: Int) {
        if (reentry.get() == true) return
        reentry.set(true)
        // A view that the app had already set GONE before hiding is left GONE on restore.
        try {
            // Example: a view recorded as INVISIBLE and now GONE goes back to INVISIBLE. A view
            // the app has already made visible again is left as it is.
            if (view.visibility == View.GONE && originalVisibility != View.GONE) {
                view.visibility = originalVisibility
            }
        } catch (t: Throwable) {
            Logger.w("restore failed", t)
        } finally {
            reentry.set(false)
        }
    }

    private fun isKindEnabled(config: HideConfig, kind: MatchKind): Boolean = when (kind) {
        MatchKind.ENTRY -> config.hideEntry
        MatchKind.PANEL -> config.hidePanel
        MatchKind.NONE -> false
    }

    /**
     * Any change to hideEntry, hidePanel or the strength id changes this string, and that triggers
     * restoreAll in scan.
     */
    private fun fingerprintOf(config: HideConfig): String =
        "${config.hideEntry}|${config.hidePanel}|${config.strength.id}"

    /**
     * This builds a log label: class name, optional id name, size in pixels and, for groups, the
     * child count.
     */
    private fun describe(view: View): String {
        val sb = StringBuilder(view.javaClass.name)
        val idName = ViewClassifier.idName(view)
        if (idName != null) sb.append(" #").append(idName)
        sb.append(" [").append(view.width).append('x').append(view.height).append(']')
        if (view is ViewGroup) sb.append(" children=").append(view.childCount)
        return sb.toString()
    }

    /**
     * reason is only recorded. originalVisibility is what restore writes back.
     */
    private data class HiddenState(
        val originalVisibility: Int,
        val reason: String,
        val sticky: Boolean = false
    )
}
