/*
 * Renders the lyric views and the desktop lyric overlay through Console and checks them by colour
 * in screenshots. Views are created by handing Console a view description with id, frame and
 * props, and the overlay is driven through DesktopLyricModule calls. assertMostly counts strongly
 * red, green and blue pixels in a rectangle and requires many of the expected colour and none of
 * the other two. Pure colours are given for played, current and unplayed text so each region can
 * be told apart.
 */
package tv.norvovan.box.mobile.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.Console;

@RunWith(RobolectricTestRunner.class)
public class LyricPackageTest {
    /**
     * Opaque pure colours in ARGB; assertMostly maps each to its count slot.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    private final Console console = new Console();

    @Test
    public void playerKrcViewSplitsWordsIntoCharacterTimings() throws Exception {
        console.start();
        // "ab" over 0-200 and "cd" over 200-400: at 150, a is played, b is being sung, c and d not yet.
        console.handle(new JSONObject("{view:'PlayerKrcView',id:1,frame:[0,0,320,100],props:{"
                + "words:[{text:'ab',start:0,duration:200},{text:'cd',start:200,duration:200}],"
                + "progress:150,krcFollow:false,textSize:40,playedColor:" + RED + ",currentColor:" + GREEN
                + ",unplayedColor:" + BLUE + "}}"));
        // Each word's duration is split evenly over its characters: 200 ms over 2 characters gives
        // 100 ms each, so a spans 0-100, b 100-200, and c and d start at 200 and 300.
        assertCharacterColors(RED, GREEN, BLUE, BLUE);
    }

    @Test
    public void playerKrcViewTimesANewTextAfresh() throws Exception {
        console.start();
        // "ab" spread over 400 ms, then "abcd" over the same 400 ms: at 250, a and b are played and c is being sung.
        console.handle(new JSONObject("{view:'PlayerKrcView',id:1,frame:[0,0,320,100],props:{text:'ab',lineDuration:400,"
                + "progress:250,krcFollow:false,textSize:40,playedColor:" + RED + ",currentColor:" + GREEN
                + ",unplayedColor:" + BLUE + "}}"));
        // Only the text changes; lineDuration 400 and progress 250 stay, so each of the four
        // characters gets 100 ms.
        console.handle(new JSONObject("{view:'PlayerKrcView',id:1,props:{text:'abcd'}}"));
        assertCharacterColors(RED, RED, GREEN, BLUE);
    }

    @Test
    public void nativeLyricCanvasDrawsPlayedPartNextLineAndTranslation() throws Exception {
        console.start();
        console.handle(new JSONObject("{view:'NativeLyricCanvas',id:1,frame:[0,0,320,260],props:{"
                + "lyric:{currentLine:'aaaa',nextLine:'bbbb',translation:'tt',progress:0.5},textSize:40,"
                + "playedColor:" + RED + ",unplayedColor:" + BLUE + ",showTranslation:true,translationSize:20,"
                + "translationColor:" + GREEN + "}}"));
        // Gives the view time to draw before the screenshot.
        console.idle(300);
        Bitmap shot = screenshot();
        // Baselines: current line 90, next line 160, translation 230; the line's first half is played.
        assertMostly(RED, shot, 0, 159, 50, 100);
        assertMostly(BLUE, shot, 161, 320, 50, 100);
        // The next line is drawn wholly in the unplayed colour.
        assertMostly(BLUE, shot, 0, 320, 120, 170);
        // The translation is drawn in translationColor, here green.
        assertMostly(GREEN, shot, 0, 320, 205, 240);
        console.handle(new JSONObject("{drop:1}"));
    }

    @Test
    public void desktopLyricShowsUpdatesAndHidesItsOverlay() throws Exception {
        console.start();
        console.handle(new JSONObject("{device:{overlay:true}}"));
        // Arguments are JSON array text; setStyle takes a single style object.
        call("setStyle", "[{textSize:20,textAlign:'CENTER',playedColor:" + RED + ",unplayedColor:" + BLUE + "}]");
        // Current index 1 at progress 1000 ms; twotwo lasts 2000 ms, so it is half played.
        call("setLines", "[[{text:'one'},{text:'twotwo',duration:2000},{text:'three'}],1,1000]");
        call("show", "[]");
        console.idle(100);
        View window = overlay();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        assertTrue(window instanceof DesktopKrcView);
        // The overlay must not take focus, so the masked flags must equal FLAG_NOT_FOCUSABLE.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The window's top is at 20% of 470 px; lines are 30 px apart from 5 px below it.
        Bitmap shot = screenshot();
        // 20% of 470 is 94, plus 5 gives 99: the first line, 99-129, is already passed and fully
        // red.
        assertMostly(RED, shot, 0, 320, 99, 129);
        // The current line is red up to about x 158 and blue from 166; the columns in between are
        // left out around the half-way split.
        assertMostly(RED, shot, 0, 158, 129, 159);
        assertMostly(BLUE, shot, 166, 320, 129, 159);
        // The third line, not yet reached, is all blue.
        assertMostly(BLUE, shot, 0, 320, 159, 189);

        call("setLines", "[[{text:'one'},{text:'twotwo'},{text:'three'}],2,0]");
        console.idle(100);
        // With index 2 at progress 0, the second line is now passed and fully red.
        assertMostly(RED, screenshot(), 0, 320, 129, 159);

        call("hide", "[]");
        assertEquals(null, overlay());
    }

    @Test
    public void desktopLyricShowsTheHintOnceItsLinesAreCleared() throws Exception {
        console.start();
        console.handle(new JSONObject("{device:{overlay:true}}"));
        call("setStyle", "[{textSize:40,playedColor:" + RED + ",unplayedColor:" + BLUE + "}]");
        call("setLines", "[[{text:'one'}],0,0]");
        call("show", "[]");
        // Clearing the lines after show must switch the shown window to the hint.
        call("setLines", "[[],0,0]");
        console.idle(100);
        // The window (80 px tall from 20% of 470 px) shows the no-lyrics hint in the unplayed colour.
        assertMostly(BLUE, screenshot(), 0, 320, 94, 174);
        call("hide", "[]");
    }

    @Test
    public void desktopLyricRejectsWithoutOverlayPermission() throws Exception {
        console.start();
        JSONObject reply = console.call("DesktopLyricModule.show", new JSONArray());
        // The reject carries this exact message, and no overlay window is added.
        assertEquals("Overlay permission not granted", reply.getJSONObject("reject").getString("message"));
        console.idle(100);
        assertEquals(null, overlay());
    }

    private void call(String method, String args) throws Exception {
        JSONObject reply = console.call("DesktopLyricModule." + method, new JSONArray(args));
        // Each module call must resolve; the reply is shown if it does not.
        assertTrue(reply.toString(), reply.has("resolve"));
    }

    private static View overlay() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Returns the first root view whose window type is an application overlay, or null if
            // there is none.
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return root;
        }
        return null;
    }

    /** Each character of "abcd", drawn at size 40 from x 20, shows mostly in its expected colour. */
    private void assertCharacterColors(int... expected) throws Exception {
        Bitmap shot = screenshot();
        Paint paint = new Paint();
        paint.setTextSize(40);
        // Characters are measured one at a time at size 40 and checked within their own span, one
        // pixel in from each edge so that edge pixels of neighbouring glyphs are not counted.
        float x = 20;
        for (int i = 0; i < expected.length; i++) {
            float w = paint.measureText("abcd", i, i + 1);
            assertMostly(expected[i], shot, (int) x + 1, (int) (x + w) - 1, 0, 100);
            x += w;
        }
    }

