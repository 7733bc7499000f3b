/*
 * Acts when the frame-rendered flag emits true: it restores emulator state, applies the volume
 * state, then calls autoSaveArchive.
 */
package com.calsara.games

import kotlinx.coroutines.flow.FlowCollector

class FrameRenderedCollector(val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions do nothing.
        if (!value) return
        activity.retroViewUtils.restoreEmulatorState(activity.retroView)
        activity.setVolumeState()
        activity.autoSaveArchive()
    }
}
