/*
 * Sets up Douyin with the shared CoreHooks gates and keyword dex discovery only; no class names
 * are fixed. The keyword list is wider than the other profiles' and adds "discuss", and
 * DynamicHooks hooks whatever candidates the scan returns.
 */
package io.github.qualebex.hidecomments.hook.profiles

import io.github.qualebex.hidecomments.hook.AppProfile
import io.github.qualebex.hidecomments.hook.Host
import io.github.qualebex.hidecomments.hook.Logger
import io.github.qualebex.hidecomments.hook.engine.CoreHooks
import io.github.qualebex.hidecomments.hook.engine.DexIndex
import io.github.qualebex.hidecomments.hook.engine.DynamicHooks

/**
 * 抖音专用 hooker：不写死类名，只留 dex 扫描 + 通用闸门。
 */
object DouyinProfile : AppProfile {

    // 抖音类名漂移，口径放宽，靠 dex 扫描发现候选再建 hook
    private val KEYWORDS = listOf("comment", "cmt", "reply", "discuss")

    override fun install(host: Host) {
        // —— 核心通用闸门 ——
        CoreHooks.install()

        Logger.i("抖音: 使用通用规则 + dex 动态发现（该 App 类名漂移严重，不写死类名）")

        // —— 应用专属动态发现（评论类，dex 扫描） ——
        DexIndex.ensureScanned(KEYWORDS) { candidates ->
            DynamicHooks.installFromCandidates(host, candidates)
        }
    }
}
