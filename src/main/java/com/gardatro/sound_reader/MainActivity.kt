/*
 * Hosts the Flutter UI and passes lifecycle and intent events to NativeChannelBridge. The bridge
 * is attached in configureFlutterEngine before the launch intent is handled, and onNewIntent
 * repeats the same handling for later intents. For a VIEW intent with data, the content is copied
 * into the files folder, and its name, copied path and MIME type go to the bridge.
 */
package com.gardatro.sound_reader

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.gardatro.sound_reader.utils.LogUtils
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.io.File

class MainActivity : FlutterActivity() {
    val tag: String = "MainActivity"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        NativeChannelBridge.obtain().attachToEngine(this, flutterEngine, contentResolver)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first, so later getIntent calls return this intent rather than the
        // launch intent.
        setIntent(intent)
        NativeChannelBridge.obtain().onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        NativeChannelBridge.obtain().notifyResume()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // The TTS engine's settings entry opens this activity through the alias.
        if (intent.component?.className == "$packageName.TtsSettingsActivity") {
            NativeChannelBridge.obtain().notifyTtsSetting()
        }
        val uri = intent.data
        if (intent.action == Intent.ACTION_VIEW && uri != null) {
            // The type is taken from the intent first, then from the content resolver, and
            // otherwise is an empty string.
            val type = intent.type ?: contentResolver.getType(uri) ?: ""
            try {
                val name = displayName(uri)
                // The copy sits directly in filesDir under the display name, so a later share with
                // the same name overwrites it. If openInputStream returns null, nothing is
                // written, but the event is still sent.
                val copy = File(filesDir, name)
                contentResolver.openInputStream(uri)?.use { input ->
                    copy.outputStream().use { input.copyTo(it) }
                }
                NativeChannelBridge.obtain().notifyOnActionView(name, copy.absolutePath, type)
            } catch (e: Exception) {
                // Any failure while naming or copying is only logged, and no event is sent to the
                // bridge.
                LogUtils.error(tag, "copy of $uri failed", e)
            }
        }
    }

    private fun displayName(uri: Uri): String {
        // Uses the provider's display name from the first row if there is one, otherwise the last
        // path segment, and otherwise "shared".
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return uri.lastPathSegment ?: "shared"
    }
}
