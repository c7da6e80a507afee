/*
 * Checks the channel's replies and side effects from the Dart side's point of view. Each test gets
 * a freshly launched MainActivity through FlutterSide, sends calls and compares the replies. The
 * side effects are read back through Robolectric shadows: the queue of started activities, shared
 * preferences, the log and the settings and power shadows. Each getNextStartedActivity call takes
 * the oldest queued intent, so the checks must follow the order in which the calls were made.
 */
package com.gardatro.sound_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private FlutterSide flutter;
    private ShadowActivity activity;

    @Before
    public void setUp() {
        // A new activity per test, so the queue of started intents is empty when each test begins.
        flutter = FlutterSide.launch();
        activity = shadowOf(flutter.activity);
    }

    /**
     * Before consent, both the reply and initSdks leave no SDK object. set_user_agree stores the
     * consent flag in the shared preferences, and the SDK object exists afterwards.
     */
    @Test
    public void userAgreementIsStoredAndStartsTheSdks() {
        assertEquals(false, flutter.call("check_user_agree", (String) null));
        MyApplication.initSdks(flutter.activity);
        assertNull(MyApplication.getWxApi(flutter.activity));
        assertEquals(true, flutter.call("set_user_agree", (String) null));
        assertEquals(true, flutter.call("check_user_agree", (String) null));
        assertTrue(PreferenceHelper.getPrefs(flutter.activity).getBoolean("key_private_agreed_5", false));
        assertTrue(MyApplication.getWxApi(flutter.activity) != null);
    }

    @Test
    public void filePathsByType() {
        String files = flutter.activity.getFilesDir().getAbsolutePath();
        // With type 0, only the last path segment is kept and placed under works/ttsmodule. For
        // example, a/b/voice.bin becomes files/works/ttsmodule/voice.bin.
        assertEquals(files + "/works/ttsmodule/voice.bin",
                flutter.call("get_file_path", "{\"fileName\":\"a/b/voice.bin\",\"filePathType\":0}"));
        // Type 1 puts the name under the audios folder.
        assertEquals(files + "/audios/line.wav",
                flutter.call("get_file_path", "{\"fileName\":\"line.wav\",\"filePathType\":1}"));
        // An unknown type such as 7 gives an empty string, not an error reply.
        assertEquals("", flutter.call("get_file_path", "{\"fileName\":\"x\",\"filePathType\":7}"));
    }

    @Test
    public void simpleReplies() {
        assertEquals("xiaomi", flutter.call("get_app_channel", (String) null));
        assertEquals(true, flutter.call("mark_log", "note"));
        // report_event logs its event and value as "event=value" under the EventReporter tag and
        // replies "running".
        assertEquals("running", flutter.call("report_event", "{\"event\":\"open\",\"value\":\"home\"}"));
        assertEquals("open=home", ShadowLog.getLogsForTag("EventReporter").get(0).msg);
        // An unknown method comes back as an error reply with code "error_code", not as
        // notImplemented.
        FlutterSide.Error error = (FlutterSide.Error) flutter.call("no_such_method", (String) null);
        assertEquals("error_code", error.code);
        assertEquals(true, flutter.call("set_max_volume_rate", "{\"rate\":1.5}"));
        // The rate is stored in TorchTtsPlayer's static volumeGain field, and the delta of 0
        // requires that exact float.
        assertEquals(1.5f, com.gardatro.sound_reader.utils.TorchTtsPlayer.volumeGain, 0f);
    }

    @Test
    public void reportEventWithBadJsonThrows() {
        try {
            flutter.call("report_event", "not json");
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof org.json.JSONException);
        }
    }

    @Test
    public void backToDeskAndFinish() {
        assertEquals(true, flutter.call("back_to_desk", (String) null));
        // back_to_desk starts a MAIN intent with the HOME category rather than finishing the
        // activity; finishing is done by a separate call.
        Intent home = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(true, flutter.call("finish_activity", (String) null));
        assertTrue(flutter.activity.isFinishing());
    }

    @Test
    public void overlayAndBatteryPermissions() {
        String pkg = flutter.activity.getPackageName();
        assertEquals(false, flutter.call("has_overlayer", (String) null));
        // Without the overlay permission, the request opens the overlay settings screen for this
        // package and still replies true.
        assertEquals(true, flutter.call("req_overlayer", (String) null));
        Intent overlay = activity.getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.getAction());
        assertEquals("package:" + pkg, overlay.getData().toString());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, flutter.call("req_overlayer", (String) null));
        // Once the permission is granted, the same request replies true and starts nothing.
        assertNull(activity.getNextStartedActivity());
        assertEquals(true, flutter.call("has_overlayer", (String) null));

        assertEquals(false, flutter.call("has_ignore_battery", (String) null));
        // The battery request also opens settings, with a package: URI for this app, and
        // has_ignore_battery only becomes true after the power manager shadow reports the
        // exemption.
        assertEquals(true, flutter.call("req_ignore_battery", (String) null));
        Intent battery = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(Uri.parse("package:" + pkg), battery.getData());
        PowerManager pm = (PowerManager) flutter.activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(pkg, true);
        assertEquals(true, flutter.call("has_ignore_battery", (String) null));
    }

    @Test
    public void actionIntents() throws Exception {
        flutter.call("feedback", "too slow");
        Intent mail = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("too slow", mail.getStringExtra(Intent.EXTRA_TEXT));

        flutter.call("share_app", "https://example.org/");
        // The share intents arrive wrapped in a chooser, so the SEND intent is read from the
        // chooser's EXTRA_INTENT.
        Intent share = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://example.org/推荐使用"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("apkName=com.gardatro.sound_reader"));

        File audio = new File(flutter.activity.getFilesDir(), "audios/a.wav");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[]{1, 2});
        // The file must exist under the audios folder for FileProvider to issue a content URI with
        // the package's fileprovider authority.
        assertEquals("ok", flutter.call("share_file", audio.getAbsolutePath()));
        Intent file = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.gardatro.sound_reader.fileprovider", uri.getAuthority());

        flutter.call("rate_us", (String) null);
        // The store and web-page calls each start a single VIEW intent, and the final null check
        // shows that no extra activity was started.
        assertEquals("market://details?id=com.gardatro.sound_reader", activity.getNextStartedActivity().getDataString());
        flutter.call("go_to_talkitout", (String) null);
        assertEquals("market://details?id=com.gardatro.talkitout", activity.getNextStartedActivity().getDataString());
        flutter.call("go_to_beian", (String) null);
        assertEquals("https://beian.miit.gov.cn/", activity.getNextStartedActivity().getDataString());
        assertNull(activity.getNextStartedActivity());
    }
}
