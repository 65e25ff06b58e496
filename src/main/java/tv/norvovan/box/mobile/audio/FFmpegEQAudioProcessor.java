/*
 * Implements a Media3 AudioProcessor that runs 16-bit or Float32 stereo PCM at 44100 or 48000 Hz
 * through a native DSP engine, and turns itself inactive for other formats. configure checks the
 * format, then either flushes the native engine or initialises it anew, and sizes the output
 * buffer. queueInput copies each input block and runs it through the native engine, or copies it
 * unchanged when inactive or when native processing fails. For PCM16 it then applies a per-block
 * fade gain, and getOutput hands the result out. The class is a lazily created singleton, and
 * active is derived from the switch in setEnabled and from whether native init succeeded. When a
 * marker file exists on external storage, PCM16 input and output are also recorded into ring
 * buffers that queueEndOfStream writes to raw files.
 */
package tv.norvovan.box.mobile.audio;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

/**
 * ExoPlayer AudioProcessor - 音频流均衡器
 *
 * 把 PCM 音频交给 native DSP 引擎处理。
 */
public class FFmpegEQAudioProcessor implements AudioProcessor {

    // 处理器从禁用转为启用时，从该增益开始按步长线性淡入，避免音频断点咔嗒
    private static final float FADE_IN_START = 0.5f;
    /**
     * Gain added or removed once per processed PCM16 block, not per sample. From the enable start
     * of 0.5 it takes two blocks to reach 1.0 (0.75, then 1.0).
     */
    private static final float FADE_STEP = 0.25f;

    private static final String TAG = "FFmpegEQAudioProcessor";

    static {
        // [诊断] 静态初始化块——类一旦载入就地打印, 判断类加载问题
        Log.e("FFmpegEQ", "[CRITICAL] FFmpegEQAudioProcessor CLASS LOADED!");
        // If loading fails, the class still works: ffmpegAvailable stays false, and every native
        // call below sits in a try/catch on Throwable, so UnsatisfiedLinkError ends up on the
        // bypass path.
        try {
            System.loadLibrary("luyinhe-dsp");
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Failed to load luyinhe-dsp library → FFmpeg DSP unavailable", e);
        }
    }

    /**
     * Single shared processor created by getInstance; every setting below lives on this one
     * object.
     */
    private static FFmpegEQAudioProcessor instance;
    // ExoPlayer AudioProcessor 状态
    private ByteBuffer outputBuffer;
    /**
     * Short view over outputBuffer, used to write PCM16 samples; it is rebuilt whenever
     * outputBuffer is replaced.
     */
    private ShortBuffer outputShortBuffer;
    /**
     * Derived by updateActive as enabled && ffmpegAvailable, but cleared directly in configure's
     * bypass paths and when native processing throws.
     */
    private volatile boolean active = false;
    private boolean enabled = false;
    private boolean ffmpegAvailable = false;
    /**
     * Set only when configure reaches the native-init branch; setEnabled uses it to decide between
     * fading in and full gain.
     */
    private boolean configured = false;
    /**
     * Set by queueEndOfStream and cleared by flush and reset; isEnded reads it.
     */
    private boolean inputEnded = false;

    /**
     * Last accepted sample rate and channel count; zero after reset, so the next configure always
     * takes the re-init branch.
     */
    private int sampleRateHz = 0;
    private int channelCount = 0;

    private boolean useFloatInput = false;  // 输入是否为Float32 PCM

    // 淡入/淡出
    private volatile boolean mFadingIn = false;
    private volatile boolean mFadingOut = false;
    /**
     * Multiplier applied to PCM16 output while a fade runs, kept in the range 0 to 1 by the clamps
     * in queueInput.
     */
    private volatile float mCurrentGain = 1.0f;

    /**
     * ringChecked makes the marker-file lookup happen once per instance; ringEnabled holds its
     * result.
     */
    private boolean ringEnabled = false;
    private boolean ringChecked = false;
    /**
     * Limits the bypass diagnostic to one log line for the life of the instance.
     */
    private boolean bypassLogged = false;

    /**
     * Next write index into ringIn and ringOut, wrapped modulo the ring length.
     */
    private int ringInPos = 0;
    private int ringOutPos = 0;
    private short[] ringIn;
    private short[] ringOut;

