// Stand-in for the Flutter embedding (the engine is not served here): carries method calls between
// channels and Dart, without encoding them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
