/*
 * Gson TypeToken subclass that also captures List<Any>, in the same way as
 * GetListInlinedTypeToken.
 */
package com.calsara.games.util

import com.google.gson.reflect.TypeToken

class GetListTypeToken : TypeToken<List<Any>>() {
}