    // 临时PCM数组（把输入整理为立体声 PCM16 交给 native 处理）
    private short[] tempPcmArray;

    /**
     * Counts queueInput calls for the diagnostic log only.
     */
    private int queueInputCallCount = 0;

    /**
     * Ring lengths in shorts: 384000 for input and 768000 for output.
     */
    private static final int RING_IN_SHORTS = 192000 * 2;
    private static final int RING_OUT_SHORTS = 192000 * 4;

    // configure 时每声道预分配的样本数
    private static final int INITIAL_BUFFER_SAMPLES = 4096;

    /**
     * Copies the last sampleCount shorts that end just before pos, oldest first, as little-endian
     * byte pairs. sampleCount must not exceed ring.length, or the index goes negative. Example:
     * ringLen 10, pos 3, sampleCount 5 reads indices 8, 9, 0, 1, 2.
     */
    private static void dumpRingPlain(short[] ring, int pos, byte[] out, int sampleCount) {
        int ringLen = ring.length;
        for (int n = 0; n < sampleCount; n++) {
            short s = ring[(pos - sampleCount + n + ringLen) % ringLen];
            out[n * 2] = (byte) (s & 0xFF);
            out[n * 2 + 1] = (byte) ((s >> 8) & 0xFF);
        }
    }


    /**
     * Allocates a new native-order direct buffer when there is none, when the current one is
     * EMPTY_BUFFER (after getOutput handed it away) or when it is too small; otherwise the current
     * buffer is reused. Callers must set position and limit themselves.
     */
    private void ensureOutputCapacity(int requiredBytes) {
        if (outputBuffer == null || outputBuffer == EMPTY_BUFFER || outputBuffer.capacity() < requiredBytes) {
            outputBuffer = ByteBuffer.allocateDirect(requiredBytes).order(ByteOrder.nativeOrder());
            outputShortBuffer = outputBuffer.asShortBuffer();
        }
    }
    /**
     * Float data needs the same byte count, so this only delegates.
     */
    private void ensureOutputCapacityFloat(int requiredBytes) {
        ensureOutputCapacity(requiredBytes);
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; the private constructor
     * forces all use through here.
     */
    public static synchronized FFmpegEQAudioProcessor getInstance() {
        if (instance == null) {
            instance = new FFmpegEQAudioProcessor();
        }
        return instance;
    }

    private FFmpegEQAudioProcessor() {
        // DSP 引擎在 configure() 中初始化
    }

    // === 配置 ===
    // enabled=false 时即使 FFmpeg 已加载也不需要处理

    private void updateActive() {
        // ffmpegAvailable reflects native init or probe success, so enabling without a working
        // library leaves the processor passing audio through.
        active = enabled && ffmpegAvailable;
    }

    // =========================================================
    // 音频导出 / 抓原始 PCM 环形抓捕（实验性, sdcard/capture_enable 存在才开）
    // =========================================================

    private static void writeRing(short[] ring, int pos, short[] src, int n) {
        // Copies n shorts starting at pos and splits the copy at the ring end. Example: size 10,
        // pos 8, n 5 writes indices 8 and 9, then 0 to 2. When n fills the whole ring, only the
        // last size shorts are kept, starting at index 0.
        int size = ring.length;
        if (n >= size) {
            System.arraycopy(src, n - size, ring, 0, size);
            return;
        }
        int first = Math.min(n, size - pos);
        System.arraycopy(src, 0, ring, pos, first);
        if (first < n) System.arraycopy(src, first, ring, 0, n - first);
    }

    /**
     * Opens the file in append mode on each call and adds one line; any failure is ignored so
     * logging cannot disturb playback.
     */
    private static void writeSdLog(String s) {
        try {
            FileOutputStream f = new FileOutputStream("/sdcard/ffmpeg_eq_config.txt", true);
            f.write((s + "\n").getBytes());
            f.close();
        } catch (Throwable ignored) {}
    }

    // =========================================================
    // AudioProcessor 接口实现
    // =========================================================

    @Override
    public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        Log.e(TAG, "[DIAG] configure: sr=" + inputAudioFormat.sampleRate + " ch=" + inputAudioFormat.channelCount + " enc=" + inputAudioFormat.encoding);
        writeSdLog("CONFIGURE_IN sr=" + inputAudioFormat.sampleRate + " enc=" + inputAudioFormat.encoding + " ch=" + inputAudioFormat.channelCount);
        // Biquad 滤波系数按声明的采样率计算; 只处理 44100/48000, 其它采样率直接旁路
        if (inputAudioFormat.sampleRate != 44100 && inputAudioFormat.sampleRate != 48000) {
            Log.e(TAG, "[HOTFIX] sr=" + inputAudioFormat.sampleRate + " not 44100/48000 → BYPASS (Biquad coeff would be wrong!)");
            // Resets fade state to full gain so a later supported stream does not start mid-fade.
            active = false; mFadingIn = false; mFadingOut = false; mCurrentGain = 1f;
            if (ffmpegAvailable) try { nativeFlush(); } catch (Throwable t) { /* intentionally swallowed */ }
            writeSdLog("BYPASS_SR sr=" + inputAudioFormat.sampleRate);
            // Returning null rather than a format, with active already false.
            return null;
        }
        // === Guard: check input format BEFORE trying native init ===
        // Only 16-bit integer or Float32 stereo input is processed.
        boolean isSupported = (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT
                            || inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT)
                            && inputAudioFormat.channelCount == 2;
        if (!isSupported) {
            Log.w(TAG, "Unsupported input format encoding=" + inputAudioFormat.encoding
                    + " channels=" + inputAudioFormat.channelCount
                    + " (only 16bit stereo supported)"
                    + " → automatic passthrough, DSP disabled for this track");
            active = false;
            mFadingIn = false; mFadingOut = false; mCurrentGain = 1.0f;
            if (ffmpegAvailable) try { nativeFlush(); } catch (Throwable t) { }
            writeSdLog("BYPASS_FORMAT enc=" + inputAudioFormat.encoding + " ch=" + inputAudioFormat.channelCount);
            // Return null = "I don't process this format".
            return null;
        }
        // Decides which queueInput path is taken for every block until the next configure.
        useFloatInput = (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT);
        if (sampleRateHz == inputAudioFormat.sampleRate && channelCount == inputAudioFormat.channelCount) {
            // 同一 (sr, ch) 重复 configure: 只清空 native DSP 状态并复位淡入淡出, 不重新初始化
            if (ffmpegAvailable) {
                try { nativeFlush(); } catch (Throwable t) { Log.w(TAG, "nativeFlush in configure failed: " + t.getMessage()); }
                mFadingIn = false; mFadingOut = false; mCurrentGain = 1f;
            }
        } else {
            // --- 配置有变 => 先 flush, 再按新采样率重建 native DSP ---
            if (ffmpegAvailable) try { nativeFlush(); } catch (Throwable t) { Log.w(TAG, "nativeFlush before re-init failed: " + t.getMessage()); }
            // Stored before native init so that the next configure with the same rate and channels
            // takes the flush-only branch.
            sampleRateHz = inputAudioFormat.sampleRate; channelCount = inputAudioFormat.channelCount;
            // Init native DSP engine per-processor
            try {
                // The engine is always initialised for two channels, matching the stereo-only
                // guard above.
                ffmpegAvailable = nativeInitForProcessor(sampleRateHz, 2);
            } catch (Throwable t) {
                Log.e(TAG, "nativeInitForProcessor threw: " + t.getMessage()
                        + " → FFmpeg DSP 降级旁路", t);
                ffmpegAvailable = false;
            }
            if (!ffmpegAvailable) {
                Log.w(TAG, "FFmpeg native init FAILED"
                        + " (sr=" + sampleRateHz + " ch=" + channelCount
                        + ") → passthrough");
            }
            // Marks that a native init was attempted, whether or not it succeeded.
            configured = true;
            updateActive();
            Log.e(TAG, "[DIAG] configure DONE: sr=" + sampleRateHz + " active=" + isActive() + " ffmpegAvail=" + ffmpegAvailable);
            // 新配置 -> 复位淡入淡出标志
            mFadingIn = false; mFadingOut = false; mCurrentGain = 1f;
        }
        // 引擎未就绪, 直接透传原始数据
        if (!ffmpegAvailable) {
            // With no working engine the format is passed on unchanged and queueInput copies data
            // through.
            return inputAudioFormat; // Passthrough: output = input format
        }
        // Initial pre-buffer — both ByteBuffer and its ShortBuffer view
        outputBuffer = ByteBuffer.allocateDirect(sampleRateHz * channelCount * 2)
                .order(ByteOrder.nativeOrder());
        outputShortBuffer = outputBuffer.asShortBuffer();
        // Scratch array for 4096 frames; queueInput grows it when a block needs more.
        tempPcmArray = new short[channelCount * INITIAL_BUFFER_SAMPLES];
        updateActive();
        // Output keeps the input rate and encoding with two channels. A new output buffer of
        // sampleRateHz * channelCount * 2 bytes was allocated just above, e.g. 192000 bytes at
        // 48000 Hz stereo.
        return new AudioFormat(sampleRateHz, 2, inputAudioFormat.encoding);
    }

