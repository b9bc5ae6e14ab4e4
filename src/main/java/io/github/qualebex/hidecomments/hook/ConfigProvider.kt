/*
 * Serves the configuration from the framework's remote preferences, re-parsing the stored JSON at
 * most once per two-second window; init supplies the preferences handle and get keeps Logger's
 * verbose switch in step with each read.
 */
package io.github.qualebex.hidecomments.hook

import android.content.SharedPreferences
import android.os.SystemClock
import io.github.libxposed.api.XposedInterface
import io.github.qualebex.hidecomments.core.HideConfig

/**
 * 从 libxposed 远程 Prefs 读取配置。
 *
 * 缓存策略：Hook 回调会频繁调用 [get]，所以配置按时间片缓存。
 *  - 缓存对象只在重新读取时替换一次，窗口内返回同一实例；
 *  - 仅当配置真的变化时才写一条 [Logger.d]；
 *  - 最多每 [RELOAD_INTERVAL_MS] 重读一次。
 */
object ConfigProvider {

    @Volatile
    private var prefs: SharedPreferences? = null

    @Volatile
    private var cached: HideConfig = HideConfig()
    private var lastReadAt: Long = 0L

    /** 缓存过期时间：最多 2 秒内重读一次 */
    private const val RELOAD_INTERVAL_MS: Long = 2_000L

    /** 模块加载时调用一次：拿到远程 prefs 句柄（失败时为 null） */
    fun init(module: XposedInterface) {
        prefs = runCatching { module.getRemotePreferences(HideConfig.PREFS_GROUP) }
            .onFailure { Logger.w("remote preferences unavailable", it) }
            .getOrNull()
        lastReadAt = 0L
    }

    /** 取当前配置（带短期缓存） */
    fun get(): HideConfig {
        val now = SystemClock.uptimeMillis()
        // Example: after a read at 10_000 ms, a call at 11_999 returns the cache and a call at
        // 12_000 rereads; a lastReadAt of 0 makes the next call reread.
        val stale = (now - lastReadAt) >= RELOAD_INTERVAL_MS
        if (!stale) return cached

        // 先记时再读取：即便下面的日志反复回头调用 get()，也会直接落到缓存
        lastReadAt = now

        val raw = runCatching { prefs?.getString(HideConfig.PREFS_KEY, null) }.getOrNull()
        val fresh = HideConfig.fromJson(raw)

        if (fresh != cached) {
            // 仅配置真的变了才报一次
            Logger.d("config reloaded: $fresh")
        }
        // Logger.verbose is only updated after the change message above, so that message is gated
        // by the previous verbose setting.
        cached = fresh
        // 把日志开关同步给 Logger：开启"详细日志"后 Logger.d 才会记录
        Logger.verbose = cached.verboseLog
        return cached
    }

    /** 手动废弃缓存，下次 get() 必定重读 */
    fun invalidate() {
        lastReadAt = 0L
    }
}
