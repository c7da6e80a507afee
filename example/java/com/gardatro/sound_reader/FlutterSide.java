// Stand-in for the Flutter side (Dart) of the app, for the start example and the tests: it
// launches MainActivity under Robolectric, sends method calls over "flutter_native_channel" and
// sees each method that the app invokes back.
package com.gardatro.sound_reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FlutterSide {
    /**
     * Every callFromDart uses this channel name; the listener does not check the channel of the
     * calls it receives.
     */
    public static final String CHANNEL = "flutter_native_channel";

    /** An error reply. */
    public static class Error {
        public final String code;
        public final String message;

        Error(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "error " + code + ": " + message;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Each method that the app invoked, as "method: arguments". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final BinaryMessenger messenger;
    private final Consumer<String> out;

    private FlutterSide(Intent intent, Consumer<String> out) {
        this.out = out;
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        // setup() takes the activity through create, start and resume, so the Flutter engine
        // exists before its messenger is fetched.
        activity = controller.setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Each call from the app is recorded in events and passed to out; nothing is sent back
        // through the callback.
        messenger.setDartListener((channel, call, callback) -> {
            String line = call.method + ": " + call.arguments;
            events.add(line);
            out.accept("invoke " + line);
        });
    }

    public static FlutterSide launch(Intent intent, Consumer<String> out) {
        return new FlutterSide(intent, out);
    }

    public static FlutterSide launch() {
        return launch(null, line -> { });
    }

    /** Sends a call and waits for its reply: the success value or an Error. */
    public Object call(String method, Map<String, Object> arguments) {
        // The one-element arrays let the anonymous Result write back into this method. reply
        // doubles as the lock because the answer may arrive on another thread.
        final Object[] reply = new Object[1];
        final boolean[] answered = new boolean[1];
        messenger.callFromDart(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer(new Error(errorCode, errorMessage));
            }

            @Override
            public void notImplemented() {
                answer(new Error("not_implemented", method));
            }

            // Every kind of reply ends up here. Setting the value and the flag under one lock
            // keeps the loop from seeing the flag without the value.
            private void answer(Object value) {
                synchronized (reply) {
                    reply[0] = value;
                    answered[0] = true;
                }
            }
        });
        // The timeout counts passes of the loop, not real time. Each pass also idles the looper,
        // so the real wait can exceed 60 s. A reply given during callFromDart is seen on the first
        // pass.
        for (long waited = 0; waited < 60_000; waited += 10) {
            synchronized (reply) {
                if (answered[0]) {
                    // A success prints as "reply method: value"; an Error prints as "method: error
                    // code: message" through Error.toString.
                    out.accept((reply[0] instanceof Error ? "" : "reply ") + method + ": " + reply[0]);
                    return reply[0];
                }
            }
            waitMs(10);
        }
        // After 6000 unanswered passes the call fails instead of blocking the test.
        throw new IllegalStateException("no reply to " + method);
    }

    /** Sends a call whose only argument is "msg". */
    public Object call(String method, String msg) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("msg", msg);
        return call(method, arguments);
    }

    /** Lets real time pass while the main looper runs. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass advances Robolectric's looper clock by 10 ms alongside the real sleep.
            // With do-while, ms = 0 still idles the looper once, and waitMs(25) makes about three
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Sleeps at most 10 ms, cut to the time left and never negative.
                Thread.sleep(Math.min(10, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early, so the wait ends short.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** A JSON object as Flutter's codec hands it over: integers as Integer, decimals as Double. */
    public static Map<String, Object> arguments(JSONObject json) throws Exception {
        // Keys keep the JSON object's order; value() recurses into nested arrays and objects.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, value(json.get(key)));
        }
        return map;
    }

    private static Object value(Object v) throws Exception {
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(value(array.get(i)));
            }
            return list;
        }
        if (v instanceof JSONObject) {
            return arguments((JSONObject) v);
        }
        // For example, 1500 becomes Integer 1500, while 3000000000 stays a Long.
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) {
            return ((Long) v).intValue();
        }
        // JSONObject.NULL becomes null; strings, booleans and doubles pass through unchanged.
        return v == JSONObject.NULL ? null : v;
    }
}
