/*
 * Builds the Android intents for the store, sharing, feedback and web-page actions and starts
 * them. Each public method ends in start(), which turns a missing handler app into a log entry.
 */
package com.gardatro.sound_reader.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The Android intents behind the rate, share, feedback and web-page calls.
 */
public class AppActions {
    private static final String TAG = "AppActions";

    public static void rateApp(Activity activity) {
        openUri(activity, "market://details?id=" + activity.getPackageName());
    }

    public static void shareApp(Activity activity, String storeUrl, String appName, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // The shared text is content, a newline, then storeUrl.
        intent.putExtra(Intent.EXTRA_TEXT, content + "\n" + storeUrl);
        // The chooser carries the real SEND intent in its EXTRA_INTENT.
        start(activity, Intent.createChooser(intent, appName));
    }

    public static void sendFeedback(Activity activity, String text) {
        // A bare mailto: URI limits the choice to mail apps, with no recipient set.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(activity, intent);
    }

    public static void shareFile(Context context, String title, String path) {
        // The authority is the package name plus ".fileprovider". FileProvider throws
        // IllegalArgumentException for a path outside its configured folders.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the receiving app read access to this one content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, title));
    }

    public static void goToTalkitout(Context context) {
        openUri(context, "market://details?id=com.gardatro.talkitout");
    }

    public static void goToBeian(Context context) {
        openUri(context, "https://beian.miit.gov.cn/");
    }

    private static void openUri(Context context, String uri) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static void start(Context context, Intent intent) {
        // Only ActivityNotFoundException is caught; any other exception from startActivity reaches
        // the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG, "no app for " + intent, e);
        }
    }
}
