/*
 * Drives the native DSP engine two ways: through DspNativeModule's bridge methods, where process
 * and ffmpegProcess take JSON arrays of interleaved stereo floats, and through the
 * FFmpegEQAudioProcessor singleton fed as the player feeds it, with direct buffers of float or
 * 16-bit PCM. Limiter and EQ settings made over the bridge show up in what the processor outputs,
 * so the two paths share state. Gains are judged by the RMS of the left channel's second half, in
 * dB against the input. Since getInstance hands every test the same processor, each test sets its
 * switch and ends by disabling and resetting it.
 */
package tv.norvovan.box.mobile.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import host.Console;
import tv.norvovan.box.mobile.security.SecurityGuard;

/** The native DSP engine through DspNativeModule (bridge + process) and the player's processor. */
@RunWith(RobolectricTestRunner.class)
public class DspEngineTest {
    private static final int RATE = 44100;
    private Console console;

    /**
     * Returns only the resolve value; org.json's get throws when that key is missing, so a
     * rejected call fails the test.
     */
    private Object call(String method, Object... args) throws Exception {
        return console.call("DspNativeModule." + method, new JSONArray(Arrays.asList(args))).get("resolve");
    }

    private static float[] sine(double amp, double freq, int frames) {
        // Interleaved stereo: i / 2 is the frame, so both channels carry the same value; 22050
        // frames give 44100 floats.
        float[] s = new float[frames * 2];
        for (int i = 0; i < s.length; i++) s[i] = (float) (amp * Math.sin(2 * Math.PI * freq * (i / 2) / RATE));
        return s;
    }

    /** RMS of the left channel over the second half (after the filters settle). */
    private static double rms(float[] s) {
        double sum = 0;
        int n = 0;
        // s.length / 2 & ~1 rounds the start down to an even index, a left sample, and the step of
        // 2 stays on the left channel while n counts those samples.
        for (int i = s.length / 2 & ~1; i < s.length; i += 2, n++) sum += s[i] * s[i];
        return Math.sqrt(sum / n);
    }

    /** JS's process(input, output, frames) or ffmpegProcess: the output array it resolves. */
    private float[] process(String method, float[] in) throws Exception {
        JSONArray input = new JSONArray();
        for (float v : in) input.put((double) v);
        // The output argument is zeros of the input's length, and the frame count is half the
        // float count.
        JSONArray res = (JSONArray) call(method, input, new JSONArray(new double[in.length]), in.length / 2);
        float[] out = new float[res.length()];
        for (int i = 0; i < out.length; i++) out[i] = (float) res.getDouble(i);
        return out;
    }

    /** Gain in dB of DspNativeModule.process on a 0.1 sine. */
    private double processGainDb(double freq) throws Exception {
        // Half a second at 44100 Hz is 22050 frames, so rms measures from 0.25 s on.
        float[] in = sine(0.1, freq, RATE / 2);
        return 20 * Math.log10(rms(process("process", in)) / rms(in));
    }

    @Test
    public void processAppliesBassBoostEqBandAndBitDepth() throws Exception {
        console = new Console();
        console.start();
        assertEquals(true, call("init"));
        assertEquals(true, call("setSampleRate", RATE));
        // With nothing set, the chain passes 1 kHz within 0.05 dB.
        assertEquals(0, processGainDb(1000), 0.05);

        assertEquals(true, call("setBassBoost", 12));
        // A 12 dB boost shows at 30 Hz but leaves 3 kHz near 0 dB; setting it back to 0 makes the
        // EQ checks below start flat.
        assertEquals(12, processGainDb(30), 1.0);
        assertEquals(0, processGainDb(3000), 0.3);
        assertEquals(true, call("setBassBoost", 0));

        // the sixth band is 1 kHz; no Q given takes the default
        assertEquals(true, call("setEQParams", new JSONArray("[0,0,0,0,0,6]"), new JSONArray()));
        assertEquals(6, processGainDb(1000), 0.2);
        assertEquals(0, processGainDb(60), 0.3);
        // Empty gain and Q arrays take the bands back to flat.
        assertEquals(true, call("setEQParams", new JSONArray(), new JSONArray()));

        assertEquals(true, call("setBitDepth", 4));
        float[] out = process("process", sine(0.3, 440, 4096));
        // At 4 bits every output is a whole multiple of 1/8, so v * 8 must be an integer; a value
        // of 0.3 can only come out as 0.25 or 0.375.
        for (float v : out) assertEquals(0, v * 8 - Math.rint(v * 8), 1e-6);
        // The input's RMS is 0.3 / √2 ≈ 0.21, so more than 0.15 shows the sine was quantized and
        // not silenced.
        assertTrue(rms(out) > 0.15);
        assertEquals(true, call("setBitDepth", 0));

        // the FFmpeg chain through the bridge: a 6 dB band at 1 kHz comes back in the output
        assertEquals(true, call("ffmpegInit", RATE, 2));
        assertEquals(true, call("ffmpegSetEQBand", 5, 6));
        float[] in = sine(0.1, 1000, RATE / 2), eq = process("ffmpegProcess", in);
        // The FFmpeg path returns as many floats as it was given.
        assertEquals(in.length, eq.length);
        assertEquals(6, 20 * Math.log10(rms(eq) / rms(in)), 0.3);
        assertEquals(true, call("ffmpegRelease"));

        // Preset 1 is taken; preset 99 and the parameter name wobble resolve false instead of
        // rejecting.
        assertEquals(true, call("djSetEqPreset", 1));
        assertEquals(false, call("djSetEqPreset", 99));
        assertEquals(false, call("djSetParam", "wobble", 1));
    }

