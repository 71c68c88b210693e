// Stand-in for the Flutter embedding (the engine is not served here): the base application class.
package io.flutter.app;

import android.app.Application;

/**
 * Unlike Flutter's version, this onCreate starts no engine loading.
 */
public class FlutterApplication extends Application {}
