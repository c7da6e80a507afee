/*
 * Wraps one shared Android TextToSpeech engine held in static fields. speak plays text at once if
 * the engine has reported a successful init; otherwise it builds a new engine and speaks from the
 * init callback on the UI thread. Every utterance carries the same id, so the progress listener
 * reports completion or failure to the native channel bridge only for utterances started here.
 * shutdown releases the engine and clears the ready flag, so the next speak builds a new one.
 */
package com.gardatro.sound_reader.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.gardatro.sound_reader.MyApplication;
import com.gardatro.sound_reader.NativeChannelBridge;

import java.util.HashMap;

public class TtsUtils {

    static TextToSpeech tts;
    static String utteranceId = "mytts";

    static HashMap<String, String> params = new HashMap<String, String>();

    static final String tag = "TtsUtils";
    /**
     * Set only once an engine reports SUCCESS and cleared only by shutdown; speak and stop act on
     * the engine directly only while it is true.
     */
    static boolean ready;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static void ensureInit() {
        if (tts == null) {
            doInitTts(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void speak(String text) {

        LogUtils.debug(tag, "ttsStartSpeak -> " + text + ", mTts -> " + (tts != null));

        if (ready && tts != null) {
            // QUEUE_FLUSH already drops queued speech, and stopping first also cuts off the
            // utterance now playing.
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {

            // The text is held by this callback rather than queued, so a second speak before init
            // finishes calls doInitTts again, and that shuts down the engine built here.
            doInitTts(new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // Hands speaking to ThreadUtils, which runs it inline if the callback is
                        // already on the main thread.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                            }
                        });

                    }

                }
            });
        }

    }


    private static void doInitTts(final TextToSpeech.OnInitListener initListener) {

        // Each call builds a new engine and replaces the field, shutting down the one before.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        if (tts != null) {
            tts.shutdown();
        }

        tts = new TextToSpeech(MyApplication.getAppContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                LogUtils.debug(tag, "initTts status -> " + status);
                // The field is read when the callback runs, so once shutdown has cleared it the
                // callback does nothing, even if init succeeded.
                if (tts == null) {
                    return;
                }
                if (tts.isSpeaking()) {
                    tts.stop();
                }
                if (status == TextToSpeech.SUCCESS) {
                    ready = true;
                }
                if (initListener != null) {
                    initListener.onInit(status);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new TtsProgressListener());

        //设置默认语速和音调
        setSpeechRate(1.0f);
        // Rate and pitch are applied to the new engine right away, before its init callback has
        // run.
        setPitch(1f);

    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void stop() {
        LogUtils.debug(tag, "ttsStopSpeak mTts -> " + (tts != null));
        if (ready && tts != null) {
            tts.stop();
        }

    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void shutdown() {
        LogUtils.debug(tag, "unInitTts");
        if (tts == null) {
            return;
        }
        // Any exception from stop or shutdown is ignored; if one is thrown, tts and ready keep
        // their old values.
        try {
            tts.stop();
            tts.shutdown();
            tts = null;
            ready = false;
        } catch (Exception e) {

        }

    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void setPitch(float pitch) {
        tts.setPitch(pitch);
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public static void setSpeechRate(float speechRate) {
        tts.setSpeechRate(speechRate);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    static class TtsProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            LogUtils.debug(tag, "onStart utteranceId -> " + utteranceId);

        }

        @Override
        public void onDone(String utteranceId) {
            LogUtils.debug(tag, "onDone utteranceId -> " + utteranceId);

            // speak always passes this id, so only utterances started by this class reach the
            // bridge.
            if (!utteranceId.equals(TtsUtils.utteranceId)) {
                return;
            }
            NativeChannelBridge.Companion.getInstance().notifyTtsPlayResult("true", 0, 0);

        }

        @Override
        public void onError(String utteranceId) {
            LogUtils.debug(tag, "onError utteranceId -> " + utteranceId);
            if (!utteranceId.equals(TtsUtils.utteranceId)) {
                return;
            }
            NativeChannelBridge.Companion.getInstance().notifyTtsPlayResult("false", 0, 0);
        }
    }
}
