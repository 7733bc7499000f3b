/*
 * Holds the settings of one on-screen game key: its position, alpha, key type, KeyInfo and many
 * feature flags, several of them nullable to leave a value unset. deepCopy clones an instance by
 * turning it into JSON and parsing it back with Gson. fullEquals compares most settings field by
 * field. The standard equals and hashCode look only at keyInfo, so two keys with equal keyInfo
 * match in sets and maps even if their position or flags differ.
 */
package com.calsara.games.entity

import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.calsara.games.util.toJson
import java.io.Serializable

class GameKeyAdapterInfo : Serializable {
    var requestVersion:String? = null
    var area: Int = 0
    var xAxis: Float = 0.2f
    var yAxis: Float = 0.2f
    var alpha: Float? = null
    var isCombo: Boolean = false
    var enableCombo: Boolean = false
    var keyType: Int = 0
    var keyInfo: KeyInfo? = null
    var enableScreenStick: Boolean = false
    var enableDirectionStick: Boolean = false
    var enableHide: Boolean = false
     var bindPlayerType: Int? = null
    var enableMouseTouch: Boolean? = null // Whether to enable mouse touch
    var enableMouseButton: Boolean? = null // Whether to enable mouse buttons

     var enableCornerTouch: Boolean? = null
     var enableRepeatClick: Boolean? = null // Whether repeated click mode is enabled
     var enableTouchLock: Boolean? = null //if open touch lock
     var touchLockState: Boolean = false
     var hideMouseArrow: Boolean? = null

     var enableContinuousSend: Boolean = false
     var enableJoyStick: Boolean = false //Whether it is a virtual joystick key


     var mouseWheelUp: Boolean? = null //mouse wheel direction: true up, false down
     var viewComovement: Boolean = false //mouse and player view linkage
     var enableMouseLock: Boolean? = null //mouse lock center point
     /**
      * The getter reports the stored flag only when keyType is 2; for keyType 3 with true stored,
      * it reads false. Gson reads the backing field, so deepCopy keeps the stored value.
      */
     var enableDirection2Joystick: Boolean = false //Only takes effect for direction keys (key type 2)
        get() = keyType == 2 && field

    /**
     * The copy is a newly parsed instance. If Gson throws a syntax or IO error, the stack trace is
     * printed and copy stays null.
     */
    fun deepCopy(): GameKeyAdapterInfo {
        val copy: GameKeyAdapterInfo? = try {
            Gson().fromJson(
                this.toJson(),
                object : TypeToken<GameKeyAdapterInfo>() {}.type
            )
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        } catch (e: JsonIOException) {
            e.printStackTrace()
            null
        }
        // A null copy makes !! throw a NullPointerException rather than return null to the caller.
        return copy!!
    }

    /**
     * Returns false at the first differing field. isCombo, hideMouseArrow, enableContinuousSend,
     * enableJoyStick, mouseWheelUp, viewComovement, enableMouseLock and enableDirection2Joystick
     * are not compared, so keys that differ only there count as equal.
     */
    fun fullEquals(other: Any?): Boolean {
        if (other !is GameKeyAdapterInfo) return false
        if (area != other.area) return false
        if (xAxis != other.xAxis) return false
        if (yAxis != other.yAxis) return false
        if (alpha != other.alpha) return false
        if (enableCombo != other.enableCombo) return false
        if (keyType != other.keyType) return false
        // keyInfo is checked only when this side has one; if this keyInfo is null, any
        // other.keyInfo passes.
        if (keyInfo != null && !keyInfo!!.fullEquals(other.keyInfo)) return false
        if (enableScreenStick != other.enableScreenStick) return false
        if (enableDirectionStick != other.enableDirectionStick) return false
        if (enableHide != other.enableHide) return false
        if (bindPlayerType != other.bindPlayerType) return false
        if (enableMouseTouch != other.enableMouseTouch) return false
        if (enableMouseButton != other.enableMouseButton) return false
        if (enableCornerTouch != other.enableCornerTouch) return false
        if (enableRepeatClick != other.enableRepeatClick) return false
        if (enableTouchLock != other.enableTouchLock) return false
        if (touchLockState != other.touchLockState) return false
        if (requestVersion != other.requestVersion) return false
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rejects null and subclasses, so equality holds only between exact
        // GameKeyAdapterInfo instances.
        if (javaClass != other?.javaClass) return false

        other as GameKeyAdapterInfo

        // keyInfo alone decides equality, which keeps equals consistent with hashCode.
        if (keyInfo != other.keyInfo) return false

        return true
    }

    override fun hashCode(): Int {
        // A null keyInfo hashes to 0, matching equals, where two null keyInfo values count as
        // equal.
        return keyInfo?.hashCode() ?: 0
    }
}
