/*
 * Entry point the framework calls in each process. It remembers the process name when the module
 * loads. When a package becomes ready, it installs the hooks only if that package is a supported
 * target running in its main process, whose name equals the package name.
 */
package io.github.qualebex.hidecomments.hook

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.qualebex.hidecomments.core.TargetApp
import io.github.qualebex.hidecomments.hook.engine.DexIndex

/**
 * libxposed 模块入口。
 *
 * 生命周期：
 *   onModuleLoaded  -> 记录当前进程名、初始化诊断日志
 *   onPackageReady  -> 命中目标 App 包名且处于主进程时装全套 hook
 */
class HideCommentsModule : XposedModule() {

    private var processName: String = ""

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        // Stored because onPackageReady compares this value against the package name to tell the
        // main process apart.
        processName = param.processName
        // 日志同时写到 ring buffer + 框架日志（LSPosed 日志页看）
        Logger.attach(this)
        Logger.i(
            "loaded in $processName | framework=$frameworkName $frameworkVersion " +
                "api=$apiVersion props=$frameworkProperties",
        )
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        val packageName = param.packageName

        // 1) 非目标包：直接跳过
        val app = TargetApp.byPackage(packageName)
        if (app == null) {
            Logger.d("package $packageName not supported, ignoring")
            return
        }

        // 2) 仅在主进程装配（处理多进程被多次回调）
        if (processName != packageName) {
            Logger.d("skipping secondary process $processName of $packageName")
            return
        }

        // 3) 初始化 Dex 索引
        DexIndex.init(param.applicationInfo)

        // 4) 装 Host（挂 Application.attach、登记 ClassLoader、读配置、分发到目标 App 的 Profile）
        runCatching { Host.install(this, app, packageName, param.classLoader) }
            .onFailure { Logger.e("install failed for $packageName", it) }
    }
}
