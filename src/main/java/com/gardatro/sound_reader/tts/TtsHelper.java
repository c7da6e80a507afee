/*
 * Turns text into 16-bit PCM speech for an Android SynthesisCallback, using a remote
 * grapheme-to-phoneme service and two local ONNX models. synthesizeText cuts the text at commas
 * and passes each piece to synthesizeSentence. That method posts the piece over HTTP and parses
 * the phoneme id lists that come back. For each list that has ids, runInference runs the encoder
 * and then the decoder, and the samples are scaled, quantized and streamed in callback-sized
 * chunks. The speaker and language embeddings fed to the models live in one shared instance: they
 * are loaded from preferences or a bundled JSON asset, replaced through setPlayingSpeaker, and
 * saved as comma-separated text.
 */
package com.gardatro.sound_reader.tts;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.TextToSpeech;

import androidx.annotation.NonNull;

import com.gardatro.sound_reader.MyApplication;
import com.gardatro.sound_reader.PreferenceHelper;
import com.gardatro.sound_reader.utils.LogUtils;
import com.gardatro.sound_reader.utils.TorchTtsPlayer;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TtsHelper {
    private static final String TAG = "TtsHelper";

    private static final String G2P_URL = "https://www.tts-service.example/ts/audio/g2p";
    /**
     * Each timeout is 3000 ms. The call timeout bounds the whole request, so a slow service fails
     * the sentence after about three seconds even when the connect, write and read steps each stay
     * under their own limits.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 3000;
    private static final int WRITE_TIMEOUT_MS = 3000;
    private static final int CALL_TIMEOUT_MS = 3000;
    private static final int MAX_IDLE_CONNECTIONS = 300;
    /**
     * Static and shared by every client that createHttpClient builds, so connections opened for
     * one sentence can be reused by the next. Up to 300 idle connections are kept, each for at
     * most one minute.
     */
    private static ConnectionPool connectionPool = new ConnectionPool(MAX_IDLE_CONNECTIONS, 1, TimeUnit.MINUTES);

    /**
     * Holds the two embedding tables parsed from the bundled asset. loadSpeakerEmbsFromAssets
     * takes one speaker row and the "zh" language row from them.
     */
    static class Embeddings {
        SpkEmbeddings spkEmbs = new SpkEmbeddings();
        LangEmbeddings langEmbs = new LangEmbeddings();

        /**
         * Expects a JSON object with "spk" and "lang" members and parses each with its own parser.
         * Malformed top-level JSON or a missing member gives null. A member whose contents fail to
         * parse leaves that table null inside a non-null result.
         */
        public static Embeddings parseEmbeddings(String embeddingsString) {
            Embeddings embeddings = new Embeddings();
            try {
                JSONObject jsonObject = new JSONObject(embeddingsString);
                embeddings.spkEmbs = SpkEmbeddings.parseSpkEmbeddings(jsonObject.getString("spk"));
                embeddings.langEmbs = LangEmbeddings.parseLangEmbeddings(jsonObject.getString("lang"));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return embeddings;
        }
    }

    /**
     * Maps each language key to its vector of floats, in the order the JSON array lists them.
     */
    static class LangEmbeddings {
        public Map<String, List<Float>> values = new HashMap<>();

        /**
         * Each value is read as text and parsed again as an array, and every element is narrowed
         * from double to float. One bad entry makes the whole call return null.
         */
        public static LangEmbeddings parseLangEmbeddings(String langEmbsString) {
            LangEmbeddings langEmbeddings = new LangEmbeddings();
            try {
                JSONObject json = new JSONObject(langEmbsString);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String valueString = json.getString(key);
                    JSONArray jsonArray = new JSONArray(valueString);
                    List<Float> floatList = new ArrayList<>();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        floatList.add((float) jsonArray.getDouble(j));
                    }
                    langEmbeddings.values.put(key, floatList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return langEmbeddings;
        }
    }

    /**
     * Same layout as the language table, keyed by "spk_" plus a speaker id, which is how
     * loadSpeakerEmbsFromAssets finds a row.
     */
    static class SpkEmbeddings {
        public Map<String, List<Float>> values = new HashMap<>();

        /**
         * Any JSON error drops the whole table and returns null, so a caller never sees some
         * speakers loaded and others missing.
         */
        public static SpkEmbeddings parseSpkEmbeddings(String spkEmbsString) {
            SpkEmbeddings spkEmbeddings = new SpkEmbeddings();
            try {
                JSONObject json = new JSONObject(spkEmbsString);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String valueString = json.getString(key);
                    JSONArray jsonArray = new JSONArray(valueString);
                    List<Float> floatList = new ArrayList<>();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        floatList.add((float) jsonArray.getDouble(j));
                    }
                    spkEmbeddings.values.put(key, floatList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return spkEmbeddings;
        }
    }

    /**
     * Result of one call to the grapheme-to-phoneme service: the status it reports and the phoneme
     * entries that parsed.
     */
    static class G2pResponse {
        int status;
        List<Phoneme> phonemes = new ArrayList<>();

        /**
         * Returns null on a JSON error in the outer object. "phns" is read as text and parsed once
         * more as an array, and each element is read as text and passed to Phoneme.parsePhoneme.
         * Elements that fail to parse on their own are dropped, and the rest are kept.
         */
        static G2pResponse parseResponse(String responseText) {
            G2pResponse g2pResponse = new G2pResponse();
            try {
                // A body that is JSON escaped inside a string is decoded once, which undoes its
                // escapes. The payload is then cut from the first '{' to the last '}'.
                if (responseText.trim().startsWith("\"")) {
                    responseText = (String) new JSONTokener(responseText).nextValue();
                }
                // 提取JSON字符串部分
                int start = responseText.indexOf("{");
                int end = responseText.lastIndexOf("}");
                // Text outside the braces is discarded. For a body of x{"status":0}y, the parsed
                // text is {"status":0}.
                String jsonString = responseText.substring(start, end + 1);

                JSONObject jsonObject = new JSONObject(jsonString);
                g2pResponse.status = jsonObject.getInt("status");
                String phns = jsonObject.getString("phns");
                JSONArray phnsArray = new JSONArray(phns);
                for (int i = 0; i < phnsArray.length(); i++) {
                    String phnStr = phnsArray.getString(i);
                    Phoneme phoneme = Phoneme.parsePhoneme(phnStr);
                    if (phoneme != null) {
                        g2pResponse.phonemes.add(phoneme);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return g2pResponse;
        }
    }

    /**
     * One entry from the service: a language id, the text segment it covers, a declared length,
     * and the token ids that runInference feeds to the encoder.
     */
    static class Phoneme {
        int langId;
        String segment;
        int length;
        List<Integer> ids = new ArrayList<>();

        /**
         * "lid", "seg" and "len" are required, and a missing one makes this return null. "ids" is
         * optional and leaves an empty list when absent, which synthesizeSentence treats as
         * nothing to synthesize.
         */
        static Phoneme parsePhoneme(String phonemeString) {
            Phoneme phoneme = new Phoneme();
            // {"lid": 3, "seg": "Q", "len": 1, "ids": [3]}
            try {
                JSONObject json = new JSONObject(phonemeString);
                phoneme.langId = json.getInt("lid");
                phoneme.segment = json.getString("seg");
                phoneme.length = json.getInt("len");
                if (json.has("ids")) {
                    String idsString = json.getString("ids");
                    JSONArray idsArray = new JSONArray(idsString);
                    for (int i = 0; i < idsArray.length(); i++) {
                        phoneme.ids.add(idsArray.getInt(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return phoneme;
        }
    }


    /**
     * Empty means no encoder session has been built. ensureModelsLoaded sets this to the model
     * path and resets it to empty when session creation fails, so the next call tries again.
     */
    private String encModelPath = "";
    private String decModelPath = "";
    /**
     * Current speaker id. 124 is also the default initFromPrefs uses when preferences hold none.
     */
    private int playingSpkId = 124;
    /**
     * 512 speaker values, fed as input "g" with shape [1, 512, 1] to both models. The load methods
     * replace the array rather than only editing it.
     */
    private float[] spkEmbs = null;
    /**
     * 4 language values, fed to the encoder as "lang_emb" with shape [1, 4, 1].
     */
    private float[] langEmbs = null;
    private Embeddings embeddings = null;
    private OrtEnvironment env;
    private OrtSession encSession;
    private OrtSession decSession;

    /**
     * 第一次初始化
     */
    private void loadSpeakerEmbsFromAssets(int spkId) {
        // Builds the tables from the bundled JSON and copies the first 512 values of row "spk_"
        // plus spkId and the first 4 of row "zh". It then saves them with the id, so later starts
        // take the preference path instead.
        LogUtils.debug(TAG, "firstLoadSpeakerEmbs spkId -> " + spkId);
        // 初始化embeddings
        try (InputStream inputStream = MyApplication.getAppContext().getResources().getAssets().open("tts_conf_embs_v088.json")) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            String json = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined with nothing between them. JSON cannot hold a raw line break
                // inside a string, so dropping the breaks leaves the parsed result unchanged.
                json += line;
            }
            embeddings = Embeddings.parseEmbeddings(json);
        } catch (Exception e) {
            e.printStackTrace();
            // On a read or parse exception, the method returns before touching spkEmbs and
            // langEmbs, so they keep their old values and nothing is saved.
            return;
        }

        // 找到spkId = playingSpkId的embeddings
        spkEmbs = new float[512];
        langEmbs = new float[4];

        List<Float> speaker = embeddings.spkEmbs.values.get("spk_" + spkId);
        for (int i = 0; i < spkEmbs.length; i++) {
            spkEmbs[i] = speaker.get(i);
        }

        // Only the "zh" language row is used, whichever speaker is chosen.
        List<Float> zh = embeddings.langEmbs.values.get("zh");
        for (int i = 0; i < langEmbs.length; i++) {
            langEmbs[i] = zh.get(i);
        }

        // 保存到偏好设置
        savePlayingSpeaker(spkId, spkEmbs, langEmbs);
    }

    /**
     * A new client is built per sentence, but every one shares the static pool and so reuses its
     * idle connections.
     */
    private OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .connectionPool(connectionPool)
                .build();
    }

    static TtsHelper instance = null;

    /**
     * Creates the helper on first use and loads the embeddings at once through initFromPrefs.
     * Later calls return the same object, so its embeddings and sessions are shared by every
     * caller.
     */
    public static TtsHelper getInstance() {
        if (instance == null) {
            instance = new TtsHelper();
            instance.initFromPrefs();
        }
        return instance;
    }

    /**
     * Runs the encoder then the decoder for one id sequence and returns the decoder output
     * flattened into one float array. It returns null when the models cannot be loaded, a tensor
     * cannot be built, or either run fails. realSpeed becomes the scalar input "scale" and
     * phoneme_len becomes "x_lengths".
     */
    private float[] runInference(float realSpeed, int[] ids, int phoneme_len) {
        long time = SystemClock.elapsedRealtime();
        // 确保模型已加载
        if (!ensureModelsLoaded()) {
            return null;
        }

        // Create tensors for each input array
        IntBuffer xBuffer = IntBuffer.wrap(ids);
        xBuffer.rewind();
        // The mask widens the int to its unsigned 32-bit value as a long. For a non-negative
        // length such as 7, the result is simply 7L.
        LongBuffer xLengthsBuffer = LongBuffer.wrap(new long[]{phoneme_len & 0xFFFFFFFFL});
        xLengthsBuffer.rewind();
        FloatBuffer gBuffer;
        // The lock is this helper, which loadSpeakerEmbsFromPrefs holds while it fills new arrays,
        // so only whole embeddings are read.
        synchronized (this) {
            gBuffer = FloatBuffer.wrap(spkEmbs);
        }
        gBuffer.rewind();
        FloatBuffer langBuffer;
        synchronized (this) {
            langBuffer = FloatBuffer.wrap(langEmbs);
        }
        langBuffer.rewind();
        // Passed boxed, so createTensor builds a scalar tensor with no dimensions rather than a
        // one-element array.
        Float scale = realSpeed;

        // Create a map to store the inputs
        Map<String, OnnxTensor> inputs = new HashMap<>();

        // Create the input tensors for each input array
        for (String inputName : encSession.getInputNames()) {
            OnnxTensor inputTensor = null;
            if (inputName.equals("x")) {
                try {
                    // "x" has shape [1, n] for n ids; for example, seven ids give [1, 7].
                    inputTensor = OnnxTensor.createTensor(env, xBuffer, new long[]{1, xBuffer.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("x_lengths")) {
                try {
                    inputTensor = OnnxTensor.createTensor(env, xLengthsBuffer, new long[]{1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("g")) {
                try {
                    inputTensor = OnnxTensor.createTensor(env, gBuffer, new long[]{1, 512, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("lang_emb")) {
                try {
                    inputTensor = OnnxTensor.createTensor(env, langBuffer, new long[]{1, 4, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("scale")) {
                try {
                    inputTensor = OnnxTensor.createTensor(env, scale);
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if (inputTensor != null) {
                inputs.put(inputName, inputTensor);
            }
        }
        LogUtils.debug(TAG, "myinference 1 use time -> " + (SystemClock.elapsedRealtime() - time));
        time = SystemClock.elapsedRealtime();
        // Run inference
        FloatBuffer m_p = null;
        FloatBuffer logs_p = null;
        FloatBuffer x_mask = null;
        FloatBuffer w_ceil = null;
        LongBuffer y_mask = null;
        // Outputs are read by position, not by name: 0 m_p, 1 logs_p, 2 x_mask, 3 w_ceil, 4
        // y_mask. getValue returns Java arrays, so they outlive the closed result.
        try (OrtSession.Result output = encSession.run(inputs)) {
            float[][][] mpArray = (float[][][]) output.get(0).getValue();
            float[][][] logsPArray = (float[][][]) output.get(1).getValue();
            float[][][] xMaskArray = (float[][][]) output.get(2).getValue();
            float[][][] wCeilArray = (float[][][]) output.get(3).getValue();
            long[] yMaskArray = (long[]) output.get(4).getValue();

            // Only the first value of the fifth output is used, as a length. If it is 250, y_mask
            // becomes an array of 250 ones.
            yMaskArray = new long[(int) yMaskArray[0]];
            Arrays.fill(yMaskArray, 1);

            m_p = FloatBuffer.wrap(TorchTtsPlayer.flatten(mpArray));
            logs_p = FloatBuffer.wrap(TorchTtsPlayer.flatten(logsPArray));
            x_mask = FloatBuffer.wrap(TorchTtsPlayer.flatten(xMaskArray));
            w_ceil = FloatBuffer.wrap(TorchTtsPlayer.flatten(wCeilArray));
            y_mask = LongBuffer.wrap(yMaskArray);

            m_p.rewind();
            logs_p.rewind();
            x_mask.rewind();
            w_ceil.rewind();
            y_mask.rewind();
            // Rewound so that the decoder's "g" tensor, built from this same buffer, reads it from
            // position zero.
            gBuffer.rewind();
        } catch (Exception e) {
            // A failed run or an unexpected output type is only logged. The buffers then stay
            // null, and the check below returns null.
            e.printStackTrace();
        } finally {
            // The encoder's input tensors each hold native memory, so they are released here
            // whether the run succeeded or threw.
            OnnxValue.close(inputs);
        }
        LogUtils.debug(TAG, "myinference 2 use time -> " + (SystemClock.elapsedRealtime() - time));
        time = SystemClock.elapsedRealtime();
        // A null here means the encoder step failed, so the decoder is never run.
        if (m_p == null || logs_p == null || x_mask == null || w_ceil == null || y_mask == null) {
            return null;
        }

        Map<String, OnnxTensor> decInputs = new HashMap<>();
        for (String inputName : decSession.getInputNames()) {
            OnnxTensor inputTensor = null;
            if (inputName.equals("m_p")) {
                try {
                    // The flattened encoder outputs are reshaped with 192 channels; for example,
                    // 7680 values become [1, 192, 40].
                    inputTensor = OnnxTensor.createTensor(env, m_p, new long[]{1, 192, m_p.limit() / 192});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("logs_p")) {
                try {
                    inputTensor = OnnxTensor.createTensor(env, logs_p, new long[]{1, 192, logs_p.limit() / 192});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("x_mask")) {
                try {
                    // The masks are shaped [1, 1, n] from their flattened length, while y_mask
                    // stays one-dimensional.
                    inputTensor = OnnxTensor.createTensor(env, x_mask, new long[]{1, 1, x_mask.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("w_ceil")) {
                try {
                    inputTensor = OnnxTensor.createTensor(env, w_ceil, new long[]{1, 1, w_ceil.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("y_mask")) {
                try {
                    inputTensor = OnnxTensor.createTensor(env, y_mask, new long[]{y_mask.limit()});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (inputName.equals("g")) {
                try {
                    // The same speaker vector and shape as for the encoder.
                    inputTensor = OnnxTensor.createTensor(env, gBuffer, new long[]{1, 512, 1});
                } catch (OrtException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if (inputTensor != null) {
                decInputs.put(inputName, inputTensor);
            }
        }
        try (OrtSession.Result outputs = decSession.run(decInputs)) {
            LogUtils.debug(TAG, "myinference 2_1 use time -> " + (SystemClock.elapsedRealtime() - time));
            time = SystemClock.elapsedRealtime();
            float[][][] outputArray = (float[][][]) outputs.get(0).getValue();

            LogUtils.debug(TAG, "myinference 3 use time -> " + (SystemClock.elapsedRealtime() - time));
            time = SystemClock.elapsedRealtime();

            // Sized from the first row at each level, which covers the whole output because ORT
            // arrays are rectangular. An output of shape [1, 1, 22050] yields 22050 samples.
            FloatBuffer outputBuffer = FloatBuffer.allocate(outputArray.length * outputArray[0].length * outputArray[0][0].length);
            for (int i = 0; i < outputArray.length; i++) {
                for (int j = 0; j < outputArray[i].length; j++) {
                    for (int k = 0; k < outputArray[i][j].length; k++) {
                        outputBuffer.put(outputArray[i][j][k]);
                    }
                }
            }
            outputBuffer.rewind();
            // The heap buffer's backing array is returned directly, with no extra copy.
            float[] audio = outputBuffer.array();

            LogUtils.debug(TAG, "myinference 4 use time -> " + (SystemClock.elapsedRealtime() - time));
            return audio;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Decoder inputs are released the same way. After an exception, the method falls
            // through to return null.
            OnnxValue.close(decInputs);
        }
        return null;
    }


    /**
     * Picks where the embeddings come from. A stored id of -1 means nothing was saved, so speaker
     * 124 is loaded from the asset. A stored id with both vector strings empty also uses the asset
     * for that id. Otherwise the saved vectors are used.
     */
    private void initFromPrefs() {
        SharedPreferences prefs = PreferenceHelper.getPrefs(MyApplication.getAppContext());
        playingSpkId = prefs.getInt("Tts_Service_SpkId", -1);
        LogUtils.debug(TAG, "init spkId -> " + playingSpkId);
        if (playingSpkId == -1) {
            playingSpkId = 124;
            loadSpeakerEmbsFromAssets(playingSpkId);
        } else {
            String spkEmbInfo = prefs.getString("Tts_Service_SpkEmbs", "");
            String langEmbInfo = prefs.getString("Tts_Service_LangEmbs", "");
            // Only both strings being empty selects the asset. If exactly one is empty,
            // loadSpeakerEmbsFromPrefs returns early and leaves its new arrays filled with zeros.
            if (spkEmbInfo.isEmpty() && langEmbInfo.isEmpty()) {
                loadSpeakerEmbsFromAssets(playingSpkId);
            } else {
                loadSpeakerEmbsFromPrefs(playingSpkId);
            }
        }
    }

    /**
     * 从偏好设置加载spkEmbs和langEmbs
     * 后续初始化
     */
    private synchronized void loadSpeakerEmbsFromPrefs(int spkId) {
        LogUtils.debug(TAG, "notFirstLoadSpeakerEmbs spkId -> " + spkId);
        // New arrays are assigned first and then filled in place. Because this method holds the
        // object's lock, runInference, which wraps the arrays under the same lock, sees them only
        // before or after the whole fill.
        spkEmbs = new float[512];
        langEmbs = new float[4];
        SharedPreferences prefs = PreferenceHelper.getPrefs(MyApplication.getAppContext());
        String spkEmbsStr = prefs.getString("Tts_Service_SpkEmbs", "");
        String langEmbsStr = prefs.getString("Tts_Service_LangEmbs", "");

        if (spkEmbsStr.isEmpty() || langEmbsStr.isEmpty()) {
            return;
        }
        // The strings come from savePlayingSpeaker as comma-joined Float text, such as
        // "0.12,-0.5,1.0E-4". Float.parseFloat reads each value back to the same float.
        String[] spkEmbsArray = spkEmbsStr.split(",");
        for (int i = 0; i < spkEmbsArray.length; i++) {
            spkEmbs[i] = Float.parseFloat(spkEmbsArray[i]);
        }
        String[] langEmbsArray = langEmbsStr.split(",");
        for (int i = 0; i < langEmbsArray.length; i++) {
            langEmbs[i] = Float.parseFloat(langEmbsArray[i]);
        }
    }

    /**
     * Converts samples in [-1, 1] to little-endian signed 16-bit PCM, two bytes per sample.
     * Out-of-range values are clamped inside the caller's array, which is changed.
     */
    public byte[] floatsToPcm16(float[] input) {
        int size = input.length;
        // 调整大小为偶数，便于每两个单元存一个short
        int pcmSize = size % 2 == 0 ? size * 2 : (size + 1) * 2;

        // 创建ByteBuffer来存储PCM数据
        ByteBuffer buffer = ByteBuffer.allocate(pcmSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 设置字节顺序

        // 遍历输入的float数组，进行量化和打包
        for (int i = 0; i < input.length; i++) {
            // 确保值在-1到1的范围内
            if (input[i] > 1.0f) input[i] = 1.0f;
            // After both clamps, multiplying by 32767 and casting truncates toward zero. So 1.0
            // gives 32767, -1.0 gives -32767, and 0.5 gives 16383.
            if (input[i] < -1.0f) input[i] = -1.0f;

            // 量化到int16范围，然后转换为short
            short sample = (short) (input[i] * Short.MAX_VALUE);

            // 将short值拆分为两个byte并存入buffer
            buffer.putShort(sample);
        }
        // The whole backing array is returned, including any padding bytes.
        return buffer.array();
    }

    public int getPlayingSpkId() {
        LogUtils.debug(TAG, "getPlayingSpkId -> " + playingSpkId);
        return playingSpkId;
    }

    /**
     * Builds the ONNX environment and the two sessions only when they are missing, so calls after
     * the first success do little work. It returns false when a session cannot be created, leaving
     * that path empty for a retry.
     */
    public boolean ensureModelsLoaded() {
        if (env == null) {
            LogUtils.debug(TAG, "loadModule");
            env = OrtEnvironment.getEnvironment();
        }
        if (encModelPath.isEmpty()) {
            // The path from TorchTtsPlayer.extractAsset is the file createSession loads.
            encModelPath = TorchTtsPlayer.extractAsset(MyApplication.getAppContext(), "tts_enc_sim_v088.onnx");
            try {
                OrtSession.SessionOptions sess_options = new OrtSession.SessionOptions();
                try {
                    // NNAPI is tried first. If adding it throws, a fresh options object is used,
                    // so the session is still created with default options.
                    sess_options.addNnapi();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.debug(TAG, "inference addNnapi failed");
                    sess_options = new OrtSession.SessionOptions();
                }
                encSession = env.createSession(encModelPath, sess_options);
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the path here is what makes the next call retry this model.
                encModelPath = "";
                return false;
            }
        }
        // The decoder is reached only after the encoder succeeded, since a failure above returns
        // first.
        if (decModelPath.isEmpty()) {
            decModelPath = TorchTtsPlayer.extractAsset(MyApplication.getAppContext(), "tts_dec_sim_v088.onnx");
            try {
                OrtSession.SessionOptions sess_options = new OrtSession.SessionOptions();
                try {
                    sess_options.addNnapi();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.debug(TAG, "inference addNnapi failed");
                    sess_options = new OrtSession.SessionOptions();
                }
                decSession = env.createSession(decModelPath, sess_options);
            } catch (Exception e) {
                e.printStackTrace();
                decModelPath = "";
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false once the callback has rejected audio, so that no more sentences are sent.
     */
    public boolean synthesizeSentence(String text, int speed, int pitch, SynthesisCallback callback) {
        // Audio passed to audioAvailable is cut into chunks no larger than this many bytes.
        int bufferSize = callback.getMaxBufferSize();

        JSONObject json = new JSONObject();
        try {
            json.put("txt", text);
            // The request body is {"txt": text, "in": 269}, with both values sent as given.
            json.put("in", 269);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error();
            // Returning true lets synthesizeText go on to the next piece after the error is
            // reported.
            return true;
        }

        // 100 / speed is clamped to [0.3, 2]. Speed 100 gives 1.0, 200 gives 0.5, 50 gives 2, and
        // 400 gives 0.25, which becomes 0.3. Speed 0 gives infinity, which becomes 2. A higher
        // speed therefore means a smaller scale.
        float tSpeed = 100f / speed;
        if (tSpeed > 2) tSpeed = 2;
        else if (tSpeed < 0.3f) tSpeed = 0.3f;
        float realSpeed = 1 * tSpeed; // 1 处填基速 目前语速应该为">=0.3 <=2"
        LogUtils.debug(TAG, "synthesisText -> " + text + ", speed:" + speed + ", realSpeed:" + realSpeed + ", factor:" + tSpeed);
        // 定义请求体
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

        // 创建HTTP请求
        Request request = new Request.Builder()
                .url(System.getProperty("g2p.url", G2P_URL) + "?uid=user")
                .post(body)
                .build();

        try {
            // 发送请求并获取响应
            OkHttpClient client = createHttpClient();
            Call call = client.newCall(request);
            // execute blocks the calling thread until the response arrives or a timeout ends the
            // call with an exception.
            Response response = call.execute();

            if (response.isSuccessful()) {
                // Reading the body as a string also closes it, which is why only the unsuccessful
                // branch closes the response itself.
                String result = response.body().string();
                G2pResponse g2pResponse = G2pResponse.parseResponse(result);

                for (int i = 0; i < g2pResponse.phonemes.size(); i++) {
                    Phoneme phoneme = g2pResponse.phonemes.get(i);
                    // An entry without ids has nothing to synthesize.
                    if (phoneme.ids.isEmpty()) {
                        continue;
                    }
                    // The id array is sized by the entry's "len", not by the number of ids, so
                    // only the first "len" ids are used.
                    int[] ids = new int[phoneme.length];
                    for (int j = 0; j < ids.length; j++) {
                        ids[j] = phoneme.ids.get(j);
                    }

                    long time = SystemClock.elapsedRealtime();
                    // Each entry is synthesized on its own, and its audio is streamed before the
                    // next entry runs.
                    float pcm[] = runInference(realSpeed, ids, phoneme.length);
                    LogUtils.debug(TAG, "inference use time -> " + (SystemClock.elapsedRealtime() - time));
                    pcm = TorchTtsPlayer.applyGain(pcm);
                    byte[] data = floatsToPcm16(pcm);

                    // For example, with a 4096-byte limit, 10000 bytes go out as chunks of 4096,
                    // 4096 and 1808.
                    for (int offset = 0; offset < data.length; offset += bufferSize) {
                        int maxBytes = Math.min(bufferSize, data.length - offset);
                        int ret = callback.audioAvailable(data, offset, maxBytes);
                        // A rejected chunk ends the synthesis: an error is reported once, and no
                        // more audio is sent.
                        if (ret == TextToSpeech.ERROR) {
                            callback.error();
                        }
                        // Any result other than SUCCESS, not only ERROR, skips the remaining
                        // entries and tells synthesizeText to stop too.
                        if (ret != TextToSpeech.SUCCESS) {
                            return false;
                        }
                    }
                }
            } else {
                // A non-2xx response reports an error for this piece but still returns true, so
                // later pieces are tried.
                response.close();
                callback.error();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a network timeout, drops the model sessions, so the next
            // sentence reloads both models before inference.
            releaseModules();
            callback.error();
        }
        return true;
    }

    /**
     * Always saves the id. The vectors are saved as comma-joined text only when both arrays are
     * non-null and non-empty; otherwise both strings are cleared, and the load methods treat that
     * as no stored vectors.
     */
    void savePlayingSpeaker(int spkId, float[] spkEmbs, float[] langEmbs) {
        LogUtils.debug(TAG, "savePlayingSpkId -> " + spkId + "， " + (spkEmbs == null ? 0 : spkEmbs.length) + "， " + (langEmbs == null ? 0 : langEmbs.length));
        SharedPreferences prefs = PreferenceHelper.getPrefs(MyApplication.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Tts_Service_SpkId", spkId);
        String spkEmbsStr = "";
        String langEmbsStr = "";
        if (spkEmbs != null && spkEmbs.length > 0 && langEmbs != null && langEmbs.length > 0) {
            for (int i = 0; i < spkEmbs.length; i++) {
                spkEmbsStr += spkEmbs[i];
                if (i < spkEmbs.length - 1) {
                    spkEmbsStr += ",";
                }
            }
            for (int i = 0; i < langEmbs.length; i++) {
                langEmbsStr += langEmbs[i];
                if (i < langEmbs.length - 1) {
                    langEmbsStr += ",";
                }
            }

            editor.putString("Tts_Service_SpkEmbs", spkEmbsStr);
            editor.putString("Tts_Service_LangEmbs", langEmbsStr);
        } else {
            editor.putString("Tts_Service_SpkEmbs", "");
            editor.putString("Tts_Service_LangEmbs", "");
        }
        // commit writes synchronously, so the values are stored before setPlayingSpeaker reloads
        // them.
        editor.commit();
    }

    /**
     * Switches speaker using vectors sent from the Flutter side as "embs_spk" and "embs_lang",
     * lists whose elements must be Double. It saves them and then reloads the live arrays from
     * preferences, so inference uses exactly what was stored.
     */
    public void setPlayingSpeaker(int spkId, @NonNull MethodCall args) {
        LogUtils.debug(TAG, "setPlayingSpkId -> " + spkId);
        // 设置当前播放的说话人ID
        playingSpkId = spkId;
        float[] spkEmbs = null;
        float[] langEmbs = null;

        try {
            // 将emb_spk数组转换为float数组
            List<Object> emb_spk = args.argument("embs_spk");
            spkEmbs = new float[emb_spk.size()];
            for (int i = 0; i < emb_spk.size(); i++) {
                // A missing argument or a non-Double element throws and is only logged. The array
                // is then null, or partly filled if the failure came part way through.
                spkEmbs[i] = ((Double) emb_spk.get(i)).floatValue();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 将emb_lang数组转换为float数组
            List<Object> emb_lang = args.argument("embs_lang");
            langEmbs = new float[emb_lang.size()];
            for (int i = 0; i < emb_lang.size(); i++) {
                langEmbs[i] = ((Double) emb_lang.get(i)).floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 保存到偏好设置
        savePlayingSpeaker(spkId, spkEmbs, langEmbs);
        // This reload is what replaces the arrays runInference reads. If saving cleared the
        // strings, the reload leaves new zero-filled arrays.
        loadSpeakerEmbsFromPrefs(spkId);
    }

    /**
     * Splits on ASCII commas first and falls back to full-width commas only when that yields one
     * piece. So "a，b,c" gives "a，b" and "c".
     */
    public void synthesizeText(String text, int speed, int pitch, SynthesisCallback callback) {
        String[] splits = text.split(",");
        if (splits.length <= 1) {
            splits = text.split("，");
        }
        for (int i = 0; i < splits.length; i++) {
            // Stops at the first piece whose audio the callback rejects. Pieces that failed in
            // other ways do not stop the loop.
            if (!synthesizeSentence(splits[i], speed, pitch, callback)) {
                break;
            }
        }
    }

    public void releaseModules() {
        LogUtils.debug(TAG, "unloadModule");
        // Closing and dropping the sessions is what makes ensureModelsLoaded rebuild everything on
        // the next call.
        try {
            if (encSession != null) {
                encSession.close();
            }
            if (decSession != null) {
                decSession.close();
            }
        } catch (OrtException e) {
            e.printStackTrace();
        }
        env = null;
        encSession = null;
        decSession = null;

        // The paths are reset too because ensureModelsLoaded decides whether to rebuild by
        // checking the paths, not the sessions.
        encModelPath = "";
        decModelPath = "";
    }
}
