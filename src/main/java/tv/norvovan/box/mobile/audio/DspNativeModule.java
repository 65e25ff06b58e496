/*
 * Exposes a native audio library to React Native JavaScript as promise-based methods. Most methods
 * copy JS arrays (ReadableArray lists of doubles) into Java primitive arrays, call a matching
 * native method, and resolve the promise with true, a native boolean, or the processed array. Any
 * Exception is caught and resolved as false rather than rejected, so JS callers must check the
 * resolved value. The methods fall into a float-based DSP chain, an FFmpeg-named chain that uses
 * doubles, and a DJ mode. No Java fields hold state, so any settings or handle live on the native
 * side.
 */
package tv.norvovan.box.mobile.audio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

/**
 * Native DSP 模块 - JNI 封装
 * 提供音频 DSP 处理的 Native 实现
 */
public class DspNativeModule extends ReactContextBaseJavaModule {
    /**
     * Log tag used only by the methods that log their caught Exception; several FFmpeg and all DJ
     * methods resolve false without logging.
     */
    private static final String TAG = "DspNativeModule";
    /**
     * getName returns this, and React Native exposes the module to JS under this exact string.
     */
    private static final String MODULE_NAME = "DspNativeModule";

    // 加载 Native 库
    static {
        // Runs once, when the class is first initialized and before any native method can be
        // called; if loading fails the class cannot initialize and the module cannot be
        // constructed.
        System.loadLibrary("luyinhe-dsp");
    }

    /**
     * Instances are created by DspNativePackage, which passes the React context here.
     */
    public DspNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    // ============ Native 方法声明 ============

    private native long nativeInit();

    private native void nativeRelease();

    /**
     * process allocates output with the length JS supplied and returns its contents after this
     * call, as floats widened to doubles.
     */
    private native void nativeProcess(float[] input, float[] output, int frames);

    private native void nativeSetSampleRate(int sampleRate);

    private native void nativeSetEQParams(float[] gains, float[] qFactors);

    private native void nativeSetBassBoost(float gainDb);

    private native void nativeSetTrebleBoost(float gainDb);

    private native void nativeSetBitDepth(int bitDepth);

    private native void nativeSetDitherEnabled(boolean enabled);

    private native void nativeSetDitherType(int ditherType);

    private native void nativeSetNoiseShapingEnabled(boolean enabled);

    /**
     * The boolean returned here is handed straight to JS by ffmpegInit.
     */
    private native boolean nativeFFmpegInit(int sampleRate, int channels);

    private native void nativeFFmpegRelease();

    private native void nativeFFmpegSetEQBand(int bandIndex, double gainDb);

    private native void nativeFFmpegSetEQParams(double[] freqs, double[] gains, double width);

    private native void nativeFFmpegSetEQAllGains(double[] gains);

    private native void nativeFFmpegSetCompand(boolean enabled, double attackMs, double threshold, double makeupDb);

    private native void nativeFFmpegSetHighPass(boolean enabled, double freqHz);

    private native void nativeFFmpegSetLowShelf(boolean enabled, double freqHz, double gainDb, double widthHz);

    private native void nativeFFmpegSetLoudnorm(boolean enabled, double targetI, double targetLRA, double targetTP);

    private native void nativeFFmpegSetLimiter(boolean enabled, double thresholdDb, double makeupDb);

    private native void nativeFFmpegProcess(double[] inputSamples, double[] outputSamples, int numSamples);

    /**
     * Each DJ native returns a boolean that the matching DJ method resolves directly, so false can
     * come from the native side or from a caught Exception.
     */
    private native boolean nativeDjSetEnabled(boolean enabled);

    private native boolean nativeDjSetParam(String key, double value);

    private native boolean nativeDjSetEqGains(double[] gains);

    private native boolean nativeDjSetEqPreset(int presetIndex);

    private native boolean nativeDjApplyStyle(int styleIndex, double intensity);

    // ============ React Native 方法 ============

