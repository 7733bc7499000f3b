/*
 * Button that shows currentMouseRes as its background when its text is empty and the circular
 * selector otherwise.
 */
package com.calsara.games.jostick

import android.content.Context
import android.util.AttributeSet
import com.calsara2.dbzsbu.R

class JoyStickMouseButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : JoyStickButtonView(context, attrs, defStyleAttr) {

    private var currentMouseRes = 0

    /**
     * The background is chosen again on every call, so it follows the latest text.
     */
    override fun setText(text: String) {
        super.setText(text)
        if (text.isEmpty()) {
            img_bg.setBackgroundResource(currentMouseRes)
        } else {
            img_bg.setBackgroundResource(R.drawable.ic_joy_stick_circle_button_selector)
        }
    }
}
