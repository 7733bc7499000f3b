/*
 * Builds a game-controller button by inflating a layout with a background shape, a label and an
 * icon, then styling them from XML attributes. The init block reads the label text, size,
 * boldness, colour, icon, rotation and a shape mode. onFinishInflate then calls updateIcon, which
 * maps the mode to a background selector and an aspect ratio applied through a ConstraintSet. The
 * whole button is rotated while the label gets the opposite angle so it reads upright. setIconMode
 * changes the shape later by storing the mode and rerunning updateIcon.
 */
package com.calsara.games.jostick

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.calsara.games.R.styleable
import com.calsara.games.util.visible
import com.calsara2.dbzsbu.R

open class JoyStickButtonView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * -1 matches no Mode ordinal, so updateIcon leaves the background untouched until a valid mode
     * is set.
     */
    var mode: Int = -1


    var img_bg: View
    lateinit var tv_content: TextView

    /**
     * updateIcon compares mode with these ordinals, so reordering the entries changes which shape
     * each stored integer picks: POLYGON is 0 and SQUARE is 4.
     */
    enum class Mode {
       POLYGON, CIRCLE, RECTANGLE, OVAL, SQUARE
    }

    init {
        inflate(context, R.layout.view_joystick_button, this)
        // Attributes are read by index into the styleable array, so each index must match the
        // attribute order declared for JoyStickButtonView.
        val ta = context.obtainStyledAttributes(attrs, styleable.JoyStickButtonView)
        val key = ta.getString(6)
        val textSize = ta.getFloat(9, 14f)
        val isBold = ta.getBoolean(7, false)
        val textColor = ta.getColor(8, Color.WHITE)
        val iconSrc = ta.getDrawable(2)
        val keyRotation = ta.getInt(5, 0)
        mode = ta.getInt(3, -1)
        // Recycled before anything else uses ta; every value it supplies is already copied into
        // the locals above.
        ta.recycle()
        rotation = keyRotation.toFloat()
        tv_content = findViewById(R.id.tv_content)
        tv_content.text = key ?: ""
        tv_content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        if (isBold) {
            tv_content.paint.isFakeBoldText = true
        }
        tv_content.setTextColor(textColor)
        // A key rotation of 90 turns the button 90 degrees and the text -90, netting 0, so the
        // label stays level.
        tv_content.rotation = -keyRotation.toFloat()
        img_bg = findViewById(R.id.img_bg)
        val img_content = findViewById<ImageView>(R.id.img_content)
        iconSrc?.let {
            img_content.setImageDrawable(it)
        }
    }

    /**
     * Only the outer view is rotated here; the label's counter-rotation is refreshed by
     * setTextBias.
     */
    fun setRotation(angle: Int) {
        rotation = angle.toFloat()
    }

    open fun setText(text: String) {
        findViewById<TextView>(R.id.tv_content)?.text = text
    }

    fun setTextSize(textSize: Float) {
        findViewById<TextView>(R.id.tv_content)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
    }

    fun setIconMode(iconMode: Int) {
        mode = iconMode
        updateIcon()
    }

    fun setHide(isHide: Boolean) {
        findViewById<View>(R.id.cl_key_hide_bg).visible(isHide)
    }

    /**
     * bias is a percent: 20 becomes a vertical bias of 0.2, placing the label a fifth of the way
     * down the free space between the parent's top and bottom (id 0 is the parent).
     */
    fun setTextBias(bias: Int) {
        val cs = ConstraintSet()
        cs.clone(cs)
        cs.clear(R.id.tv_content)
        cs.constrainHeight(R.id.tv_content, LayoutParams.WRAP_CONTENT)
        cs.constrainWidth(R.id.tv_content, LayoutParams.WRAP_CONTENT)
        cs.setVerticalBias(R.id.tv_content, bias / 100f)
        cs.connect(R.id.tv_content, ConstraintSet.TOP, 0, ConstraintSet.TOP)
        cs.connect(R.id.tv_content, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM)
        cs.connect(R.id.tv_content, ConstraintSet.START, 0, ConstraintSet.START)
        cs.connect(R.id.tv_content, ConstraintSet.END, 0, ConstraintSet.END)
        cs.applyTo(this)
        // Re-applies the opposite of the current rotation to the label.
        findViewById<TextView>(R.id.tv_content)?.rotation = -rotation
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        Log.d("test", "onFinishInflate: ")
        updateIcon()
    }

    /**
     * img_bg is pinned to all four parent edges at full height, with its width derived from the
     * ratio; for POLYGON, 95:134 gives a shape 95 dp wide when the height is 134 dp.
     */
    fun updateIcon() {
        val cs = ConstraintSet()
        cs.clone(cs)
        cs.clear(R.id.img_bg)
        cs.connect(R.id.img_bg, ConstraintSet.TOP, 0, ConstraintSet.TOP)
        cs.connect(R.id.img_bg, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM)
        cs.connect(R.id.img_bg, ConstraintSet.START, 0, ConstraintSet.START)
        cs.connect(R.id.img_bg, ConstraintSet.END, 0, ConstraintSet.END)
        cs.constrainHeight(R.id.img_bg, LayoutParams.MATCH_CONSTRAINT)
        cs.constrainPercentHeight(R.id.img_bg, 1f)
        cs.constrainWidth(R.id.img_bg, LayoutParams.MATCH_CONSTRAINT)
        when (mode) {
            Mode.POLYGON.ordinal -> {
                img_bg.setBackgroundResource(R.drawable.ic_joy_stick_polygon_button_selector)
                cs.setDimensionRatio(R.id.img_bg, "95:134")
                // Polygon shapes lift the label toward the top.
                setTextBias(20)
            }
            Mode.CIRCLE.ordinal -> {
                img_bg.setBackgroundResource(R.drawable.ic_joy_stick_circle_button_selector)
                cs.setDimensionRatio(R.id.img_bg, "1")
            }
            Mode.RECTANGLE.ordinal -> {
                img_bg.setBackgroundResource(R.drawable.ic_joy_stick_rectangle_button_selector)
                cs.setDimensionRatio(R.id.img_bg, "0")
            }
            Mode.OVAL.ordinal -> {
                img_bg.setBackgroundResource(R.drawable.ic_joy_stick_oval_button_selector)
                cs.setDimensionRatio(R.id.img_bg, "157:75")
            }
            Mode.SQUARE.ordinal -> {
                img_bg.setBackgroundResource(R.drawable.ic_joy_stick_rectangle_button_selector)
                cs.setDimensionRatio(R.id.img_bg, "1")
            }
        }
        cs.applyTo(this)
    }

    /**
     * Returns the background drawable's minimum width, which comes from the resource chosen in
     * updateIcon.
     */
    fun getDrawableWidth() = img_bg.background.minimumWidth
}
