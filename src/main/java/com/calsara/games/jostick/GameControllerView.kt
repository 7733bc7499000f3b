/*
 * Shows the on-screen game controls and turns touches on them into key events. The superclass
 * builds the child views from the data given to loadData and calls bindListener for each one.
 * bindListener wires each child by its type. The analog joystick sends x/y positions, the
 * direction pad sends DPAD key codes, and buttons share mTouchListener, which lets only one button
 * be active at a time. Every event goes out through onKeyEventCallback, so nothing is sent until
 * that callback is set. Vibration depends on a stored setting that defaults to on.
 */
package com.calsara.games.jostick

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara.games.util.Constants
import com.calsara.games.util.MmkvUtil
import com.calsara.games.util.toJson
import com.calsara2.dbzsbu.R

/**
 * Delay in milliseconds between repeated down/up pairs while a continuous-send button is held,
 * which is about 33 pairs per second.
 */
private const val AUTO_KEY_INTERVAL = 30L

class GameControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : BaseGameControllerView(context, attrs, defStyleAttr), BaseCustomView<Void?> {
    /**
     * View tag id that holds a button's key code; bindListener sets it and the touch listener
     * reads it back through toString().toInt().
     */
    private val tagKey = R.id.mame_key_tag
    /**
     * The button that owns the current touch. Touches on any other button are consumed and ignored
     * until ACTION_UP or ACTION_CANCEL clears this field.
     */
    private var currentTouchView: View? = null

    /**
     * Main-thread handler shared by the repeat runnables and the delayed combo releases;
     * removeCallbacksAndMessages(null) drops every pending post, including pending combo releases.
     */
    var mHandler = Handler(Looper.getMainLooper())

    /**Button key events*/
    var onKeyEventCallback: ((type: Int, keyCode: Int, x: Float, y: Float) -> Unit)? = null

    /**
     * Sets the text on each child that is a JoyStickButtonView and whose tag carries key code 999;
     * all other children are left unchanged.
     */
    fun setSpeedView(text: String) {
        for (index in 0 until childCount) {
            val v = getChildAt(index)
            val vTag = v.tag as? GameKeyAdapterInfo
            if (vTag?.keyInfo?.code == 999 && v is JoyStickButtonView) {
                v.setText(text)
            }
        }
    }

    /**Initialize the joystick*/
    fun initJoystick(joystickView: JoystickView) {
        //Joystick key values
        val key = Pair("", 0)
        //Set the pointer and its size
        joystickView.enableCornerTouch(true)
        joystickView.enableShowPointer(true)
        // Sets the circle size to 50 dp, converted to pixels so it keeps the same physical size on
        // any screen density.
        joystickView.setCircleSize(SizeUtils.dp2px(50f))
        //Bind joystick key values
        joystickView.bindEventCode(key, key, key, key)
        //Joystick event callback
        joystickView.callBack = setCallBack@{ v, vibrate, fromUser, x, y ->
            LogUtils.dTag("test", "callBack x: $x  y: $y")
            if (vibrate) {
                gameVibrate(50)
            }
            // A callback without a coordinate still vibrates when asked to, but it forwards
            // nothing.
            if (x == null || y == null) {
                return@setCallBack
            }
            // Type 0 and key code 0 mark analog movement, so the receiver reads x and y instead of
            // a key.
            onKeyEventCallback?.invoke(0, 0, x, y)
        }
    }

