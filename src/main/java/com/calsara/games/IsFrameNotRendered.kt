/*
 * Stays true until a FrameRendered event sets _frameRendered.
 */
package com.calsara.games

internal fun MainActivity.isFrameNotRendered(): Boolean = !_frameRendered.value
