/*
 * Checks through Console calls that CacheModule reports the combined size of the internal and
 * external cache directories, and that clearing the cache leaves files outside it in place.
 * start() writes 1000 bytes to the internal cache, 234 to the external cache and a 10-byte file to
 * the files directory, so each test sees known sizes.
 */
package tv.norvovan.box.mobile.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import host.Console;

@RunWith(RobolectricTestRunner.class)
public class CacheModuleTest {
    private Console console;
    private Context context;

    @Before
    public void start() throws Exception {
        console = new Console();
        console.start();
        context = console.activity().getApplicationContext();
        write(new File(context.getCacheDir(), "a.bin"), 1000);
        write(new File(context.getExternalCacheDir(), "b.bin"), 234);
        write(new File(context.getFilesDir(), "download_queue.json"), 10);
    }

    private static void write(File file, int bytes) throws Exception {
        // mkdirs creates the target directory when it is absent, so FileOutputStream can open the
        // file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(System.currentTimeMillis() - 1000);
    }

    private double size() throws Exception {
        // The size comes back as a JSON number under resolve, and getDouble reads it whatever
        // numeric type it was sent as.
        return console.call("CacheModule.getAppCacheSize", new JSONArray()).getDouble("resolve");
    }

    @Test
    public void sizeCountsInternalAndExternalCache() throws Exception {
        // 1000 + 234 = 1234; the 10-byte download_queue.json in the files directory must not be
        // counted, and the zero delta demands an exact match.
        assertEquals(1234, size(), 0);
    }

    @Test
    public void clearEmptiesTheCacheOnly() throws Exception {
        // clearAppCache resolves with null, which isNull detects; the size must then drop to zero
        // while the file in the files directory still exists.
        assertTrue(console.call("CacheModule.clearAppCache", new JSONArray()).isNull("resolve"));
        assertEquals(0, size(), 0);
        assertTrue(new File(context.getFilesDir(), "download_queue.json").exists());
    }
}
