// Stand-in for the Flutter embedding (the engine is not served here): the view factories by type.
// createView is what Dart does when a widget shows a platform view of that type.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter declares this an interface.
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformView createView(Context context, String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) throw new IllegalArgumentException("no factory for " + viewTypeId);
        return factory.create(context, viewId, args);
    }
}
