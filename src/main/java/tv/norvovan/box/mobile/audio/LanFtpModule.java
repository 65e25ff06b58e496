/*
 * Bridges React Native calls to an FTP server. connect stores the host, port and login in module
 * fields and keeps one shared control connection for directory listings. Downloads and streams
 * each open their own connection from those stored values. Listings try UTF-8 and GBK control
 * encodings and remember the one that decoded cleanly in detectedEncoding, which later downloads
 * and new stream servers start from. A file plays either from a local copy, with throttled
 * progress events, or through an embedded loopback HTTP server that maps random ids to FTP paths
 * and turns GET, HEAD and Range requests into FTP transfers. Blocking work runs on a cached thread
 * pool, so bridge calls return at once and settle through their Promise.
 */
package tv.norvovan.box.mobile.audio;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP 客户端模块 + 流地址服务
 *
 * 提供两种播放方式：
 * 1. 下载到本地 → file:// 播放
 * 2. HTTP Range 流式 → http://127.0.0.1:PORT/ 播放（无需全量下载）
 */
public class LanFtpModule extends ReactContextBaseJavaModule {
    private static final String TAG = "LanFtpModule";
    /**
     * Fixed loopback port that the stream server binds and that every URL from getStreamUrl names.
     * Because it never changes, a replaced server has to release it before the new one can bind.
     */
    private static final int HTTP_PORT = 15892;

    private final ReactApplicationContext reactContext;
    /**
     * Shared control connection used only by listFiles. It holds a client only after connect has
     * fully logged in, and disconnect sets it back to null.
     */
    private FTPClient ftpClient;
    /**
     * A cached pool starts a new thread whenever all existing ones are busy, so a long download
     * does not hold back a listing or a stream request.
     */
    private ExecutorService executor;

    // 连接信息
    private String currentHost = "";
    /**
     * Together with the three fields below, this is copied into each download's fresh FTPClient
     * and into every HttpServer built by getStreamUrl, and disconnect resets it.
     */
    private int currentPort = 21;
    private String currentUsername = "";
    private String currentPassword = "";
    /**
     * Control encoding that listFiles tries first. Each connect resets it to UTF-8, and a listing
     * that only reads cleanly with the other encoding replaces it.
     */
    private String detectedEncoding = "UTF-8";

