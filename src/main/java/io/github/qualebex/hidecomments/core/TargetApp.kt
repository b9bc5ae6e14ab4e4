/*
 * Lists the supported apps with their package names and provides lookups by package name or by id.
 * The id is what HideConfig stores.
 */
package io.github.qualebex.hidecomments.core

/** 支持隐藏评论区的目标应用。 */
enum class TargetApp(val id: String, val displayName: String, val packages: List<String>) {
    DOUYIN("douyin", "抖音", listOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite")),
    KUAISHOU("kuaishou", "快手", listOf("com.smile.gifmaker", "com.kuaishou.nebula")),
    BILIBILI(
        "bilibili", "哔哩哔哩",
        listOf(
            "tv.danmaku.bili",
            "tv.danmaku.bilibilihd",
            "tv.danmaku.biliplayerv2",
            "com.bilibili.app.blue",
        )
    ),
    BILIBILI_INTL("bilibili_intl", "哔哩哔哩国际版", listOf("com.bilibili.app.in"));

    companion object {
        /** 包名 → 应用。 */
        private val byPackage: Map<String, TargetApp> = buildMap {
            // If a package appeared under two apps, the later entry would overwrite the earlier
            // one.
            for (app in TargetApp.entries) {
                for (pkg in app.packages) {
                    put(pkg, app)
                }
            }
        }

        /**
         * Contains nine packages in declaration order.
         */
        val allPackages: List<String> = entries.flatMap { it.packages }

        /**
         * Returns null for a null package name or one not listed by any app.
         */
        fun byPackage(packageName: String?): TargetApp? =
            if (packageName != null) byPackage[packageName] else null

        /**
         * Unknown or null ids return null rather than a default.
         */
        fun byId(id: String?): TargetApp? = entries.firstOrNull { it.id == id }
    }
}
