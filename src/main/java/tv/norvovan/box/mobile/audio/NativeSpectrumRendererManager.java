/*
 * Exposes the spectrum view to JavaScript and ties each view instance to an Android Visualizer on
 * the session it is given. Setting audioSessionId first releases the view's current Visualizer,
 * then opens a new one whose FFT captures are pushed into the view. Dropping the view releases its
 * Visualizer before destroying the view. The map from views to Visualizers is the only state these
 * calls share.
 */
package tv.norvovan.box.mobile.audio;

import android.media.audiofx.Visualizer;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Map;

/**
 * "NativeSpectrumRenderer": the spectrum of an audio session, captured by a Visualizer on that
 * session and released when the view goes away.
 */
public class NativeSpectrumRendererManager extends SimpleViewManager<NativeSpectrumRenderer> {
    public static final String REACT_CLASS = "NativeSpectrumRenderer";
    private static final String TAG = "NativeSpectrumRenderer";

    // 每个视图一个 Visualizer
    private final Map<NativeSpectrumRenderer, Visualizer> mVisualizers = new HashMap<>();

    @Override public String getName() { return REACT_CLASS; }
    @Override public NativeSpectrumRenderer createViewInstance(ThemedReactContext reactContext) { return new NativeSpectrumRenderer(reactContext); }

    /**
     * These props only forward to the view; React Native applies the default when JavaScript omits
     * or clears a prop.
     */
    @ReactProp(name = "barCount", defaultInt = 32) public void setBarCount(NativeSpectrumRenderer view, int count) { view.setBarCount(count); }
    @ReactProp(name = "barGap", defaultFloat = 4f) public void setBarGap(NativeSpectrumRenderer view, float gap) { view.setBarGap(gap); }
    @ReactProp(name = "peakDecayRate", defaultFloat = 0.98f) public void setPeakDecayRate(NativeSpectrumRenderer view, float rate) { view.setPeakDecayRate(rate); }

    /**
     * [low, mid, high] colours; anything else leaves the colours unchanged.
     */
    @ReactProp(name = "colors")
    public void setColors(NativeSpectrumRenderer view, ReadableArray colors) {
        if (colors != null && colors.size() == 3) view.setColors(colors.getInt(0), colors.getInt(1), colors.getInt(2));
    }

    /**
     * The session to show; null stops the capture.
     */
    @ReactProp(name = "audioSessionId", defaultInt = -1)
    public void setAudioSessionId(NativeSpectrumRenderer view, int sessionId) {
        // Releasing first means a view holds at most one Visualizer, and a repeated or negative id
        // also ends the old capture.
        release(view);
        // The default of -1, like any other negative id, leaves the view with no capture.
        if (sessionId < 0) return;
        Visualizer visualizer = null;
        try {
            visualizer = new Visualizer(sessionId);
            // Index 1 of the range is the largest allowed capture size, which gives the finest FFT
            // resolution.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) { }
                // Only FFT data is requested (waveform false, fft true), at half the maximum
                // capture rate; each capture array goes straight to the view.
                @Override public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) { view.updateSpectrumFromNative(fft); }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            visualizer.setEnabled(true);
            mVisualizers.put(view, visualizer);
        } catch (RuntimeException e) {
            // No capture on this session (e.g. no RECORD_AUDIO permission): the view shows no bars.
            Log.w(TAG, "Visualizer unavailable for session " + sessionId, e);
            // A Visualizer built before the failure never entered the map, so it is released here.
            if (visualizer != null) visualizer.release();
        }
    }

    @Override
    public void onDropViewInstance(NativeSpectrumRenderer view) {
        super.onDropViewInstance(view);
        // The Visualizer is released before the view is destroyed, so no later FFT callback
        // reaches a destroyed view.
        release(view);
        view.destroy();
    }

    private void release(NativeSpectrumRenderer view) {
        Visualizer visualizer = mVisualizers.remove(view);
        if (visualizer != null) visualizer.release();
    }
}
