/*
 * Four directions listed counter-clockwise from TOP, with ordinals 0 to 3.
 */
package com.calsara.games.jostick

enum class DIRECTION {
    TOP, LEFT, BOTTOM, RIGHT
}
