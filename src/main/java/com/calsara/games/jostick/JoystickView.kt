/*
 * Wraps a StickView in a ConstraintLayout and turns its axis updates into one of two outputs. In
 * analog mode, callBack receives the stick offset divided by mWheelCenterMaxMovement. Once
 * bindEventCode stores a non-zero code, the stick instead acts as an eight-way direction pad that
 * reports press and release pairs through directionCallBack. Each update first maps hatX and hatY
 * onto a 0 to 255 scale centered on 128, then onto a clockwise angle where 0 points toward
 * negative hatY and 90 toward positive hatX. checkDirectionEvent turns that angle into direction
 * bits and diffs them against lastState, so sendDirectionEvent emits only the bits that changed,
 * while an arrow image orbits the stick at the same angle when the pointer is enabled.
 */
package com.calsara.games.jostick

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.calsara.games.util.inVisible
import com.calsara.games.util.visible
import com.calsara2.dbzsbu.R
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan

class JoystickView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Invoked with click=true from vibrateIf, and with click=false plus the normalized origin from
     * analog updates; in pad mode, axis updates never reach it.
     */
    var callBack: ((view: View, click: Boolean, change: Boolean, originX: Float?, originY: Float?) -> Unit)? =
        null
    /**
     * Receives up to two codes from eventArray, an action of 0 to press or 1 to release, and the
     * direction bits as changedByte; vibrateIf calls it with code 0, action 0 and vibrateAnyState
     * true.
     */
    var directionCallBack: ((view: View, eventCode: Int?, eventCode2: Int?, action: Int?, vibrateAnyState: Boolean, changedByte: Int?) -> Unit)? =
        null

    private lateinit var img_pointer: ImageView
    private lateinit var stickview: StickView

    /**
     * Set only by closeStickTouch and never cleared; while true, this layout intercepts every
     * touch, so the stick child receives none.
     */
    private var closeStickTouch = false

    /**
     * updatePointer shows the arrow only when both this and mShowPointer are true, otherwise GONE;
     * onUpdateAxis toggles it only while mShowPointer is set.
     */
    private var mForceShowPointer = false
    private var mShowPointer = false
    private var mEnableDirectionPad = false
    /**
     * When false, each diagonal sector is split at its midpoint into the neighbouring single
     * direction instead of reporting a two-bit corner.
     */
    private var needCorner = false
    /**
     * Event codes indexed by DIRECTION ordinal, filled by bindEventCode and read by
     * sendDirectionEvent.
     */
    private val eventArray = IntArray(4)

    // Direction bits: 1 = center, 2 = top, 4 = right, 8 = bottom, 16 = left; corners combine two bits
    private var lastState = 1

    /**
     * Inflation must come first so findViewById can locate stickview and img_pointer; the listener
     * routes every stick update into onUpdateAxis.
     */
    init {
        View.inflate(context, R.layout.view_joy_stick, this)
        stickview = findViewById(R.id.stickview)
        stickview.setStickEventListener(StickEventListener())
        img_pointer = findViewById(R.id.img_pointer)
    }

    /**
     * Does nothing when cl_key_hide_bg is absent from the inflated layout.
     */
    fun setHide(isHide: Boolean) {
        findViewById<ConstraintLayout>(R.id.cl_key_hide_bg)?.let {
            it.visible(isHide)
        }
    }

    /**
     * Inner so it can read the mode flags and invoke the callbacks of the enclosing view.
     */
    inner class StickEventListener : StickView.IRcStickEventListener {
        override fun vibrateIf() {
            callBack?.invoke(this@JoystickView, true, true, null, null)
            directionCallBack?.invoke(this@JoystickView, 0, null, 0,true, 1 )
        }

        override fun onUpdateAxis(
            v: View,
            originX: Int,
            originY: Int,
            hatX: Int,
            hatY: Int,
            fromUser: Boolean
        ) {
            // Offsets below 5 in magnitude snap to exact center 128; otherwise -1000 to 1000 maps
            // linearly to 0 to 255, e.g. 1000 gives 255, -1000 gives 0 and 500 gives 191.
            val gamepadHatX = if (abs(hatX) < 5) 128 else (0x0FF * (1 + hatX.toFloat() / 1000) / 2).toInt()
            val gamepadHatY = if (abs(hatY) < 5) 128 else (0x0FF * (1 + hatY.toFloat() / 1000) / 2).toInt()
            //计算正切值
            var tangent = (gamepadHatY - 128) * 1.0f / (gamepadHatX - 128)
            //计算弧度
            var radian = atan(tangent.toDouble()).toFloat()
            //计算角度
            var angle = radian * 180 / PI.toFloat()
            //加上象限附加的角度
            angle += (if (gamepadHatX >= 128) 90 else 270).toFloat()

            // Angle examples: X 255 with Y 128 gives tangent 0, plus 90 = 90. X 128 with Y above
            // 128 divides by zero to +Infinity, atan gives 90, plus 90 = 180. Both at 128 give 0/0
            // = NaN, which is treated as center. The periphery is left once either raw offset
            // exceeds 300.
            val isLeavePeriphery = abs(hatX) > 300 || abs(hatY) > 300
            LogUtils.dTag("test", "angle: " + angle + "   hatX:" + hatX +"(" + gamepadHatX + ")" + "  hatY:" + hatY +"(" + gamepadHatY + ")" )
            //记录方向键按键
            if (mEnableDirectionPad) {
                // inCenter is true while both offsets stay within 300, which releases every held
                // direction.
                checkDirectionEvent(angle, !isLeavePeriphery)
            } else {
                if (gamepadHatX != 128) {
                    deceleratorConvert(gamepadHatX)
                }
                if (gamepadHatY != 128) {
                    deceleratorConvert(gamepadHatY, false)
                }
                // The raw origin divided by stickview.mWheelCenterMaxMovement, so an offset equal
                // to that movement reports 1 or -1.
                callBack?.invoke(
                    this@JoystickView,
                    false, fromUser,
                    originX.toFloat() / stickview.mWheelCenterMaxMovement,
                    originY.toFloat() / stickview.mWheelCenterMaxMovement
                )
            }
            //箭头UI处理
            if (mShowPointer) {
                // The arrow shows only outside the 300 periphery with a defined angle; a NaN angle
                // leaves the last rotation in place.
                img_pointer.inVisible(!angle.isNaN() && isLeavePeriphery)
                if (!angle.isNaN()) {
                    img_pointer.rotation = angle
                    val lp = img_pointer.layoutParams as ConstraintLayout.LayoutParams
                    lp.circleAngle = angle
                    // Same radius as updatePointer, half the stick width plus 5dp, so the arrow
                    // sits just outside the stick.
                    lp.circleRadius = stickview.measuredWidth / 2 + SizeUtils.dp2px(5f)
                    img_pointer.layoutParams = lp
                }
            }
        }
    }

    /**
     * The wheel radius is half the size, and a TextView wheel gets a font of size divided by text
     * length plus one, e.g. size 200 with "AB" gives about 66.7px. Returns early when the stick
     * has no child.
     */
    fun setCircleSize(size: Int){
        stickview.setWheelR(size / 2)//中间圆的半径
        val wheelView = stickview.getChildAt(0) ?: return
        //修改wheel大小
            (wheelView as? TextView)?.let {
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat() / (it.text.length + 1))
            }

        // Reassigning layoutParams makes the view request a new layout with the new width and
        // height.
        wheelView.layoutParams.apply {
                width = size
                height = size
                // 重新赋值对应view的布局
                wheelView.layoutParams = this
            }
        invalidate()
    }

    /**
     * Sizes the font from the wheel's current layout width, so it matches setCircleSize only after
     * that has run; a non-TextView child is left unchanged.
     */
    fun setCircleText(text:String){
        val wheelView = stickview.getChildAt(0) ?: return
        // 修改遥感中间
        (wheelView as? TextView)?.let {
            it.text = text
            it.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                it.layoutParams.width.toFloat() / (it.text.length + 1)
            )
        }
    }

    /**
     * The rebuild is posted rather than run inline, so it runs later on the UI queue, after
     * pending work such as a layout pass can set stickview.measuredWidth.
     */
    fun enableShowPointer(show: Boolean, forceShow: Boolean = false ) {
        mShowPointer = show
        mForceShowPointer = forceShow
        img_pointer.post {
           updatePointer()
        }
    }

    fun enableCornerTouch(enable: Boolean) {
        needCorner = enable
    }

    fun closeStickTouch() {
        this.closeStickTouch = true
    }

    /**
     * Returning true takes the gesture from the children, and onTouchEvent then consumes it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (closeStickTouch) true else super.onInterceptTouchEvent(ev)
    }

    /**
     * 消费所有触屏事件
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Clones the current constraints, lets the percent width (30%) and the 1.596 width-to-height
     * ratio decide the arrow size, and pins it on a circle around stickview at angle 0. applyTo
     * overwrites any circleAngle set earlier by onUpdateAxis.
     */
    fun updatePointer() {
        // 箭头UI处理
        ConstraintSet().run {
            clone(this@JoystickView)
            constrainWidth(R.id.img_pointer, 0)
            constrainHeight(R.id.img_pointer, 0)
            constrainPercentWidth(R.id.img_pointer, 0.3f)
            setDimensionRatio(R.id.img_pointer, "1.596")
            constrainCircle(
                R.id.img_pointer,
                R.id.stickview,
                stickview.measuredWidth / 2 + SizeUtils.dp2px(5f),
                0.0f
            )
            setVisibility(R.id.img_pointer, if (mShowPointer && mForceShowPointer) View.VISIBLE else View.GONE)
            applyTo(this@JoystickView)
        }
    }

    fun deceleratorConvert(value: Int, horizontal: Boolean = true): Int{
        return value
    }

    /**
     * Each cardinal owns 45 degrees centered on 0, 90, 180 or 270, and the gaps between them are
     * diagonals. At 40 degrees, for example, needCorner gives 6 (top plus right); without it, 40 <
     * 45 gives top (2).
     */
    fun checkDirectionEvent(angle: Float, inCenter: Boolean) {
        val sectorHalfAngle = 22.5f//22.5->1/16
        val direction =
            if (angle.isNaN() || inCenter) {
                1
            } else if (angle > 360 - sectorHalfAngle || angle <= sectorHalfAngle) {
                2
            } else if (angle > 90 - sectorHalfAngle && angle <= 90 + sectorHalfAngle) {
                4
            } else if (angle > 180 - sectorHalfAngle && angle <= 180 + sectorHalfAngle) {
                8
            } else if (angle > 270 - sectorHalfAngle && angle <= 270 + sectorHalfAngle) {
                16
            } else if (angle > sectorHalfAngle && angle <= 90 - sectorHalfAngle) {
                if (needCorner) 6 else if (angle < 2 * sectorHalfAngle) 2 else 4
            } else if (angle > 90 + sectorHalfAngle && angle <= 180 - sectorHalfAngle) {
                if (needCorner) 12 else if (angle < 6 * sectorHalfAngle) 4 else 8
            } else if (angle > 180 + sectorHalfAngle && angle <= 270 - sectorHalfAngle) {
                if (needCorner) 24 else if (angle < 10 * sectorHalfAngle) 8 else 16
            } else if (angle > 270 + sectorHalfAngle && angle <= 360 - sectorHalfAngle) {
                if (needCorner) 18 else if (angle < 14 * sectorHalfAngle) 16 else 2
            } else {
                1
            }
        // Events go out only on a change of state; 0 presses and 1 releases, the same values as
        // MotionEvent.ACTION_DOWN and ACTION_UP.
        if (direction != lastState) {
            val diff = direction xor lastState
            // Subset case, e.g. 6 to 2: diff 4 releases right only. Any direction to center
            // releases the whole old state, a corner in one combined call. For disjoint states,
            // the old one is released first; from center this sends nothing, since
            // sendDirectionEvent ignores 1, so only the press goes out.
            if (lastState and direction == direction) {
                //新增方向的松开
                sendDirectionEvent(diff, 1)
                lastState = direction
            } else if (direction == 1) {
                //全部松开
                sendDirectionEvent(lastState, 1)
                lastState = direction
            } else if (lastState and direction == 0) {
                //全新状态,先抬起之前的
                sendDirectionEvent(lastState, 1)
                lastState = direction
                sendDirectionEvent(direction, 0)
            }else {
                //组合状态变换
                if ((diff - 1) and diff == 0) {
                    //只变化一位
                    sendDirectionEvent(diff, 0)
                } else {//组合状态变化得需要分两次处理
                    //变化部分抬起
                    val keptDirections = lastState and direction
                    // (diff - 1) and diff is 0 only for a single set bit. For 6 to 12, diff is 10
                    // (two bits), so kept is 4: release 2 (top), press 8 (bottom), and right stays
                    // held. A single-bit diff here always adds a bit, e.g. 4 to 6 presses top.
                    sendDirectionEvent(lastState xor keptDirections, 1)
                    //新按下
                    sendDirectionEvent(keptDirections xor direction, 0)
                }
                lastState = direction
            }
        }
    }

    /**
     * Single directions send one code with eventCode2 null; corners send the horizontal code first
     * and the vertical second. Any other state, including center 1, sends nothing.
     */
    fun sendDirectionEvent(state: Int, motionAction: Int) {
        when (state) {
            // top
            2 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.TOP.ordinal],
                    null,
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: topArea  $motionAction")
            }

            // right + top
            6 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.RIGHT.ordinal],
                    eventArray[DIRECTION.TOP.ordinal],
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: rightTopArea  $motionAction")
            }

            // right
            4 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.RIGHT.ordinal],
                    null,
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: rightArea  $motionAction")
            }

            // right + bottom
            12 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.RIGHT.ordinal],
                    eventArray[DIRECTION.BOTTOM.ordinal],
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: rightBottomArea  $motionAction")
            }

            // bottom
            8 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.BOTTOM.ordinal],
                    null,
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: bottomArea  $motionAction")
            }

            // left + bottom
            24 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.LEFT.ordinal],
                    eventArray[DIRECTION.BOTTOM.ordinal],
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: leftBottomArea  $motionAction")
            }

            // left
            16 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.LEFT.ordinal],
                    null,
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: leftArea  $motionAction")
            }

            // left + top
            18 -> {
                directionCallBack?.invoke(
                    this,
                    eventArray[DIRECTION.LEFT.ordinal],
                    eventArray[DIRECTION.TOP.ordinal],
                    motionAction,
                    false,
                    state
                )
                LogUtils.e("DirectionEvent: leftTopArea  $motionAction")
            }
        }
    }

    /**
     * Only the Int half of each pair is stored, indexed by the DIRECTION ordinal. Any non-zero code
     * makes the stick a direction pad; all zero keeps it analog.
     */
    fun bindEventCode(
        top: Pair<String?, Int>, left: Pair<String?, Int>, bottom: Pair<String?, Int>, right: Pair<String?, Int>
    ) {
        // Recomputed on each call, so binding all zeros switches back to analog; lastState is left
        // as it was.
        mEnableDirectionPad = listOf(top, left, bottom, right).any { it.second != 0 }
        eventArray[DIRECTION.TOP.ordinal] = top.second
        eventArray[DIRECTION.LEFT.ordinal] = left.second
        eventArray[DIRECTION.BOTTOM.ordinal] = bottom.second
        eventArray[DIRECTION.RIGHT.ordinal] = right.second
    }


}
