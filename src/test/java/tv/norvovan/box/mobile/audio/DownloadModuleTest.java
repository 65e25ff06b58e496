/*
 * Runs DownloadModule and DownloadService against a local HttpServer that serves bodies from the
 * files map. Each test checks the bytes saved under a temporary download root, the Range headers
 * the client sent and the downloadProgress events it emitted. setUp starts the server on a free
 * port, hooks the event listener, starts the console with storage on and points the module at the
 * temporary folder; tearDown stops the server. serve refuses, cuts off or resumes a file depending
 * on the path prefix, so each test chooses the server's behaviour by URL alone.
 */
package tv.norvovan.box.mobile.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.ReactContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import host.Console;
import tv.norvovan.box.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadModuleTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Bodies keyed by path without the auth/, nohead/ or cut/ prefix; tests fill this before
     * calling the module and may remove entries mid-test.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Each ranged request is stored as "path Range" in arrival order, so tests can assert exactly
     * which resumes happened.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Paths already cut off once; any later request for the same path is served whole.
     */
    private final Set<String> cut = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Console console;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ReactContext.setEventListener((name, data) -> {
            if (name.equals("downloadProgress")) events.add((JSONObject) data);
        });
        console = new Console();
        console.start();
        console.handle(new JSONObject("{\"device\":{\"storage\":true}}"));
        // Every saved path in these tests lies under this temporary root.
        console.call("DownloadModule.setDownloadRoot", new JSONArray().put(tmp.getRoot().getPath()));
    }

    @After
    public void tearDown() {
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * GET and HEAD of the files, with Range; a path under auth/ needs the header X-Token: secret,
     * HEAD of a path under nohead/ is refused, and a path under cut/ breaks off after 2000 bytes
     * the first time.
     */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) ranges.add(path + " " + range);
        // The prefix only selects behaviour, so auth/audio.mp3 and audio.mp3 serve the same body.
        byte[] body = files.get(path.replaceFirst("^(auth|nohead|cut)/", ""));
        // Checks apply in order: a missing body gives 404, auth/ without the token gives 403, and
        // HEAD on nohead/ gives 405.
        int code = body == null ? 404
                : path.startsWith("auth/") && !"secret".equals(ex.getRequestHeaders().getFirst("X-Token")) ? 403
                : path.startsWith("nohead/") && ex.getRequestMethod().equals("HEAD") ? 405 : 200;
        // Only the start of the range is used: "bytes=2000-" gives 2000, and with no Range the
        // body is served from 0.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (code == 200 && from >= body.length && range != null) {
            code = 416;
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
        }
        if (code != 200) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        // cut.add is true only on the first request for the path. That request gets a 200 with
        // length 0, which makes HttpServer use chunked encoding, then 2000 bytes, then an
        // exception before the body is finished.
        if (path.startsWith("cut/") && cut.add(path)) {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body, 0, 2000);
            ex.getResponseBody().flush();
            throw new IOException("cut off");
        }
        // Ranged replies become 206 and state the served span, e.g. bytes 2000-4999/5000.
        if (range != null) {
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            // HEAD sends no body, so Content-Length is set by hand and -1 is passed as the length.
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length - from));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        }
        ex.close();
    }

    /**
     * Arguments go as a JSON array; getJSONObject throws if the call did not resolve with an
     * object.
     */
    private JSONObject resolve(String method, Object... args) throws Exception {
        JSONObject reply = console.call("DownloadModule." + method, new JSONArray(Arrays.asList(args)));
        return reply.getJSONObject("resolve");
    }

    /**
     * The seed makes content repeatable, and distinct seeds keep the files told apart.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static String text(File f) throws IOException {
        return new String(read(f), StandardCharsets.UTF_8);
    }

    @Test
    public void plainFileDownloadsThroughTheService() throws Exception {
        files.put("song.bin", bytes(5000, 1));
        JSONObject r = resolve("downloadWithManager", base + "song.bin", "歌单", "song.bin", "t1", null);

        File saved = new File(tmp.getRoot(), "视频/歌单/song.bin");
        assertTrue(r.getBoolean("success"));
        assertEquals(saved.getPath(), r.getString("path"));
        assertEquals(5000, r.getInt("size"));
        assertArrayEquals(files.get("song.bin"), read(saved));
    }

    @Test
    public void partialFileResumesWhenHeadIsRefused() throws Exception {
        byte[] data = bytes(5000, 11);
        files.put("song.bin", data);
        File saved = new File(tmp.getRoot(), "视频/歌单/song.bin");
        saved.getParentFile().mkdirs();
        // The first 2000 bytes are already on disk and HEAD under nohead/ draws a 405, yet the
        // download must resume from 2000.
        Files.write(saved.toPath(), Arrays.copyOf(data, 2000));
        JSONObject r = resolve("downloadWithManager", base + "nohead/song.bin", "歌单", "song.bin", "t7", null);
        assertEquals(5000, r.getInt("size"));
        assertArrayEquals(data, read(saved));

        // once whole, the server's 416 to the resume says so
        r = resolve("downloadWithManager", base + "nohead/song.bin", "歌单", "song.bin", "t8", null);
        assertTrue(r.getBoolean("success"));
        // Exactly two ranged requests: the resume from 2000, and the probe at 5000 that draws the
        // 416, with no full re-download.
        assertEquals(Arrays.asList("nohead/song.bin bytes=2000-", "nohead/song.bin bytes=5000-"), ranges);
    }

    @Test
    public void suppliedPlaylistKeepsBrokenAndSameNamedSegmentsApart() throws Exception {
        files.put("s0.ts", bytes(5000, 12));
        files.put("a/seg.ts", bytes(3000, 13));
        files.put("b/seg.ts", bytes(4000, 14));
        // The playlist text is supplied, so list.m3u8 is never served; its segment URIs resolve
        // against the list URL.
        String m3u8 = "#EXTM3U\n#EXTINF:4,\ncut/s0.ts\n#EXTINF:4,\na/seg.ts\n#EXTINF:4,\nb/seg.ts\n#EXT-X-ENDLIST\n";
        JSONObject r = resolve("downloadWithManager", base + "list.m3u8", "剧集", "ep.m3u8", "t9", m3u8);

        // The folder is named after the file name without .m3u8.
        File dir = new File(tmp.getRoot(), "视频/剧集/ep");
        assertFalse(r.getBoolean("partial"));
        assertEquals(3, r.getInt("fileCount"));
        // cut/s0.ts breaks off after 2000 bytes at first, so a whole .part file shows that the
        // segment was fetched again.
        assertArrayEquals(files.get("s0.ts"), read(new File(dir, "s0.ts.part")));
        assertArrayEquals(files.get("a/seg.ts"), read(new File(dir, "seg.ts.part")));
        // Both segments are named seg.ts; the second becomes 2_seg.ts.part so it doesn't overwrite
        // the first, and the playlist is rewritten to these local names.
        assertArrayEquals(files.get("b/seg.ts"), read(new File(dir, "2_seg.ts.part")));
        assertEquals("#EXTM3U\n#EXTINF:4,\ns0.ts.part\n#EXTINF:4,\nseg.ts.part\n#EXTINF:4,\n2_seg.ts.part\n"
                + "#EXT-X-ENDLIST\n", text(new File(dir, "ep.m3u8")));
    }

    @Test
    public void hlsMasterPlaylistSavesEverySegmentAndLocalPlaylists() throws Exception {
        // The master names hls/v.m3u8, and that playlist's init map and segments resolve against
        // hls/.
        files.put("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000\nhls/v.m3u8\n".getBytes(StandardCharsets.UTF_8));
        files.put("hls/v.m3u8", ("#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\nseg0.m4s\n#EXTINF:4,\nseg1.m4s\n"
                + "#EXTINF:4,\nseg2.m4s\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        files.put("hls/init.mp4", bytes(1600, 2));
        for (int i = 0; i < 3; i++) files.put("hls/seg" + i + ".m4s", bytes(2000 + i, 3 + i));

        JSONObject r = resolve("downloadWithManager", base + "master.m3u8", "剧集", "ep1.m3u8", "t2", null);

        File dir = new File(tmp.getRoot(), "视频/剧集/ep1");
        assertTrue(r.getBoolean("success"));
        assertFalse(r.getBoolean("partial"));
        assertEquals(3, r.getInt("fileCount"));
        // Three media segments; the init map is saved too but not counted.
        assertEquals(3, r.getInt("expectedCount"));
        assertEquals(new File(dir, "ep1.m3u8").getPath(), r.getString("path"));
        assertArrayEquals(files.get("hls/init.mp4"), read(new File(dir, "init.mp4.part")));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(files.get("hls/seg" + i + ".m4s"), read(new File(dir, "seg" + i + ".m4s.part")));
        }
        // Both playlists are saved flat in the folder, with their URIs rewritten to local names.
        assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000\nv.m3u8\n", text(new File(dir, "ep1.m3u8")));
        assertEquals("#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4.part\"\n#EXTINF:4,\nseg0.m4s.part\n#EXTINF:4,\n"
                + "seg1.m4s.part\n#EXTINF:4,\nseg2.m4s.part\n#EXT-X-ENDLIST\n", text(new File(dir, "v.m3u8")));
        // The last progress event must report task t2 at 100 percent with status success.
        JSONObject last = events.get(events.size() - 1);
        assertEquals("t2", last.getString("taskId"));
        assertEquals(100, last.getInt("percent"));
        assertEquals("success", last.getString("status"));

        // The init segment is no media segment: with one segment missing the download is partial.
        files.remove("hls/seg1.m4s");
        // ep2 is a fresh folder; with seg1 gone, only 2 of the 3 segments arrive and the result is
        // partial.
        r = resolve("downloadWithManager", base + "master.m3u8", "剧集", "ep2.m3u8", "t6", null);
        assertTrue(r.getBoolean("partial"));
        assertEquals(2, r.getInt("fileCount"));
    }

    @Test
    public void downloadAudioSendsTheCallersHeaders() throws Exception {
        files.put("audio.mp3", bytes(3000, 7));
        // The arguments are URL, target path, request headers, task id and a last string; of the
        // path, only the parent folder name is kept, under 音乐 in the download root.
        JSONObject r = resolve("downloadAudio", base + "auth/audio.mp3", "/x/专辑/audio.mp3",
                new JSONObject().put("X-Token", "secret"), "t3", "");

        File saved = new File(tmp.getRoot(), "音乐/专辑/audio.mp3");
        assertTrue(r.getBoolean("success"));
        assertEquals(saved.getPath(), r.getString("path"));
        assertArrayEquals(files.get("audio.mp3"), read(saved));

        r = resolve("downloadAudio", base + "auth/audio.mp3", "/x/专辑/b.mp3", new JSONObject(), "t4", "");
        // Without the token the server answers 403, and the resolved object holds only success
        // false and the status text.
        assertEquals("{\"success\":false,\"error\":\"HTTP 403\"}", r.toString());
    }

    @Test
    public void missingFileResolvesAnError() throws Exception {
        // A 404 still resolves, with success false and a non-empty error.
        JSONObject r = resolve("downloadWithManager", base + "missing.bin", "歌单", "missing.bin", "t5", null);
        assertFalse(r.getBoolean("success"));
        assertTrue(r.getString("error").length() > 0);
        assertEquals(false, console.call("DownloadModule.is1DMInstalled", new JSONArray()).get("resolve"));
    }

    @Test
    public void serviceResumesTheQueueAndStops() throws Exception {
        // a task queued with no list name (stored without the key), cut off after 2000 bytes
        byte[] data = bytes(5000, 9);
        files.put("song.bin", data);
        // With no list name the file is saved under 视频/video.
        File saved = new File(tmp.getRoot(), "视频/video/song.bin");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), Arrays.copyOf(data, 2000));
        // The service reads pending tasks from download_queue.json in the app's files dir; this
        // entry has no listName and an empty m3u8Content.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download_queue.json");
        byte[] entry = ("[{\"url\":\"" + base + "song.bin\",\"fileName\":\"song.bin\",\"taskId\":\"r1\","
                + "\"m3u8Content\":\"\",\"ts\":" + System.currentTimeMillis() + "}]").getBytes(StandardCharsets.UTF_8);
        Files.write(queue.toPath(), entry);

        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        DownloadService service = controller.get();
        // Creating the service posts a foreground notification with the launcher icon.
        assertEquals(R.mipmap.ic_launcher, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        awaitStop(service);
        assertArrayEquals(data, read(saved));
        // The queued task resumes from the 2000 bytes already saved, and the queue is emptied once
        // it is done.
        assertEquals(Arrays.asList("song.bin bytes=2000-"), ranges);
        assertEquals("[]", text(queue));
        controller.destroy();
        // Destroying the service clears its static instance.
        assertNull(DownloadService.sInstance);

        // with no module built, the entry is dropped all the same and the service stops
        DownloadModule.sInstance = null;
        Files.write(queue.toPath(), entry);
        // A new service reads the same entry again.
        service = Robolectric.buildService(DownloadService.class).create().get();
        awaitStop(service);
        assertEquals("[]", text(queue));
    }

    private void awaitStop(DownloadService service) {
        // The service gets up to 20 seconds to stop itself, with the console idled between polls;
        // the final assert fails the test on timeout instead of letting it hang.
        long end = System.currentTimeMillis() + 20_000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) console.idle(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
