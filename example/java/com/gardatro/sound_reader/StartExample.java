// The start: runs the app under Robolectric with the Flutter side's stand-in, which reads method
// calls from the file named by -Dcalls (one JSON object a line: "method" with its arguments, or
// "wait" in milliseconds), sends each over the channel and prints each reply and each method that
// the app invokes back.
package com.gardatro.sound_reader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // Without -Dcalls, example/calls.jsonl is read, relative to the working folder.
        String calls = System.getProperty("calls", "example/calls.jsonl");
        FlutterSide flutter = FlutterSide.launch(null, System.out::println);
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = FlutterSide.arguments(new JSONObject(line));
            // A "wait" line only lets time pass; any other key on it is ignored.
            if (arguments.containsKey("wait")) {
                flutter.waitMs(((Number) arguments.get("wait")).longValue());
                continue;
            }
            // Removing "method" leaves only the call's arguments in the map.
            String method = (String) arguments.remove("method");
            // Only noise_reduce names an input recording, as "inputaac" in the JSON text of "msg".
            // A missing or unparsable msg gives null.
            String input = "noise_reduce".equals(method) ? inputRecording((String) arguments.get("msg")) : null;
            if (input != null && new File(input).exists()) {
                DeviceMedia.provideRecording(input);
            }
            try {
                flutter.call(method, arguments);
            } catch (Exception e) {
                System.out.println("exception " + method + ": " + e);
            }
        }
        // The app's files live in a folder that Robolectric deletes at the end: saved audio is
        // copied to target/audios.
        File[] audios = new File(flutter.activity.getFilesDir(), "audios").listFiles();
        // listFiles gives null when no audios folder was made.
        for (File audio : audios == null ? new File[0] : audios) {
            Path copy = Paths.get("target", "audios", audio.getName());
            Files.createDirectories(copy.getParent());
            Files.copy(audio.toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("copied " + audio + " to " + copy);
        }
    }

    private static String inputRecording(String msg) {
        try {
            return new JSONObject(msg).getString("inputaac");
        } catch (Exception e) {
            return null;
        }
    }
}
