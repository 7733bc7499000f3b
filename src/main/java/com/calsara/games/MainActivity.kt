/*
 * Runs one bundled game in a libretro emulator view, with an on-screen controller, pause and
 * settings overlays, and save-state archives whose lists are kept in MMKV. onCreate loads the
 * controller layout JSON from a saved file or an asset, binds the views, builds the emulator view,
 * and starts a loop that sends controller input to it. Saving goes through two steps: a caller
 * sets saveType and asks the emulator for a screenshot, then gameScreenShot picks auto-save paths
 * or the fixed temp paths from that field. saveType, isPaused, gameKeyInfo and keyEventQueue are
 * shared by the UI callbacks and the IO coroutines.
 */
package com.calsara.games

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.calsara.games.adapter.ArchiveInfoAdapter
import com.calsara.games.entity.ArchiveInfo
import com.calsara.games.entity.GameKeyAdapterInfo
import com.calsara.games.entity.RetroViewKeyEvent
import com.calsara.games.jostick.EditableGameControllerView
import com.calsara.games.jostick.GameControllerView
import com.calsara.games.util.Constants
import com.calsara.games.util.MmkvUtil
import com.calsara.games.util.UnzipUtility
import com.calsara.games.util.readStringFromAssets
import com.calsara.games.util.visible
import com.calsara2.dbzsbu.R
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.ShaderConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.RetroViewUtils

/**
 * Acts as the emulator's screenshot listener (gameScreenShot) and as the edit callback of the
 * editable controller (onBackClick, onSaveClick).
 */
