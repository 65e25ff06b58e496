/*
 * Builds short DSD streams in memory, writes them as DSF or DSDIFF files or serves them through
 * content URIs, and sends them to DsdToPcmModule through the Console bridge to check the WAV that
 * comes back. modulate turns a sine into one-bit samples, pack folds them into bytes in the bit
 * order each format uses, and dsf or dff wraps them in that format's headers. assertSineWav fits a
 * sine to the decoded PCM and bounds what is left over. Bridge replies are read as JSON objects
 * holding either a resolve or a reject entry.
 */
package tv.norvovan.box.mobile.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.reactnativenavigation.NavigationApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import host.Console;

/**
 * DSF and DSDIFF files of a DSD-modulated sine, written here, converted through the bridge. The
 * module's extension checks accept only paths without an extension, so the files have none.
 */
@RunWith(RobolectricTestRunner.class)
public class DsdToPcmModuleTest {
    /**
     * DSD64, 64 times 44100, so 16 DSD samples go into each 176400 Hz frame the file conversions
     * produce, and 64 into each 44.1 kHz frame of the content path.
     */
    private static final int DSD_RATE = 2822400;
    private static final int SAMPLES = 16384;           // DSD samples per channel
    private static final double FREQ = 5512.5;          // 32 PCM samples a period at 176400 Hz

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Console console;

    /**
     * Each test gets a Console of its own, started before any bridge call.
     */
    @Before
    public void start() {
        console = new Console();
        console.start();
    }

    @Test
    public void dsfConvertsToTheSineAndIsThenCached() throws Exception {
        File dsf = write("sine_dsf", dsf());
        JSONObject res = call("convertDsfToWav", dsf).getJSONObject("resolve");
        assertSineWav(Files.readAllBytes(new File(res.getString("path")).toPath()));

        // Asking about the same source after converting it must report the path of the WAV just
        // written.
        JSONObject cache = call("checkDsdCache", dsf).getJSONObject("resolve");
        assertTrue(cache.getBoolean("cached"));
        assertEquals(res.getString("path"), cache.getString("path"));
    }

    @Test
    public void dsdiffConvertsToTheSine() throws Exception {
        JSONObject res = call("convertDsdiffToWav", write("sine_dff", dff())).getJSONObject("resolve");
        assertSineWav(Files.readAllBytes(new File(res.getString("path")).toPath()));
    }

    @Test
    public void pipeStreamServesTheWavThroughTheContentResolver() throws Exception {
        // The resolved URI must fall under the module's pipe authority, and the WAV is read back
        // through the content resolver as a player would read it.
        JSONObject res = call("createDsdPipeStream", write("sine", dsf())).getJSONObject("resolve");
        assertTrue(res.getString("uri").startsWith("content://tv.norvovan.box.mobile.dsdpipe/"));

        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try (InputStream in = console.activity().getContentResolver().openInputStream(Uri.parse(res.getString("uri")))) {
            byte[] buf = new byte[8192];
            long end = System.currentTimeMillis() + 20_000;
            // read until the size the header gives (EOF only means the decoder is not that far yet)
            while ((wav.size() < 44 || wav.size() < 44 + le(wav.toByteArray(), 40)) && System.currentTimeMillis() < end) {
                int n = in.read(buf);
                // A read of 0 or -1 is not taken as the end; the loop waits 10 ms and tries again.
                if (n > 0) wav.write(buf, 0, n); else Thread.sleep(10);
            }
        }
        assertSineWav(wav.toByteArray());
    }

    @Test
    public void fileThatIsNotDsdIsRejectedAndNothingIsCached() throws Exception {
        // 200 bytes of 'x' carry neither format's magic, so both converters must reject with
        // EFORMAT and the cache must still report nothing for the path.
        byte[] text = new byte[200];
        java.util.Arrays.fill(text, (byte) 'x');
        File notDsd = write("notdsd", text);
        assertEquals("EFORMAT", call("convertDsfToWav", notDsd).getJSONObject("reject").getString("code"));
        assertEquals("EFORMAT", call("convertDsdiffToWav", notDsd).getJSONObject("reject").getString("code"));
        assertEquals(false, call("checkDsdCache", notDsd).getJSONObject("resolve").getBoolean("cached"));
    }

