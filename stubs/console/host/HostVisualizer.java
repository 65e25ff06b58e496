// Stand-in for the phone's audio output as an android.media.audiofx.Visualizer sees it (the
// host's part, see README). Every Visualizer captures the FFT that the console's
// {"device":{"fft":[..]}} sets (bytes in the layout of Visualizer.getFft), and, as the audio
// framework does, delivers it to its listener at the capture rate on the looper of the thread that
// set the listener, while enabled, until released. Capture sizes 128..1024, rate up to 20 Hz.
package host;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Visualizer.class)
public class HostVisualizer extends ShadowVisualizer {
    private static volatile byte[] sFft = new byte[0];
    private static final Set<Visualizer> sCapturing = ConcurrentHashMap.newKeySet();

    @RealObject private Visualizer mVisualizer;
    private Handler mHandler;

    /** The audio output's spectrum, as Visualizer.getFft returns it. */
    public static void setFft(byte[] fft) {
        sFft = fft;
    }

    /** The Visualizers that have a capture listener and are not released. */
    public static Set<Visualizer> capturing() {
        return sCapturing;
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Fixed here, where a device asks its audio framework for these limits.
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        // A fixed value in millihertz, so 20 Hz, where a device asks its audio framework.
        return 20000;
    }

    @Override
    @Implementation
    protected int native_getFft(byte[] fft) {
        byte[] source = sFft;
        // A spectrum shorter than the buffer leaves the buffer's tail as it was.
        System.arraycopy(source, 0, fft, 0, Math.min(source.length, fft.length));
        return Visualizer.SUCCESS;
    }

    @Override
    @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate,
            boolean waveform, boolean fft) {
        int status = super.setDataCaptureListener(listener, rate, waveform, fft);
        if (mHandler == null) {
            mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        }
        mHandler.removeCallbacksAndMessages(null);
        sCapturing.remove(mVisualizer);
        if (listener != null && rate > 0) {
            sCapturing.add(mVisualizer);
            long periodMs = 1_000_000L / rate;
            mHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (mVisualizer.getEnabled()) triggerDataCapture();
                    mHandler.postDelayed(this, periodMs);
                }
            }, periodMs);
        }
        return status;
    }

    @Override
    @Implementation
    protected void native_release() {
        super.native_release();
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        sCapturing.remove(mVisualizer);
    }
}
