/*
 * Every caller gets the same private preferences file, so flags such as consent are shared across
 * the app.
 */
package com.gardatro.sound_reader;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static final String PREFS_NAME = "sound_reader_prefs";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
