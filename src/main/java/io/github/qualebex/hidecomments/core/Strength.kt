/*
 * Defines the three hiding levels, each with a stable id used in stored JSON.
 */
package io.github.qualebex.hidecomments.core

/** 隐藏力度：越激进覆盖面越广，但误伤正常内容的概率越高。 */
enum class Strength(val id: String, val label: String, val description: String) {
    /** 保守：只认明确带 comment/reply 字样的控件。 */
    GENTLE("gentle", "保守", "只认明确带 comment/reply 字样的控件，绝不按几何特征猜测"),

    /** 标准：额外按控件文字识别入口按钮。 */
    BALANCED("balanced", "标准", "在保守基础上，允许按控件文字（评论/回复/Comments）识别入口按钮"),

    /** 激进：再加上按尺寸与位置猜测评论区容器，覆盖更彻底 */
    AGGRESSIVE("aggressive", "激进", "再加上按尺寸与位置猜测评论区容器，覆盖更彻底但可能误伤");

    companion object {
        /**
         * Null, empty or unknown ids, for example "extreme", fall back to BALANCED.
         */
        fun fromId(id: String?): Strength = entries.firstOrNull { it.id == id } ?: BALANCED
    }
}
