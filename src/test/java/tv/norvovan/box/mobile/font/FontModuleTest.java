/*
 * Checks FontModule through Console: validating a TrueType file, registering it so the React
 * Native font manager returns a typeface for it, listing and unregistering it, and refusing
 * missing or non-font files. The valid font is copied from the host's DejaVu Sans at a fixed path,
 * so that file must exist where the tests run.
 */
package tv.norvovan.box.mobile.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Typeface;

import com.facebook.react.views.text.ReactFontManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import host.Console;

@RunWith(RobolectricTestRunner.class)
public class FontModuleTest {

    @Test
    public void registersListsValidatesAndUnregisters() throws Exception {
        Console console = new Console();
        console.start();
        // With the upper-case .TTF extension, the family taken from the file name must still come
        // out as MyFont without the extension.
        File font = new File(console.activity().getFilesDir(), "MyFont.TTF");
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), font.toPath());

        assertEquals(true, call(console, "isValidFont", font.getPath()).get("resolve"));
        // an empty family is taken from the file name
        assertEquals("MyFont", call(console, "registerFont", font.getPath(), "").get("resolve"));
        // Registration must reach ReactFontManager, which then returns a Typeface for the family.
        assertNotNull(ReactFontManager.getInstance().getTypeface("MyFont", Typeface.NORMAL));
        // The list resolves as a JSON array, and toString gives its compact form.
        assertEquals("[\"MyFont\"]", call(console, "getRegisteredFonts").get("resolve").toString());
        // unregisterFont resolves null, and the family then disappears from the list.
        assertEquals(true, call(console, "unregisterFont", "MyFont").isNull("resolve"));
        assertEquals("[]", call(console, "getRegisteredFonts").get("resolve").toString());
    }

    @Test
    public void missingOrForeignFilesAreRefused() throws Exception {
        Console console = new Console();
        console.start();
        String missing = new File(console.activity().getFilesDir(), "none.ttf").getPath();
        // A missing file is rejected with code FONT_FILE_NOT_FOUND, while isValidFont resolves
        // false for it rather than rejecting.
        assertEquals("FONT_FILE_NOT_FOUND",
                call(console, "registerFont", missing, "X").getJSONObject("reject").get("code"));
        assertEquals(false, call(console, "isValidFont", missing).get("resolve"));
        File text = new File(console.activity().getFilesDir(), "font.txt");
        Files.write(text.toPath(), new byte[] {1, 2, 3});
        // Three bytes that do not form a font also give false.
        assertEquals(false, call(console, "isValidFont", text.getPath()).get("resolve"));
    }

    private static JSONObject call(Console console, String method, Object... args) throws Exception {
        return console.call("FontModule." + method, new JSONArray(args));
    }
}
