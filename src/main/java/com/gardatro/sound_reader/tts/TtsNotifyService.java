/*
 * Runs as a started foreground service whose single notification reflects TtsNotificationHelper's
 * static isPlaying flag and notificationText. Each start first forwards any command extra to
 * NativeChannelBridge, then rebuilds and reposts the notification, so a button tap both reaches
 * the Flutter side and refreshes the button. Tapping the notification body reopens MainActivity.
 */
package com.gardatro.sound_reader.tts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.gardatro.sound_reader.MainActivity;
import com.gardatro.sound_reader.NativeChannelBridge;
import com.gardatro.sound_reader.R;
import com.gardatro.sound_reader.utils.TtsNotificationHelper;

/**
 * Foreground service that shows the playback notification. Its one button sends "pause" while
 * playing and "play" otherwise back to the Flutter side.
 */
public class TtsNotifyService extends Service {
    static final String CHANNEL_ID = "tts_play";
    static final String EXTRA_COMMAND = "extra_command";
    /**
     * One fixed id, so each startForeground call replaces the same notification.
     */
    static final int NOTIFICATION_ID = 9395;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);
        if (command != null) {
            NativeChannelBridge.Companion.obtain().sendCommand(command);
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android O on; this step runs on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // SINGLE_TOP delivers the tap to a running MainActivity through onNewIntent instead of
        // opening a second copy.
        Intent open = new Intent(this, MainActivity.class)
                .putExtra(TtsNotificationHelper.EXTRA_FROM_NOTIFICATION, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String command = TtsNotificationHelper.isPlaying ? "pause" : "play";
        // The button intent targets this service, so a tap comes back into onStartCommand with the
        // command extra. Request codes 0 and 1 keep the two PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes the command on each rebuild.
        Intent button = new Intent(this, TtsNotifyService.class).putExtra(EXTRA_COMMAND, command);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(TtsNotificationHelper.notificationText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .addAction(new Notification.Action.Builder(null, command, PendingIntent.getService(this, 1, button, flags)).build())
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }
}
