/*
 * Turns phoneme ids sent from Flutter into speech with an ONNX encoder and decoder, then either
 * streams the samples through an AudioTrack or writes them into a float WAV file. play parses each
 * request and hands it to doInference, which posts the work to a single HandlerThread; there
 * runInference produces samples that doPlay appends to playQueue for PlayThread, or that
 * doSaveFile appends to the open file. The speaker and language embeddings, spkId, playSpeed,
 * sIsPlaying, inferenceId and playId are static state that the reset methods and stop change while
 * work is pending. Each stage compares its snapshot of that state with the current values to drop
 * stale audio or notifications.
 */
package com.gardatro.sound_reader.utils;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.gardatro.sound_reader.MyApplication;
import com.gardatro.sound_reader.NativeChannelBridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the process holds one inference thread, one play thread, one queue
 * and one output file shared by every caller.
 */
public class TorchTtsPlayer {
    private static final String TAG = "TorchUtils";

    /**
     * Obtained on the first runInference call and reused afterwards.
     */
    private static OrtEnvironment ortEnv;
    /**
     * An empty encoderPath or decoderPath means the matching session is not loaded yet;
     * runInference resets a path to empty when session creation fails, so the next call tries
     * again.
     */
    private static OrtSession encoderSession = null;
    private static OrtSession decoderSession = null;
    private static String encoderPath = "";
    private static String decoderPath = "";
    /**
     * Used for the AudioTrack, the WAV header and the size of PlayThread.silence; silence is sized
     * when PlayThread is first loaded, so it does not follow later changes to this field.
     */
    public static int sampleRate = 22050;
    /**
     * Set true by play and false only by stop; it is checked before posting, when the runnable
     * starts, before a result is queued or saved, and before a finished line is reported.
     */
    private static boolean sIsPlaying = false;//全局控制是否执行合成及播放
    private static HandlerThread inferenceThread = null;
    private static Handler inferenceHandler = null;
    private static PlayThread playThread = null;
    /**
     * spkId and playSpeed are snapshotted in doInference and stored in each PlayItem; a mismatch
     * with the current values marks audio as stale. speedFactor only scales the encoder input.
     */
    private static int spkId = 0;
    private static float playSpeed = 1.0f;
    private static float speedFactor = 1.0f;

    private static Object playLock = new Object();
    /**
     * The default lengths 512 and 4 match the encoder tensor shapes {1,512,1} and {1,4,1}.
     * resetSpkId and resetMergeTry replace these arrays with new ones rather than filling them.
     */
    private static float[] spkEmbs = new float[512];
    private static float[] langEmbs = new float[4];
    private static float[] spkEmbsMerge = new float[512];
    private static float[] langEmbsMerge = new float[4];
    /**
     * Guarded by synchronizing on the list itself; doPlay adds at the tail from the inference
     * thread and PlayThread removes from the head.
     */
    static ArrayList<PlayItem> playQueue = new ArrayList<>();
    /**
     * Multiplies every sample in applyGain; values are not clamped, so with the default 2 a sample
     * of 0.7 becomes 1.4.
     */
    public static float volumeGain = 2.0f;//声音增益，默认2

