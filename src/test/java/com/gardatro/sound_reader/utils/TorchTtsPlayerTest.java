/*
 * Robolectric tests for TorchTtsPlayer through the Flutter channel: play_audio_track requests, the
 * inference and play events, saved WAV files, pause, resume, stop and the reset calls.
 * RecordingAudioTrack replaces AudioTrack, so progress shows up in
 * RecordingAudioTrack.soundSamples and writes take real time. setUp sets speaker 124 and speed 1.0
 * and then clears the events, and tearDown stops the track. The helpers poll with bounded waits,
 * and a missing event fails the test through waitFor.
 */
package com.gardatro.sound_reader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardatro.sound_reader.FlutterSide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAudioTrack.class)
public class TorchTtsPlayerTest {
    private FlutterSide flutter;

    @Before
    public void setUp() {
        flutter = FlutterSide.launch();
        // Speaker 124 with every embedding value 0.1 and speed 1.0 is the baseline that every test
        // starts from.
        assertEquals(true, resetSpkId(124, 0.1));
        assertEquals(true, flutter.call("reset_speed", "{\"speed\":1.0}"));
        // Clears the events left by the setup calls, so the asserts only see events from the test
        // itself.
        flutter.events.clear();
    }

    @After
    public void tearDown() {
        // Stops playback so audio from one test does not keep writing during the next.
        flutter.call("stop_audio_track", (String) null);
    }

    private Object resetSpkId(int spkId, double emb) {
        Map<String, Object> args = new HashMap<>();
        // The "msg" value is itself a JSON string carrying spkid and speed.
        args.put("msg", "{\"spkid\":" + spkId + ",\"speed\":1.0}");
        args.put("embs_spk", Collections.nCopies(512, emb));
        args.put("embs_lang", Collections.nCopies(4, 0.25));
        return flutter.call("reset_spkid", args);
    }

    private Object play(String line, int phonemes, int total, int index, boolean saveFile) throws Exception {
        return play(line, phonemes, total, index, saveFile, false);
    }

    private Object play(String line, int phonemes, int total, int index, boolean saveFile, boolean mergeTry) throws Exception {
        List<Integer> phns = new ArrayList<>();
        for (int i = 0; i < phonemes; i++) {
            // Phoneme ids cycle through 3 to 22, so 25 phonemes give 3..22 and then 3..7.
            phns.add(3 + i % 20);
        }
        // isempty is true only when there are no phonemes, and validlen is the phoneme count.
        JSONObject msg = new JSONObject().put("lineinfo", line).put("isempty", phonemes == 0).put("total", total)
                .put("index", index).put("txtcontent", line).put("validlen", phonemes)
                .put("savefile", saveFile).put("mergetry", mergeTry);
        Map<String, Object> args = new HashMap<>();
        args.put("msg", msg.toString());
        args.put("phns", phns);
        return flutter.call("play_audio_track", args);
    }

    private void playUntilHeard() throws Exception {
        long before = RecordingAudioTrack.soundSamples.get();
        // 200 phonemes make a line long enough to still be playing while the test acts on it.
        play("long", 200, 1, 0, false);
        // Polls for at most 500 × 10 ms = 5 s until the first nonzero sample is written.
        for (int i = 0; i < 500 && RecordingAudioTrack.soundSamples.get() == before; i++) {
            flutter.waitMs(10);
        }
    }

    /** Once the block being written has ended, no more sound is written. */
    private long assertNoMoreSound() {
        // The first 100 ms let the block already being written finish; the next 300 ms must then
        // add no sample.
        flutter.waitMs(100);
        long written = RecordingAudioTrack.soundSamples.get();
        flutter.waitMs(300);
        assertEquals(written, RecordingAudioTrack.soundSamples.get());
        return written;
    }

    private void waitFor(String event) {
        // At most 500 × 20 ms = 10 s before the assert fails and lists the events seen.
        for (int i = 0; i < 500 && !flutter.events.contains(event); i++) {
            flutter.waitMs(20);
        }
        assertTrue(flutter.events + " lacks " + event, flutter.events.contains(event));
    }

    private String savedFile() {
        for (String event : flutter.events) {
            if (event.startsWith("save_audio_file: ")) {
                return event.substring("save_audio_file: ".length());
            }
        }
        return null;
    }

    @Test
    public void playSendsInferenceAndPlayResults() throws Exception {
        assertEquals(true, play("first", 4, 1, 0, false));
        // Events read total_index_line, so total 1, index 0 and line "first" give "1_0_first".
        waitFor("inference_result: 1_0_first");
        waitFor("tts_play_result: 1_0_first");
        assertTrue(RecordingAudioTrack.soundSamples.get() > 0);
        assertEquals(true, play("empty", 0, 1, 0, false));
        waitFor("tts_play_result: 1_0_empty");
    }

    @Test
    public void aModelThatFailsToLoadIsLoadedAgainOnTheNextLine() throws Exception {
        // Clearing the cached encoder path and session forces the next line to load the encoder
        // from the file.
        ReflectionHelpers.setStaticField(TorchTtsPlayer.class, "encoderPath", "");
        ReflectionHelpers.setStaticField(TorchTtsPlayer.class, "encoderSession", null);
        File model = new File(flutter.activity.getFilesDir(), "tts_enc_sim_v088.onnx");
        // Three bytes are not a loadable model, yet the next assert shows that an inference_result
        // is still sent.
        Files.write(model.toPath(), new byte[]{1, 2, 3});
        play("truncated", 4, 1, 0, false);
        waitFor("inference_result: 1_0_truncated");
        // With the broken file deleted, the next line has to load the model again and play.
        assertTrue(model.delete());
        play("whole", 4, 1, 0, false);
        waitFor("tts_play_result: 1_0_whole");
    }

