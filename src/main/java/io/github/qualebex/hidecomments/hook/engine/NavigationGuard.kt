/*
 * Decides whether an Intent leads to comment UI by checking, in order, its component class name,
 * action, data string and extras keys. The first field that matches returns a reason naming that
 * field; if none match, the result is null.
 */
package io.github.qualebex.hidecomments.hook.engine

import android.content.Intent
import android.os.Bundle

/**
 * 导航守卫：判断一个要跳转的 [Intent] 是否与评论相关，
 * 命中时返回原因描述，否则返回 null。
 */
internal object NavigationGuard {

    /** 命中判定词（在 className / action 里搜）。 */
    private val CLASS_TOKENS = arrayOf("comment", "reply", "cmt")

    /** extras 的 key 名命中判定词。 */
    private val KEY_TOKENS = arrayOf("comment", "reply", "cmt", "danmu_exclude")

    /**
     * The reason comes from the earliest field that matches: component "x.CommentActivity" returns
     * "component=x.CommentActivity" without looking at the extras.
     */
    fun commentRelatedReason(intent: Intent): String? {
        intent.component?.className?.let { cls ->
            val lower = cls.lowercase()
            if (CLASS_TOKENS.any { lower.contains(it) }) return "component=$cls"
        }
        intent.action?.let { act ->
            val lower = act.lowercase()
            if (CLASS_TOKENS.any { lower.contains(it) }) return "action=$act"
        }
        // Data only matches "comment" or "/reply", so a URI that contains just "cmt" or "reply"
        // without a leading slash passes.
        intent.data?.toString()?.let { d ->
            val lower = d.lowercase()
            // data 只用更精准的 token
            if (lower.contains("comment") || lower.contains("/reply")) return "data=$d"
        }
        intent.extras?.let { b -> extrasReason(b)?.let { return it } }
        return null
    }

    /** 只检 key 名含 comment/reply/cmt/danmu_exclude（而非 value）。 */
    private fun extrasReason(b: Bundle): String? {
        if (b.isEmpty) return null
        // Any exception while reading keys or values makes the result null.
        return runCatching {
            // Keys are scanned in keySet order; a matching key whose value is not a String, Int or
            // Long is skipped and the scan goes on. String values are cut to 32 characters.
            b.keySet().firstNotNullOfOrNull { key ->
                val k = key.lowercase()
                if (!KEY_TOKENS.any { k.contains(it) }) return@firstNotNullOfOrNull null
                val v = runCatching { b.get(key) }.getOrNull()
                when (v) {
                    is String -> "extra:$key=${v.take(32)}"
                    is Long, is Int -> "extra:$key=$v"
                    else -> null
                }
            }
        }.getOrNull()
    }
}
