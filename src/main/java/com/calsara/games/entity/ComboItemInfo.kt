/*
 * Describes one button inside a combo key: its event code, label, position, enabled flag, start
 * delay, duration and event type. equals and hashCode cover every field except tag, so items that
 * differ only by tag match in sets and maps.
 */
package com.calsara.games.entity

import java.io.Serializable

/**
 * 组合键内按钮
 */
open class ComboItemInfo : Serializable {
    //事件code
    var code: Int? = null

    //展示的文字
    var word: String? = null

    //控件位置
    var x: Float = 0f
    var y: Float = 0f

    //此按钮是否启用
    var isEnable: Boolean = false

    //开始延迟
    var startDelay: Long? = null

    //持续时间
    var duration: Long? = null

    //事件类型
    var event: Int? = null

    //按钮标签
    var tag: Int? = null



    override fun equals(other: Any?): Boolean {
        // There is no identity shortcut, so each field is compared even when other is this same
        // object.
        if (other !is ComboItemInfo) return false
        if (code != other.code) return false
        if (word != other.word) return false
        if (x != other.x) return false
        if (y != other.y) return false
        if (isEnable != other.isEnable) return false
        if (startDelay != other.startDelay) return false
        if (duration != other.duration) return false
        if (event != other.event) return false
        return true
    }

    // tag不参与equals，因此也不参与hashCode
    override fun hashCode(): Int {
        // Starts from code and folds in each field by multiplying by 31. For example, code 5 with
        // a null word gives 155 after the next step.
        var result = code ?: 0
        result = 31 * result + (word?.hashCode() ?: 0)
        result = 31 * result + isEnable.hashCode()
        result = 31 * result + x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + (startDelay?.hashCode() ?: 0)
        result = 31 * result + (duration?.hashCode() ?: 0)
        result = 31 * result + (event ?: 0)
        return result
    }
}
