/*
 * Turns GLRetroView's event stream into a one-way flag. The first FrameRendered event sets the
 * activity's _frameRendered to true, other events are ignored, and nothing here resets it.
 */
package com.calsara.games

import com.swordfish.libretrodroid.GLRetroView

import kotlinx.coroutines.flow.FlowCollector

class FrameRenderedEventHandler(val activity: MainActivity) : FlowCollector<GLRetroView.GLRetroEvents> {
    override suspend fun emit(value: GLRetroView.GLRetroEvents) {
        if (value == GLRetroView.GLRetroEvents.FrameRendered) {
            // Checked first so later frames leave the already-true value untouched.
            if (!activity._frameRendered.value) {
                activity._frameRendered.value = true
            }
        }
    }
}