    /**
     * The callback's first argument is the action from the direction view, passed on as the event
     * type. The view vibrates on every callback, even for area states that match no case below,
     * such as 0, which send no key.
     */
    fun initJoyStickDirectionKeyView(joyStickSideView: JoyStickDirectionKeyView) {
        //Joystick key values
        val keyUp = KeyEvent.KEYCODE_DPAD_UP
        val keyDown = KeyEvent.KEYCODE_DPAD_DOWN
        val keyLeft = KeyEvent.KEYCODE_DPAD_LEFT
        val keyRight = KeyEvent.KEYCODE_DPAD_RIGHT
        //Bind joystick key values
        joyStickSideView.bindEventCode(keyUp, keyLeft, keyDown, keyRight)
        //key events
        joyStickSideView.onRawAreaCallback = { v, areaState, motionEvent ->
            LogUtils.dTag("test", "initJoyStickDirectionKeyView: areaState: $areaState motionEvent: $motionEvent ")
            gameVibrate(50)
            // Area states are sums of single directions: 2 up, 4 right, 8 down, 16 left. For
            // example, 6 = 2 + 4 (up-right) sends KEYCODE_DPAD_UP_RIGHT and 24 = 8 + 16 (down-left)
            // sends KEYCODE_DPAD_DOWN_LEFT.
            when (areaState) {
                2 -> {
                    onKeyEventCallback?.invoke(motionEvent, keyUp, 0f, 0f)
                }

                4 -> {
                    onKeyEventCallback?.invoke(motionEvent, keyRight, 0f, 0f)
                }

                6 -> {
                    onKeyEventCallback?.invoke(motionEvent, KeyEvent.KEYCODE_DPAD_UP_RIGHT, 0f, 0f)
                }

                8 -> {
                    onKeyEventCallback?.invoke(motionEvent, keyDown, 0f, 0f)
                }

                12 -> {
                    onKeyEventCallback?.invoke(motionEvent, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT, 0f, 0f)
                }

                16 -> {
                    onKeyEventCallback?.invoke(motionEvent, keyLeft, 0f, 0f)
                }

                18 -> {
                    onKeyEventCallback?.invoke(motionEvent, KeyEvent.KEYCODE_DPAD_UP_LEFT, 0f, 0f)
                }

                24 -> {
                    onKeyEventCallback?.invoke(motionEvent, KeyEvent.KEYCODE_DPAD_DOWN_LEFT, 0f, 0f)
                }

            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    val mTouchListener = View.OnTouchListener { v, event ->
        if (currentTouchView != null && currentTouchView != v) {
            return@OnTouchListener true
        }
        // The tag is stored as a nullable Int, so it is converted to a string here and parsed back
        // to a key code.
        val keyCode = (v.getTag(tagKey).toString()).toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                currentTouchView = v
                v.isPressed = true
                gameVibrate(50)
                val info = v.info()
                val isContinuousSend = info?.keyInfo?.isContinuousSend == true
                // A continuous-send button fires a down/up pair at once and keeps repeating every
                // AUTO_KEY_INTERVAL until the view is no longer pressed.
                if (isContinuousSend) {
                    // Repeats a down/up pair while the button stays pressed
                    val runnable = object : Runnable {
                        override fun run() {
                            onKeyEventCallback?.invoke(MotionEvent.ACTION_DOWN, keyCode, 0f, 0f)
                            onKeyEventCallback?.invoke(MotionEvent.ACTION_UP, keyCode, 0f, 0f)
                            // ACTION_UP sets isPressed to false, so the next run sends its pair
                            // and then stops the loop by clearing the handler.
                            if (v.isPressed) {
                                mHandler.postDelayed(this, AUTO_KEY_INTERVAL)
                            } else {
                                mHandler.removeCallbacksAndMessages(null)
                            }
                        }
                    }
                    mHandler.post(runnable)
                } else if (info?.isCombo == true) {
                    // All enabled combo entries that have a code send their down events together,
                    // and each one's up event follows 20 ms later. Disabled entries and entries
                    // with a null code are skipped.
                    info.keyInfo?.combo?.forEach { comboInfo ->
                        Log.d("test", " send combo: ${comboInfo.toJson()}")
                        if (comboInfo.isEnable) {
                            val code = comboInfo.code ?: return@forEach
                            onKeyEventCallback?.invoke(MotionEvent.ACTION_DOWN, code, 0f, 0f)
                            mHandler.postDelayed({
                                onKeyEventCallback?.invoke(MotionEvent.ACTION_UP, code, 0f, 0f)
                            }, 20)
                        }
                    }
                } else {
                    // Here event.action is ACTION_DOWN, so a plain button sends a single press.
                    onKeyEventCallback?.invoke(event.action, keyCode, 0f, 0f)
                }
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                currentTouchView = null
                v.isPressed = false
                // Codes of 995 and above get no up event; for example, the 999 button that
                // setSpeedView labels sends only a down. Continuous and combo buttons with lower
                // codes still get this extra up.
                if (keyCode < 995) {
                    onKeyEventCallback?.invoke(MotionEvent.ACTION_UP, keyCode, 0f, 0f)
                }
            }

        }
        true
    }

    fun gameVibrate(time: Int) {
        // The setting defaults to true, so the device vibrates unless the user has turned it off.
        if (!MmkvUtil.decodeBoolean(Constants.VIBRATE_ENABLE, true)) return
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Cancels any vibration already running, so quick taps restart the buzz instead of
        // stacking.
        vibrator.cancel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0以上
            vibrator.vibrate(VibrationEffect.createOneShot(time.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(time.toLong())
        }
    }

    override fun loadData(list: List<GameKeyAdapterInfo>) {
        // Clears the existing children first, so reloading the data does not duplicate the
        // controls.
        removeAllViews()
        super.loadData(list)
    }

    override fun bindListener(v: View) {
        val keyAdapterInfo = v.info()
        when (v) {
            is JoyStickDirectionKeyView -> {
                initJoyStickDirectionKeyView(v)
            }

            is JoystickView -> {
                initJoystick(v)
            }

            is JoyStickButtonView -> {
                // The stored code may be null when the info or its keyInfo is missing.
                v.setTag(tagKey, keyAdapterInfo?.keyInfo?.code)
                v.setOnTouchListener(mTouchListener)
            }
        }

        // The alpha from the data is applied to every bound view of any type; a null alpha leaves
        // the view as it is.
        keyAdapterInfo?.alpha?.let { v.alpha = it }
    }
}