class MainActivity : AppCompatActivity(), GLRetroView.ScreenShotInterface, EditableGameControllerView.EditCallback {
    lateinit var storage: Storage
    lateinit var gamecontainer: FrameLayout
    lateinit var myArchiveInfoAdapter: ArchiveInfoAdapter
    lateinit var autoArchiveInfoAdapter: ArchiveInfoAdapter
    lateinit var layout_save_archive: ConstraintLayout
    lateinit var game_controller_view: GameControllerView
    lateinit var editable_game_controller_view: EditableGameControllerView
    lateinit var iv_back: ImageView
    lateinit var cl_save_archive: ConstraintLayout
    lateinit var retroView: GLRetroView
    lateinit var retroViewUtils: RetroViewUtils
    /**
     * Read by gameScreenShot when the screenshot arrives, so it must be set before takeScreenShot
     * is called. The settings button sets SAVE_TYPE_NEW and the auto-save loop sets
     * SAVE_TYPE_AUTO; any value other than AUTO takes the pause-and-temp-files branch.
     */
    var saveType = 0
    lateinit var layout_setting: ConstraintLayout
    lateinit var layout_game_control: ConstraintLayout
    lateinit var btn_my_archive: Button
    lateinit var btn_auto_archive: Button
    lateinit var btn_setting: Button
    lateinit var rv_auto_archive: RecyclerView
    lateinit var rv_my_archive: RecyclerView
    lateinit var cl_game_paused: ConstraintLayout
    lateinit var cl_quick_read: ConstraintLayout
    lateinit var cl_quick_save: ConstraintLayout
    lateinit var cl_game_archive: ConstraintLayout
    lateinit var cl_vibrate_setting: ConstraintLayout
    lateinit var cl_volume_setting: ConstraintLayout
    lateinit var cl_screen_setting: ConstraintLayout
    lateinit var cl_game_reload: ConstraintLayout
    lateinit var cl_keyboard_setting: ConstraintLayout
    lateinit var cl_auto_save_tips: ConstraintLayout
    lateinit var layout_screen_setting: ConstraintLayout
    lateinit var tv_volume_setting: TextView
    lateinit var tv_vibrate_setting: TextView
    lateinit var iv_volume_setting: ImageView
    lateinit var iv_vibrate_setting: ImageView
    lateinit var iv_screen_close: ImageView
    lateinit var iv_screen_small: ImageView
    lateinit var iv_screen_original: ImageView
    lateinit var iv_screen_full: ImageView
    lateinit var tv_screen_small: TextView
    lateinit var tv_screen_original: TextView
    lateinit var tv_screen_full: TextView
    lateinit var cl_screen_full: ConstraintLayout
    lateinit var cl_screen_original: ConstraintLayout
    lateinit var cl_screen_small: ConstraintLayout
    lateinit var layout_joy_stick_setting: ConstraintLayout
    lateinit var layout_joy_stick_edit: ConstraintLayout
    lateinit var cl_cross_rocker: ConstraintLayout
    lateinit var cl_classic_rocker: ConstraintLayout
    lateinit var tv_cross_rocker: TextView
    lateinit var tv_classic_rocker: TextView
    lateinit var iv_cross_rocker: ImageView
    lateinit var iv_classic_rocker: ImageView
    lateinit var iv_rocker_close: ImageView
    /**
     * onPause preserves emulator state only while this reads true, so pausing before it turns true
     * saves nothing.
     */
    val _frameRendered = MutableStateFlow(false)
    val frameRendered: StateFlow<Boolean> = _frameRendered.asStateFlow()
    /**
     * Set by the settings button and cleared by resumeGame. autoSaveArchive polls it and waits
     * while it is true, so no auto save is taken while an overlay is open.
     */
    var isPaused = false
    /**
     * Controller layout JSON. It comes from the saved key file or an asset in onCreate, is
     * replaced in onSaveClick, and is parsed again by loadGameKeyInfo when the key editor opens.
     */
    var gameKeyInfo = ""
    /**
     * Filled on the UI thread by the controller callback and drained on an IO coroutine by
     * keyEventLoop, hence a concurrent queue.
     */
    val keyEventQueue = ConcurrentLinkedQueue<RetroViewKeyEvent>()
    /**
     * On API 30 and above the system bars are hidden through the insets controller and come back
     * briefly on swipe; older versions use the sticky immersive visibility flags instead.
     */
    fun immersive(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController!!
            controller.hide(WindowInsets.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Only the first stored entry is checked. For a list like [NEW, QUICK], the toast is shown
     * even though a quick save exists further down.
     */
    fun quickReadArchive() {
        val archiveInfoList = MmkvUtil.getList<ArchiveInfo>(Constants.MY_ARCHIVE_INFO_LIST)
        // 只有最新一条是快速存档时才读取
        if (archiveInfoList.isNotEmpty() && archiveInfoList[0].saveType == Constants.SAVE_TYPE_QUICK) {
            readArchive(archiveInfoList[0])
        } else {
            Toast.makeText(this, "暂无快速存档", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * An empty stored list is not submitted, so the adapter keeps whatever rows it already had.
     */
    fun showGameArchive() {
        layout_save_archive.visible(true)
        val myArchiveInfoList = MmkvUtil.getList<ArchiveInfo>(Constants.MY_ARCHIVE_INFO_LIST)
        if (myArchiveInfoList.size > 0) {
            myArchiveInfoAdapter.submitList(myArchiveInfoList)
        }
        val autoArchiveInfoList = MmkvUtil.getList<ArchiveInfo>(Constants.AUTO_ARCHIVE_INFO_LIST)
        if (autoArchiveInfoList.size > 0) {
            autoArchiveInfoAdapter.submitList(autoArchiveInfoList)
        }
    }

    /**
     * Fixed to "iso". It chooses the core and ROM in initRetroView and the default key asset in
     * onCreate, and it turns off the auto-save loop.
     */
    val gameType: String = "iso"
    /**
     * Order matters: storage is needed to find the key file, initView must bind the fields that
     * later steps use, and initRetroView must run before listeners that call retroView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        immersive(window)
        storage = Storage.getInstance(this)
        // A missing or unreadable file gives null, which becomes "" so that ifEmpty falls back to
        // the asset.
        gameKeyInfo = FileIOUtils.readFile2String(File(storage.gameKeyInfoPath)) ?: ""
        // With gameType "iso" this reads psp_game_key_info.json; any other type reads
        // game_key_info.json.
        gameKeyInfo = gameKeyInfo.ifEmpty {
            val filePath = if (gameType == "iso") {
                "psp_game_key_info.json"
            } else {
                "game_key_info.json"
            }
            readStringFromAssets(filePath) ?: ""
        }
        initView()
        initRecyclerView()
        initRetroView()
        initViewListener()
        setVibrateState()
        val gson = Gson()
        // JSON errors are printed and give null. In that case the controller view gets no layout,
        // and the activity carries on without it.
        val gameKeyAdapterInfoList = try {
            gson.fromJson<List<GameKeyAdapterInfo>?>(gameKeyInfo, object : TypeToken<List<GameKeyAdapterInfo>?>() {}.type)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        } catch (e: JsonIOException) {
            e.printStackTrace()
            null
        }

        if (gameKeyAdapterInfoList != null) {
            game_controller_view.loadData(gameKeyAdapterInfoList)
        }

        // Started after initView has installed the controller callback that fills keyEventQueue.
        startKeyEventLoop()

        // With gameType "iso" this never runs, so no periodic auto saves are made.
        if (gameType != "iso") {
            autoSaveProgress()
        }
    }
    fun initView() {
        iv_back = findViewById(R.id.iv_back)
        layout_save_archive = findViewById(R.id.layout_save_archive)
        game_controller_view = findViewById(R.id.game_controller_view)
        cl_save_archive = findViewById(R.id.cl_save_archive)
        layout_setting = findViewById(R.id.layout_setting)
        layout_game_control = findViewById(R.id.layout_game_control)
        btn_my_archive = findViewById(R.id.btn_my_archive)
        btn_auto_archive = findViewById(R.id.btn_auto_archive)
        btn_setting = findViewById(R.id.btn_setting)
        rv_auto_archive = findViewById(R.id.rv_auto_archive)
        rv_my_archive = findViewById(R.id.rv_my_archive)
        cl_game_paused = findViewById(R.id.cl_game_paused)
        cl_quick_read = findViewById(R.id.cl_quick_read)
        cl_quick_save = findViewById(R.id.cl_quick_save)
        cl_game_archive = findViewById(R.id.cl_game_archive)
        cl_vibrate_setting = findViewById(R.id.cl_vibrate_setting)
        cl_volume_setting = findViewById(R.id.cl_volume_setting)
        cl_screen_setting = findViewById(R.id.cl_screen_setting)
        cl_keyboard_setting = findViewById(R.id.cl_keyboard_setting)
        cl_game_reload = findViewById(R.id.cl_game_reload)
        cl_auto_save_tips = findViewById(R.id.cl_auto_save_tips)
        layout_screen_setting = findViewById(R.id.layout_screen_setting)
        tv_volume_setting = findViewById(R.id.tv_volume_setting)
        tv_vibrate_setting = findViewById(R.id.tv_vibrate_setting)
        iv_volume_setting = findViewById(R.id.iv_volume_setting)
        iv_vibrate_setting = findViewById(R.id.iv_vibrate_setting)
        iv_screen_close = findViewById(R.id.iv_screen_close)
        iv_screen_small = findViewById(R.id.iv_screen_small)
        iv_screen_original = findViewById(R.id.iv_screen_original)
        iv_screen_full = findViewById(R.id.iv_screen_full)
        tv_screen_small = findViewById(R.id.tv_screen_small)
        tv_screen_original = findViewById(R.id.tv_screen_original)
        tv_screen_full = findViewById(R.id.tv_screen_full)
        cl_screen_full = findViewById(R.id.cl_screen_full)
        cl_screen_original = findViewById(R.id.cl_screen_original)
        cl_screen_small = findViewById(R.id.cl_screen_small)
        layout_joy_stick_setting = findViewById(R.id.layout_joy_stick_setting)
        layout_joy_stick_edit = findViewById(R.id.layout_joy_stick_edit)
        cl_cross_rocker = findViewById(R.id.cl_cross_rocker)
        cl_classic_rocker = findViewById(R.id.cl_classic_rocker)
        iv_rocker_close = findViewById(R.id.iv_rocker_close)
        iv_cross_rocker = findViewById(R.id.iv_cross_rocker)
        tv_cross_rocker = findViewById(R.id.tv_cross_rocker)
        iv_classic_rocker = findViewById(R.id.iv_classic_rocker)
        tv_classic_rocker = findViewById(R.id.tv_classic_rocker)
        editable_game_controller_view = findViewById(R.id.editable_game_controller_view)
        editable_game_controller_view.editCallback = this
        // A positive keyCode queues a key event carrying the motion event. Zero or below queues an
        // event built from zeros plus the stick x and y. The queue is drained on IO by
        // keyEventLoop.
        game_controller_view.onKeyEventCallback = { motionEvent,keyCode, x, y ->
            if (keyCode > 0){
                Log.d("keyCode","onKeyEventCallback keyCode: $keyCode")
                keyEventQueue.add(RetroViewKeyEvent(motionEvent,keyCode))
            }else{
                keyEventQueue.add(RetroViewKeyEvent(0,0, 0, x, y))
            }
        }
    }
    fun initViewListener() {
        iv_back.setOnClickListener {
            layout_save_archive.visible(false)
        }
        // The settings overlay is not shown here. isPaused is set first so the auto-save loop
        // holds, saveType NEW sends the coming screenshot down the pause branch, and that branch
        // shows the overlay.
        btn_setting.setOnClickListener {
            isPaused = true
            saveType = Constants.SAVE_TYPE_NEW
            retroView.takeScreenShot()
        }
        cl_save_archive.setOnClickListener {
            // Saves a new archive at row 0 from the temp image and state that gameScreenShot wrote
            // when the settings overlay opened.
            saveArchive(0, Constants.SAVE_TYPE_NEW, storage.tempSaveImgPath, storage.tempSaveStatePath)
        }
        btn_my_archive.setOnClickListener { updateArchiveView(true) }
        btn_auto_archive.setOnClickListener { updateArchiveView(false) }
        cl_game_paused.setOnClickListener {
            resumeGame()
        }
        // resumeGame closes the overlay first. quickReadArchive then calls readArchive, which
        // resumes again before loading the state.
        cl_quick_read.setOnClickListener {
            resumeGame()
            quickReadArchive()
        }
        cl_quick_save.setOnClickListener {
            saveArchive(0, Constants.SAVE_TYPE_QUICK, storage.tempSaveImgPath, storage.tempSaveStatePath)
        }
        cl_game_archive.setOnClickListener {
            showGameArchive()
        }
        cl_vibrate_setting.setOnClickListener {
            vibrateSetting()
        }
        cl_volume_setting.setOnClickListener {
            volumeSetting()
        }
        cl_screen_setting.setOnClickListener {
            screenSetting()
        }

        cl_game_reload.setOnClickListener {
            showReloadArchivePopup()
        }

        layout_screen_setting.setOnClickListener {
            resumeGame()
        }

        setScreenModeClickListeners()

        iv_screen_close.setOnClickListener {
            resumeGame()
        }

        iv_rocker_close.setOnClickListener {
            resumeGame()
        }

        // The editor is shown first, and then loadGameKeyInfo fills it from the current
        // gameKeyInfo.
        cl_keyboard_setting.setOnClickListener {
            keyboardSetting()
            loadGameKeyInfo()
        }

        layout_joy_stick_setting.setOnClickListener {
            resumeGame()
        }

    }

    /**
     * Switches between the two archive tabs. The save-new button only belongs to the own-archive
     * tab, and the auto-save hint only to the auto tab.
     */
    fun updateArchiveView(isMyArchive: Boolean) {

        // 更新按钮颜色
        btn_my_archive.setTextColor(resources.getColor(if (isMyArchive) R.color.app_color_white else R.color.app_color_9b))
        btn_auto_archive.setTextColor(resources.getColor(if (!isMyArchive) R.color.app_color_white else R.color.app_color_9b))

        // 更新 RecyclerView 可见性
        rv_my_archive.visible(isMyArchive)
        cl_save_archive.visible(isMyArchive)
        rv_auto_archive.visible(!isMyArchive)
        cl_auto_save_tips.visible(!isMyArchive)

        // 更新按钮背景
        btn_my_archive.setBackgroundResource(if (isMyArchive) R.drawable.rect_button_green else R.drawable.rect_button_gray)
        btn_auto_archive.setBackgroundResource(if (!isMyArchive) R.drawable.rect_button_green else R.drawable.rect_button_gray)
    }

    /**
     * The mode numbers are passed unchanged to setResizeMode in updateScreenMode.
     */
    fun setScreenModeClickListeners() {
        // 每个按钮对应的画面缩放模式
        val screenModes = listOf(
            Pair(cl_screen_full, 3),
            Pair(cl_screen_original, 0),
            Pair(cl_screen_small, 4)
        )

        for ((view, mode) in screenModes) {
            view.setOnClickListener {
                updateScreenMode(view, mode)
            }
        }
    }

    /**
     * Every button is reset to its unselected look, then the clicked one is highlighted by
     * matching the view reference. Only the views and the emulator's resize mode change; nothing
     * is stored, so the choice is not kept after a restart.
     */
    fun updateScreenMode(view: View, mode: Int) {
        // 重置所有按钮和文本颜色
        val screenModeViews = listOf(cl_screen_full, cl_screen_original, cl_screen_small)
        screenModeViews.forEach { it.setBackgroundResource(R.drawable.rect_button_gray) }

        val screenModeTextViews = listOf(tv_screen_full, tv_screen_original, tv_screen_small)
        screenModeTextViews.forEach { it.setTextColor(resources.getColor(R.color.app_color_9b)) }

        // 更新图标
        iv_screen_full.setImageResource(R.mipmap.icon_screen_full)
        iv_screen_original.setImageResource(R.mipmap.icon_screen_original)
        iv_screen_small.setImageResource(R.mipmap.icon_screen_small)

        // 设置为绿色背景
        view.setBackgroundResource(R.drawable.rect_button_green)

        // 更新选中按钮样式
        when (view) {
            cl_screen_full -> {
                tv_screen_full.setTextColor(resources.getColor(R.color.app_color_white))
                iv_screen_full.setImageResource(R.mipmap.icon_screen_full_click)
            }

            cl_screen_original -> {
                tv_screen_original.setTextColor(resources.getColor(R.color.app_color_white))
                iv_screen_original.setImageResource(R.mipmap.icon_screen_original_click)
            }

            cl_screen_small -> {
                tv_screen_small.setTextColor(resources.getColor(R.color.app_color_white))
                iv_screen_small.setImageResource(R.mipmap.icon_screen_small_click)
            }
        }

        // 设置屏幕模式
        retroView.setResizeMode(mode)
    }


    /**
     * Parse failures leave the editor unchanged. The outer catch logs any other exception thrown
     * while loading.
     */
    fun loadGameKeyInfo() {
        try {
            // Parse the game key info
            val gson = Gson()
            val gameKeyAdapterInfoList = try {
                gson.fromJson<List<GameKeyAdapterInfo>?>(gameKeyInfo, object : TypeToken<List<GameKeyAdapterInfo>?>() {}.type)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            } catch (e: JsonIOException) {
                e.printStackTrace()
                null
            }
            if (gameKeyAdapterInfoList != null) {
                editable_game_controller_view.loadData(gameKeyAdapterInfoList)
                // After a 200 ms wait on IO, the editor's JSON is written only when no key file
                // exists yet. A saved layout is therefore never overwritten here, and onBackClick
                // has a file to compare against.
                lifecycleScope.launch(Dispatchers.IO) {
                    delay(200)
                    if (!FileUtils.isFileExists(storage.gameKeyInfoPath)) {
                        editable_game_controller_view.generateJson {
                            val file = File(storage.gameKeyInfoPath)
                            FileIOUtils.writeFileFromString(file, it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.eTag("LoadGameKeyInfo", "Error loading game key info: ${e.message}")
        }
    }

    /**
     * Hides every overlay, shows the controls, resumes emulation and clears isPaused. The speed
     * label shows "加速" at frameSpeed 1; at frameSpeed 2 it shows "2倍".
     */
    fun resumeGame() {
        layout_screen_setting.visible(false)
        layout_joy_stick_setting.visible(false)
        layout_setting.visible(false)
        layout_joy_stick_edit.visible(false)
        layout_save_archive.visible(false)
        layout_game_control.visible(true)
        retroView.onResume()
        isPaused = false
        game_controller_view.setSpeedView(if (retroView.frameSpeed != 1) "${retroView.frameSpeed}倍" else "加速")

    }

    /**
     * The stored flag defaults to true, so the first tap stores false. The label and icon are then
     * refreshed from storage.
     */
    fun vibrateSetting() {
        val isEnable = MmkvUtil.decodeBoolean(Constants.VIBRATE_ENABLE, true)
        if (isEnable) {
            MmkvUtil.encode(Constants.VIBRATE_ENABLE, false)
        } else {
            MmkvUtil.encode(Constants.VIBRATE_ENABLE, true)
        }
        setVibrateState()
    }

    fun screenSetting() {
        layout_screen_setting.visible(true)
        layout_setting.visible(false)

    }

    fun keyboardSetting() {
        layout_joy_stick_edit.visible(true)
        layout_setting.visible(false)
    }

    /**
     * Flips the stored audio flag, which also defaults to true, and then applies it to the
     * emulator through setVolumeState.
     */
    fun volumeSetting() {
        MmkvUtil.encode(Constants.AUDIO_ENABLED, !MmkvUtil.decodeBoolean(Constants.AUDIO_ENABLED, true))
        setVolumeState()
    }

    /**
     * Applies the stored flag to retroView.audioEnabled, then builds the label and icon from the
     * emulator's value.
     */
    fun setVolumeState() {
        retroView.audioEnabled = MmkvUtil.decodeBoolean(Constants.AUDIO_ENABLED, true)
        tv_volume_setting.text = if (retroView.audioEnabled) "声音开启" else "声音关闭"
        iv_volume_setting.setImageResource(if (retroView.audioEnabled) R.mipmap.icon_volume_on else R.mipmap.icon_volume_off)
    }

    /**
     * Only the stored flag and its label and icon are touched here; nothing is sent to the
     * emulator.
     */
    fun setVibrateState() {
        val vibrateEnable = MmkvUtil.decodeBoolean(Constants.VIBRATE_ENABLE, true)
        tv_vibrate_setting.text = if (vibrateEnable) "震动开启" else "震动关闭"
        iv_vibrate_setting.setImageResource(if (vibrateEnable) R.mipmap.icon_vibrate_on else R.mipmap.icon_vibrate_off)
    }

    /**
     * Own archives have save, read, delete and rename buttons on each row. Auto archives only have
     * read.
     */
    fun initRecyclerView() {
        myArchiveInfoAdapter = ArchiveInfoAdapter()
        rv_my_archive.adapter = myArchiveInfoAdapter
        rv_my_archive.layoutManager = LinearLayoutManager(this)

        // Passes the row position and type -1 to saveArchiveTask, with the same temp files that
        // the settings screenshot wrote.
        myArchiveInfoAdapter.addOnItemChildClickListener(R.id.btn_save_archive) { adapter, view, position ->
            saveArchive(position, -1, storage.tempSaveImgPath, storage.tempSaveStatePath)
        }
        myArchiveInfoAdapter.addOnItemChildClickListener(R.id.btn_read_archive) { adapter, view, position ->
            val archiveInfo = myArchiveInfoAdapter.getItem(position)
            showReadArchivePopup(archiveInfo = archiveInfo)
        }
        myArchiveInfoAdapter.addOnItemChildClickListener(R.id.btn_delete_archive) { adapter, view, position ->
            showDeleteArchivePopup(position)
        }
        myArchiveInfoAdapter.addOnItemChildClickListener(R.id.iv_edit_name) { _, _, position ->
            showRenamePopup(position)
        }

        autoArchiveInfoAdapter = ArchiveInfoAdapter()
        rv_auto_archive.adapter = autoArchiveInfoAdapter
        rv_auto_archive.layoutManager = LinearLayoutManager(this)
        autoArchiveInfoAdapter.addOnItemChildClickListener(R.id.btn_read_archive) { adapter, view, position ->
            val archiveInfo = autoArchiveInfoAdapter.getItem(position)
            showReadArchivePopup(archiveInfo = archiveInfo)
        }
    }

    /**
     * Compares the edited layout with the stored one, reading the saved file or else the
     * game_key_info.json asset. Each stored entry is checked by index with fullEquals, and any
     * mismatch asks before discarding. If parsing fails the list is null, nothing counts as
     * changed, and the game simply resumes.
     */
    override fun onBackClick(
        gameKeyAdapterInfos: List<GameKeyAdapterInfo>
    ) {
        val oldGameKeyInfo = FileIOUtils.readFile2String(File(storage.gameKeyInfoPath)) ?: ""
        val json = oldGameKeyInfo.ifEmpty { readStringFromAssets("game_key_info.json") } ?: ""
        val list = try {
            Gson().fromJson<List<GameKeyAdapterInfo>?>(
                json,
                object : TypeToken<List<GameKeyAdapterInfo>?>() {}.type
            )
        }catch (e: JsonSyntaxException){
            e.printStackTrace()
            null
        }catch (e: JsonIOException){
            e.printStackTrace()
            null
        }
        var isChange = false
        list?.forEachIndexed { index, gameKeyAdapterInfo ->
            if (!gameKeyAdapterInfo.fullEquals(gameKeyAdapterInfos[index])){
                isChange = true
            }
        }
        if (isChange){
            showEditKeyBackPopup()
        }else{
            resumeGame()
        }

    }

    /**
     * Builds the emulator input and adds the view to the container. The core library and the asset
     * name under dist/ both follow gameType; "iso" selects the ppsspp core and game.iso.
     */
    fun initRetroView() {
        retroViewUtils = RetroViewUtils(this)
        val retroViewData = GLRetroViewData(this).apply {
            val romFileName = when (gameType) {
                "gba" -> {
                    coreFilePath = "libmgba_libretro_android.so"
                    "game.gba"
                }

                "iso" -> {
                    coreFilePath = "ppsspp_libretro_android.so"
                    "game.iso"
                }

                "nes" -> {
                    coreFilePath = "nestopia_libretro_android.so"
                    "game.nes"
                }

                else -> Unit
            }
            LogUtils.dTag("test", "gameType: $gameType  romFileName:${romFileName} coreFilePath: ${coreFilePath} ")

            val gameFileStream = resources.assets.open("dist/$romFileName")
            // The directory is created before ppsspp.zip is unpacked into it. On later launches
            // its existence alone means the extraction is skipped.
            if (!storage.ppssppPath.exists()){
                storage.ppssppPath.mkdirs()
                UnzipUtility.unzip(this@MainActivity,"ppsspp.zip",storage.ppssppPath.absolutePath)
            }
            // When config_load_bytes is set, the ROM is passed in memory. Otherwise it is copied
            // to storage.rom once, and an existing copy is reused without being refreshed.
            if (resources.getBoolean(R.bool.config_load_bytes)) {
                gameFileBytes = gameFileStream.use { it.readBytes() }
            } else {
                if (!storage.rom.exists()){
                    FileOutputStream(storage.rom).use {
                        gameFileStream.copyTo(it)
                    }
                }
                gameFilePath = storage.rom.absolutePath
                gameFileStream.close()
            }
            variables = arrayOf()
            shader = ShaderConfig.LCD
            // Battery RAM is restored only from an existing, non-empty sram file.
            if (storage.sram.exists() && storage.sram.length() > 0) {
                FileInputStream(storage.sram).use {
                    saveRAMState = it.readBytes()
                }
            }
        }
        // Registered as a lifecycle observer so the emulator follows the activity's lifecycle;
        // onDestroy removes it.
        retroView = GLRetroView(this, retroViewData).also {
            lifecycle.addObserver(it)
        }
        // Needs retroView assigned, since one collector reads its event flow.
        registerFrameRenderedListener()
        gamecontainer = findViewById(R.id.gamecontainer)
        // 设置 GLRetroView 的布局参数
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, // 宽度占满父容器
            FrameLayout.LayoutParams.MATCH_PARENT // 高度占满父容器
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL // 水平居中
        }

        retroView.layoutParams = layoutParams

        // 将 GLRetroView 添加到容器中
        gamecontainer.addView(retroView)
        // Makes the emulator deliver screenshots to gameScreenShot.
        retroView.setTakeScreenListener(this)
        gamecontainer.setOnClickListener {
            resumeGame()
        }
    }


    /**
     * Blank input shows a toast and nothing changes. Otherwise the row is renamed in place, and
     * the whole adapter list is written back to the own-archive key.
     */
    fun showRenamePopup(position: Int) {
        XPopup.Builder(this).hasStatusBarShadow(false)
            .hasStatusBar(false)
            .hasNavigationBar(false)
            .isDestroyOnDismiss(true)
            .autoOpenSoftInput(false)
            .autoFocusEditText(false)
            .hasStatusBarShadow(false)
            .hasStatusBar(false)
            .hasNavigationBar(false)

            .isViewMode(true)
            .popupWidth(SizeUtils.dp2px(330f))
            .isDarkTheme(true)
            .asInputConfirm("重命名", null, null, "输入新的名称(最多不超过9个字)")  { text ->
                if (text.length > 0) {
                    myArchiveInfoAdapter.getItem(position)?.name = text
                    myArchiveInfoAdapter.notifyItemChanged(position)
                    MmkvUtil.saveList(Constants.MY_ARCHIVE_INFO_LIST, myArchiveInfoAdapter.items as ArrayList<ArchiveInfo>)
                } else {
                    Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * Confirming calls deleteArchive with the row position captured when the popup opened.
     */
    fun showDeleteArchivePopup(
        position: Int
    ) {
        XPopup.Builder(this)
            .isDestroyOnDismiss(true)
            .hasStatusBarShadow(false)
            .hasStatusBar(false)
            .hasNavigationBar(false)

            .isViewMode(true)
            .popupWidth(SizeUtils.dp2px(280f))
            .isDarkTheme(true)
            .asConfirm("提示", "是否删除存档？", "取消", "确定", {
                deleteArchive(position)
            }, null, false)
            .show()

    }

    /**
     * Used by both tabs. Confirming loads the chosen entry through readArchive.
     */
    fun showReadArchivePopup(
        archiveInfo: ArchiveInfo?
    ) {
        XPopup.Builder(this)
            .isDestroyOnDismiss(true)
            .hasStatusBarShadow(false)
            .hasStatusBar(false)
            .hasNavigationBar(false)

            .isViewMode(true)
            .popupWidth(SizeUtils.dp2px(280f))
            .isDarkTheme(true)
            .asConfirm("提示", "是否读取存档？", "取消", "确定", {
                readArchive(archiveInfo)
            }, null, false)
            .show()

    }

    /**
     * Confirming closes the overlays and resumes, then resets the running game.
     */
    fun showReloadArchivePopup() {
        XPopup.Builder(this)
            .isDestroyOnDismiss(true)
            .hasStatusBarShadow(false)
            .hasStatusBar(false)
            .hasNavigationBar(false)

            .isViewMode(true)
            .popupWidth(SizeUtils.dp2px(280f))
            .isDarkTheme(true)
            .asConfirm("提示", "是否重新加载游戏？", "取消", "确定", {
                resumeGame()
                retroView.reset()
            }, null, false)
            .show()

    }

    fun registerFrameRenderedListener() {
        // Both collectors run in lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            // One coroutine collects the frame-rendered flag. The other collects retro events
            // until isFrameNotRendered returns false.
            _frameRendered.collect(FrameRenderedCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            retroView.getGLRetroEvents()
                .takeWhile { isFrameNotRendered() }
                .collect(FrameRenderedEventHandler(this@MainActivity))
        }
    }

    /**
     * Every 300000 ms (five minutes) it waits in 1 s steps while isPaused is true, then sets
     * saveType AUTO and asks for a screenshot, unless the activity is destroyed. Errors are logged
     * and the loop goes on until isFinishing is true.
     */
    suspend fun autoSaveArchive() {
        withContext(Dispatchers.IO) {
            while (!isFinishing) {
                delay(300000)
                try {
                    while (isPaused) {
                        delay(1000)
                    }
                    if (!isDestroyed) {
                        saveType = Constants.SAVE_TYPE_AUTO
                        retroView.takeScreenShot()
                    }
                } catch (e: Exception) {
                    LogUtils.eTag("AutoSaveArchive", "发生错误: ${e.message}")
                }
            }
        }
    }

    /**
     * Runs the auto-save loop from lifecycleScope, off the main thread.
     */
    fun autoSaveProgress() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                autoSaveArchive()
            }
        }
    }

    /**
     * The saveType parameter shadows the field of the same name, so the field is not changed here.
     * The work is done by saveArchiveTask in a lifecycleScope coroutine.
     */
    fun saveArchive(position: Int = 0, saveType: Int = -1, tempArchiveImgPath: String = "", tempArchiveStatePath: String = "") {
        lifecycleScope.launch{
            saveArchiveTask(tempArchiveImgPath,tempArchiveStatePath, saveType, position)
        }
    }

    /**
     * Emulation is resumed first. A null archive or a null statePath leaves only the resume;
     * otherwise the state at statePath is loaded through retroViewUtils.
     */
    fun readArchive(archiveInfo: ArchiveInfo?) {
        resumeGame()
        archiveInfo?.statePath?.let { retroViewUtils.getState(retroView, it) }
    }

    /**
     * Both file paths are read from the row before removeAt, because the item is gone afterwards.
     * The shortened list is then saved to the own-archive key.
     */
    fun deleteArchive(position: Int) {
        FileUtils.delete(myArchiveInfoAdapter.getItem(position)?.archiveImgPath)
        FileUtils.delete(myArchiveInfoAdapter.getItem(position)?.statePath)
        myArchiveInfoAdapter.removeAt(position)
        myArchiveInfoAdapter.notifyDataSetChanged()
        MmkvUtil.saveList(Constants.MY_ARCHIVE_INFO_LIST, myArchiveInfoAdapter.items as ArrayList<ArchiveInfo>)
    }

    /**
     * Preserves emulator state only after frameRendered is true, and does it before the superclass
     * pause.
     */
    override fun onPause() {
        if(frameRendered.value) {
            retroViewUtils.preserveEmulatorState(retroView)
        }
        super.onPause()
    }

    /**
     * Undoes the observer registration made in initRetroView.
     */
    override fun onDestroy() {
        lifecycle.removeObserver(retroView)
        super.onDestroy()
    }

    /**
     * Any exception ends the key loop; it is logged and the loop is not restarted.
     */
    fun startKeyEventLoop(){
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    keyEventLoop()
                }
            } catch (e: Exception) {
                LogUtils.eTag("sendKeyEvent", "Error while sending key events: ${e.message}")
            }
        }
    }

    /**
     * The branch depends on saveType at the moment the screenshot arrives.
     */
    override fun gameScreenShot(bitmap: Bitmap) {
        lifecycleScope.launch {
            if (saveType == Constants.SAVE_TYPE_AUTO) {
                // Auto saves are named by the current time. With a value of 12345, the image goes
                // to autoSaveImgPath/12345.jpg and the state to autoSaveStatePath/12345.
                val currentTimeMillis = System.currentTimeMillis()
                val tempArchiveImgPath = "${storage.autoSaveImgPath}/${currentTimeMillis}.jpg"
                val tempArchiveStatePath = "${storage.autoSaveStatePath}/${currentTimeMillis}"

                withContext(Dispatchers.IO) {
                    saveScreenShotFiles(bitmap, tempArchiveImgPath, tempArchiveStatePath)
                }
            } else {
                // The settings overlay is shown and emulation paused on the main thread first; only
                // then are the bitmap and state written to the fixed temp paths on IO.
                withContext(Dispatchers.Main) {
                    showSettingsAndPause()
                }
                val tempArchiveImgPath = storage.tempSaveImgPath
                val tempArchiveStatePath = storage.tempSaveStatePath

                withContext(Dispatchers.IO) {
                    saveScreenShotState(bitmap, tempArchiveImgPath, tempArchiveStatePath)
                }
            }
        }
    }


    /**
     * The generated JSON is written to the key file and becomes gameKeyInfo. When it parses, it is
     * also loaded into the play controller, so both views show the same layout.
     */
    override fun onSaveClick() {
        editable_game_controller_view.generateJson {
            Log.d("test", "onSaveClick: $it")
            val file = File(storage.gameKeyInfoPath)
            FileIOUtils.writeFileFromString(file, it)
            gameKeyInfo = it
            val gameKeyAdapterInfoList = try {
                Gson().fromJson<List<GameKeyAdapterInfo>?>(
                    it,
                    object : TypeToken<List<GameKeyAdapterInfo>?>() {}.type
                )
            }catch (e: JsonSyntaxException){
                e.printStackTrace()
                null
            }catch (e: JsonIOException){
                e.printStackTrace()
                null
            }
            if (gameKeyAdapterInfoList != null) {
                game_controller_view.loadData(gameKeyAdapterInfoList)
            }

        }
        // Closes the editor and resumes play after the save has been requested.
        resumeGame()
    }

    /**
     * Confirming only resumes the game. The edits are not written, so gameKeyInfo and the key file
     * keep the previous layout.
     */
    fun showEditKeyBackPopup() {
        XPopup.Builder(this)
            .isDestroyOnDismiss(true)
            .hasStatusBarShadow(false)
            .hasStatusBar(false)
            .hasNavigationBar(false)

            .isViewMode(true)
            .popupWidth(SizeUtils.dp2px(280f))
            .isDarkTheme(true)
            .asConfirm("提示", "确认不保存当前键位方案？", "取消", "确定", {
                resumeGame()
            }, null, false)
            .show()

    }

}
