/*
 * Drives a NativeSpectrumRenderer through the host Console with JSON messages, and checks its bars
 * by reading lit pixels off a screenshot. The messages are FFT data under device, a view with id 1
 * in a 320 by 200 frame, and finally drop:1. The helpers setFft, showSpectrum and barHeights share
 * one geometry: equal-width bars with 4 px gaps around them, and heights counted up from the
 * bottom row. Each test starts the console and ends by dropping the view; the last test shows that
 * dropping it also ends the HostVisualizer capture.
 */
package tv.norvovan.box.mobile.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import host.Console;
import host.HostVisualizer;

@RunWith(RobolectricTestRunner.class)
public class AudioVisualizerPackageTest {
    private final Console console = new Console();

    @Test
    public void barHeightsFollowTheFft() throws Exception {
        console.start();
        // Bar i is bin (real 16 * (i + 1), imaginary 0): amplitude (i + 1) / 8 of 80% of 200 px.
        setFft(16, 32, 48, 64, 80, 96, 112, 127);
        showSpectrum("barCount:8,audioSessionId:0");
        // Bar 8 gets 127, not 128: 127/128 of 160 px is 158.75, which is read back as 159 lit
        // pixels.
        int[] expected = {20, 40, 60, 80, 100, 120, 140, 159};
        assertArrayEquals(expected, barHeights(8));

        // Lower bars replace the higher ones drawn before.
        setFft(16, 16, 16, 16, 16, 16, 16, 16);
        // The new FFT shows only after idling; 16 of 128 over 160 px gives 20 px for every bar.
        console.idle(400);
        assertArrayEquals(new int[] {20, 20, 20, 20, 20, 20, 20, 20}, barHeights(8));
        console.handle(new JSONObject("{drop:1}"));
    }

    @Test
    public void barCountChangeRedrawsAcrossTheFullWidth() throws Exception {
        console.start();
        setFft(64, 64, 64, 64, 64, 64, 64, 64);
        showSpectrum("barCount:8,audioSessionId:0");
        console.handle(new JSONObject("{view:'NativeSpectrumRenderer',id:1,props:{barCount:4}}"));
        console.idle(400);
        // Four bars 75 px wide with 4 px gaps: the last one ends 4 px before the right edge.
        assertArrayEquals(new int[] {80, 80, 80, 80}, barHeights(4));
        Bitmap shot = screenshot();
        // With 4 bars, width is (320 - 20) / 4 = 75, so bar 3 spans x 241 to 316 and x 314 is lit.
        assertTrue(lit(shot.getPixel(314, 198)));
        // x 317 lies in the right margin, and x 81 lies in the gap between bar 0 (x 4 to 79) and
        // bar 1 (x 83 to 158).
        assertTrue(!lit(shot.getPixel(317, 198)) && !lit(shot.getPixel(81, 198)));
        console.handle(new JSONObject("{drop:1}"));
    }

    @Test
    public void barCountChangesWhileDrawingBreakNoFrame() throws Exception {
        console.start();
        showSpectrum("barCount:8");
        ViewGroup content = console.activity().findViewById(android.R.id.content);
        // The renderer is taken to be the newest child of the content view, the one showSpectrum
        // just added.
        NativeSpectrumRenderer view = (NativeSpectrumRenderer) content.getChildAt(content.getChildCount() - 1);
        // The render thread draws on while the count goes back and forth between 8 and 64 bars.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            view.setBarCount(64);
            view.setBarCount(8);
        }
        // Any log line under the renderer's tag during the toggling counts as a broken frame.
        assertEquals(0, ShadowLog.getLogsForTag("NativeSpectrumRenderer").size());
        console.handle(new JSONObject("{drop:1}"));
    }

    @Test
    public void captureIsReleasedWithTheView() throws Exception {
        console.start();
        showSpectrum("audioSessionId:0");
        assertEquals(1, HostVisualizer.capturing().size());
        console.handle(new JSONObject("{drop:1}"));
        assertEquals(0, HostVisualizer.capturing().size());
    }

    private void setFft(int... bins) throws Exception {
        JSONArray fft = new JSONArray();
        // Each bin is a real part followed by a zero imaginary part.
        for (int bin : bins) fft.put(bin).put(0);
        console.handle(new JSONObject().put("device", new JSONObject().put("fft", fft)));
    }

    private void showSpectrum(String props) throws Exception {
        console.handle(new JSONObject("{view:'NativeSpectrumRenderer',id:1,frame:[0,0,320,200],props:{" + props + "}}"));
        console.idle(400);
    }

    /** The height of each bar: lit pixels up from the bottom at its middle. */
    private int[] barHeights(int count) throws Exception {
        Bitmap shot = screenshot();
        // Bar width is what remains of 320 px after count + 1 gaps of 4 px, e.g. 35.5 px for 8
        // bars.
        float width = (320 - 4f * (count + 1)) / count;
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            // x is the bar's middle column; counting climbs from row 199 and stops at the first
            // unlit pixel or at 200.
            int x = (int) (4 + i * (width + 4) + width / 2);
            while (heights[i] < 200 && lit(shot.getPixel(x, 199 - heights[i]))) heights[i]++;
        }
        return heights;
    }

    private static boolean lit(int pixel) {
        // Alpha is masked off, so any non-black colour counts as lit.
        return (pixel & 0xFFFFFF) != 0;
    }

    private Bitmap screenshot() throws Exception {
        File file = File.createTempFile("shot", ".png");
        console.screenshot(file.getPath());
        byte[] png = Files.readAllBytes(file.toPath());
        file.delete();
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
