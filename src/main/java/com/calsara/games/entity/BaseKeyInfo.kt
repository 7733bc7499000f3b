/*
 * Holds the fields shared by every button definition, and is Serializable. A button's identity is
 * its id alone: equals and hashCode use only id. fullEquals compares the displayed and behavioural
 * fields, to tell whether the same button was changed.
 */
package com.calsara.games.entity

import java.io.Serializable

/**
 * 用来定义出所有button的基础成员
 */
open class BaseKeyInfo : Serializable {
    /**
     * id属性
     */
    var id: String? = null
    var bias: Int? = null

    fun generateId(seed: Int) {
        // The id is the current millis with seed appended as text. Two calls in the same
        // millisecond therefore get distinct ids only if their seeds differ.
        id = "${System.currentTimeMillis()}$seed"
    }

    //事件code
    var code: Int? = null

    //额外事件code
    var extraCode: List<Int>? = null

    //展示的文字
    var word: String? = null

    //展示的额外文字
    var wordExtra: String? = null

    //按键大小
    var size: Int = 0

    //字体大小
    var textSize: Int? = null

    //介绍
    var introduce: String? = null

    //是否禁止删除
    var forbidDelete: Boolean? = null

    /**
     * 全属性比较，equals只比较id
     */
    open fun fullEquals(other: Any?): Boolean {
        // extraCode is not compared here, so two keys that differ only in extraCode count as fully
        // equal.
        if (other !is BaseKeyInfo) return false
        if (id != other.id) return false
        if (size != other.size) return false
        if (textSize != other.textSize) return false

        if (word != other.word) return false
        if (wordExtra != other.wordExtra) return false
        if (code != other.code) return false
        if (bias != other.bias) return false
        if (introduce != other.introduce) return false

        if (forbidDelete != other.forbidDelete) return false
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseKeyInfo) return false
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        // A null id hashes to 0, matching equals, which treats two null-id keys as equal.
        return id?.hashCode() ?: 0
    }
}
