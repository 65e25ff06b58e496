/*
 * Finds DLNA media renderers over SSDP, reads each device description for an AVTransport control
 * URL, and drives that service with SOAP actions to cast and to stop. Search, cast and stop each
 * run on a shared static executor and settle their promise from there. Casting a local file or a
 * loopback URL registers it with a static RelayServer bound to the LAN address, which serves files
 * with Range and HEAD support and proxies loopback streams, and the renderer is given the relay
 * URL. The current control URL and the relay are static and guarded by the class lock, so the
 * service can stop the session without a module instance.
 */
package tv.norvovan.box.mobile.cast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilderFactory;

import tv.norvovan.box.mobile.audio.LanMusicModule;

/**
 * DLNA casting: finds renderers, casts media to one through a relay, stops.
 *
 * 投屏：SSDP 搜索 DLNA 渲染器，AVTransport 投送媒体地址；本机文件和 127.0.0.1 上的流
 * 经本模块的 HTTP 中转（Range / HEAD）以局域网地址提供给电视。
 */
public class DlnaCastModule extends ReactContextBaseJavaModule {
    private static final String TAG = "DlnaCastModule";
    /**
     * The standard SSDP multicast group and port that the M-SEARCH is sent to.
     */
    private static final String SSDP_HOST = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * Bounds the whole window for collecting replies, not each single receive.
     */
    private static final int SEARCH_TIMEOUT_MS = 3000;
    /**
     * Fixed port; startRelay binds here each time it builds a new server.
     */
    private static final int RELAY_PORT = 15894;
    /**
     * Serves as the search target, the SOAP action namespace and the prefix of the SOAPACTION
     * header.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    // One cast session for the app: the service's stop action and onDestroy reach it through the
    // static methods below, so the session state and the executor are static too.
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Null until the first cast of a local or loopback source, and again after stopSession or
     * releaseRelayFromService.
     */
    private static RelayServer relay;
    /**
     * Set only after Play succeeds and cleared by stopSession; null means there is nothing to send
     * Stop to.
     */
    private static String currentControlUrl;

    private final ReactApplicationContext reactContext;

