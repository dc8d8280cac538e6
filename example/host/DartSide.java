package host;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Dart side of the app against a running FlutterActivity: calls methods on the native
 * channels and waits for the reply, records what native code invokes on Dart, and listens to event
 * channels. Everything runs on the main looper, which Robolectric drives from here.
 */
public class DartSide {
    /** One answer on a method channel: kind is "success", "error" or "notImplemented". */
    public static final class Reply {
        public String kind;
        public Object value;
        public String code;
        public String message;
        public boolean onMainThread;

        @Override
        public String toString() {
            return kind.equals("success") ? "success: " + value
                    : kind.equals("error") ? "error: " + code + " " + message + (value == null ? "" : " " + value)
                    : kind;
        }
    }

    /** A call that native code made on Dart. */
    public static final class Invocation {
        public final String channel;
        public final String method;
        public final Object arguments;

        Invocation(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    public final DartExecutor dart;
    public final List<Invocation> invocations = new ArrayList<>();
    public final List<Object> events = new ArrayList<>();

    public DartSide(FlutterActivity activity) {
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** Calls a native method and waits (driving the main looper) up to timeoutMs for the reply. */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = new Reply();
        dart.callFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer("success", result, null, null);
            }

            @Override
            public void error(String code, String message, Object details) {
                answer("error", details, code, message);
            }

            @Override
            public void notImplemented() {
                answer("notImplemented", null, null, null);
            }

            private void answer(String kind, Object value, String code, String message) {
                reply.onMainThread = Looper.myLooper() == Looper.getMainLooper();
                reply.value = value;
                reply.code = code;
                reply.message = message;
                reply.kind = kind;
            }
        });
        if (!waitFor(() -> reply.kind != null, timeoutMs)) throw new AssertionError("No reply to " + method);
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 20000);
    }

    /** Records every call that native code makes on channel, and answers it with answer. */
    public void handle(String channel, Object answer) {
        dart.setDartHandler(channel, (call, result) -> {
            invocations.add(new Invocation(channel, call.method, call.arguments));
            result.success(answer);
        });
    }

    /** Listens to an event channel; its events are added to events. */
    public void listen(String channel) {
        dart.listenFromDart(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add("error: " + code + " " + message);
            }

            @Override
            public void endOfStream() {
                events.add("end");
            }
        });
        idle();
    }

    /** Runs the main looper until condition holds or timeoutMs passes; background threads go on meanwhile. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
