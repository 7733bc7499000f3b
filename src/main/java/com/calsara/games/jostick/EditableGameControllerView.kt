/*
 * Runs an edit-mode controller overlay in which the user drags, resizes, fades, hides and aligns
 * on-screen key views, then saves, goes back or restores defaults. The constructor builds two
 * hidden panels, the edit popup and four corner markers, and creates one shared touch listener
 * that bindListener attaches to key children. Touching a key makes it the current choice, which
 * the alpha, size and switch controls then act on; with no choice, alpha and size changes apply to
 * every key child. On release, checkArea picks a screen half and checkAutoAlign snaps and clamps
 * the key, writing its position into the GameKeyAdapterInfo kept in the key's tag.
 */
package com.calsara.games.jostick

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.kyleduo.switchbutton.SwitchButton
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara.games.util.dp
import com.calsara.games.util.inVisible
import com.calsara.games.util.readStringFromAssets
import com.calsara.games.util.sh
import com.calsara.games.util.sw
import com.calsara.games.util.toAxisRatio
import com.calsara.games.util.toJson
import com.calsara.games.util.visible
import com.calsara2.dbzsbu.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * desc: 游戏手柄控制View
 */

@SuppressLint("ResourceType")
class EditableGameControllerView : BaseGameControllerView, GroupKeyView.EditCallback {
    /**
     * Set to true once the restore-default button has run.
     */
    private var isEdited = false //是否点击过恢复默认
    /**
     * Holds the list most recently passed to loadData.
     */
    private var gameKeyAdapterInfos: List<GameKeyAdapterInfo>? = null

    /**
     * Combo-key panel, created hidden in the constructor; loadData removes it and adds it back as
     * a child after the keys, so it stays above them.
     */
    private lateinit var groupKeyView: GroupKeyView

    //两个摇杆选项
    private lateinit var joyStickChooseView: JoyStickChooseView
    private lateinit var cl_cross_rocker: ConstraintLayout
    private lateinit var cl_classic_rocker: ConstraintLayout
    private lateinit var iv_rocker_close: ImageView
    private lateinit var iv_cross_rocker: ImageView
    private lateinit var tv_cross_rocker: TextView
    private lateinit var iv_classic_rocker: ImageView
    private lateinit var tv_classic_rocker: TextView

    //下拉按钮
    private lateinit var cl_joy_stick_edit_popup: ConstraintLayout
    private lateinit var btn_popup_arrow: ImageView
    private lateinit var cl_popup_arrow: ConstraintLayout
    private lateinit var btn_key_alpha_minus: Button
    private lateinit var btn_key_alpha_add: Button
    private lateinit var btn_key_size_minus: Button
    private lateinit var btn_key_size_add: Button
    private lateinit var btn_edit_key_joy_stick: Button
    private lateinit var sb_key_hide: SwitchButton
    private lateinit var sb_key_combo: SwitchButton

    /**
     * Corner markers drawn around the chosen key. The constructor inserts them at child index 0,
     * so they take the first lineCount child slots, and checkAutoAlign skips those slots.
     */
    private val mLeftTopView: View
    private val mRightTopView: View
    private val mLeftBottomView: View
    private val mRightBottomView: View

    /**
     * Shared drag handler for key children. Only one view is handled per gesture, and events with
     * several pointers are consumed without effect.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val commonTouchListener: OnTouchListener
    /**
     * View being dragged. It is set on DOWN and cleared on UP or CANCEL, and while it is set,
     * events for other views are swallowed.
     */
    private var currentTouchView: View? = null //当前操作view
    /**
     * Target of the alpha, size, hide and combo controls. It survives the end of a drag and is
     * cleared by a DOWN on the container background or by exitResetStatus.
     */
    private var currentChooseView: View? = null

    val lineCount = 4

    /**
     * Half the screen width from sw(), taken once at construction; checkArea compares a key's
     * centre with it.
     */
    private val mCenterBaseLine = sw() / 2f
    /**
     * Distance in pixels within which checkAutoAlign snaps an edge onto another child's edge.
     */
    private val mAlignThreshold = 5.dp()

    var enableAutoAlign = true

