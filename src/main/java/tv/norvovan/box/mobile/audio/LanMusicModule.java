package tv.norvovan.box.mobile.audio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.config.PropertyConfiguration;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.Configuration;
import jcifs.CIFSContext;
import jcifs.context.BaseContext;
import jcifs.CIFSException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * LanMusicModule - 通过 SMB 协议连接局域网共享，
 * 浏览音乐文件/文件夹，下载文件或通过本地 HTTP 服务器流式播放。
 */
public class LanMusicModule extends ReactContextBaseJavaModule {

    private static final String TAG = "LanMusicModule";
    /**
     * Size of each read while collecting an HTTP request header in handleClient.
     */
    private static final int BUFFER_SIZE = 8192;
    private static final int SCAN_TIMEOUT_MS = 3000;

    private final ReactApplicationContext reactContext;
    /**
     * Cached pool that runs scanning, stream-URL, listing, download and share-listing tasks, so
     * the bridge call returns at once and the promise is settled later from a pool thread.
     */
    private ExecutorService executor;

    // SMB 连接状态
    private final Configuration smbConfig;
    /**
     * Null means not connected; set by a successful connect, cleared by disconnect or a failed
     * connect, and read by listFiles, downloadFile and getStreamUrl.
     */
    private CIFSContext smbContext;
    /**
     * Used by listFiles to build the server root URL when it is given an empty path; isConnected
     * also requires it to be non-empty.
     */
    private String currentServerIp = "";
    private String currentUsername = "";
    private String currentPassword = "";
    private String currentDomain = "";

    /**
     * Fixed port; the server binds it only on loopback, and getStreamUrl builds its URLs from the
     * same constant.
     */
    private static final int HTTP_PORT = 15890;
    /**
     * Created lazily by getStreamUrl and dropped by stopServer, both under this module's monitor.
     */
    private HttpServer httpServer;

    public LanMusicModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.executor = Executors.newCachedThreadPool();

        // 初始化 SMB 配置
        Properties prop = new Properties();
        // 响应/读取超时 5 秒，连接超时 3 秒
        prop.setProperty("jcifs.smb.client.responseTimeout", "5000");
        prop.setProperty("jcifs.smb.client.soTimeout", "5000");
        prop.setProperty("jcifs.smb.client.connTimeout", "3000");
        // 设置 NetBIOS 名称
        prop.setProperty("jcifs.netbios.hostname", "LuYinBox");