    @Test
    public void sameNameInAnotherFolderIsConvertedOnItsOwn() throws Exception {
        // Two files both named sine in sibling folders, one DSF and one DSDIFF; a second reply
        // that is not cached and has its own path shows the cache tells them apart by more than
        // the name.
        File a = new File(tmp.newFolder("a"), "sine"), b = new File(tmp.newFolder("b"), "sine");
        Files.write(a.toPath(), dsf());
        Files.write(b.toPath(), dff());
        JSONObject first = call("convertDsfToWav", a).getJSONObject("resolve");
        JSONObject second = call("convertDsdiffToWav", b).getJSONObject("resolve");
        assertFalse(second.getBoolean("cached"));
        assertNotEquals(first.getString("path"), second.getString("path"));
    }

    /** Through a content URI the Java decoder runs (44.1 kHz, 16-bit): a kilobyte a read reads as the whole. */
    @Test
    public void contentStreamOfShortReadsConvertsAsTheWholeOne() throws Exception {
        byte[] dsf = dsf();
        // whole hands over all bytes as one stream; trickle wraps the same bytes so no read
        // returns more than 1000, making the decoder gather headers and blocks across reads.
        Uri whole = Uri.parse("content://dsd.test/1"), trickle = Uri.parse("content://dsd.test/2");
        shadowOf(console.activity().getContentResolver()).registerInputStreamSupplier(whole, () -> new ByteArrayInputStream(dsf));
        shadowOf(console.activity().getContentResolver()).registerInputStreamSupplier(trickle,
                () -> new FilterInputStream(new ByteArrayInputStream(dsf)) {
                    @Override public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1000));
                    }
                });
        byte[] expected = convertedFrom(whole);
        // 16384 DSD samples at 64 per frame give 256 frames of 16-bit stereo, 256 * 4 = 1024
        // bytes, which is SAMPLES / 16.
        assertEquals(44 + SAMPLES / 16, expected.length);
        assertArrayEquals(expected, convertedFrom(trickle));
    }

    /** A request while the file is being converted gets the whole file, not the part written so far. */
    @Test
    public void requestDuringAConversionGetsTheWholeFile() throws Exception {
        byte[] dsf = dsf();
        // reached opens when the first stream stalls; release lets it go on.
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        // opened counts the openings so only the first stream stalls and every later one gets the
        // plain bytes.
        AtomicInteger opened = new AtomicInteger();
        Uri uri = Uri.parse("content://dsd.test/3");
        // the first stream holds after the headers until released
        shadowOf(console.activity().getContentResolver()).registerInputStreamSupplier(uri, () -> opened.getAndIncrement() > 0
                ? new ByteArrayInputStream(dsf) : new FilterInputStream(new ByteArrayInputStream(dsf)) {
                    int pos;
                    @Override public int read(byte[] b, int off, int len) throws IOException {
                        // 92 is 28 + 52 + 12, the DSD, fmt and data chunk headers; the stall
                        // happens only when a read starts exactly there.
                        if (pos == 92) {
                            reached.countDown();
                            try { release.await(); } catch (InterruptedException e) { throw new IOException(e); }
                        }
                        int n = super.read(b, off, len);
                        pos += Math.max(n, 0);
                        return n;
                    }
                });
        ((NavigationApplication) console.activity().getApplication()).getReactNativeHost().getReactInstanceManager()
                .call("DsdToPcmModule", "convertDsfToWav", new JSONArray().put(uri.toString()), (kind, value) -> { });
        // Waits until that conversion is stuck right after the headers.
        assertTrue(reached.await(20, TimeUnit.SECONDS));
        // Release comes 2 s later from another thread, so the request below is issued while the
        // first conversion still holds and must wait for it instead of handing back the partial
        // file.
        Executors.newSingleThreadScheduledExecutor().schedule(release::countDown, 2, TimeUnit.SECONDS);
        assertEquals(44 + SAMPLES / 16, convertedFrom(uri).length);
    }

    private byte[] convertedFrom(Uri uri) throws Exception {
        // The content URI string goes in as the argument; the resolved path names the WAV written.
        JSONObject res = console.call("DsdToPcmModule.convertDsfToWav", new JSONArray().put(uri.toString()));
        return Files.readAllBytes(new File(res.getJSONObject("resolve").getString("path")).toPath());
    }

    private JSONObject call(String method, File file) throws Exception {
        // The absolute path is the module's single argument.
        return console.call("DsdToPcmModule." + method, new JSONArray().put(file.getAbsolutePath()));
    }

    private File write(String name, byte[] data) throws Exception {
        // Files land in the rule's folder, which JUnit removes after each test.
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** 24-bit stereo at 176400 Hz, SAMPLES / 8 frames; left the sine at 0.5, right its negative. */
    private static void assertSineWav(byte[] wav) {
        // WAV fields are little-endian; h reads them at absolute offsets of the 44-byte header.
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Tags at 0, 8 to 15 and 36: RIFF, WAVE, fmt and data.
        assertEquals("RIFFWAVEfmt data", new String(wav, 0, 4) + new String(wav, 8, 8) + new String(wav, 36, 4));
        // Format 1 is integer PCM, followed by the checks for channels, sample rate and bits per
        // sample.
        assertEquals(1, h.getShort(20));
        assertEquals(2, h.getShort(22));
        assertEquals(176400, h.getInt(24));
        assertEquals(24, h.getShort(34));
        // 16384 DSD samples / 16 = 1024 frames; each frame is 2 * 3 = 6 bytes, so the data is 6144
        // bytes.
        int frames = SAMPLES / 8 / 2;
        assertEquals(frames * 6, h.getInt(40));
        assertEquals(44 + frames * 6, wav.length);
        // least-squares fit of the sine over the middle half, then what it leaves
        double[][] fit = new double[2][2];
        // Frames 256 to 767: 512 frames at 32 per period are 16 whole periods, so sine and cosine
        // are orthogonal there and 2/N times each sum is that component's coefficient.
        int lo = frames / 4, hi = 3 * frames / 4;
        for (int ch = 0; ch < 2; ch++) {
            double res = 0;
            for (int i = lo; i < hi; i++) {
                double w = 2 * Math.PI * FREQ * i / 176400;
                fit[ch][0] += sample(wav, i, ch) * Math.sin(w) * 2 / (hi - lo);
                fit[ch][1] += sample(wav, i, ch) * Math.cos(w) * 2 / (hi - lo);
            }
            for (int i = lo; i < hi; i++) {
                double w = 2 * Math.PI * FREQ * i / 176400;
                // res becomes the mean square of what the fitted sine leaves.
                res += Math.pow(sample(wav, i, ch) - fit[ch][0] * Math.sin(w) - fit[ch][1] * Math.cos(w), 2) / (hi - lo);
            }
            // Per channel, the amplitude is 0.5 within 0.05 and the RMS residual is under 0.02 of
            // full scale.
            assertEquals(0.5, Math.hypot(fit[ch][0], fit[ch][1]), 0.05);
            assertTrue("residual " + Math.sqrt(res), Math.sqrt(res) < 0.02);
        }
        // The right channel was modulated from the negated sine, so both of its coefficients must
        // have the opposite sign.
        assertEquals(-fit[0][0], fit[1][0], 0.02);
        assertEquals(-fit[0][1], fit[1][1], 0.02);
    }

    private static double sample(byte[] wav, int frame, int ch) {
        // Frames are interleaved left then right, 3 bytes each, after the 44-byte header.
        int o = 44 + (frame * 2 + ch) * 3;
        // The two low bytes are masked but the top byte is not, so its sign extends the 24-bit
        // value; dividing by 2^23 scales it to [-1, 1). E.g. bytes 00 00 C0 give -4194304 /
        // 8388608 = -0.5.
        return ((wav[o] & 0xff) | (wav[o + 1] & 0xff) << 8 | wav[o + 2] << 16) / 8388608.0;
    }

    private static int le(byte[] b, int o) {
        // wrap with offset o sets the position to o, so getInt reads bytes o to o + 3.
        return ByteBuffer.wrap(b, o, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** A second-order delta-sigma loop: one bit per DSD sample of sign * 0.5 * sin. */
    private static boolean[] modulate(int sign) {
        boolean[] bits = new boolean[SAMPLES];
        // i1 and i2 are the two integrators; y is the previous ±1 output, fed back into both.
        double i1 = 0, i2 = 0, y = 0;
        for (int n = 0; n < SAMPLES; n++) {
            double x = sign * 0.5 * Math.sin(2 * Math.PI * FREQ * n / DSD_RATE);
            i1 += x - y;
            i2 += i1 - y;
            // The quantizer takes the sign of the second integrator, and a true bit stands for +1.
            y = i2 >= 0 ? 1 : -1;
            bits[n] = y > 0;
        }
        return bits;
    }

    private static byte[] pack(boolean[] bits, boolean lsbFirst) {
        // One byte per 8 samples: 16384 samples make 2048 bytes.
        byte[] out = new byte[bits.length / 8];
        for (int n = 0; n < bits.length; n++) {
            // With lsbFirst the first sample goes in the low bit, as DSF stores it; otherwise it
            // goes in the high bit, as DSDIFF stores it.
            if (bits[n]) out[n / 8] |= 1 << (lsbFirst ? n % 8 : 7 - n % 8);
        }
        return out;
    }

    /** DSF: "DSD " and "fmt " chunks, then one 4096-byte block per channel, partly filled. */
    private static byte[] dsf() {
        int block = 4096;
        // 92 header bytes (28 DSD + 52 fmt + 12 data) and two 4096-byte channel blocks make 8284
        // bytes.
        ByteBuffer bb = ByteBuffer.allocate(92 + 2 * block).order(ByteOrder.LITTLE_ENDIAN);
        // DSD chunk: size 28, total file size and a zero metadata pointer.
        bb.put("DSD ".getBytes()).putLong(28).putLong(92 + 2 * block).putLong(0);
        // fmt chunk: version 1, format 0 (DSD raw), channel type 2 (stereo) with 2 channels, rate,
        // 1 bit per sample, samples per channel, block size per channel and a reserved zero.
        bb.put("fmt ".getBytes()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(DSD_RATE)
                .putInt(1).putLong(SAMPLES).putInt(block).putInt(0);
        bb.put("data".getBytes()).putLong(12 + 2 * block);
        // Left's 2048 bytes fill half its block; moving the position past the zero rest starts the
        // right block at 92 + 4096.
        bb.put(pack(modulate(1), true)).position(92 + block);
        bb.put(pack(modulate(-1), true));
        return bb.array();
    }

    /** DSDIFF: FRM8 form "DSD " with FVER, PROP "SND " (FS, CHNL, CMPR) and the interleaved data. */
    private static byte[] dff() {
        byte[] l = pack(modulate(1), false), r = pack(modulate(-1), false);
        // prop is the PROP body: 4 for SND, 16 for FS, 22 for CHNL and 32 for CMPR, whose odd
        // 19-byte body takes one pad byte.
        int data = l.length * 2, prop = 4 + 16 + 22 + 32;
        // 16 for the FRM8 header and form type, 16 for FVER, 12 for the PROP header, then the PROP
        // body, 12 for the DSD chunk header and 4096 data bytes: 4226 in all.
        ByteBuffer bb = ByteBuffer.allocate(16 + 16 + 12 + prop + 12 + data).order(ByteOrder.BIG_ENDIAN);
        // FRM8's size counts everything after its 12-byte id and size fields.
        bb.put("FRM8".getBytes()).putLong(bb.capacity() - 12).put("DSD ".getBytes());
        bb.put("FVER".getBytes()).putLong(4).putInt(0x01050000);
        bb.put("PROP".getBytes()).putLong(prop).put("SND ".getBytes());
        bb.put("FS  ".getBytes()).putLong(4).putInt(DSD_RATE);
        bb.put("CHNL".getBytes()).putLong(10).putShort((short) 2).put("SLFTSRGT".getBytes());
        // Compression type DSD, then a name of 14 bytes with its length in front; the final zero
        // is the pad byte.
        bb.put("CMPR".getBytes()).putLong(19).put("DSD ".getBytes()).put((byte) 14).put("not compressed".getBytes()).put((byte) 0);
        bb.put("DSD ".getBytes()).putLong(data);
        // DSDIFF interleaves one byte of left, then one byte of right.
        for (int i = 0; i < l.length; i++) bb.put(l[i]).put(r[i]);
        return bb.array();
    }
}
