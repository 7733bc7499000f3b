/*
 * Extends BaseKeyInfo with display, joystick, mouse, combo and word settings for a key, and
 * overrides fullEquals so two keys match only when the base fields and every field here agree.
 */
package com.calsara.games.entity

import com.calsara.games.util.isEqual

class KeyInfo : BaseKeyInfo() {
    var icon: Int = 0
    var isHide: Boolean? = null
    var isContinuousSend: Boolean? = null
    /**
     * Unlike the nullable flags, these two are non-null and start as true, so a new KeyInfo has
     * them on.
     */
    var leftJoystickView: Boolean = true
    var showPointer: Boolean = true
    var directionKeyList: List<BaseKeyInfo>? = null

    var leftMouse: Boolean? = null
    var mouseWheelType: Int? = null

    var enableMouseCenterSwipe: Boolean? = null
    var switchOn: Boolean? = null

    var circleSize: Int? = null

    var rotation: Int? = null
    var enableStickMapMouse: Boolean? = null //启用摇杆控制鼠标模式
    var enableStickSupportSnapShot: Boolean? = null //鼠标模式下是否启用截图模式
    var enableStickSupportTouch: Boolean? = null //鼠标模式下是否启用点击模式

    var combo: List<ComboItemInfo>? = null

    var extendWord: List<String>? = null

    /**
     * Returns false for anything that is not a KeyInfo or fails the base check, then tests each
     * field in turn and stops at the first mismatch; a nullable flag set to null counts as
     * different from false.
     */
    override fun fullEquals(other: Any?): Boolean {
        if (other !is KeyInfo) return false
        if (!super.fullEquals(other)) return false
        if (icon != other.icon) return false
        if (isHide != other.isHide) return false
        if (isContinuousSend != other.isContinuousSend) return false
        if (leftJoystickView != other.leftJoystickView) return false
        if (showPointer != other.showPointer) return false
        // Compared with plain list equality, while combo and extendWord below go through isEqual.
        if (directionKeyList != other.directionKeyList) return false
        if (leftMouse != other.leftMouse) return false
        if (mouseWheelType != other.mouseWheelType) return false
        if (enableMouseCenterSwipe != other.enableMouseCenterSwipe) return false
        if (switchOn != other.switchOn) return false
        if (circleSize != other.circleSize) return false
        if (rotation != other.rotation) return false
        if (enableStickMapMouse != other.enableStickMapMouse) return false
        if (enableStickSupportSnapShot != other.enableStickSupportSnapShot) return false
        if (enableStickSupportTouch != other.enableStickSupportTouch) return false
        if (!combo.isEqual(other.combo)) return false
        if (!extendWord.isEqual(other.extendWord)) return false
        return true
    }

}
