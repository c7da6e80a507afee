// Stand-in for the Flutter engine's binary messenger (the Flutter engine is this code's host).
// It joins the app's channels to the Dart side's stand-in: callFromDart runs the handler of a
// named channel, and what the app invokes goes to the Dart listener, held until one is set, as
// Flutter's channel buffers hold messages until Dart listens.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    public interface DartListener {
        void onInvoke(String channel, MethodCall call, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Object[]> pending = new ArrayList<>();
    private DartListener dartListener;

    synchronized void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        DartListener listener;
        synchronized (this) {
            listener = dartListener;
            if (listener == null) {
                // Keeps every message, unlike Flutter's channel buffers, which by default hold one
                // per channel and drop the oldest.
                pending.add(new Object[]{channel, call, callback});
                return;
            }
        }
        listener.onInvoke(channel, call, callback);
    }

    public void setDartListener(DartListener listener) {
        List<Object[]> held;
        synchronized (this) {
            dartListener = listener;
            held = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object[] m : held) {
            listener.onInvoke((String) m[0], (MethodCall) m[1], (MethodChannel.Result) m[2]);
        }
    }

    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
