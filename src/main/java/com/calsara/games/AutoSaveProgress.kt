/*
 * Loops until the activity finishes, preserving emulator state every two seconds, but only while
 * unpaused, not destroyed and after a frame has rendered.
 */
package com.calsara.games

import kotlinx.coroutines.delay

internal suspend fun MainActivity.autoSaveProgress() {
    while (!isFinishing) {
        delay(2000L)
        if (!isPaused && !isDestroyed && frameRendered.value) {
            retroViewUtils.preserveEmulatorState(retroView)
        }
    }
}