    /**
     * Time of the last DOWN, zeroed once the gesture turns into a drag or ends.
     */
    private var mLastDownTime = 0L
    /**
     * Latches true once the finger passes the slop, so that later small moves in the same gesture
     * still drag the view.
     */
    private var mMove = false
    /**
     * System touch slop in pixels, read in the constructor.
     */
    private var mSlop: Int = 0
    /**
     * DOWN position in raw screen coordinates, used for the slop test; moveX and moveY hold the
     * last handled position, so each move applies only the delta since then.
     */
    private var downX = 0F
    private var downY = 0F
    private var moveX = 0F
    private var moveY = 0F


    var editCallback: EditCallback? = null

    /**
     * Always "iso" here, which selects the PSP asset file for defaults and the branch that calls
     * inVisible on the joystick-mode button.
     */
    val gameType = "iso"

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)


    @SuppressLint("ClickableViewAccessibility")
    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        mSlop = ViewConfiguration.get(context).scaledTouchSlop
        inEditMode = true
        // The close icon and the background of each panel both reset the edit state before hiding
        // the panel; the safe calls skip layouts that lack an id.
        groupKeyView = GroupKeyView(context)
        groupKeyView.visible(false)
        groupKeyView.editCallback = this
        groupKeyView.findViewById<ImageView>(R.id.iv_group_key_close)?.setOnClickListener {
            exitResetStatus()
            groupKeyView.visible(false)
        }
        groupKeyView.findViewById<View>(R.id.view_bg_group_key)?.setOnClickListener {
            exitResetStatus()
            groupKeyView.visible(false)
        }
        joyStickChooseView = JoyStickChooseView(context)
        joyStickChooseView.visible(false)
        // References to the mode tiles in the joystick chooser, which setRockerMode recolours.
        cl_cross_rocker = joyStickChooseView.findViewById(R.id.cl_cross_rocker)
        cl_classic_rocker = joyStickChooseView.findViewById(R.id.cl_classic_rocker)
        iv_rocker_close = joyStickChooseView.findViewById(R.id.iv_rocker_close)
        iv_cross_rocker = joyStickChooseView.findViewById(R.id.iv_cross_rocker)
        tv_cross_rocker = joyStickChooseView.findViewById(R.id.tv_cross_rocker)
        iv_classic_rocker = joyStickChooseView.findViewById(R.id.iv_classic_rocker)
        tv_classic_rocker = joyStickChooseView.findViewById(R.id.tv_classic_rocker)
        joyStickChooseView.findViewById<View>(R.id.view_bg_joy_stick_setting).setOnClickListener {
            exitResetStatus()
            joyStickChooseView.visible(false)
        }
        joyStickChooseView.findViewById<ImageView>(R.id.iv_rocker_close)?.setOnClickListener {
            exitResetStatus()
            joyStickChooseView.visible(false)
        }
        // The cross tile selects direction keys and the classic tile selects the joystick;
        // updateJoyStickMode then refreshes the tiles.
        joyStickChooseView.findViewById<ConstraintLayout>(R.id.cl_cross_rocker)?.setOnClickListener {
            updateJoyStickMode(true)
        }
        joyStickChooseView.findViewById<ConstraintLayout>(R.id.cl_classic_rocker)?.setOnClickListener {
            updateJoyStickMode(false)
        }
        // With this view as root, View.inflate attaches the layout as a child and returns this
        // view, so findViewById searches the whole controller.
        val tipView = View.inflate(context, R.layout.layout_joy_stick_edit_tips, this)
        tipView.findViewById<ImageView>(R.id.iv_close_tips).setOnClickListener {
            tipView.findViewById<View>(R.id.cl_joy_stick_edit_tips).visible(false)
        }

        // The popup layout is attached the same way; its buttons drive every edit action below.
        val pv = View.inflate(context, R.layout.layout_joy_stick_edit_popup, this)
        cl_joy_stick_edit_popup = pv.findViewById(R.id.cl_joy_stick_edit_popup)
        btn_popup_arrow = pv.findViewById(R.id.btn_popup_arrow)
        cl_popup_arrow = pv.findViewById(R.id.cl_popup_arrow)
        btn_key_alpha_minus = pv.findViewById(R.id.btn_key_alpha_minus)
        btn_key_alpha_add = pv.findViewById(R.id.btn_key_alpha_add)
        btn_key_size_minus = pv.findViewById(R.id.btn_key_size_minus)
        btn_key_size_add = pv.findViewById(R.id.btn_key_size_add)
        btn_edit_key_joy_stick = pv.findViewById(R.id.btn_edit_key_joy_stick)


        /**
         * 点击保存,退出摇杆编辑页面，保存数据为最新数据
         */
        pv.findViewById<Button>(R.id.btn_edit_key_save).setOnClickListener {
            // Saving only resets the UI and notifies the callback, because edits have already been
            // written into each key's tag info.
            exitResetStatus()
            editCallback?.onSaveClick()
        }
        if (gameType == "iso") {
            btn_edit_key_joy_stick.inVisible(false)
        }
        /**
         * 点击返回,回传当前按键数据列表
         */
        pv.findViewById<Button>(R.id.btn_edit_key_back).setOnClickListener {
            // Collects the tag info of every key child, in child order.
            val keyInfoList = mutableListOf<GameKeyAdapterInfo>()
            for (index in 0 until childCount) {
                val v = getChildAt(index)
                val info = v.tag
                if (info is GameKeyAdapterInfo) {
                    keyInfoList.add(info)
                }
            }
            editCallback?.onBackClick(keyInfoList)
        }
        /**
         * 点击恢复默认,加载遥感默认值
         */
        pv.findViewById<Button>(R.id.btn_edit_key_default).setOnClickListener {
            /**
             * 从 assets 读取 json 文件
             */
            val fileName = if (gameType == "iso") {
                "psp_game_key_info.json"
            } else {
                "game_key_info.json"
            }
            // A missing asset becomes an empty string. If parsing throws, data is null and
            // loadData is skipped, but the markers and selection are still reset and isEdited is
            // still set.
            val json = context.readStringFromAssets(fileName) ?: ""
            val data = try {
                Gson().fromJson<List<GameKeyAdapterInfo>?>(
                    json,
                    object : TypeToken<List<GameKeyAdapterInfo>>() {}.type
                )
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            } catch (e: JsonIOException) {
                e.printStackTrace()
                null
            }
            data?.let { loadData(it) }
            indicatorViewVisible(false)
            exitResetStatus()
            isEdited = true
        }
        pv.findViewById<Button>(R.id.btn_edit_group_key).setOnClickListener {
            // Opening the group panel collapses the popup; an arrow rotation of 180 stands for
            // collapsed throughout this class.
            groupKeyView.visible(true)
            cl_joy_stick_edit_popup.visible(false)
            btn_popup_arrow.rotation = 180f
        }
        //透明度减-
        btn_key_alpha_minus.setOnClickListener {
            adjustKeyAlpha(true)
        }
        //透明度加+
        btn_key_alpha_add.setOnClickListener {
            adjustKeyAlpha(false)
        }
        //大小减-
        btn_key_size_minus.setOnClickListener {
            adjustKeySize(true)
        }
        //大小加+
        btn_key_size_add.setOnClickListener {
            adjustKeySize(false)
        }
        //箭头按钮 && 箭头点击
        cl_popup_arrow.setOnClickListener {
            // The arrow's rotation serves as the popup's open or closed state: 180 means
            // collapsed, 0 means expanded.
            if (btn_popup_arrow.rotation == 180f) {
                cl_joy_stick_edit_popup.visible(true)
                btn_popup_arrow.rotation = 0f
            } else {
                cl_joy_stick_edit_popup.visible(false)
                btn_popup_arrow.rotation = 180f
            }
        }
        btn_edit_key_joy_stick.setOnClickListener {
            exitResetStatus()
            joyStickChooseView.visible(true)
            cl_joy_stick_edit_popup.visible(false)
            btn_popup_arrow.rotation = 180f
        }

        //是否隐藏
        sb_key_hide = pv.findViewById(R.id.sb_key_hide)
        // Writes the hide flag into the chosen key's info and redraws the key. With no key chosen,
        // nothing changes.
        sb_key_hide.setOnCheckedChangeListener { _, isChecked ->
            currentChooseView?.info()?.keyInfo?.isHide = isChecked
            currentChooseView?.updateView()
        }
        //是否连发
        sb_key_combo = pv.findViewById(R.id.sb_key_combo)
        // Writes the continuous-send flag into the chosen key's info. The key is not redrawn.
        sb_key_combo.setOnCheckedChangeListener { _, isChecked ->
            currentChooseView?.info()?.keyInfo?.isContinuousSend = isChecked
        }

        // The same image rotated -90, 0, 180 and 90 degrees gives the four corner markers.
        mLeftTopView = generateSubView(context, -90f)
        mRightTopView = generateSubView(context, 0f)
        mLeftBottomView = generateSubView(context, 180f)
        mRightBottomView = generateSubView(context, 90f)
        // Each marker is a 10dp square; updateSubLine uses the marker's width for both offsets
        // because the markers are square.
        addView(mLeftTopView, 0, FrameLayout.LayoutParams(10.dp(), 10.dp()))
        addView(mRightTopView, 0, FrameLayout.LayoutParams(10.dp(), 10.dp()))
        addView(mRightBottomView, 0, FrameLayout.LayoutParams(10.dp(), 10.dp()))
        addView(mLeftBottomView, 0, FrameLayout.LayoutParams(10.dp(), 10.dp()))
        indicatorViewVisible(false)

        commonTouchListener = OnTouchListener { v, event ->
            if (currentTouchView != null && currentTouchView != v) return@OnTouchListener true
            if (event.pointerCount > 1) return@OnTouchListener true
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // DOWN selects the view, shows the markers and syncs the alpha buttons and
                    // both switches with its info. A switch the key does not allow is disabled and
                    // keeps its previous checked state.
                    currentTouchView = v
                    currentChooseView = v
                    indicatorViewVisible(true)
                    val info = v.info()
                    // A key without an alpha counts as fully opaque, which disables the alpha
                    // increase button.
                    val alpha = info?.alpha ?: 1F
                    setAlphaButtonEnable(alpha)
                    if (info?.enableHide == true) {
                        sb_key_hide.isEnabled = true
                        sb_key_hide.isChecked = info.keyInfo?.isHide ?: false
                    } else {
                        sb_key_hide.isEnabled = false
                    }
                    if (info?.enableContinuousSend == true) {
                        sb_key_combo.isEnabled = true
                        sb_key_combo.isChecked = info.keyInfo?.isContinuousSend ?: false
                    } else {
                        sb_key_combo.isEnabled = false
                    }

                    // Raw screen coordinates are used because the view moves under the finger, and
                    // coordinates local to the view would shift with it.
                    downX = event.rawX
                    downY = event.rawY
                    moveX = downX
                    moveY = downY
                    mMove = false
                    mLastDownTime = System.currentTimeMillis()
                    updateSubLine(v)
                }
                MotionEvent.ACTION_MOVE -> {
                    // The test measures from the DOWN point. For example, with a slop of 8px, a
                    // 10px move in x starts the drag.
                    val isMove =
                        abs(downX - event.rawX) > mSlop || abs(downY - event.rawY) > mSlop
                    if (isMove) {
                        mLastDownTime = 0L
                        mMove = true
                    }
                    if (mMove) {
                        // Applies only the change since the last move. For example, if the
                        // previous raw x was 100 and the current one is 112, the view moves 12px
                        // right.
                        v.x = v.x + (event.rawX - moveX)
                        v.y = v.y + (event.rawY - moveY)
                        updateSubLine(v)
                        moveX = event.rawX
                        moveY = event.rawY
                    }
                }
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_UP -> {
                    // Every release, a tap included, re-runs checkArea and then checkAutoAlign.
                    // This order matters because checkAutoAlign reads the area to choose the edge
                    // that xAxis is measured from.
                    currentTouchView = null
                    checkArea(v)
                    checkAutoAlign(v)
                    mLastDownTime = 0L
                }
            }
            // Returning true consumes each event, so the container's onTouchEvent never sees
            // touches that start on a key.
            true
        }
    }

    //透明度调整(isDecrease 为 true 时减小)
    fun adjustKeyAlpha(isDecrease: Boolean) {
        // The step is 0.2 and the result is clamped to the range 0.3 to 1.0.
        val minus = if (isDecrease) -0.2f else 0.2f
        val limitMinAlpha: Float = 0.3f
        val limitMaxAlpha: Float = 1.0f

        val limitAlpha = if (isDecrease) limitMinAlpha else limitMaxAlpha

        // Acts on the chosen view, or on every child when none is chosen; the type check below
        // skips children that are not keys.
        val views = mutableListOf<View>()
        if (null != currentChooseView) {
            views.add(currentChooseView!!)
        } else {
            for (index in 0 until childCount) {
                val v = getChildAt(index)
                views.add(v)
            }
        }
        //取大或者取小
        var maxOrMinAlpha = -1F
        views.forEach { v ->
            if ((v is JoyStickDirectionKeyView) || (v is JoystickView) || (v is JoyStickButtonView)) {
                val info = v.info()
                info?.let {
                    val alpha = it.alpha ?: 1f
                    // Only keys not yet at the limit change. For example, decreasing from 0.4
                    // gives 0.2, which is clamped to 0.3.
                    if ((isDecrease && alpha > limitAlpha) || (!isDecrease && alpha < limitAlpha)) {
                        val tempAlpha = alpha + minus
                        val targetAlpha = tempAlpha.coerceIn(limitMinAlpha, limitMaxAlpha)
                        it.alpha = targetAlpha
                        v.updateView()
                        // Tracks the unclamped result, keeping the highest when decreasing and the
                        // lowest when increasing, with -1 meaning that nothing changed. For
                        // example, a decrease from 0.4 records 0.2, which is below 0.3 and
                        // disables the minus button.
                        if (maxOrMinAlpha == -1F) {
                            maxOrMinAlpha = tempAlpha
                        } else {
                            maxOrMinAlpha = if (isDecrease) max(maxOrMinAlpha, tempAlpha) else min(maxOrMinAlpha, tempAlpha)
                        }
                    }
                }

            }
        }
        // When no key could change, every key is at the limit: a value past it disables that button.
        setAlphaButtonEnable(if (maxOrMinAlpha == -1F) limitAlpha + minus else maxOrMinAlpha)
    }


    //大小调整(isDecrease 为 true 时减小)
    fun adjustKeySize(isDecrease: Boolean) {
        // The step is 10 size units; sizes are turned into pixels through dp().
        val minus = if (isDecrease) -10 else 10

        val views = mutableListOf<View>()
        if (null != currentChooseView) {
            views.add(currentChooseView!!)
        } else {
            for (index in 0 until childCount) {
                val v = getChildAt(index)
                views.add(v)
            }
        }
        views.forEach { v ->
            if ((v is JoyStickDirectionKeyView) || (v is JoystickView) || (v is JoyStickButtonView)) {
                val info = v.info()
                info?.let {
                    // A missing size counts as 0. Such a key can still grow in steps of 10 but
                    // never shrinks, because 0 is below every minimum.
                    var size = it.keyInfo?.size ?: 0
                    // The direction pad and the joystick share a range of 110 to 200. A button's
                    // range depends on its key code.
                    var limitMinSize = if ((v is JoyStickDirectionKeyView) || (v is JoystickView)) {
                        110
                    } else {
                        when (it.keyInfo?.code ?: 0) {
                            999, 108, 109 -> {
                                20
                            }
                            102, 103 -> {
                                40
                            }
                            else -> {
                                50
                            }
                        }
                    }
                    var limitMaxSize = if ((v is JoyStickDirectionKeyView) || (v is JoystickView)) {
                        200
                    } else {
                        when (it.keyInfo?.code ?: 0) {
                            999, 108, 109 -> {
                                40
                            }
                            102, 103 -> {
                                60
                            }
                            else -> {
                                80
                            }
                        }
                    }
                    val limitMinOrMaxSize = if (isDecrease) {
                        limitMinSize
                    } else {
                        limitMaxSize
                    }
                    // The limit is tested before the step is added. For example, a button of size
                    // 75 with a maximum of 80 grows to 85.
                    if ((isDecrease && size > limitMinOrMaxSize) || (!isDecrease && size < limitMinOrMaxSize)) {
                        size += minus
                        it.keyInfo?.size = size
                        // The direction pad and the joystick stay square; buttons get a fixed
                        // height and wrap their width.
                        val width =
                            if ((v is JoyStickDirectionKeyView) || (v is JoystickView)) size.dp()
                            else ViewGroup.LayoutParams.WRAP_CONTENT
                        val newLayoutParams = FrameLayout.LayoutParams(width, size.dp())
                        v.layoutParams = newLayoutParams
                        // Moving 5dp for each 10dp change in size keeps a square view's centre in
                        // place.
                        v.x = v.x + (if (isDecrease) 5 else -5).dp()
                        v.y = v.y + (if (isDecrease) 5 else -5).dp()
                    }
                }
            }
        }
        setChildViewLocation()
    }

    //加载两个摇杆模式
    fun setRockerMode() {
        // Shows either the joystick or the direction keys, based only on the joystick's
        // enableJoyStick flag; if there is no joystick, the direction keys are shown.
        val joyStickView = getJoyStickView()
        val joyStickDirectionView = getJoyStickDirectionKeyView()

        val enableJoyStick = if (joyStickView != null) {
            joyStickView.info()?.enableJoyStick ?: false
        } else {
            false
        }
        joyStickView?.visible(enableJoyStick)
        joyStickDirectionView?.visible(!enableJoyStick)

        // The active mode's tile gets white text, the "_click" icon and the green background, and
        // the other tile gets the 9b colour, the plain icon and the gray background. The cross
        // tile stands for direction keys and the classic tile for the joystick.
        val (crossColorRes, crossIconRes) = if (enableJoyStick) {
            R.color.app_color_9b to R.mipmap.icon_cross_rocker
        } else {
            R.color.app_color_white to R.mipmap.icon_cross_rocker_click
        }
        tv_cross_rocker.setTextColor(resources.getColor(crossColorRes))

        val (classicColorRes, classicIconRes) = if (enableJoyStick) {
            R.color.app_color_white to R.mipmap.icon_classic_rocker_click
        } else {
            R.color.app_color_9b to R.mipmap.icon_classic_rocker
        }
        tv_classic_rocker.setTextColor(resources.getColor(classicColorRes))

        iv_cross_rocker.setImageResource(crossIconRes)
        iv_classic_rocker.setImageResource(classicIconRes)

        cl_cross_rocker.setBackgroundResource(
            if (enableJoyStick) R.drawable.rect_button_gray else R.drawable.rect_button_green
        )
        cl_classic_rocker.setBackgroundResource(
            if (!enableJoyStick) R.drawable.rect_button_gray else R.drawable.rect_button_green
        )
    }

    /**
     * Returns the first JoystickView in child order, or null.
     */
    private fun getJoyStickView(): JoystickView? {
        var joyStickView: JoystickView? = null
        for (index in 0 until childCount) {
            val v = getChildAt(index)
            if ((v is JoystickView)) {
                joyStickView = v
                break
            }
        }
        return joyStickView
    }

    /**
     * Returns the first JoyStickDirectionKeyView in child order, or null.
     */
    private fun getJoyStickDirectionKeyView(): JoyStickDirectionKeyView? {
        var joyStickDirectionKeyView: JoyStickDirectionKeyView? = null
        for (index in 0 until childCount) {
            val v = getChildAt(index)
            if ((v is JoyStickDirectionKeyView)) {
                joyStickDirectionKeyView = v
                break
            }
        }
        return joyStickDirectionKeyView
    }

    /**
     * A DOWN reaches here only when no key consumed it, so a touch on empty space clears the
     * selection, enables both alpha buttons and hides the markers.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            currentChooseView = null
            btn_key_alpha_add.isEnabled = true
            btn_key_alpha_minus.isEnabled = true
            indicatorViewVisible(false)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Expands the popup, clears the selection and markers, and turns both switches off and
     * disables them. Panel actions and loadData call it before changing state.
     */
    fun exitResetStatus() {
        cl_joy_stick_edit_popup.visible(true)
        btn_popup_arrow.rotation = 0f
        // Clearing the selection before the switches are unchecked means that any checked-change
        // callback they fire finds no key to write to.
        currentChooseView = null
        indicatorViewVisible(false)
        sb_key_hide.isChecked = false
        sb_key_combo.isChecked = false
        sb_key_hide.isEnabled = false
        sb_key_combo.isEnabled = false
    }

    /**
     * Sets both flags to opposite values; setRockerMode then derives the visible view from the
     * joystick flag alone.
     */
    fun updateJoyStickMode(isCross: Boolean) {
        val joyStickDirectionKeyView = getJoyStickDirectionKeyView()
        val joyStickView = getJoyStickView()

        joyStickDirectionKeyView?.info()?.enableDirectionStick = isCross
        joyStickView?.info()?.enableJoyStick = !isCross
        setRockerMode()
    }

    fun indicatorViewVisible(visible: Boolean) {
        mLeftTopView.visible(visible)
        mRightTopView.visible(visible)
        mLeftBottomView.visible(visible)
        mRightBottomView.visible(visible)
    }

    /**
     * Above 0.9 the increase button is disabled, below 0.3 the decrease button is disabled, and in
     * between both stay enabled.
     */
    private fun setAlphaButtonEnable(alpha: Float) {
        LogUtils.dTag("test", "alpha: $alpha")
        btn_key_alpha_add.isEnabled = true
        btn_key_alpha_minus.isEnabled = true
        if (alpha > 0.9f) {
            btn_key_alpha_add.isEnabled = false
        } else if (alpha < 0.3f) {
            btn_key_alpha_minus.isEnabled = false
        }
    }

    override fun afterControllerViewLoaded() {
        super.afterControllerViewLoaded()
        // If a key is still chosen once the base view finishes loading, the markers are placed
        // around it again.
        currentChooseView?.let { updateSubLine(it) }
    }

    fun generateSubView(context: Context, rotation: Float): View {
        val subView = ImageView(context)
        subView.x = 0F
        subView.y = 0F
        subView.rotation = rotation
        subView.scaleType = ImageView.ScaleType.FIT_XY
        subView.setBackgroundResource(R.mipmap.icon_view_edit_bg)
        return subView
    }

    /**
     * Puts the markers inside the key's measured bounds, one in each corner. For example, for a
     * key at (100, 200) sized 80x60 with 30px markers, the top-right marker's x is 150 and the
     * bottom-left marker's y is 230.
     */
    fun updateSubLine(v: View) {
        Log.d("test", "v.measuredWidth : " + v.measuredWidth)
        mLeftTopView.y = v.y
        mLeftTopView.x = v.x
        mRightTopView.x = v.x + v.measuredWidth - mRightTopView.width
        mRightTopView.y = v.y
        mLeftBottomView.x = v.x
        mLeftBottomView.y = v.y + v.measuredHeight - mLeftBottomView.width
        mRightBottomView.x = v.x + v.measuredWidth - mRightBottomView.width
        mRightBottomView.y = v.y + v.measuredHeight - mRightBottomView.width
    }

    /**
     * The integer half-width is added to x to get the centre. For example, with a screen 2000px
     * wide, a key at x 950 and 80px wide has its centre at 990, below 1000, so its area is 0.
     */
    fun checkArea(v: View) {
        //0 左半屏，2 右半屏
        val newArea = if (v.x + v.measuredWidth / 2 < mCenterBaseLine) 0 else 2
        val info = v.tag as? GameKeyAdapterInfo
        info?.area = newArea
    }

    /**
     * Snaps the key, checking each axis against every child after the markers: equal left or top
     * edges are tried first, then equal right or bottom edges. A later child can override an
     * earlier snap, because each check uses the already updated value.
     */
    fun checkAutoAlign(v: View) {
        var calX = v.x
        var calY = v.y
        if (enableAutoAlign) {
            for (index in lineCount until childCount) {
                val childView = getChildAt(index)
                if (childView == v) continue
                if (abs(childView.x - calX) <= mAlignThreshold) {
                    calX = childView.x
                } else if (abs(childView.x + childView.measuredWidth - (v.measuredWidth + calX)) <= mAlignThreshold) {
                    calX = childView.x + childView.measuredWidth - v.measuredWidth
                }

                if (abs(childView.y - calY) <= mAlignThreshold) {
                    calY = childView.y
                } else if (abs(childView.y + childView.measuredHeight - (v.measuredHeight + calY)) <= mAlignThreshold) {
                    calY = childView.y + childView.measuredHeight - v.measuredHeight
                }
            }
        }

        // After snapping, the position is clamped so the key's measured size stays on the screen
        // given by sw() and sh().
        if (calX < 0) {
            calX = 0f
        }
        if (calY < 0) {
            calY = 0f
        }

        if (v.measuredWidth + calX > sw()) {
            calX = (sw() - v.measuredWidth).toFloat()
        }
        if (v.measuredHeight + calY > sh()) {
            calY = (sh() - v.measuredHeight).toFloat()
        }

        v.x = calX
        v.y = calY
        val info = v.tag as? GameKeyAdapterInfo
        // In area 2, xAxis is measured from the right edge. For example, with sw() at 2000, a key
        // at x 1850 and 100px wide gives a distance of 50 before toAxisRatio is applied.
        info?.let {
            if (it.area == 2) {
                info.xAxis = (sw() - calX - v.measuredWidth).toAxisRatio()
            } else {
                info.xAxis = calX.toAxisRatio()
            }
            info.yAxis = calY.toAxisRatio()
        }
        updateSubLine(v)
    }

    fun bindTouchListener(v: View) {
        v.setOnTouchListener(commonTouchListener)
    }

    /**
     * Rebuilds the children: both panels and every child tagged with key info are removed, while
     * the markers and the tip and popup layouts stay. The base then loads the keys, the panels are
     * added back on top, and the combo entries go to the group panel.
     */
    override fun loadData(list: List<GameKeyAdapterInfo>) {
        exitResetStatus()
        gameKeyAdapterInfos = list
        // Removes from the end so that removeViewAt does not shift indices that are still to be
        // visited.
        for (index in (childCount - 1) downTo 0) {
            val v = getChildAt(index)
            if (v is JoyStickChooseView) {
                removeViewAt(index)
            } else if (v is GroupKeyView) {
                removeViewAt(index)
            } else {
                val info = v.tag
                if (info is GameKeyAdapterInfo) {
                    removeViewAt(index)
                }
            }
        }
        super.loadData(list)
        addView(joyStickChooseView)
        addView(groupKeyView)
        val data = mutableListOf<GameKeyAdapterInfo>()
        list.forEach {
            if (it.isCombo) {
                data.add(it)
            }
        }
        groupKeyView.loadData(data)
        setRockerMode()
    }

    /**
     * Serialises the tag info of every key child, in child order, and passes the result to the
     * callback synchronously.
     */
    fun generateJson(callback: (String) -> Unit) {
        val keyInfoList = mutableListOf<GameKeyAdapterInfo>()
        for (index in 0 until childCount) {
            val v = getChildAt(index)
            val info = v.tag
            if (info is GameKeyAdapterInfo) {
                keyInfoList.add(info)
            }
        }
        callback.invoke(keyInfoList.toJson())
    }

    override fun bindListener(v: View) {
        val info = v.tag as? GameKeyAdapterInfo
        info?.let {
            // Keys with keyType 3 get no drag listener here.
            if (it.keyType != 3) {
                bindTouchListener(v)
            }
            if (v is JoystickView) {
                v.closeStickTouch()
                v.enableShowPointer(it.keyInfo?.showPointer ?: false, true)
            }
        }
    }

    /**
     * The word argument is ignored; each combo button is shown or hidden according to its
     * enableCombo flag.
     */
    override fun onComboClick(word: String?) {
        for (index in (childCount - 1) downTo 0) {
            val childAt = getChildAt(index)
            if (childAt is JoyStickButtonView) {
                val info = childAt.info()
                if (info != null && info.isCombo) {
                    if (info.enableCombo) {
                        childAt.visible(true)
                    } else {
                        childAt.visible(false)
                    }
                }
            }
        }
    }

    /**
     * Notified by the popup: onBackClick receives the tag info of the current keys, and
     * onSaveClick is called after the edit state is reset.
     */
    interface EditCallback {
        fun onBackClick(infos: List<GameKeyAdapterInfo>)
        fun onSaveClick()
    }
}
