// Stand-in for the Flutter engine's BinaryMessenger (the Flutter host is no registry package).
// Messages pass as Java objects; only what the channels of this project need.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler that answers Dart's calls on a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: the handler that opens and closes an event channel's stream. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Native to Dart: a method call that the Dart side answers through callback (may be null). */
    void invokeOnDart(String channel, MethodCall call, MethodChannel.Result callback);
}
