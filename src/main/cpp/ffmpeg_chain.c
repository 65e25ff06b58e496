/* The FFmpeg chain: a libavfilter graph of highpass, lowshelf, the equalizer bands, compand,
 * loudnorm and alimiter (each switched on and set by DspNativeModule), then the DJ stage.
 * One global chain, run by DspNativeModule.nativeFFmpegProcess (interleaved doubles) and by the
 * player's FFmpegEQAudioProcessor (PCM16 or float). Settings are kept across init and release;
 * a change rebuilds the graph before the next block, except a change of EQ gains alone, which is
 * sent to the running equalizers. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <libavfilter/avfilter.h>
#include <libavfilter/buffersink.h>
#include <libavfilter/buffersrc.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include "dsp.h"

#define MAX_EQ 32
#define COMPAND_RATIO 4.0   /* above the threshold */
#define COMPAND_DECAY 0.2   /* seconds */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int rate, channels, dirty;
    AVFilterGraph *graph;
    AVFilterContext *src, *sink;
    AVAudioFifo *fifo;
    int64_t pts;
    /* equalizer bands: centre Hz, gain dB; width is the equalizer's w in its default unit (Q) */
    int neq;
    double eqFreq[MAX_EQ], eqGain[MAX_EQ], eqWidth;
    int hpOn, lsOn, cpOn, lnOn, limOn;
    double hpFreq, lsFreq, lsGain, lsWidth, cpAttack, cpThreshold, cpMakeup, lnI, lnLRA, lnTP, limThreshold, limMakeup;
} fx = {
    .neq = 10, .eqFreq = { 31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 }, .eqWidth = 1,
};

static void free_graph(void) {
    avfilter_graph_free(&fx.graph);
    fx.src = fx.sink = NULL;
}

static int build(void) {
    char desc[4096], layout[64], args[256];
    int len = 0;
    AVChannelLayout cl;
    free_graph();
    fx.dirty = 0;
    fx.pts = 0;
    av_channel_layout_default(&cl, fx.channels);
    av_channel_layout_describe(&cl, layout, sizeof layout);
#define ADD(...) len += snprintf(desc + len, sizeof desc - len, __VA_ARGS__)
    if (fx.hpOn) ADD("highpass=f=%g,", fx.hpFreq);
    if (fx.lsOn) ADD("lowshelf=f=%g:g=%g:t=h:w=%g,", fx.lsFreq, fx.lsGain, fx.lsWidth);
    for (int i = 0; i < fx.neq; i++) ADD("equalizer@eq%d=f=%g:t=q:w=%g:g=%g,", i, fx.eqFreq[i], fx.eqWidth, fx.eqGain[i]);
    if (fx.cpOn) ADD("compand=attacks=%g:decays=%g:points=-90/-90|%g/%g|0/%g:gain=%g,", fx.cpAttack / 1000.0,
                     COMPAND_DECAY, fx.cpThreshold, fx.cpThreshold, fx.cpThreshold * (1 - 1 / COMPAND_RATIO), fx.cpMakeup);
    /* loudnorm works at 192 kHz: back to the chain's rate after it */
    if (fx.lnOn) ADD("loudnorm=I=%g:LRA=%g:TP=%g,aresample=%d,", fx.lnI, fx.lnLRA, fx.lnTP, fx.rate);
    if (fx.limOn) ADD("alimiter=limit=%g:level_out=%g:level=0,", pow(10, fx.limThreshold / 20), pow(10, fx.limMakeup / 20));
    ADD("aformat=sample_fmts=dbl:sample_rates=%d:channel_layouts=%s", fx.rate, layout);
#undef ADD
    snprintf(args, sizeof args, "sample_rate=%d:sample_fmt=dbl:channel_layout=%s:time_base=1/%d", fx.rate, layout, fx.rate);
    fx.graph = avfilter_graph_alloc();
    AVFilterInOut *outputs = avfilter_inout_alloc(), *inputs = avfilter_inout_alloc();
    int ret = fx.graph && outputs && inputs ? 0 : AVERROR(ENOMEM);
    if (ret >= 0) ret = avfilter_graph_create_filter(&fx.src, avfilter_get_by_name("abuffer"), "in", args, NULL, fx.graph);
    if (ret >= 0) ret = avfilter_graph_create_filter(&fx.sink, avfilter_get_by_name("abuffersink"), "out", NULL, NULL, fx.graph);
    if (ret >= 0) {
        outputs->name = av_strdup("in"); outputs->filter_ctx = fx.src;
        inputs->name = av_strdup("out"); inputs->filter_ctx = fx.sink;
        ret = avfilter_graph_parse_ptr(fx.graph, desc, &inputs, &outputs, NULL);
    }
    if (ret >= 0) ret = avfilter_graph_config(fx.graph, NULL);
    avfilter_inout_free(&inputs);
    avfilter_inout_free(&outputs);
    if (ret < 0) {
        fprintf(stderr, "luyinhe-dsp: FFmpeg chain \"%s\" failed: %s\n", desc, av_err2str(ret));
        free_graph();
    }
    return ret >= 0;
}

