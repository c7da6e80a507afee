// The device's part under Robolectric, for the start example and the tests: as a phone would,
// it gives MediaExtractor the audio track of a recording and MediaCodec a decoder for it. The
// recording holds 16 kHz mono 16-bit samples, which the stand-in decoder hands on as they are.
package com.gardatro.sound_reader;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class DeviceMedia {
    public static final String MIME = "audio/mp4a-latm";

    public static void provideRecording(String path) throws Exception {
        byte[] samples = Files.readAllBytes(new File(path).toPath());
        MediaFormat format = MediaFormat.createAudioFormat(MIME, 16000, 1);
        // Duration in microseconds, at 2 bytes per 16-bit mono sample and 16000 samples a second:
        // 64000 bytes give 32000 samples and 2,000,000 µs.
        format.setLong(MediaFormat.KEY_DURATION, samples.length / 2 * 1_000_000L / 16000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples);
        // 4096-byte input and output buffers; each input buffer is copied to the output unchanged.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }
}
