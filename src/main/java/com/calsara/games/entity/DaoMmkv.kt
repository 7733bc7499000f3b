/*
 * Reads the stored game-menu key transparency, passing 100 as the default.
 */
package com.calsara.games.entity

import com.calsara.games.util.MmkvUtil

object DaoMmkv {

    fun getGameMenuKeysTransparent(): Int {
        return MmkvUtil.decodeInt("game_menu_keys_transparent", 100)
    }
}
