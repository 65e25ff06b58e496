/*
 * Drives the app's audio code in Robolectric, mostly through Console bridge calls. It covers
 * AudioEffectModule's equalizer, presets and limiter, the biquad EQ measured by feeding sines
 * through its processor, and the format converter's resampling, downmix and end of stream. It also
 * covers HiResAudioModule's capabilities, SpatializerModule under a shadow without head tracking,
 * and AudioRoutingEngine's route choice and DoP packing. The processors come from getInstance, so
 * settings made by a module call are what the direct measurements see.
 */
package tv.norvovan.box.mobile.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.Spatializer;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessingPipeline;
import androidx.media3.common.audio.AudioProcessor;

import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import host.AudioHardware;
import host.Console;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsTest {

    /**
     * Calls a bridge method with the arguments as a JSON array and fails unless the reply has a
     * resolve key; the whole reply goes into the failure message, so a reject's code and message
     * appear there.
     */
    private static JSONObject resolve(Console c, String method, Object... args) throws Exception {
        JSONObject reply = c.call(method, new JSONArray(args));
        assertTrue(reply.toString(), reply.has("resolve"));
        return reply;
    }

    @Test
    public void audioEffectsOnASession() throws Exception {
        Console c = new Console();
        c.start();
        // No player is playing: the effects go on the output mix, not on a session no player uses.
        assertEquals(0, resolve(c, "AudioEffectModule.initialize", 0).getJSONObject("resolve").getInt("audioSession"));
        // A non-zero session is taken as given and echoed back.
        assertEquals(42, resolve(c, "AudioEffectModule.initialize", 42).getJSONObject("resolve").getInt("audioSession"));
        // Band 4 is asked for 2000 but reads back as 1500 below, so the module does not store the
        // request unchanged.
        resolve(c, "AudioEffectModule.setBandLevel", 4, 2000);
        JSONObject info = resolve(c, "AudioEffectModule.getBandInfo").getJSONObject("resolve");
        // getBandInfo keys its bands by index as strings, each with centerFreq, freqLabel and
        // level; band 1 centres at 230 Hz and band 4 is labelled 14kHz.
        assertEquals(5, info.getInt("numberOfBands"));
        JSONObject band = info.getJSONObject("bands").getJSONObject("1");
        assertEquals(230, band.getInt("centerFreq"));
        assertEquals("14kHz", info.getJSONObject("bands").getJSONObject("4").getString("freqLabel"));
        assertEquals(1500, info.getJSONObject("bands").getJSONObject("4").getInt("level"));

        resolve(c, "AudioEffectModule.applyPreset", "rock");
        JSONObject bands = resolve(c, "AudioEffectModule.getBandInfo").getJSONObject("resolve").getJSONObject("bands");
        // These are the rock preset's levels, lowest band first, in the same units as
        // setBandLevel.
        int[] rock = {500, 400, 200, -100, -300};
        for (int i = 0; i < 5; i++) assertEquals(rock[i], bands.getJSONObject("" + i).getInt("level"));

        // Bass boost and virtualizer strengths read back exactly as set, 500 and 250.
        resolve(c, "AudioEffectModule.setBassBoostStrength", 500);
        resolve(c, "AudioEffectModule.setVirtualizerStrength", 250);
        assertEquals(500, resolve(c, "AudioEffectModule.getBassBoostStrength").getInt("resolve"));
        assertEquals(250, resolve(c, "AudioEffectModule.getVirtualizerStrength").getInt("resolve"));

        JSONObject presets = resolve(c, "AudioEffectModule.getPresets").getJSONObject("resolve");
        assertTrue(presets.getInt("count") > 1);
        // getCurrentPreset returns the index passed to setPreset, with the name the presets map
        // lists under that index.
        resolve(c, "AudioEffectModule.setPreset", 1);
        JSONObject current = resolve(c, "AudioEffectModule.getCurrentPreset").getJSONObject("resolve");
        assertEquals(1, current.getInt("preset"));
        assertEquals(presets.getJSONObject("presets").getString("1"), current.getString("presetName"));
        // Index 99 is beyond the presets, so the call rejects with this message instead of
        // resolving.
        assertEquals("Invalid preset index", c.call("AudioEffectModule.setPreset", new JSONArray("[99]"))
                .getJSONObject("reject").getString("message"));
        // The limiter configuration is sent as a JSON string, not a map.
        resolve(c, "AudioEffectModule.setLimiterConfig", "{\"thresholdDb\":-6,\"ratio\":50}");
        resolve(c, "AudioEffectModule.setEnabled", true);
        JSONObject status = resolve(c, "AudioEffectModule.getEffectStatus").getJSONObject("resolve");
        assertEquals(500, status.getInt("bassBoostStrength"));
        assertTrue(status.getBoolean("isEnabled") && status.getBoolean("dynamicsProcessingSupported")
                && status.getBoolean("limiterEnabled"));

        // After release the status reports no EQ and drops the strength key, and band queries
        // reject.
        resolve(c, "AudioEffectModule.release");
        status = resolve(c, "AudioEffectModule.getEffectStatus").getJSONObject("resolve");
        assertTrue(!status.getBoolean("eqSupported") && !status.has("bassBoostStrength"));
        assertEquals("EQ not initialized",
                c.call("AudioEffectModule.getBandInfo", new JSONArray()).getJSONObject("reject").getString("message"));
    }

    /** Output/input RMS in dB of a sine through the processor, after the filters settle. */
    private static double gainDb(AudioProcessor p, double hz, boolean asFloat) throws Exception {
        // media3 processors take a new format only after flush, so configure is always followed by
        // flush.
        p.configure(new AudioProcessor.AudioFormat(48000, 2, asFloat ? C.ENCODING_PCM_FLOAT : C.ENCODING_PCM_16BIT));
        p.flush();
        double in = 0, out = 0;
        // The loop runs twenty blocks of 1024 frames. Blocks 0 to 9 let the filters settle, and
        // only blocks 10 to 19 are counted, 10240 frames each for input and output.
        for (int block = 0; block < 20; block++) {
            ByteBuffer buf = ByteBuffer.allocateDirect(1024 * 2 * (asFloat ? 4 : 2)).order(ByteOrder.nativeOrder());
            for (int i = 0; i < 1024; i++) {
                // The sine has amplitude 0.1 and stays continuous across blocks because its phase
                // uses the absolute frame index; both channels get the same value.
                double v = 0.1 * Math.sin(2 * Math.PI * hz * (block * 1024 + i) / 48000);
                for (int ch = 0; ch < 2; ch++) {
                    if (asFloat) buf.putFloat((float) v); else buf.putShort((short) Math.round(v * 32767));
                }
                // Input power counts each frame once, matching the single channel read from the
                // output.
                if (block >= 10) in += v * v;
            }
            buf.flip();
            p.queueInput(buf);
            ByteBuffer o = p.getOutput();
            // The processor must hand back exactly as many bytes as it took, in the same format.
            assertEquals(1024 * 2 * (asFloat ? 4 : 2), o.remaining());
            for (int i = 0; block >= 10 && i < 1024; i++) {
                // The offset steps one frame at a time, 8 bytes for float stereo and 4 for 16-bit,
                // and reads only the left sample.
                double v = asFloat ? o.getFloat(o.position() + i * 8) : o.getShort(o.position() + i * 4) / 32767.0;
                out += v * v;
            }
        }
        // This is the ratio of powers in dB: an output at twice the input amplitude gives 10 times
        // log10 of 4, about 6.02.
        return 10 * Math.log10(out / in);
    }

    @Test
    public void biquadEqBoostsItsBandThroughTheModule() throws Exception {
        Console c = new Console();
        c.start();
        // Ten-band mode with only band 5 at +12 dB; the gains are sent as a JSON array string.
        resolve(c, "AudioEffectModule.setBiquadEQMode", 10);
        resolve(c, "AudioEffectModule.setBiquadEQAllGains", "[0,0,0,0,0,12,0,0,0,0]");
        BiquadAudioProcessor p = BiquadAudioProcessor.getInstance();
        // The EQ is still disabled, so the 1 kHz sine passes unchanged to within 0.01 dB.
        assertEquals(0, gainDb(p, 1000, false), 0.01);
        resolve(c, "AudioEffectModule.setBiquadEQEnabled", true);
        // Band 5 is the 1 kHz octave: +12 dB at its centre, about 0 dB three octaves away.
        assertEquals(12, gainDb(p, 1000, false), 0.2);
        // Float input must get the same boost as 16-bit input.
        assertEquals(12, gainDb(p, 1000, true), 0.2);
        assertEquals(0, gainDb(p, 8000, true), 0.5);
        resolve(c, "AudioEffectModule.setBiquadEQMode", 31);
        resolve(c, "AudioEffectModule.setBiquadEQBandGain", 15, -6.0);
        // 31 bands from 20 Hz to 20 kHz: band 15 sits at sqrt(20 * 20000) = 632 Hz.
        assertEquals(-6, gainDb(p, 632.5, false), 0.2);
        // In 31-band mode indices run from 0 to 30, so 31 is rejected with code ERROR.
        assertEquals("ERROR", c.call("AudioEffectModule.setBiquadEQBandGain", new JSONArray("[31, 3]"))
                .getJSONObject("reject").getString("code"));
        resolve(c, "AudioEffectModule.setBiquadEQEnabled", false);
    }

    @Test
    public void formatConverterTurns24Bit6ChannelInto48kStereo16Bit() throws Exception {
        // A one-stage media3 pipeline wraps the shared converter; configure returns the format the
        // pipeline will output.
        AudioProcessingPipeline player = new AudioProcessingPipeline(ImmutableList.of(FormatConverterProcessor.getInstance()));
        AudioProcessor.AudioFormat out = player.configure(new AudioProcessor.AudioFormat(44100, 6, C.ENCODING_PCM_24BIT));
        // 44.1 kHz six-channel 24-bit input comes out as 48 kHz stereo 16-bit.
        assertEquals(new AudioProcessor.AudioFormat(48000, 2, C.ENCODING_PCM_16BIT), out);
        player.flush();
        // 100 ms of a 1 kHz sine: front left at 0.5, front right inverted, centre held at 0.9.
        short[] l = new short[16000], r = new short[16000];
        int n = 0;
        // Ten blocks of 441 frames make 4410 frames in all, and each frame is six packed 24-bit
        // samples, 18 bytes.
        for (int block = 0; block < 10; block++) {
            ByteBuffer in = ByteBuffer.allocateDirect(441 * 6 * 3).order(ByteOrder.nativeOrder());
            for (int i = 0; i < 441; i++) {
                int s = (int) Math.round(0.5 * 8388607 * Math.sin(2 * Math.PI * 1000 * (block * 441 + i) / 44100));
                int[] ch = {s, -s, (int) (0.9 * 8388607), 0, 0, 0};
                // Packed 24-bit little-endian takes the low, middle and high bytes of each int, so
                // the negative right channel keeps its sign in the top byte.
                for (int v : ch) in.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
            }
            in.flip();
            // The loop queues and drains until a pass starts with the input already used up, so
            // output from the block's last bytes is read too.
            for (boolean last = false; !last; ) {
                last = !in.hasRemaining();
                player.queueInput(in);
                ByteBuffer o = player.getOutput();
                while (o.remaining() >= 4) {
                    l[n] = o.getShort();
                    r[n++] = o.getShort();
                }
            }
        }
        // 100 ms at 48 kHz is 4800 frames, and the count may differ by up to 10.
        assertEquals(4800, n, 10);
        int crossings = 0;
        for (int i = 1; i < n; i++) {
            // Right must mirror left within one step, so neither the constant centre nor any other
            // channel leaks into the stereo pair.
            assertEquals(-l[i], r[i], 1);
            assertTrue(Math.abs(l[i]) <= 0.5 * 32767 + 1);
            if ((l[i - 1] < 0) != (l[i] < 0)) crossings++;
        }
        // 100 cycles of 1 kHz in 100 ms make 200 sign changes, and the count may be off by 2.
        assertEquals(200, crossings, 2);
        // At 48 kHz a 1 kHz period is 48 frames, so frame 12 is the first quarter-period peak;
        // matching it within 2% shows the output is not shifted in time.
        assertEquals(0.5 * 32767, l[12], 0.02 * 32767);
    }

    @Test
    public void formatConverterFiltersTheDecimationKeepsTimeAndEnds() throws Exception {
        FormatConverterProcessor p = FormatConverterProcessor.getInstance();
        p.configure(new AudioProcessor.AudioFormat(96000, 2, C.ENCODING_PCM_16BIT));
        p.flush();
        assertEquals(0, p.getOutput().remaining());
        // 100 blocks of 1001 frames of a 30 kHz tone, above the output's 24 kHz Nyquist
        int n = 0;
        double sum = 0;
        for (int block = 0; block < 100; block++) {
            // Each block has 1001 frames, an odd number, so halving 96 kHz to 48 kHz must carry a
            // frame over between blocks.
            ByteBuffer in = ByteBuffer.allocateDirect(1001 * 4).order(ByteOrder.nativeOrder());
            for (int i = 0; i < 1001; i++) {
                short s = (short) Math.round(0.5 * 32767 * Math.sin(2 * Math.PI * 30000 * (block * 1001 + i) / 96000));
                in.putShort(s).putShort(s);
            }
            in.flip();
            p.queueInput(in);
            // Each pass reads one frame: the body takes the left sample and the loop update skips
            // the right.
            for (ByteBuffer o = p.getOutput(); o.remaining() >= 4; n++, o.getShort()) sum += Math.pow(o.getShort() / 32767.0, 2);
        }
        // 100 blocks of 1001 frames are 100100 frames, exactly 50050 at half the rate, so no frame
        // is lost or doubled at block edges.
        assertEquals(50050, n);
        // The input's RMS is 0.5 divided by root 2, about 0.354; staying below 0.05 means the tone
        // above 24 kHz was filtered out rather than folded back.
        assertTrue("rms " + Math.sqrt(sum / n), Math.sqrt(sum / n) < 0.05);
        // Once the output is drained, end of stream makes the processor report ended, and reset
        // returns the shared instance to its unconfigured state.
        p.queueEndOfStream();
        assertTrue(p.isEnded());
        p.reset();
    }

    @Test
    public void hiResCapabilitiesAndExclusiveMode() throws Exception {
        Console c = new Console();
        c.start();
        AudioAttributes music = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Direct playback is marked supported for packed 24-bit stereo at 96 kHz for music. The
        // capabilities then show 24-bit support, no 32-bit float and a 48000 maximum rate.
        ShadowAudioSystem.setDirectPlaybackSupport(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_24BIT_PACKED)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setSampleRate(96000).build(), music,
                AudioManager.DIRECT_PLAYBACK_BITSTREAM_SUPPORTED);
        JSONObject caps = resolve(c, "HiResAudioModule.getAudioCapabilities").getJSONObject("resolve");
        assertTrue(caps.getBoolean("supports24Bit") && !caps.getBoolean("supports32BitFloat"));
        assertEquals(48000, caps.getInt("maxSampleRate"));

        // Exclusive mode at 96 kHz and 24 bits resolves true, and the preferred format reports
        // what was asked.
        assertEquals(true, resolve(c, "HiResAudioModule.enableExclusiveMode", true, 96000, 24).get("resolve"));
        JSONObject format = resolve(c, "HiResAudioModule.getPreferredFormat").getJSONObject("resolve");
        assertEquals(96000, format.getInt("sampleRate"));
        assertEquals(24, format.getInt("bitDepth"));
        assertTrue(format.getBoolean("exclusiveMode"));
        // A rate no track can take: refused, the mode is off, the requested values stay.
        assertEquals(false, resolve(c, "HiResAudioModule.enableExclusiveMode", true, 1000, 16).get("resolve"));
        JSONObject session = resolve(c, "HiResAudioModule.getAudioSessionInfo").getJSONObject("resolve");
        assertEquals(1000, session.getInt("preferredSampleRate"));
        assertTrue(!session.getBoolean("exclusiveMode"));
    }

    /** A spatializer whose head tracking is unsupported. */
    @Implements(Spatializer.class)
    public static class NoHeadTracking extends AudioHardware.SpatializerEngine {
        /**
         * Only head tracking is overridden; every other answer comes from
         * AudioHardware.SpatializerEngine.
         */
        @Implementation
        protected int getHeadTrackingMode() {
            return Spatializer.HEAD_TRACKING_MODE_UNSUPPORTED;
        }
    }

    @Test
    @Config(shadows = NoHeadTracking.class)
    public void spatializerQueries() throws Exception {
        Console c = new Console();
        c.start();
        // The JSON describes a device spatializer that is available, not enabled, and at level 1,
        // set before any query.
        c.handle(new JSONObject("{\"device\":{\"spatializer\":{\"available\":true,\"enabled\":false,\"level\":1}}}"));
        assertEquals(true, resolve(c, "SpatializerModule.isAvailable").get("resolve"));
        assertEquals(false, resolve(c, "SpatializerModule.isEnabled").get("resolve"));
        assertEquals(true, resolve(c, "SpatializerModule.isSupported").get("resolve"));
        // The head tracker reads as unavailable, matching the shadow's unsupported head-tracking
        // mode.
        assertEquals(false, resolve(c, "SpatializerModule.getHeadTrackerAvailable").get("resolve"));
    }

    /**
     * Builds an output device of the given type whose port lists exactly these sampling rates, set
     * by reflection on its mPort field.
     */
    private static AudioDeviceInfo output(int type, int... rates) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        ReflectionHelpers.setField(ReflectionHelpers.getField(d, "mPort"), "mSamplingRates", rates);
        return d;
    }

    @Test
    public void routingDecisionAndDoPPacking() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no output devices registered, 2,822,400 Hz input with the flag true falls back to
        // PCM at 44100 Hz; with the flag false and rate 0 the output is 48000.
        AudioRoutingEngine.RoutingDecision d = AudioRoutingEngine.decideRoute(context, true, 2_822_400);
        assertEquals(AudioRoutingEngine.OutputPath.PCM_FALLBACK, d.path);
        assertEquals(44100, d.outputSampleRate);
        assertEquals(48000, AudioRoutingEngine.decideRoute(context, false, 0).outputSampleRate);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Adding a Bluetooth A2DP output raises the fallback rate for the same input to 88200 Hz,
        // and isBluetoothA2dpConnected detects it.
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), false);
        assertEquals(88200, AudioRoutingEngine.decideRoute(context, true, 2_822_400).outputSampleRate);
        assertTrue(AudioRoutingEngine.isBluetoothA2dpConnected(context));

        // A USB audio-class DAC takes DSD64 as DoP in a 176.4 kHz / 24-bit container.
        UsbDevice dac = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x20b1, 1, 1, 0, 0, "x", "DAC", "1",
                new UsbConfiguration[0], null, true, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dac, true);
        // With the device attached and permission granted, the same request goes to DoP: 2,822,400
        // divided by 16 DSD bits per sample gives 176,400 Hz at 24 bits.
        d = AudioRoutingEngine.decideRoute(context, true, 2_822_400);
        assertEquals(AudioRoutingEngine.OutputPath.DOP_DIRECT, d.path);
        assertEquals(176_400, d.outputSampleRate);
        assertEquals(24, d.outputBitDepth);

        // The DAC's own rates decide: one up to 96 kHz beside a 192 kHz speaker gets PCM.
        shadowOf(am).addOutputDevice(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 48000, 192000), false);
        shadowOf(am).addOutputDevice(output(AudioDeviceInfo.TYPE_USB_DEVICE, 44100, 48000, 96000), false);
        assertEquals(AudioRoutingEngine.OutputPath.PCM_FALLBACK, AudioRoutingEngine.decideRoute(context, true, 2_822_400).path);

        // Two stereo frames, then a stray byte: each channel becomes a little-endian 24-bit sample,
        // the marker (0x05, then 0xFA) on top and the first DSD byte above the second.
        ByteBuffer dop = AudioRoutingEngine.encapsulateDoP(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 9}, 0, 9, 2);
        byte[] bytes = new byte[dop.remaining()];
        dop.get(bytes);
        // The 12 output bytes are four 3-byte samples from the eight bytes of two whole frames,
        // each channel taking two consecutive input bytes; the ninth byte adds nothing.
        assertArrayEquals(new byte[] {0x22, 0x11, 0x05, 0x44, 0x33, 0x05, 0x66, 0x55, (byte) 0xFA, (byte) 0x88, 0x77, (byte) 0xFA}, bytes);
    }
}