static int init(int rate, int channels) {
    if (fx.fifo) av_audio_fifo_free(fx.fifo);
    fx.fifo = NULL;
    if (rate <= 0 || channels <= 0 || channels > DSP_MAX_CH) return 0;
    fx.rate = rate;
    fx.channels = channels;
    fx.fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_DBL, channels, rate);
    dj_reset();
    return fx.fifo != NULL && build();
}

/* Runs frames of interleaved samples in place. The output lags by the graph's delay, silence
 * while it fills. Returns 0 when the chain is not initialised. */
static int run(double *buf, int frames, int channels) {
    if (fx.rate == 0) return 0;
    if (channels != fx.channels) init(fx.rate, channels);
    if (fx.fifo == NULL) return 0;
    if (fx.dirty) build();
    if (fx.graph) {
        AVFrame *frame = av_frame_alloc();
        frame->nb_samples = frames;
        frame->format = AV_SAMPLE_FMT_DBL;
        frame->sample_rate = fx.rate;
        frame->pts = fx.pts;
        fx.pts += frames;
        av_channel_layout_default(&frame->ch_layout, channels);
        int err = av_frame_get_buffer(frame, 0);
        if (err >= 0) {
            memcpy(frame->data[0], buf, sizeof(double) * frames * channels);
            err = av_buffersrc_add_frame(fx.src, frame);
        }
        if (err < 0) fprintf(stderr, "luyinhe-dsp: FFmpeg chain input failed: %s\n", av_err2str(err));
        av_frame_free(&frame);
        AVFrame *out = av_frame_alloc();
        while (av_buffersink_get_frame(fx.sink, out) >= 0) {
            av_audio_fifo_write(fx.fifo, (void **) out->data, out->nb_samples);
            av_frame_unref(out);
        }
        av_frame_free(&out);
        int have = av_audio_fifo_size(fx.fifo), gap = have < frames ? frames - have : 0;
        memset(buf, 0, sizeof(double) * gap * channels);
        void *dst = buf + gap * channels;
        av_audio_fifo_read(fx.fifo, &dst, frames - gap);
    }
    dj_process(buf, frames, channels, fx.rate);
    return 1;
}

/* ===== DspNativeModule ===== */

#define JNI_MOD(ret, name) JNIEXPORT ret JNICALL Java_tv_norvovan_box_mobile_audio_DspNativeModule_##name
#define JNI_PROC(ret, name) JNIEXPORT ret JNICALL Java_tv_norvovan_box_mobile_audio_FFmpegEQAudioProcessor_##name

JNI_MOD(jboolean, nativeFFmpegInit)(JNIEnv *env, jobject thiz, jint rate, jint channels) {
    pthread_mutex_lock(&lock);
    int ok = init(rate, channels);
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI_MOD(void, nativeFFmpegRelease)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    free_graph();
    av_audio_fifo_free(fx.fifo);
    fx.fifo = NULL;
    fx.rate = fx.channels = 0;
    pthread_mutex_unlock(&lock);
}

