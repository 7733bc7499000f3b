/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.calsara.games

class `MainActivity$$ExternalSyntheticApiModelOutline3`