    /**
     * The pool is created here once and shared by every bridge method of this module instance.
     */
    public LanFtpModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.executor = Executors.newCachedThreadPool();
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name through NativeModules.
        return "LanFtpModule";
    }

    @ReactMethod
    public void connect(String host, double port, String username, String password, Promise promise) {
        // The new client is opened and logged in while held in a local variable. It goes into
        // ftpClient only after every step passes, so a failed attempt leaves the previous shared
        // session in place. The stored host and login are overwritten before the attempt, though,
        // so even a failed connect changes what later downloads and stream servers use.
        executor.execute(() -> {
            FTPClient tempClient = null;
            try {
                // 保存连接信息
                currentHost = host;
                // The port arrives from JavaScript as a double. Zero or negative falls back to 21,
                // and a fraction is truncated, e.g. 2121.0 gives 2121, 0 gives 21, 21.9 gives 21.
                currentPort = port > 0 ? (int) port : 21;
                // A null login becomes an empty string, so HttpServer.serves compares plain
                // strings later.
                currentUsername = username != null ? username : "";
                currentPassword = password != null ? password : "";

                tempClient = new FTPClient();

                // 连接到 FTP 服务器
                tempClient.setControlEncoding("UTF-8");
                // connect throws for an unreachable or unresolvable host. That path ends in the
                // catch below, which disconnects the temporary client and rejects.
                tempClient.connect(currentHost, currentPort);

                // This is the reply code of the server greeting. Anything other than a 2xx reply
                // counts as a refusal.
                int reply = tempClient.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    tempClient.disconnect();
                    promise.reject("FTP_ERROR", "FTP 服务器拒绝连接");
                    return;
                }

                // 登录
                boolean success = tempClient.login(currentUsername, currentPassword);
                if (!success) {
                    tempClient.disconnect();
                    promise.reject("FTP_ERROR", "FTP 登录失败");
                    return;
                }

                // 传输类型 + 被动模式
                tempClient.setFileType(FTP.BINARY_FILE_TYPE);
                tempClient.enterLocalPassiveMode();

                // 设置 UTF-8 编码
                try {
                    // OPTS UTF8 ON is sent only when the FEAT reply lists UTF8. Any failure is
                    // ignored, because the control encoding is already UTF-8.
                    if (tempClient.hasFeature("UTF8")) {
                        tempClient.sendCommand("OPTS", "UTF8 ON");
                    }
                } catch (Exception e) {
                    // 忽略编码设置失败
                }
                // A new server starts with a UTF-8 guess, so the first listing tries UTF-8 before
                // GBK.
                this.detectedEncoding = "UTF-8";

                // 断开旧连接
                if (ftpClient != null && ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (IOException e) {
                        // ignore
                    }
                }

                ftpClient = tempClient;
                promise.resolve(true);
            } catch (Exception e) {
                Log.e(TAG, "FTP connect error", e);
                // Only the temporary client is closed here. The shared ftpClient is left untouched
                // by a failed attempt.
                if (tempClient != null && tempClient.isConnected()) {
                    try {
                        tempClient.disconnect();
                    } catch (IOException ignored) {}
                }
                promise.reject("FTP_ERROR", "连接失败: " + e.getMessage());
            }
        });
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        // Logout and disconnect block on the network, so they run on a worker thread. If logout
        // throws, the fields below are not cleared and the promise rejects.
        executor.execute(() -> {
            try {
                if (ftpClient != null && ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
                // After the host is cleared, isConnected answers false even if a client somehow
                // remained.
                ftpClient = null;
                currentHost = "";
                currentPort = 21;
                currentUsername = "";
                currentPassword = "";
                promise.resolve(true);
            } catch (Exception e) {
                promise.reject("FTP_ERROR", e.getMessage());
            }
        });
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        // Runs on the bridge thread and sends no command, so it reports only the local socket
        // state and the stored host, not whether the server still accepts commands.
        promise.resolve(ftpClient != null && ftpClient.isConnected() && !currentHost.isEmpty());
    }

    @ReactMethod
    public void listFiles(String remotePath, Promise promise) {
        // This check runs on the calling thread, so a missing connection rejects at once without
        // using the pool.
        if (ftpClient == null || !ftpClient.isConnected()) {
            promise.reject("FTP_ERROR", "未连接到服务器");
            return;
        }

        executor.execute(() -> {
            try {
                // One control connection serves every listing, so listings take turns on it.
                synchronized (ftpClient) {
                    // A null or empty path lists the root "/".
                    String path = (remotePath != null && !remotePath.isEmpty()) ? remotePath : "/";

                    FTPFile[] files = null;
                    String usedEncoding = null;

                    // 尝试多种编码，选择不产生乱码的
                    String[] encodingsToTry = {detectedEncoding, "GBK".equals(detectedEncoding) ? "UTF-8" : "GBK"};
                    for (String enc : encodingsToTry) {
                        try {
                            ftpClient.setControlEncoding(enc);
                            files = ftpClient.listFiles(path);
                            // An empty listing is neither accepted nor cleared. If both encodings
                            // return an empty array, files stays empty rather than null, so the
                            // fallback below is skipped and the promise resolves an empty list.
                            if (files != null && files.length > 0) {
                                boolean hasGarbled = false;
                                for (FTPFile f : files) {
                                    String fn = f.getName();
                                    if (fn != null && !fn.isEmpty() && !".".equals(fn) && !"..".equals(fn)) {
                                        // A name holding any of these four characters marks the
                                        // whole listing as mis-decoded under this encoding, and
                                        // the next encoding is tried. "." and ".." are not
                                        // checked.
                                        if (fn.contains("\u9429") || fn.contains("\u93c9") || fn.contains("\u9352") || fn.contains("\u59a4")) {
                                            hasGarbled = true;
                                            Log.w(TAG, "listFiles encoding=" + enc + " has garbled chars, trying next encoding");
                                            break;
                                        }
                                    }
                                }
                                if (!hasGarbled) {
                                    usedEncoding = enc;
                                    break;
                                }
                                // Clearing files makes a rejected listing look like a failure. If
                                // both encodings are rejected, the fallback below relists once
                                // with detectedEncoding.
                                files = null;
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "listFiles encoding=" + enc + " failed: " + e.getMessage());
                        }
                    }

                    // This final listing has no catch of its own. An exception here reaches the
                    // outer catch and rejects the promise.
                    if (files == null) {
                        ftpClient.setControlEncoding(detectedEncoding);
                        files = ftpClient.listFiles(path);
                        Log.w(TAG, "listFiles fallback to default encoding=" + detectedEncoding);
                    }

                    // Only a clean listing under a different encoding updates the field. Later
                    // downloads and newly built stream servers then start from that encoding.
                    if (usedEncoding != null && !usedEncoding.equals(detectedEncoding)) {
                        detectedEncoding = usedEncoding;
                    }

                    WritableArray result = Arguments.createArray();
                    // The formatter is made per call and used only inside this lock. Times are
                    // formatted in the device's default locale and time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    if (files != null) {
                        for (FTPFile file : files) {
                            WritableMap fileMap = Arguments.createMap();

                            String fileName = file.getName();
                            if (".".equals(fileName) || "..".equals(fileName)) {
                                continue;
                            }

                            // The join avoids a doubled slash: "/music/" and "a.mp3" give
                            // "/music/a.mp3", and "/music" gives the same result.
                            String fullPath = path.endsWith("/") ? path + fileName : path + "/" + fileName;

                            fileMap.putString("name", fileName);
                            fileMap.putString("path", fullPath);
                            fileMap.putBoolean("isDirectory", file.isDirectory());

                            long fileSize = 0;
                            if (!file.isDirectory()) {
                                boolean sizeSuccess = false;
                                try {
                                    // Each file costs one SIZE round trip on the shared control
                                    // connection, made while the lock is held. A "213 12345" reply
                                    // gives "12345" after the first four characters are dropped
                                    // and the rest is trimmed.
                                    int sizeReply = ftpClient.sendCommand("SIZE", fullPath);
                                    if (sizeReply == FTPReply.FILE_STATUS) {
                                        String sizeStr = ftpClient.getReplyString();
                                        if (sizeStr != null && sizeStr.length() > 4) {
                                            String sizeOnly = sizeStr.substring(4).trim();
                                            if (!sizeOnly.isEmpty()) {
                                                fileSize = Long.parseLong(sizeOnly);
                                                sizeSuccess = true;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // SIZE 命令失败
                                }
                                // If SIZE is refused, throws or cannot be parsed, the size parsed
                                // from the LIST line is used instead.
                                if (!sizeSuccess) {
                                    fileSize = file.getSize();
                                }
                            }
                            // The bridge map has no long type. A double holds byte counts exactly
                            // up to 2^53.
                            fileMap.putDouble("size", fileSize);

                            // The listing parser may give no timestamp, in which case the entry
                            // reports an empty string.
                            if (file.getTimestamp() != null) {
                                fileMap.putString("lastModified", sdf.format(new Date(file.getTimestamp().getTimeInMillis())));
                            } else {
                                fileMap.putString("lastModified", "");
                            }

                            if (!file.isDirectory()) {
                                // dot > 0 means a name starting with a dot, such as ".hidden", has
                                // no extension. "Song.MP3" gives "mp3" and "a.tar.gz" gives "gz".
                                int dot = fileName.lastIndexOf('.');
                                String ext = (dot > 0) ? fileName.substring(dot + 1).toLowerCase() : "";
                                fileMap.putString("ext", ext);
                            } else {
                                fileMap.putString("ext", "");
                            }

                            result.pushMap(fileMap);
                        }
                    }

                    promise.resolve(result);
                }
            } catch (Exception e) {
                Log.e(TAG, "listFiles error", e);
                promise.reject("FTP_ERROR", "列出文件失败: " + e.getMessage());
            }
        });
    }

    @ReactMethod
    public void downloadFile(String remotePath, String localPath, String taskId, Promise promise) {
        // Each download opens its own connection from the stored host and login. It never touches
        // ftpClient or its lock, so it can run next to a listing or another download.
        executor.execute(() -> {
            FTPClient downloadClient = null;
            try {
                // 新建独立连接

                downloadClient = new FTPClient();
                // Connecting gets 15 s. The data connection may stall 60 s between reads, and the
                // control connection has a 20 s read timeout.
                downloadClient.setConnectTimeout(15000);
                downloadClient.setDataTimeout(60000);
                downloadClient.setDefaultTimeout(20000);

                // It starts with detectedEncoding so that path names are encoded the way the last
                // clean listing decoded them.
                downloadClient.setControlEncoding(detectedEncoding);
                downloadClient.connect(currentHost, currentPort);

                int reply = downloadClient.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    // The early returns skip logout, but the finally block still disconnects the
                    // client.
                    promise.reject("FTP_ERROR", "连接失败: " + downloadClient.getReplyString());
                    return;
                }

                boolean success = downloadClient.login(currentUsername, currentPassword);
                if (!success) {
                    promise.reject("FTP_ERROR", "登录失败: " + downloadClient.getReplyString());
                    return;
                }

                // 传输类型 + 被动模式
                downloadClient.setFileType(FTP.BINARY_FILE_TYPE);
                downloadClient.enterLocalPassiveMode();

                // 使用 RETR 命令下载文件
                Object[] streamResult = retrieveFileStreamSafeWithSize(downloadClient, remotePath);
                long remoteFileSize = (long) streamResult[0];
                InputStream inputStream = (InputStream) streamResult[1];

                // A null stream means every RETR form the helper tried was refused.
                if (inputStream == null) {
                    String ftpReply = downloadClient.getReplyString();
                    Log.e(TAG, "downloadFile retrieveFileStream failed: " + ftpReply);
                    promise.reject("FTP_ERROR", "下载失败: " + ftpReply);
                    return;
                }

                // 写入本地文件
                byte[] buffer = new byte[65536];
                int bytesRead;
                long totalRead = 0;
                // Starting at 0 makes the first chunk report progress at once. After that, reports
                // come at most about every 500 ms.
                long lastProgressTime = 0;

                // Both streams are closed when the copy ends or fails, the file first.
                try (InputStream in = inputStream; FileOutputStream fos = new FileOutputStream(localPath)) {
                    while ((bytesRead = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;

                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime > 500) {
                            // The total is 0 when SIZE failed, so listeners get no real total in
                            // that case. The last event may lag behind the final count, which the
                            // resolved value carries.
                            sendProgress(taskId, totalRead, remoteFileSize);
                            lastProgressTime = now;
                        }
                    }

                    fos.flush();
                }

                // completePendingCommand reads the server's end-of-transfer reply. It must come
                // after the stream is closed and before logout can use the control connection. A
                // failure here is only logged, and the written file is kept.
                if (!downloadClient.completePendingCommand()) {
                    Log.w(TAG, "downloadFile completePendingCommand failed: " + downloadClient.getReplyString());
                }

                downloadClient.logout();

                // The byte count is resolved as a decimal string, e.g. "5242880".
                promise.resolve(String.valueOf(totalRead));
            } catch (Exception e) {
                Log.e(TAG, "downloadFile error", e);
                promise.reject("DOWNLOAD_ERROR", "下载失败: " + e.getMessage());
            } finally {
                if (downloadClient != null && downloadClient.isConnected()) {
                    try {
                        downloadClient.disconnect();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        });
    }

    /**
     * 获取 FTP 文件流并同时尝试获取文件大小
     * @return Object[]{long fileSize, InputStream stream}
     */
    private static Object[] retrieveFileStreamSafeWithSize(FTPClient ftpClient, String remotePath) {
        // Works in three tiers and returns the first stream obtained as {size, stream}, or {0L,
        // null}. First it asks SIZE on the full path, then RETR on the full path. Then it changes
        // into the parent directory, probes SIZE under UTF-8 and then GBK, and tries RETR on the
        // bare name as is, re-encoded from UTF-8 bytes, and re-encoded from GBK bytes. Callers
        // pass a client they own for a single transfer, so a changed working directory or control
        // encoding stays local to that transfer.
        long fileSize = 0;
        try {
            // SIZE has to be sent before RETR. Once the data stream is open, the control
            // connection waits for the transfer reply.
            int sizeReply = ftpClient.sendCommand("SIZE", remotePath);
            if (sizeReply == FTPReply.FILE_STATUS) {
                String sizeStr = ftpClient.getReplyString();
                if (sizeStr != null && sizeStr.length() > 4) {
                    // A reply that does not parse throws into the catch, leaving the size at 0.
                    fileSize = Long.parseLong(sizeStr.substring(4).trim());
                }
            }
        } catch (Exception e) {
            // SIZE 命令不支持，忽略
        }

        try {
            InputStream stream = ftpClient.retrieveFileStream(remotePath);
            if (stream != null) {
                return new Object[]{fileSize, stream};
            }
            ftpClient.getReplyString();
        } catch (Exception e) {
            // 忽略，走 CWD+RETR 方式
        }

        try {
            int lastSlash = remotePath.lastIndexOf('/');
            // A path with no slash, or with only a leading one such as "/song.mp3" (lastSlash 0),
            // has no parent directory to enter, so the helper gives up here.
            if (lastSlash <= 0) {
                return new Object[]{0L, null};
            }
            // For example, "/music/a b.flac" splits into dir "/music" and filename "a b.flac".
            String dir = remotePath.substring(0, lastSlash);
            String filename = remotePath.substring(lastSlash + 1);
            String originalDir = ftpClient.printWorkingDirectory();

            boolean cwdOk = ftpClient.changeWorkingDirectory(dir);
            // If the absolute directory is refused, the same directory is tried again relative to
            // the current one, e.g. "/music" becomes "music".
            if (!cwdOk && dir.startsWith("/")) {
                cwdOk = ftpClient.changeWorkingDirectory(dir.substring(1));
            }

            if (cwdOk) {
                // Each refused SIZE is retried with the name re-encoded. The loop stops at the
                // first parsed size, which leaves the control encoding at UTF-8 if that round
                // succeeded and at GBK otherwise.
                String[] sizeEncodings = {"UTF-8", "GBK"};
                for (String enc : sizeEncodings) {
                    try {
                        ftpClient.setControlEncoding(enc);
                        int sizeReply = ftpClient.sendCommand("SIZE", filename);
                        if (sizeReply == FTPReply.FILE_STATUS) {
                            String sizeStr = ftpClient.getReplyString();
                            if (sizeStr != null && sizeStr.length() > 4) {
                                fileSize = Long.parseLong(sizeStr.substring(4).trim());
                                break;
                            }
                        } else {
                            try {
                                // Decoding as ISO-8859-1 maps each byte to exactly one character
                                // in 0 to 255, so the name's UTF-8 bytes are carried as one
                                // character per byte.
                                String isoName = new String(filename.getBytes("UTF-8"), "ISO-8859-1");
                                int sizeReply2 = ftpClient.sendCommand("SIZE", isoName);
                                if (sizeReply2 == FTPReply.FILE_STATUS) {
                                    String sizeStr2 = ftpClient.getReplyString();
                                    if (sizeStr2 != null && sizeStr2.length() > 4) {
                                        fileSize = Long.parseLong(sizeStr2.substring(4).trim());
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                                Log.w(TAG, "retrieveFileStream SIZE UTF-8 encoding exception: " + ex.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "retrieveFileStream SIZE encoding=" + enc + " exception: " + e.getMessage());
                    }
                }

                // This RETR uses whatever control encoding the size loop left set.
                InputStream stream = ftpClient.retrieveFileStream(filename);
                if (stream != null) {
                    return new Object[]{fileSize, stream};
                }
                Log.w(TAG, "retrieveFileStream CWD+RETR also failed: " + ftpClient.getReplyString() + " file=" + filename);

                try {
                    String utf8Name = new String(filename.getBytes("UTF-8"), "ISO-8859-1");
                    InputStream stream2 = ftpClient.retrieveFileStream(utf8Name);
                    if (stream2 != null) {
                        return new Object[]{fileSize, stream2};
                    }
                    Log.w(TAG, "retrieveFileStream CWD+RETR UTF-8 encoded failed: " + ftpClient.getReplyString());
                } catch (Exception e2) {
                    Log.w(TAG, "retrieveFileStream UTF-8 encoding exception: " + e2.getMessage());
                }

                try {
                    // Same one-character-per-byte form, built from the GBK bytes of the name.
                    String gbkName = new String(filename.getBytes("GBK"), "ISO-8859-1");
                    InputStream stream3 = ftpClient.retrieveFileStream(gbkName);
                    if (stream3 != null) {
                        return new Object[]{fileSize, stream3};
                    }
                    Log.w(TAG, "retrieveFileStream CWD+RETR GBK encoded failed: " + ftpClient.getReplyString());
                } catch (Exception e3) {
                    Log.w(TAG, "retrieveFileStream GBK encoding exception: " + e3.getMessage());
                }
            } else {
                Log.w(TAG, "retrieveFileStream CWD failed for dir=" + dir + ": " + ftpClient.getReplyString());
            }

            // The original directory is restored only when no stream was obtained, because every
            // successful tier returns before reaching this point.
            try {
                ftpClient.changeWorkingDirectory(originalDir);
            } catch (Exception ignored) {}
        } catch (Exception e) {
            Log.w(TAG, "retrieveFileStream CWD+RETR exception: " + e.getMessage());
        }
        return new Object[]{0L, null};
    }

    private void sendProgress(String taskId, long downloaded, long total) {
        // Progress is keyed by taskId so JavaScript can tell parallel downloads apart. Any error
        // while emitting, for example when the bridge is not ready, is logged and swallowed so it
        // cannot abort the copy loop.
        try {
            WritableMap params = Arguments.createMap();
            params.putString("taskId", taskId);
            params.putDouble("downloaded", downloaded);
            params.putDouble("total", total);

            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("lanFtpDownloadProgress", params);
        } catch (Exception e) {
            Log.e(TAG, "sendProgress error", e);
        }
    }

    // ===== HTTP 流服务器 =====

    private HttpServer httpServer;

    /**
     * 获取 FTP 文件的流地址 (HTTP Range 代理模式)
     * 返回本地 HTTP 地址，播放器可定位播放 FTP 文件
     */
    @ReactMethod
    public void getStreamUrl(String remotePath, Promise promise) {
        executor.execute(() -> {
            try {
                // One request at a time builds, replaces or uses the server.
                synchronized (LanFtpModule.this) {
                    // 启动 HTTP 服务器（如果没有运行）
                    // A server built for another host or login is stopped and replaced, which
                    // ends the ids it gave out.
                    if (httpServer == null || !httpServer.isRunning()
                            || !httpServer.serves(currentHost, currentPort, currentUsername, currentPassword)) {
                        // A server is rebuilt when none exists, when it has stopped, or when the
                        // stored host, port or login differ from its own. It keeps the encoding it
                        // was built with until it is rebuilt.
                        if (httpServer != null) {
                            httpServer.stop();
                            // The port is free again only once the accept thread has left accept.
                            if (httpServer.serverThread != null) httpServer.serverThread.join();
                        }
                        // The server takes a snapshot of the connection fields and
                        // detectedEncoding. Its client threads never read the module's fields
                        // again.
                        httpServer = new HttpServer(HTTP_PORT, currentHost, currentPort,
                                                    currentUsername, currentPassword, detectedEncoding);
                        httpServer.start();
                    }
                    // 注册文件路径，获取文件 ID
                    String fileId = httpServer.registerFile(remotePath);
                    String streamUrl = "http://127.0.0.1:" + HTTP_PORT + "/stream?file=" + fileId;
                    promise.resolve(streamUrl);
                }
            } catch (Exception e) {
                Log.e(TAG, "getStreamUrl error", e);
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
     * HTTP 代理服务器 - 将 FTP 文件代理为 HTTP Range 流式服务
     */
    public static class HttpServer {
        /**
         * The port and FTP settings are fixed at construction, and every client thread connects
         * with them.
         */
        private final int port;
        private final String ftpHost;
        private final int ftpPort;
        private final String ftpUsername;
        private final String ftpPassword;
        private final String encoding;
        private ServerSocket serverSocket;
        private Thread serverThread;
        /**
         * volatile because stop runs on a module thread while acceptLoop reads the flag on the
         * server thread.
         */
        private volatile boolean running = false;
        
        // 文件 ID → FTP 路径 映射
        private final Map<String, String> fileRegistry = new ConcurrentHashMap<>();
        /**
         * Incremented only inside getStreamUrl's module lock. It makes each id on this server
         * distinct.
         */
        private int fileCounter = 0;
        /**
         * The random part makes an id impossible to derive from the counter alone.
         */
        private final SecureRandom random = new SecureRandom();

        public HttpServer(int port, String ftpHost, int ftpPort, String ftpUsername, String ftpPassword, String encoding) {
            this.port = port;
            this.ftpHost = ftpHost;
            this.ftpPort = ftpPort;
            this.ftpUsername = ftpUsername;
            this.ftpPassword = ftpPassword;
            this.encoding = encoding != null ? encoding : "UTF-8";
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The comparison is exact on all four values. A changed password alone is enough to make
         * getStreamUrl rebuild the server.
         */
        boolean serves(String host, int port, String username, String password) {
            return ftpHost.equals(host) && ftpPort == port
                    && ftpUsername.equals(username) && ftpPassword.equals(password);
        }

        /**
         * 注册文件路径，返回文件 ID
         */
        public String registerFile(String remotePath) {
            // For example, the first call gives "f1_" followed by 32 hex digits.
            fileCounter++;
            String fileId = "f" + fileCounter + "_" + randomToken();
            fileRegistry.put(fileId, remotePath);
            return fileId;
        }

        private String randomToken() {
            // 16 random bytes become 32 lowercase hex digits. Masking with 0xff makes a negative
            // byte format as two digits, e.g. -1 gives "ff".
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }

        public void start() throws IOException {
            // Address reuse is set before bind so a recently closed socket on the fixed port does
            // not block rebinding. Binding to loopback means only clients on the device can
            // connect, and the backlog is 50.
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            // The flag is set before the thread starts, so the loop does not exit on its first
            // check.
            running = true;

            serverThread = new Thread(() -> acceptLoop(), "FtpHttpServer");
            // Daemon threads do not keep the process alive.
            serverThread.setDaemon(true);
            serverThread.start();
        }

        public void stop() {
            // The flag is cleared before the socket closes, so the accept error the close causes
            // is not logged as a failure.
            running = false;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        private void acceptLoop() {
            while (running) {
                try {
                    // 设置超时，避免无限阻塞
                    serverSocket.setSoTimeout(1000);
                    Socket client = serverSocket.accept();
                    // Each connection gets a thread of its own, so a long-running stream holds up
                    // no other connection.
                    Thread clientThread = new Thread(() -> handleClient(client), "FtpHttpClient");
                    clientThread.setDaemon(true);
                    clientThread.start();
                } catch (SocketTimeoutException e) {
                    // 超时是正常的，继续循环
                } catch (IOException e) {
                    // An accept failure while still running is logged, and the loop keeps
                    // accepting.
                    if (running) {
                        Log.e(TAG, "HTTP server accept error", e);
                    }
                }
            }
        }

        /**
         * The extension is lower-cased, so "Track.FLAC" gives "audio/flac". Names without an
         * extension, or with an unknown one, give "application/octet-stream". Several containers
         * share a type: mp4, mkv, mov and 3gp all answer "video/mp4".
         */
        private String getMimeType(String fileName) {
            String ext = "";
            int dot = fileName.lastIndexOf('.');
            if (dot > 0) ext = fileName.substring(dot + 1).toLowerCase();
            switch (ext) {
                // Video
                case "mp4": case "mkv": case "mov": case "3gp":
                    return "video/mp4";
                // Standard Audio
                case "mp3": return "audio/mpeg";
                case "wav": return "audio/wav";
                case "ogg": case "oga": case "spx": return "audio/ogg";
                case "opus": return "audio/opus";
                case "ape": return "audio/ape";
                case "flac": return "audio/flac";
                case "aac": case "m4a": case "m4b": case "m4r": return "audio/mp4";
                case "alac": return "audio/mp4";
                case "mid": case "midi": return "audio/midi";
                case "wv": return "audio/x-wavpack";
                case "aif": case "aiff": case "aifc": return "audio/aiff";
                case "wma": return "audio/x-ms-wma";
                case "amr": return "audio/amr";
                case "awb": return "audio/amr-wb";
                case "ac3": return "audio/ac3";
                case "eac3": return "audio/eac3";
                case "dts": return "audio/vnd.dts";
                case "dtshd": return "audio/vnd.dts.hd";
                case "thd": return "audio/vnd.dolby.mlp";
                case "mka": case "webm": return "audio/webm";
                // Hi-Fi Audio
                case "dsf": case "dff": case "dsdiff": return "audio/dsd";
                case "tta": return "audio/x-tta";
                case "tak": return "audio/x-tak";
                case "mpc": return "audio/x-musepack";
                default: return "application/octet-stream";
            }
        }

        /**
         * Returns the first matching key only. Its value is URL-decoded as UTF-8, a bare key
         * without "=" gives "", and a missing key gives null. For example, "file=f2_ab&x=1" with
         * key "file" gives "f2_ab".
         */
        private String getQueryParam(String query, String key) {
            if (query == null || query.isEmpty()) return null;
            String[] params = query.split("&");
            for (String param : params) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2 && kv[0].equals(key)) {
                    try {
                        return URLDecoder.decode(kv[1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return kv[1];
                    }
                }
                if (kv.length == 1 && kv[0].equals(key)) return "";
            }
            return null;
        }

        /**
         * Serves one request per connection. It reads the head, parses the method, path, query and
         * first Range header, and answers errors with 404, 405 or 500. HEAD is answered from a
         * SIZE probe alone, while GET opens an FTP transfer and copies bytes. The finally block
         * closes both the FTP client and the socket on every path, including early returns.
         */
        private void handleClient(Socket client) {
            FTPClient ftpClient = null;
            try {
                client.setKeepAlive(true);
                client.setTcpNoDelay(true);
                // A 30 s read timeout keeps a silent client from holding this thread forever.
                client.setSoTimeout(30000);
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();

                byte[] buffer = new byte[8192];
                int totalRead = 0;
                StringBuilder headBuilder = new StringBuilder();

                // Reads until the blank line that ends the head, end of stream, or 64 KiB. Each
                // chunk is decoded on its own, and any body is ignored.
                while (totalRead < 65536) {
                    int bytesRead = in.read(buffer, 0, buffer.length);
                    if (bytesRead <= 0) break;
                    headBuilder.append(new String(buffer, 0, bytesRead, "UTF-8"));
                    totalRead += bytesRead;
                    if (headBuilder.toString().contains("\r\n\r\n")) break;
                }

                String request = headBuilder.toString();
                // An empty head means the client closed without sending anything.
                if (request.isEmpty()) return;

                String[] reqLines = request.split("\r\n");
                // For example, "GET /stream?file=f1_x HTTP/1.1" gives method "GET" and path
                // "/stream?file=f1_x".
                String[] requestLine = reqLines[0].split(" ");
                String method = requestLine[0];
                String path = requestLine.length > 1 ? requestLine[1] : "/";

                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    sendResponse(out, 405, "Method Not Allowed", "text/plain", "Method Not Allowed".getBytes());
                    client.close();
                    return;
                }

                boolean isHead = "HEAD".equals(method);

                String query = "";
                // The query is cut off the path before routing, so only the bare path is compared
                // with "/stream".
                int queryIndex = path.indexOf('?');
                if (queryIndex >= 0) {
                    query = path.substring(queryIndex + 1);
                    path = path.substring(0, queryIndex);
                }

                long rangeStart = -1, rangeEnd = -1;
                boolean hasRange = false;
                // Only the first Range header counts. "bytes=1000-" gives start 1000 and end -1,
                // and "bytes=1000-1999" gives 1000 and 1999. A suffix form "bytes=-500" leaves
                // start at -1, so the request is later served as a full 200 response.
                for (String line : reqLines) {
                    if (line.toLowerCase().startsWith("range:")) {
                        String rangeValue = line.substring(6).trim().replace("bytes=", "");
                        String[] rangeParts = rangeValue.split("-");
                        try {
                            rangeStart = rangeParts[0].isEmpty() ? -1 : Long.parseLong(rangeParts[0]);
                            rangeEnd = (rangeParts.length > 1 && !rangeParts[1].isEmpty()) ? Long.parseLong(rangeParts[1]) : -1;
                        } catch (NumberFormatException ignored) {}
                        hasRange = true;
                        break;
                    }
                }

                if (!path.equals("/stream")) {
                    sendResponse(out, 404, "Not Found", "text/plain", "Not Found".getBytes());
                    client.close();
                    return;
                }

                String fileId = getQueryParam(query, "file");
                // An id that is not registered, or that came from a server since replaced, gets a
                // 404.
                String remotePath = fileRegistry.get(fileId);

                if (remotePath == null) {
                    sendResponse(out, 404, "Not Found", "text/plain", "File not found".getBytes());
                    client.close();
                    return;
                }

                // HEAD 请求：只需获取文件大小，不需要下载
                if (isHead) {
                    // HEAD opens its own short connection only to learn the size. If every probe
                    // fails, the answer is still 200, with Content-Length 0.
                    long fileSize = 0;
                    try {
                        ftpClient = new FTPClient();
                        ftpClient.setConnectTimeout(10000);
                        ftpClient.connect(ftpHost, ftpPort);
                        if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) && ftpClient.login(ftpUsername, ftpPassword)) {
                            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                            ftpClient.enterLocalPassiveMode();
                            // The full path is tried under the server's encoding and then the
                            // other one. Each refusal is retried with the one-character-per-byte
                            // form of the UTF-8 bytes.
                            String[] headEncodings = {encoding, "GBK".equals(encoding) ? "UTF-8" : "GBK"};
                            for (String hEnc : headEncodings) {
                                try {
                                    ftpClient.setControlEncoding(hEnc);
                                    int sizeReply = ftpClient.sendCommand("SIZE", remotePath);
                                    if (sizeReply == FTPReply.FILE_STATUS) {
                                        String sizeStr = ftpClient.getReplyString();
                                        if (sizeStr != null && sizeStr.length() > 4) {
                                            fileSize = Long.parseLong(sizeStr.substring(4).trim());
                                            break;
                                        }
                                    } else {
                                        try {
                                            String isoPath = new String(remotePath.getBytes("UTF-8"), "ISO-8859-1");
                                            int sizeReply2 = ftpClient.sendCommand("SIZE", isoPath);
                                            if (sizeReply2 == FTPReply.FILE_STATUS) {
                                                String sizeStr2 = ftpClient.getReplyString();
                                                if (sizeStr2 != null && sizeStr2.length() > 4) {
                                                    fileSize = Long.parseLong(sizeStr2.substring(4).trim());
                                                    break;
                                                }
                                            }
                                        } catch (Exception uex) {
                                            Log.w(TAG, "HEAD SIZE UTF-8 encoding failed: " + uex.getMessage());
                                        }
                                    }
                                } catch (Exception qex) {
                                    Log.w(TAG, "HEAD SIZE encoding=" + hEnc + " failed: " + qex.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "HEAD SIZE query failed: " + e.getMessage());
                    } finally {
                        if (ftpClient != null && ftpClient.isConnected()) {
                            try { ftpClient.logout(); ftpClient.disconnect(); } catch (Exception ignored) {}
                            ftpClient = null;
                        }
                    }
                    // The type comes only from the extension of the registered path.
                    String headMime = getMimeType(remotePath);
                    out.write(("HTTP/1.1 200 OK\r\n"
                            + "Content-Type: " + headMime + "\r\n"
                            + "Content-Length: " + fileSize + "\r\n"
                            + "Accept-Ranges: bytes\r\n"
                            + "Connection: keep-alive\r\n"
                            + "Keep-Alive: timeout=30\r\n"
                            + "Access-Control-Allow-Origin: *\r\n"
                            + "\r\n").getBytes("UTF-8"));
                    out.flush();
                    try { client.close(); } catch (Exception ignored) {}
                    return;
                }

                // GET 请求：创建 FTP 连接并下载
                String[] getEncodings = {encoding, "GBK".equals(encoding) ? "UTF-8" : "GBK"};
                String mimeType = getMimeType(remotePath);
                long fileSize = 0;
                InputStream ftpStream = null;
                String streamError = null;

                for (int encIdx = 0; encIdx < getEncodings.length; encIdx++) {
                    try {
                        String enc = getEncodings[encIdx];
                        if (ftpClient != null && ftpClient.isConnected()) {
                            try { ftpClient.logout(); ftpClient.disconnect(); } catch (Exception ignored) {}
                            ftpClient = null;
                        }
                        ftpClient = new FTPClient();
                        ftpClient.setConnectTimeout(10000);
                        ftpClient.setDataTimeout(30000);
                        ftpClient.setDefaultTimeout(15000);
                        ftpClient.setControlEncoding(enc);
                        ftpClient.connect(ftpHost, ftpPort);
                        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                            streamError = "FTP connect failed: " + ftpClient.getReplyString();
                            continue;
                        }
                        if (!ftpClient.login(ftpUsername, ftpPassword)) {
                            streamError = "FTP login failed: " + ftpClient.getReplyString();
                            continue;
                        }
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        ftpClient.enterLocalPassiveMode();
                        // OPTS UTF8 ON is sent only in the UTF-8 attempt, and only when FEAT lists
                        // UTF8.
                        if ("UTF-8".equals(enc)) {
                            if (ftpClient.hasFeature("UTF8")) {
                                try {
                                    ftpClient.sendCommand("OPTS", "UTF8 ON");
                                } catch (Exception ignored) {}
                            }
                        }

                        // 按文件名查询大小，依次尝试两种编码
                        fileSize = 0;
                        // This SIZE uses the bare file name before any directory change, so it
                        // resolves against the login directory. A positive size from the helper
                        // below replaces it.
                        int lastSlash = remotePath.lastIndexOf('/');
                        if (lastSlash > 0) {
                            String fileName = remotePath.substring(lastSlash + 1);
                            String[] sizeEncodings = {enc, "GBK".equals(enc) ? "UTF-8" : "GBK"};
                            for (String sizeEnc : sizeEncodings) {
                                try {
                                    ftpClient.setControlEncoding(sizeEnc);
                                    int sizeReply = ftpClient.sendCommand("SIZE", fileName);
                                    if (sizeReply == FTPReply.FILE_STATUS) {
                                        String sizeStr = ftpClient.getReplyString();
                                        if (sizeStr != null && sizeStr.length() > 4) {
                                            fileSize = Long.parseLong(sizeStr.substring(4).trim());
                                            break;
                                        }
                                    } else {
                                        try {
                                            String isoName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
                                            int sizeReply2 = ftpClient.sendCommand("SIZE", isoName);
                                            if (sizeReply2 == FTPReply.FILE_STATUS) {
                                                String sizeStr2 = ftpClient.getReplyString();
                                                if (sizeStr2 != null && sizeStr2.length() > 4) {
                                                    fileSize = Long.parseLong(sizeStr2.substring(4).trim());
                                                    break;
                                                }
                                            }
                                        } catch (Exception uex) {
                                            Log.w(TAG, "SIZE UTF-8 encoding failed: " + uex.getMessage());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "SIZE encoding=" + sizeEnc + " failed: " + e.getMessage());
                                }
                            }
                        }

                        // The restart offset makes the server begin the transfer at the requested
                        // byte, so the stream starts where the Range asks.
                        if (hasRange && rangeStart >= 0) {
                            ftpClient.setRestartOffset(rangeStart);
                        }

                        Object[] streamResult = retrieveFileStreamSafeWithSize(ftpClient, remotePath);
                        long streamFileSize = (long) streamResult[0];
                        ftpStream = (InputStream) streamResult[1];

                        // A positive size from the helper wins over the bare-name probe.
                        if (streamFileSize > 0) fileSize = streamFileSize;

                        if (ftpStream != null) {
                            streamError = null;
                            break;
                        } else {
                            String fallbackReply = ftpClient.getReplyString();
                            streamError = "retrieveFileStream null: " + fallbackReply;
                            Log.w(TAG, "Stream failed encoding=" + enc + " reply=" + fallbackReply + " file=" + remotePath);
                        }
                    } catch (Exception e) {
                        streamError = e.getClass().getSimpleName() + ": " + e.getMessage();
                        Log.w(TAG, "Stream exception encoding=" + getEncodings[encIdx] + ": " + streamError);
                    }
                }

                try {
                    // A 500 is sent only when neither encoding produced a stream, and its body
                    // carries the last error recorded.
                    if (ftpStream == null) {
                        Log.e(TAG, "Stream all encodings failed, file=" + remotePath + " error=" + streamError);
                        sendResponse(out, 500, "Internal Server Error", "text/plain", ("FTP stream error: " + streamError).getBytes("UTF-8"));
                        return;
                    }

                    try {
                        if (hasRange && rangeStart >= 0) {
                            if (rangeStart < 0) rangeStart = 0;
                            // An open end means the last byte. For example, a 10,000,000-byte file
                            // with "bytes=2000000-" gives end 9999999, length 8000000 and "bytes
                            // 2000000-9999999/10000000".
                            if (rangeEnd < 0) rangeEnd = fileSize - 1;
                            long contentLength = rangeEnd - rangeStart + 1;
                            String contentRange = "bytes " + rangeStart + "-" + rangeEnd + "/" + fileSize;

                            out.write(("HTTP/1.1 206 Partial Content\r\n"
                                    + "Content-Type: " + mimeType + "\r\n"
                                    + "Content-Length: " + contentLength + "\r\n"
                                    + "Content-Range: " + contentRange + "\r\n"
                                    + "Accept-Ranges: bytes\r\n"
                                    + "Connection: keep-alive\r\n"
                                    + "Keep-Alive: timeout=30\r\n"
                                    + "Access-Control-Allow-Origin: *\r\n"
                                    + "\r\n").getBytes("UTF-8"));
                            // The copy stops at contentLength, so the transfer, which runs to the
                            // end of the file, is not sent past the requested end.
                            streamCopy(ftpStream, out, contentLength);
                        } else {
                            out.write(("HTTP/1.1 200 OK\r\n"
                                    + "Content-Type: " + mimeType + "\r\n"
                                    + "Content-Length: " + fileSize + "\r\n"
                                    + "Accept-Ranges: bytes\r\n"
                                    + "Connection: keep-alive\r\n"
                                    + "Keep-Alive: timeout=30\r\n"
                                    + "Access-Control-Allow-Origin: *\r\n"
                                    + "\r\n").getBytes("UTF-8"));
                            // Without a range, the whole file is sent, bounded by the size learned
                            // from SIZE.
                            streamCopy(ftpStream, out, fileSize);
                        }
                    } finally {
                        // The data stream is closed before completePendingCommand reads the
                        // transfer reply. A transfer cut short may leave a failure reply, which is
                        // only logged.
                        try { ftpStream.close(); } catch (Exception ignored) {}
                        if (!ftpClient.completePendingCommand()) {
                            Log.w(TAG, "Stream completePendingCommand failed: " + ftpClient.getReplyString());
                        }
                    }
                } catch (Exception e) {
                    // The error response is attempted, and a write failure is ignored because the
                    // client may already be gone.
                    Log.e(TAG, "Stream error for file=" + remotePath + " host=" + ftpHost + ":" + ftpPort, e);
                    byte[] errorBody = ("Error: " + e.getClass().getSimpleName() + ": " + e.getMessage()).getBytes("UTF-8");
                    try {
                        sendResponse(out, 500, "Internal Server Error", "text/plain", errorBody);
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                // Failures before any response, such as read timeouts or an unreadable head, are
                // only logged. The socket is closed in the finally block.
                Log.e(TAG, "handleClient error", e);
            } finally {
                if (ftpClient != null && ftpClient.isConnected()) {
                    // This covers the GET client left over from the attempts. The HEAD path has
                    // already closed and cleared its own client.
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (IOException ignored) {}
                }
                try { client.close(); } catch (Exception ignored) {}
            }
        }

        private void sendResponse(OutputStream out, int status, String statusText, String contentType, byte[] body) throws IOException {
            // Content-Length is the byte length of the body. Connection: close matches the
            // callers, which close the socket afterwards.
            String header = "HTTP/1.1 " + status + " " + statusText + "\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Access-Control-Allow-Origin: *\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            out.write(header.getBytes("UTF-8"));
            out.write(body);
            out.flush();
        }

        /**
         * Each read asks for at most the bytes still owed, so no more than length bytes are
         * written. End of input stops early, and the shortfall is logged. For example, length
         * 100000 reads 32768 three times and then 1696. A length of 0 or less copies nothing.
         */
        private void streamCopy(InputStream in, OutputStream out, long length) throws IOException {
            byte[] buffer = new byte[32768];
            long remaining = length;
            long totalCopied = 0;
            while (remaining > 0) {
                // The cast cannot overflow, because the minimum never exceeds the buffer length.
                int bytesRead = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (bytesRead == -1) break;
                out.write(buffer, 0, bytesRead);
                remaining -= bytesRead;
                totalCopied += bytesRead;
            }
            out.flush();
            if (totalCopied < length) {
                Log.e(TAG, "streamCopy 数据不足: 期望=" + length + " 实际=" + totalCopied + " 差=" + (length - totalCopied));
            }
        }
    }
}
