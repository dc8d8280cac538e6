// Stand-in for the Flutter engine's DartExecutor (the Flutter host is no registry package).
// It carries messages between the native channels and a Dart side played by the host example or
// a test: Dart's calls reach the native handlers on the main looper, as in Flutter; native calls
// and events reach whatever the Dart side registered, also on the main looper.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Map<String, EventChannel.EventSink> dartSinks = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) nativeHandlers.remove(channel); else nativeHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeOnDart(String channel, MethodCall call, MethodChannel.Result callback) {
        main.post(() -> {
            MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
            if (handler == null) {
                Log.w("DartExecutor", "No Dart handler on " + channel + " for " + call.method);
                if (callback != null) callback.notImplemented();
                return;
            }
            handler.onMethodCall(call, callback != null ? callback : new Ignored());
        });
    }

    /** Dart side: the handler for the native side's calls on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart side: a method call, delivered on the main looper as Flutter does. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.Result result = reply != null ? reply : new Ignored();
        main.post(() -> {
            MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
            if (handler == null) {
                result.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
    }

    /** Dart side: listens on an event channel; events reach sink on the main looper. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        main.post(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (handler == null) return;
            dartSinks.put(channel, sink);
            handler.onListen(arguments, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    main.post(() -> sink.success(event));
                }

                @Override
                public void error(String code, String message, Object details) {
                    main.post(() -> sink.error(code, message, details));
                }

                @Override
                public void endOfStream() {
                    main.post(sink::endOfStream);
                }
            });
        });
    }

    /** Dart side: stops listening on an event channel. */
    public void cancelFromDart(String channel, Object arguments) {
        main.post(() -> {
            EventChannel.StreamHandler handler = streamHandlers.get(channel);
            if (dartSinks.remove(channel) != null && handler != null) handler.onCancel(arguments);
        });
    }

    private static final class Ignored implements MethodChannel.Result {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    }
}