    @ReactMethod
    public void init(Promise promise) {
        try {
            // The handle value itself is discarded; JS only learns whether it was nonzero, e.g. 0
            // resolves false and any other value resolves true.
            long handle = nativeInit();
            promise.resolve(handle != 0);
        } catch (Exception e) {
            Log.e(TAG, "Failed to init DSP", e);
            // Failure resolves false instead of rejecting, so a JS await never throws here.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void release(Promise promise) {
        try {
            nativeRelease();
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to release DSP", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void process(ReadableArray input, ReadableArray output, int frames, Promise promise) {
        try {
            // JS arrays come as lists of doubles; the output list gives the buffer's length, and
            // the processed buffer goes back to JS.
            float[] in = new float[input.size()];
            // frames is passed to native unchanged, and nothing here relates it to either array's
            // length, so callers must keep frames and both sizes consistent.
            float[] out = new float[output.size()];
            // Each double is narrowed to float, so values lose precision, e.g. 0.1 becomes the
            // nearest float 0.100000001490116...
            for (int i = 0; i < in.length; i++) in[i] = (float) input.getDouble(i);
            nativeProcess(in, out, frames);
            WritableArray result = Arguments.createArray();
            // The result is always a new array with out's length, read after the native call.
            for (float v : out) result.pushDouble(v);
            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Failed to process audio", e);
            // On failure the promise resolves the boolean false, not an array, so JS must check
            // the type of the result.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setSampleRate(int sampleRate, Promise promise) {
        try {
            nativeSetSampleRate(sampleRate);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set sample rate", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setEQParams(ReadableArray gains, ReadableArray qFactors, Promise promise) {
        try {
            // Gains and Q factors are sized independently and passed as-is, even when their
            // lengths differ; unlike ffmpegSetEQParams, nothing here trims them to a common
            // length.
            float[] gainsArray = new float[gains.size()];
            float[] qArray = new float[qFactors.size()];

            for (int i = 0; i < gains.size(); i++) {
                gainsArray[i] = (float) gains.getDouble(i);
            }
            for (int i = 0; i < qFactors.size(); i++) {
                qArray[i] = (float) qFactors.getDouble(i);
            }

            nativeSetEQParams(gainsArray, qArray);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set EQ params", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setBassBoost(float gainDb, Promise promise) {
        try {
            nativeSetBassBoost(gainDb);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set bass boost", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setTrebleBoost(float gainDb, Promise promise) {
        try {
            nativeSetTrebleBoost(gainDb);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set treble boost", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setBitDepth(int bitDepth, Promise promise) {
        try {
            nativeSetBitDepth(bitDepth);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set bit depth", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setDitherEnabled(boolean enabled, Promise promise) {
        try {
            nativeSetDitherEnabled(enabled);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set dither enabled", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setDitherType(int ditherType, Promise promise) {
        try {
            nativeSetDitherType(ditherType);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set dither type", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setNoiseShapingEnabled(boolean enabled, Promise promise) {
        try {
            nativeSetNoiseShapingEnabled(enabled);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set noise shaping", e);
            promise.resolve(false);
        }
    }

    // FFmpeg DSP Bridge 方法
    @ReactMethod
    public void ffmpegInit(int sampleRate, int channels, Promise promise) {
        try {
            // Resolves whatever boolean the native init returns, so a false here may mean either a
            // native refusal or a caught Exception.
            promise.resolve(nativeFFmpegInit(sampleRate, channels));
        } catch (Exception e) {
            Log.e(TAG, "FFmpeg DSP init failed", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegRelease(Promise promise) {
        try {
            nativeFFmpegRelease();
            promise.resolve(true);
        } catch (Exception e) {
            // This and the other setters without Log.e report failure only through the false
            // result.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetEQBand(int bandIndex, double gainDb, Promise promise) {
        try {
            // bandIndex is passed through unchecked on the Java side; any range rule is up to the
            // native code.
            nativeFFmpegSetEQBand(bandIndex, gainDb);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetEQParams(ReadableArray freqs, ReadableArray gains, double width, Promise promise) {
        try {
            // 仅取两个数组的公共长度
            int len = Math.min(freqs.size(), gains.size());
            // For example, 10 frequencies and 8 gains give len 8, so the last two frequencies
            // never reach native code.
            double[] freqsArray = new double[len];
            double[] gainsArray = new double[len];
            for (int i = 0; i < len; i++) {
                freqsArray[i] = freqs.getDouble(i);
                gainsArray[i] = gains.getDouble(i);
            }
            // width is shared by every band rather than given per band.
            nativeFFmpegSetEQParams(freqsArray, gainsArray, width);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "FFmpeg set EQ params failed", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetEQAllGains(ReadableArray gains, Promise promise) {
        try {
            // The array length follows the JS list, so the number of gains sent depends entirely
            // on the caller.
            double[] gainsArray = new double[gains.size()];
            for (int i = 0; i < gainsArray.length; i++) {
                gainsArray[i] = gains.getDouble(i);
            }
            nativeFFmpegSetEQAllGains(gainsArray);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "FFmpeg set EQ gains failed", e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetCompand(boolean enabled, double attackMs, double threshold, double makeupDb, Promise promise) {
        try {
            // The enabled flag and all parameters go over in one call, so turning a stage off
            // still requires passing values for its other parameters.
            nativeFFmpegSetCompand(enabled, attackMs, threshold, makeupDb);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetHighPass(boolean enabled, double freqHz, Promise promise) {
        try {
            nativeFFmpegSetHighPass(enabled, freqHz);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetLowShelf(boolean enabled, double freqHz, double gainDb, double widthHz, Promise promise) {
        try {
            nativeFFmpegSetLowShelf(enabled, freqHz, gainDb, widthHz);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetLoudnorm(boolean enabled, double targetI, double targetLRA, double targetTP, Promise promise) {
        try {
            nativeFFmpegSetLoudnorm(enabled, targetI, targetLRA, targetTP);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegSetLimiter(boolean enabled, double thresholdDb, double makeupDb, Promise promise) {
        try {
            nativeFFmpegSetLimiter(enabled, thresholdDb, makeupDb);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void ffmpegProcess(ReadableArray input, ReadableArray output, int numSamples, Promise promise) {
        try {
            double[] in = new double[input.size()];
            // Same flow as process but with doubles end to end, so no float narrowing occurs.
            double[] out = new double[output.size()];
            for (int i = 0; i < in.length; i++) in[i] = input.getDouble(i);
            // numSamples is passed through as given; as in process, the caller must match it to
            // the array sizes.
            nativeFFmpegProcess(in, out, numSamples);
            WritableArray result = Arguments.createArray();
            for (double v : out) result.pushDouble(v);
            promise.resolve(result);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    // ===== DJ Mode =====
    @ReactMethod
    public void djSetEnabled(boolean enabled, Promise promise) {
        try {
            promise.resolve(nativeDjSetEnabled(enabled));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void djSetParam(String key, double value, Promise promise) {
        try {
            // key is passed as a raw string; which keys are accepted is decided natively, and the
            // boolean result is forwarded to JS.
            promise.resolve(nativeDjSetParam(key, value));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void djSetEqGains(ReadableArray gains, Promise promise) {
        try {
            double[] gainsArray = new double[gains.size()];
            // Gains keep the JS list's order and length.
            for (int i = 0; i < gainsArray.length; i++) gainsArray[i] = gains.getDouble(i);
            promise.resolve(nativeDjSetEqGains(gainsArray));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void djSetEqPreset(int presetIndex, Promise promise) {
        try {
            promise.resolve(nativeDjSetEqPreset(presetIndex));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void djApplyStyle(int styleIndex, double intensity, Promise promise) {
        try {
            // styleIndex and intensity are both forwarded unchanged; any range rule lives on the
            // native side.
            promise.resolve(nativeDjApplyStyle(styleIndex, intensity));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    // Sets the risk mask in the native layer; failures are swallowed
    @ReactMethod
    public void nativeSetRiskMask(int mask) {
        try {
            // Catching Throwable also covers Errors such as UnsatisfiedLinkError, which the
            // Exception handlers in the other methods would not catch.
            setRiskMaskNative(mask);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Its JNI symbol follows this Java method name, not the name of the React method that calls
     * it.
     */
    private native void setRiskMaskNative(int mask);
}
