/*
 * Robolectric tests for ByteUtils, WavUtils and SignatureUtils: byte and short conversions in both
 * byte orders, WAV header fields, copying PCM to WAV, mixing two 16-bit WAV files, sample width
 * and channel conversions, and signing-certificate hashes. The pcm helper writes little-endian
 * shorts into the app's files directory for the WAV tests.
 */
package com.gardatro.sound_reader.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void byteConversions() {
        // With false the first byte is the low byte: 0x34, 0x12 give 0x1234; true swaps them into
        // 0x3412.
        assertEquals(0x1234, ByteUtils.pairToShort((byte) 0x34, (byte) 0x12, false));
        assertEquals(0x3412, ByteUtils.pairToShort((byte) 0x34, (byte) 0x12, true));
        // For bytesToShort the flag works the other way round: true reads the first byte as the
        // high byte.
        assertEquals(0x1234, ByteUtils.bytesToShort(new byte[]{0x12, 0x34}, true));
        assertEquals(0x3412, ByteUtils.bytesToShort(new byte[]{0x12, 0x34}, false));
        // An empty array gives 0 and does not throw.
        assertEquals(0, ByteUtils.bytesToShort(new byte[0], true));
        // A limit of 1 converts only the first short, 0x1234, into two little-endian bytes.
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtils.shortsToBytesLimit(new short[]{0x1234, 0x5678}, 1, false));
        // A limit of 5 is larger than the array, so only the two shorts there are converted,
        // big-endian.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, ByteUtils.shortsToBytesLimit(new short[]{0x1234, 0x5678}, 5, true));
        byte[] high = ByteUtils.shortToBytes((short) 30000, false);
        // Averaging a sample with itself gives it back: (30000 + 30000) / 2 = 30000.
        assertEquals(30000, ByteUtils.averageSample(high[0], high[1], high[0], high[1], false));
        // 125 seconds are 2 minutes and 5 seconds; below one minute only the seconds are shown.
        assertEquals("2′5″", ByteUtils.formatDuration(125));
        assertEquals("59″", ByteUtils.formatDuration(59));
        // With false the low 16 bits come first; true puts the high half first.
        assertArrayEquals(new short[]{0x5678, 0x1234}, ByteUtils.intToShorts(0x12345678, false));
        assertArrayEquals(new short[]{0x1234, 0x5678}, ByteUtils.intToShorts(0x12345678, true));
        assertEquals(0x12345678, ByteUtils.packFourBytes((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, true));
    }

    @Test
    public void wavHeaderFields() throws Exception {
        // 1000 data bytes, 44100 Hz, 2 channels, 16 bits and format 1 (PCM), as the asserts below
        // read back.
        ByteBuffer h = ByteBuffer.wrap(WavUtils.buildWavHeader(1000, 44100, 2, 16, 1)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(h.array(), 0, 4));
        // RIFF size is the data size plus 36: 1000 + 36 = 1036.
        assertEquals(1036, h.getInt(4));
        assertEquals("WAVEfmt ", new String(h.array(), 8, 8));
        assertEquals(1, h.getShort(20));
        assertEquals(2, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        // Byte rate = 44100 Hz × 2 channels × 2 bytes = 176400.
        assertEquals(176400, h.getInt(28));
        // Block align = 2 channels × 2 bytes = 4.
        assertEquals(4, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(h.array(), 36, 4));
        assertEquals(1000, h.getInt(40));
    }

    private File pcm(String name, short... samples) throws Exception {
        File f = new File(context.getFilesDir(), name);
        Files.write(f.toPath(), ByteUtils.shortsToBytes(samples, false));
        return f;
    }

    @Test
    public void copyToWavAndMix() throws Exception {
        File longer = new File(context.getFilesDir(), "long.wav");
        File shorter = new File(context.getFilesDir(), "short.wav");
        WavUtils.copyToWav(pcm("a.pcm", (short) 1000, (short) -2000, (short) 3000).getPath(), longer.getPath(), 16000, 1, 16);
        WavUtils.copyToWav(pcm("b.pcm", (short) 3000).getPath(), shorter.getPath(), 16000, 1, 16);
        byte[] wav = Files.readAllBytes(longer.toPath());
        // Three 16-bit samples give 6 data bytes after the 44-byte header.
        assertEquals(44 + 6, wav.length);
        assertEquals(6, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40));

        File mixed = new File(context.getFilesDir(), "mixed.wav");
        // The output takes its header from the longer file, and each sample is the halved sum,
        // with the missing samples of the shorter file read as 0: (3000 + 1000) / 2 = 2000, -2000
        // / 2 = -1000 and 3000 / 2 = 1500.
        WavUtils.mixWav16Bit(shorter, longer, mixed);
        byte[] out = Files.readAllBytes(mixed.toPath());
        assertArrayEquals(Arrays.copyOf(wav, 44), Arrays.copyOf(out, 44));
        ByteBuffer data = ByteBuffer.wrap(out, 44, 6).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2000, data.getShort());
        assertEquals(-1000, data.getShort());
        assertEquals(1500, data.getShort());

        // A LIST chunk between fmt and data is part of the header that is copied.
        byte[] header = WavUtils.buildPcmWavHeader(4, 16000, 1, 16);
        // 60 bytes = 36 of RIFF and fmt + 12 of LIST chunk (id, size 4, "INFO") + 8 of data chunk
        // header + 2 samples of 2 bytes.
        ByteBuffer listed = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN).put(header, 0, 36)
                .put("LIST".getBytes()).putInt(4).put("INFO".getBytes()).put(header, 36, 8).putShort((short) 1000).putShort((short) -2000);
        File listedWav = new File(context.getFilesDir(), "listed.wav");
        Files.write(listedWav.toPath(), listed.array());
        WavUtils.mixWav16Bit(shorter, listedWav, mixed);
        out = Files.readAllBytes(mixed.toPath());
        // The whole 56 bytes up to the data, LIST chunk included, are copied, so the samples start
        // at offset 56.
        assertArrayEquals(Arrays.copyOf(listed.array(), 56), Arrays.copyOf(out, 56));
        data = ByteBuffer.wrap(out, 56, 4).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2000, data.getShort());
        assertEquals(-1000, data.getShort());
    }

    @Test
    public void conversionsTo16BitMono() {
        // 8-bit input is unsigned with 0x80 as silence: 0xC0 becomes 0x4000, written as 0x00,
        // 0x40, and 0x80 becomes 0.
        assertArrayEquals(new byte[]{0, 0x40, (byte) 0xFF, (byte) 0xC0, 0, 0},
                WavUtils.convertTo16Bit(1, new byte[]{(byte) 0xC0, 0x40, (byte) 0x80}));
        byte[] same = {1, 2};
        // 16-bit input is returned as the same array, not a copy.
        assertEquals(same, WavUtils.convertTo16Bit(2, same));
        // Samples are written in native byte order, which convertChannelNumber is expected to
        // read.
        boolean bigEndian = ByteUtils.isNativeBigEndian();
        short[] mono = {1000, -2000, 3000};
        assertArrayEquals(mono, WavUtils.convertChannelNumber(1, ByteUtils.shortsToBytes(mono, bigEndian)));
        // Stereo pairs are averaged into mono: (1000 + 3000) / 2 = 2000 and (2 + 254) / 2 = 128;
        // mono input comes back unchanged.
        assertArrayEquals(new short[]{2000, 128}, WavUtils.convertChannelNumber(2, ByteUtils.shortsToBytes(new short[]{1000, 3000, 2, 254}, bigEndian)));
    }

    @Test
    public void signatureHashes() throws Exception {
        byte[] cert = {1, 2, 3, 4};
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Gives the app's own package a single signature made of the four cert bytes.
        info.signatures = new Signature[]{new Signature(cert)};
        shadowOf(context.getPackageManager()).installPackage(info);
        String[] algorithms = {"MD5", "SHA1", "SHA256"};
        for (String algorithm : algorithms) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(cert)) {
                // Expected format: uppercase hex pairs joined by colons, such as "0A:1B".
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            // One signature gives a list of one hash.
            assertEquals(Arrays.asList(hex.toString()), SignatureUtils.getSignatureHashes(context, algorithm));
            if (algorithm.equals("SHA1")) {
                assertEquals(hex.toString(), SignatureUtils.getSha1(context));
            }
        }
    }
}
