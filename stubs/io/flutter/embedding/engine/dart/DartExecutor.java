// Stand-in for the Flutter embedding (the engine is not served here): the messenger between the
// app's channels and the Dart side. There is no Dart code: a caller plays it, sending method calls
// with callFromDart and seeing the app's calls to Dart through setDartSide.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** What Dart receives: each call the app makes to Dart on a channel. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (dartSide != null) dartSide.onMethodCall(channel, call);
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Dart calls a method on a channel; a channel without a handler answers notImplemented. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        // The handler runs at once on this thread, while Flutter delivers Dart's calls on the main
        // thread.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }
}
