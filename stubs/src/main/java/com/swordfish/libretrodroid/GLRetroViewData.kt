// Stand-in for LibretroDroid's start-up settings of the emulator view (see GLRetroView.kt).
package com.swordfish.libretrodroid

import android.content.Context

/**
 * Context goes unused here; LibretroDroid derives default directories from it.
 */
class GLRetroViewData(context: Context) {
    var coreFilePath: String = ""
    var gameFilePath: String? = null
    var gameFileBytes: ByteArray? = null
    var variables: Array<Variable> = arrayOf()
    var shader: ShaderConfig? = null
    var saveRAMState: ByteArray? = null
}

class Variable(val key: String, val value: String)

sealed class ShaderConfig {
    object LCD : ShaderConfig()
}
