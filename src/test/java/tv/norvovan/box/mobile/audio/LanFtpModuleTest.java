/*
 * Starts Apache FtpServer on a free loopback port with two logins, each with its own home folder,
 * and drives LanFtpModule through the Console bridge against it: connecting, listing, downloading
 * and streaming over the module's own HTTP server. Non-ASCII folder and file names check how paths
 * reach the server. callAtOnce fires several bridge calls without waiting, so each concurrent job
 * must still get its own answer. http speaks raw HTTP to the module's port so ranges and HEAD can
 * be checked byte for byte. The FTP server is built for each test and stopped after it, and stream
 * tests stop the module's server in finally.
 */
package tv.norvovan.box.mobile.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.reactnativenavigation.NavigationApplication;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Console;

/** LanFtpModule's jobs through the bridge, against Apache FtpServer serving a folder on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LanFtpModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FtpServer server;
    private int port;
    private Console console;
    /**
     * song, track and other hold the bytes written to the server, kept to compare with what comes
     * back.
     */
    private byte[] song;
    private byte[] track;
    private byte[] other;

    @Before
    public void start() throws Exception {
        File root = tmp.newFolder("root");
        // Non-ASCII folder and file names, so listing and download paths must survive the trip to
        // the server.
        File album = new File(root, "专辑");
        album.mkdir();
        // 300000 and 5000 bytes, the sizes that listings must report.
        song = bytes(300000);
        track = bytes(5000);
        Files.write(new File(root, "song.mp3").toPath(), song);
        Files.write(new File(album, "歌曲.flac").toPath(), track);

        // Binding port 0 finds a free port; the socket is closed again so the listener can take
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        // The home folder is this login's root, so / lists song.mp3 and the album folder.
        user.setHomeDirectory(root.getAbsolutePath());
        factory.getUserManager().save(user);
        // a second login whose home holds another song.mp3
        File otherRoot = tmp.newFolder("other");
        other = bytes(4000);
        Files.write(new File(otherRoot, "song.mp3").toPath(), other);
        BaseUser otherUser = new BaseUser();
        otherUser.setName("other");
        otherUser.setPassword("secret2");
        otherUser.setHomeDirectory(otherRoot.getAbsolutePath());
        factory.getUserManager().save(otherUser);
        // Both users are saved before the server is created from the factory.
        server = factory.createServer();
        server.start();

        console = new Console();
        console.start();
    }

    @After
    public void stop() {
        // Only the FTP server stops here; the module's stream server is stopped by the tests that
        // start it.
        server.stop();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // i * 7 % 251 repeats every 251 bytes instead of 256, so data shifted by anything but a
        // multiple of 251 no longer matches.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 % 251);
        return b;
    }

    private JSONObject call(String method, Object... args) throws Exception {
        // Arguments go over as a JSON array in the order given; the reply carries resolve or
        // reject.
        return console.call("LanFtpModule." + method, new JSONArray(Arrays.asList(args)));
    }

    /** Issues one call per argument at once, as quick taps in JavaScript do, and waits for all. */
    private JSONObject[] callAtOnce(String method, String... args) throws Exception {
        ReactInstanceManager react = ((NavigationApplication) console.activity().getApplication())
                .getReactNativeHost().getReactInstanceManager();
        JSONObject[] replies = new JSONObject[args.length];
        for (int i = 0; i < args.length; i++) {
            // A copy of i for the lambda, which needs an effectively final index to file its reply
            // in the right slot.
            int n = i;
            // Returns at once; the reply arrives later through the callback, turned by Console.obj
            // into the same resolve or reject object that console.call gives.
            react.call("LanFtpModule", method, new JSONArray().put(args[i]),
                    (kind, value) -> replies[n] = Console.obj(kind, value));
        }
        // console.idle(5) lets the bridge run between checks; a reply still missing after 60 s
        // stays null.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; console.idle(5)) {
            if (Arrays.stream(replies).allMatch(r -> r != null)) break;
        }
        return replies;
    }

    private JSONObject connect(String password) throws Exception {
        // Host, port, login and password.
        return call("connect", "127.0.0.1", port, "user", password);
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        assertEquals(true, connect("secret").get("resolve"));
        assertEquals(true, call("isConnected").get("resolve"));
        assertEquals(true, call("disconnect").get("resolve"));
        assertEquals(false, call("isConnected").get("resolve"));
    }

    @Test
    public void wrongPasswordRejects() throws Exception {
        // A refused login rejects with FTP_ERROR and leaves no connection behind.
        assertEquals("FTP_ERROR", connect("wrong").getJSONObject("reject").getString("code"));
        assertEquals(false, call("isConnected").get("resolve"));
    }

    @Test
    public void listsFilesAndFolderWithSizes() throws Exception {
        connect("secret");
        JSONArray root = call("listFiles", "/").getJSONArray("resolve");
        // Root holds one file and one folder; each entry is checked by its isDirectory flag, since
        // the order is not fixed.
        assertEquals(2, root.length());
        for (int i = 0; i < root.length(); i++) {
            JSONObject f = root.getJSONObject(i);
            if (f.getBoolean("isDirectory")) {
                assertEquals("/专辑", f.getString("path"));
            } else {
                assertEquals("/song.mp3", f.getString("path"));
                assertEquals(300000, f.getLong("size"));
                // ext is the extension without its dot.
                assertEquals("mp3", f.getString("ext"));
            }
        }
        // a path with non-ASCII names goes to the server in UTF-8
        JSONArray album = call("listFiles", "/专辑").getJSONArray("resolve");
        assertEquals(1, album.length());
        assertEquals("/专辑/歌曲.flac", album.getJSONObject(0).getString("path"));
        assertEquals(5000, album.getJSONObject(0).getLong("size"));
    }

    @Test
    public void listingsAtOnceTakeTurnsOnTheConnection() throws Exception {
        connect("secret");
        // Six listings, alternating root and album, issued together on one login.
        JSONObject[] replies = callAtOnce("listFiles", "/", "/专辑", "/", "/专辑", "/", "/专辑");
        for (int i = 0; i < replies.length; i++) {
            JSONArray files = replies[i].getJSONArray("resolve");
            // Even replies must be root's 2 entries and odd ones the album's single 5000-byte
            // file, so no answer went to another request.
            assertEquals(i % 2 == 0 ? 2 : 1, files.length());
            if (i % 2 == 1) assertEquals(5000, files.getJSONObject(0).getLong("size"));
        }
    }

    @Test
    public void downloadWritesTheSameBytesWithProgress() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Collects only lanFtpDownloadProgress events.
        ReactContext.setEventListener((name, data) -> {
            if ("lanFtpDownloadProgress".equals(name)) events.add((JSONObject) data);
        });
        connect("secret");
        File local = new File(tmp.getRoot(), "out.flac");
        // Remote path, local path, and the task id that progress events carry.
        JSONObject r = call("downloadFile", "/专辑/歌曲.flac", local.getAbsolutePath(), "t1");
        // The byte count resolves as a string, not a number.
        assertEquals("5000", r.get("resolve"));
        assertArrayEquals(track, Files.readAllBytes(local.toPath()));
        assertFalse(events.isEmpty());
        assertEquals("t1", events.get(0).getString("taskId"));
        // The first event already carries the total size of the remote file.
        assertEquals(5000, events.get(0).getLong("total"));
    }

    @Test
    public void streamServesRangeAndHead() throws Exception {
        connect("secret");
        String url = call("getStreamUrl", "/专辑/歌曲.flac").getString("resolve");
        try {
            // Keeps only the path from /stream on; http sends it to the module's port itself.
            String target = url.substring(url.indexOf("/stream"));
            // The range 100-199 is inclusive, 100 bytes.
            byte[] ranged = http("GET " + target + " HTTP/1.1\r\nRange: bytes=100-199\r\n\r\n");
            String head = head(ranged);
            assertTrue(head, head.startsWith("HTTP/1.1 206"));
            assertTrue(head, head.contains("Content-Range: bytes 100-199/5000"));
            assertArrayEquals(Arrays.copyOfRange(track, 100, 200),
                    Arrays.copyOfRange(ranged, head.length() + 4, ranged.length));

            // HEAD must answer 200 with the full length.
            String headOnly = head(http("HEAD " + target + " HTTP/1.1\r\n\r\n"));
            assertTrue(headOnly, headOnly.startsWith("HTTP/1.1 200"));
            assertTrue(headOnly, headOnly.contains("Content-Length: 5000"));
        } finally {
            assertEquals(true, call("stopServer").get("resolve"));
        }
    }

    @Test
    public void streamUrlsAtOnceShareOneServer() throws Exception {
        connect("secret");
        for (int round = 0; round < 10; round++) {
            try {
                // Four at once, one of them a path that does not exist; every reply must still
                // resolve with a URL from the one shared server.
                JSONObject[] replies = callAtOnce("getStreamUrl", "/song.mp3", "/专辑/歌曲.flac", "/song.mp3", "/a");
                for (JSONObject r : replies) assertTrue(r.toString(), r.has("resolve"));
                String target = replies[1].getString("resolve");
                // The second URL must serve the whole 5000-byte file.
                byte[] whole = http("GET " + target.substring(target.indexOf("/stream")) + " HTTP/1.1\r\n\r\n");
                assertArrayEquals(track, Arrays.copyOfRange(whole, head(whole).length() + 4, whole.length));
            } finally {
                // Stopping after each round makes the next round start the server again, ten times
                // over.
                call("stopServer");
            }
        }
    }

    @Test
    public void streamAfterANewLoginReadsThroughIt() throws Exception {
        connect("secret");
        try {
            // Starts the stream server while the first login is connected.
            call("getStreamUrl", "/song.mp3");
            // A second connect on the same module switches the login while the stream server keeps
            // running.
            assertEquals(true, call("connect", "127.0.0.1", port, "other", "secret2").get("resolve"));
            String url = call("getStreamUrl", "/song.mp3").getString("resolve");
            byte[] whole = http("GET " + url.substring(url.indexOf("/stream")) + " HTTP/1.1\r\n\r\n");
            // Both homes hold /song.mp3, so getting the other login's 4000 bytes shows the running
            // server reads through the new login.
            assertArrayEquals(other, Arrays.copyOfRange(whole, head(whole).length() + 4, whole.length));
        } finally {
            call("stopServer");
        }
    }

    /** Sends one request to the module's server and reads its reply until the server closes. */
    private static byte[] http(String request) throws Exception {
        // The module's stream server is reached at port 15892 on loopback.
        try (Socket s = new Socket("127.0.0.1", 15892)) {
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads to end of stream, so it returns only once the server closes the connection.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static String head(byte[] reply) {
        // ISO-8859-1 maps each byte to one char, so the header's length in chars equals its length
        // in bytes.
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        return text.substring(0, text.indexOf("\r\n\r\n"));
    }
}
