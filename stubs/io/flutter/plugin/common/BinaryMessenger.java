// Stand-in for the Flutter engine's embedding API, which is not served. It is the link to the
// Dart side, with no codecs and no threads: whoever plays the engine implements it, receives each
// channel's handler through it and gets each call that the plugin makes towards Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}
