/*
 * Converts blocks of 8-, 16-, 24- or 32-bit integer or float PCM into 48 kHz interleaved 16-bit
 * stereo as a media3 audio processor. configure stores the input format and sizes a direct output
 * buffer. Each queueInput call then decodes the block into two float arrays, resamples them and
 * writes shorts into outputBuffer, which getOutput hands over once. Exact integer downsampling
 * ratios from 2 to 8 use a windowed-sinc FIR, and every other rate uses linear interpolation. The
 * fraction of an output frame left after each block carries into the next through frameRemainder,
 * and flush and reset clear it.
 */
package tv.norvovan.box.mobile.audio;

import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import androidx.media3.common.audio.AudioProcessor;

/**
 * 格式转换处理器
 * 处理所有需要重采样的音频格式
 */
public class FormatConverterProcessor implements AudioProcessor {

    private static final String TAG = "FormatConverterProcessor";
    /**
     * Lazily created by getInstance; every caller shares this one object and therefore its format,
     * buffers and carry state.
     */
    private static FormatConverterProcessor instance;

    // 输出参数（固定）
    private static final int OUTPUT_SAMPLE_RATE = 48000;
    private static final int OUTPUT_CHANNELS = 2;

    // 状态
    private boolean active = false;

    // 输出缓冲区
    private ByteBuffer outputBuffer;
    private ShortBuffer outputShortBuffer;
    private FloatBuffer outputFloatBuffer;

    // 输入工作数组
    private float[] inL;
    private float[] inR;

    // 输出工作数组
    private float[] outL;
    private float[] outR;

    // 输入格式
    private int inputSampleRate;
    private int inputChannelCount;
    private int inputEncoding;
    private int inputBytesPerSample;
    private boolean useFloatOutput = false;

    // FIR（仅用于 48k 输出，整数比下采样抗混叠）
    private float[] firTaps;        // 归一化系数
    /**
     * Set to FIR_TAPS / 2 = 23, so each output sample uses 23 input frames on each side of its
     * centre.
     */
    private int firCenter;          // 半阶
    private static final int FIR_TAPS = 47; // 奇数，近似线性相位
    /**
     * -1 means no filter has been built yet; queueInput rebuilds the taps whenever the needed
     * ratio differs from this.
     */
    private int firDecim = -1;      // 当前 FIR 对应的整数下采样比

    // Output frames owed by earlier blocks, in units of 1/inputSampleRate frame
    private long frameRemainder = 0;
    private boolean inputEnded = false;

    private FormatConverterProcessor() {
    }

    public static FormatConverterProcessor getInstance() {
        if (instance == null) {
            instance = new FormatConverterProcessor();
        }
        return instance;
    }

    @Override
    public AudioProcessor.AudioFormat configure(AudioProcessor.AudioFormat inputFormat)
            throws AudioProcessor.UnhandledAudioFormatException {
        inputSampleRate = inputFormat.sampleRate;
        // Clamped to at least 1 so the frame-size division in queueInput never divides by zero.
        inputChannelCount = Math.max(1, inputFormat.channelCount);
        inputEncoding = inputFormat.encoding;
        inputBytesPerSample = bytesPerSampleForEncoding(inputEncoding);
        // 追加记录输入格式到外部存储
        try {
            FileOutputStream stream = new FileOutputStream("/sdcard/fc_config.txt", true);
            stream.write(("enc=" + inputEncoding + " bps=" + inputBytesPerSample + " sr=" + inputSampleRate + " ch="
                    + inputChannelCount + "\n").getBytes());
            stream.close();
        } catch (Throwable ignored) {
        }
        Logging.d(TAG,
                "configure: in=" + inputSampleRate + "Hz/" + inputChannelCount + "ch/enc=" + inputEncoding
                + " out=48k/2ch/16bit");
        active = true;
        int outputEncoding = useFloatOutput ? android.media.AudioFormat.ENCODING_PCM_FLOAT : android.media.AudioFormat.ENCODING_PCM_16BIT;
        // With 16-bit output this is max(2 * 16384 / 2, 8192) = 16384 bytes, or 4096 stereo
        // frames. ensureOutputCapacity replaces it when a block needs more, and native order keeps
        // the short view consistent with the bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max((useFloatOutput ? 4 : 2) * 16384 / 2, 8192))
                .order(ByteOrder.nativeOrder());
        outputBuffer = buffer;
        if (useFloatOutput) {
            outputFloatBuffer = buffer.asFloatBuffer();
        } else {
            outputShortBuffer = buffer.asShortBuffer();
        }
        return new AudioProcessor.AudioFormat(OUTPUT_SAMPLE_RATE, OUTPUT_CHANNELS, outputEncoding);
    }

