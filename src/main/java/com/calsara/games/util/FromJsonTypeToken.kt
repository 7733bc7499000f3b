/*
 * Gson TypeToken subclass that captures the type Any for use in deserialization.
 */
package com.calsara.games.util

import com.google.gson.reflect.TypeToken

class FromJsonTypeToken : TypeToken<Any>() {
}
