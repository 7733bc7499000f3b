// Stand-in for an authorization SDK that is not served anywhere reachable. It grants nothing,
// holds no key and answers no one: attaching it only notes that it was called.
package com.wh.authsdk

import android.app.Application
import android.util.Log

object AuthApplication {
    @JvmStatic
    fun attach(app: Application) {
        Log.i("AuthApplication", "stand-in: no authorization service here, nothing granted")
    }
}