    @Test
    public void mergeTryPlaysWithItsOwnEmbeddings() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("embs_spk", Collections.nCopies(512, 0.3));
        args.put("embs_lang", Collections.nCopies(4, 0.25));
        assertEquals(true, flutter.call("reset_mergetry", args));
        long before = RecordingAudioTrack.soundSamples.get();
        assertEquals(true, play("try", 4, 1, 0, false, true));
        waitFor("tts_play_result: 1_0_try");
        assertTrue(RecordingAudioTrack.soundSamples.get() > before);
    }

    @Test
    public void savedWavHeaderMatchesItsDataAndLengthFollowsPhonemes() throws Exception {
        assertEquals(true, flutter.call("set_max_volume_rate", "{\"rate\":1.0}"));
        // Two parts, index 0 and 1 of total 2, with 5 phonemes each, are saved together as one
        // file of 10 phonemes.
        play("a", 5, 2, 0, true);
        play("a", 5, 2, 1, true);
        for (int i = 0; i < 500 && savedFile() == null; i++) {
            flutter.waitMs(20);
        }
        File first = new File(savedFile());
        byte[] wav = Files.readAllBytes(first.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 4 holds the RIFF size, which is the file length minus 8.
        assertEquals(wav.length - 8, header.getInt(4));
        // Offset 40 holds the data size, which is the file length minus the 44-byte header.
        assertEquals(wav.length - 44, header.getInt(40));
        // Audio format 3 is IEEE float in the WAV fmt chunk.
        assertEquals(3, header.getShort(20));
        flutter.events.clear();
        // First float sample, used below to check that the volume rate scales the samples.
        float peak = header.getFloat(44);

        assertEquals(true, flutter.call("set_max_volume_rate", "{\"rate\":2.0}"));
        play("b", 20, 1, 0, true);
        for (int i = 0; i < 500 && savedFile() == null; i++) {
            flutter.waitMs(20);
        }
        byte[] longer = Files.readAllBytes(new File(savedFile()).toPath());
        // Data length grows in step with phonemes: if 10 phonemes gave 4000 data bytes, 20 have to
        // give 8000.
        assertEquals(20 * (wav.length - 44) / 10, longer.length - 44);
        // Rate 2.0 against 1.0 has to double the first sample.
        assertEquals(2 * peak, ByteBuffer.wrap(longer).order(ByteOrder.LITTLE_ENDIAN).getFloat(44), 1e-6);
    }

    @Test
    public void resetsReplyFalseOnBadInput() {
        // Without spkid in msg the reset is refused.
        assertEquals(false, flutter.call("reset_spkid", "{\"speed\":1.0}"));
        // "fast" is not JSON, so the speed reset replies false.
        assertEquals(false, flutter.call("reset_speed", "fast"));
        // null arguments are refused, while the same call with both embedding lists succeeds.
        assertEquals(false, flutter.call("reset_mergetry", (String) null));
        Map<String, Object> args = new HashMap<>();
        args.put("embs_spk", Collections.nCopies(512, 0.3));
        args.put("embs_lang", Collections.nCopies(4, 0.25));
        assertEquals(true, flutter.call("reset_mergetry", args));
    }

    @Test
    public void msgThatIsNotJsonRunsNoInference() {
        Map<String, Object> args = new HashMap<>();
        args.put("msg", "not json");
        args.put("phns", Collections.singletonList(3));
        // Invalid msg JSON is refused at once, and the 300 ms wait shows that no event follows
        // later.
        assertEquals(false, flutter.call("play_audio_track", args));
        flutter.waitMs(300);
        assertTrue(flutter.events.toString(), flutter.events.isEmpty());
    }

    @Test
    public void resetDropsStaleRequestAndItsEvents() throws Exception {
        play("busy", 30, 1, 0, false);
        play("stale", 10, 1, 0, false);
        // The reset comes while "busy" is still being worked on and "stale" is waiting behind it.
        assertEquals(true, flutter.call("reset_audio_track", (String) null));
        play("fresh", 3, 1, 0, false);
        waitFor("tts_play_result: 1_0_fresh");
        // No event of the dropped "stale" request is sent, not even after "fresh" has finished.
        assertFalse(flutter.events.toString(), flutter.events.toString().contains("stale"));
    }

    @Test
    public void speakerChangeSkipsQueuedAudioOfTheOldSpeaker() throws Exception {
        playUntilHeard();
        // A speaker change while the long line plays must stop the audio already queued for
        // speaker 124.
        assertEquals(true, resetSpkId(125, 0.4));
        assertNoMoreSound();
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        playUntilHeard();
        assertEquals("ok", flutter.call("pause_audio_track", (String) null));
        // Pausing has to stop the writes; the sample count at that point is the baseline for
        // resume.
        long paused = assertNoMoreSound();
        assertEquals("ok", flutter.call("resume_audio_track", (String) null));
        flutter.waitMs(300);
        assertTrue(RecordingAudioTrack.soundSamples.get() > paused);
        assertEquals(true, flutter.call("stop_audio_track", (String) null));
        assertNoMoreSound();
    }

    @Test
    public void confEmbsPathIsTheAssetCopied() throws Exception {
        String path = (String) flutter.call("tts_conf_embs_fp", (String) null);
        // The copied file is JSON whose "spk" object has an entry for the default speaker 124.
        assertTrue(new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8")).getJSONObject("spk").has("spk_124"));
    }
}