    /**
     * Delegates to the interface default without any adjustment of its own.
     */
    public long getDurationAfterProcessorApplied(long durationUs) {
        return AudioProcessor.super.getDurationAfterProcessorApplied(durationUs);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int inputSize = inputBuffer.remaining();
        // Before configure, or after reset, the rate and sample size are zero, so the block is
        // skipped and its position is left unchanged.
        if (inputSize <= 0 || inputBytesPerSample <= 0 || inputSampleRate <= 0) {
            outputBuffer = EMPTY_BUFFER;
            return;
        }

        // 解码到工作数组
        int inputFrames = inputSize / (inputBytesPerSample * inputChannelCount);
        if (inputFrames <= 0) {
            outputBuffer = EMPTY_BUFFER;
            return;
        }
        // Whole output frames only; the fraction left over is carried into the next block.
        long scaledFrames = inputFrames * (long) OUTPUT_SAMPLE_RATE + frameRemainder;
        // Example at 44100 Hz: 100 frames give 4,800,000 / 44100 = 108 frames with 37,200 carried.
        // The next 100 frames give 4,837,200 / 44100 = 109 frames with 30,300 carried.
        int outputFrames = (int) (scaledFrames / inputSampleRate);
        frameRemainder = scaledFrames % inputSampleRate;
        int startPos = inputBuffer.position();
        // The arrays only grow, so smaller blocks reuse them. The two spare slots are slack beyond
        // the frames decoded.
        if (inL == null || inL.length < inputFrames + 2) {
            inL = new float[inputFrames + 2];
            inR = new float[inputFrames + 2];
        }
        boolean ok = decodeToStereo(inputBuffer, startPos, inputFrames);
        // 消费输入
        inputBuffer.position(startPos + inputSize);
        if (!ok) {
            outputBuffer = EMPTY_BUFFER;
            return;
        }

        // 输出工作数组
        if (outL == null || outL.length < outputFrames + 2) {
            outL = new float[outputFrames + 2];
            outR = new float[outputFrames + 2];
        }

        // 选择重采样路径：整数比且仅 48k 目标采用 FIR 整数下采样；其它采用线性插值
        int decim = 0;
        // 96000 gives 2 and 192000 gives 4. 48000 gives 1 and 44100 gives 0, and both take the
        // interpolation path; at 48000 that path copies the frames through one for one.
        if (inputSampleRate % 48000 == 0) {
            decim = inputSampleRate / 48000; // 仅在恰好是 48k 的整数倍时启用
        }
        if (decim >= 2 && decim <= 8) { // 仅对 96k->48k、192k->48k 等整数比启用 FIR
            // Building the taps is skipped while the ratio stays the same, so the filter is
            // computed once per ratio.
            if (firDecim != decim || firTaps == null) buildDecimFilter(decim);
            for (int i = 0; i < outputFrames; i++) {
                int centerInput = i * decim; // 下采样 decim 倍
                double yl = 0.0;
                double yr = 0.0;
                for (int kIdx = 0; kIdx < FIR_TAPS; kIdx++) {
                    // Each block is filtered on its own, with no history kept between calls. Taps
                    // that reach past either end reuse the edge sample.
                    int srcIdx = centerInput - firCenter + kIdx;
                    if (srcIdx < 0) srcIdx = 0;
                    else if (srcIdx >= inputFrames) srcIdx = inputFrames - 1; // 边界复制
                    double h = firTaps[kIdx];
                    yl += inL[srcIdx] * h;
                    yr += inR[srcIdx] * h;
                }
                // 防护异常值
                float fl = (float) yl; if (Float.isNaN(fl) || Float.isInfinite(fl)) yl = 0; if (yl > 1) yl = 1; if (yl < -1) yl = -1;
                float fr = (float) yr; if (Float.isNaN(fr) || Float.isInfinite(fr)) yr = 0; if (yr > 1) yr = 1; if (yr < -1) yr = -1;
                outL[i] = (float) yl; outR[i] = (float) yr;
            }
        } else {
            // 线性插值（其它任意输入采样率 -> 48k）
            for (int i = 0; i < outputFrames; i++) {
                // Example: 441 input frames at 44100 Hz give 480 output frames. Output frame 479
                // maps to input position 440.08, which blends frames 440 and 440 (i1 is clamped).
                float inPos = (float) (i * inputFrames) / outputFrames;
                // i1 stays on the last frame at the block's end, and ratio is the fractional part.
                // The result gets the same NaN guard and [-1, 1] clamp as the FIR path.
                int i0 = (int) inPos; if (i0 >= inputFrames) i0 = inputFrames - 1; int i1 = i0 + 1; if (i1 >= inputFrames) i1 = i0; float ratio = inPos - i0; float l = inL[i0] + (inL[i1] - inL[i0]) * ratio; float r = inR[i0] + (inR[i1] - inR[i0]) * ratio; if (Float.isNaN(l) || Float.isInfinite(l)) l = 0; if (Float.isNaN(r) || Float.isInfinite(r)) r = 0; if (l > 1f) l = 1f; else if (l < -1f) l = -1f; if (r > 1f) r = 1f; else if (r < -1f) r = -1f; outL[i] = l; outR[i] = r;
            }
        }

        // 写出 16bit interleaved
        int outputBytes = outputFrames * 2 * 2;
        ensureOutputCapacity(outputBytes);
        outputShortBuffer.clear();
        for (int i = 0; i < outputFrames; i++) {
            // Samples are already clamped, so 1.0 becomes 32767 and -1.0 becomes -32767, and the
            // cast to short never wraps.
            int sl = (int) (outL[i] * 32767.0f);
            int sr = (int) (outR[i] * 32767.0f);
            outputShortBuffer.put((short) sl);
            outputShortBuffer.put((short) sr);
        }
        outputShortBuffer.flip();

        // Writing through the short view does not move the byte buffer, so its position and limit
        // are set here to expose exactly the bytes just written.
        outputBuffer.position(0);
        outputBuffer.limit(outputBytes);
    }