    /** Runs a sine through the processor as the player does; returns the output as floats. */
    private static float[] play(AudioProcessor p, int encoding, double amp, int chunks) {
        // Each chunk is 1024 frames; for chunk c the sine is built up to frame (c + 1) * 1024 and
        // only its last 1024 frames are sent, so the phase runs on across chunks.
        int frames = 1024;
        float[] all = new float[chunks * frames * 2];
        for (int c = 0; c < chunks; c++) {
            float[] s = sine(amp, 1000, (c + 1) * frames);
            // Direct, native-order buffers as the player hands them over: 4 bytes per float
            // sample, 2 per 16-bit sample.
            ByteBuffer in = ByteBuffer.allocateDirect(frames * 2 * (encoding == C.ENCODING_PCM_FLOAT ? 4 : 2))
                    .order(ByteOrder.nativeOrder());
            for (int i = c * frames * 2; i < s.length; i++) {
                // A 16-bit sample is the float times 32767, rounded.
                if (encoding == C.ENCODING_PCM_FLOAT) in.putFloat(s[i]);
                else in.putShort((short) Math.round(s[i] * 32767));
            }
            in.flip();
            p.queueInput(in);
            // The processor must take the whole chunk in one call.
            assertFalse(in.hasRemaining());
            ByteBuffer out = p.getOutput();
            // Exactly one chunk's worth is read back, and 16-bit output is divided by 32767 so
            // both paths compare as floats.
            for (int i = c * frames * 2; i < (c + 1) * frames * 2; i++)
                all[i] = encoding == C.ENCODING_PCM_FLOAT ? out.getFloat() : out.getShort() / 32767f;
        }
        return all;
    }

    @Test
    public void processorLimitsAndEqualizesLikeThePlayerDrivesIt() throws Exception {
        console = new Console();
        console.start();
        // All ten bands at 0 dB, so only the limiter acts on the first run.
        assertEquals(true, call("ffmpegSetEQAllGains", new JSONArray("[0,0,0,0,0,0,0,0,0,0]")));
        // Limiter on at -6; 10^(-6/20) ≈ 0.50 is the peak expected below.
        assertEquals(true, call("ffmpegSetLimiter", true, -6, 0));
        FFmpegEQAudioProcessor p = FFmpegEQAudioProcessor.getInstance();
        p.setEnabled(true);

        // Float in, float out: configure must declare the encoding it was given.
        AudioFormat out = p.configure(new AudioFormat(RATE, 2, C.ENCODING_PCM_FLOAT));
        assertEquals(C.ENCODING_PCM_FLOAT, out.encoding);
        assertTrue(p.isActive());
        p.flush();
        // a flushed processor has nothing to hand the player before its first input
        assertEquals(0, p.getOutput().remaining());
        float[] limited = play(p, C.ENCODING_PCM_FLOAT, 0.9, 24);
        float peak = 0;
        // Peak over the last 12 of 24 chunks; a 0.9 sine must come out at 0.5 within 0.02.
        for (int i = limited.length / 2; i < limited.length; i++) peak = Math.max(peak, Math.abs(limited[i]));
        assertEquals(0.5, peak, 0.02);

        // same rate, now 16-bit: the processor must read and declare 16-bit
        assertEquals(true, call("ffmpegSetLimiter", false, 0, 0));
        assertEquals(true, call("ffmpegSetEQBand", 5, 6));
        out = p.configure(new AudioFormat(RATE, 2, C.ENCODING_PCM_16BIT));
        assertEquals(C.ENCODING_PCM_16BIT, out.encoding);
        p.flush();
        float[] boosted = play(p, C.ENCODING_PCM_16BIT, 0.1, 24);
        // The RMS of a 0.1 sine is 0.1 / √2 ≈ 0.0707, and 6 dB over it is about 0.141.
        assertEquals(6, 20 * Math.log10(rms(boosted) / (0.1 / Math.sqrt(2))), 0.3);
        // the player resets its processors when it is done with them; switched off, it leaves the
        // module's other equalizer free
        p.setEnabled(false);
        p.reset();
    }

    @Test
    public void processorKeepsItsSwitchAndEndsWithTheStream() throws Exception {
        FFmpegEQAudioProcessor p = FFmpegEQAudioProcessor.getInstance();
        p.setEnabled(false);
        p.configure(new AudioFormat(RATE, 2, C.ENCODING_PCM_16BIT));
        // switched off, the player leaves it out until it is switched on
        assertFalse(p.isActive());
        p.setEnabled(true);
        assertTrue(p.isActive());
        p.flush();
        // One chunk in and its output read off before the end of stream is queued.
        play(p, C.ENCODING_PCM_16BIT, 0.1, 1);
        assertFalse(p.isEnded());
        // the player drains its processors at the end of a track
        p.queueEndOfStream();
        assertTrue(p.isEnded());
        // flush clears the ended state so a new stream can follow.
        p.flush();
        assertFalse(p.isEnded());
        p.setEnabled(false);
        p.reset();
    }

    @Test
    public void nativeCheckDebugIsFalseWithoutTracer() throws Exception {
        // Looked up and opened by reflection since the method is not reachable directly; invoked
        // with null because it is static.
        Method check = SecurityGuard.class.getDeclaredMethod("nativeCheckDebug");
        check.setAccessible(true);
        assertEquals(false, check.invoke(null));
    }
}
