/*
 * Builds a layer of on-screen game controls from a list of GameKeyAdapterInfo entries and places
 * them over this container. loadData filters the entries, creates one button, round joystick or
 * direction pad view per entry, lets the subclass attach listeners through bindListener, and adds
 * each view with layout params sized from the entry. refreshChildLocation then waits until the
 * container has a non-zero size, and setChildViewLocation positions every child from its entry.
 * Each child carries its GameKeyAdapterInfo as its tag, and positioning, visibility, update and
 * alpha code all read it back from there.
 */
package com.calsara.games.jostick

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.calsara.games.entity.DaoMmkv
import com.calsara.games.entity.GameKeyAdapterConfig
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara.games.util.dp
import com.calsara.games.util.toAxisPx
import com.calsara.games.util.visible

/**
 * 游戏模拟按键容器，支持布局编辑模式
 */
abstract class BaseGameControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), TouchCallbackFrameLayout.AlphaCallback {

    companion object {
          private const val ENABLE_SCREEN_STICK = 1
          private const val ENABLE_MOUSE_TOUCH_BUTTON = 2
          private const val ENABLE_MOUSE_TOUCH = 3
          private const val HAS_HIDE_SWITCH = 4
          private const val VISIBLE_STATE = 5
          private const val HAS_MULTI_CONTROLLER = 6
          private const val LEFT_TOUCH_MOUSE_MODE = 7
    }
//    接受外界参数
    var defAlpha = 1f // 未覆盖时默认透明度
    var initLocationSuccess = false
    var screenStick = false
    var enableMousePad = false
    var enableMouseTouch = false
    var hideMouseArrow = false
    var enableMouseLock = false
    var enableMouseTouchButton = false
    var hasHideSwitch = false
    var visibleState = false
    var keyInfo:List<GameKeyAdapterInfo>? =null
    var hasMultiController = false
    var hideSwitchState = false
    var inEditMode = false

    /**
     * Returns null for views whose tag is not a GameKeyAdapterInfo, so callers can skip such
     * views.
     */
    fun View.info(): GameKeyAdapterInfo? {
        return tag as? GameKeyAdapterInfo
    }

