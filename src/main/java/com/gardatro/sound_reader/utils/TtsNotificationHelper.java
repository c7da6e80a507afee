/*
 * Keeps process-wide static state for the TTS notification and starts or stops TtsNotifyService.
 * startTtsService records the playing flag and text, keeps the intent and starts the service.
 * stopTtsService clears that state and stops the service only if an intent from an earlier start
 * in this process is still held.
 */
package com.gardatro.sound_reader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gardatro.sound_reader.tts.TtsNotifyService;

/**
 * TTS 通知服务的启动、停止以及通知权限申请。
 */
public class TtsNotificationHelper {

    public static boolean isPlaying = false;
    public static String notificationText = "";

    public static void stopTtsService(Context context) {
        isPlaying = false;
        notificationText = "";
        if (serviceIntent != null) {
            context.stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    public static void startTtsService(Context context, int notificationId, String channelId, String text, boolean playing) {
        serviceIntent = new Intent(context, TtsNotifyService.class);
        isPlaying = playing;
        notificationText = text;

        // From API 26 a service must be started with startForegroundService, and it then has to
        // call startForeground soon after or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void requestNotificationPermission(Activity activity) {
        // The flag is set only on API 33 and later, so the POST_NOTIFICATIONS check and request
        // run at most once per process; below API 33 this method does nothing.
        if (permissionRequested) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequested = true;
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        9394);
            }
        }
    }

    public static final String EXTRA_FROM_NOTIFICATION = "extra_from_notification";

    static Intent serviceIntent;
    /**
     * Package-private and process-wide. Both fields reset when the process restarts.
     */
    static boolean permissionRequested;
}
