/*
 * Robolectric tests for the text-to-speech engine, driving TtsEngineService.onSynthesizeText with
 * a recording Callback and checking the PCM format, chunking, error handling and the speaker
 * settings. Grapheme-to-phoneme lookups go over HTTP to a Python stub started once per class,
 * whose URL each test passes through the "g2p.url" system property. Some tests point that property
 * at an unreachable port or at an in-process HttpServer to force other replies. setUp clears
 * TtsHelper.instance before every test, so each test loads its models and speaker from scratch.
 */
package com.gardatro.sound_reader.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.onnxruntime.OrtSession;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import com.gardatro.sound_reader.FlutterSide;
import com.gardatro.sound_reader.utils.TtsUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TtsEngineTest {
    /**
     * Shared by every test in the class; started in startG2pServer and destroyed in stopG2pServer.
     */
    private static Process g2pServer;
    /**
     * Base URL of the stub's g2p endpoint; setUp copies it back into "g2p.url" because some tests
     * overwrite the property.
     */
    private static String g2pUrl;

    /** Collects what the engine hands to Android. */
    static class Callback implements SynthesisCallback {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int largestChunk;
        String started;
        boolean done;
        boolean error;
        int chunks;
        int errors;
        /**
         * Number of audioAvailable calls that are accepted; call number rejectAfter + 1 and every
         * later one returns ERROR.
         */
        int rejectAfter = Integer.MAX_VALUE;

        /**
         * Caps each audio chunk the engine may hand over at 1000 bytes, which
         * partsAreSynthesizedOneByOneInChunksOfTheMaxBuffer checks through largestChunk.
         */
        public int getMaxBufferSize() {
            return 1000;
        }

        public int start(int sampleRateInHz, int audioFormat, int channelCount) {
            started = sampleRateInHz + "/" + audioFormat + "/" + channelCount;
            return TextToSpeech.SUCCESS;
        }

        public int audioAvailable(byte[] buffer, int offset, int length) {
            // The pre-increment counts rejected calls too, so chunks records every attempt: with
            // rejectAfter 0 the first call makes chunks 1 and is refused.
            if (++chunks > rejectAfter) {
                return TextToSpeech.ERROR;
            }
            pcm.write(buffer, offset, length);
            largestChunk = Math.max(largestChunk, length);
            return TextToSpeech.SUCCESS;
        }

        public int done() {
            done = true;
            return TextToSpeech.SUCCESS;
        }

        public void error() {
            // Only the no-argument error() is counted in errors, so a test can assert that it was
            // called exactly once.
            error = true;
            errors++;
        }

        public void error(int errorCode) {
            error = true;
        }

        public boolean hasStarted() {
            return started != null;
        }

        public boolean hasFinished() {
            return done;
        }
    }

    @BeforeClass
    public static void startG2pServer() throws Exception {
        // Port argument 0 lets the stub pick a free port.
        g2pServer = new ProcessBuilder("python3", "stubs/g2p_server.py", "0").start();
        // Blocks until the stub prints its first line, so no test runs before the server is
        // listening.
        String ready = new BufferedReader(new InputStreamReader(g2pServer.getInputStream())).readLine();
        // The second space-separated token of that line is taken as the port number.
        g2pUrl = "http://127.0.0.1:" + ready.split(" ")[1] + "/ts/audio/g2p";
    }

    @AfterClass
    public static void stopG2pServer() {
        g2pServer.destroy();
    }

    @Before
    public void setUp() {
        System.setProperty("g2p.url", g2pUrl);
        // Dropping the singleton makes the next getInstance build a fresh helper that reads the
        // current "g2p.url" and reloads its models.
        TtsHelper.instance = null;
    }

    private Callback synthesize(String text) {
        return synthesize(text, new Callback());
    }

    private Callback synthesize(String text, Callback callback) {
        // A new service per call, so results never depend on service state left by an earlier
        // synthesis.
        TtsEngineService service = Robolectric.buildService(TtsEngineService.class).create().get();
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        // Sets the request's speech rate to 100 through reflection.
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ReflectionHelpers.ClassParameter.from(int.class, 100));
        service.onSynthesizeText(request, callback);
        return callback;
    }

    @Test
    public void serviceTurnsTextIntoPcm() {
        Callback hello = synthesize("你好，世界");
        // The expected format is 22050 Hz, 16-bit PCM, one channel.
        assertEquals("22050/" + AudioFormat.ENCODING_PCM_16BIT + "/1", hello.started);
        assertTrue(hello.done);
        assertTrue(hello.pcm.size() > 0);
        // Longer text has to give more PCM, so output length follows the input.
        assertTrue(synthesize("你好，世界，今天天气很好").pcm.size() > hello.pcm.size());
        assertEquals("zho", Robolectric.buildService(TtsEngineService.class).create().get().onGetLanguage()[0]);
    }

    @Test
    public void partsAreSynthesizedOneByOneInChunksOfTheMaxBuffer() {
        Callback both = synthesize("你好,世界");
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        parts.writeBytes(synthesize("你好").pcm.toByteArray());
        parts.writeBytes(synthesize("世界").pcm.toByteArray());
        // The ASCII comma splits the text into two parts; byte equality with the two parts
        // synthesized separately shows they are rendered one after the other and nothing more.
        assertTrue(Arrays.equals(parts.toByteArray(), both.pcm.toByteArray()));
        // A largest chunk of exactly 1000 means the output was cut at getMaxBufferSize.
        assertEquals(1000, both.largestChunk);
    }

    @Test
    public void silentG2pServerEndsInErrorAndReleasesModels() {
        assertTrue(synthesize("你好").pcm.size() > 0);
        // Kept so the test can later check that the failure closed this same session.
        OrtSession loaded = ReflectionHelpers.getField(TtsHelper.getInstance(), "encSession");
        // Port 9 on localhost is expected to have no listener, so the g2p request fails.
        System.setProperty("g2p.url", "http://127.0.0.1:9/ts/audio/g2p");
        Callback failed = synthesize("你好");
        assertTrue(failed.error);
        // An empty encoder path marks the models as unloaded after the failure.
        assertEquals("", ReflectionHelpers.getField(TtsHelper.getInstance(), "encModelPath"));
        // close on an already released session throws IllegalStateException, which proves the
        // session was released.
        assertThrows("already closed", IllegalStateException.class, loaded::close);
    }

    @Test
    public void rejectedAudioEndsTheSynthesisWithOneError() {
        Callback rejecting = new Callback();
        // 0 refuses the very first chunk.
        rejecting.rejectAfter = 0;
        synthesize("你好,世界", rejecting);
        // After the rejection the engine sends no further chunk, although the text has two parts.
        assertEquals(1, rejecting.chunks);
        assertEquals(1, rejecting.errors);
    }

    @Test
    public void quotesInTheTextAndEntriesWithoutIds() throws Exception {
        Callback quoted = synthesize("他说\"你好\"");
        assertFalse(quoted.error);
        assertTrue(quoted.pcm.size() > 0);

        // Port 0 binds a free port; the handler returns a fixed reply whose first entry has no
        // "ids" array.
        HttpServer g2p = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        g2p.createContext("/", exchange -> {
            byte[] body = "{\"status\":0,\"phns\":[{\"lid\":3,\"seg\":\"…\",\"len\":1},{\"lid\":3,\"seg\":\"你好\",\"len\":2,\"ids\":[5,6]}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        g2p.start();
        System.setProperty("g2p.url", "http://127.0.0.1:" + g2p.getAddress().getPort() + "/");
        Callback withoutIds = synthesize("……你好");
        // Stopped before the asserts so the server does not outlive the test.
        g2p.stop(0);
        assertFalse(withoutIds.error);
        assertTrue(withoutIds.pcm.size() > 0);
    }

    @Test
    public void speakerFromAssetsOrFromTheChannel() {
        FlutterSide flutter = FlutterSide.launch();
        // With nothing stored, speaker 124 and its embedding, starting with 0.1, come from the
        // assets.
        assertEquals(124, flutter.call("get_tts_service_spkid", (String) null));
        assertEquals(0.1f, ((float[]) ReflectionHelpers.getField(TtsHelper.getInstance(), "spkEmbs"))[0], 0f);
        Map<String, Object> args = new HashMap<>();
        args.put("msg", "125");
        args.put("embs_spk", Collections.nCopies(512, 0.4));
        args.put("embs_lang", Collections.nCopies(4, 0.25));
        // 512 speaker values and 4 language values, as set_tts_service_spkid expects them.
        assertEquals(true, flutter.call("set_tts_service_spkid", args));
        // Forces the next getInstance to load the speaker back from what set_tts_service_spkid
        // stored.
        TtsHelper.instance = null;
        assertEquals(125, flutter.call("get_tts_service_spkid", (String) null));
        assertEquals(0.4f, ((float[]) ReflectionHelpers.getField(TtsHelper.getInstance(), "spkEmbs"))[511], 0f);
    }

    @Test
    public void settingsEntryTellsFlutterTheSpeaker() {
        Intent settings = new Intent().setComponent(new ComponentName("com.gardatro.sound_reader", "com.gardatro.sound_reader.TtsSettingsActivity"));
        FlutterSide flutter = FlutterSide.launch(settings, line -> { });
        // After 1900 ms the settings activity must not have reported yet, and after 2100 ms it
        // must have, so the event follows a delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(flutter.events.toString(), flutter.events.stream().noneMatch(e -> e.startsWith("to_tts_setting")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(flutter.events.toString(), flutter.events.contains("to_tts_setting: 124"));
    }

    @Test
    public void ttsUtilsSpeaksAndReportsItsUtterance() {
        FlutterSide flutter = FlutterSide.launch();
        TtsUtils.speak("你好");
        ShadowTextToSpeech before = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A second speak shuts down the TextToSpeech instance made by the first one.
        TtsUtils.speak("你好");
        assertTrue(before.isShutdown());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech starts only once the init listener reports success.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("你好", tts.getLastSpokenText());
        // The "other" utterance id is ignored; only "mytts" sends a result, true for done and
        // false for error.
        tts.getUtteranceProgressListener().onDone("other");
        tts.getUtteranceProgressListener().onDone("mytts");
        tts.getUtteranceProgressListener().onError("mytts");
        // subList(1, ...) skips the first event recorded by the Flutter side.
        assertEquals(Arrays.asList("tts_play_result: 0_0_true", "tts_play_result: 0_0_false"), flutter.events.subList(1, flutter.events.size()));
        TtsUtils.stop();
        assertTrue(tts.isStopped());
        TtsUtils.shutdown();
        assertTrue(tts.isShutdown());
    }
}
