/*
 * Turns touches on an eight-way direction pad into key codes for pressed and released directions,
 * and swaps the pad image to match. Once the first layout pass runs, initParams builds eight
 * clockwise polygons in view coordinates. Each touch point goes through getAreaState, which tests
 * them with isPointInPolygon and returns a bit mask. onTouchEvent compares that mask with
 * lastMoveState and emits releases and presses through sendPadEvent, which maps the mask to codes
 * from eventArray. bindEventCode must fill eventArray before touches arrive, otherwise every code
 * sent is 0.
 */
package com.calsara.games.jostick

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.calsara.games.util.visible
import com.calsara2.dbzsbu.R

class JoyStickDirectionKeyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Shows the pad image for the current mask; assigned in initParams and read by
     * refreshPressState.
     */
    private lateinit var img_direction: ImageView

    /**
     * The layout must be inflated before initParams, because initParams looks up img_direction
     * among the inflated children.
     */
    init {
        inflate(context, R.layout.view_joystick_direction_key, this)
        initParams()
    }

    fun setHide(isHide: Boolean) {
        findViewById<ConstraintLayout>(R.id.cl_key_hide_bg)?.visible(isHide)
    }

    /**
     * 回调触点所处的区域状态以及按下(0)/抬起(1)
     */
    var onRawAreaCallback : ((View, Int, Int) -> Unit)? = null
    /**
     * Gets the view, the horizontal or sole key code, the vertical code or null for a straight
     * direction, and the MotionEvent action.
     */
    var onTouchCallback : ((View, Int, Int?, Int?) -> Unit)? = null //第一个是方向，第二个是斜方向键
    /**
     * Filled only through bindEventCode; the defaults stay 0 until then.
     */
    var eventArray : IntArray = IntArray(4) // 按 DIRECTION 的 ordinal 存放各方向的键码

    fun initParams() {
        img_direction = findViewById(R.id.img_direction)
        val size = SizeUtils.dp2px(150f)
        // Posted, so the polygons stay empty until the runnable runs; until then isPointInPolygon
        // returns false for every area and touches resolve to move_normal.
        img_direction.post {
            // Geometry comes from a fixed 150dp side, not from the measured view size; e.g. size
            // 300px gives bg_width ≈ 136.4, pad ≈ 81.8, middle 150 and split_x ≈ 16.7.
            val bg_width = size / 2.2f //背景图宽度
            val pad = (size - bg_width) / 2f //背景左/上padding
            val middle = size / 2f //背景中心x/y坐标
            val total_size = size.toFloat() //背景宽高
            val screen_width = ScreenUtils.getScreenWidth() //宽度
            val screen_height = ScreenUtils.getScreenHeight() //高度
            val split_x = size / 18f

            // 选区规定为顺时针方向的点的集合，则可以组成一个多边形

            // 上左：粗略定一个 负screen_width，负screen_height到pad，pad
            leftTopArea.apply {
                // Outer edges are pushed a full screen width or height past the pad, so a finger
                // that slides far outside the view still maps to a direction.
                addPoint(leftTopArea, 0f - screen_width, 0f - screen_height)
                addPoint(leftTopArea, pad, 0f - screen_height)
                addPoint(leftTopArea, pad, pad)
                addPoint(leftTopArea, 0f - screen_width, pad)
            }

            // 正上：
            topArea.apply {
                addPoint(topArea, pad, 0f - screen_height)
                addPoint(topArea, pad + bg_width, 0f - screen_height)
                addPoint(topArea, pad + bg_width, pad)
                // The inner apex sits split_x above the centre, and the four straight areas'
                // apexes leave a small diamond around the centre uncovered, where touches resolve
                // to move_normal.
                addPoint(topArea, middle, middle - split_x)
                addPoint(topArea, pad, pad)
            }

            // 上右：粗略定一个 pad+bg_width，负screen_height到screen_width + total_size，pad
            rightTopArea.apply {
                addPoint(rightTopArea, pad + bg_width, 0f - screen_height)
                addPoint(rightTopArea, screen_width + total_size, 0f - screen_height)
                addPoint(rightTopArea, screen_width + total_size, pad)
                addPoint(rightTopArea, pad + bg_width, pad)
            }

            // 正右：
            rightArea.apply {
                addPoint(rightArea, pad + bg_width, pad)
                addPoint(rightArea, screen_width + total_size, pad)
                addPoint(rightArea, screen_width + total_size, pad + bg_width)
                addPoint(rightArea, pad + bg_width, pad + bg_width)
                addPoint(rightArea, middle + split_x, middle)
            }


            // 右下：粗略定一个 pad+bg_width，pad+bg_width到screen_width + total_size，screen_height + total_size
            rightBottomArea.apply {
                addPoint(rightBottomArea, pad + bg_width, pad + bg_width)
                addPoint(rightBottomArea, screen_width + total_size, pad + bg_width)
                addPoint(rightBottomArea, screen_width + total_size, screen_height + total_size)
                addPoint(rightBottomArea, pad + bg_width, screen_height + total_size)
            }

            // 正下：
            bottomArea.apply {
                addPoint(bottomArea, middle, middle + split_x)
                addPoint(bottomArea, pad + bg_width, pad + bg_width)
                addPoint(bottomArea, pad + bg_width, screen_height + total_size)
                addPoint(bottomArea, pad, screen_height + total_size)
                addPoint(bottomArea, pad, pad + bg_width)
            }

            // 左下：粗略定一个 负screen_width，pad+bg_width到pad，screen_height + total_size
            leftBottomArea.apply {
                addPoint(leftBottomArea, 0f - screen_width, pad + bg_width)
                addPoint(leftBottomArea, pad, pad + bg_width)
                addPoint(leftBottomArea, pad, screen_height + total_size)
                addPoint(leftBottomArea, 0f - screen_width, screen_height + total_size)
            }

            // 正左：
            leftArea.apply {
                addPoint(leftArea, 0f - screen_width, pad)
                addPoint(leftArea, pad, pad)
                addPoint(leftArea, middle - split_x, middle)
                addPoint(leftArea, pad, pad + bg_width)
                addPoint(leftArea, 0f - screen_width, pad + bg_width)
            }
        }
    }

    /**
     * Filled once by the posted runnable in initParams and then only read by getAreaState.
     */
    private val leftTopArea = arrayListOf<PointF>()
    private val topArea = arrayListOf<PointF>()
    private val rightTopArea = arrayListOf<PointF>()
    private val rightArea = arrayListOf<PointF>()
    private val rightBottomArea = arrayListOf<PointF>()
    private val bottomArea = arrayListOf<PointF>()
    private val leftBottomArea = arrayListOf<PointF>()
    private val leftArea = arrayListOf<PointF>()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // event.x and event.y are relative to this view, the same space as the polygons.
        PointF(event.x, event.y).apply {
            Log.d("test","onTouchEvent: ${event.action}  $x  $y")
            val areaState = getAreaState(this)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    refreshPressState(areaState)
                    lastMoveState = areaState
                    onRawAreaCallback?.invoke(this@JoyStickDirectionKeyView, lastMoveState, MotionEvent.ACTION_DOWN)
                    sendPadEvent(lastMoveState, MotionEvent.ACTION_DOWN)
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    // The raw callback reports the area under the finger at release, while the pad
                    // release goes to lastMoveState, the area that was actually pressed.
                    onRawAreaCallback?.invoke(this@JoyStickDirectionKeyView, areaState, MotionEvent.ACTION_UP)
                    sendPadEvent(lastMoveState, MotionEvent.ACTION_UP)
                    // Only the image is reset; lastMoveState keeps the released area until the
                    // next ACTION_DOWN.
                    refreshPressState(move_normal)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves inside the same area emit nothing; crossing into another area releases
                    // the old one before pressing the new one, so receivers never hold two
                    // directions.
                    if (areaState != lastMoveState) {
                        // 先刷新，保证前一个释放，然后回调按下
                        refreshPressState(areaState)
                        onRawAreaCallback?.invoke(this@JoyStickDirectionKeyView, lastMoveState, MotionEvent.ACTION_UP)
                        sendPadEvent(lastMoveState, MotionEvent.ACTION_UP)
                        lastMoveState = areaState
                        onRawAreaCallback?.invoke(this@JoyStickDirectionKeyView, lastMoveState, MotionEvent.ACTION_DOWN)
                        sendPadEvent(lastMoveState, MotionEvent.ACTION_DOWN)
                    }
                }
            }
        }
        // Every event is consumed so the view keeps getting MOVE and UP events for the gesture.
        return true
    }

    // 0表示未按下，其余每个方向占一个二进制位，斜方向为两个方向位相或
    private val move_normal = 0
    /**
     * Directions are separate bits, so a diagonal is an OR: left or up gives 16 | 2 = 18.
     */
    private val move_up = 2
    private val move_right = 4
    private val move_down = 8
    private val move_left = 16
    /**
     * Starts at -1, which matches no branch in sendPadEvent, so nothing is sent for it.
     */
    private var lastMoveState = -1

    // 是否需要斜方向键位
    var needCorner = true

    /**
     * 刷新当前按下的状态
     */
    fun refreshPressState(areaState: Int) {
        val isUp = isStatusEnabled(areaState, move_up)
        val isRight = isStatusEnabled(areaState, move_right)
        val isBottom = isStatusEnabled(areaState, move_down)
        val isLeft = isStatusEnabled(areaState, move_left)

        // The diagonal combinations are tested before the single bits, so a mask of 18 shows the
        // left-top image and not just the top one.
        when {
            isUp && isRight -> { // 正上和正右组合
                img_direction.setImageResource(R.mipmap.icon_direction_right_top)

            }
            isUp && isLeft -> { // 正上和正左组合
                img_direction.setImageResource(R.mipmap.icon_direction_left_top)
            }
            isRight && isBottom -> { // 正右和正下组合
                img_direction.setImageResource(R.mipmap.icon_direction_right_bottom)
            }
            isLeft && isBottom -> { // 正左和正下组合
                img_direction.setImageResource(R.mipmap.icon_direction_left_bottom)
            }
            isUp -> {
                img_direction.setImageResource(R.mipmap.icon_direction_top)
            }
            isRight -> {
                img_direction.setImageResource(R.mipmap.icon_direction_right)
            }
            isBottom -> {
                img_direction.setImageResource(R.mipmap.icon_direction_bottom)
            }
            isLeft -> {
                img_direction.setImageResource(R.mipmap.icon_direction_left)
            }
            else -> { // 恢复原状
                img_direction.setImageResource(R.mipmap.icon_direction_normal)
            }
        }
    }

    /**
     * Pads the mask as a raw number; move_normal and any unlisted value fall to the empty else
     * branch and send no callback.
     */
    fun sendPadEvent(areaState: Int, motionAction: Int) {
        when (areaState) {
            move_up -> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.TOP.ordinal], null, motionAction)
            }
            move_left -> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.LEFT.ordinal], null, motionAction)
            }
            move_down -> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.BOTTOM.ordinal], null, motionAction)
            }
            move_right -> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.RIGHT.ordinal], null, motionAction)
            }
            // For diagonals the horizontal code is always the first argument and the vertical code
            // the second.
            move_left or move_up -> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.LEFT.ordinal], eventArray[DIRECTION.TOP.ordinal], motionAction)
            }
            move_left or move_down -> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.LEFT.ordinal], eventArray[DIRECTION.BOTTOM.ordinal], motionAction)
            }
            move_right or move_down-> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.RIGHT.ordinal], eventArray[DIRECTION.BOTTOM.ordinal], motionAction)
            }
            move_right or move_up-> {
                onTouchCallback?.invoke(this, eventArray[DIRECTION.RIGHT.ordinal], eventArray[DIRECTION.TOP.ordinal], motionAction)
            }
            else -> {

            }
        }
    }

    /**
     * 根据point获取当前点触所处的区域
     */
    fun getAreaState(currentPoint: PointF): Int {
        // Straight areas are tested first, and corner areas are tested only when needCorner is
        // true. With needCorner false, a touch at (20, 20) on a 300px pad gives move_normal rather
        // than 18.
        return when {
            isPointInPolygon(currentPoint, topArea) -> move_up

            isPointInPolygon(currentPoint, rightArea) -> move_right

            isPointInPolygon(currentPoint, bottomArea) -> move_down

            isPointInPolygon(currentPoint, leftArea) -> move_left

            needCorner && isPointInPolygon(currentPoint, leftTopArea) -> move_left or move_up //斜向键位

            needCorner && isPointInPolygon(currentPoint, leftBottomArea) -> move_left or move_down //斜向键位

            needCorner && isPointInPolygon(currentPoint, rightBottomArea) -> move_right or move_down //斜向键位

            needCorner && isPointInPolygon(currentPoint, rightTopArea) -> move_right or move_up //斜向键位

            else -> move_normal
        }
    }

    /**
     * Stores the codes at each DIRECTION's ordinal, which sendPadEvent uses to look them up.
     */
    fun bindEventCode(top: Int, left: Int, bottom: Int, right: Int) {
        eventArray[DIRECTION.TOP.ordinal] = top
        eventArray[DIRECTION.LEFT.ordinal] = left
        eventArray[DIRECTION.BOTTOM.ordinal] = bottom
        eventArray[DIRECTION.RIGHT.ordinal] = right
    }

    fun addPoint(points: ArrayList<PointF>, x: Float, y: Float) {
        points.add(PointF(x, y))
    }

    fun isStatusEnabled(areaState: Int, moveState: Int): Boolean {
        // Kotlin gives the infix and higher precedence than !=, so this reads (areaState and
        // moveState) != 0; e.g. 18 and 2 is 2, which is true.
        return areaState and moveState != 0
    }

    /**
     * Uses even-odd ray casting: every edge that crosses the horizontal line through the point to
     * its left flips inside. An empty polygon returns false.
     */
    fun isPointInPolygon(point: PointF, polygon: List<PointF>): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            // The strict < on one end and >= on the other count a vertex that sits exactly on the
            // ray once, not twice.
            if ((polygon[i].y < point.y && polygon[j].y >= point.y) || (polygon[j].y < point.y && polygon[i].y >= point.y)) {
                // The straddle test above ensures the two y values differ, so this division never
                // divides by zero; the result is the edge's x at point.y.
                if (polygon[i].x + (point.y - polygon[i].y) / (polygon[j].y - polygon[i].y) * (polygon[j].x - polygon[i].x) < point.x) {
                    inside = !inside
                }
            }
            j = i
        }
        return inside
    }
}
