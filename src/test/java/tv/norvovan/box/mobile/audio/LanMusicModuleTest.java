/*
 * Runs a real Samba server, smbd, from a temporary folder of its own with a generated config,
 * passdb and shares, and drives LanMusicModule against it through the Console bridge: connecting
 * as guest or as the current user, listing shares and folders, downloading, and streaming through
 * the module's HTTP server. startSamba writes the files, registers the user's password with
 * pdbedit and waits until port 445 accepts connections. stopSamba ends every process whose command
 * line names that folder, then deletes the folder. Each test builds its own Console, and stream
 * tests stop the module's server in finally.
 */
package tv.norvovan.box.mobile.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import host.Console;

/** LanMusicModule's jobs against Debian's Samba (smbd) started here on 127.0.0.1:445. */
@RunWith(RobolectricTestRunner.class)
public class LanMusicModuleTest {

    /**
     * The current OS user is both the guest account and the named Samba user.
     */
    private static final String USER = System.getProperty("user.name");
    /**
     * Filled from seed 7 in startSamba, so every run compares the same random bytes.
     */
    private static final byte[] SONG = new byte[100_000];
    private static File dir;
    private static Process smbd;

    /** A folder of its own with a guest share "music", a user share "private" and a private passdb. */
    @BeforeClass
    public static void startSamba() throws Exception {
        dir = Files.createTempDirectory("smb").toFile();
        // mkdirs creates music along with album.
        new File(dir, "music/album").mkdirs();
        new File(dir, "private").mkdirs();
        new File(dir, "var").mkdirs();
        new Random(7).nextBytes(SONG);
        // song.flac is the 100000-byte file the tests list, download and stream.
        Files.write(new File(dir, "music/song.flac").toPath(), SONG);
        // more than the sockets between server and player can hold
        Files.write(new File(dir, "music/album/long.flac").toPath(), new byte[16 << 20]);
        // notes.txt is 5 bytes, the size the private listing must show.
        Files.write(new File(dir, "private/notes.txt").toPath(), "hello".getBytes());
        String d = dir.getPath();
        File conf = new File(dir, "smb.conf");
        Files.write(conf.toPath(), String.join("\n", "[global]", "server role = standalone server",
                "interfaces = 127.0.0.1", "bind interfaces only = yes", "smb ports = 445", "disable netbios = yes",
                "private dir = " + d + "/var", "lock directory = " + d + "/var", "state directory = " + d + "/var",
                "cache directory = " + d + "/var", "pid directory = " + d + "/var", "ncalrpc dir = " + d + "/var/rpc",
                "log file = " + d + "/var/log", "passdb backend = tdbsam:" + d + "/var/passdb.tdb",
                "map to guest = bad user", "guest account = " + USER, "load printers = no",
                "[music]", "path = " + d + "/music", "guest ok = yes",
                "[private]", "path = " + d + "/private", "valid users = " + USER, "").getBytes());
        // -a adds the user, and -t reads the password from stdin, given twice as password and
        // confirmation.
        Process pdbedit = new ProcessBuilder("pdbedit", "-s", conf.getPath(), "-a", "-u", USER, "-t")
                .redirectErrorStream(true).redirectOutput(new File(dir, "pdbedit.out")).start();
        pdbedit.getOutputStream().write("secret\nsecret\n".getBytes());
        pdbedit.getOutputStream().close();
        // A nonzero exit means the user was not added; pdbedit's output is kept in pdbedit.out.
        assertEquals(0, pdbedit.waitFor());
        // without --no-process-group: smbd takes a session of its own, as it ends its whole group on stop
        smbd = new ProcessBuilder("/usr/sbin/smbd", "-s", conf.getPath(), "--foreground", "--debug-stdout")
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Tries a TCP connect to 445 every 100 ms; gives up after 20 s or as soon as smbd has
        // exited, rethrowing the last failure.
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", 445)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !smbd.isAlive()) throw e;
            }
        }
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        // smbd, its children and the share-list helper it starts in a session of its own all name
        // this folder's config; each is ended before the folder goes
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(dir.getPath()))
                .forEach(p -> {
                    // destroy asks each process to end, and one still running after 10 s is
                    // killed.
                    p.destroy();
                    try {
                        p.onExit().get(10, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        p.destroyForcibly();
                    }
                });
        // Waits for smbd itself as well before its files go.
        if (smbd != null) smbd.waitFor();
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            // Reverse order puts each folder's contents before the folder, so File.delete always
            // finds the folder empty.
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    private static Console console(String user, String password) throws Exception {
        Console c = new Console();
        c.start();
        // Host, user, password and an empty fourth argument; the tests below pass an empty user
        // and password for the guest share.
        assertEquals(true, c.call("LanMusicModule.connect", new JSONArray().put("127.0.0.1").put(user)
                .put(password).put("")).get("resolve"));
        return c;
    }

    @Test
    public void connectResolvesTrueAndDisconnectClearsIt() throws Exception {
        Console c = console(USER, "secret");
        assertEquals(true, c.call("LanMusicModule.isConnected", null).get("resolve"));
        assertEquals(true, c.call("LanMusicModule.disconnect", null).get("resolve"));
        assertEquals(false, c.call("LanMusicModule.isConnected", null).get("resolve"));
    }

    @Test
    public void getSharesListsTheServersShares() throws Exception {
        Console c = new Console();
        c.start();
        // A Console that never connected: getShares takes the host and credentials itself, here
        // all empty.
        JSONArray shares = c.call("LanMusicModule.getShares", new JSONArray().put("127.0.0.1").put("").put("")
                .put("")).getJSONArray("resolve");
        TreeSet<String> names = new TreeSet<>();
        // The names go into a TreeSet so the check does not depend on listing order; IPC$ is
        // Samba's own share.
        for (int i = 0; i < shares.length(); i++) names.add(shares.getJSONObject(i).getString("name"));
        assertEquals("[IPC$, music, private]", names.toString());
        assertEquals("smb://127.0.0.1/music/", find(shares, "music").getString("path"));
    }

    @Test
    public void listFilesGivesNamesSizesAndFolders() throws Exception {
        Console c = console("", "");
        JSONArray files = c.call("LanMusicModule.listFiles", new JSONArray().put("smb://127.0.0.1/music/"))
                .getJSONArray("resolve");
        // music holds song.flac and the album folder and nothing else.
        assertEquals(2, files.length());
        JSONObject song = find(files, "song.flac");
        assertEquals(100_000, song.getInt("size"));
        assertEquals("flac", song.getString("ext"));
        assertEquals("smb://127.0.0.1/music/song.flac", song.getString("path"));
        assertEquals(true, find(files, "album").getBoolean("isDirectory"));

        // the user share, through the user's credentials
        c = console(USER, "secret");
        files = c.call("LanMusicModule.listFiles", new JSONArray().put("smb://127.0.0.1/private/"))
                .getJSONArray("resolve");
        assertEquals(5, find(files, "notes.txt").getInt("size"));
    }

    @Test
    public void downloadFileWritesTheSameBytesAndResolvesTheCount() throws Exception {
        Console c = console("", "");
        File out = new File(dir, "download.flac");
        // Remote smb URL and local target path.
        JSONObject reply = c.call("LanMusicModule.downloadFile", new JSONArray()
                .put("smb://127.0.0.1/music/song.flac").put(out.getPath()));
        // The byte count resolves as a string.
        assertEquals("100000", reply.get("resolve"));
        assertArrayEquals(SONG, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void streamUrlServesARangeWith206() throws Exception {
        Console c = console("", "");
        String url = c.call("LanMusicModule.getStreamUrl", new JSONArray().put("smb://127.0.0.1/music/song.flac"))
                .getString("resolve");
        try {
            // Opens the URL the module returned and asks for bytes 1000 to 1999.
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestProperty("Range", "bytes=1000-1999");
            assertEquals(206, http.getResponseCode());
            assertEquals("bytes 1000-1999/100000", http.getHeaderField("Content-Range"));
            assertEquals("audio/flac", http.getContentType());
            byte[] body;
            try (InputStream in = http.getInputStream()) {
                body = in.readAllBytes();
            }
            assertArrayEquals(java.util.Arrays.copyOfRange(SONG, 1000, 2000), body);
        } finally {
            c.call("LanMusicModule.stopServer", null);
        }
    }

    @Test
    public void streamThatThePlayerDropsClosesTheRemoteFile() throws Exception {
        Console c = console("", "");
        URL url = new URL(c.call("LanMusicModule.getStreamUrl", new JSONArray()
                .put("smb://127.0.0.1/music/album/long.flac")).getString("resolve"));
        try {
            try (Socket s = new Socket(url.getHost(), url.getPort())) {
                // A bare request written by hand so the socket can be closed after the first byte
                // of the reply.
                s.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.1\r\n\r\n").getBytes());
                // the reply has begun, so the file is open; the player leaves mid-stream
                assertEquals('H', s.getInputStream().read());
            }
            // smbstatus -L lists the files smbd holds locked; it is polled every 100 ms for up to
            // 5 s until long.flac leaves the list.
            String locks = "";
            for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                Process status = new ProcessBuilder("smbstatus", "-s", dir + "/smb.conf", "-L")
                        .redirectErrorStream(true).start();
                locks = new String(status.getInputStream().readAllBytes());
                status.waitFor();
                if (!locks.contains("long.flac")) break;
            }
            // Still listed after 5 s means the remote file stayed open after the player left.
            assertFalse(locks, locks.contains("long.flac"));
        } finally {
            c.call("LanMusicModule.stopServer", null);
        }
    }

    @Test
    public void missingFileRejectsSmbError() throws Exception {
        Console c = console("", "");
        // Local target, which must not be created when the remote file is missing.
        File out = new File(dir, "missing.flac");
        JSONObject reply = c.call("LanMusicModule.downloadFile", new JSONArray()
                .put("smb://127.0.0.1/music/missing.flac").put(out.getPath()));
        assertEquals("SMB_ERROR", reply.getJSONObject("reject").getString("code"));
        assertFalse(out.exists());
        // A folder that does not exist rejects the same way.
        reply = c.call("LanMusicModule.listFiles", new JSONArray().put("smb://127.0.0.1/music/none/"));
        assertEquals("SMB_ERROR", reply.getJSONObject("reject").getString("code"));
    }

    /**
     * Linear search by name; a miss fails with the whole listing in the message.
     */
    private static JSONObject find(JSONArray entries, String name) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            if (name.equals(entries.getJSONObject(i).getString("name"))) return entries.getJSONObject(i);
        }
        throw new AssertionError(name + " not in " + entries);
    }
}
