/*
 * Passes debug and error messages straight to Android's Log.
 */
package com.evvotec.app

import android.util.Log

object LogUtils {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
