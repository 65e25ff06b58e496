/* DJ mode: a three-band DJ mixer EQ (low shelf, mid peak, high shelf), a bipolar filter sweep
 * (below 0 low-pass, above 0 high-pass) and an output gain, run after the FFmpeg chain. */
#include <jni.h>
#include <pthread.h>
#include "dsp.h"

/* The stage's parameters, set by name through nativeDjSetParam. */
enum { P_GAIN, P_FILTER, P_RESONANCE, P_LOW_FREQ, P_MID_FREQ, P_HIGH_FREQ, P_COUNT };
static const char *param_names[P_COUNT] = { "gain", "filter", "resonance", "lowFreq", "midFreq", "highFreq" };

/* EQ presets: low, mid, high gain in dB. */
static const struct { const char *name; double eq[3]; } presets[] = {
    { "flat", { 0, 0, 0 } },
    { "bass boost", { 6, 0, -1 } },
    { "vocal", { -2, 4, 1 } },
    { "bright", { -1, 0, 5 } },
    { "kill low", { -26, 0, 0 } },
    { "kill high", { 0, 0, -26 } },
};

/* Styles: EQ gains and filter position at full intensity. */
static const struct { const char *name; double eq[3], filter; } styles[] = {
    { "house", { 3, -1, 2 }, 0 },
    { "techno", { 5, -2, 3 }, 0.1 },
    { "hip-hop", { 6, 1, -2 }, 0 },
    { "lo-fi", { 2, 0, -6 }, -0.4 },
};

#define N(a) ((int) (sizeof(a) / sizeof((a)[0])))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int enabled, dirty, rate;
    double eq[3], p[P_COUNT];
    biquad low, mid, high, sweep;
} dj = { .dirty = 1, .p = { 0, 0, 0.707, 100, 1000, 10000 } };

static void design(int rate) {
    dj.rate = rate;
    biquad_design(&dj.low, BQ_LOWSHELF, rate, dj.p[P_LOW_FREQ], 0, dj.eq[0]);
    biquad_design(&dj.mid, BQ_PEAK, rate, dj.p[P_MID_FREQ], 0.7, dj.eq[1]);
    biquad_design(&dj.high, BQ_HIGHSHELF, rate, dj.p[P_HIGH_FREQ], 0, dj.eq[2]);
    double f = dj.p[P_FILTER], q = dj.p[P_RESONANCE] > 0 ? dj.p[P_RESONANCE] : 0.707;
    /* the sweep runs 20 kHz down to 20 Hz (low-pass) or 20 Hz up to 20 kHz (high-pass) */
    if (f < 0) biquad_design(&dj.sweep, BQ_LOWPASS, rate, 20000.0 * pow(1000.0, f < -1 ? -1 : f), q, 0);
    else if (f > 0) biquad_design(&dj.sweep, BQ_HIGHPASS, rate, 20.0 * pow(1000.0, f > 1 ? 1 : f), q, 0);
    dj.dirty = 0;
}

void dj_process(double *buf, int frames, int channels, int rate) {
    pthread_mutex_lock(&lock);
    if (dj.enabled && channels <= DSP_MAX_CH) {
        if (dj.dirty || dj.rate != rate) design(rate);
        double g = pow(10.0, dj.p[P_GAIN] / 20.0);
        for (int i = 0; i < frames * channels; i++) {
            int ch = i % channels;
            double x = biquad_run(&dj.low, ch, buf[i]);
            x = biquad_run(&dj.high, ch, biquad_run(&dj.mid, ch, x));
            if (dj.p[P_FILTER] != 0) x = biquad_run(&dj.sweep, ch, x);
            buf[i] = x * g;
        }
    }
    pthread_mutex_unlock(&lock);
}

void dj_reset(void) {
    pthread_mutex_lock(&lock);
    biquad_clear(&dj.low); biquad_clear(&dj.mid); biquad_clear(&dj.high); biquad_clear(&dj.sweep);
    pthread_mutex_unlock(&lock);
}

static void set_eq(const double *eq, double scale) {
    for (int i = 0; i < 3; i++) dj.eq[i] = eq[i] * scale;
    dj.dirty = 1;
}

JNIEXPORT jboolean JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeDjSetEnabled(JNIEnv *env, jobject thiz, jboolean on) {
    pthread_mutex_lock(&lock);
    if (on && !dj.enabled) {
        biquad_clear(&dj.low); biquad_clear(&dj.mid); biquad_clear(&dj.high); biquad_clear(&dj.sweep);
    }
    dj.enabled = on;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeDjSetParam(JNIEnv *env, jobject thiz, jstring key, jdouble value) {
    if (key == NULL) return JNI_FALSE;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    int found = -1;
    for (int i = 0; i < P_COUNT; i++) if (strcmp(k, param_names[i]) == 0) found = i;
    (*env)->ReleaseStringUTFChars(env, key, k);
    if (found < 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    dj.p[found] = value;
    dj.dirty = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* Low, mid, high in dB; a shorter array sets the first ones. */
JNIEXPORT jboolean JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeDjSetEqGains(JNIEnv *env, jobject thiz, jdoubleArray gains) {
    double eq[3];
    jsize n = (*env)->GetArrayLength(env, gains);
    if (n > 3) n = 3;
    (*env)->GetDoubleArrayRegion(env, gains, 0, n, eq);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < n; i++) dj.eq[i] = eq[i];
    dj.dirty = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeDjSetEqPreset(JNIEnv *env, jobject thiz, jint index) {
    if (index < 0 || index >= N(presets)) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    set_eq(presets[index].eq, 1);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* Intensity 0..1 scales the style's EQ gains and filter position. */
JNIEXPORT jboolean JNICALL
Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeDjApplyStyle(JNIEnv *env, jobject thiz, jint index, jdouble intensity) {
    if (index < 0 || index >= N(styles)) return JNI_FALSE;
    double s = intensity < 0 ? 0 : intensity > 1 ? 1 : intensity;
    pthread_mutex_lock(&lock);
    set_eq(styles[index].eq, s);
    dj.p[P_FILTER] = styles[index].filter * s;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}
