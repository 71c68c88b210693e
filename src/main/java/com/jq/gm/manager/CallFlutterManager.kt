package com.jq.gm.manager

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Sends ad events to Dart as onAdCallBack on the plugin's channel, always from the main thread.
 * The map is copied when the event happens, because AdManager keeps changing the same map for
 * later events of one ad.
 */
object CallFlutterManager {
    /**
     * Null until setBinaryMessenger runs; events sent before then are dropped.
     */
    private var channel: MethodChannel? = null

    fun setBinaryMessenger(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "gromore_plugin")
    }

    fun onAdCallBack(map: Map<String, Any>) {
        val event = HashMap(map)
        // post always defers delivery, even when already on the main thread.
        Handler(Looper.getMainLooper()).post { channel?.invokeMethod("onAdCallBack", event) }
    }
}
