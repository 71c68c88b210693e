// Stand-in for the Flutter embedding (the engine is not served here): makes platform views.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    /**
     * Codec discarded, unlike Flutter.
     */
    protected PlatformViewFactory(StandardMessageCodec createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
