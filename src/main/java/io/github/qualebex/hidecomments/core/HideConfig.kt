/*
 * Holds the module's settings as an immutable value that is stored as one JSON string under
 * PREFS_GROUP and PREFS_KEY. fromJson rebuilds a config from that string, falling back to defaults
 * for each missing key, and toJson writes every field back under the same keys. The change helpers
 * never modify the object; they return copies, or the same instance when nothing changes.
 * isActiveFor combines the master switch, the per-app set and the short-term allow set into one
 * check.
 */
package io.github.qualebex.hidecomments.core

import org.json.JSONArray
import org.json.JSONObject

/** 全功能配置。
 *
 *  [masterEnabled]   总开关：false 时对所有应用都不生效。
 *  [enabledApps]     哪些应用启用隐藏（按应用粒度）。
 *  [sessionAllow]    短期放行：此集合中的应用暂不隐藏。
 *  [hideEntry]       隐藏评论入口。
 *  [hidePanel]       隐藏评论面板。
 *  [blockNavigation] 拦截跳转到评论页的导航。
 *  [strength]        隐藏力度。
 *  [verboseLog]      输出详细调试日志。
 *  [dumpViewTree]    输出视图树。 */
data class HideConfig(
    val masterEnabled: Boolean = true,
    val enabledApps: Set<String> = TargetApp.entries.map { it.id }.toSet(),
    val sessionAllow: Set<String> = emptySet(),
    val hideEntry: Boolean = true,
    val hidePanel: Boolean = true,
    val blockNavigation: Boolean = true,
    val strength: Strength = Strength.BALANCED,
    val verboseLog: Boolean = false,
    val dumpViewTree: Boolean = false,
) {

    //   存储模型：单一 JSON 配置字符串。
    companion object {
        /**
         * fromJson and toJson both use these keys. Renaming one makes stored configs silently fall
         * back to that field's default.
         */
        private const val KEY_MASTER = "masterEnabled"
        private const val KEY_APPS = "enabledApps"
        private const val KEY_ALLOW = "sessionAllow"
        private const val KEY_HIDE_ENTRY = "hideEntry"
        private const val KEY_HIDE_PANEL = "hidePanel"
        private const val KEY_BLOCK_NAV = "blockNavigation"
        private const val KEY_STRENGTH = "strength"
        private const val KEY_VERBOSE = "verboseLog"
        private const val KEY_DUMP = "dumpViewTree"

        /**
         * Null or blank input returns the defaults. Malformed JSON such as "{" throws inside
         * runCatching and also yields a fully default config, not a partial one. A missing
         * enabledApps array enables every TargetApp, but a present empty array enables none. A
         * missing or unknown strength becomes BALANCED.
         */
        fun fromJson(raw: String?): HideConfig {
            if (raw.isNullOrBlank()) return HideConfig()
            return runCatching {
                val json = JSONObject(raw)
                HideConfig(
                    masterEnabled = json.optBoolean(KEY_MASTER, true),
                    enabledApps = json.optStringSet(KEY_APPS)
                        ?: TargetApp.entries.map { it.id }.toSet(),
                    sessionAllow = json.optStringSet(KEY_ALLOW).orEmpty(),
                    hideEntry = json.optBoolean(KEY_HIDE_ENTRY, true),
                    hidePanel = json.optBoolean(KEY_HIDE_PANEL, true),
                    blockNavigation = json.optBoolean(KEY_BLOCK_NAV, true),
                    strength = Strength.fromId(json.optString(KEY_STRENGTH)),
                    verboseLog = json.optBoolean(KEY_VERBOSE, false),
                    dumpViewTree = json.optBoolean(KEY_DUMP, false),
                )
            }.getOrElse { HideConfig() }
        }

        /**
         * Returns null only when the key is absent or not an array, so callers can tell "absent"
         * from "empty". Blank entries are skipped, duplicates collapse, and the LinkedHashSet
         * keeps array order.
         */
        private fun JSONObject.optStringSet(key: String): Set<String>? {
            val arr = optJSONArray(key) ?: return null
            val set = LinkedHashSet<String>(arr.length())
            for (i in 0 until arr.length()) {
                val v = arr.optString(i)
                if (v.isNotBlank()) set.add(v)
            }
            return set
        }

        const val PREFS_GROUP = "hide_comments_config"
        const val PREFS_KEY = "config"
    }

    // All nine fields are written, so passing this output to fromJson reproduces an equal config,
    // provided no app id is blank.
    fun toJson(): String = JSONObject().apply {
        put(KEY_MASTER, masterEnabled)
        put(KEY_APPS, JSONArray(enabledApps.toList()))
        put(KEY_ALLOW, JSONArray(sessionAllow.toList()))
        put(KEY_HIDE_ENTRY, hideEntry)
        put(KEY_HIDE_PANEL, hidePanel)
        put(KEY_BLOCK_NAV, blockNavigation)
        put(KEY_STRENGTH, strength.id)
        put(KEY_VERBOSE, verboseLog)
        put(KEY_DUMP, dumpViewTree)
    }.toString()

    /** 当前应用的隐藏是否生效（总开关 ∧ 应用启用 ∧ 未被短期放行）。 */
    fun isActiveFor(appId: String): Boolean =
        masterEnabled && appId in enabledApps && appId !in sessionAllow

    /** 某应用是否启用。 */
    fun isAppEnabled(appId: String): Boolean = appId in enabledApps

    // Idempotent: enabling an app that is already enabled, or disabling one that is absent,
    // returns this unchanged.
    fun withAppEnabled(appId: String, enabled: Boolean): HideConfig =
        if (enabled) { if (appId !in enabledApps) copy(enabledApps = enabledApps + appId) else this }
        else if (appId in enabledApps) copy(enabledApps = enabledApps - appId) else this

    /** 切换某一应用的短期放行（toggle）。 */
    fun toggledSessionAllow(appId: String): HideConfig =
        if (appId in sessionAllow) copy(sessionAllow = sessionAllow - appId)
        else copy(sessionAllow = sessionAllow + appId)

    /** 切换某一应用的启用状态（toggle）。 */
    fun toggledApp(appId: String): HideConfig =
        if (appId in enabledApps) copy(enabledApps = enabledApps - appId)
        else copy(enabledApps = enabledApps + appId)
}