    private Bitmap screenshot() throws Exception {
        // Console writes a PNG to the temp file, which is decoded into a Bitmap and then deleted.
        File file = File.createTempFile("shot", ".png");
        console.screenshot(file.getPath());
        byte[] png = Files.readAllBytes(file.toPath());
        file.delete();
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Pixels of the colour fill part of the area, and no pixels of the other two colours. */
    static void assertMostly(int color, Bitmap shot, int left, int right, int top, int bottom) {
        int[] counts = new int[3];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = shot.getPixel(x, y);
                // getPixel gives ARGB, and the shifts pull out red, green and blue.
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // A pixel counts only when one channel is above 180 and the other two are below
                // 90, so mixed or dark pixels fall in no class.
                if (r > 180 && g < 90 && b < 90) counts[0]++;
                if (g > 180 && r < 90 && b < 90) counts[1]++;
                if (b > 180 && r < 90 && g < 90) counts[2]++;
            }
        }
        int expected = color == RED ? 0 : color == GREEN ? 1 : 2;
        String found = "red " + counts[0] + ", green " + counts[1] + ", blue " + counts[2];
        for (int i = 0; i < 3; i++) {
            // The expected colour needs more than 20 pixels, and the other two must be entirely
            // absent.
            assertTrue(found, i == expected ? counts[i] > 20 : counts[i] == 0);
        }
    }
}
