// Stand-in for the Flutter embedding (the engine is not served here): a native view shown in Flutter.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