    public DlnaCastModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "DlnaCastModule";
    }

    // ========== 搜索 ==========

    /**
     * Resolves [{name, location, controlUrl}], one per renderer that answered the M-SEARCH within
     * SEARCH_TIMEOUT_MS and whose description lists an AVTransport service.
     */
    @ReactMethod
    public void searchDevices(Promise promise) {
        // Runs off the bridge thread because the search blocks for up to SEARCH_TIMEOUT_MS, plus
        // one HTTP fetch per reply.
        executor.execute(() -> {
            WifiManager.MulticastLock lock = null;
            try {
                // Android drops multicast on Wi-Fi unless a lock is held.
                WifiManager wifi = (WifiManager) reactContext.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // Without a WifiManager the search still runs, only without the lock.
                if (wifi != null) {
                    lock = wifi.createMulticastLock(TAG);
                    lock.acquire();
                }
                // Insertion-ordered, so devices come back in the order their first replies
                // arrived.
                Set<String> locations = new LinkedHashSet<>();
                // The socket binds to any free local port, and the unicast replies come back to
                // that port.
                try (DatagramSocket socket = new DatagramSocket()) {
                    // MX: 2 asks renderers to answer within 2 seconds, inside the 3-second window.
                    byte[] msg = ("M-SEARCH * HTTP/1.1\r\n"
                            + "HOST: " + SSDP_HOST + ":" + SSDP_PORT + "\r\n"
                            + "MAN: \"ssdp:discover\"\r\n"
                            + "MX: 2\r\n"
                            + "ST: " + AV_TRANSPORT + "\r\n\r\n").getBytes("UTF-8");
                    socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(SSDP_HOST), SSDP_PORT));
                    // Reused for every reply; a datagram longer than 4096 bytes is cut to the
                    // buffer.
                    byte[] buf = new byte[4096];
                    long end = System.currentTimeMillis() + SEARCH_TIMEOUT_MS;
                    // Each pass sets the timeout to the time still left, so the loop ends about
                    // SEARCH_TIMEOUT_MS after sending however many replies arrive; a reply at 1200
                    // ms leaves 1800 ms for the next receive.
                    for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                        socket.setSoTimeout((int) left);
                        DatagramPacket reply = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(reply);
                        } catch (SocketTimeoutException e) {
                            // A timeout ends collection normally; only other errors reach the
                            // outer catch and reject.
                            break;
                        }
                        // A reply with no LOCATION header adds nothing.
                        String location = header(new String(reply.getData(), 0, reply.getLength(), "UTF-8"), "LOCATION");
                        // A renderer answers once per search; the set drops repeats.
                        if (location != null) locations.add(location);
                    }
                }
                WritableArray devices = Arguments.createArray();
                // Descriptions are fetched one at a time; a failure logs and drops only that
                // device, and one with no AVTransport service gives null and is left out.
                for (String location : locations) {
                    try {
                        WritableMap device = describe(location);
                        if (device != null) devices.pushMap(device);
                    } catch (Exception e) {
                        Log.w(TAG, "description failed: " + location + " " + e.getMessage());
                    }
                }
                // Resolves an empty array when no renderer answered.
                promise.resolve(devices);
            } catch (Exception e) {
                Log.e(TAG, "searchDevices error", e);
                promise.reject("SEARCH_ERROR", "搜索设备失败: " + e.getMessage());
            } finally {
                // Runs on every path, rejection included, whenever the lock is still held.
                if (lock != null && lock.isHeld()) lock.release();
            }
        });
    }

    /** The value of a header line ("LOCATION: http://..."), by case-insensitive name. */
    private static String header(String message, String name) {
        // Also used by the relay for the Range header; the first line whose name matches wins, so
        // "location:  x " gives "x".
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            // colon > 0 skips lines with no colon, such as a status line, and lines that begin
            // with a colon.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Reads a device description: the friendly name of the device that holds the AVTransport
     * service and that service's control URL, resolved against the description's location.
     */
    private static WritableMap describe(String location) throws Exception {
        // A plain HTTP GET of the LOCATION URL; an unreachable or slow device throws, and
        // searchDevices drops it.
        HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(5000);
        Document doc;
        try (InputStream in = conn.getInputStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            conn.disconnect();
        }
        // getElementsByTagName searches the whole tree in document order, so services of embedded
        // devices are seen too and the first AVTransport found wins.
        NodeList services = doc.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = childText(service, "serviceType");
            // A substring test, so every version of the AVTransport service type matches.
            if (type == null || !type.contains("AVTransport")) continue;
            // service → serviceList → device
            Element device = (Element) service.getParentNode().getParentNode();
            // URLBase, when it is a direct child of the root, replaces the location as the base; a
            // relative controlURL "ctl" resolves against the base's directory and "/ctl" against
            // its host root.
            String base = childText(doc.getDocumentElement(), "URLBase");
            URL controlUrl = new URL(new URL(base != null ? base : location), childText(service, "controlURL"));
            WritableMap map = Arguments.createMap();
            // The name comes from the device that owns the service and is null when that device
            // has no friendlyName.
            map.putString("name", childText(device, "friendlyName"));
            map.putString("location", location);
            map.putString("controlUrl", controlUrl.toString());
            return map;
        }
        return null;
    }

    /**
     * Looks only at direct children, not deeper descendants, and returns null when the tag is
     * absent.
     */
    private static String childText(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) return n.getTextContent().trim();
        }
        return null;
    }

    // ========== 投屏 ==========

    /**
     * Casts media (an http URL, a file path or a file:// URI) to a device from searchDevices:
     * SetAVTransportURI with DIDL-Lite metadata, then Play, then the foreground service. Local
     * files and URLs on this device's loopback go through the relay. Resolves the URL the
     * renderer was given.
     */
    @ReactMethod
    public void cast(ReadableMap device, String media, String title, Promise promise) {
        // All network work, including both SOAP calls, runs here rather than on the bridge thread.
        executor.execute(() -> {
            try {
                String controlUrl = device.getString("controlUrl");
                String name = device.hasKey("name") ? device.getString("name") : null;
                String file = localFilePath(media);
                String url = media;
                // Anything else, such as a LAN or internet URL, is handed to the renderer as
                // given.
                if (file != null || isLoopbackUrl(media)) {
                    // Each cast registers a new key, so earlier relay URLs keep working until the
                    // relay stops.
                    url = startRelay().register(file != null ? file : media);
                }
                // The MIME type comes from the extension of the file name or URL path; it picks
                // the DIDL class and the protocolInfo.
                String mime = mimeType(file != null ? file : Uri.parse(media).getPath());
                // The URL and the DIDL text, already escaped inside, are escaped once more because
                // the metadata travels as text within the SOAP argument.
                soap(controlUrl, "SetAVTransportURI", "<CurrentURI>" + xml(url) + "</CurrentURI>"
                        + "<CurrentURIMetaData>" + xml(didl(url, title, mime)) + "</CurrentURIMetaData>");
                // Play is sent only after SetAVTransportURI returned 200; either failure rejects
                // before any session state is stored.
                soap(controlUrl, "Play", "<Speed>1</Speed>");
                // Recorded only after Play succeeded, so stopSession sends Stop only to a renderer
                // that accepted the cast.
                synchronized (DlnaCastModule.class) {
                    currentControlUrl = controlUrl;
                }
                Intent intent = new Intent(reactContext, CastRelayService.class);
                intent.setAction(CastRelayService.ACTION_START);
                intent.putExtra(CastRelayService.EXTRA_DEVICE_NAME, name);
                // Started after each successful cast; the device name extra is null when the
                // device map has no name.
                ContextCompat.startForegroundService(reactContext, intent);
                // Resolves the relay URL for relayed sources and the original media string
                // otherwise.
                promise.resolve(url);
            } catch (Exception e) {
                Log.e(TAG, "cast error", e);
                promise.reject("CAST_ERROR", "投屏失败: " + e.getMessage());
            }
        });
    }

    /** Sends Stop to the renderer being cast to, closes the relay and stops the service. */
    @ReactMethod
    public void stopCast(Promise promise) {
        executor.execute(() -> {
            // The service is stopped whether or not Stop succeeded; only the promise outcome
            // differs.
            String error = stopSession();
            reactContext.stopService(new Intent(reactContext, CastRelayService.class));
            if (error == null) {
                promise.resolve(true);
            } else {
                promise.reject("STOP_ERROR", "停止投屏失败: " + error);
            }
        });
    }

    /** The notification's stop action; the service stops itself after this. */
    public static void stopCastFromNotification() {
        // Called on the main thread, so the Stop request runs on the executor.
        executor.execute(DlnaCastModule::stopSession);
    }

    /** Closes the relay, if one is open. */
    public static synchronized void releaseRelayFromService() {
        // Runs under the class lock, the same lock startRelay and the state swap in stopSession
        // take.
        if (relay != null) {
            relay.stop();
            relay = null;
        }
    }

    /** Stop to the current renderer (if any) and the relay closed; returns Stop's error or null. */
    private static String stopSession() {
        String controlUrl;
        // Taking and clearing the URL in one locked step means concurrent stops send Stop at most
        // once per cast.
        synchronized (DlnaCastModule.class) {
            controlUrl = currentControlUrl;
            currentControlUrl = null;
        }
        String error = null;
        if (controlUrl != null) {
            try {
                // Stop carries only InstanceID 0; a failure is reported but does not keep the
                // relay open.
                soap(controlUrl, "Stop", "");
            } catch (Exception e) {
                Log.w(TAG, "Stop failed: " + e.getMessage());
                error = e.getMessage();
            }
        }
        // The relay closes even when Stop failed, which ends any stream the renderer is still
        // pulling.
        releaseRelayFromService();
        return error;
    }

    private static synchronized RelayServer startRelay() throws IOException {
        // A live relay is reused so earlier keys stay valid; a stopped one is replaced by a server
        // with an empty key map.
        if (relay == null || !relay.isRunning()) {
            relay = new RelayServer(LanMusicModule.getLocalIpAddress(), RELAY_PORT);
            relay.start();
        }
        return relay;
    }

    /** A path for "/..." and "file://...", else null. */
    private static String localFilePath(String media) {
        // An absolute path is taken as it is; other schemes give null here and are treated as
        // URLs.
        if (media.startsWith("/")) return media;
        if (media.startsWith("file://")) return Uri.parse(media).getPath();
        return null;
    }

    /** URLs on this device's loopback (such as the LAN modules' streams) are not reachable from the TV. */
    private static boolean isLoopbackUrl(String media) {
        Uri uri = Uri.parse(media);
        // Both the http prefix test and the host test must pass; https on loopback also passes the
        // prefix test.
        return media.startsWith("http") && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
    }

    /** One AVTransport action on instance 0; a reply other than 200 throws. */
    private static void soap(String controlUrl, String action, String args) throws IOException {
        // Every action targets InstanceID 0 and takes its extra arguments as XML that is already
        // escaped.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(controlUrl).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length header instead of chunked encoding.
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The header value is the quoted service URN and the action name joined by #.
            conn.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // Any other status, other 2xx codes included, throws with the action and code in the
            // message.
            if (code != 200) throw new IOException(action + " HTTP " + code);
        } finally {
            conn.disconnect();
        }
    }

    private static String didl(String url, String title, String mime) {
        // Every MIME type not starting with video/ is labelled a music track,
        // application/octet-stream included.
        String upnpClass = mime.startsWith("video/") ? "object.item.videoItem" : "object.item.audioItem.musicTrack";
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + xml(title) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + xml(url) + "</res></item></DIDL-Lite>";
    }

    private static String xml(String s) {
        if (s == null) return "";
        // & is replaced first so the entities added by the later replacements are not escaped
        // again; null, such as a missing title, becomes empty.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String mimeType(String path) {
        String ext = "";
        // A null path or a name whose only dot is its first character, such as ".mp3", falls to
        // the default.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot > 0) ext = path.substring(dot + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "flac": return "audio/flac";
            case "wav": return "audio/wav";
            case "ogg": case "oga": return "audio/ogg";
            case "m4a": case "aac": return "audio/mp4";
            case "ape": return "audio/ape";
            case "dsf": case "dff": return "audio/dsd";
            // mkv and mov are announced as video/mp4 as well.
            case "mp4": case "mkv": case "mov": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    // ========== 投屏中转 ==========

    /**
     * 投屏中转 HTTP 服务器：在局域网地址上提供本机文件（Range / HEAD），
     * 并转发本机回环地址上的流。
     */
    static class RelayServer {
        private final String host;
        private final int port;
        /**
         * volatile because stop() runs on a different thread from the accept loop it ends.
         */
        private volatile boolean running = false;
        private ServerSocket serverSocket;
        private ExecutorService clientPool;

        // key → file path or loopback URL; entries live as long as this server.
        private final Map<String, String> sources = new ConcurrentHashMap<>();
        /**
         * Changed only inside the synchronized register, which is its only guard.
         */
        private int counter = 0;
        private final SecureRandom random = new SecureRandom();

        RelayServer(String host, int port) {
            this.host = host;
            this.port = port;
        }

        boolean isRunning() { return running; }

        /** Registers a source and returns its URL on the relay. */
        synchronized String register(String source) {
            // The key joins a running count and 32 hex digits from 16 random bytes, as c1_
            // followed by the hex; only a registered key maps to a source.
            byte[] rnd = new byte[16];
            random.nextBytes(rnd);
            StringBuilder sb = new StringBuilder();
            for (byte b : rnd) sb.append(String.format("%02x", b & 0xff));
            String key = "c" + (++counter) + "_" + sb;
            sources.put(key, source);
            // The key goes into the query as is, and handleClient looks it up by the exact text
            // after ?file=.
            return "http://" + host + ":" + port + "/stream?file=" + key;
        }

        void start() throws IOException {
            serverSocket = new ServerSocket();
            // Address reuse lets a new relay bind the fixed port again soon after an earlier one
            // closed.
            serverSocket.setReuseAddress(true);
            // Bound to the LAN address, where the renderer can reach it.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);
            // running is set only after the bind succeeds; a failed bind throws out of startRelay,
            // which keeps the non-running server in the static field and replaces it on the next
            // cast.
            running = true;
            clientPool = Executors.newCachedThreadPool();
            // A daemon thread, so an open relay does not keep the JVM alive.
            Thread thread = new Thread(this::acceptLoop, "CastRelay-Accept");
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            running = false;
            // Closing the socket wakes accept() in acceptLoop with an exception; shutdownNow then
            // interrupts the client workers and refuses new tasks.
            try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
            if (clientPool != null) clientPool.shutdownNow();
        }

        private void acceptLoop() {
            // Each accepted connection goes to the pool, so a slow client does not hold up accept.
            while (running) {
                try {
                    Socket client = serverSocket.accept();
                    try {
                        clientPool.submit(() -> handleClient(client));
                    } catch (RejectedExecutionException e) {
                        // Accepted while stop() closed the socket: the pool is gone, so close it here.
                        client.close();
                    }
                } catch (IOException e) {
                    // stop() closes the socket, which ends accept with an exception.
                    if (running) Log.e(TAG, "relay accept error", e);
                }
            }
        }

        private void handleClient(Socket client) {
            try {
                // A read that waits 30 s throws, and the finally block closes the client.
                client.setSoTimeout(30000);
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                byte[] buf = new byte[8192];
                StringBuilder request = new StringBuilder();
                // Reads until the blank line that ends the headers, stopping once about 64 KiB has
                // been gathered; any body after it is ignored.
                while (request.length() < 65536 && !request.toString().contains("\r\n\r\n")) {
                    int n = in.read(buf);
                    if (n <= 0) break;
                    request.append(new String(buf, 0, n, "UTF-8"));
                }
                String[] lines = request.toString().split("\r\n");
                // Method and path come from the request line; a line with no path falls back to /,
                // which gets 404.
                String[] requestLine = lines[0].split(" ");
                String method = requestLine[0];
                String path = requestLine.length > 1 ? requestLine[1] : "/";
                boolean isHead = "HEAD".equals(method);
                // Only GET and HEAD are served; any other method gets 405 and the connection
                // closes.
                if (!"GET".equals(method) && !isHead) {
                    sendResponse(out, 405, "Method Not Allowed");
                    return;
                }
                // Range is matched case-insensitively among the header lines and is null when
                // absent.
                String range = header(request.toString(), "Range");
                int q = path.indexOf("?file=");
                // The key is the text after ?file= in a path that starts with /stream, so
                // /stream?file=c1_ab finds the entry registered as c1_ab.
                String source = q >= 0 && path.startsWith("/stream") ? sources.get(path.substring(q + 6)) : null;
                if (source == null) {
                    sendResponse(out, 404, "Not Found");
                } else if (source.startsWith("http")) {
                    proxy(source, isHead, range, out);
                } else {
                    serveFile(new File(source), isHead, range, out);
                }
                out.flush();
            } catch (Exception e) {
                Log.w(TAG, "relay client error: " + e.getMessage());
            } finally {
                try { client.close(); } catch (IOException ignored) {}
            }
        }

        private void serveFile(File file, boolean isHead, String range, OutputStream out) throws IOException {
            if (!file.isFile()) {
                sendResponse(out, 404, "Not Found");
                return;
            }
            long fileLen = file.length();
            // Without a Range the whole file is sent: start 0, end fileLen - 1.
            long start = 0, end = fileLen - 1;
            if (range != null) {
                // "bytes=100-199" or "bytes=100-"; an end past the file is cut to its last byte.
                String[] parts = range.replace("bytes=", "").trim().split("-");
                try {
                    // A suffix range such as bytes=-500 splits into an empty start, which throws
                    // here and leaves the whole file selected.
                    start = Long.parseLong(parts[0]);
                    if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(Long.parseLong(parts[1]), fileLen - 1);
                } catch (NumberFormatException ignored) {}
            }
            // bytes=100-199 on a 1000-byte file gives start 100, end 199 and length 100;
            // bytes=100- gives end 999 and length 900.
            long length = end - start + 1;
            // Any Range header, even one that did not parse, makes the reply 206 with a
            // Content-Range line.
            out.write(((range != null ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Content-Type: " + mimeType(file.getName()) + "\r\n"
                    + "Content-Length: " + length + "\r\n"
                    + (range != null ? "Content-Range: bytes " + start + "-" + end + "/" + fileLen + "\r\n" : "")
                    + "Accept-Ranges: bytes\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            // HEAD gets the same headers, Content-Length included, with no body.
            if (isHead) return;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                byte[] buf = new byte[65536];
                // Copies at most length bytes in 64 KiB chunks; a file that shrinks during the
                // copy ends the loop at end of file.
                for (long remaining = length; remaining > 0; ) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, remaining));
                    if (n == -1) break;
                    out.write(buf, 0, n);
                    remaining -= n;
                }
            }
        }

        /** Forwards the request (with its Range) to a loopback URL and copies the reply back. */
        private void proxy(String source, boolean isHead, String range, OutputStream out) throws IOException {
            HttpURLConnection up = (HttpURLConnection) new URL(source).openConnection();
            try {
                up.setConnectTimeout(10000);
                up.setReadTimeout(30000);
                up.setRequestMethod(isHead ? "HEAD" : "GET");
                if (range != null) up.setRequestProperty("Range", range);
                // getResponseCode sends the request; the upstream status code and reason phrase
                // are passed on unchanged.
                int code = up.getResponseCode();
                StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + up.getResponseMessage() + "\r\n");
                // Only these four headers are copied, and the reply always closes the connection
                // after one response.
                for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                    String value = up.getHeaderField(name);
                    if (value != null) head.append(name).append(": ").append(value).append("\r\n");
                }
                out.write(head.append("Connection: close\r\n\r\n").toString().getBytes("UTF-8"));
                if (isHead) return;
                // For error statuses the error body is relayed instead; either stream may be null,
                // which leaves headers only.
                InputStream body = code >= 400 ? up.getErrorStream() : up.getInputStream();
                if (body == null) return;
                try (InputStream in = body) {
                    byte[] buf = new byte[65536];
                    // Streams until the upstream ends without holding the whole body in memory.
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
            } finally {
                // Releases the upstream connection even when writing to the client fails.
                up.disconnect();
            }
        }

        /**
         * The status text doubles as the plain-text body, so a 404 sends "Not Found" with
         * Content-Length 9.
         */
        private void sendResponse(OutputStream out, int code, String status) throws IOException {
            byte[] body = status.getBytes("UTF-8");
            out.write(("HTTP/1.1 " + code + " " + status + "\r\n"
                    + "Content-Type: text/plain\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
        }
    }
}
