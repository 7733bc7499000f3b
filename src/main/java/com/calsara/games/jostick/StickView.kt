/*
 * A circular on-screen stick. A touch inside the allowed radius drags the view's first child (the
 * wheel) by translation, held within a circle of radius mWheelCenterMaxMovement around the view
 * center, and each move reports scaled axis values to an IRcStickEventListener. On release, a
 * Scroller drives a 150 ms decelerating spring-back to the center through computeScroll. The
 * radius is fixed once, in onMeasure or the first updateWheelPos, as half the width minus mWheelR,
 * so setWheelR only has an effect if it is called before then. isOnKeyDown tracks the pressed
 * state and picks the wheel background.
 */
package com.calsara.games.jostick

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Scroller

import com.calsara.games.R

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

class StickView : FrameLayout {
    /**
     * Used only as a 0 to 1000 progress counter in x for the spring-back, never to scroll content.
     */
    private lateinit var mScroller: Scroller
    private var mWheelView: View? = null
    private var mDrawable: Drawable? = null
    /**
     * Wheel offset at release; the spring-back shrinks it linearly in progress toward zero.
     */
    private var mSpringbackX = 0
    private var mSpringbackY = 0
    /**
     * Last axis values sent to the listener, compared against to drop small changes.
     */
    private var mPrevHatX = 0
    private var mPrevHatY = 0
    private var mWheelR = 0
    private var mStickEvtListener: IRcStickEventListener? = null
    private var mPtToWheelCenter: Point? = null
    /**
     * Zero means not yet computed; once non-zero it is never recalculated.
     */
    var mWheelCenterMaxMovement = 0
    private var mCircleNormal: Drawable? = null
    private var mCirclePress: Drawable? = null
    private var isOnKeyDown = false
    private var mRecordUt = true
    private var layoutId: Int = 0

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    /**
     * Styleable attributes are read by index: 0 sets the background, 1 the layout to inflate, and
     * 3 and 4 the normal and pressed wheel backgrounds.
     */
    fun init(attrs: AttributeSet?) {
        mScroller = Scroller(context, DecelerateInterpolator())

        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.StickView)
            mDrawable = ta.getDrawable(0)
            mCircleNormal = ta.getDrawable(3)
            mCirclePress = ta.getDrawable(4)
            layoutId = ta.getResourceId(1, 0)
            ta.recycle()
        }

        if (mDrawable != null) {
            background = mDrawable
        }

        if (layoutId > 0) {
            inflate(context, layoutId, this)
            // Whatever the inflate places at child 0 becomes the wheel; without a layout the wheel
            // stays null.
            mWheelView = getChildAt(0)
        }

        mWheelR = 50
    }

    fun setWheelR(wheelR: Int) {
        mWheelR = wheelR
    }

    /**
     * measureWidth feeds only the movement radius; the view's own measured size is left as
     * super.onMeasure set it. For example, an EXACTLY width of 300 with mWheelR 50 gives a radius
     * of 100.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)

        var width = 0
        var lineWidth = 0

        val childCount = childCount
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            measureChild(childView, widthMeasureSpec, heightMeasureSpec)
            // The cast needs margin-aware params; FrameLayout.LayoutParams qualifies.
            val lp = childView.layoutParams as ViewGroup.MarginLayoutParams
            val childWidth = childView.measuredWidth + lp.leftMargin + lp.rightMargin

            // Children are packed into lines that fit the inner width, and width keeps the widest
            // line.
            if (lineWidth + childWidth > sizeWidth - paddingLeft - paddingRight) {
                width = max(width, lineWidth)
                lineWidth = childWidth
            } else {
                lineWidth += childWidth
            }

            if (i == childCount - 1) {
                width = max(width, lineWidth)
            }
        }

        val measureWidth = if (modeWidth == MeasureSpec.EXACTLY) {
            sizeWidth
        } else {
            paddingLeft + width + paddingRight
        }

        if (mWheelCenterMaxMovement == 0) {
            mWheelCenterMaxMovement = measureWidth / 2 - mWheelR
            Log.d("test", "onMeasure: mWheelCenterMaxMovement $mWheelCenterMaxMovement")
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        mWheelView?.isEnabled = enabled
    }

    /**
     * Example: after a release at (80, -40), progress 500 puts the wheel at (40, -20). At the end
     * the position is forced to (0, 0), which always passes the change filter and reports the
     * center.
     */
    override fun computeScroll() {
        super.computeScroll()

        if (!mScroller.isFinished) {
            mScroller.computeScrollOffset()
            // Scroller runs 0..1000 and is used as the spring-back progress
            val percent = mScroller.currX.toFloat() / 1000
            invalidate()
            updateWheelPos(
                (mSpringbackX * (1 - percent)).roundToInt(),
                (mSpringbackY * (1 - percent)).roundToInt()
            )

            if (mScroller.isFinished) {
                finishSpringbackIf()
                updateWheelPos(0, 0)
            }
        }
    }

    fun setOnKeyDown(isOnKeyDown: Boolean) {
        this.isOnKeyDown = isOnKeyDown
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            mWheelView?.apply {
                translationX = 0f
                translationY = 0f
            }
            return false
        }

        val act: Int = event.action

        // A new press cancels any running spring-back, so the wheel follows the finger at once.
        if (act == MotionEvent.ACTION_DOWN) {
            mStickEvtListener?.vibrateIf()
            finishSpringbackIf()

            mPtToWheelCenter = convertPtToWheelCenter(event)

            if (
                mPtToWheelCenter!!.x * mPtToWheelCenter!!.x + mPtToWheelCenter!!.y * mPtToWheelCenter!!.y >
                mWheelCenterMaxMovement * mWheelCenterMaxMovement
            ) {
                // Returning false on a down outside the radius leaves the gesture unclaimed, so
                // this view gets none of its later events.
                return false
            }
        }

        // Offsets from the view center, with y growing downward. Example with radius 100: a touch
        // at (120, 160) lies 200 away, so it is scaled along its angle to (60, 80).
        var x = event.x.toInt() - width / 2
        var y = event.y.toInt() - height / 2

        if (x * x + y * y > mWheelCenterMaxMovement * mWheelCenterMaxMovement) {
            val angle = atan2(y.toDouble(), x.toDouble())
            x = (mWheelCenterMaxMovement * cos(angle)).toInt()
            y = (mWheelCenterMaxMovement * sin(angle)).toInt()
        }

        if (act == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == act) {
            if (!isOnKeyDown) {
                isOnKeyDown = true
                // The background swaps only on the transition into the pressed state, not on every
                // move.
                updateWheelBg()
            }
            updateWheelPos(x, y)
        } else if (MotionEvent.ACTION_UP == act || MotionEvent.ACTION_CANCEL == act) {
            // The spring-back starts from the clamped release point, not the raw finger position.
            startSpringback(x, y)
            if (isOnKeyDown) {
                isOnKeyDown = false

                updateWheelBg()
            }
            mRecordUt = true
        }

        return true
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // setEnabled is overridden to also enable or disable the wheel.
        isEnabled = hasWindowFocus
        if (!hasWindowFocus) {
            reset()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE) {
            reset()
        }
    }

    /**
     * Tells the listener the axis is zero when the wheel is off-center, but does not move the
     * wheel or update mPrevHatX/Y.
     */
    fun reset() {
        val wheelView = mWheelView
        if (wheelView != null) {
            if (wheelView.translationX != 0f || wheelView.translationY != 0f) {
                mStickEvtListener?.onUpdateAxis(this, 0, 0, 0, 0, false)
            }
        }
    }

    fun updateWheelBg() {
        if (mCircleNormal != null && mCirclePress != null) {
            // Needs a wheel view whenever both circle drawables are set.
            mWheelView!!.background = if (isOnKeyDown) mCirclePress else mCircleNormal
        }
    }

    interface IRcStickEventListener {
        fun onUpdateAxis(view: View, x: Int, y: Int, dx: Int, dy: Int, isOnKeyDown: Boolean)
        fun vibrateIf()
    }

    fun setStickEventListener(listener: IRcStickEventListener?) {
        mStickEvtListener = listener
    }

    fun convertPtToWheelCenter(event: MotionEvent): Point {
        val newPt = Point()
        newPt.x = event.x.toInt()
        newPt.y = event.y.toInt()
        val wheelCenter = Point(width / 2, height / 2)
        return Point(newPt.x - wheelCenter.x, newPt.y - wheelCenter.y)
    }

    fun startSpringback(x: Int, y: Int) {
        mSpringbackX = x
        mSpringbackY = y
        // Moves from 0 to 1000 over 150 ms; computeScroll reads the progress back.
        mScroller.startScroll(0, 0, 1000, 0, 150)
        invalidate()
    }

    fun finishSpringbackIf() {
        mScroller.forceFinished(true)
    }

    /**
     * Maps the pixel offset to the axis range by integer division. Example: x 50 with radius 100
     * gives dx 500, and x -1 gives 0.
     */
    fun updateWheelPos(x: Int, y: Int) {
        if (mWheelCenterMaxMovement == 0) {
            mWheelCenterMaxMovement = width / 2 - mWheelR
        }
        // Skips everything while the radius is zero, such as before layout when the width is still
        // 0.
        if (mWheelCenterMaxMovement == 0) return
        mWheelView!!.translationX = x.toFloat()
        mWheelView!!.translationY = y.toFloat()
        val dx = RC_AXIS_MAX_P * x / mWheelCenterMaxMovement
        val dy = RC_AXIS_MAX_P * y / mWheelCenterMaxMovement
        // Only report changes of at least 10 units, or the return to center
        if (abs(dx - mPrevHatX) < 10
            && abs(dy - mPrevHatY) < 10
            && (dx != 0 || dy != 0)
        ) {
            return
        }
        // Baselines move only when a report is sent, so slow drift builds up until it reaches 10.
        mPrevHatX = dx
        mPrevHatY = dy
        mStickEvtListener?.onUpdateAxis(this, x, y, dx, dy, isOnKeyDown)
    }

    companion object {
        /**
         * Axis value at full deflection on either side of center.
         */
        const val RC_AXIS_MAX_P = 1000
    }
}
