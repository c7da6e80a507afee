/*
 * Builds absolute file paths in the app's internal files directory, with one subdirectory per
 * kind: audios, log and works/ttsmodule. Each method creates its directory and any parents when
 * missing, then returns the directory joined with fileName; the file itself is not created.
 */
package com.gardatro.sound_reader.utils;

import android.content.Context;

import java.io.File;

public class StoragePaths {
    public static String getAudioPath(Context ctx,String fileName) {
        String path = ctx.getFilesDir().getAbsolutePath() + File.separator + "audios";
        File file = new File(path);
        if (!file.exists()) {
            // The mkdirs result is ignored, so a failed create still returns the path.
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator + fileName;
    }

    public static String getLogPath(Context ctx,String fileName) {
        String path = ctx.getFilesDir().getAbsolutePath() + File.separator + "log";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator + fileName;
    }

    public static String getTtsModulePath(Context ctx,String fileName) {
        String path = ctx.getFilesDir().getAbsolutePath() + File.separator + "works/ttsmodule";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator + fileName;
    }
}
