// Stand-in for the Flutter embedding (the engine is not served here): names the codec of platform
// view creation parameters, which the stand-in passes on undecoded.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's encode/decode methods.
 */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