    @Override
    public void flush() {
        Log.e(TAG, "[AUDIOPROC] flush()");
        mFadingIn = true;  // 强制从静音淡入, 防止 flush 后电平突跳
        mFadingOut = false; mCurrentGain = 0.0f;
        // Ring positions restart at zero, so captured data written earlier is overwritten from the
        // start.
        ringInPos = 0; ringOutPos = 0;
        inputEnded = false;
        if (outputBuffer != null && outputBuffer != EMPTY_BUFFER) {
            // Limit 0 leaves nothing remaining, so isEnded does not wait on data from before the
            // flush.
            outputBuffer.clear().limit(0);
            if (outputShortBuffer != null) outputShortBuffer.clear();
        }
        // Flush native DSP internal state
        if (ffmpegAvailable) {
            try { nativeFlush(); } catch (Throwable t) {
                Log.w(TAG, "nativeFlush failed: " + t.getMessage());
            }
        }
    }

    /**
     * Delegates to the interface default without changing the duration.
     */
    public long getDurationAfterProcessorApplied(long durationUs) {
        return AudioProcessor.super.getDurationAfterProcessorApplied(durationUs);
    }

    @Override
    public ByteBuffer getOutput() {
        // Transfer ownership: caller gets our buffer, we get an empty one
        ByteBuffer ret = outputBuffer;
        // Because the field now holds EMPTY_BUFFER, the next ensureOutputCapacity call allocates a
        // fresh buffer, so the block the caller holds is never written again.
        outputBuffer = EMPTY_BUFFER;
        return ret;
    }

