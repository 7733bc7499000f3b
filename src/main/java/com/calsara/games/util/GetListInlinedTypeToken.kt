/*
 * Gson TypeToken subclass that captures the type List<Any> for use in deserialization.
 */
package com.calsara.games.util

import com.google.gson.reflect.TypeToken

class GetListInlinedTypeToken : TypeToken<List<Any>>() {
}