        // If the properties are rejected, smbConfig stays null for the life of the module, because
        // it is final; connect and getShares then reject immediately.
        PropertyConfiguration config = null;
        try {
            config = new PropertyConfiguration(prop);
        } catch (CIFSException e) {
            Log.e(TAG, "Failed to create SMB configuration", e);
        }
        this.smbConfig = config;
    }

    @Override
    public String getName() {
        return "LanMusicModule";
    }

    /**
     * 获取手机当前 WiFi IP 地址（如 192.168.31.122）
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocalIpAddress error", e);
        }
        return "127.0.0.1";
    }

    /**
     * 获取手机当前网段前缀（如 "192.168.31."）
     */
    private String getLocalIpSubnet() {
        // Walks interfaces the same way as getLocalIpAddress, but keeps only the text up to and
        // including the last dot. It returns null when no non-loopback IPv4 address exists or
        // enumeration throws.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                        String ip = addr.getHostAddress();
                        int last = ip.lastIndexOf('.');
                        if (last > 0) {
                            return ip.substring(0, last + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocalIpSubnet error", e);
        }
        return null;
    }

    // ========== 连接 ==========

    @ReactMethod
    public void connect(String serverIp, String username, String password, String domain, Promise promise) {
        // smbConfig is null only when PropertyConfiguration construction failed in the constructor.
        if (smbConfig == null) {
            promise.reject("SMB_ERROR", "SMB 配置初始化失败");
            return;
        }
        // Runs on the calling thread, so the exists() probe below blocks that thread for up to the
        // configured SMB timeouts.
        try {
            // The fields are assigned before the reachability test. When it fails, the context and
            // server are cleared again, so isConnected reports false.
            currentServerIp = serverIp;
            // Null arguments become empty strings, so the isEmpty checks and the authenticator
            // never see null.
            currentUsername = username != null ? username : "";
            currentPassword = password != null ? password : "";
            currentDomain = domain != null ? domain : "";

            // 创建认证凭据
            NtlmPasswordAuthenticator ntCreds = null;
            // With an empty username no authenticator is attached, and the plain BaseContext is
            // used as built.
            if (!currentUsername.isEmpty()) {
                ntCreds = new NtlmPasswordAuthenticator(currentDomain, currentUsername, currentPassword);
            }

            // 先用匿名上下文，如果有凭据再包装
            smbContext = new BaseContext(smbConfig);
            if (ntCreds != null) {
                // withCredentials returns a new context, so the result must be stored back into
                // smbContext.
                smbContext = smbContext.withCredentials(ntCreds);
            }

            // 测试连通性 - 访问根目录
            String url = "smb://" + serverIp + "/";
            SmbFile smbFile = new SmbFile(url, smbContext);
            // A false result and an exception are handled alike: both clear the context and
            // server, and both reject the promise.
            boolean exists = smbFile.exists();
            if (exists) {
                promise.resolve(true);
            } else {
                smbContext = null;
                currentServerIp = "";
                promise.reject("SMB_ERROR", "无法连接到服务器");
            }
        } catch (Exception e) {
            Log.e(TAG, "SMB connect error", e);
            smbContext = null;
            currentServerIp = "";
            promise.reject("SMB_ERROR", "连接失败: " + e.getMessage());
        }
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        // Both conditions are needed; a failed connect clears both, and disconnect clears all
        // fields.
        promise.resolve(smbContext != null && !currentServerIp.isEmpty());
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // Only the fields are reset. A running HttpServer keeps the context it was built with
            // until stopServer is called.
            smbContext = null;
            currentServerIp = "";
            currentUsername = "";
            currentPassword = "";
            currentDomain = "";
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SMB_ERROR", e.getMessage());
        }
    }

    // ========== 扫描 ==========

    /**
     * 扫描局域网，返回可达的设备
     */
    @ReactMethod
    public void scanDevices(Promise promise) {
        // Runs on the module executor, which creates its own ping pool for each scan.
        executor.execute(() -> {
            try {
                WritableArray devices = Arguments.createArray();
                String subnet = getLocalIpSubnet();
                // Without a usable IPv4 prefix, the promise resolves with an empty array instead
                // of rejecting.
                if (subnet == null) {
                    promise.resolve(devices);
                    return;
                }

                // 并发 ping 扫描（线程池）
                ExecutorService pingPool = Executors.newFixedThreadPool(32);
                java.util.concurrent.ConcurrentHashMap<String, String> alive =
                    new java.util.concurrent.ConcurrentHashMap<>();
                java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger(0);

                // Probes host numbers 1 through 254 under the prefix taken up to the last dot,
                // whatever the interface's actual netmask.
                for (int i = 1; i <= 254; i++) {
                    final String ip = subnet + i;
                    pingPool.submit(() -> {
                        try {
                            java.net.InetAddress addr = java.net.InetAddress.getByName(ip);
                            if (addr.isReachable(800)) {
                                // 尝试获取主机名
                                String hostname = addr.getHostName();
                                alive.put(ip, hostname);
                            }
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            done.incrementAndGet();
                        }
                    });
                }
                // shutdown accepts no new probes. awaitTermination waits at most 8 s, and
                // shutdownNow then interrupts any probes still running, whose hosts are left out
                // of the result.
                pingPool.shutdown();
                pingPool.awaitTermination(8, java.util.concurrent.TimeUnit.SECONDS);
                pingPool.shutdownNow();

                // 可达设备加入结果
                for (java.util.Map.Entry<String, String> entry : alive.entrySet()) {
                    WritableMap dev = Arguments.createMap();
                    dev.putString("ip", entry.getKey());
                    dev.putString("hostname", entry.getValue());
                    devices.pushMap(dev);
                }
                promise.resolve(devices);
            } catch (Exception e) {
                promise.reject("SCAN_ERROR", "扫描失败: " + e.getMessage());
            }
        });
    }

    // ========== HTTP 流服务器 ==========

    @ReactMethod
    public void getStreamUrl(String remotePath, Promise promise) {
        executor.execute(() -> {
            try {
                // One request at a time builds or uses the server, and stopServer waits for it.
                synchronized (LanMusicModule.this) {
                    // 启动 HTTP 服务器
                    if (httpServer == null || !httpServer.isRunning()) {
                        httpServer = new HttpServer(HTTP_PORT, smbContext);
                        httpServer.start();
                    }
                    // A new key is issued on every call, even for a path that was registered
                    // before.
                    String fileKey = httpServer.registerFile(remotePath);
                    getLocalIpAddress();
                    // Uses the loopback address, because start binds only there; a client on
                    // another device cannot reach this URL.
                    String url = "http://127.0.0.1:" + HTTP_PORT + "/stream?file=" + fileKey;
                    promise.resolve(url);
                }
            } catch (Exception e) {
                promise.reject("STREAM_ERROR", "获取流地址失败: " + e.getMessage());
            }
        });
    }

    @ReactMethod
    public synchronized void stopServer(Promise promise) {
        try {
            if (httpServer != null) {
                httpServer.stop();
                httpServer = null;
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SERVER_ERROR", e.getMessage());
        }
    }

    /**
     * 轻量级 HTTP 代理服务器 —— 流式转发 SMB 文件到 HTTP 客户端
     */
    public static class HttpServer {
        private final int port;
        private final CIFSContext smbContext;
        /**
         * Volatile because start and stop write it on caller threads while the accept thread reads
         * it.
         */
        private volatile boolean running = false;
        private ServerSocket serverSocket;
        private Thread serverThread;
        private ExecutorService clientPool;

        /**
         * Maps each issued key to its SMB path; handler threads read it concurrently. Entries are
         * never removed, so they last as long as the server instance.
         */
        private final java.util.Map<String, String> fileRegistry = new java.util.concurrent.ConcurrentHashMap<>();
        private int fileCounter = 0;
        private final java.security.SecureRandom keyRandom = new java.security.SecureRandom();

        public HttpServer(int port, CIFSContext smbContext) {
            this.port = port;
            this.smbContext = smbContext;
        }

        public boolean isRunning() { return running; }

        /**
         * Builds keys such as "f1_" followed by 32 hex digits, from 16 random bytes. The counter
         * keeps keys distinct, and the random part means a key cannot be formed from the counter
         * alone.
         */
        public String registerFile(String remotePath) {
            byte[] rnd = new byte[16];
            keyRandom.nextBytes(rnd);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff maps each byte to 0..255, so each one yields exactly two hex
            // digits.
            for (byte b : rnd) sb.append(String.format("%02x", b & 0xff));
            String key = "f" + (++fileCounter) + "_" + sb;
            fileRegistry.put(key, remotePath);
            return key;
        }

        public void start() throws IOException {
            serverSocket = new ServerSocket();
            // Must be set before bind; it lets the port be bound again soon after a previous
            // server closed it.
            serverSocket.setReuseAddress(true);
            // 仅绑定本机回环地址（127.0.0.1）
            serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
            // Set before the accept thread starts, so acceptLoop does not see false and exit at
            // once.
            running = true;
            clientPool = java.util.concurrent.Executors.newFixedThreadPool(16);
            serverThread = new Thread(() -> acceptLoop(), "LanHttpServer-Accept");
            // A daemon thread does not keep the process alive on its own.
            serverThread.setDaemon(true);
            serverThread.start();
        }

        public void stop() {
            // Clearing the flag and then closing the socket makes a blocked accept throw, so
            // acceptLoop ends. shutdownNow interrupts handlers that are still streaming.
            running = false;
            try { if (serverSocket != null) serverSocket.close(); } catch (IOException e) {}
            if (clientPool != null) clientPool.shutdownNow();
        }

        private void acceptLoop() {
            while (running) {
                try {
                    // The one-second accept timeout wakes the loop so it can recheck running even
                    // when no client connects.
                    serverSocket.setSoTimeout(1000);
                    Socket client = serverSocket.accept();
                    try {
                        clientPool.submit(() -> handleClient(client));
                    } catch (java.util.concurrent.RejectedExecutionException e) {
                        // Accepted while stop() closed the socket: the pool is gone, so close it here.
                        client.close();
                    }
                } catch (java.net.SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    // Errors after stop() are expected from the closed socket and are not logged.
                    if (running) Log.e(TAG, "HTTP server accept error", e);
                }
            }
        }

        private void handleClient(Socket client) {
            try {
                client.setKeepAlive(true);
                client.setTcpNoDelay(true);
                // A client that stays silent for 120 s makes reads throw, which ends the handler
                // through the outer catch.
                client.setSoTimeout(120000); // 2 分钟读超时

                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                byte[] buf = new byte[BUFFER_SIZE];
                StringBuilder request = new StringBuilder();
                int total = 0;
                // 读取完整 HTTP 请求头（最多 64KB）
                while (total < 65536) {
                    int len = in.read(buf, 0, BUFFER_SIZE);
                    if (len <= 0) break;
                    request.append(new String(buf, 0, len, "UTF-8"));
                    total += len;
                    // 检测 HTTP 请求头结束标志 \r\n\r\n
                    if (request.toString().contains("\r\n\r\n")) break;
                }

                String req = request.toString();
                if (req.isEmpty()) { safeClose(client); return; }

                // For "GET /stream?file=f1_ab HTTP/1.1", this gives method "GET" and path
                // "/stream?file=f1_ab"; a request line with no target gives "/".
                String[] lines = req.split("\r\n");
                String method = lines[0].split(" ")[0];
                String path = lines.length > 0 ? lines[0].split(" ").length > 1 ? lines[0].split(" ")[1] : "/" : "/";

                // Only GET and HEAD are served; anything else gets 405 and the connection is
                // closed.
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    sendResponse(out, 405, "Method Not Allowed", "text/plain", "Method Not Allowed".getBytes());
                    safeClose(client);
                    return;
                }
                boolean isHead = "HEAD".equals(method);

                // 解析路径和查询参数
                String query = "";
                int qIdx = path.indexOf('?');
                if (qIdx >= 0) {
                    query = path.substring(qIdx + 1);
                    path = path.substring(0, qIdx);
                }

                // 解析 Range 头
                long rangeStart = -1, rangeEnd = -1;
                boolean hasRange = false;
                // The request line is scanned too, and the match ignores case, so "Range:" and
                // "range:" are both found.
                for (String hdr : lines) {
                    String lower = hdr.toLowerCase();
                    if (lower.startsWith("range:")) {
                        // Only the first Range header is used. For example, "bytes=1000-1999"
                        // gives start 1000 and end 1999. "bytes=1000-" leaves end at -1, which
                        // later becomes fileLen - 1. "bytes=-500" leaves start at -1 and end at
                        // 500, the length of the tail asked for. If the start cannot be parsed it
                        // stays -1, yet hasRange is still set.
                        String rangeVal = hdr.substring(6).trim().replace("bytes=", "");
                        String[] parts = rangeVal.split("-");
                        try {
                            rangeStart = parts[0].isEmpty() ? -1 : Long.parseLong(parts[0]);
                            if (parts.length > 1 && !parts[1].isEmpty())
                                rangeEnd = Long.parseLong(parts[1]);
                        } catch (NumberFormatException ignored) {}
                        hasRange = true;
                        break;
                    }
                }

                if ("/stream".equals(path)) {
                    String fileKey = getQueryParam(query, "file");
                    // An absent parameter and an unknown key both lead to 404.
                    String remotePath = fileKey != null ? fileRegistry.get(fileKey) : null;
                    if (remotePath == null) {
                        sendResponse(out, 404, "Not Found", "text/plain", "File not found".getBytes());
                        safeClose(client);
                        return;
                    }

                    try {
                        SmbFile smbFile = new SmbFile(remotePath, smbContext);
                        // The file length is fetched before any header is sent, because every
                        // response states it in Content-Length or Content-Range.
                        long fileLen = smbFile.length();
                        String mime = getMimeType(remotePath);

                        // HEAD 请求：只返回头，不发 body
                        if (isHead) {
                            // HEAD always reports 200 with the full length, even when a Range
                            // header was sent.
                            String headResp = "HTTP/1.1 200 OK\r\n" +
                                "Content-Type: " + mime + "\r\n" +
                                "Content-Length: " + fileLen + "\r\n" +
                                "Accept-Ranges: bytes\r\n" +
                                "Connection: close\r\n" +
                                "Access-Control-Allow-Origin: *\r\n\r\n";
                            out.write(headResp.getBytes("UTF-8"));
                            out.flush();
                            safeClose(client);
                            return;
                        }

                        // 使用 128KB 缓冲读取 SMB 流
                        try (InputStream smbIn = new java.io.BufferedInputStream(
                            new SmbFileInputStream(smbFile), 131072)) { // 128KB 缓冲

                            if (hasRange) {
                                // With a 5000-byte file and "bytes=1000-", this gives Content-Range
                                // "bytes 1000-4999/5000" and a Content-Length of 4000;
                                // "bytes=-500" gives "bytes 4500-4999/5000". Otherwise a missing or
                                // unparsable start is treated as 0.
                                if (rangeStart < 0 && rangeEnd >= 0) {
                                    rangeStart = Math.max(0, fileLen - rangeEnd);
                                    rangeEnd = fileLen - 1;
                                }
                                if (rangeStart < 0) rangeStart = 0;
                                if (rangeEnd < 0) rangeEnd = fileLen - 1;
                                // For "bytes=1000-1999" this is 1999 - 1000 + 1 = 1000 bytes.
                                long length = rangeEnd - rangeStart + 1;

                                // 跳过 range 起始位置之前的数据
                                long skipped = 0;
                                // skip may return fewer bytes than asked, so it is repeated until
                                // rangeStart is reached or it returns 0 or less.
                                while (skipped < rangeStart) {
                                    long s = smbIn.skip(rangeStart - skipped);
                                    if (s <= 0) break;
                                    skipped += s;
                                }

                                String header = "HTTP/1.1 206 Partial Content\r\n" +
                                    "Content-Type: " + mime + "\r\n" +
                                    "Content-Length: " + length + "\r\n" +
                                    "Content-Range: bytes " + rangeStart + "-" + rangeEnd + "/" + fileLen + "\r\n" +
                                    "Accept-Ranges: bytes\r\n" +
                                    "Connection: close\r\n" +
                                    "Access-Control-Allow-Origin: *\r\n\r\n";
                                out.write(header.getBytes("UTF-8"));
                                // streamCopy sends at most length bytes, matching the
                                // Content-Length just written.
                                streamCopy(smbIn, out, length);
                            } else {
                                // With no Range header, the whole file is sent with status 200.
                                String header = "HTTP/1.1 200 OK\r\n" +
                                    "Content-Type: " + mime + "\r\n" +
                                    "Content-Length: " + fileLen + "\r\n" +
                                    "Accept-Ranges: bytes\r\n" +
                                    "Connection: close\r\n" +
                                    "Access-Control-Allow-Origin: *\r\n\r\n";
                                out.write(header.getBytes("UTF-8"));
                                streamCopy(smbIn, out, fileLen);
                            }
                        }
                    } catch (Exception e) {
                        // SMB failures, such as a missing file or a closed context, are answered
                        // with a 500 whose text body carries the exception message.
                        Log.e(TAG, "Stream error", e);
                        String errBody = "Error: " + e.getMessage();
                        sendResponse(out, 500, "Internal Server Error", "text/plain", errBody.getBytes("UTF-8"));
                    }
                } else {
                    // Any path other than /stream gets 404.
                    sendResponse(out, 404, "Not Found", "text/plain", "Not Found".getBytes());
                }

                out.flush();
                // Each response says Connection: close, so one request is served per connection
                // and the socket is closed here.
                safeClose(client);
            } catch (Exception e) {
                Log.e(TAG, "handleClient error", e);
                safeClose(client);
            }
        }

        /**
         * Close failures are ignored; the connection is being dropped either way.
         */
        private void safeClose(Socket s) { try { s.close(); } catch (IOException e) {} }

        /**
         * Content-Length is the body's byte count, so callers must pass already-encoded bytes.
         */
        private void sendResponse(OutputStream out, int code, String status, String ct, byte[] body) throws IOException {
            String resp = "HTTP/1.1 " + code + " " + status + "\r\n" +
                "Content-Type: " + ct + "\r\n" +
                "Content-Length: " + body.length + "\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n\r\n";
            out.write(resp.getBytes("UTF-8"));
            out.write(body);
            out.flush();
        }

        /**
         * Each read asks for at most min(64 KiB, remaining). For length 100000, that is 65536 and
         * then 34464 bytes, so it never reads past the range. An early end of stream stops the
         * copy and logs the shortfall.
         */
        private void streamCopy(InputStream in, OutputStream out, long length) throws IOException {
            byte[] buf = new byte[65536]; // 64KB 缓冲区
            long total = 0;
            long remaining = length;
            while (remaining > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                if (n == -1) break;
                out.write(buf, 0, n);
                total += n;
                remaining -= n;
            }
            out.flush();
            if (total < length) {
                Log.e(TAG, "streamCopy 数据不足: 期望=" + length + " 实际=" + total + " 差=" + (length - total));
            }
        }

        /**
         * For "file=f1_ab&x=1" and name "file", the result is "f1_ab", URL-decoded. A bare "file"
         * gives "", and a missing name gives null; the first matching pair wins.
         */
        private String getQueryParam(String query, String name) {
            if (query == null || query.isEmpty()) return null;
            String[] pairs = query.split("&");
            for (String p : pairs) {
                String[] kv = p.split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    try { return java.net.URLDecoder.decode(kv[1], "UTF-8"); }
                    catch (java.io.UnsupportedEncodingException e) { return kv[1]; }
                }
                if (kv.length == 1 && kv[0].equals(name)) return "";
            }
            return null;
        }

        private String getMimeType(String path) {
            String ext = "";
            // dot > 0 means a name that starts with its only dot, such as ".mp3", has no
            // extension. An unknown or missing extension maps to application/octet-stream.
            int dot = path.lastIndexOf('.');
            if (dot > 0) ext = path.substring(dot + 1).toLowerCase();
            switch (ext) {
                case "mp3": return "audio/mpeg";
                case "flac": return "audio/flac";
                case "wav": return "audio/wav";
                case "ogg": case "oga": case "spx": return "audio/ogg";
                case "opus": return "audio/opus";
                case "m4a": case "m4b": case "m4r": return "audio/mp4";
                case "mpc": return "audio/x-musepack";
                case "wma": return "audio/x-ms-wma";
                case "aac": return "audio/mp4";
                case "ape": return "audio/ape";
                case "wv": return "audio/x-wavpack";
                case "dsf": case "dff": case "dsdiff": return "audio/dsd";
                case "tak": return "audio/x-tak";
                case "tta": return "audio/x-tta";
                case "aiff": case "aif": case "aifc": return "audio/aiff";
                case "alac": return "audio/mp4";
                case "mp4": case "mov": case "mkv": return "video/mp4";
                case "3gp": return "video/mp4";
                case "mid": case "midi": return "audio/midi";
                case "dts": return "audio/vnd.dts";
                case "dtshd": return "audio/vnd.dts.hd";
                case "thd": return "audio/vnd.dolby.mlp";
                case "ac3": return "audio/ac3";
                case "eac3": return "audio/eac3";
                case "amr": return "audio/amr";
                case "awb": return "audio/amr-wb";
                case "mka": case "webm": return "audio/webm";
                default: return "application/octet-stream";
            }
        }
    }

    @ReactMethod
    public void listFiles(String remotePath, Promise promise) {
        // Connection is checked on the calling thread before the task is queued; downloadFile
        // checks inside its task instead.
        if (smbContext == null) {
            promise.reject("SMB_ERROR", "未连接到服务器");
            return;
        }
        executor.execute(() -> {
            try {
                String path = remotePath;
                if (path == null || path.isEmpty()) {
                    // An empty path lists the root of the connected server, where the entries are
                    // its shares.
                    path = "smb://" + currentServerIp + "/";
                }

                SmbFile smbFile = new SmbFile(path, smbContext);
                SmbFile[] files = smbFile.listFiles();
                WritableArray result = Arguments.createArray();

                // A new formatter is made for each call, so no SimpleDateFormat is shared between
                // pool threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                if (files != null) {
                    for (SmbFile f : files) {
                        WritableMap map = Arguments.createMap();
                        String filePath = f.getPath();
                        // 清理 name：移除尾部斜杠
                        String name = f.getName();
                        // Entries end in "/" for directories; the length check leaves a lone "/"
                        // as it is.
                        if (name.endsWith("/") && name.length() > 1) {
                            name = name.substring(0, name.length() - 1);
                        }
                        map.putString("name", name);
                        map.putString("path", filePath);
                        map.putBoolean("isDirectory", f.isDirectory());
                        // Sizes go to JS as doubles, since the bridge map has no long type;
                        // directories report 0.
                        map.putDouble("size", f.isDirectory() ? 0 : f.length());
                        // lastModified is in epoch milliseconds and is formatted in the device's
                        // default time zone.
                        map.putString("lastModified", sdf.format(new Date(f.lastModified())));

                        if (!f.isDirectory()) {
                            // "Song.FLAC" gives "flac". A leading-dot name like ".hidden" gives ""
                            // because the check needs dot > 0.
                            int dot = name.lastIndexOf('.');
                            String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
                            map.putString("ext", ext);
                        } else {
                            map.putString("ext", "");
                        }

                        result.pushMap(map);
                    }
                }
                promise.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "listFiles error", e);
                promise.reject("SMB_ERROR", "列出文件失败: " + e.getMessage());
            }
        });
    }

    // ========== 下载 ==========

    @ReactMethod
    public void downloadFile(String remotePath, String localPath, Promise promise) {
        executor.execute(() -> {
            // The connection is checked when the task runs, not when it is queued.
            if (smbContext == null) {
                promise.reject("SMB_ERROR", "未连接到服务器");
                return;
            }
            try {
                SmbFile smbFile = new SmbFile(remotePath, smbContext);
                if (!smbFile.exists()) {
                    promise.reject("SMB_ERROR", "文件不存在");
                    return;
                }
                smbFile.length();
                byte[] buf = new byte[65536];
                long total = 0;
                // Both streams are closed when the copy ends or fails, the file first.
                try (SmbFileInputStream smbIn = new SmbFileInputStream(smbFile);
                     FileOutputStream fileOut = new FileOutputStream(localPath)) {
                    // Copies in 64 KiB chunks until the SMB stream reports end of file with -1.
                    while (true) {
                        int n = smbIn.read(buf);
                        if (n == -1) break;
                        fileOut.write(buf, 0, n);
                        total += n;
                    }
                    fileOut.flush();
                }
                // Resolves with the number of bytes actually written to localPath, as a String
                // (the bridge takes no long), as LanFtpModule resolves its count.
                promise.resolve(String.valueOf(total));
            } catch (Exception e) {
                Log.e(TAG, "downloadFile error", e);
                promise.reject("SMB_ERROR", "下载失败: " + e.getMessage());
            }
        });
    }

    @ReactMethod
    public void getShares(String serverIp, String username, String password, String domain, Promise promise) {
        if (smbConfig == null) {
            promise.reject("SMB_ERROR", "SMB 配置初始化失败");
            return;
        }
        // Runs independently of connect: it builds its own context from the arguments and does not
        // touch any module fields.
        executor.execute(() -> {
            try {
                NtlmPasswordAuthenticator ntCreds = null;
                // As in connect, a null or empty username means no authenticator is attached.
                if (username != null && !username.isEmpty()) {
                    ntCreds = new NtlmPasswordAuthenticator(
                        domain != null ? domain : "",
                        username,
                        password != null ? password : ""
                    );
                }

                CIFSContext ctx = new BaseContext(smbConfig);
                if (ntCreds != null) {
                    ctx = ctx.withCredentials(ntCreds);
                }

                String url = "smb://" + serverIp + "/";
                SmbFile rootDir = new SmbFile(url, ctx);
                // Listing a server root returns its shares rather than files.
                SmbFile[] shares = rootDir.listFiles();

                WritableArray result = Arguments.createArray();
                if (shares != null) {
                    for (SmbFile share : shares) {
                        WritableMap map = Arguments.createMap();
                        String name = share.getName();
                        // Unlike listFiles, a lone "/" would be stripped to an empty name here.
                        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                        map.putString("name", name);
                        map.putString("path", share.getPath());
                        // Every entry is reported as a directory without asking the server.
                        map.putBoolean("isDirectory", true);
                        result.pushMap(map);
                    }
                }
                promise.resolve(result);
            } catch (Exception e) {
                promise.reject("SMB_ERROR", "获取共享列表失败: " + e.getMessage());
            }
        });
    }

}
