package com.gardatro.sound_reader.utils;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Test helper: float writes take their playing time and return their length; the non-silent
 * samples written are counted.
 */
@Implements(AudioTrack.class)
public class RecordingAudioTrack extends ShadowAudioTrack {
    /**
     * Static and atomic because the playing thread writes it while the test thread reads it; it is
     * never reset, so tests compare readings taken before and after.
     */
    public static final AtomicLong soundSamples = new AtomicLong();

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
        for (int i = offsetInFloats; i < offsetInFloats + sizeInFloats; i++) {
            if (audioData[i] != 0f) {
                soundSamples.incrementAndGet();
            }
        }
        try {
            // The sleep lasts sizeInFloats / 22050 seconds, so 22050 floats block for 1000 ms and
            // 2205 floats for 100 ms.
            Thread.sleep(sizeInFloats * 1000L / 22050);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reports the whole write as done, so the caller never retries a part.
        return sizeInFloats;
    }
}
