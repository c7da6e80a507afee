/*
 * Answers the system's language queries and hands each text to TtsHelper, whose output is written
 * into the synthesis callback. Only the language code "zho" is accepted; country and variant are
 * ignored both when checking and when loading a language.
 */
package com.gardatro.sound_reader.tts;

import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;

import com.gardatro.sound_reader.utils.TorchTtsPlayer;

/**
 * The phone's TTS engine: each request is synthesized by TtsHelper as 16-bit mono PCM.
 */
public class TtsEngineService extends TextToSpeechService {
    private static final String[] LANGUAGE = {"zho", "CHN", ""};

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        return LANGUAGE[0].equals(lang) ? TextToSpeech.LANG_AVAILABLE : TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    protected String[] onGetLanguage() {
        return LANGUAGE;
    }

    @Override
    protected int onLoadLanguage(String lang, String country, String variant) {
        return onIsLanguageAvailable(lang, country, variant);
    }

    /**
     * onStop does nothing, so a synthesis that is already running continues to its end.
     */
    @Override
    protected void onStop() {
    }

    @Override
    protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        // The format is declared before any audio: TorchTtsPlayer's sample rate, 16-bit and one
        // channel.
        callback.start(TorchTtsPlayer.sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1);
        TtsHelper.getInstance().synthesizeText(request.getCharSequenceText().toString(), request.getSpeechRate(), request.getPitch(), callback);
        // done() follows as soon as synthesizeText returns, so the audio must be written to the
        // callback before that call returns.
        callback.done();
    }
}
