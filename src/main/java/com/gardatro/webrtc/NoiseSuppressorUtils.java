/*
 * Turns a compressed audio file into a noise-reduced WAV file for a Flutter caller. noiseReduce
 * reads the input and output paths from a JSON argument, then works on a background thread.
 * decodeAacToPcm uses MediaExtractor and MediaCodec to write the raw decoded samples to a .pcm
 * file beside the input. Those samples then pass through the native fixed-point suppressor (the
 * nsx calls) in frames of 160 samples, behind a 44-byte WAV header. A native handle must be
 * created, initialised and given a policy before it processes frames, and freed afterwards. The
 * Flutter result gets the output path, or an empty string on any failure.
 */
package com.gardatro.webrtc;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.gardatro.sound_reader.utils.LogUtils;
import com.gardatro.sound_reader.utils.ThreadUtils;
import com.gardatro.sound_reader.utils.WavUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class NoiseSuppressorUtils {
    /**
     * Tag used by every log call in this class.
     */
    private static String logTag = "NoiseSuppressorUtils";

    static {
        // Runs when the class is loaded, so the native methods below resolve against this library;
        // if it cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("legacy_ns-lib");
    }

    /**
     * Returns an opaque native handle that the matching init, policy, process and free calls take
     * as their first argument.
     */
    public native long nsCreate();

    /**
     * noiseReduce uses this fixed-point variant and frees its handle with nsxFree.
     */
    public native long nsxCreate();

    public native int nsFree(long handle);

    public native int nsxFree(long handle);

    public native int nsInit(long handle, int sampleRate);

    /**
     * noiseReduce passes 16000 here, the same rate it writes into the WAV header.
     */
    public native int nsxInit(long handle, int sampleRate);

    public native int nsSetPolicy(long handle, int policy);

    /**
     * noiseReduce passes policy 2 and only logs the returned code.
     */
    public native int nsxSetPolicy(long handle, int policy);

    public native int nsProcess(long handle, float[] audio_buffer, int inputOffset,
                                float[] outputBuffer);

    /**
     * noiseReduce passes one 160-sample frame with bands set to 1 and reads the result from
     * outputBuffer.
     */
    public native int nsxProcess(long handle, short[] audio_buffer, int bands,
                                 short[] outputBuffer);


    /**
     * @return 返回得到的 pcm 文件路径，失败时返回空字符串
     */
    public static String decodeAacToPcm(String aacFilePath) {
        LogUtils.debug(logTag, "aacToWav aacFilPath -> " + aacFilePath);
        MediaExtractor extractor = new MediaExtractor();
        try {
            // If opening by path fails, the file is opened again and passed by file descriptor; if
            // that also fails, the error is only logged and the method carries on.
            extractor.setDataSource(aacFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            try (FileInputStream fis = new FileInputStream(aacFilePath)) {
                extractor.setDataSource(fis.getFD());
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.error(logTag, "设置解码音频文件路径错误 -> " + aacFilePath);
            }
        }
        int count = extractor.getTrackCount();
        MediaFormat mediaFormat = null; //音轨
        //查找音轨
        int audioTrackIndex = 0;
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                mediaFormat = format;
                audioTrackIndex = i;
                break;
            }
        }
        if (mediaFormat == null) {
            LogUtils.error(logTag,"没有音频轨道");
            return "";
        }
        LogUtils.debug(logTag, "aacToWav mediaFormat -> "+mediaFormat);
        long duration;
        // A missing duration is treated as 0, which the check further down rejects.
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        } else {
            duration = 0;
        }
        String mime;
        if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        } else {
            mime = "";
        }
        if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
            LogUtils.error(logTag, "解码文件不是音频文件" + "mime:" + mime);
            return "";
        }
        // ffmpeg 类型的音频改用 mpeg 解码
        if (mime.equals("audio/ffmpeg")) {
            mime = "audio/mpeg";
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        }
        if (duration <= 0) {
            LogUtils.error(logTag, "音频文件duration为" + duration);
            return "";
        }
        MediaCodec mediaCodec;
        try {
            mediaCodec = MediaCodec.createDecoderByType(mime);
            // Null surface and crypto with flag 0 set the codec up as a plain decoder whose output
            // goes to byte buffers.
            mediaCodec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            LogUtils.error(logTag, "解码器configure出错");
            return "";
        }
        // The track must be selected before reading, so readSampleData returns samples only from
        // this audio track.
        extractor.selectTrack(audioTrackIndex);
        // The ".aac" suffix is swapped for ".pcm"; any other name gets ".pcm" appended. For
        // example "/d/rec.aac" becomes "/d/rec.pcm" and "/d/rec.m4a" becomes "/d/rec.m4a.pcm".
        String target = (aacFilePath.endsWith(".aac") ? aacFilePath.substring(0, aacFilePath.length() - 4) : aacFilePath) + ".pcm";
        // recreateFile returns null if it fails; the FileOutputStream constructor then throws on
        // the null file, so decodeData returns false and this method returns "".
        File targetFile = recreateFile(target);
        boolean result = decodeData(extractor, mediaCodec, targetFile);
        LogUtils.debug(logTag, "aacToWav decodeData result -> " + result);
        if (result) {
            return target;
        }
        return "";
    }

    /**
     * Feeds compressed samples into the codec and drains decoded bytes into targetFile until the
     * codec flags end of stream, then stops and releases both the codec and the extractor. Returns
     * false only if the output file cannot be opened, or if a write or the final close fails;
     * decode errors are logged without changing the result.
     */
    private static boolean decodeData(MediaExtractor extractor, MediaCodec mediaCodec, File targetFile) {
        boolean isSawInputEOS = false;
        boolean isSawOutputEOS = false;
        boolean isWritten = true;
        mediaCodec.start();
        ByteBuffer[] decoderInputBuffers = mediaCodec.getInputBuffers();
        // Indexes returned by the dequeue calls point into these arrays; the output array is
        // fetched again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] decoderOutputBuffers = mediaCodec.getOutputBuffers();

        // Kept across loop passes so the empty end-of-stream buffer is queued with the time of the
        // last real sample.
        long presentationTimeUs = 0;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        BufferedOutputStream bufferedOutputStream;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
        } catch (Exception e) {
            e.printStackTrace();
            // The loop is never entered on this path, so the codec and extractor are released here
            // before returning.
            mediaCodec.stop();
            mediaCodec.release();
            extractor.release();
            return false;
        }
        // The loop ends only when an output buffer carries the end-of-stream flag.
        while (!isSawOutputEOS) {
            try {
                //存入待解码的数据，输入结束后只取出剩余的已解码数据
                int inputIndex = isSawInputEOS ? -1 : mediaCodec.dequeueInputBuffer(100);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
                    int sampleSize;
                    // 读取一帧待解码数据到 inputBuffer
                    sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the track has no more samples, so an empty buffer is
                    // queued carrying the end-of-stream flag.
                    if (sampleSize < 0) {
                        isSawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    int flags = isSawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                    // 将 inputBuffer 出入待解码队列
                    mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, flags);
                    // 移动到下一帧地址
                    if (!isSawInputEOS) {
                        extractor.advance();
                    }
                }
            } catch (Exception e) {
                LogUtils.error(logTag, "decodeData异常" + e);
                // The rest of this pass, including draining output, is skipped, and the next pass
                // tries to queue input again.
                continue;
            }
            try {
                //提取已解码数据
                int outputIndex = mediaCodec.dequeueOutputBuffer(info, 100);
                if (outputIndex >= 0) {
                    ByteBuffer outputBuffer;
                    outputBuffer = decoderOutputBuffers[outputIndex];
                    // 将 outputBuffer 中的数据读入新数组 buf
                    byte[] buf = new byte[info.size];
                    outputBuffer.get(buf);
                    // 清空缓存
                    outputBuffer.clear();
                    // 释放已经解码的buffer
                    mediaCodec.releaseOutputBuffer(outputIndex, false);
                    // The end-of-stream buffer may still hold data, so its bytes are written below
                    // before the loop exits.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        isSawOutputEOS = true;
                    }
                    //写入PCM文件
                    if (buf.length > 0) {
                        try {
                            bufferedOutputStream.write(buf);
                        } catch (Exception e) {
                            // A failed write is recorded but decoding goes on, so the method
                            // returns false after finishing the stream.
                            isWritten = false;
                            LogUtils.error(logTag, "输出解压音频数据异常" + e);
                        }
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    decoderOutputBuffers = mediaCodec.getOutputBuffers();
                }
            } catch (Exception e) {
                LogUtils.error(logTag, "decodeData异常" + e);
            }
        }
        try {
            bufferedOutputStream.close();
        } catch (IOException e) {
            isWritten = false;
            LogUtils.error(logTag, "关闭bufferedOutputStream异常" + e);
        }
        mediaCodec.stop();
        mediaCodec.release();
        if (extractor != null) extractor.release();
        return isWritten;
    }


    /**
     * Flutter method handler: "msg" must be a JSON string such as
     * {"inputaac":"/d/a.aac","outputwav":"/d/a.wav"}. On invalid JSON it replies "" at once;
     * otherwise it replies later from a background thread with the WAV path, or "" if decoding or
     * processing fails.
     */
    public static void noiseReduce(@NonNull MethodCall methodCall,
                                   @NonNull final MethodChannel.Result result) {
        String msg = methodCall.argument("msg");

        String inputaacFP;
        String outputWavFP;
        try {
            JSONObject msgJson = new JSONObject(msg);
            inputaacFP = msgJson.getString("inputaac");
            outputWavFP = msgJson.getString("outputwav");
        } catch (JSONException e) {
            e.printStackTrace();
            result.success("");
            return;
        }
        LogUtils.debug(logTag, "noiseReduce inputaacFP -> " + inputaacFP);
        LogUtils.debug(logTag, "noiseReduce outputWavFP -> " + outputWavFP);
        // All file and native work runs off the calling thread, and each path through run()
        // replies exactly once.
        ThreadUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String pcmFilePath = NoiseSuppressorUtils.decodeAacToPcm(inputaacFP);
                    if (pcmFilePath == null || pcmFilePath.isEmpty()) {
                        LogUtils.debug(logTag, "noiseReduce pcmFilePath == null");
                        result.success("");
                        return;
                    }

                    NoiseSuppressorUtils ns = new NoiseSuppressorUtils();

                    // The handle is created, initialised at 16 kHz and given a policy before any
                    // frame is processed; the init and policy return codes are only logged.
                    long mNsx = ns.nsxCreate();
                    int nsxInitres = ns.nsxInit(mNsx, 16000);
                    int nsxSetPolicy = ns.nsxSetPolicy(mNsx, 2);
                    LogUtils.debug(logTag, "noiseReduce nsxInit:" + nsxInitres + ", nexSetPolicy:" + nsxSetPolicy);


                    // 320 bytes hold 160 little-endian 16-bit samples, which is 10 ms at 16000 Hz.
                    byte[] buf = new byte[320];
                    // buffer
                    short[] frame = new short[160];
                    // result
                    short[] denoisedFrame = new short[160];
                    int readLen;
                    File pcmFile = new File(pcmFilePath);
                    InputStream inputStream = new FileInputStream(pcmFile);
                    // A second stream on the same file is opened only to read available() as the
                    // PCM byte count for the header. The header declares 16000 Hz, 1 channel and
                    // 16 bits, and its first 44 bytes are written before any samples.
                    byte[] wavHeader = WavUtils.buildWavHeader(new FileInputStream(pcmFile).available(), 16000, 1, 16, 1);
                    File outputFile = new File(outputWavFP);
                    OutputStream outputStream = new FileOutputStream(outputFile);
                    outputStream.write(wavHeader, 0, 44);

                    while ((readLen = inputStream.read(buf)) != -1) {
                        LogUtils.debug(logTag, "noiseReduce readLen len:" + readLen);
                        // A short last read leaves stale samples, so these are zeroed. For
                        // example, if readLen is 100, samples 0 to 49 come from the file and 50 to
                        // 159 become 0.
                        Arrays.fill(frame, readLen / 2, frame.length, (short) 0);
                        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame, 0, readLen / 2);
                        ns.nsxProcess(mNsx, frame, 1, denoisedFrame);
                        ByteBuffer save_byte_buff = ByteBuffer.allocate(320);
                        save_byte_buff.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(denoisedFrame);
                        // Only readLen bytes are written back, so the output holds exactly as many
                        // sample bytes as the PCM input; with readLen 100, just the first 50
                        // denoised samples are kept.
                        outputStream.write(save_byte_buff.array(), 0, readLen);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    // The native handle is freed only on this success path; an exception thrown
                    // earlier skips this call.
                    ns.nsxFree(mNsx);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.error(logTag, "noiseReduce error e:" + e.getMessage(), e);
                    // Any I/O or processing exception is logged and reported to Flutter as an
                    // empty path.
                    result.success("");
                    return;
                }
                LogUtils.debug(logTag, "noiseReduce outputFilePath:" + outputWavFP);
                result.success(outputWavFP);
            }
        });

    }

    // 重新创建文件
    private static File recreateFile(String fp) {
        try {
            File file = new File(fp);
            // The old file is deleted so the decoder writes into an empty file; the result of
            // createNewFile is not checked, and null is returned if any step throws.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return file;
        } catch (Exception e) {
            LogUtils.error(logTag, "resetFile异常", e);
            return null;
        }
    }
}
