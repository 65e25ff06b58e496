/*
 * Tests LockScreenPosterModule, which shows an image fetched over HTTP in an overlay window over
 * the lock screen, resizes and hides it, reacts to touches when locked, and ignores an image that
 * finishes loading after a newer one. A local HttpServer serves an 8x8 red PNG at /cover.png.
 * poster() finds the shown image by scanning the window manager's root views for an application
 * overlay. Overlay permission starts off, and each test turns it on by handing Console a device
 * state with overlay set to true.
 */
package tv.norvovan.box.mobile.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import host.Console;

@RunWith(RobolectricTestRunner.class)
public class LockScreenPosterModuleTest {
    private Console console;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        console = new Console();
        console.start();
        // A solid red 8x8 bitmap, so any pixel sampled from the shown image must be red.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; url() and the tests read it back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            // The PNG length is known, so a fixed Content-Length is sent before the body.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private JSONObject call(String method, Object... args) throws Exception {
        return console.call("LockScreenPosterModule." + method, new JSONArray(args));
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private ImageView poster() {
        // The first overlay root's first child is taken as the poster ImageView; null means no
        // poster is shown.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return (ImageView) ((ViewGroup) root).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void showsTheImageOverTheLockScreenAndHides() throws Exception {
        console.handle(new JSONObject("{\"device\":{\"overlay\":true}}"));
        assertEquals(true, call("checkOverlayPermission").get("resolve"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
        assertTrue(call("showPoster", url, true).has("resolve"));
        ImageView poster = poster();
        // The image loads asynchronously, so the test polls up to 400 times at 10 ms until a
        // BitmapDrawable is set.
        for (int i = 0; i < 400 && !(poster.getDrawable() instanceof BitmapDrawable); i++) console.idle(10);
        // Pixel (4,4) lies inside the 8x8 image and must be red.
        assertEquals(Color.RED, ((BitmapDrawable) poster.getDrawable()).getBitmap().getPixel(4, 4));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) poster.getRootView().getLayoutParams();
        // The overlay must carry FLAG_SHOW_WHEN_LOCKED so it appears over the lock screen.
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        call("setPosterSizePercent", 40.0);
        // The new width must be half of lp.width, the width read before the resize, within 1
        // pixel.
        assertEquals(lp.width * 4 / 8, ((WindowManager.LayoutParams) poster().getRootView().getLayoutParams()).width, 1);
        call("hidePoster");
        // After hidePoster no overlay root remains.
        assertEquals(null, poster());
    }

    @Test
    public void aDragOnALockedPosterKeepsItAndATapHidesIt() throws Exception {
        console.handle(new JSONObject("{\"device\":{\"overlay\":true}}"));
        call("showPoster", url("/cover.png"), false);
        // When locked, a drag keeps the poster and a tap hides it.
        call("setPosterLocked", true);
        View window = poster().getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A move of 100 px to the right between down and up makes this a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 100, 0));
        // Idling lets any posted hide run before the check.
        console.idle(100);
        assertTrue(poster() != null);
        // Down and up at the same point form a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 100, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, 100, 0));
        console.idle(100);
        assertEquals(null, poster());
    }

    @Test
    public void anEarlierImageFinishingLastDoesNotReplaceTheNewerOne() throws Exception {
        Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch release = new CountDownLatch(1), sent = new CountDownLatch(1);
        // Each request to /slow.png replies on its own thread, which blocks on release, so the
        // server stays free to serve /cover.png in the meantime.
        server.createContext("/slow.png", exchange -> new Thread(() -> {
            try {
                release.await();
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            } catch (Exception ignored) {
            }
            exchange.close();
            // sent signals that the slow reply has been written and closed.
            sent.countDown();
        }).start());
        console.handle(new JSONObject("{\"device\":{\"overlay\":true}}"));
        // The blue image is requested first and the red cover second, so the cover finishes
        // loading first.
        call("showPoster", url("/slow.png"), false);
        call("updatePosterImage", url("/cover.png"));
        ImageView poster = poster();
        // Wait until the red cover is shown before letting the blue image through.
        for (int i = 0; i < 400 && !(poster.getDrawable() instanceof BitmapDrawable); i++) console.idle(10);
        release.countDown();
        sent.await();
        // About a second of idling lets the late blue image arrive and be handled before checking
        // that red remains.
        for (int i = 0; i < 100; i++) console.idle(10);
        assertEquals(Color.RED, ((BitmapDrawable) poster.getDrawable()).getBitmap().getPixel(4, 4));
    }

    @Test
    public void refusesWithoutPermissionOrUrl() throws Exception {
        // Without the permission the check resolves false and showPoster rejects even with a URL.
        assertEquals(false, call("checkOverlayPermission").get("resolve"));
        assertTrue(call("showPoster", "http://127.0.0.1/x.png", false).has("reject"));
        console.handle(new JSONObject("{\"device\":{\"overlay\":true}}"));
        // With the permission granted, an empty URL is still rejected and no overlay is created.
        assertTrue(call("showPoster", "", false).has("reject"));
        assertFalse(poster() != null);
    }
}
