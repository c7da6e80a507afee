/*
 * Sends logging calls to android.util.Log only in part. error, info and isLoggable are passed
 * through to Log, while every verbose, debug, warn and wtf overload drops its message and returns
 * 0, so those levels never produce output.
 */
package com.gardatro.sound_reader.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Returns 0 in place of a written-byte count, so a caller cannot tell a dropped message from a
     * written one.
     */
    public static int verbose(String TAG, String msg){
        return 0;
    }

    public static int verbose(String TAG, String msg, Throwable tr){
        return 0;
    }

    public static int error(String TAG, String msg){
        return Log.e(TAG, msg);
    }

    public static int error(String TAG, String msg, Throwable tr){
        return Log.e(TAG, msg, tr);
    }

    public static int info(String TAG, String msg){
        return Log.i(TAG, msg);
    }

    public static int debug(String TAG, String msg){
        return 0;
    }

    public static int debug(String TAG, String msg, Throwable tr){
        return 0;
    }

    public static boolean isLoggable(String TAG, int level){
        return Log.isLoggable(TAG, level);
    }

    public static int warn(String TAG, String msg, Throwable tr){
        return 0;
    }

    public static int warn(String TAG, String msg){
        return 0;
    }

    public static int wtf(String TAG, String msg){
        return 0;
    }

    public static int wtf(String TAG, String msg, Throwable tr){
        return 0;
    }

}
