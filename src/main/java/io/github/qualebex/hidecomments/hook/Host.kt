/*
 * Holds the per-process hook state. install stores the module handle, target app and package,
 * registers the first class loader, loads and logs the configuration, hooks Application.attach,
 * and then passes itself to the target's profile. The lateinit properties exist only after
 * install, and class lookups pass a snapshot of every loader registered so far to Reflect.
 */
package io.github.qualebex.hidecomments.hook

import android.app.Application
import android.content.Context
import io.github.qualebex.hidecomments.core.HideConfig
import io.github.qualebex.hidecomments.core.TargetApp
import io.github.qualebex.hidecomments.hook.engine.ViewShield
import io.github.qualebex.hidecomments.hook.profiles.BilibiliProfile
import io.github.qualebex.hidecomments.hook.profiles.DouyinProfile
import io.github.qualebex.hidecomments.hook.profiles.KuaishouProfile
import io.github.qualebex.hidecomments.hook.util.hookAfter
import io.github.qualebex.hidecomments.hook.util.Reflect
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 隐藏评论 Hook 的公共宿主组件。
 *
 * 职责：
 *  - 维护本进程发现的 **ClassLoader 列表**，并提供 [resolveClass] 跨 loader 解析类；
 *  - 暴露最新的运行时 [HideConfig]（[ConfigProvider]）；
 *  - 挂 Application.attach 捕获目标 App 的 Context（[hookApplication]）；
 *  - 按目标 App 分发到对应的 [AppProfile]。
 */
object Host {

    /**
     * A copy-on-write list, so hook callbacks can take snapshots while addClassLoader appends from
     * another thread.
     */
    private val classLoaders = CopyOnWriteArrayList<ClassLoader>()

    /** 模块实例（libxposed 句柄） */
    lateinit var module: HideCommentsModule
        private set

    lateinit var app: TargetApp
        private set

    lateinit var packageName: String
        private set

    /** 目标 App 的 Application Context（由 attach hook 捕获） */
    @Volatile
    var appContext: Context? = null
        private set

    /** install 是否已执行完毕 */
    @Volatile
    var installed: Boolean = false
        private set

    fun install(
        entry: HideCommentsModule,
        target: TargetApp,
        pkg: String,
        loader: ClassLoader,
    ) {
        module = entry
        app = target
        packageName = pkg
        addClassLoader(loader)
        ViewShield.setApp(target.id)

        Logger.i("installing for ${target.displayName} ($pkg)")

        // 加载运行时配置（远程 Prefs），并打印"开关解析到的最终生效值"确认已生效
        ConfigProvider.init(entry)
        // init has just reset the read time to 0, so this get rereads the preferences instead of
        // returning the default HideConfig.
        val cfg = ConfigProvider.get()
        Logger.verbose = cfg.verboseLog
        Logger.i(
            "==== HideComments 配置已生效 ====\n" +
                "  目标 App      : ${target.displayName} ($pkg)\n" +
                "  总开关        : ${if (cfg.masterEnabled) "开" else "关"}\n" +
                "  本 App 是否生效: ${if (cfg.isActiveFor(target.id)) "是" else "否（被关闭或已放行）"}\n" +
                "  识别强度      : ${cfg.strength.label}\n" +
                "  隐藏入口/面板 : ${cfg.hideEntry} / ${cfg.hidePanel}\n" +
                "  导出 View 树  : ${if (cfg.dumpViewTree) "已开启" else "未开启"}",
        )

        // Application.attach：捕获真实 Context
        hookApplication()

        // 分发到该 App 的定制装配，再各自安装特征化 hook
        val profile = profileFor(target)
        // A failing profile is only logged and still leads to installed = true, so that flag means
        // install ran to the end, not that every hook succeeded.
        runCatching { profile.install(this) }.onFailure { Logger.e("profile install failed", it) }
        installed = true
    }

    /**
     * A when expression with no else must cover every TargetApp constant, so a new target app will
     * not compile until it is mapped to a profile.
     */
    private fun profileFor(app: TargetApp): AppProfile = when (app) {
        TargetApp.DOUYIN -> DouyinProfile
        TargetApp.KUAISHOU -> KuaishouProfile
        // B 站国内版与国际版共用同一 Profile
        TargetApp.BILIBILI, TargetApp.BILIBILI_INTL -> BilibiliProfile
    }

    /**
     * 在 [Application.attach] 之后记下首个拿到的 Application Context。
     */
    private fun hookApplication() {
        val attach = runCatching {
            Application::class.java.getDeclaredMethod("attach", Context::class.java)
        }.getOrNull()
        module.hookAfter(attach, "hc.attach") { chain, _ ->
            val base = chain.getArg(0) as? Context
            // Only the first attach sets appContext; later Application instances in the process
            // leave it unchanged. The application context is used, or the base context itself when
            // that is null.
            if (base != null && appContext == null) {
                val context = base.applicationContext ?: base
                appContext = context
                Logger.i("app context ready: ${context.packageName}")
            }
        }
    }

    /** 注册新发现的 ClassLoader（纳入解析列表；null 或重复静默跳过） */
    fun addClassLoader(loader: ClassLoader?) {
        if (loader == null || classLoaders.contains(loader)) return
        classLoaders.add(loader)
        Logger.d("classloader registered: $loader (total=${classLoaders.size})")
    }

    /** 已注册的全部 ClassLoader 的快照 */
    fun loaders(): List<ClassLoader> = classLoaders.toList()

    /** 在所有已注册 ClassLoader 里按候选名找首个可用类（复用 [Reflect]） */
    fun resolveClass(names: List<String>): Class<*>? =
        Reflect.findClassAny(names, classLoaders.toList())

    /** 在所有已注册 ClassLoader 里按名找单个类 */
    fun resolveClass(name: String): Class<*>? =
        Reflect.findClass(name, classLoaders.toList())

    /**
     * Every call goes through ConfigProvider's two-second cache, so hooks can call this for each
     * event.
     */
    fun config(): HideConfig = ConfigProvider.get()

    /**
     * Any exception, including reading app before install has assigned it, yields false, so hooks
     * stay inactive until install has run.
     */
    fun isActive(): Boolean = runCatching { config().isActiveFor(app.id) }.getOrDefault(false)
}
