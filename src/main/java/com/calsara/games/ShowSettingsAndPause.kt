/*
 * Shows the settings layout, hides the game controls and pauses the emulator view.
 */
package com.calsara.games

import com.calsara.games.util.visible

internal fun MainActivity.showSettingsAndPause() {
    layout_setting.visible(true)
    layout_game_control.visible(false)
    retroView.onPause()
}