    @Override
    public boolean isActive() {
        // Keep active for fade-out so remaining processed data reaches output
        return active || mFadingOut;
    }

    public boolean isConfigured() {
        return configured;
    }

    @Override
    public boolean isEnded() {
        // Nothing is held back, so the stream has ended once its end is queued and the output read
        return inputEnded && (outputBuffer == null || !outputBuffer.hasRemaining());
    }

    @Override
    public void queueEndOfStream() {
        // Only when capture is on, the tail of both rings is dumped as raw little-endian 16-bit
        // samples; any I/O failure is ignored.
        inputEnded = true;
        if (ringEnabled && ringOut != null) {
            try {
                byte[] tmp;
                FileOutputStream os;
                int n;

                // 96000 input shorts and 192000 output shorts, each bounded by its ring length as
                // dumpRingPlain requires.
                n = Math.min(RING_IN_SHORTS, 96000);
                tmp = new byte[n * 2];
                dumpRingPlain(ringIn, ringInPos, tmp, n);
                os = new FileOutputStream("/sdcard/dsp_in_tail.raw");
                os.write(tmp);
                os.close();

                n = Math.min(RING_OUT_SHORTS, 96000 * 2);
                tmp = new byte[n * 2];
                dumpRingPlain(ringOut, ringOutPos, tmp, n);
                os = new FileOutputStream("/sdcard/dsp_out_tail.raw");
                os.write(tmp);
                os.close();
            } catch (Throwable t) { /* intentionally swallowed */ }
        }
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // Logged on every call; the counter shows the value before incrementing, so the first call
        // logs 0.
        Log.e(TAG, "[AUDIOPROC] queueInput() called (first time, sample count=" + (queueInputCallCount++) + ")");
        int inputBytes = inputBuffer.remaining();
        if (inputBytes == 0) {
            outputBuffer = EMPTY_BUFFER;
            return;
        }

        // Float32 输入路径：直接传给C层处理，输出Float32
        if (useFloatInput) {
            // Example: a 4096-byte Float32 block gives 512 frames.
            int frameCount = inputBytes / 8;  // 立体声 Float32: 每帧 8 字节
            if (!isActive() || !ffmpegAvailable) {
                ensureOutputCapacityFloat(inputBytes);
                outputBuffer.clear();
                // put copies all remaining input and moves the input position to its limit; flip
                // then makes exactly those bytes readable.
                outputBuffer.put(inputBuffer);
                outputBuffer.flip();
                return;
            }
            int pos0 = inputBuffer.position();
            ensureOutputCapacityFloat(inputBytes);
            outputBuffer.clear();
            outputBuffer.put(inputBuffer);
            outputBuffer.flip();
            // Marks the whole input as consumed.
            inputBuffer.position(pos0 + inputBytes);
            // The engine works in place on the direct buffer. If it throws, the copied input stays
            // in the buffer, so unprocessed audio goes out.
            try { nativeProcessFloat32(outputBuffer, frameCount); } catch (Throwable t) {
                Log.w(TAG, "nativeProcessFloat32 failed: " + t.getMessage() + " → bypass");
            }
            // Puts position back at 0 and keeps the limit set by flip, so the full block is
            // readable.
            outputBuffer.rewind();
            return;
        }

        if (!isActive()) {
            if (!bypassLogged) { Log.e(TAG, "[DIAG] BYPASS: active=" + isActive() + " enabled=" + enabled + " ffmpegAvail=" + ffmpegAvailable); bypassLogged = true; }
            ensureOutputCapacity(inputBytes);
            outputBuffer.clear();
            outputBuffer.put(inputBuffer);
            outputBuffer.flip();
            return;
        }

        // An odd trailing byte is dropped. For example, 4096 bytes of stereo gives 2048 shorts,
        // 1024 frames and stereoShorts = 2048.
        int inputShorts = inputBytes / 2;            // 总 short 数
        int sampleCount = inputShorts / channelCount;    // 帧数
        int stereoShorts = sampleCount * 2;            // 立体声 short 数

        int pos0 = inputBuffer.position();
        short[] pcmShorts = new short[inputShorts];
        // The view reads in the input buffer's own byte order from its current position, but it
        // does not move the input buffer, so its position is advanced by hand afterwards.
        inputBuffer.asShortBuffer().get(pcmShorts, 0, inputShorts);
        inputBuffer.position(pos0 + inputBytes);

        if (!ringChecked) {
            ringChecked = true;
            try {
                // Looked up once. If the marker file exists, both rings are allocated; any error
                // leaves capture off.
                ringEnabled = new File("/sdcard/capture_enable").exists();
                if (ringEnabled) {
                    ringIn = new short[RING_IN_SHORTS];
                    ringOut = new short[RING_OUT_SHORTS];
                }
            } catch (Throwable t) { /* intentionally swallowed */ }
        }
        if (ringEnabled) {
            writeRing(ringIn, ringInPos, pcmShorts, inputShorts);
            ringInPos = (ringInPos + inputShorts) % RING_IN_SHORTS;
        }

        // === 整理为立体声 PCM16 后交给 native DSP 处理 ===
        int maxNeeded = Math.max(inputShorts, stereoShorts);
        if (tempPcmArray == null || tempPcmArray.length < maxNeeded)
            tempPcmArray = new short[maxNeeded];

        if (channelCount == 1) {
            // Mono frames are duplicated into both channels; for more than two channels only the
            // first two samples of each frame are kept.
            for (int i = 0; i < sampleCount; i++) { tempPcmArray[i * 2] = pcmShorts[i]; tempPcmArray[i * 2 + 1] = pcmShorts[i]; }
        } else if (channelCount > 2) {
            for (int i = 0; i < sampleCount; i++) { tempPcmArray[i * 2] = pcmShorts[i * channelCount]; tempPcmArray[i * 2 + 1] = pcmShorts[i * channelCount + 1]; }
        } else {
            System.arraycopy(pcmShorts, 0, tempPcmArray, 0, inputShorts);
        }
        boolean ok;
        try {
            Log.e(TAG, "[DIAG] nativeProcessPCM16: frames=" + sampleCount + " active=" + isActive());
            // The code reads the processed samples back from the same array, so the engine is
            // expected to write its output in place.
            ok = nativeProcessPCM16(tempPcmArray, sampleCount, 2);
            Log.e(TAG, "[DIAG] nativeProcessPCM16 result: " + ok);
        } catch (Throwable t) {
            // JNI 抛错 -> 禁用 native DSP, 之后旁路
            Log.e(TAG, "nativeProcessPCM16 threw: " + t.getMessage() + " → 禁用 FFmpeg DSP 并旁路", t);
            // Clearing both flags sends later blocks down the bypass path until a later configure
            // or probe sets ffmpegAvailable again.
            ffmpegAvailable = false;
            active = false;
            ok = false;
        }
        if (!ok) {
            Log.w(TAG, "FFmpeg process failed, passthrough original input copy");
            // The fallback writes all inputShorts of the original copy, not the stereo-arranged
            // scratch data.
            int outBytes = inputShorts * 2;
            ensureOutputCapacity(outBytes);
            outputBuffer.clear();
            // The short view is rebuilt because ensureOutputCapacity may have replaced the buffer;
            // writes through the view do not move the parent, so its position and limit are set
            // explicitly.
            outputShortBuffer = outputBuffer.asShortBuffer();
            outputShortBuffer.clear();
            outputShortBuffer.put(pcmShorts, 0, inputShorts);
            outputBuffer.position(0);
            outputBuffer.limit(outBytes);
            return;
        }

        // === 输出 ===
        short[] outPcm;
        int outShorts = stereoShorts;
        if (channelCount == 1) {
            outPcm = new short[sampleCount];
            outShorts = sampleCount;
            // Downmix to mono averages both channels in int arithmetic, so the sum cannot overflow
            // before the division.
            for (int i = 0; i < sampleCount; i++) outPcm[i] = (short)((tempPcmArray[i * 2] + tempPcmArray[i * 2 + 1]) / 2);
        } else if (channelCount > 2) {
            outPcm = new short[sampleCount * channelCount];
            outShorts = sampleCount * channelCount;
            for (int i = 0; i < sampleCount; i++) {
                outPcm[i * channelCount] = tempPcmArray[i * 2];
                outPcm[i * channelCount + 1] = tempPcmArray[i * 2 + 1];
            }
        } else {
            // Stereo output aliases the scratch array, so the fade below scales it in place.
            outPcm = tempPcmArray;
        }

        // === 淡入淡出应用 ===
        if (mFadingIn || mFadingOut) {
            // One step per block. After flush, gain starts at 0 with fade-in set, so the first
            // four blocks play at 0.25, 0.5, 0.75 and 1.0, and the fade ends on the fourth.
            if (mFadingIn) {
                mCurrentGain += FADE_STEP;
                if (mCurrentGain >= 1.0f) { mCurrentGain = 1.0f; mFadingIn = false; }
            } else if (mFadingOut) {
                mCurrentGain -= FADE_STEP;
                if (mCurrentGain <= 0.0f) { mCurrentGain = 0.0f; mFadingOut = false; }
            }
            // The gain never exceeds 1, so scaling cannot overflow a short.
            for (int i = 0; i < outShorts; i++) outPcm[i] = (short)(outPcm[i] * mCurrentGain);
            if (mCurrentGain <= 0.0f) Arrays.fill(outPcm, 0, outShorts, (short)0);
        }

        if (ringEnabled && outPcm != null && outShorts > 0) {
            // Records the faded output for capture.
            writeRing(ringOut, ringOutPos, outPcm, outShorts);
            ringOutPos = (ringOutPos + outShorts) % RING_OUT_SHORTS;
        }

        // Output length is the channel-restored size: sampleCount for mono, sampleCount *
        // channelCount for more than two channels, or stereoShorts.
        int outBytes = outShorts * 2;
        ensureOutputCapacity(outBytes);
        outputBuffer.clear();
        outputShortBuffer = outputBuffer.asShortBuffer();
        outputShortBuffer.clear();
        outputShortBuffer.put(outPcm, 0, outShorts);
        outputBuffer.position(0);
        outputBuffer.limit(outBytes);
    }