    //推理内容的id，每次resetContent和stop时递增，用于丢弃过期的推理请求
    private static int inferenceId = 0;
    //播放内容的id，每次resetContent和stop时递增
    private static int playId = 0;
    /**
     * Only sets a flag; PlayThread then writes silence between blocks, except for mergeTry items,
     * which ignore pausing.
     */
    public static void pausePlay() {
        if (playThread != null) {
            playThread.pause();
        }
    }
    /**
     * Reads the JSON in "msg" plus the "phns" list, fills an InferenceParams and queues it. The
     * channel result carries only parse success; synthesis happens later on the inference thread.
     * The method returns false for saveFile or mergeTry requests and true otherwise.
     */
    public static boolean play(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        initInferenceThread();

        sIsPlaying = true;
        // Snapshot compared in doInference and again after inference finishes, so a resetContent
        // or stop in between discards the request.
        final int inferenceIdTmp = inferenceId;
        // A parse failure can leave this false even when the request was empty, which sends the
        // request down the phoneme branch below.
        boolean isEmpty = false;//是否为空内容，为true时输出静音
        int total = 0;//总工程数
        int index = 0;//当前工程id
        String lineInfo = "";
        String txtContent = "";
        int validLen = 0;
        boolean saveFile = false;
        boolean mergeTry = false;
        boolean ok=true;
        String msg = call.argument("msg");
        try {
            JSONObject json = new JSONObject(msg);
            lineInfo = json.getString("lineinfo");
            isEmpty = json.getBoolean("isempty");
            total = json.getInt("total");
            index = json.getInt("index");
            txtContent = json.getString("txtcontent");
            validLen = json.getInt("validlen");
            saveFile = json.getBoolean("savefile");
            mergeTry = json.getBoolean("mergetry");
        } catch (JSONException e) {
            e.printStackTrace();
            ok=false;
        }
        InferenceParams params = new InferenceParams();
        params.lineInfo = lineInfo;
        params.index = index;
        params.total = total;
        params.txtContent = txtContent;
        params.validLen = validLen;
        params.saveFile = saveFile;
        params.mergeTry = mergeTry;
        LogUtils.debug(TAG, "play result:" + ok + ", sIsPlaying:" + sIsPlaying + ", saveFile:" + saveFile + ", mergeTry:" + mergeTry);
        // The empty path does not check ok; phones stays null, and the runnable treats null phones
        // as silence.
        if (isEmpty) {
            //空内容不解析phns，直接送入推理线程
            if (sIsPlaying) {
                doInference(params, lineInfo, inferenceIdTmp, total, index);
            }
        } else {
            // The list is copied into int[] even when parsing failed, but inference is only
            // requested when ok is true.
            List<Integer> phnsList = call.argument("phns");
            params.phones = new int[phnsList.size()];
            for (int i = 0; i < phnsList.size(); i++) {
                params.phones[i] = phnsList.get(i);
            }

            if (ok && sIsPlaying) {
                doInference(params, lineInfo, inferenceIdTmp, total, index);
            }
        }

        // Reported before any inference runs, so true only means the message was parsed.
        result.success(ok);
        if (saveFile || mergeTry) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Drops every runnable not yet started and bumps both ids. It does not clear playQueue or
     * clear sIsPlaying, so queued audio still plays, but items carrying the old playId are not
     * reported by notifyPlayResult.
     */
    public static void resetContent() {
        LogUtils.debug(TAG, "resetContent");
        initInferenceThread();
        inferenceHandler.removeCallbacksAndMessages(null);
        inferenceId++;
        playId++;
    }

    /**
     * Replaces the embeddings used by mergeTry requests from the "embs_spk" and "embs_lang" lists.
     * Each list is handled on its own: if one conversion throws, that array keeps its old value,
     * the other can still change, and ok becomes false.
     */
    public static void resetMergeTry(@NonNull MethodCall call, @NonNull MethodChannel.Result result){
        boolean ok=true;
        int spkEmbsLen = 0;
        int langEmbsLen = 0;
        String msg = call.argument("msg");
        try {
            List<Double> embs = call.argument("embs_spk");
            float[] f = new float[embs.size()];
            for (int i = 0; i < embs.size(); i++) {
                f[i] = embs.get(i).floatValue();
            }
            spkEmbsLen = embs.size();
            synchronized (spkEmbsMerge) {
                spkEmbsMerge = f;
            }
        }catch (Exception e){
            e.printStackTrace();
            ok=false;
        }

        try {
            List<Double> embs = call.argument("embs_lang");
            float[] f = new float[embs.size()];
            for (int i = 0; i < embs.size(); i++) {
                f[i] = embs.get(i).floatValue();
            }
            langEmbsLen = embs.size();
            synchronized (langEmbsMerge) {
                langEmbsMerge = f;
            }
        }catch (Exception e){
            e.printStackTrace();
            ok=false;
        }
        LogUtils.debug(TAG, "resetMergeTry spkEmbsLen:" + spkEmbsLen + ", langEmbsLen:" + langEmbsLen);
        result.success(ok);
    }
    /**
     * Stores the reciprocal of the requested speed: 2.0 becomes 0.5 and 0.8 becomes 1.25. Any
     * change also makes PlayThread skip queued items and doInference discard in-flight results
     * made with the old value.
     */
    public static void resetSpeed(@NonNull MethodCall call, @NonNull MethodChannel.Result result){
        String msg = call.argument("msg");
        boolean ok = true;
        try {
            JSONObject json = new JSONObject(msg);
            playSpeed = (float) (1 / json.getDouble("speed"));
        } catch (JSONException e) {
            e.printStackTrace();
            ok = false;
        }
        LogUtils.debug(TAG, "resetSpeed sPlaySpeed：" + playSpeed);
        result.success(ok);
    }

    /**
     * Sets spkId and speedFactor from "msg" and the main embeddings from the two lists. If "speed"
     * fails to parse, spkId has already changed while speedFactor keeps its old value.
     */
    public static void resetSpkId(@NonNull MethodCall call, @NonNull MethodChannel.Result result){
        boolean ok = true;
        int newSpkId = 0;
        int spkEmbsLen = 0;
        int langEmbsLen = 0;
        String msg = call.argument("msg");
        try {
            JSONObject json = new JSONObject(msg);
            newSpkId = json.getInt("spkid");
            // Changing spkId makes queued items with a different spkId play as silence and
            // in-flight results be dropped.
            spkId = newSpkId;
            speedFactor = (float) json.getDouble("speed");
        } catch (JSONException e) {
            e.printStackTrace();
            ok = false;
        }

        try {
            List<Double> embs = call.argument("embs_spk");
            float[] f = new float[embs.size()];
            for (int i = 0; i < embs.size(); i++) {
                f[i] = embs.get(i).floatValue();
            }
            spkEmbsLen = embs.size();
            synchronized (spkEmbs) {
                spkEmbs = f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }

        try {
            List<Double> embs = call.argument("embs_lang");

            float[] f = new float[embs.size()];
            for (int i = 0; i < embs.size(); i++) {
                f[i] = embs.get(i).floatValue();
            }
            langEmbsLen = embs.size();
            synchronized (langEmbs) {
                langEmbs = f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        LogUtils.debug(TAG, "resetSpkId spkId:" + newSpkId + ", spkEmbsLen:" + spkEmbsLen + ", langEmbsLen:" + langEmbsLen);
        result.success(ok);
    }
    public static void resumePlay() {
        if (playThread != null) {
            playThread.resumePlayback();
        }
    }
    /**
     * The output file is closed first so a partial WAV still gets its header; that path sends no
     * notifyAudioFile.
     */
    public static void stop() {
        LogUtils.debug(TAG, "stop");
        closeOutputFile();
        initInferenceThread();
        sIsPlaying = false;
        // Clearing runnables and bumping both ids cancels queued inference and suppresses reports
        // from runnables already running.
        inferenceHandler.removeCallbacksAndMessages(null);
        inferenceId++;
        playId++;

        // requestStop only sets the thread's flag; the thread releases the AudioTrack itself.
        // Dropping the reference lets the next doPlay start a fresh thread.
        if (playThread != null) {
            playThread.requestStop();
            playThread = null;
        }
        synchronized (playQueue) {
            playQueue.clear();
        }
        LogUtils.debug(TAG, "stop");
    }

    /**
     * Non-null while a WAV file is being filled; outputFilePath is kept so closeOutputFile can
     * rewrite the header.
     */
    private static FileOutputStream outputStream = null;
    private static String outputFilePath = "";
    /**
     * Called only from doSaveFile, so it runs under that method's class lock. It scales the
     * samples in place, writes them as 32-bit floats and closes the file after the last chunk of
     * the sequence.
     */
    private static void addPcmData(float[] pcmData, int total, int index) {
        // The logged figure is in bytes, four per sample.
        LogUtils.debug(TAG, "addPcmData length:" + pcmData.length * 4);
        pcmData = applyGain(pcmData);
        if (outputStream != null) {
            try {
                // === 手动 float → byte 转换，兼容小端输出 ===
                byte[] bytes = new byte[pcmData.length * 4];
                boolean isBig = ByteUtils.isNativeBigEndian();
                for (int i = 0; i < pcmData.length; i++) {
                    int bits = Float.floatToIntBits(pcmData[i]);
                    for (int b = 0; b < 4; b++) {
                        // Shifts of 24, 16, 8 and 0 lay the float's bits out most-significant
                        // first.
                        bytes[i * 4 + b] = (byte) (bits >> (24 - 8 * b)); // 取出每个字节
                    }
                    // 若小端，反转高低位
                    if (!isBig) {
                        byte temp;
                        temp = bytes[i * 4];     bytes[i * 4]     = bytes[i * 4 + 3]; bytes[i * 4 + 3] = temp;
                        temp = bytes[i * 4 + 1]; bytes[i * 4 + 1] = bytes[i * 4 + 2]; bytes[i * 4 + 2] = temp;
                    }
                }

                outputStream.write(bytes);
                // With total 3 only index 2 closes the file; total 0 closes after the first chunk.
                // The notification follows the close so the file already has its final header.
                if (total == 0 || index >= total - 1) {
                    closeOutputFile();
                    NativeChannelBridge.Companion.getInstance().notifyAudioFile(outputFilePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After a write failure the file is closed with the data written so far.
                closeOutputFile();
            }
        }
    }

    /**
     * Works in place and returns the same array. PlayThread passes copies of each block, so queued
     * PlayItem samples keep their original values.
     */
    public static float[] applyGain(float[] pcm) {
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = pcm[i] * volumeGain;
        }
        return pcm;
    }

    /**
     * Copies an asset into the app's files dir once. An existing non-empty file is reused as-is,
     * and null is returned on I/O failure. The copy is written beside it and renamed when whole,
     * so a failed copy leaves no partial file under the asset's name.
     */
    public static String extractAsset( Context context, String assetName) {
        File file = new File(context.getFilesDir(), assetName);
        if (file.exists() && file.length() > 0) {
            // 文件已存在且非空，直接返回路径，避免重复拷贝
            return file.getAbsolutePath();
        }

        File part = new File(file.getPath() + ".part");
        try (InputStream is = context.getAssets().open(assetName);
             FileOutputStream fos = new FileOutputStream(part)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
            // If the rename fails, null is returned and the .part file stays behind.
            return part.renameTo(file) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Closes the stream, then overwrites the 44-byte placeholder header with one built from the
     * size of the data behind it. The format is mono, 32-bit, format code 3.
     */
    private static synchronized void closeOutputFile() {
        LogUtils.debug(TAG, "closeFile");
        if (outputStream != null) {
            try {
                outputStream.close();
                FileInputStream sizeStream = new FileInputStream(outputFilePath);
                // available on a freshly opened file gives its length here; for example 44 header
                // bytes plus 2205 samples of 4 bytes is 8864, giving 8820 data bytes.
                int audioDataSize = sizeStream.available() - 44;
                sizeStream.close();
                byte[] wavHeader = WavUtils.buildWavHeader(audioDataSize, sampleRate, 1, 32, 3); // 32位浮点PCM
                RandomAccessFile raf = new RandomAccessFile(outputFilePath, "rw");
                raf.seek(0);
                raf.write(wavHeader);
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
    }
    /**
     * Sizes the result from arr[0] and arr[0][0], so it expects a non-empty, rectangular array;
     * shape 1×192×50 gives 9600 values in i, j, k order.
     */
    public static float[] flatten(float[][][] arr) {
        float[] flat = new float[arr.length * arr[0].length * arr[0][0].length];
        int idx = 0;
        for (int i = 0; i < arr.length; i++)
            for (int j = 0; j < arr[i].length; j++)
                for (int k = 0; k < arr[i][j].length; k++)
                    flat[idx++] = arr[i][j][k];
        return flat;
    }
    /**
     * Runs on the caller's thread only to filter stale ids; everything else runs in order on the
     * single inference thread.
     */
    private static void doInference(InferenceParams inferenceParams, String lineInfo, final int inferenceIdTmp, final int total, final int index) {
        LogUtils.debug(TAG, "doInference interenceId -> " + inferenceIdTmp + ", sInterenceId:" + inferenceId + ", sIsPlaying:" + sIsPlaying);
        if (inferenceIdTmp != inferenceId) {
            //如果id不一致，及已经是过期的推理请求
            return;
        }
        inferenceHandler.post(new Runnable() {
            @Override
            public void run() {
                // Captured when the runnable starts, so a resetContent during inference leaves the
                // resulting PlayItem with an old playId and it is not reported.
                final int playIdTmp = playId;
                if (!sIsPlaying)//点击停止或退出时，不继续后续推理和播放逻辑
                    return;

                // On the play path a null pcm is queued, which PlayThread plays as 0.1 s of
                // silence; on the save path 0.1 s of silence is appended to the file.
                if (inferenceParams.phones == null || inferenceParams.phones.length == 0) {
                    //空内容，播放或保存静音数据
                    String txtContent = "";
                    float[] pcmData = null;
                    if (!inferenceParams.saveFile) {
                        doPlay(txtContent, pcmData, lineInfo, spkId, playSpeed, playIdTmp, total, index, false);
                    }else{
                        doSaveFile(txtContent,PlayThread.silence, total, index);
                    }
                } else {
                    int spkIdTmp = spkId;
                    float playSpeedTmp = playSpeed;
                    float speedFactorTmp = speedFactor;
                    // Example: speedFactor 1.0 with a requested speed of 1.25 gives playSpeed 0.8,
                    // so the encoder scale is 0.8.
                    float activeSpeed = (speedFactorTmp * playSpeedTmp);
                    long startTime = SystemClock.elapsedRealtime();

                    //推理
                    float[] spkEmbsTmp;
                    float[] langEmbsTmp;
                    // mergeTry requests use the embeddings set by resetMergeTry, and those from
                    // resetSpkId otherwise.
                    if (inferenceParams.mergeTry) {
                        synchronized (spkEmbsMerge) {
                            spkEmbsTmp = spkEmbsMerge;
                        }
                        synchronized (langEmbsMerge) {
                            langEmbsTmp = langEmbsMerge;
                        }
                    } else {
                        synchronized (spkEmbs) {
                            spkEmbsTmp = spkEmbs;
                        }
                        synchronized (langEmbs) {
                            langEmbsTmp = langEmbs;
                        }
                    }

                    // Returns null on any failure; the play path still queues the item and it
                    // plays as silence, while the save path skips it.
                    float[] floatIds = runInference(spkEmbsTmp, langEmbsTmp, activeSpeed, inferenceParams.phones, inferenceParams.validLen);
                    long useTime = (SystemClock.elapsedRealtime() - startTime);
                    LogUtils.debug(TAG, "doInference use Time -> " + useTime + ", activeSpeed:" + activeSpeed + ", spkId:" + spkIdTmp);

                    // Non-mergeTry results are dropped if the speaker or speed changed while
                    // inference ran, because they were made with the old settings.
                    if (sIsPlaying && (inferenceParams.mergeTry || (spkIdTmp == spkId && playSpeedTmp == playSpeed))) {
                        //把语音放到播放队列或保存到文件
                        if (!inferenceParams.saveFile) {
                            doPlay(inferenceParams.txtContent, floatIds, lineInfo, spkId, playSpeed, playIdTmp, total, index, inferenceParams.mergeTry);
                        }else if (floatIds != null) {
                            doSaveFile(inferenceParams.txtContent,floatIds, total, index);
                        }
                    }
                }
                // After a resetContent or stop, the line is not reported even though the result
                // may already be queued.
                if (inferenceIdTmp != inferenceId) {
                    return;
                }
                // Reported when the audio is queued, not when it is heard; the finished-playback
                // report comes from notifyPlayResult in PlayThread.
                if (!inferenceParams.saveFile) {
                    NativeChannelBridge.Companion.getInstance().reportLineInfo(lineInfo, total, index);
                }
            }
        });
    }
    /**
     * Starts PlayThread lazily on the first queued item and again after stop has dropped the old
     * thread.
     */
    private static void doPlay(String txtContent, float[] data, String lineInfo, int spkId, float speed, int playId, int total, int index, boolean mergeTry) {
        PlayItem playItem = new PlayItem(txtContent, data, lineInfo, spkId, speed, playId, total, index, mergeTry);
        int size = 0;
        synchronized (playQueue) {
            playQueue.add(playItem);
            size = playQueue.size();
        }
        LogUtils.debug(TAG, "doPlay txtContent:" + txtContent + ", size:" + size);
        if (playThread == null) {
            playThread = new PlayThread();
            playThread.start();
        }
    }

    /**
     * Synchronized with closeOutputFile, so stop cannot close the file in the middle of a write.
     * When no file is open, a new one named from the current time is started; chunks are then
     * appended until addPcmData closes it at the last index.
     */
    private static synchronized void doSaveFile(String txtContent, float[] data, int total, int index) {
        LogUtils.debug(TAG, "doSaveFile");
        if (outputStream == null) {
            LogUtils.debug(TAG, "doSaveFile 1");
            long currentTime = System.currentTimeMillis();
            String fileName = "tts_" + currentTime + ".wav";
            openOutputFile(StoragePaths.getAudioPath(MyApplication.getAppContext(), fileName));
        }
        addPcmData(data, total, index);
    }
    /**
     * Runs the encoder, then the decoder, and returns mono samples. It returns null on any
     * failure. Sessions are created lazily on first use, and again on the next call if that fails.
     */
    private static  float[] runInference(float[] spkEmbs, float[] langEmbs, float speed, int[] phns, int validLen) {
        if (ortEnv == null) {
            ortEnv = OrtEnvironment.getEnvironment();
        }
        // On the first call the model is copied out of assets and a session is created; NNAPI is
        // tried first, and fresh default options are used if adding it throws.
        if (encoderPath.isEmpty()) {
            encoderPath = extractAsset(MyApplication.getAppContext(), "tts_enc_sim_v088.onnx");
            try {
                OrtSession.SessionOptions enc_opt = new OrtSession.SessionOptions();
                try {
                    enc_opt.addNnapi(); // 优化速度
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.debug(TAG, "inference addNnapi failed");
                    enc_opt = new OrtSession.SessionOptions();
                }
                encoderSession = ortEnv.createSession(encoderPath, enc_opt);
            } catch (Exception e) {
                e.printStackTrace();
                encoderPath = "";
                return null;
            }
        }

        if (decoderPath.isEmpty()) {
            decoderPath = extractAsset(MyApplication.getAppContext(), "tts_dec_sim_v088.onnx");
            try {
                OrtSession.SessionOptions dec_opt = new OrtSession.SessionOptions();
                try {
                    dec_opt.addNnapi(); // 优化速度
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.debug(TAG, "inference addNnapi failed");
                    dec_opt = new OrtSession.SessionOptions();
                }
                decoderSession = ortEnv.createSession(decoderPath, dec_opt);
            } catch (Exception e) {
                e.printStackTrace();
                decoderPath = "";
                return null;
            }
        }


        // The wrapped arrays are shared, not copied; the rewinds put every position at zero before
        // tensor creation.
        IntBuffer xBuf = IntBuffer.wrap(phns);
        xBuf.rewind();
        // Masks the int as unsigned, so 5 stays 5 and -1 would become 4294967295.
        LongBuffer xLengthsBuf = LongBuffer.wrap(new long[]{validLen & 0xFFFFFFFFL});
        xLengthsBuf.rewind();
        FloatBuffer gBuf = FloatBuffer.wrap(spkEmbs);
        gBuf.rewind();
        FloatBuffer langEmbBuf = FloatBuffer.wrap(langEmbs);
        langEmbBuf.rewind();
        Float scale = speed;

        Map<String, OnnxTensor> encInputMap = new HashMap<>();
        // Tensors are built only for the input names the model declares; any other declared name
        // gets no tensor.
        for (String name : encoderSession.getInputNames()) {
            OnnxTensor inputTensor = null;
            if (name.equals("x")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, xBuf, new long[]{1, xBuf.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("x_lengths")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, xLengthsBuf, new long[]{1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("g")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, gBuf, new long[]{1, 512, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("lang_emb")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, langEmbBuf, new long[]{1, 4, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("scale")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, scale);
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            if (inputTensor != null) {
                encInputMap.put(name, inputTensor);
            }
        }

        OrtSession.Result encOutputs = null;
        FloatBuffer mPBuf = null;
        FloatBuffer logsPBuf = null;
        FloatBuffer xMaskBuf = null;
        FloatBuffer wCeilBuf = null;
        LongBuffer yMaskBuf = null;
        try {
            encOutputs = encoderSession.run(encInputMap);

            // Encoder outputs are read by position: 0 m_p, 1 logs_p, 2 x_mask, 3 w_ceil, and 4 a
            // length whose first element sets how many ones y_mask holds.
            float[][][] mp = (float[][][]) encOutputs.get(0).getValue();
            float[][][] logsp = (float[][][]) encOutputs.get(1).getValue();
            float[][][] xMask = (float[][][]) encOutputs.get(2).getValue();
            float[][][] wCeil = (float[][][]) encOutputs.get(3).getValue();
            long[] yMask_value = (long[]) encOutputs.get(4).getValue();
            long[] yMaskLong = new long[(int) yMask_value[0]];
            Arrays.fill(yMaskLong, 1);

            mPBuf = FloatBuffer.wrap(flatten(mp));
            logsPBuf = FloatBuffer.wrap(flatten(logsp));
            xMaskBuf = FloatBuffer.wrap(flatten(xMask));
            wCeilBuf = FloatBuffer.wrap(flatten(wCeil));
            yMaskBuf = LongBuffer.wrap(yMaskLong);
            mPBuf.rewind();
            logsPBuf.rewind();
            xMaskBuf.rewind();
            wCeilBuf.rewind();
            yMaskBuf.rewind();
            // gBuf is rewound because the decoder reuses it for its own "g" input.
            gBuf.rewind();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The outputs were already copied into Java arrays, so the native tensors can be
            // closed before the decoder runs.
            OnnxValue.close(encInputMap);
            if (encOutputs != null) {
                encOutputs.close();
            }
        }
        // Any encoder failure leaves one of these null and ends the call with null.
        if (mPBuf == null || logsPBuf == null || xMaskBuf == null || wCeilBuf == null || yMaskBuf == null) {
            return null;
        }


        Map<String, OnnxTensor> decInputMap = new HashMap<>();
        for (String name : decoderSession.getInputNames()) {
            OnnxTensor inputTensor = null;
            if (name.equals("m_p")) {
                try {
                    // Reshapes the flat data to 1×192×T; for example 9600 floats give T = 50.
                    inputTensor = OnnxTensor.createTensor(ortEnv, mPBuf, new long[]{1, 192, mPBuf.limit() / 192});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("logs_p")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, logsPBuf, new long[]{1, 192, logsPBuf.limit() / 192});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("x_mask")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, xMaskBuf, new long[]{1, 1, xMaskBuf.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("w_ceil")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, wCeilBuf, new long[]{1, 1, wCeilBuf.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("y_mask")) {
                try {
                    // y_mask is passed as a one-dimensional tensor of the length the encoder
                    // reported.
                    inputTensor = OnnxTensor.createTensor(ortEnv, yMaskBuf, new long[]{yMaskBuf.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (name.equals("g")) {
                try {
                    inputTensor = OnnxTensor.createTensor(ortEnv, gBuf, new long[]{1, 512, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            if (inputTensor != null) {
                decInputMap.put(name, inputTensor);
            }
        }

        FloatBuffer fbuffer = null;
        OrtSession.Result decOutputs = null;
        try {
            decOutputs = decoderSession.run(decInputMap);
            // Output 0 is copied in i, j, k order; with a leading 1×1 shape this is the mono
            // sample sequence.
            float[][][] audio = (float[][][]) decOutputs.get(0).getValue();
            fbuffer = FloatBuffer.allocate(audio.length * audio[0].length * audio[0][0].length);
            for (int i = 0; i < audio.length; i++) {
                for (int j = 0; j < audio[i].length; j++) {
                    for (int k = 0; k < audio[i][j].length; k++) {
                        fbuffer.put(audio[i][j][k]);
                    }
                }
            }
            fbuffer.rewind();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            OnnxValue.close(decInputMap);
            if (decOutputs != null) {
                decOutputs.close();
            }
        }
        // The buffer was allocated, not wrapped, so array() returns exactly the samples written.
        return fbuffer.array();
    }
    /**
     * Creates the single inference thread on first use; play, resetContent and stop call it before
     * they touch inferenceHandler.
     */
    public static void initInferenceThread(){
        if (inferenceThread == null) {
            inferenceThread = new HandlerThread("InferenceThread");
            inferenceThread.start();
            inferenceHandler = new Handler(inferenceThread.getLooper());
        }
    }

    /**
     * Suppressed after stop, so lines still draining from the play thread are not reported.
     */
    private static void notifyPlayResult(String lineInfo, int total, int index) {
        LogUtils.debug(TAG, "notifyTtsPlayResult -> sIsPlaying:" + sIsPlaying + ", lineInfo:" + lineInfo);
        if (sIsPlaying) {
            NativeChannelBridge.Companion.getInstance().notifyTtsPlayResult(lineInfo, total, index);
        }
    }


    /**
     * Writes a 44-byte header with a zero data size; closeOutputFile later rewrites it with the
     * real size. On failure outputStream stays null, so addPcmData writes nothing and the next
     * doSaveFile tries to open a new file.
     */
    private static void openOutputFile(String filePath) {
        LogUtils.debug(TAG, "openFile filePath:" + filePath);
        try {
            // 打开文件用于写入 PCM 数据
            outputFilePath = filePath;
            outputStream = new FileOutputStream(outputFilePath);
            byte[] wavHeader = WavUtils.buildWavHeader(0, sampleRate, 1, 32, 3); // 32位浮点PCM
            outputStream.write(wavHeader, 0, 44); // 写入占位 Header
        } catch (Exception e) {
            e.printStackTrace();
            outputStream = null;
        }
    }


    /**
     * Carries one request from play to the inference runnable; null phones marks empty content.
     */
    public static class InferenceParams {
        public int[] phones;
        public String lineInfo;
        public int total;
        public int index;
        public String txtContent;
        public int validLen;
        public boolean saveFile = false;
        public boolean mergeTry = false;

        @Override
        public String toString() {
            String result = "";
            result += "\n";
            result += "#phns.length:" + (phones == null ? 0 : phones.length) + "\n";
            result += "#txtContent:" + txtContent + "\n";
            return result;
        }
    }
    //播放线程
    static class PlayThread extends Thread {
        /**
         * 22050 / 10 gives 2205 zero samples, 0.1 s; it is also what doSaveFile writes for empty
         * content.
         */
        static float[] silence = new float[sampleRate / 10];// 0.1 秒静音
        AudioTrack audioTrack;
        boolean stopped = false;
        boolean paused = false;
        /**
         * The last reported line, total and index, used to avoid sending the same completion
         * twice.
         */
        String lastLineInfo = "";
        int lastTotal = -1;
        int lastIndex = -1;

        /**
         * Called by run when its loop ends, so the AudioTrack is stopped and released on the play
         * thread itself.
         */
        void stopPlay() {
            LogUtils.debug(TAG, "PlayThread -> stopPlay");
            stopped = true;
            try {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Each pass takes the head of playQueue; it plays silence when nothing is queued or the
         * item is stale, otherwise it plays the item in blocks, adds a gap and may report the line
         * as finished.
         */
        @Override
        public void run() {
            // 初始化 AudioTrack
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_FLOAT;  // 单个样本是 32位浮点
            // The track buffer is four times the minimum the platform reports for this rate and
            // format.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize * 4, AudioTrack.MODE_STREAM);
            while (!stopped) {
                PlayItem playItem = null;
                int sizeQ = 0;
                synchronized (playQueue) {
                    if (playQueue.size() > 0) {
                        playItem = playQueue.remove(0);
                    }
                    sizeQ = playQueue.size();
                }
                if (playItem != null) {
                    LogUtils.debug(TAG, "play txtContent:" + playItem.text + ", size:" + sizeQ + ", isStoped:" + stopped);
                }

                if (stopped) {
                    break;
                }
                try {

                    audioTrack.play();
                    // Empty queue, failed inference, or a speaker or speed change after queuing
                    // all lead here; writing 0.1 s of silence also paces the loop while it waits.
                    if (playItem == null || playItem.pcm == null || playItem.spkId != spkId || playItem.speed != playSpeed) {
                        //播放静音
                        if (stopped) {
                            break;
                        }
                        audioTrack.write(silence, 0, silence.length, 0);
                    } else {
                        float[] fArray = playItem.pcm;
                        // 256 samples, about 11.6 ms at 22050 Hz, so stop, pause and speaker or
                        // speed changes take effect within one block; 1000 samples play as 0–256,
                        // 256–512, 512–768 and 768–1000.
                        int blockSize = 128 * 2;
                        int len = fArray.length;
                        for (int i = 0; i < len; i += blockSize) {
                            int end = i + blockSize;
                            if (end >= len) {
                                end = len;
                            }

                            float[] fArrayTmp = Arrays.copyOfRange(fArray, i, end);
                            fArrayTmp = TorchTtsPlayer.applyGain(fArrayTmp);
                            if (stopped) {
                                break;
                            }
                            // mergeTry items play through regardless of pause or speaker and speed
                            // changes, and stop only on stop.
                            if (playItem.mergeTry) {
                                //mergeTry时不响应暂停，直接播放
                                if (stopped) {
                                    break;
                                } else {
                                    audioTrack.write(fArrayTmp, 0, fArrayTmp.length, AudioTrack.WRITE_BLOCKING);
                                }

                            } else {
                                // A change of speaker or speed abandons the rest of this item
                                // mid-sentence.
                                if (playItem.spkId != spkId || playItem.speed != playSpeed) {
                                    break;
                                } else {
                                    while (paused && !stopped) {
                                        //暂停时播放静音
                                        audioTrack.write(silence, 0, silence.length, AudioTrack.WRITE_BLOCKING);
                                        sleep(10);
                                    }
                                    if (stopped) {
                                        break;
                                    } else {
                                        audioTrack.write(fArrayTmp, 0, fArrayTmp.length, AudioTrack.WRITE_BLOCKING);
                                    }
                                }
                            }
                        }
                        //写入200ms静音
                        for (int j = 0; j < 2; j++) {
                            // The gap is also written after an item cut short by a speaker or
                            // speed change.
                            audioTrack.write(silence, 0, silence.length, AudioTrack.WRITE_BLOCKING);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the last chunk of a line under the current playId is reported, once; with
                // total 3, index 2 triggers the report and indices 0 and 1 do not.
                if (playItem != null && playItem.playId == playId) {
                    if (playItem.index >= (playItem.total - 1)) {
                        if (!lastLineInfo.equals(playItem.lineInfo) || lastTotal != playItem.total || lastIndex != playItem.index) {
                            lastLineInfo = playItem.lineInfo;
                            lastTotal = playItem.total;
                            lastIndex = playItem.index;
                            notifyPlayResult(lastLineInfo, lastTotal, lastIndex);
                        }
                    }
                }
            }

            stopPlay();
        }

        void pause() {
            paused = true;
        }

        void resumePlayback() {
            paused = false;
        }

        /**
         * The loop sees the flag at its next check, which can be after the current blocking write
         * completes.
         */
        void requestStop() {
            stopped = true;
        }
    }
    /**
     * Holds the spkId, speed and playId current when the item was queued; PlayThread compares them
     * with the live values to decide whether to play or report it.
     */
    static class PlayItem {
        float[] pcm;
        String lineInfo;
        int spkId;
        int playId;
        float speed;
        String text;
        int total;
        int index;
        boolean mergeTry=false;

        PlayItem(String text, float[] pcm, String lineInfo, int spkId, float speed, int playId, int total, int index,boolean mergeTry) {
            this.text = text;
            this.lineInfo = lineInfo;
            this.pcm = pcm;
            this.spkId = spkId;
            this.speed = speed;
            this.playId = playId;
            this.total = total;
            this.index = index;
            this.mergeTry = mergeTry;
        }
    }
}
