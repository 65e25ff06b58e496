/*
 * Exposes a React Native bridge module that reports the device's playback capabilities and keeps a
 * small set of playback preferences for the JavaScript side. Capability calls probe the platform
 * at call time: direct-playback checks, AudioTrack minimum buffer sizes and AudioManager output
 * properties. enableExclusiveMode stores the requested rate and bit depth. It then tries to build
 * a test AudioTrack and clears the exclusive flag when that fails. The preferences, the exclusive
 * and DSD flags and the retained test track are instance state that the getter methods read back.
 */
package tv.norvovan.box.mobile.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class HiResAudioModule extends ReactContextBaseJavaModule {
    private static final String TAG = "HiResAudioModule";
    private static final String MODULE_NAME = "HiResAudioModule";

    /**
     * Obtained once in the constructor and used only to read the output sample rate and
     * frames-per-buffer properties.
     */
    private AudioManager mAudioManager;
    private boolean mExclusiveModeEnabled = false;
    /**
     * Defaults of 48000 Hz and 16 bits until enableExclusiveMode overwrites them, which it does
     * even when the format check later fails.
     */
    private int mPreferredSampleRate = 48000;
    private int mPreferredBitDepth = 16;
    /**
     * Only stored and reported back through getPreferredFormat and isDsdPassthroughEnabled; no
     * playback path in this class reads it.
     */
    private boolean mDsdPassthroughEnabled = false;
    /**
     * Holds the last successfully verified exclusive-mode track between calls; it is released when
     * a later call replaces it or disables exclusive mode.
     */
    private AudioTrack mTestExclusiveTrack = null;

    public HiResAudioModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mAudioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name, so it must match the name
        // the JS side looks up.
        return MODULE_NAME;
    }

    /**
     * Get the audio capabilities of the current device.
     * Returns direct playback, bit depth, exclusive mode and AAudio availability.
     */
    @ReactMethod
    public void getAudioCapabilities(Promise promise) {
        // On API 33+ a successful probe fills supportsDirectPlayback, supports24Bit,
        // supports32BitFloat and maxSampleRate; supportsExclusiveMode, supportsAAudio and apiLevel
        // are added on every API level.
        WritableMap capabilities = Arguments.createMap();

        // --- Direct playback support (API 33+) ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // All three probes share these media/music attributes, so the results describe
                // music playback only.
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Check for 192kHz support
                AudioFormat format192k = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setSampleRate(192000)
                        .build();
                // The result is a bitmask, and the code only tests it against
                // DIRECT_PLAYBACK_NOT_SUPPORTED, so any offload or bitstream flag counts as
                // support.
                int support192k = AudioManager.getDirectPlaybackSupport(format192k, attrs);

                // Check for 32-bit float support
                AudioFormat formatFloat = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setSampleRate(96000)
                        .build();
                int supportFloat = AudioManager.getDirectPlaybackSupport(formatFloat, attrs);

                // Check for 24-bit support
                boolean support24bit = false;
                // A separate try keeps a failure in the 24-bit probe from discarding the 192 kHz
                // and float results; on any exception supports24Bit stays false.
                try {
                    int encoding24 = get24BitEncoding();
                    AudioFormat format24bit = new AudioFormat.Builder()
                            .setEncoding(encoding24)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .setSampleRate(96000)
                            .build();
                    support24bit = AudioManager.getDirectPlaybackSupport(format24bit, attrs) !=
                            AudioManager.DIRECT_PLAYBACK_NOT_SUPPORTED;
                } catch (Exception e) {
                    // 24-bit not available
                }

                // Set to true once all three probes have run, whatever their individual results.
                capabilities.putBoolean("supportsDirectPlayback", true);
                capabilities.putBoolean("supports24Bit", support24bit);
                capabilities.putBoolean("supports32BitFloat", supportFloat != AudioManager.DIRECT_PLAYBACK_NOT_SUPPORTED);
                // If 192 kHz stereo 16-bit is directly playable this reports 192000. Otherwise it
                // reports the mixer's current output rate, for example 48000 when the property
                // reads "48000".
                capabilities.putInt("maxSampleRate", support192k != AudioManager.DIRECT_PLAYBACK_NOT_SUPPORTED
                        ? 192000 : getCurrentOutputSampleRate());
            } catch (Exception e) {
                // Any exception in the builders or probes lands here, and only
                // supportsDirectPlayback=false is written for this section.
                Log.e(TAG, "Failed to get audio capabilities", e);
                capabilities.putBoolean("supportsDirectPlayback", false);
            }
        } else {
            // As above, the other direct-playback keys are omitted below API 33.
            capabilities.putBoolean("supportsDirectPlayback", false);
        }

        // --- Exclusive mode availability (API 23+) ---
        capabilities.putBoolean("supportsExclusiveMode",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

        // --- AAudio bridge (API 26+) ---
        capabilities.putBoolean("supportsAAudio",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

        // --- Android version ---
        capabilities.putInt("apiLevel", Build.VERSION.SDK_INT);

        // Always resolves, never rejects; callers must check supportsDirectPlayback before relying
        // on the other direct-playback keys.
        promise.resolve(capabilities);
    }

    /**
     * Enable exclusive audio mode (bypass Android audio mixer).
     * Verifies the requested format by building a test AudioTrack.
     */
    @ReactMethod
    public void enableExclusiveMode(boolean enable, int sampleRate, int bitDepth, Promise promise) {
        try {
            // The preferences are written before any verification, so getPreferredFormat reports
            // the requested rate and depth even when the result is false.
            mExclusiveModeEnabled = enable;
            mPreferredSampleRate = sampleRate;
            mPreferredBitDepth = bitDepth;

            // When enable is true but the API level is below 23, control falls to the else branch.
            // The flag is then cleared and the promise resolves true.
            if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build();

                // Only 24 and 32 are mapped; any other bitDepth, such as 8 or 20, is tested as
                // 16-bit PCM. Below API 26 a 24-bit request also ends up as 16-bit.
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                if (bitDepth == 24) {
                    encoding = get24BitEncoding();
                } else if (bitDepth == 32) {
                    encoding = AudioFormat.ENCODING_PCM_FLOAT;
                }

                AudioFormat format = new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setSampleRate(sampleRate)
                        .build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // release 之前的测试 track，避免 native 资源泄漏
                        if (mTestExclusiveTrack != null) {
                            mTestExclusiveTrack.release();
                            mTestExclusiveTrack = null;
                        }
                        // A non-positive result means the rate, channel and encoding combination
                        // is rejected, so no track is attempted.
                        int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                                AudioFormat.CHANNEL_OUT_STEREO, encoding);

                        if (bufferSize > 0) {
                            // The static-mode track is sized at four times the minimum, e.g. 4 ×
                            // 15376 = 61504 bytes. Building it is the real check that the format
                            // can be opened.
                            mTestExclusiveTrack = new AudioTrack.Builder()
                                    .setAudioAttributes(attrs)
                                    .setAudioFormat(format)
                                    .setBufferSizeInBytes(bufferSize * 4)
                                    .setTransferMode(AudioTrack.MODE_STATIC)
                                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                                    .build();

                            // Builders can return a track that failed native setup without
                            // throwing, so its state is checked explicitly.
                            if (mTestExclusiveTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                                Log.w(TAG, "❌ Exclusive AudioTrack init failed, fallback to normal");
                                mTestExclusiveTrack.release();
                                mTestExclusiveTrack = null;
                                mExclusiveModeEnabled = false;
                                promise.resolve(false);
                                return;
                            }

                            Log.i(TAG, "✅ Exclusive mode verified: " + sampleRate + "Hz/" + bitDepth + "bit, buffer=" + bufferSize);
                            // The verified track stays in mTestExclusiveTrack and exclusive mode
                            // stays enabled.
                            promise.resolve(true);
                        } else {
                            // Reached when getMinBufferSize rejects the format, e.g. a sample rate
                            // the device does not accept.
                            Log.w(TAG, "Exclusive mode not supported for: " + sampleRate + "Hz/" + bitDepth + "bit");
                            mExclusiveModeEnabled = false;
                            promise.resolve(false);
                        }
                    } catch (Throwable t) {
                        // Catches Throwable, not only Exception, so errors raised while building
                        // the track also resolve false instead of escaping the bridge call.
                        Log.w(TAG, "Exclusive mode creation failed (ROM limitation): " + t.getMessage());
                        mExclusiveModeEnabled = false;
                        promise.resolve(false);
                    }
                } else {
                    // Pre-Oreo fallback: check format support
                    int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                            AudioFormat.CHANNEL_OUT_STEREO, encoding);
                    // Only the buffer-size check runs here. No track is built and the enabled flag
                    // follows its result.
                    mExclusiveModeEnabled = minBufferSize > 0;
                    promise.resolve(mExclusiveModeEnabled);
                }
            } else {
                // Release test track if exclusive mode disabled
                if (mTestExclusiveTrack != null) {
                    // Disabling releases the retained test track, so no native AudioTrack outlives
                    // exclusive mode.
                    mTestExclusiveTrack.release();
                    mTestExclusiveTrack = null;
                }
                mExclusiveModeEnabled = false;
                // Disabling counts as success and resolves true, unlike the failure paths, which
                // resolve false.
                promise.resolve(true);
            }
        } catch (Exception e) {
            // The outer catch covers the format builders. Preferences already written stay; only
            // the flag is reset.
            Log.e(TAG, "Failed to enable exclusive mode", e);
            mExclusiveModeEnabled = false;
            promise.resolve(false);
        }
    }

    /**
     * Toggle DSD Direct passthrough mode.
     */
    @ReactMethod
    public void enableDsdPassthrough(boolean enabled, Promise promise) {
        // Only records the flag and always resolves true; nothing is checked against the device.
        mDsdPassthroughEnabled = enabled;
        promise.resolve(true);
    }

    /**
     * Get the standard sample rates the device accepts for 16-bit stereo output,
     * plus the current output sample rate and bit depth.
     */
    @ReactMethod
    public void getOutputSampleRates(Promise promise) {
        WritableMap result = Arguments.createMap();
        // Each rate is tested as stereo 16-bit PCM; other encodings are not checked here.
        int[] standardRates = {44100, 48000, 88200, 96000, 176400, 192000};
        StringBuilder supportedRates = new StringBuilder();

        for (int rate : standardRates) {
            int minBuf = AudioTrack.getMinBufferSize(
                    rate,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            if (minBuf > 0) {
                // Rates that pass are joined with commas, e.g. "44100,48000,96000". If none passes
                // the string is empty.
                if (supportedRates.length() > 0) {
                    supportedRates.append(",");
                }
                supportedRates.append(rate);
            }
        }

        result.putString("supportedRates", supportedRates.toString());
        // Both values come from the helpers below, so a failed property read shows as 48000 and
        // the bit depth is always 16.
        result.putInt("currentOutputSampleRate", getCurrentOutputSampleRate());
        result.putInt("currentOutputBitDepth", getCurrentOutputBitDepth());

        promise.resolve(result);
    }

    /**
     * Get the preferred playback format currently configured.
     */
    @ReactMethod
    public void getPreferredFormat(Promise promise) {
        // The stored preferences and flags are reported back without querying the device.
        WritableMap format = Arguments.createMap();
        format.putInt("sampleRate", mPreferredSampleRate);
        format.putInt("bitDepth", mPreferredBitDepth);
        format.putBoolean("dsdPassthrough", mDsdPassthroughEnabled);
        format.putBoolean("exclusiveMode", mExclusiveModeEnabled);
        promise.resolve(format);
    }

    /**
     * Get current exclusive mode state.
     */
    @ReactMethod
    public void isExclusiveModeEnabled(Promise promise) {
        promise.resolve(mExclusiveModeEnabled);
    }

    /**
     * Get DSD passthrough mode state.
     */
    @ReactMethod
    public void isDsdPassthroughEnabled(Promise promise) {
        promise.resolve(mDsdPassthroughEnabled);
    }

    /**
     * Get audio session info for diagnostics.
     */
    @ReactMethod
    public void getAudioSessionInfo(Promise promise) {
        WritableMap info = Arguments.createMap();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // AudioManager returns these properties as strings. A null or non-numeric value
                // makes parseInt throw, and the catch below drops all three timing keys.
                String outputFramesPerBuffer = mAudioManager.getProperty(
                        AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                String outputSampleRate = mAudioManager.getProperty(
                        AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

                int framesPerBuffer = Integer.parseInt(outputFramesPerBuffer);
                int sampleRate = Integer.parseInt(outputSampleRate);

                info.putInt("framesPerBuffer", framesPerBuffer);
                info.putInt("outputSampleRate", sampleRate);
                // Estimate latency (frames / sample_rate)
                double latencyMs = (double) framesPerBuffer * 1000.0 / sampleRate;
                // Latency is one buffer's duration, truncated to whole ms: 240 frames at 48000 Hz
                // gives 240 × 1000 / 48000 = 5.0, and 256 frames gives 5.33, reported as 5.
                info.putInt("latencyMs", (int) latencyMs);
            } catch (Exception e) {
                // Properties not available
            }
        }

        // These state keys are written on every API level, even when the timing properties could
        // not be read.
        info.putBoolean("exclusiveMode", mExclusiveModeEnabled);
        info.putInt("preferredSampleRate", mPreferredSampleRate);
        info.putInt("preferredBitDepth", mPreferredBitDepth);

        promise.resolve(info);
    }

    // --- Internal helpers ---

    private int getCurrentOutputSampleRate() {
        // Reads the mixer's native output rate from AudioManager when the API level is 23 or
        // higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String rate = mAudioManager.getProperty(
                        AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                return Integer.parseInt(rate);
            } catch (Exception e) {
                // Any failure reading or parsing the property falls back to 48000, the same value
                // used below API 23.
                return 48000;
            }
        }
        return 48000;
    }

    /**
     * Returns a fixed 16 rather than a value read from the device.
     */
    private int getCurrentOutputBitDepth() {
        // Android doesn't expose output bit depth directly
        // Assume 16-bit
        return 16;
    }

    /**
     * The field is looked up by name and read with getInt(null) because it is static. Below API 26
     * or when the lookup fails, 16-bit PCM is returned, so callers may end up testing a 16-bit
     * format.
     */
    private int get24BitEncoding() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Looked up by reflection; falls back to 16-bit when the field is absent
                return AudioFormat.class
                        .getField("ENCODING_PCM_24BIT_PACKED")
                        .getInt(null);
            } catch (Exception e) {
                return AudioFormat.ENCODING_PCM_16BIT;
            }
        }
        return AudioFormat.ENCODING_PCM_16BIT;
    }
}
