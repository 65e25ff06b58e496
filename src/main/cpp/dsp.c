/* DspNativeModule's own DSP: graphic EQ (peaking biquads), bass and treble shelves, then a
 * quantiser to the chosen bit depth with optional dither and noise shaping. Interleaved stereo
 * float, one global engine. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include "dsp.h"

#define EQ_BANDS 10
/* Band centres of the graphic EQ, one per gain (ISO octave bands). */
static const double eq_centres[EQ_BANDS] = { 31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };
#define EQ_DEFAULT_Q 1.41   /* one octave */
#define BASS_FREQ 100.0     /* low shelf corner */
#define TREBLE_FREQ 10000.0 /* high shelf corner */
#define DEFAULT_RATE 48000

enum { DITHER_RECTANGULAR = 0, DITHER_TRIANGULAR = 1 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int ready, rate, nbands;
    float gains[EQ_BANDS], q[EQ_BANDS], bass, treble;
    int bits, dither, ditherType, shaping;
    biquad eq[EQ_BANDS], low, high;
    double err[2];
    uint32_t rng;
} dsp;

static void design(void) {
    for (int i = 0; i < dsp.nbands; i++)
        biquad_design(&dsp.eq[i], BQ_PEAK, dsp.rate, eq_centres[i], dsp.q[i], dsp.gains[i]);
    biquad_design(&dsp.low, BQ_LOWSHELF, dsp.rate, BASS_FREQ, 0, dsp.bass);
    biquad_design(&dsp.high, BQ_HIGHSHELF, dsp.rate, TREBLE_FREQ, 0, dsp.treble);
}

static double rnd(void) {
    dsp.rng ^= dsp.rng << 13; dsp.rng ^= dsp.rng >> 17; dsp.rng ^= dsp.rng << 5;
    return dsp.rng / 4294967296.0;
}

/* Rounds to a step of 2^(1-bits); dither is in steps, the shaping feeds back the last error. */
static double quantise(int ch, double x) {
    double step = 1.0 / (double) (1 << (dsp.bits - 1));
    double v = dsp.shaping ? x - dsp.err[ch] : x, d = 0;
    if (dsp.dither) d = dsp.ditherType == DITHER_RECTANGULAR ? rnd() - 0.5 : rnd() - rnd();
    double q = floor(v / step + d + 0.5) * step;
    if (q > 1.0 - step) q = 1.0 - step;
    if (q < -1.0) q = -1.0;
    dsp.err[ch] = dsp.shaping ? q - v : 0;
    return q;
}

JNIEXPORT jlong JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeInit(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    memset(&dsp, 0, sizeof dsp);
    dsp.rate = DEFAULT_RATE;
    dsp.rng = 22222;
    design();
    dsp.ready = 1;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) &dsp;
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeRelease(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    dsp.ready = 0;
    pthread_mutex_unlock(&lock);
}

/* Not initialised: the input is copied through. Bit depth 0 or above 24: no quantisation. */
JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeProcess(JNIEnv *env, jobject thiz,
        jfloatArray input, jfloatArray output, jint frames) {
    jsize n = (*env)->GetArrayLength(env, input), m = (*env)->GetArrayLength(env, output);
    if (n > m) n = m;
    if (n > frames * 2) n = frames * 2;
    if (n <= 0) return;
    jfloat *in = (*env)->GetFloatArrayElements(env, input, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, output, NULL);
    pthread_mutex_lock(&lock);
    for (jsize i = 0; i < n; i++) {
        int ch = i & 1;
        double x = in[i];
        if (dsp.ready) {
            for (int b = 0; b < dsp.nbands; b++) x = biquad_run(&dsp.eq[b], ch, x);
            x = biquad_run(&dsp.high, ch, biquad_run(&dsp.low, ch, x));
            if (dsp.bits > 0 && dsp.bits <= 24) x = quantise(ch, x);
        }
        out[i] = (jfloat) x;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseFloatArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, output, out, 0);
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetSampleRate(JNIEnv *env, jobject thiz, jint rate) {
    if (rate <= 0) return;
    pthread_mutex_lock(&lock);
    dsp.rate = rate;
    design();
    pthread_mutex_unlock(&lock);
}

/* One band per gain (at most EQ_BANDS); a band without a Q takes EQ_DEFAULT_Q. */
JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetEQParams(JNIEnv *env, jobject thiz,
        jfloatArray gains, jfloatArray qFactors) {
    jsize ng = (*env)->GetArrayLength(env, gains), nq = (*env)->GetArrayLength(env, qFactors);
    if (ng > EQ_BANDS) ng = EQ_BANDS;
    if (nq > ng) nq = ng;
    pthread_mutex_lock(&lock);
    (*env)->GetFloatArrayRegion(env, gains, 0, ng, dsp.gains);
    (*env)->GetFloatArrayRegion(env, qFactors, 0, nq, dsp.q);
    for (int i = 0; i < ng; i++) if (i >= nq || dsp.q[i] <= 0) dsp.q[i] = EQ_DEFAULT_Q;
    for (int i = dsp.nbands; i < ng; i++) biquad_clear(&dsp.eq[i]);
    dsp.nbands = ng;
    design();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetBassBoost(JNIEnv *env, jobject thiz, jfloat gainDb) {
    pthread_mutex_lock(&lock);
    dsp.bass = gainDb;
    design();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetTrebleBoost(JNIEnv *env, jobject thiz, jfloat gainDb) {
    pthread_mutex_lock(&lock);
    dsp.treble = gainDb;
    design();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetBitDepth(JNIEnv *env, jobject thiz, jint bits) {
    pthread_mutex_lock(&lock);
    dsp.bits = bits;
    dsp.err[0] = dsp.err[1] = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetDitherEnabled(JNIEnv *env, jobject thiz, jboolean on) {
    dsp.dither = on;
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetDitherType(JNIEnv *env, jobject thiz, jint type) {
    dsp.ditherType = type;
}

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeSetNoiseShapingEnabled(JNIEnv *env, jobject thiz, jboolean on) {
    pthread_mutex_lock(&lock);
    dsp.shaping = on;
    dsp.err[0] = dsp.err[1] = 0;
    pthread_mutex_unlock(&lock);
}

/* The app's risk mask, kept as given. */
static volatile jint risk_mask;

JNIEXPORT void JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_setRiskMaskNative(JNIEnv *env, jobject thiz, jint mask) {
    risk_mask = mask;
}
