/*
 * Robolectric tests for the "noise_reduce" channel call, which reads the recording at "inputaac"
 * and writes a 16 kHz WAV to "outputwav". The main test feeds in 3 s of seeded Gaussian noise and
 * checks the header, the length and a drop in RMS level. It also checks that a non-.aac input file
 * is left untouched, and that invalid JSON or a file with no audio track gives an empty reply.
 */
package com.gardatro.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.gardatro.sound_reader.DeviceMedia;
import com.gardatro.sound_reader.FlutterSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class NoiseReduceTest {
    private final FlutterSide flutter = FlutterSide.launch();
    private final File dir = flutter.activity.getFilesDir();

    /**
     * Root mean square of the samples from index from up to, but not including, to; to must be
     * greater than from or the division is by zero.
     */
    private static double rms(ShortBuffer samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) samples.get(i) * samples.get(i);
        }
        return Math.sqrt(sum / (to - from));
    }

    private String msg(File in, File out) throws Exception {
        return new JSONObject().put("inputaac", in.getPath()).put("outputwav", out.getPath()).toString();
    }

    @Test
    public void noiseOnlyRecordingComesOutQuieter() throws Exception {
        // A fixed seed makes the noise, and so the RMS values, the same on every run.
        Random random = new Random(7);
        // 16000 samples a second × 2 bytes × 3 s = 96000 bytes of little-endian 16-bit noise, with
        // a standard deviation of about 2000.
        ByteBuffer noise = ByteBuffer.allocate(16000 * 2 * 3).order(ByteOrder.LITTLE_ENDIAN);
        while (noise.hasRemaining()) {
            noise.putShort((short) (random.nextGaussian() * 2000));
        }
        File in = new File(dir, "noise.aac");
        File out = new File(dir, "clean.wav");
        Files.write(in.toPath(), noise.array());
        DeviceMedia.provideRecording(in.getPath());

        assertEquals(out.getPath(), flutter.call("noise_reduce", msg(in, out)));
        byte[] wav = Files.readAllBytes(out.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals(16000, header.getInt(24));
        // The output has exactly as many data bytes as the input, so no sample is added or
        // dropped.
        assertEquals(noise.capacity(), wav.length - 44);
        ShortBuffer before = ByteBuffer.wrap(noise.array()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShortBuffer after = ByteBuffer.wrap(wav, 44, wav.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Samples 32000 to 48000 are the last second, which gives the reduction time to settle.
        double rmsBefore = rms(before, 32000, 48000);
        double rmsAfter = rms(after, 32000, 48000);
        // The last second must come out at less than half its input RMS.
        assertTrue(rmsBefore + " -> " + rmsAfter, rmsAfter < rmsBefore / 2);

        // A recording that is not .aac, whose file holds more than its audio track, stays as it is.
        File m4a = new File(dir, "noise.m4a");
        Files.write(m4a.toPath(), noise.array());
        DeviceMedia.provideRecording(m4a.getPath());
        // Eight zero bytes after the audio make the file hold more than its track, and the assert
        // below shows the file keeps them.
        byte[] container = Arrays.copyOf(noise.array(), noise.capacity() + 8);
        Files.write(m4a.toPath(), container);
        assertEquals(out.getPath(), flutter.call("noise_reduce", msg(m4a, out)));
        assertArrayEquals(container, Files.readAllBytes(m4a.toPath()));
    }

    @Test
    public void badMsgOrNoAudioTrackRepliesEmpty() throws Exception {
        // Input that is not JSON gives an empty string, not an exception.
        assertEquals("", flutter.call("noise_reduce", "not json"));
        File in = new File(dir, "video.aac");
        Files.write(in.toPath(), new byte[320]);
        // The extractor sees only a video track, so there is no audio to reduce and the reply is
        // empty.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in.getPath()), MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[320]);
        assertEquals("", flutter.call("noise_reduce", msg(in, new File(dir, "out.wav"))));
    }
}
