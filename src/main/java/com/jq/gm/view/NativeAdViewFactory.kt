package com.jq.gm.view

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.jq.gm.manager.AdManager
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Each view is a container that AdManager fills with a native ad, from the creation params posId,
 * viewId, width and height. Without an attached activity the container stays empty.
 */
class NativeAdViewFactory(private val activity: () -> Activity?) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Null or non-map args become an empty map, so every field falls back to "" or 0.
        val map: Map<*, *> = (args as? Map<*, *>) ?: HashMap<Any, Any>()
        val container = FrameLayout(context)
        // The activity is read once, at create time; attaching one later does not fill this view.
        activity()?.let {
            AdManager.loadNativeAdIntoView(
                it,
                map["posId"]?.toString() ?: "",
                map["viewId"]?.toString() ?: "",
                container,
                map["width"]?.toString()?.toDouble()?.toInt() ?: 0,
                map["height"]?.toString()?.toDouble()?.toInt() ?: 0
            )
        }
        return object : PlatformView {
            override fun getView(): View = container

            override fun dispose() {}
        }
    }
}
