// Stand-in for the native legacy_ns-lib (WebRTC's legacy noise suppressor) behind
// com.gardatro.webrtc.NoiseSuppressorUtils: it hands the noise suppression on to Debian's
// libwebrtc-audio-processing (webrtc::AudioProcessing), 10 ms mono frames at the given rate.
#include <jni.h>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

namespace {

struct Suppressor {
    webrtc::AudioProcessing* apm;
    int sampleRate;
};

jlong create() {
    Suppressor* s = new Suppressor();
    s->apm = webrtc::AudioProcessing::Create();
    s->sampleRate = 16000;
    return reinterpret_cast<jlong>(s);
}

Suppressor* get(jlong handle) {
    return reinterpret_cast<Suppressor*>(handle);
}

jint freeHandle(jlong handle) {
    Suppressor* s = get(handle);
    if (s == NULL) return -1;
    delete s->apm;
    delete s;
    return 0;
}

jint init(jlong handle, jint sampleRate) {
    Suppressor* s = get(handle);
    if (s == NULL) return -1;
    s->sampleRate = sampleRate;
    int ret = s->apm->Initialize(sampleRate, sampleRate, sampleRate, webrtc::AudioProcessing::kMono,
                                 webrtc::AudioProcessing::kMono, webrtc::AudioProcessing::kMono);
    if (ret != 0) return ret;
    return s->apm->noise_suppression()->Enable(true);
}

jint setPolicy(jlong handle, jint policy) {
    Suppressor* s = get(handle);
    if (s == NULL || policy < 0 || policy > 3) return -1;
    return s->apm->noise_suppression()->set_level(static_cast<webrtc::NoiseSuppression::Level>(policy));
}

// Runs one 10 ms frame of 16-bit samples in place.
jint processFrame(Suppressor* s, int16_t* samples, size_t count) {
    webrtc::AudioFrame frame;
    frame.sample_rate_hz_ = s->sampleRate;
    frame.num_channels_ = 1;
    frame.samples_per_channel_ = s->sampleRate / 100;
    memset(frame.data_, 0, sizeof(int16_t) * frame.samples_per_channel_);
    memcpy(frame.data_, samples, sizeof(int16_t) * (count < frame.samples_per_channel_ ? count : frame.samples_per_channel_));
    int ret = s->apm->ProcessStream(&frame);
    memcpy(samples, frame.data_, sizeof(int16_t) * (count < frame.samples_per_channel_ ? count : frame.samples_per_channel_));
    return ret;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsCreate(JNIEnv*, jobject) { return create(); }
JNIEXPORT jlong JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsxCreate(JNIEnv*, jobject) { return create(); }
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsFree(JNIEnv*, jobject, jlong h) { return freeHandle(h); }
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsxFree(JNIEnv*, jobject, jlong h) { return freeHandle(h); }
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsInit(JNIEnv*, jobject, jlong h, jint rate) { return init(h, rate); }
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsxInit(JNIEnv*, jobject, jlong h, jint rate) { return init(h, rate); }
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsSetPolicy(JNIEnv*, jobject, jlong h, jint p) { return setPolicy(h, p); }
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsxSetPolicy(JNIEnv*, jobject, jlong h, jint p) { return setPolicy(h, p); }

// Float samples in 16-bit range, read from inputOffset.
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsProcess(
        JNIEnv* env, jobject, jlong h, jfloatArray input, jint inputOffset, jfloatArray output) {
    Suppressor* s = get(h);
    if (s == NULL) return -1;
    jsize count = env->GetArrayLength(output);
    if (env->GetArrayLength(input) - inputOffset < count) count = env->GetArrayLength(input) - inputOffset;
    if (count < 0) return -1;
    jfloat* in = env->GetFloatArrayElements(input, NULL);
    int16_t samples[webrtc::AudioFrame::kMaxDataSizeSamples];
    if (count > (jsize) webrtc::AudioFrame::kMaxDataSizeSamples) count = webrtc::AudioFrame::kMaxDataSizeSamples;
    for (jsize i = 0; i < count; i++) {
        float v = in[inputOffset + i];
        samples[i] = (int16_t) (v > 32767.f ? 32767.f : (v < -32768.f ? -32768.f : v));
    }
    env->ReleaseFloatArrayElements(input, in, JNI_ABORT);
    jint ret = processFrame(s, samples, count);
    jfloat* out = env->GetFloatArrayElements(output, NULL);
    for (jsize i = 0; i < count; i++) out[i] = samples[i];
    env->ReleaseFloatArrayElements(output, out, 0);
    return ret;
}

// The third argument is the band count (1: one band of 10 ms samples).
JNIEXPORT jint JNICALL Java_com_gardatro_webrtc_NoiseSuppressorUtils_nsxProcess(
        JNIEnv* env, jobject, jlong h, jshortArray input, jint bands, jshortArray output) {
    Suppressor* s = get(h);
    if (s == NULL) return -1;
    jsize count = env->GetArrayLength(input);
    if (env->GetArrayLength(output) < count) count = env->GetArrayLength(output);
    if (count > (jsize) webrtc::AudioFrame::kMaxDataSizeSamples) count = webrtc::AudioFrame::kMaxDataSizeSamples;
    int16_t samples[webrtc::AudioFrame::kMaxDataSizeSamples];
    env->GetShortArrayRegion(input, 0, count, samples);
    jint ret = processFrame(s, samples, count);
    env->SetShortArrayRegion(output, 0, count, samples);
    return ret;
}

}
