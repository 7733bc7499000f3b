/*
 * A FrameLayout that passes every touch event to onTouchCallback after normal dispatch, and always
 * reports the event as handled. Alpha set through setAlpha(alpha, fromUser) goes to the first
 * child when it implements AlphaCallback, with this layout kept at full opacity; otherwise the
 * layout fades itself. currentAlpha is remembered so addView can reapply it to newly added
 * children.
 */
package com.calsara.games.jostick

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class TouchCallbackFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var currentAlpha: Float = 1.0f

    interface AlphaCallback {
        fun onUpdateAlpha(alpha: Float, fromUser: Boolean)
    }

    var onTouchCallback: ((event: MotionEvent) -> Unit)? = null

    /**
     * The callback also sees events no child handled, and returning true keeps the whole gesture
     * coming to this layout.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        super.dispatchTouchEvent(ev)
        ev?.let {
            onTouchCallback?.invoke(ev)
        }
        return true
    }

    fun setAlpha(alpha: Float, fromUser: Boolean) {
        this.currentAlpha = alpha
        if (this.childCount > 0) {
            val child = this.getChildAt(0)
            if (child is AlphaCallback) {
                // Keeps this layout opaque so the child alone decides how the alpha is shown.
                super.setAlpha(1.0f)
                child.onUpdateAlpha(alpha, fromUser)
            } else {
                super.setAlpha(alpha)
            }
        } else {
            super.setAlpha(alpha)
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        // Reapplies the stored alpha because the new child may now be child 0 and may or may not
        // implement AlphaCallback.
        setAlpha(currentAlpha, false)
    }
}
