/* Shared parts of libluyinhe-dsp's DSP: RBJ cookbook biquads (transposed direct form II) and the
 * DJ stage that the FFmpeg chain runs after its filters. */
#ifndef LUYINHE_DSP_H
#define LUYINHE_DSP_H

#include <math.h>
#include <string.h>

#define DSP_MAX_CH 8

typedef struct {
    double b0, b1, b2, a1, a2;
    double z1[DSP_MAX_CH], z2[DSP_MAX_CH];
} biquad;

enum { BQ_PEAK, BQ_LOWSHELF, BQ_HIGHSHELF, BQ_LOWPASS, BQ_HIGHPASS };

/* Sets the coefficients of one filter; the state is kept. Shelves use slope 1 (q ignored). */
static inline void biquad_design(biquad *f, int type, double rate, double freq, double q, double gainDb) {
    if (freq > rate * 0.45) freq = rate * 0.45;
    double A = pow(10.0, gainDb / 40.0), w = 2.0 * M_PI * freq / rate, c = cos(w), s = sin(w);
    double alpha = (type == BQ_LOWSHELF || type == BQ_HIGHSHELF) ? s / 2.0 * sqrt(2.0) : s / (2.0 * q);
    double sa = 2.0 * sqrt(A) * alpha, b0, b1, b2, a0, a1, a2;
    switch (type) {
    case BQ_PEAK:
        b0 = 1 + alpha * A; b1 = -2 * c; b2 = 1 - alpha * A; a0 = 1 + alpha / A; a1 = -2 * c; a2 = 1 - alpha / A;
        break;
    case BQ_LOWSHELF:
        b0 = A * ((A + 1) - (A - 1) * c + sa); b1 = 2 * A * ((A - 1) - (A + 1) * c); b2 = A * ((A + 1) - (A - 1) * c - sa);
        a0 = (A + 1) + (A - 1) * c + sa; a1 = -2 * ((A - 1) + (A + 1) * c); a2 = (A + 1) + (A - 1) * c - sa;
        break;
    case BQ_HIGHSHELF:
        b0 = A * ((A + 1) + (A - 1) * c + sa); b1 = -2 * A * ((A - 1) + (A + 1) * c); b2 = A * ((A + 1) + (A - 1) * c - sa);
        a0 = (A + 1) - (A - 1) * c + sa; a1 = 2 * ((A - 1) - (A + 1) * c); a2 = (A + 1) - (A - 1) * c - sa;
        break;
    case BQ_LOWPASS:
        b0 = (1 - c) / 2; b1 = 1 - c; b2 = (1 - c) / 2; a0 = 1 + alpha; a1 = -2 * c; a2 = 1 - alpha;
        break;
    default: /* BQ_HIGHPASS */
        b0 = (1 + c) / 2; b1 = -(1 + c); b2 = (1 + c) / 2; a0 = 1 + alpha; a1 = -2 * c; a2 = 1 - alpha;
        break;
    }
    f->b0 = b0 / a0; f->b1 = b1 / a0; f->b2 = b2 / a0; f->a1 = a1 / a0; f->a2 = a2 / a0;
}

static inline double biquad_run(biquad *f, int ch, double x) {
    double y = f->b0 * x + f->z1[ch];
    f->z1[ch] = f->b1 * x - f->a1 * y + f->z2[ch];
    f->z2[ch] = f->b2 * x - f->a2 * y;
    return y;
}

static inline void biquad_clear(biquad *f) {
    memset(f->z1, 0, sizeof f->z1);
    memset(f->z2, 0, sizeof f->z2);
}

/* DJ stage (dj.c): runs on interleaved samples in place when DJ mode is on. */
void dj_process(double *buf, int frames, int channels, int rate);
void dj_reset(void);

#endif