    @Override
    public void reset() {
        Log.e(TAG, "[AUDIOPROC] reset()");
        // enabled and the fade state are left as they are, so the switch survives a reset;
        // sampleRateHz of 0 forces native re-init on the next configure.
        active = false;
        ffmpegAvailable = false;
        configured = false;
        inputEnded = false;
        sampleRateHz = 0;
        channelCount = 0;
        outputBuffer = EMPTY_BUFFER;
        outputShortBuffer = null;
        tempPcmArray = null;
    }

    /**
     * 启用/禁用均衡器
     * @param on true-启用, false-禁用
     */
    public void setEnabled(boolean on) {
        // Acts only on a real change, so repeated calls with the same value do nothing.
        if (this.enabled != on) {
            this.enabled = on;
            updateActive();
            // 切换前先 flush native 端残留数据
            if (ffmpegAvailable) {
                try { nativeFlush(); } catch (Throwable t) {
                    Log.w(TAG, "nativeFlush on setEnabled failed: " + t.getMessage());
                }
            }
            if (on) {
                // 启用时: 仅当 DSP 已 configured 才淡入, 否则直接满增益
                if (configured) { mFadingIn = true; mFadingOut = false; mCurrentGain = FADE_IN_START; }
                else { mFadingIn = false; mFadingOut = false; mCurrentGain = 1.0f; }
            }
            if (!on) {
                // 禁用时: 直接 flush, 不触发淡入淡出切换模式
                mFadingIn = false; mFadingOut = false; mCurrentGain = 1.0f;
                // 禁用后清空 native 状态
                if (ffmpegAvailable) {
                    try { nativeFlush(); } catch (Throwable t) {
                        Log.w(TAG, "nativeFlush on disable failed: " + t.getMessage());
                    }
                }
            }
            // clear() resets the held buffer's position and limit; it does not zero its contents.
            if (outputBuffer != null && outputBuffer != EMPTY_BUFFER) {
                outputBuffer.clear();
                if (outputShortBuffer != null) outputShortBuffer.clear();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFFmpegAvailable() {
        return ffmpegAvailable;
    }

    /** 仅探测 FFmpeg 库是否可用, 不初始化 DSP 引擎. */
    public void tryEagerInit() {
        // Probes only. It does not call updateActive, so active changes on the next setEnabled or
        // configure.
        if (ffmpegAvailable) return;
        // On failure the flag keeps its previous value, false here.
        try { ffmpegAvailable = nativeProbeLibrary();
        } catch (Throwable t) {
            Log.w(TAG, "FFmpeg library probe failed: " + t.getMessage());
        }
    }


    // =========================================================
    // Native methods
    // =========================================================

    /** Init native DSP engine with sample rate and channel count */
    private native boolean nativeInitForProcessor(int sampleRate, int channels);

    /** Probe if FFmpeg library is available */
    private native boolean nativeProbeLibrary();

    private native void nativeSetResampler(int inputRate, int outputRate);

    /** Process PCM16 stereo audio through native DSP engine */
    private native boolean nativeProcessPCM16(short[] pcmIn, int sampleCount, int flags);

    /** 加载 AutoEQ 配置 */
    private native void nativeLoadAutoEQ(String scriptPath);

    /** 加载卷积 IR 数据 */
    private native boolean nativeLoadIR(float[] irSamples, int length);

    /**
     * Resets the engine's internal state; it is called only when ffmpegAvailable is true, and
     * always inside a try/catch.
     */
    private native void nativeFlush();
    /** Float32 PCM 处理路径 */
    private native void nativeProcessFloat32(ByteBuffer pcmBuf, int sampleCount);

}
