package com.calsara.games

import com.calsara.games.util.visible

internal fun MainActivity.showSettingsAndPause() {
    visible(this@showSettingsAndPause.layout_setting, true)
    visible(this@showSettingsAndPause.layout_game_control, false)
    // Pauses emulation while the settings layout replaces the game controls.
    retroView.onPause()
}
