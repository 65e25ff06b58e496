package tv.norvovan.box.mobile.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

/**
 * ExoPlayer AudioProcessor - 软件图形均衡器
 *
 * 每个频段一个峰值 biquad 滤波器（RBJ Audio EQ Cookbook），串联处理 16 位整数或 Float32 立体声
 * PCM。10 段时中心频率为倍频程（31.25 Hz … 16 kHz），其它段数在 20 Hz–20 kHz 之间按对数均分。
 * 禁用或所有增益为 0 dB 时原样透传。
 */
public class BiquadAudioProcessor implements AudioProcessor {

    private static final int OCTAVE_BAND_COUNT = 10;

    private static BiquadAudioProcessor sInstance;

    // ExoPlayer AudioProcessor 状态
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;
    private boolean active = false;
    private boolean inputEnded = false;
    private int sampleRateHz = 0;
    private boolean floatInput = false;

    private boolean enabled = false;
    private float[] gainsDb = new float[OCTAVE_BAND_COUNT];

    // 每段归一化系数 {b0, b1, b2, a1, a2}; null 表示需要按当前增益和采样率重新计算
    private double[][] coeffs;
    // 每段每声道的 Direct Form I 状态 {x1, x2, y1, y2}, 左声道在前
    private double[][] state = new double[OCTAVE_BAND_COUNT][8];

    /**
     * Synchronized, so concurrent first calls still create a single shared instance.
     */
    public static synchronized BiquadAudioProcessor getInstance() {
        if (sInstance == null) sInstance = new BiquadAudioProcessor();
        return sInstance;
    }

    private BiquadAudioProcessor() {
    }

    // =========================================================
    // 均衡器设置（JS 线程调用）
    // =========================================================

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            // 切换时清空滤波器状态, 避免用到旁路前的旧样本
            clearState();
        }
    }

    /** Changing the count starts every band of the new layout at 0 dB. */
    public synchronized void setBandCount(int count) {
        count = Math.max(1, count);
        if (count == gainsDb.length) return;
        gainsDb = new float[count];
        state = new double[count][8];
        coeffs = null;
    }

    /** An index outside the band count throws, so the caller's promise rejects. */
    public synchronized void setBandGain(int band, float gainDb) {
        gainsDb[band] = gainDb;
        coeffs = null;
    }

    /** Bands beyond the array's length are set to 0 dB; extra values are ignored. */
    public synchronized void setAllBandGains(float[] gains) {
        for (int i = 0; i < gainsDb.length; i++) {
            gainsDb[i] = i < gains.length ? gains[i] : 0f;
        }
        coeffs = null;
    }

    private static double centerFrequency(int band, int count) {
        if (count == OCTAVE_BAND_COUNT) return 1000.0 * Math.pow(2, band - 5);
        double t = count > 1 ? (double) band / (count - 1) : 0.5;
        return 20.0 * Math.pow(1000.0, t);
    }

    /**
     * RBJ peaking EQ. The bandwidth of each band is the spacing between neighbouring centres in
     * octaves (1 octave for 10 bands, Q ≈ 1.41). A band at or above Nyquist stays flat.
     */
    private void computeCoefficients() {
        int count = gainsDb.length;
        double octaves = count == OCTAVE_BAND_COUNT ? 1.0
                : Math.log(1000.0) / Math.log(2) / Math.max(1, count - 1);
        double q = 1.0 / (2.0 * Math.sinh(Math.log(2) / 2.0 * octaves));
        coeffs = new double[count][];
        for (int i = 0; i < count; i++) {
            double f0 = centerFrequency(i, count);
            if (gainsDb[i] == 0f || f0 >= sampleRateHz / 2.0) continue;
            double a = Math.pow(10, gainsDb[i] / 40.0);
            double w0 = 2 * Math.PI * f0 / sampleRateHz;
            double alpha = Math.sin(w0) / (2 * q);
            double cos = Math.cos(w0);
            double a0 = 1 + alpha / a;
            coeffs[i] = new double[] {
                    (1 + alpha * a) / a0, -2 * cos / a0, (1 - alpha * a) / a0,
                    -2 * cos / a0, (1 - alpha / a) / a0};
        }
    }

    private boolean isFlat() {
        for (float g : gainsDb) if (g != 0f) return false;
        return true;
    }

    private void clearState() {
        for (double[] s : state) Arrays.fill(s, 0);
    }

    // =========================================================
    // AudioProcessor 接口实现
    // =========================================================

    @Override
    public synchronized AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        // 只处理 16 位整数或 Float32 立体声, 其它格式不激活（播放器跳过本处理器）
        boolean supported = (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT
                || inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT)
                && inputAudioFormat.channelCount == 2;
        active = supported;
        if (!supported) return AudioFormat.NOT_SET;
        sampleRateHz = inputAudioFormat.sampleRate;
        floatInput = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT;
        coeffs = null;
        return inputAudioFormat;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public synchronized void queueInput(ByteBuffer inputBuffer) {
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        int size = limit - position;
        if (size == 0) return;
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        } else {
            buffer.clear();
        }

        // 旁路: 禁用或全部 0 dB
        if (!enabled || isFlat()) {
            buffer.put(inputBuffer);
            buffer.flip();
            outputBuffer = buffer;
            return;
        }
        if (coeffs == null) computeCoefficients();

        int bytesPerSample = floatInput ? 4 : 2;
        for (int pos = position; pos + 2 * bytesPerSample <= limit; pos += 2 * bytesPerSample) {
            for (int ch = 0; ch < 2; ch++) {
                int at = pos + ch * bytesPerSample;
                double x = floatInput ? inputBuffer.getFloat(at) : inputBuffer.getShort(at);
                for (int b = 0; b < coeffs.length; b++) {
                    double[] c = coeffs[b];
                    if (c == null) continue;
                    double[] s = state[b];
                    int o = ch * 4;
                    double y = c[0] * x + c[1] * s[o] + c[2] * s[o + 1] - c[3] * s[o + 2] - c[4] * s[o + 3];
                    s[o + 1] = s[o];
                    s[o] = x;
                    s[o + 3] = s[o + 2];
                    s[o + 2] = y;
                    x = y;
                }
                if (floatInput) {
                    buffer.putFloat((float) x);
                } else {
                    buffer.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x))));
                }
            }
        }
        inputBuffer.position(limit);
        buffer.flip();
        outputBuffer = buffer;
    }

    @Override
    public void queueEndOfStream() {
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer out = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return out;
    }

    @Override
    public boolean isEnded() {
        return inputEnded && outputBuffer == EMPTY_BUFFER;
    }

    @Override
    public synchronized void flush() {
        outputBuffer = EMPTY_BUFFER;
        inputEnded = false;
        clearState();
    }

    /**
     * Clears the filter state and any pending output. The configured format is kept: the module
     * calls this while the player still holds the processor, and the player configures again after
     * its own reset.
     */
    @Override
    public synchronized void reset() {
        flush();
    }
}
