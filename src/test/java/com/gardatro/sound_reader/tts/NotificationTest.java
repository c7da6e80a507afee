/*
 * Checks the playback notification and the events the app sends the Flutter side when it is shown,
 * tapped or launched with content. The notification call only requests the service start, so the
 * show helper takes that intent and runs TtsNotifyService by hand. Events are read from
 * FlutterSide.events, which records each method the app invokes.
 */
package com.gardatro.sound_reader.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.gardatro.sound_reader.FlutterSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The notification call must reply true and request a start of TtsNotifyService. The helper
     * then builds and starts the service with that same intent and returns the notification the
     * service last put in the foreground.
     */
    private Notification show(FlutterSide flutter, boolean playing) throws Exception {
        String msg = new JSONObject().put("show", true).put("playing", playing).put("title", "第一章").toString();
        assertEquals(true, flutter.call("notification", msg));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TtsNotifyService.class.getName(), start.getComponent().getClassName());
        TtsNotifyService service = Robolectric.buildService(TtsNotifyService.class, start).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void showStartsForegroundServiceAndHideStopsIt() throws Exception {
        FlutterSide flutter = FlutterSide.launch();
        Notification notification = show(flutter, true);
        assertEquals("第一章", notification.extras.getString(Notification.EXTRA_TEXT));
        // The title comes from the app_name string resource, and the text comes from the title
        // passed in the call.
        assertEquals("声音阅读", notification.extras.getString(Notification.EXTRA_TITLE));
        String msg = new JSONObject().put("show", false).put("playing", false).put("title", "").toString();
        assertEquals(true, flutter.call("notification", msg));
        // show set to false leads the app to stop the service.
        assertEquals(TtsNotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void buttonSendsPauseOrPlay() throws Exception {
        FlutterSide flutter = FlutterSide.launch();
        for (boolean playing : new boolean[]{true, false}) {
            // The first action of the notification is the play/pause button; its saved intent is
            // the service intent the button would send.
            Notification.Action action = show(flutter, playing).actions[0];
            Intent tap = shadowOf(action.actionIntent).getSavedIntent();
            Robolectric.buildService(TtsNotifyService.class, tap).create().startCommand(0, 2);
            // Lets the main looper run, so that the forwarded command can reach the Flutter side
            // as an event before the check.
            flutter.waitMs(10);
            String word = playing ? "pause" : "play";
            assertEquals(word, action.title.toString());
            // playing true gives "pause" and false gives "play". The word is both the button label
            // and the option sent as on_tap_notification_option.
            assertTrue(flutter.events.toString(), flutter.events.contains("on_tap_notification_option: " + word));
        }
    }

    @Test
    public void tapOpensMainActivityWithTheEvent() throws Exception {
        FlutterSide flutter = FlutterSide.launch();
        Intent open = shadowOf(show(flutter, true).contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("extra_from_notification", false));
        // The tap is delivered as a new intent to the running activity, the same way SINGLE_TOP
        // delivers it on a device.
        flutter.controller.newIntent(open);
        assertTrue(flutter.events.toString(), flutter.events.contains("on_tap_notification: true"));
    }

    @Test
    public void resumeAndActionViewEvents() throws Exception {
        File shared = new File(app.getCacheDir(), "book.txt");
        Files.write(shared.toPath(), "从前有座山".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "text/plain");
        // Launching with a VIEW intent runs handleIntent from configureFlutterEngine, so
        // on_action_view is the first recorded event.
        FlutterSide flutter = FlutterSide.launch(view, line -> { });
        assertTrue(flutter.events.contains("on_resume: onResume"));
        String event = flutter.events.get(0);
        assertTrue(event, event.startsWith("on_action_view: "));
        JSONObject args = new JSONObject(event.substring("on_action_view: ".length()));
        assertEquals("book.txt", args.getString("name"));
        assertEquals("text/plain", args.getString("type"));
        // The path in the event points to the app's own copy, whose bytes must match the shared
        // file.
        assertEquals("从前有座山", new String(Files.readAllBytes(new File(args.getString("path")).toPath()), StandardCharsets.UTF_8));
    }
}
