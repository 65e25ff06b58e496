package tv.norvovan.box.mobile.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import host.Console;
import host.DlnaRenderer;

/** Runs inside a network namespace where only lo exists (./test), with the stand-in renderer. */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastModuleTest {
    /**
     * TemporaryFolder removes song.flac after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Console console = new Console();
    private DlnaRenderer renderer;
    /**
     * Seeded with 7 in setUp, so the content repeats from run to run; its length is the 300000
     * expected in Content-Range and Content-Length.
     */
    private final byte[] song = new byte[300_000];
    private File songFile;

    @Before
    public void setUp() throws Exception {
        // SSDP must not reach a real network: ./test runs the suite in a namespace of its own.
        assertTrue("run through ./test (a network namespace with only lo)", Collections.list(
                NetworkInterface.getNetworkInterfaces()).stream().flatMap(NetworkInterface::inetAddresses)
                .allMatch(InetAddress::isLoopbackAddress));
        // The renderer is announced under the friendly name 客厅电视, which the search test expects;
        // the lambda ignores every line passed to it.
        renderer = new DlnaRenderer("客厅电视", line -> { }).start();
        new Random(7).nextBytes(song);
        songFile = tmp.newFile("song.flac");
        Files.write(songFile.toPath(), song);
        console.start();
    }

    @After
    public void tearDown() throws Exception {
        // stopCast is sent even when the test already stopped the cast, since a second stop is
        // shown to resolve true and send nothing.
        console.call("DlnaCastModule.stopCast", new JSONArray());
        renderer.stop();
    }

    @Test
    public void searchListsTheRendererByItsFriendlyName() throws Exception {
        JSONArray devices = console.call("DlnaCastModule.searchDevices", new JSONArray()).getJSONArray("resolve");
        assertEquals(1, devices.length());
        assertEquals("客厅电视", devices.getJSONObject(0).getString("name"));
        // The controlUrl is expected beside the description document, at /AVTransport/control on
        // the same host and port as renderer.location().
        assertEquals(renderer.location().replace("/description.xml", "/AVTransport/control"),
                devices.getJSONObject(0).getString("controlUrl"));
    }

    @Test
    public void castPlaysTheFileThroughTheRelayAndShowsTheDevice() throws Exception {
        String url = cast(songFile.getPath());
        // The renderer is given a relay URL on loopback port 15894, not the file path.
        assertTrue(url, url.startsWith("http://127.0.0.1:15894/stream?file="));
        // Exactly two actions, in this order: the URI is set before Play.
        assertEquals(Arrays.asList("SetAVTransportURI", "Play"), renderer.actions());
        assertEquals(url, renderer.uri());
        // The metadata must carry the title passed to cast, 歌, and a res element whose
        // protocolInfo names audio/flac for this .flac file, with the relay URL as its text.
        assertTrue(renderer.metadata(), renderer.metadata().contains("<dc:title>歌</dc:title>")
                && renderer.metadata().contains("protocolInfo=\"http-get:*:audio/flac:*\">" + url + "</res>"));
        // The renderer fetches after Play on its own, so the test polls before comparing all
        // 300000 bytes.
        waitFor(() -> renderer.fetched() != null);
        assertArrayEquals(song, renderer.fetched());
        assertTrue(CastRelayService.sRunning);
        // Casting shows exactly one notification, naming the device.
        JSONArray shown = console.notifications();
        assertEquals(1, shown.length());
        assertEquals("投屏到 客厅电视", shown.getJSONObject(0).getString("text"));
    }

    @Test
    public void relayAnswersRangeAndHeadAndForwardsLoopbackUrls() throws Exception {
        String url = cast("file://" + songFile.getPath());
        waitFor(() -> renderer.fetched() != null);
        HttpURLConnection range = (HttpURLConnection) new URL(url).openConnection();
        // Bytes 1000-1999 inclusive are 1000 bytes, so the reply must be 206, with Content-Range
        // over the total of 300000 and the body equal to copyOfRange(song, 1000, 2000).
        range.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 1000-1999/300000", range.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(song, 1000, 2000), readAll(range));
        HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
        // HEAD must report the full length and advertise byte ranges.
        head.setRequestMethod("HEAD");
        assertEquals(200, head.getResponseCode());
        assertEquals("300000", head.getHeaderField("Content-Length"));
        assertEquals("bytes", head.getHeaderField("Accept-Ranges"));

        // A stream on this device's loopback (here the renderer's own description) goes through the relay.
        String relayed = cast(renderer.location());
        assertTrue(relayed, relayed.startsWith("http://127.0.0.1:15894/stream?file="));
        waitFor(() -> renderer.fetched() != null);
        // The bytes the renderer got through the relay must equal a direct read of the same
        // loopback URL.
        assertArrayEquals(readAll((HttpURLConnection) new URL(renderer.location()).openConnection()), renderer.fetched());
    }

    @Test
    public void stopSendsStopClosesTheRelayAndStopsTheService() throws Exception {
        String url = cast(songFile.getPath());
        // stopCast resolves true; assertStopped then checks the renderer's last action, the
        // service flag, the notification list and the relay socket.
        assertEquals(true, console.call("DlnaCastModule.stopCast", new JSONArray()).get("resolve"));
        assertStopped(url);
        // Nothing cast: stopping again sends nothing.
        assertEquals(true, console.call("DlnaCastModule.stopCast", new JSONArray()).get("resolve"));
        // SetAVTransportURI, Play and one Stop make 3; a Stop sent by the second stopCast would
        // make 4.
        assertEquals(3, renderer.actions().size());
    }

    @Test
    public void notificationStopActionStopsTheCast() throws Exception {
        String url = cast(songFile.getPath());
        // press triggers the notification action by its label and returns that label under
        // pressed.
        assertEquals("停止投屏", console.press("停止投屏").getString("pressed"));
        // The action stops the cast asynchronously, so the test waits for Stop before the full
        // check.
        waitFor(() -> renderer.actions().contains("Stop"));
        assertStopped(url);
    }

    /** Searches, casts media to the renderer found and returns the URL it was given. */
    private String cast(String media) throws Exception {
        // Always takes the first device; with only lo and one renderer there is exactly one.
        JSONObject device = console.call("DlnaCastModule.searchDevices", new JSONArray())
                .getJSONArray("resolve").getJSONObject(0);
        JSONObject reply = console.call("DlnaCastModule.cast", new JSONArray().put(device).put(media).put("歌"));
        // The whole reply is the failure message, so a reject reason shows if cast fails.
        assertTrue(reply.toString(), reply.has("resolve"));
        return reply.getString("resolve");
    }

    private void assertStopped(String url) throws Exception {
        List<String> actions = renderer.actions();
        assertEquals("Stop", actions.get(actions.size() - 1));
        assertFalse(CastRelayService.sRunning);
        assertEquals(0, console.notifications().length());
        // Refused, or (while the closed socket's accept is finishing) closed without a reply.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Bounds the wait at 10 seconds; only a SocketException, such as a refused or reset
        // connection, counts as closed, and getting any response code fails the test.
        c.setReadTimeout(10000);
        try {
            c.getResponseCode();
            throw new AssertionError("relay still open");
        } catch (SocketException expected) {
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Polls up to 500 times, idling the console 20 ms each, about 10 seconds in all, then
        // asserts once more so a condition still false fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) console.idle(20);
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] readAll(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            // readAllBytes reads to the end of the stream, and try-with-resources closes it
            // afterwards.
            return in.readAllBytes();
        }
    }
}
