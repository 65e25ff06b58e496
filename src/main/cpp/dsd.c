/* DsdDecoder's natives: a DSF or DSDIFF file decoded with FFmpeg (dsf / iff demuxers, DSD decoders)
 * and resampled with libswresample into a WAV of 24-bit signed little-endian PCM, 176400 Hz
 * (352800 Hz for DSD rates of 11289600 and above), with the source's channels. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>

static int write_all(int fd, const uint8_t *p, size_t n) {
    while (n > 0) {
        ssize_t w = write(fd, p, n);
        if (w < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

/* Opens the file and finds its DSD stream: the stream's index, or a negative error. */
static int open_dsd(const char *path, AVFormatContext **fmt) {
    int ret = avformat_open_input(fmt, path, NULL, NULL);
    if (ret < 0) return ret;
    int idx = av_find_best_stream(*fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (idx < 0) return idx;
    switch ((*fmt)->streams[idx]->codecpar->codec_id) {
    case AV_CODEC_ID_DSD_LSBF:
    case AV_CODEC_ID_DSD_MSBF:
    case AV_CODEC_ID_DSD_LSBF_PLANAR:
    case AV_CODEC_ID_DSD_MSBF_PLANAR:
        return (*fmt)->streams[idx]->codecpar->ch_layout.nb_channels > 0 ? idx : AVERROR_INVALIDDATA;
    default:
        return AVERROR_INVALIDDATA;
    }
}

/* DSD samples per channel in the file, each byte of a channel giving one decoded sample. */
static int64_t count_samples(const char *path) {
    AVFormatContext *fmt = NULL;
    AVPacket *pkt = av_packet_alloc();
    int64_t bytes = 0;
    int idx = pkt ? open_dsd(path, &fmt) : AVERROR(ENOMEM);
    if (idx >= 0) {
        while (av_read_frame(fmt, pkt) >= 0) {
            if (pkt->stream_index == idx) bytes += pkt->size;
            av_packet_unref(pkt);
        }
        bytes /= fmt->streams[idx]->codecpar->ch_layout.nb_channels;
    }
    av_packet_free(&pkt);
    avformat_close_input(&fmt);
    return idx < 0 ? idx : bytes;
}

typedef struct {
    int fd;
    int channels;
    int64_t left;       /* frames still to write */
    uint8_t *out;       /* 24-bit frames */
    size_t out_size;
} Sink;

/* Writes up to `left` of the n 32-bit interleaved frames as 24-bit frames. */
static int put_frames(Sink *s, const int32_t *pcm, int n) {
    if (n > s->left) n = (int) s->left;
    if (n <= 0) return 0;
    size_t size = (size_t) n * s->channels * 3;
    if (size > s->out_size) {
        uint8_t *p = realloc(s->out, size);
        if (p == NULL) return -1;
        s->out = p;
        s->out_size = size;
    }
    for (size_t i = 0; i < (size_t) n * s->channels; i++) {
        s->out[3 * i] = (uint8_t) (pcm[i] >> 8);
        s->out[3 * i + 1] = (uint8_t) (pcm[i] >> 16);
        s->out[3 * i + 2] = (uint8_t) (pcm[i] >> 24);
    }
    s->left -= n;
    return write_all(s->fd, s->out, size);
}

static int put_header(int fd, int channels, int rate, uint32_t data_size) {
    uint8_t h[44];
    uint32_t v[] = { data_size + 36, 16, (uint32_t) rate, (uint32_t) rate * channels * 3, data_size };
    memcpy(h, "RIFF", 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    memcpy(h + 36, "data", 4);
    for (int i = 0; i < 4; i++) {
        h[4 + i] = (uint8_t) (v[0] >> (8 * i));
        h[16 + i] = (uint8_t) (v[1] >> (8 * i));
        h[24 + i] = (uint8_t) (v[2] >> (8 * i));
        h[28 + i] = (uint8_t) (v[3] >> (8 * i));
        h[40 + i] = (uint8_t) (v[4] >> (8 * i));
    }
    h[20] = 1; h[21] = 0;                              /* PCM */
    h[22] = (uint8_t) channels; h[23] = (uint8_t) (channels >> 8);
    h[32] = (uint8_t) (channels * 3); h[33] = 0;       /* block align */
    h[34] = 24; h[35] = 0;                             /* bits per sample */
    return write_all(fd, h, sizeof h);
}

/* Writes the whole WAV to fd, front to back (no seeking): the header first, its sizes worked out
 * from the count of DSD samples per channel. 0 on success, non-zero on failure. */
static int decode_to_fd(const char *path, int fd, int64_t samples) {
    if (samples <= 0) return 1;

    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    AVChannelLayout layout = { 0 };
    Sink sink = { fd, 0, 0, NULL, 0 };
    int32_t *pcm = NULL;
    int pcm_frames = 0;
    int rc = 1, ret;

    int idx = pkt && frame ? open_dsd(path, &fmt) : AVERROR(ENOMEM);
    if (idx < 0) goto end;
    AVCodecParameters *par = fmt->streams[idx]->codecpar;
    const AVCodec *codec = avcodec_find_decoder(par->codec_id);
    if (codec == NULL || (dec = avcodec_alloc_context3(codec)) == NULL) goto end;
    if (avcodec_parameters_to_context(dec, par) < 0 || avcodec_open2(dec, codec, NULL) < 0) goto end;

    /* the demuxers give the DSD rate divided by 8, the rate of the decoder's output */
    int in_rate = dec->sample_rate;
    int out_rate = (int64_t) in_rate * 8 >= 11289600 ? 352800 : 176400;
    int channels = dec->ch_layout.nb_channels;
    if (in_rate <= 0) goto end;
    av_channel_layout_default(&layout, channels);
    if (swr_alloc_set_opts2(&swr, &layout, AV_SAMPLE_FMT_S32, out_rate,
                            &layout, dec->sample_fmt, in_rate, 0, NULL) < 0 || swr_init(swr) < 0) goto end;

    int64_t frames = av_rescale(samples, out_rate, in_rate);
    uint64_t data_size = (uint64_t) frames * channels * 3;
    if (put_header(fd, channels, out_rate, (uint32_t) data_size) < 0) goto end;
    sink.channels = channels;
    sink.left = frames;

    int eof = 0;
    while (!eof) {
        ret = av_read_frame(fmt, pkt);
        if (ret < 0) {
            eof = 1;
            ret = avcodec_send_packet(dec, NULL);
        } else if (pkt->stream_index == idx) {
            ret = avcodec_send_packet(dec, pkt);
            av_packet_unref(pkt);
        } else {
            av_packet_unref(pkt);
            continue;
        }
        if (ret < 0) goto end;
        while ((ret = avcodec_receive_frame(dec, frame)) >= 0) {
            int need = swr_get_out_samples(swr, frame->nb_samples);
            if (need > pcm_frames) {
                int32_t *p = realloc(pcm, (size_t) need * channels * sizeof(int32_t));
                if (p == NULL) goto end;
                pcm = p;
                pcm_frames = need;
            }
            int n = swr_convert(swr, (uint8_t **) &pcm, pcm_frames,
                                (const uint8_t **) frame->extended_data, frame->nb_samples);
            av_frame_unref(frame);
            if (n < 0 || put_frames(&sink, pcm, n) < 0) goto end;
        }
        if (ret != AVERROR(EAGAIN) && ret != AVERROR_EOF) goto end;
    }
    /* the resampler's tail, then silence up to the length the header gives */
    if (pcm_frames > 0) {
        int n;
        while ((n = swr_convert(swr, (uint8_t **) &pcm, pcm_frames, NULL, 0)) > 0) {
            if (put_frames(&sink, pcm, n) < 0) goto end;
        }
        memset(pcm, 0, (size_t) pcm_frames * channels * sizeof(int32_t));
        while (sink.left > 0) {
            if (put_frames(&sink, pcm, pcm_frames) < 0) goto end;
        }
    }
    rc = sink.left == 0 ? 0 : 1;

end:
    free(sink.out);
    free(pcm);
    swr_free(&swr);
    av_channel_layout_uninit(&layout);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    return rc;
}

JNIEXPORT jint JNICALL
Java_tv_norvovan_box_mobile_audio_DsdDecoder_nativeDecodeDsdToWav(JNIEnv *env, jclass clazz,
                                                                 jstring dsdPath, jstring wavPath) {
    if (dsdPath == NULL || wavPath == NULL) return 1;
    const char *in = (*env)->GetStringUTFChars(env, dsdPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, wavPath, NULL);
    int rc = 1;
    /* nothing is created for a file that is not DSD */
    int64_t samples = in != NULL && out != NULL ? count_samples(in) : 0;
    if (samples > 0) {
        int fd = open(out, O_WRONLY | O_CREAT | O_TRUNC, 0644);
        if (fd >= 0) {
            rc = decode_to_fd(in, fd, samples);
            if (close(fd) != 0) rc = 1;
            if (rc != 0) unlink(out);
        }
    }
    if (in != NULL) (*env)->ReleaseStringUTFChars(env, dsdPath, in);
    if (out != NULL) (*env)->ReleaseStringUTFChars(env, wavPath, out);
    return rc;
}

JNIEXPORT jint JNICALL
Java_tv_norvovan_box_mobile_audio_DsdDecoder_nativeDecodeDsdToFd(JNIEnv *env, jclass clazz,
                                                                jstring dsdPath, jint outputFd) {
    if (dsdPath == NULL || outputFd < 0) return 1;
    const char *in = (*env)->GetStringUTFChars(env, dsdPath, NULL);
    if (in == NULL) return 1;
    /* A reader that goes away makes write fail with EPIPE: SIGPIPE is held back in this thread and
     * the one raised is taken off again, so the process lives on. */
    sigset_t pipe_set, old_set;
    sigemptyset(&pipe_set);
    sigaddset(&pipe_set, SIGPIPE);
    pthread_sigmask(SIG_BLOCK, &pipe_set, &old_set);
    int rc = decode_to_fd(in, outputFd, count_samples(in));
    struct timespec none = { 0, 0 };
    while (sigtimedwait(&pipe_set, NULL, &none) == SIGPIPE) {}
    pthread_sigmask(SIG_SETMASK, &old_set, NULL);
    (*env)->ReleaseStringUTFChars(env, dsdPath, in);
    return rc;
}
