/*
 * Hides Bilibili's comment UI with several independent layers: the shared gates from CoreHooks,
 * after-hooks on a Gemini view holder's bind, on the comment3 list adapter's bind, and on the
 * constructors of three named comment widgets, plus keyword-based dex discovery handed to
 * DynamicHooks. Every hook checks the config again when it fires, before calling ViewShield.hide
 * with PANEL. The app must be active and hidePanel must be on. A class that does not resolve is
 * logged and skipped, so the other layers still install.
 */
package io.github.qualebex.hidecomments.hook.profiles

import android.view.View
import io.github.qualebex.hidecomments.hook.AppProfile
import io.github.qualebex.hidecomments.hook.Host
import io.github.qualebex.hidecomments.hook.Logger
import io.github.qualebex.hidecomments.hook.engine.CoreHooks
import io.github.qualebex.hidecomments.hook.engine.DexIndex
import io.github.qualebex.hidecomments.hook.engine.DynamicHooks
import io.github.qualebex.hidecomments.hook.engine.MatchKind
import io.github.qualebex.hidecomments.hook.engine.ViewShield
import io.github.qualebex.hidecomments.hook.util.Reflect
import io.github.qualebex.hidecomments.hook.util.hookAfter

/**
 * B 站：通用闸门 + Gemini ViewHolder 钩 + comment3 评论 Adapter 钩 + 已知评论 View 构造钩，
 * 再加 dex 关键字动态发现兜底。
 */
object BilibiliProfile : AppProfile {

    /**
     * Every instance of these widgets is hidden right after construction, and a name that does not
     * resolve only skips that entry.
     */
    private val COMMENT_VIEW_CLASSES = listOf(
        "com.bilibili.app.comment.ext.widgets.CmtRecycleView",
        "com.bilibili.app.comment3.ui.widget.CommentErrorAndEmptyView",
        "com.bilibili.app.comment3.ui.widget.CommentNewNoticeView"
    )

    /** 评论类动态发现的包关键字。 */
    private val KEYWORDS = listOf("comment", "cmt", "reply")

    /**
     * Each helper returns early on its own when its class is absent, so one missing class never
     * blocks the later steps.
     */
    override fun install(host: Host) {
        // —— 核心通用闸门 ——
        CoreHooks.install()

        // Gemini UIComponentViewHolder：绑定时隐藏条目 View。
        hookGeminiTabHolder(host)

        // 评论 RecyclerView Adapter：逐条绑定时隐藏条目 View。
        hookCommentAdapter(host)

        // 已知评论区自定义 View：构造后直接隐藏。
        hookCommentWidgets(host)

        // 兜底：再加一层包名关键字发现，覆盖未列出的 View/Fragment。
        DexIndex.ensureScanned(KEYWORDS) { candidates ->
            DynamicHooks.installFromCandidates(host, candidates)
        }
    }

    /**
     * [com.bilibili.app.gemini.ui.UIComponentViewHolder] 的 `bindViewHolder`：
     * 绑定后把第二个参数（条目 View）按评论面板隐藏。
     */
    private fun hookGeminiTabHolder(host: Host) {
        val cls = host.resolveClass("com.bilibili.app.gemini.ui.UIComponentViewHolder")
        // A null here means this build has no such class, so no bind hook is installed.
        if (cls == null) {
            Logger.d("B站: Gemini UIComponentViewHolder 不存在")
            return
        }
        // Every overload with this name is examined, and only those with at least two parameters
        // are hooked, because the hook reads argument index 1.
        Reflect.findMethodsByName(cls, "bindViewHolder").forEach { m ->
            if (m.parameterCount >= 2) {
                // Because this is an after-hook, the original bind runs first, so hiding is the
                // last change made to the row during binding.
                host.module.hookAfter(m, "hc.biliBindVH") { chain, _ ->
                    val row = chain.getArg(1) as? View
                    row?.let {
                        val cfg = Host.config()
                        // The config is read on each call, so changing the app's active state or
                        // hidePanel affects the next bind without reinstalling hooks.
                        if (cfg.isActiveFor(Host.app.id) && cfg.hidePanel) {
                            ViewShield.hide(it, MatchKind.PANEL)
                        }
                    }
                }
            }
        }
    }

    /**
     * B 站新版评论 RecyclerView Adapter（comment3 的 [com.bilibili.app.comment3.ui.adapter.CommentListAdapter]）：
     * 逐条 `onBindViewHolder` 后把条目 View 按评论面板隐藏。
     */
    private fun hookCommentAdapter(host: Host) {
        val cls = host.resolveClass("com.bilibili.app.comment3.ui.adapter.CommentListAdapter")
        if (cls == null) {
            Logger.d("B站: comment3 CommentListAdapter 不存在")
            return
        }
        // Only overloads with at least two parameters are hooked. The first argument is the view
        // holder, and its itemView is the row that is hidden.
        Reflect.findMethodsByName(cls, "onBindViewHolder").forEach { m ->
            if (m.parameterCount >= 2) {
                host.module.hookAfter(m, "hc.biliCmtVH") { chain, _ ->
                    val v = chain.getArg(0)?.let { h -> runCatching { h.javaClass.getField("itemView").get(h) }.getOrNull() } as? View
                    v?.let {
                        val cfg = Host.config()
                        if (cfg.isActiveFor(Host.app.id) && cfg.hidePanel) {
                            ViewShield.hide(it, MatchKind.PANEL)
                        }
                    }
                }
            }
        }
    }

    /**
     * B 站评论区 View 入口：构造时直接整棵视为评论根，立刻隐藏。
     */
    private fun hookCommentWidgets(host: Host) {
        for (name in COMMENT_VIEW_CLASSES) {
            val cls = host.resolveClass(name)
            if (cls == null) {
                Logger.d("B站: $name 不存在")
                continue
            }
            // Any throw while listing constructors skips just this class.
            val ctors = runCatching { cls.declaredConstructors }.getOrNull() ?: continue
            // All declared constructors are hooked, so the instance is caught whichever
            // constructor the app calls.
            ctors.forEach { c ->
                host.module.hookAfter(c, "hc.biliCmtCtor") { chain, _ ->
                    val v = chain.thisObject as? View ?: return@hookAfter
                    val cfg = Host.config()
                    if (cfg.isActiveFor(Host.app.id) && cfg.hidePanel) {
                        ViewShield.hide(v, MatchKind.PANEL)
                    }
                }
            }
        }
    }
}
