/*
 * A serializable event record with a key code, a source and two axes, all zero by default.
 */
package com.calsara.games.entity

import java.io.Serializable

data class RetroViewKeyEvent(var motionEvent: Int = 0, var keyCode: Int = 0, var source: Int = 0, var xAxis: Float = 0f, var yAxis: Float = 0f):
    Serializable