    /**
     * 从输入缓冲区读取并转换为 stereo float
     */
    private boolean decodeToStereo(ByteBuffer src, int startPos, int frames) {
        // Only the first two channels are read; extra channels are ignored and mono is copied to
        // both sides. Any exception, such as an index past the buffer, makes this return false
        // instead of propagating.
        try {
            int ch = inputChannelCount;
            int bps = inputBytesPerSample;
            if (bps == 3) {
                decode24bit(src, startPos, frames, ch);
            } else if (bps == 4) {
                if (inputEncoding == android.media.AudioFormat.ENCODING_PCM_FLOAT) {
                    for (int i = 0; i < frames; i++) {
                        int off = startPos + i * ch * 4;
                        inL[i] = src.getFloat(off);
                        inR[i] = (ch >= 2) ? src.getFloat(off + 4) : inL[i];
                    }
                } else {
                    for (int i = 0; i < frames; i++) {
                        int off = startPos + i * ch * 4;
                        // Dividing by 2^31 maps the full int range onto [-1, 1).
                        inL[i] = src.getInt(off) / 2147483648.0f;
                        inR[i] = (ch >= 2) ? (src.getInt(off + 4) / 2147483648.0f) : inL[i];
                    }
                }
            } else if (bps == 1) {
                for (int i = 0; i < frames; i++) {
                    int off = startPos + i * ch;
                    // 8-bit PCM is unsigned around 128, so byte 0 becomes -1.0 and 255 becomes
                    // 0.9921875.
                    inL[i] = ((src.get(off) & 0xFF) - 128) / 128.0f;
                    inR[i] = (ch >= 2) ? (((src.get(off + 1) & 0xFF) - 128) / 128.0f) : inL[i];
                }
            } else {
                // 默认 16-bit PCM
                ShortBuffer sb = src.asShortBuffer();
                if (ch == 1) {
                    for (int i = 0; i < frames; i++) {
                        float v = sb.get(i) / 32768.0f;
                        inL[i] = v;
                        inR[i] = v;
                    }
                } else {
                    for (int i = 0; i < frames; i++) {
                        inL[i] = sb.get(i * ch) / 32768.0f;
                        inR[i] = sb.get(i * ch + 1) / 32768.0f;
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            // 极端数据避免崩溃
            try { Logging.d(TAG, "decode error: " + t.getMessage()); } catch (Throwable ignored) {}
            return false;
        }
    }

    private void buildDecimFilter(int decim) {
        float[] taps = new float[FIR_TAPS];
        // The cutoff is in cycles per input sample. For decim 2 it is 0.225, just under the 0.25
        // Nyquist limit of the halved rate.
        double cutoff = 0.45 / decim; // 低通截止（稍低于 Nyquist）
        double sum = 0;
        for (int i = 0; i < FIR_TAPS; i++) {
            // n runs from -23 to 23, so the sinc is centred on the middle tap.
            double n = i - (FIR_TAPS / 2);
            double sincArg;
            if (n == 0) sincArg = 1.0;
            else sincArg = Math.sin(Math.PI * 2 * cutoff * n) / (Math.PI * 2 * cutoff * n);
            double window = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (FIR_TAPS - 1)); // Hamming
            // 2 * cutoff * sinc is the ideal low-pass impulse response, and the Hamming window
            // tapers it over the finite length.
            double val = 2 * cutoff * sincArg * window;
            taps[i] = (float) val;
            sum += taps[i];
        }
        // 归一化
        for (int i = 0; i < FIR_TAPS; i++) taps[i] /= (float) sum;
        firTaps = taps;
        firCenter = FIR_TAPS / 2;
        firDecim = decim;
    }

    /**
     * Any encoding not listed falls to the default and is decoded as 16-bit PCM.
     */
    private int bytesPerSampleForEncoding(int encoding) {
        switch (encoding) {
            case -2147483643:
            case -2147483641:
            case android.media.AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return 3;
            case -2147483642:
            case -2147483640:
            case android.media.AudioFormat.ENCODING_PCM_32BIT:
            case android.media.AudioFormat.ENCODING_PCM_FLOAT:
                return 4; // 仍然以 16-bit 回传，但内部使用32-bit浮点
            case android.media.AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case -2147483647:
            default:
                return 2;
        }
    }

    private void decode24bit(ByteBuffer src, int startPos, int frames, int channels) {
        for (int i = 0; i < frames; i++) {
            int base = startPos + i * channels * 3;
            inL[i] = decode24(src, base) / 8388608.0f;       // 2^23
            inR[i] = (channels >= 2) ? decode24(src, base + 3) / 8388608.0f : inL[i];
        }
    }

    private int decode24(ByteBuffer buf, int off) {
        int b0 = buf.get(off) & 0xFF;
        int b1 = buf.get(off + 1) & 0xFF;
        int b2 = buf.get(off + 2) & 0xFF;
        // Little-endian three-byte sample. The bytes FF FF FF give 0xFFFFFF, and sign extension
        // turns that into -1.
        int val = b0 | (b1 << 8) | (b2 << 16);
        if ((val & 0x800000) != 0) val |= 0xFF000000; // 负数扩展
        return val;
    }

    /**
     * The buffer only grows; a new direct buffer replaces the old one and the typed view is
     * rebuilt over it.
     */
    private void ensureOutputCapacity(int bytes) {
        if (outputBuffer == null || outputBuffer.capacity() < bytes) {
            outputBuffer = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            if (useFloatOutput) {
                outputFloatBuffer = outputBuffer.asFloatBuffer();
            } else {
                outputShortBuffer = outputBuffer.asShortBuffer();
            }
        }
    }

    @Override
    public ByteBuffer getOutput() {
        // The block is handed over once, and later calls get EMPTY_BUFFER until queueInput
        // produces more.
        ByteBuffer out = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return out;
    }

    @Override
    public boolean isEnded() {
        // Nothing is held back between calls; each queueInput emits its full output, so there is
        // no tail to drain: the stream has ended once its end is queued and the output is read.
        return inputEnded && (outputBuffer == null || !outputBuffer.hasRemaining());
    }

    @Override
    public void queueEndOfStream() {
        // Only marks the end, because nothing buffered remains to be processed.
        inputEnded = true;
    }

    @Override
    public void flush() {
        // The configured format, filter and work arrays are kept; only the carried fraction, the
        // end flag and any pending output are cleared.
        frameRemainder = 0;
        inputEnded = false;
        if (outputBuffer != null) {
            outputBuffer.clear().limit(0);
            if (useFloatOutput && outputFloatBuffer != null) {
                outputFloatBuffer.clear();
            } else if (outputShortBuffer != null) {
                outputShortBuffer.clear();
            }
        }
    }

    @Override
    public void reset() {
        // Clears the format and buffers, so configure must run again before queueInput produces
        // output.
        active = false;
        inputSampleRate = 0;
        inputChannelCount = 0;
        inputEncoding = android.media.AudioFormat.ENCODING_INVALID;
        frameRemainder = 0;
        inputEnded = false;
        outputBuffer = null;
        outputShortBuffer = null;
        outputFloatBuffer = null;
    }

    /**
     * 安全日志封装：忽略日志调用抛出的异常。
     */
    public static final class Logging {
        private Logging() {}
        /**
         * Swallows anything Log.d throws, so logging can never interrupt audio processing.
         */
        public static void d(String tag, String msg) {
            try { Log.d(tag, msg); } catch (Throwable ignore) {}
        }
    }
}
