/*
 * Converts between raw PCM bytes and 16-bit samples in either byte order, chosen by an isBigEndian
 * flag or by the platform's native order through isNativeBigEndian. pairToShort is the core
 * decoder, and the averaging and weighting helpers build on it. shortToBytes and
 * shortsToBytesLimit do the reverse, so mixed samples can be written back as bytes. Alongside sit
 * small helpers for formatting durations and timestamps, checking for the main thread and testing
 * for empty text.
 */
package com.gardatro.sound_reader.utils;

import android.os.Looper;

import java.io.FileWriter;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ByteUtils {

    /**
     * Halving each sample before adding keeps the sum inside short range. Integer division drops
     * the remainder toward zero, so 3 and 3 give 1 + 1 = 2, and 32767 and 32767 give 32766.
     */
    public static short averageSample(byte low1, byte high1, byte low2, byte high2, boolean isBigEndian) {
        short first = pairToShort(low1, high1, isBigEndian);
        short second = pairToShort(low2, high2, isBigEndian);
        return (short) (first / 2 + second / 2);

    }

    /**
     * Uses the same averaging as averageSample, then encodes the result in the same byte order as
     * the input.
     */
    public static byte[] averageSampleBytes(byte low1, byte high1, byte low2, byte high2, boolean isBigEndian) {
        short first = pairToShort(low1, high1, isBigEndian);
        short second = pairToShort(low2, high2, isBigEndian);
        return shortToBytes((short) (first / 2 + second / 2), isBigEndian);

    }

    /**
     * 字节数组按每两个字节转为short数组
     *
     * @param bytes
     * @return
     */
    public static short[] bytesToShorts(byte[] bytes) {
        // Reads byte pairs in native byte order; an odd trailing byte is ignored, so 5 bytes give
        // 2 shorts.
        short[] shorts = new short[bytes.length / 2];

        for (int i = 0; i < shorts.length; i++) {

            byte[] sub = new byte[2];
            for (int j = 0; j < sub.length; j++) {
                sub[j] = bytes[i * 2 + j];
            }
            shorts[i] = bytesToShortNative(sub);
        }

        return shorts;
    }


    /**
     * Takes seconds and shows minutes with a prime and seconds with a double prime, leaving out
     * minutes when they are zero: 125 gives "2′5″" and 45 gives "45″".
     */
    public static String formatDuration(int duration) {

        int min = duration / 60;
        int second = duration % 60;

        return (min != 0 ? String.valueOf(min) + "′" : "") + String.valueOf(second) + "″";
    }

    /**
     * @param shorts    数组
     * @param maxShorts length
     */
    public static byte[] shortsToBytesLimit(short[] shorts, int maxShorts, boolean isBigEndian) {
        // Only the first min(shorts.length, maxShorts) samples are written, two bytes each: 3
        // shorts with maxShorts 2 give 4 bytes.
        byte[] bytes = new byte[2 * (shorts.length > maxShorts ? maxShorts : shorts.length)];

        for (int i = 0; i < (shorts.length > maxShorts ? maxShorts : shorts.length); i++) {
            if (isBigEndian) {

                bytes[i * 2 + 1] = (byte) (shorts[i] & 0xff);
                bytes[i * 2] = (byte) ((shorts[i] >> 8) & 0xff);
            } else {

                bytes[i * 2] = (byte) (shorts[i] & 0xff);
                bytes[i * 2 + 1] = (byte) ((shorts[i] >> 8) & 0xff);
            }

        }

        return bytes;
    }

    public static String currentTimeString() {
        long curMills = System.currentTimeMillis();
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return formatter.format(curMills);
    }



    public static String formatTime(long mills) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return formatter.format(mills);
    }


    public static short weightedSample(byte low1, byte high1, byte low2, byte high2, float weight1, float weight2, boolean isBigEndian) {
        short short1 = pairToShort(low1, high1, isBigEndian);
        short short2 = pairToShort(low2, high2, isBigEndian);
        // The sum is computed in float and then narrowed to short, which drops the fraction toward
        // zero: samples 1000 and 2000 with weights 0.5 and 0.25 give 1000.
        return (short) (short1 * weight1 + short2 * weight2);
    }


    //pcm
    public static short bytesToShort(byte[] b, boolean isBigEndian) {

        if (b == null) {
            throw new IllegalArgumentException("byte array is null!");
        }
        // Accepts zero to two bytes: an empty array gives 0, and a single byte gives its unsigned
        // value.
        if (b.length > 2) {
            throw new IllegalArgumentException("byte array size > 2 !");
        }
        short result = 0;
        if (isBigEndian) {

            for (int i = 0; i < b.length; i++) {
                // Masking with 0xff stops a negative byte from sign-extending over the bits
                // already shifted in. {0x12, 0x34} gives 0x1234 big-endian and 0x3412
                // little-endian.
                result = (short) (result << 8 | (b[i] & 0xff));
            }
        } else {

            for (int i = b.length - 1; i >= 0; i--) {
                result = (short) (result << 8 | (b[i] & 0xff));
            }


        }

        return result;

    }


    public static byte[] shortsToBytes(short[] values, boolean isBigEndian) {
        return shortsToBytesLimit(values, values.length, isBigEndian);
    }

    public static byte[] shortToBytes(short value, boolean isBigEndian) {
        byte[] result = new byte[2];
        // Big-endian puts the high byte first: 0x1234 becomes {0x12, 0x34}, and little-endian
        // gives {0x34, 0x12}.
        if (isBigEndian) {

            result[1] = (byte) (value & 0xFF);
            result[0] = (byte) ((value >> 8) & 0xFF);
        } else {

            result[0] = (byte) (value & 0xFF);
            result[1] = (byte) ((value >> 8) & 0xFF);
        }


        return result;

    }

    public static int packFourBytes(byte b1, byte b2, byte b3, byte b4, boolean isBigEndian) {
        int result = 0;
        // Big-endian treats b1 as the most significant byte and little-endian treats b4 that way;
        // each byte is masked so its sign bits cannot spill into higher bytes.
        if (isBigEndian) {
            result |= (b1 & 0xff) << 24;
            result |= (b2 & 0xff) << 16;
            result |= (b3 & 0xff) << 8;
            result |= (b4 & 0xff) << 0;

        } else {

            result |= (b4 & 0xff) << 24;
            result |= (b3 & 0xff) << 16;
            result |= (b2 & 0xff) << 8;
            result |= (b1 & 0xff) << 0;

        }
        return result;
    }

    public static short pairToShort(byte low, byte high, boolean isBigEndian) {
        short result = 0;
        // In big-endian mode the argument named low becomes the high-order byte, so low 0x12 and
        // high 0x34 give 0x1234; little-endian gives 0x3412 for the same bytes. The compound |=
        // narrows the result back to short implicitly.
        if (isBigEndian) {
            result |= (low & 0xff);
            result = (short) (result << 8);
            result |= (high & 0xff);

        } else {

            result |= (high & 0xff);
            result = (short) (result << 8);
            result |= (low & 0xff);

        }

        return result;
    }

    /**
     * @param data 4字节数据
     * @return
     */
    public static short[] intToShorts(int data, boolean isBigEndian) {

        short[] shorts = new short[2];

        // Splits an int into two 16-bit halves; big-endian puts the upper half first, so
        // 0x12345678 gives {0x1234, 0x5678}.
        if (isBigEndian) {

            shorts[1] = (short) (data & 0xffff);
            shorts[0] = (short) ((data >> 16) & 0xffff);
        } else {

            shorts[0] = (short) (data & 0xffff);
            shorts[1] = (short) ((data >> 16) & 0xffff);
        }

        return shorts;
    }


    static FileWriter logWriter;


    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


    /**
     * Gives the byte order of the running platform, which bytesToShortNative depends on.
     */
    public static boolean isNativeBigEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }

    public static short bytesToShortNative(byte[] b) {
        return bytesToShort(b, isNativeBigEndian());
    }


    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }


    public static void doNothing(String param) {

    }


    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }
}