    /**
     * Existing children are not removed here, so each call appends views for the given list.
     */
    open fun loadData(list: List<GameKeyAdapterInfo>) {
        keyInfo = list
        list.forEachIndexed { index, info ->
            //非编辑模式下 不显示隐藏的按键
            if (!inEditMode && info.keyInfo?.isHide == true) return@forEachIndexed
            //非编辑模式下 未开启圆摇杆时不显示
            if (!inEditMode && info.keyType == 1 && !info.enableJoyStick) return@forEachIndexed
            //非编辑模式下 未开启方向键时不显示
            if (!inEditMode && info.keyType == 5 && !info.enableDirectionStick) return@forEachIndexed
            // This runs after the visibility filters; key types that generateView does not handle
            // give null and are skipped.
            val childView = info.generateView(context) ?: return@forEachIndexed
            bindListener(childView)
            // The id is built from the index in the full list, so filtered entries still use up an
            // index: the entry at index 3 gets generateId(3) even if earlier entries were skipped.
            if (info.keyInfo?.id.isNullOrEmpty()) info.keyInfo?.generateId(index)
            // Joysticks and direction pads are square, sized from keyInfo.size in dp or from the
            // third default size. Buttons wrap their content width and use that size only as
            // height.
            val lp = when (info.keyType) {
                //圆摇杆
                1 -> {
                    val size = (info.keyInfo?.size ?: GameKeyAdapterConfig.JOYSTICK_SIZE[2]).dp()
                    LayoutParams(size, size)
                }
                //方向键摇杆
                2, 5 -> {
                    val size = (info.keyInfo?.size ?: GameKeyAdapterConfig.DIRECTION_SIZE[2]).dp()
                    LayoutParams(size, size)
                }
                else -> LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    (info.keyInfo?.size ?: GameKeyAdapterConfig.BUTTON_SIZE[2]).dp()
                )
            }
            //水平居中区域
            if (info.area == 1) {
                // Area 1 gets its horizontal centering from gravity alone, and
                // setChildViewLocation later sets only its y.
                lp.gravity = Gravity.CENTER_HORIZONTAL
            }
            addView(childView, lp)
        }
        refreshChildLocation()
    }
    /**
     * Called for each created view before the view is added to this container.
     */
    abstract fun bindListener(childView:View)

    //当透明度发生变化回调
    override fun onUpdateAlpha(alpha: Float, fromUser: Boolean) {
        // When fromUser is true, the new alpha overwrites every child's stored alpha. Otherwise
        // each child returns to its own stored alpha. Example: a child stores 0.5 and the new
        // alpha is 0.8; with fromUser it shows 0.8 and its info becomes 0.8, without fromUser it
        // stays at 0.5.
        defAlpha = alpha
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val info = c.tag as? GameKeyAdapterInfo
            //读取其配置的透明度
            val cAlpha = info?.alpha ?: alpha
            //如果外界不强制统一默认使用私有的默认透明度
            c.alpha = if (fromUser) {
                info?.alpha = alpha
                alpha
            } else {
                cAlpha
            }

        }
    }

    fun refreshChildLocation(){
        // Positions are derived from the container size, which is zero before the first layout, so
        // in that case positioning is deferred to a global layout callback.
        if (width != 0 && height != 0) {
            this.setChildViewLocation()
        }else{
            var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
            onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself first so that positioning runs only once. The
                // nullable var lets the lambda refer to its own listener.
                viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
                this.setChildViewLocation()
            }
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    fun setChildViewLocation() {
        // Positioning runs in a later main-thread message. initLocationSuccess is set at the start
        // of that message, before any child is placed.
        post {
            //初始化位置都成功了
            initLocationSuccess = true
            //循环设置其位置
            for (i in 0 until childCount) {
                val childView = getChildAt(i)
                // Children without an entry in their tag, and entries with an area other than 0, 1
                // or 2, keep their layout position.
                val info = childView.tag as? GameKeyAdapterInfo ?: continue
                when (info.area) {
                    //按左上角坐标定位
                    0 -> {
                        // Both axes are converted with the container height as reference, so x and
                        // y use the same unit.
                        childView.x = info.xAxis.toAxisPx(height)
                        childView.y = info.yAxis.toAxisPx(height)
                    }
                    //水平居中，仅定位纵向
                    1 -> {
                        childView.y = info.yAxis.toAxisPx(height)
                    }
                    //横向按距右侧的距离定位
                    2 -> {
                        childView.y = info.yAxis.toAxisPx(height)
                        // For area 2, xAxis is the distance from the right edge to the child's
                        // right side. Example: width 2000, offset 100 px and measuredWidth 150
                        // give x = 1750.
                        childView.x =
                            width - info.xAxis.toAxisPx(height) - childView.measuredWidth
                    }
                }
            }

            afterControllerViewLoaded()
        }
    }

    /**
     * 子视图位置初始化完成
     */
    open fun afterControllerViewLoaded() {
        // Shows or hides joysticks and direction pads by their enable flags. Other child types are
        // left as they are.
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c is JoystickView) {
                val info = c.info()
                if (info != null) c.visible(info.enableJoyStick)
            }
            if (c is JoyStickDirectionKeyView) {
                val info = c.info()
                if (info != null) c.visible(info.enableDirectionStick)
            }
        }
    }

    /**
     * The default alpha comes from the stored transparency percentage; for example, 60 becomes
     * 0.6. Types 0, 4, 13 and 14 are buttons, 1 is a round joystick, 2 and 5 are direction pads,
     * and any other type gives null.
     */
    fun GameKeyAdapterInfo.generateView(
        context: Context,
        defAlpha:Float = DaoMmkv.getGameMenuKeysTransparent() / 100f
    ): View? {
        return when (keyType) {
            //按键
            0, 4, 13, 14 -> JoyStickButtonView(context).update(
                this,
                defAlpha
            )
            //圆摇杆
            1 -> JoystickView(context).update(this,defAlpha)
            //四方向键摇杆
            2, 5 -> JoyStickDirectionKeyView(context).update(
                this,
                defAlpha
            )

            else -> null
        }
    }

    /**
     * Uses the defAlpha field rather than the stored percentage. Each cast assumes that the view
     * was created for the same keyType it has now.
     */
    fun View.updateView() {
        val info = info() ?: return
        //更新View 数据
        when (info.keyType) {
            //按键
            0, 4, 13, 14 -> (this as JoyStickButtonView).update(
                info,
                defAlpha
            )
            //圆摇杆
            1 -> (this as JoystickView).update(
                info,
                defAlpha
            )
            //四方向键摇杆
            2, 5 -> (this as JoyStickDirectionKeyView).update(
                info,
                defAlpha
            )
        }
    }

    fun JoyStickDirectionKeyView.update(
        info: GameKeyAdapterInfo,
        defAlpha: Float
    ):JoyStickDirectionKeyView {
        //更新四方向键的值
        val keyCode1 = info.keyInfo?.directionKeyList?.get(0)?.code ?: KeyEvent.KEYCODE_DPAD_UP
        // Indices 0 to 3 of directionKeyList map to up, left, down and right, matching the D-pad
        // fallback codes used when an entry or its code is missing.
        val keyCode2 = info.keyInfo?.directionKeyList?.get(1)?.code ?: KeyEvent.KEYCODE_DPAD_LEFT
        val keyCode3 = info.keyInfo?.directionKeyList?.get(2)?.code ?: KeyEvent.KEYCODE_DPAD_DOWN
        val keyCode4 = info.keyInfo?.directionKeyList?.get(3)?.code ?: KeyEvent.KEYCODE_DPAD_RIGHT
        bindEventCode(keyCode1, keyCode2, keyCode3, keyCode4)
        // The hide mark is applied only in edit mode; outside edit mode, loadData never creates
        // hidden keys.
        if (inEditMode) setHide(info.keyInfo?.isHide ?: false)
        //设置透明度
        alpha = info.alpha ?: defAlpha
        // The tag links the view to its entry for info(), positioning and alpha updates.
        tag = info
        needCorner = info.enableCornerTouch ?: false

        return this
    }

    fun JoyStickButtonView.update(info: GameKeyAdapterInfo, defAlpha: Float):JoyStickButtonView {
        //设置文字大小
        val textSize = info.keyInfo?.textSize ?: 14
        // Falls back to text size 14, empty text, icon mode 1 and no rotation when keyInfo lacks
        // these values.
        setTextSize(textSize.toFloat())
        val word = info.keyInfo?.word ?: ""
        setText(word)
        //设置图标
        setIconMode(info.keyInfo?.icon ?: 1)
        //旋转角度
        val rotation = info.keyInfo?.rotation ?: 0
        setRotation(rotation.toFloat())
        //设置是否隐藏编辑
        if (inEditMode) setHide(info.keyInfo?.isHide ?: false)
        //连点按键 根据连点开关显示
        if (info.isCombo) {
            // Combo buttons follow the combo switch. Visibility of non-combo buttons is not
            // changed here.
            visible(info.enableCombo)
        }
        tag = info
        //设置透明度
        alpha = info.alpha ?: defAlpha
        return this
    }

    fun JoystickView.update(info: GameKeyAdapterInfo, defAlpha: Float):JoystickView {
        enableShowPointer(info.keyInfo?.showPointer ?: false)
        enableCornerTouch(info.enableCornerTouch ?: false)
        // The circle size defaults to 54 dp when keyInfo has none.
        val circleSize = (info.keyInfo?.circleSize ?: 54).dp()
        setCircleSize(circleSize)
        //单按键
        setCircleText(info.keyInfo?.word ?: "")
        // Direction bindings are set only when the direction stick is enabled. A missing word
        // falls back to "" and a missing code falls back to 131.
        if (info.enableDirectionStick) {
            bindEventCode(
                Pair(
                    info.keyInfo?.directionKeyList?.get(0)?.word ?: "",
                    info.keyInfo?.directionKeyList?.get(0)?.code ?: 131
                ),
                Pair(
                    info.keyInfo?.directionKeyList?.get(1)?.word ?: "",
                    info.keyInfo?.directionKeyList?.get(1)?.code ?: 131
                ),
                Pair(
                    info.keyInfo?.directionKeyList?.get(2)?.word ?: "",
                    info.keyInfo?.directionKeyList?.get(2)?.code ?: 131
                ),
                Pair(
                    info.keyInfo?.directionKeyList?.get(3)?.word ?: "",
                    info.keyInfo?.directionKeyList?.get(3)?.code ?: 131
                ),
            )
        }
        //是否隐藏
        if (inEditMode) setHide(info.keyInfo?.isHide ?: false)
        alpha = info.alpha ?: defAlpha
        tag = info
        return this
    }
}