JNI_MOD(void, nativeFFmpegSetEQBand)(JNIEnv *env, jobject thiz, jint index, jdouble gainDb) {
    if (index < 0 || index >= MAX_EQ) return;
    pthread_mutex_lock(&lock);
    fx.eqGain[index] = gainDb;
    if (index >= fx.neq) {
        fx.neq = index + 1;
        fx.dirty = 1;
    } else if (fx.graph && !fx.dirty) {
        char target[16], arg[32];
        snprintf(target, sizeof target, "eq%d", index);
        snprintf(arg, sizeof arg, "%g", gainDb);
        if (avfilter_graph_send_command(fx.graph, target, "g", arg, NULL, 0, 0) < 0) fx.dirty = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNI_MOD(void, nativeFFmpegSetEQParams)(JNIEnv *env, jobject thiz, jdoubleArray freqs, jdoubleArray gains, jdouble width) {
    jsize n = (*env)->GetArrayLength(env, freqs);
    if (n > MAX_EQ) n = MAX_EQ;
    pthread_mutex_lock(&lock);
    (*env)->GetDoubleArrayRegion(env, freqs, 0, n, fx.eqFreq);
    (*env)->GetDoubleArrayRegion(env, gains, 0, n, fx.eqGain);
    fx.neq = n;
    fx.eqWidth = width;
    fx.dirty = 1;
    pthread_mutex_unlock(&lock);
}

JNI_MOD(void, nativeFFmpegSetEQAllGains)(JNIEnv *env, jobject thiz, jdoubleArray gains) {
    jsize n = (*env)->GetArrayLength(env, gains);
    double g[MAX_EQ];
    if (n > MAX_EQ) n = MAX_EQ;
    (*env)->GetDoubleArrayRegion(env, gains, 0, n, g);
    for (int i = 0; i < n; i++) Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeFFmpegSetEQBand(env, thiz, i, g[i]);
}

JNI_MOD(void, nativeFFmpegSetCompand)(JNIEnv *env, jobject thiz, jboolean on, jdouble attackMs, jdouble threshold, jdouble makeupDb) {
    pthread_mutex_lock(&lock);
    fx.cpOn = on; fx.cpAttack = attackMs; fx.cpThreshold = threshold; fx.cpMakeup = makeupDb;
    fx.dirty = 1;
    pthread_mutex_unlock(&lock);
}

JNI_MOD(void, nativeFFmpegSetHighPass)(JNIEnv *env, jobject thiz, jboolean on, jdouble freqHz) {
    pthread_mutex_lock(&lock);
    fx.hpOn = on; fx.hpFreq = freqHz;
    fx.dirty = 1;
    pthread_mutex_unlock(&lock);
}

JNI_MOD(void, nativeFFmpegSetLowShelf)(JNIEnv *env, jobject thiz, jboolean on, jdouble freqHz, jdouble gainDb, jdouble widthHz) {
    pthread_mutex_lock(&lock);
    fx.lsOn = on; fx.lsFreq = freqHz; fx.lsGain = gainDb; fx.lsWidth = widthHz;
    fx.dirty = 1;
    pthread_mutex_unlock(&lock);
}

JNI_MOD(void, nativeFFmpegSetLoudnorm)(JNIEnv *env, jobject thiz, jboolean on, jdouble targetI, jdouble targetLRA, jdouble targetTP) {
    pthread_mutex_lock(&lock);
    fx.lnOn = on; fx.lnI = targetI; fx.lnLRA = targetLRA; fx.lnTP = targetTP;
    fx.dirty = 1;
    pthread_mutex_unlock(&lock);
}

JNI_MOD(void, nativeFFmpegSetLimiter)(JNIEnv *env, jobject thiz, jboolean on, jdouble thresholdDb, jdouble makeupDb) {
    pthread_mutex_lock(&lock);
    fx.limOn = on; fx.limThreshold = thresholdDb; fx.limMakeup = makeupDb;
    fx.dirty = 1;
    pthread_mutex_unlock(&lock);
}

/* numSamples frames of interleaved samples at the channel count given to init. */
JNI_MOD(void, nativeFFmpegProcess)(JNIEnv *env, jobject thiz, jdoubleArray input, jdoubleArray output, jint numSamples) {
    pthread_mutex_lock(&lock);
    int ch = fx.channels > 0 ? fx.channels : 1;
    jsize n = (*env)->GetArrayLength(env, input), m = (*env)->GetArrayLength(env, output);
    if (n > m) n = m;
    if (n > numSamples * ch) n = numSamples * ch;
    int frames = n / ch;
    if (frames > 0) {
        double *buf = malloc(sizeof(double) * frames * ch);
        (*env)->GetDoubleArrayRegion(env, input, 0, frames * ch, buf);
        run(buf, frames, ch);
        (*env)->SetDoubleArrayRegion(env, output, 0, frames * ch, buf);
        free(buf);
    }
    pthread_mutex_unlock(&lock);
}

/* ===== FFmpegEQAudioProcessor ===== */

JNI_PROC(jboolean, nativeProbeLibrary)(JNIEnv *env, jobject thiz) {
    static const char *names[] = { "abuffer", "abuffersink", "aformat", "highpass", "lowshelf", "equalizer",
                                   "compand", "loudnorm", "aresample", "alimiter" };
    for (int i = 0; i < (int) (sizeof names / sizeof names[0]); i++)
        if (avfilter_get_by_name(names[i]) == NULL) return JNI_FALSE;
    return JNI_TRUE;
}

JNI_PROC(jboolean, nativeInitForProcessor)(JNIEnv *env, jobject thiz, jint rate, jint channels) {
    return Java_tv_norvovan_box_mobile_audio_DspNativeModule_nativeFFmpegInit(env, thiz, rate, channels);
}

/* Stereo PCM16 in place; flags is the caller's channel count (always 2). */
JNI_PROC(jboolean, nativeProcessPCM16)(JNIEnv *env, jobject thiz, jshortArray pcm, jint frames, jint flags) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    if (n > frames * 2) n = frames * 2;
    frames = n / 2;
    if (frames <= 0) return JNI_TRUE;
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    double *buf = malloc(sizeof(double) * frames * 2);
    for (int i = 0; i < frames * 2; i++) buf[i] = s[i] / 32768.0;
    pthread_mutex_lock(&lock);
    int ok = run(buf, frames, 2);
    pthread_mutex_unlock(&lock);
    for (int i = 0; ok && i < frames * 2; i++) {
        double v = buf[i] * 32768.0;
        s[i] = (jshort) (v > 32767 ? 32767 : v < -32768 ? -32768 : lrint(v));
    }
    free(buf);
    (*env)->ReleaseShortArrayElements(env, pcm, s, ok ? 0 : JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Stereo float in place in a direct buffer, from its start. */
JNI_PROC(void, nativeProcessFloat32)(JNIEnv *env, jobject thiz, jobject buffer, jint frames) {
    float *f = (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
    if (f == NULL || frames <= 0) return;
    if ((jlong) frames * 8 > cap) frames = (jint) (cap / 8);
    double *buf = malloc(sizeof(double) * frames * 2);
    for (int i = 0; i < frames * 2; i++) buf[i] = f[i];
    pthread_mutex_lock(&lock);
    int ok = run(buf, frames, 2);
    pthread_mutex_unlock(&lock);
    for (int i = 0; ok && i < frames * 2; i++) f[i] = (float) buf[i];
    free(buf);
}

/* Drops what the filters and the output queue hold; the next block starts a fresh graph. */
JNI_PROC(void, nativeFlush)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (fx.fifo) av_audio_fifo_reset(fx.fifo);
    if (fx.rate) fx.dirty = 1;
    dj_reset();
    pthread_mutex_unlock(&lock);
}
