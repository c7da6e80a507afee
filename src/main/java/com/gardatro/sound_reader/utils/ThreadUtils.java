/*
 * Runs background work on a shared pool of five threads, and routes work to the Android main
 * thread through one Handler bound to the main Looper. The Handler sits in a holder class, so it
 * is only created on the first UI call.
 */
package com.gardatro.sound_reader.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static ExecutorService executor;

    public static void runAsync(Runnable runnable) {

        // The pool is created on first use and reused by every later call.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5);
        }

        executor.execute(runnable);

    }

    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) runnable.run();
        else MainHandlerHolder.handler.post(runnable);
    }

    public static void runOnUiThreadAtFront(Runnable runnable) {
        if (isMainThread()) runnable.run();
        else MainHandlerHolder.handler.postAtFrontOfQueue(runnable);
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void removeUiCallbacks(Runnable runnable) {
        MainHandlerHolder.handler.removeCallbacks(runnable);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delay) {

        // Unlike runOnUiThread, this always posts, even when called from the main thread.
        MainHandlerHolder.handler.postDelayed(runnable, delay);
    }

    private static class MainHandlerHolder {

        private static Handler handler = new Handler(Looper.getMainLooper());

    }

}
