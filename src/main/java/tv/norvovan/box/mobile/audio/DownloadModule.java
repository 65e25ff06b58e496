/*
 * Downloads media to device storage for a React Native app and reports progress to JS through
 * "downloadProgress" events. downloadWithManager hands work to DownloadService, and keeps the
 * promise in sPendingPromises under a task id. If the service cannot be started, the same work
 * runs through performDownload on the local pool. performDownload sends playlists to
 * downloadHLSFull, which fans segments out to tsExecutor behind a CountDownLatch, and sends other
 * URLs to downloadPlainFile; downloadAudio is a separate direct path. Other methods hand a URL to
 * an app from PACKAGES_1DM, check all-files storage access and keep the download root in
 * SharedPreferences. No method here rejects a promise; failures resolve with a makeError map, or
 * with false.
 */
package tv.norvovan.box.mobile.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadModule extends ReactContextBaseJavaModule {
    private static final String TAG = "DownloadModule";
    /**
     * Holds a promise under its task id from the moment enqueueDownload starts the service; this
     * file removes an entry only when starting the service throws. A ConcurrentHashMap, so puts
     * and removals may come from different threads.
     */
    static final Map<String, Promise> sPendingPromises = new ConcurrentHashMap<>();
    /**
     * Set by the constructor to the most recently built module and never cleared here; being
     * static, it is reachable without a module reference.
     */
    static DownloadModule sInstance = null;

    /**
     * Three threads for sendTo1DM, downloadAudio and the fallback performDownload; further jobs
     * wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Eight threads for HLS segment jobs from both downloadHLSFull and redownloadMissingTs; all
     * HLS downloads running at once share these eight threads.
     */
    private final ExecutorService tsExecutor = Executors.newFixedThreadPool(8);

    /**
     * Checked in this order by is1DMInstalled and findInstalled1DM, and the first installed name
     * wins.
     */
    private static final String[] PACKAGES_1DM = {
        "idm.internet.download.manager.plus",
        "idm.internet.download.manager",
        "idm.internet.download.manager.pro"
    };

    private static final String PREFS_NAME = "DownloadModule";
    /**
     * Key for the JS-chosen root; an absent or empty value means DEFAULT_ROOT is used.
     */
    private static final String KEY_DOWNLOAD_ROOT = "download_root";
    private static final String DEFAULT_ROOT = "/storage/emulated/0/鹿音盒";

    /**
     * Retry count, not attempt count: loops run from 0 to MAX_RETRY inclusive, so 2 gives three
     * attempts.
     */
    private static final int MAX_RETRY = 2;

    public DownloadModule(ReactApplicationContext context) {
        super(context);
        sInstance = this;
    }

    @Override
    public String getName() {
        return "DownloadModule";
    }

    @Override
    public void invalidate() {
        // A reload builds a new module with pools of its own; jobs already queued here still run.
        executor.shutdown();
        // After shutdown, any later execute or submit on these pools throws
        // RejectedExecutionException.
        tsExecutor.shutdown();
        super.invalidate();
    }

    // ========== 磁盘存储: MANAGE_EXTERNAL_STORAGE ==========

    private boolean checkAllFilesAccess() {
        // From Android 11 (R) the all-files special access decides; older versions use the
        // WRITE_EXTERNAL_STORAGE runtime permission instead. resolveDownloadDir uses this to
        // decide whether the chosen root can be written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(getReactApplicationContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    @ReactMethod
    public void hasAllFilesAccess(Promise promise) {
        // Resolves a bare boolean, not a success/error map.
        promise.resolve(checkAllFilesAccess());
    }

    @ReactMethod
    public void openAllFilesAccessActivity(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            // First tries the per-app settings screen addressed by a package: URI. If
            // startActivity throws, for example when no activity handles that action, the catch
            // falls back to the general all-files-access list. Only when both fail does it resolve
            // false.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            try {
                Context ctx = getReactApplicationContext();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                promise.resolve(true);
            } catch (Exception e2) {
                promise.resolve(false);
            }
        }
    }

    // ========== 下载根目录(JS可动态设置) ==========

    @ReactMethod
    public void setDownloadRoot(String rootPath) {
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A null or empty path clears the stored key, so getDownloadRoot falls back to
        // DEFAULT_ROOT. apply() writes to disk later, but the in-memory preferences change at
        // once, so the next read sees the new value.
        if (rootPath == null || rootPath.isEmpty()) {
            prefs.edit().remove(KEY_DOWNLOAD_ROOT).apply();
        } else {
            prefs.edit().putString(KEY_DOWNLOAD_ROOT, rootPath).apply();
        }
    }

    @ReactMethod
    public void getDownloadRootDir(Promise promise) {
        promise.resolve(getDownloadRoot());
    }

    private String getDownloadRoot() {
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_DOWNLOAD_ROOT, null);
        // An empty stored string is treated the same as no value.
        return (saved != null && !saved.isEmpty()) ? saved : DEFAULT_ROOT;
    }

    /**
     * Builds <root>/<subFolder>/<sanitized fileName> and creates it. Despite its name, fileName is
     * a folder name here: for example, subFolder "S" with fileName "a:b" gives <root>/S/a_b.
     */
    private File resolveDownloadDir(String subFolder, String fileName) {
        String root = getDownloadRoot();
        File dir = new File(root, subFolder + "/" + sanitize(fileName));
        // The public-directory fallback is taken only when all-files access is missing and the
        // root is not inside the app's own external files directory, which is writable without
        // that permission.
        if (!checkAllFilesAccess() && !root.startsWith(getReactApplicationContext().getExternalFilesDir(null).getAbsolutePath())) {
            // 无全盘权限, 用传统公共目录兜底
            File fallback = "视频".equals(subFolder)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                : "音乐".equals(subFolder)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File alt = new File(fallback, "鹿音盒/" + subFolder + "/" + sanitize(fileName));
            if (!alt.exists()) alt.mkdirs();
            Log.w(TAG, "无 MANAGE_EXTERNAL_STORAGE 权限, 路径 fallback → " + alt.getAbsolutePath());
            return alt;
        }
        // Created here so callers can write straight into the returned directory.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // ========== JS 接口方法 ==========

    @ReactMethod
    public void downloadWithManager(String url, String listName, String fileName,
                                     String taskId, String m3u8Content, Promise promise) {
        // Only the URL is checked. A null or empty taskId gets a generated id in enqueueDownload,
        // and the other values go to the service as they are.
        if (url == null || url.isEmpty()) {
            promise.resolve(makeError("url is empty"));
            return;
        }
        enqueueDownload(url, listName, fileName, taskId, m3u8Content, promise);
    }

    @ReactMethod
    public void sendTo1DM(String videoUrl, String userAgent, Promise promise) {
        // Package queries and activity starts run on the executor, away from the calling bridge
        // thread.
        executor.execute(() -> {
            try {
                Context ctx = getReactApplicationContext();
                PackageManager pm = ctx.getPackageManager();
                String target = findInstalled1DM();
                if (target == null) {
                    Log.e(TAG, "sendTo1DM FAILED — 找不到 1DM 包");
                    promise.resolve(makeError("未找到 1DM 下载器, 请确认已安装"));
                    return;
                }
                // This browsable VIEW intent is only used by the last strategy, the chooser.
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fallback.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    // Three strategies run in order until one starts an activity, and each success
                    // returns so the promise resolves once. First, resolve the target package's
                    // launcher activity and send VIEW explicitly to it; startActivity throws if
                    // that activity does not accept the URL, and control moves on to the next
                    // strategy.
                    Intent intentMain = new Intent(Intent.ACTION_MAIN);
                    intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
                    intentMain.setPackage(target);
                    ResolveInfo ri = pm.resolveActivity(intentMain, 0);
                    if (ri != null) {
                        String cls = ri.activityInfo.name;
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        viewIntent.setComponent(new ComponentName(target, cls));
                        ctx.startActivity(viewIntent);
                        promise.resolve(makeSuccess("已调起 " + target));
                        return;
                    } else {
                        Log.w(TAG, "没找到 launcher activity, 尝试 setPackage...");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "setComponent 直达失败: " + e.getMessage());
                }
                // Second strategy: an implicit VIEW limited to the target package, so the system
                // picks whichever of its activities accepts the URL.
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    viewIntent.setPackage(target);
                    ctx.startActivity(viewIntent);
                    promise.resolve(makeSuccess("已调起 " + target));
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "setPackage 失败: " + e.getMessage());
                }
                // Last strategy: a system chooser over every app that accepts the URL.
                try {
                    Intent chooser = Intent.createChooser(fallback, "选择下载器");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(chooser);
                    promise.resolve(makeSuccess("已弹出应用选择器"));
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "✗ chooser 也失败", e);
                    promise.resolve(makeError("调起失败: " + e.getMessage()));
                }
            } catch (Exception e) {
                Log.e(TAG, "sendTo1DM fatal error", e);
                promise.resolve(makeError(e.getMessage()));
            }
        });
    }

    @ReactMethod
    public void is1DMInstalled(Promise promise) {
        // Checks only the fixed names, unlike findInstalled1DM, which also probes installed apps
        // by package name; resolves true at the first name found.
        PackageManager pm = getReactApplicationContext().getPackageManager();
        for (String pkg : PACKAGES_1DM) {
            try {
                pm.getPackageInfo(pkg, 0);
                promise.resolve(true);
                return;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        promise.resolve(false);
    }

    @ReactMethod
    public void open1DMStore(Promise promise) {
        try {
            Context ctx = getReactApplicationContext();
            // Opens the store page for the first name in PACKAGES_1DM; the catch handles devices
            // with no app that handles the store URI.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=idm.internet.download.manager.plus"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            promise.resolve(makeSuccess("已打开应用商店"));
        } catch (Exception e) {
            promise.resolve(makeError(e.getMessage()));
        }
    }

    /**
     * Public and static so that other classes can build the same {success:false, error} shape that
     * JS expects.
     */
    public static WritableMap makeError(String msg) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", false);
        map.putString("error", msg);
        return map;
    }

    /**
     * JS端写入文本文件 (UTF-8)
     */
    @ReactMethod
    public void writeFile(String filePath, String content, Promise promise) {
        // Overwrites any existing file, because the stream is opened without append. Missing
        // parent directories are created first. A null path or content throws inside the try and
        // resolves an error map.
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(content.getBytes("UTF-8"));
            }

            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putString("path", filePath);
            promise.resolve(result);
        } catch (Exception e) {
            WritableMap error = Arguments.createMap();
            error.putBoolean("success", false);
            error.putString("error", e.getMessage());
            promise.resolve(error);
        }
    }

    /**
     * 下载音频单文件到下载根目录 (按 outputPath 的文件名与上级目录名归类).
     */
    @ReactMethod
    public void downloadAudio(String url, String outputPath, ReadableMap headers, String taskId, String fallbackCategory, Promise promise) {
        // Both checks resolve at once, without emitting any progress event.
        if (url == null || url.isEmpty()) { promise.resolve(makeError("url is empty")); return; }
        if (outputPath == null || outputPath.isEmpty()) { promise.resolve(makeError("outputPath is empty")); return; }
        // A generated id is millisecond based, so two calls in the same millisecond would share
        // it.
        String tid = (taskId == null || taskId.isEmpty())
            ? "audio_" + System.currentTimeMillis()
            : taskId;

        executor.execute(() -> {
            try {
                emitProgress(tid, 0, 1, 0, "pending", "准备中...");

                // outputPath is not written to. Only its file name and its parent folder's name
                // are kept: "/x/Album/song.mp3" saves as <root>/<category>/Album/song.mp3. For
                // "/song.mp3" the parent "/" has no parent, so albumName stays "" and the file
                // lands directly in the category folder.
                File outputFile = new File(outputPath);
                String fileName = outputFile.getName();
                // Without a fallbackCategory the file goes under the fixed default category
                // folder.
                String listName = (fallbackCategory != null && !fallbackCategory.isEmpty()) ? fallbackCategory : "音乐";
                String albumName = "";
                try {
                    File parent = outputFile.getParentFile();
                    if (parent != null && parent.getParentFile() != null) {
                        albumName = parent.getName();
                    }
                } catch (Exception e) { /* ignored */ }

                File dir = resolveDownloadDir(listName, albumName);
                if (!dir.exists()) dir.mkdirs();
                File saveFile = new File(dir, fileName);

                if (!saveFile.getParentFile().exists()) {
                    saveFile.getParentFile().mkdirs();
                }

                // 直连下载, 不支持 Range 续传
                URL realUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(300000);
                conn.setRequestMethod("GET");
                // The fixed browser User-Agent is set first, so a User-Agent key in the JS headers
                // replaces it. A header value that is not a string makes getString throw, and the
                // outer catch reports the failure.
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
                if (headers != null) {
                    ReadableMapKeySetIterator it = headers.keySetIterator();
                    while (it.hasNextKey()) {
                        String hk = it.nextKey();
                        String hv = headers.getString(hk);
                        if (hv != null) conn.setRequestProperty(hk, hv);
                    }
                }
                conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                // Any other status resolves "HTTP <code>" before the output file is opened, so
                // nothing is written.
                if (code != 200 && code != 206 && code != 301 && code != 302) {
                    promise.resolve(makeError("HTTP " + code));
                    return;
                }
                // -1 when the server sends no length; percent then stays -1 and both emit
                // conditions below fail, so no "downloading" events follow until the end.
                int total = conn.getContentLength();

                emitProgress(tid, 0, 1, 0, "downloading", "开始下载...");
                int lastPercent = -1;
                long lastEmitTime = 0;
                long written = 0;

                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(saveFile)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        written += n;
                        int percent = total > 0 ? (int) (written * 100 / total) : -1;
                        long now = System.currentTimeMillis();
                        // Throttles events: a changed percent is sent only if more than 200 ms
                        // have passed, and any percent is re-sent after 500 ms. For example, with
                        // a 10 MB body each 64 KB read adds about 0.6 %, yet events come at most
                        // every 200 ms.
                        if ((percent != lastPercent && percent >= 0 && now - lastEmitTime > 200)
                                || (now - lastEmitTime > 500 && percent >= 0)) {
                            emitProgress(tid, 0, 1, percent, "downloading",
                                "下载中 " + written + "/" + total + " (" + written/1024/1024 + "MB)");
                            lastPercent = percent;
                            lastEmitTime = now;
                        }
                    }
                }
                conn.disconnect();

                long fileSize = saveFile.length();
                // A body under 1024 bytes is reported as a failure; the short file stays on disk.
                if (fileSize < 1024) {
                    emitProgress(tid, 0, 1, 0, "error", "文件太小，可能下载失败");
                    promise.resolve(makeError("文件太小: " + fileSize + " bytes"));
                    return;
                }

                emitProgress(tid, 1, 1, 100, "success", "完成");
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("path", saveFile.getAbsolutePath());
                // Sizes go over the bridge as doubles because WritableMap has no long setter.
                result.putDouble("size", fileSize);
                promise.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "downloadAudio FAILED", e);
                emitProgress(tid, 0, 1, 0, "error", e.getMessage());
                promise.resolve(makeError("下载失败: " + e.getMessage()));
            }
        });
    }

    // ========== 内部方法 ==========

    private void enqueueDownload(String url, String listName, String fileName,
                                  String taskId, String m3u8Content, Promise promise) {
        // Generated ids combine the current milliseconds with a random number from 0 to 9999.
        String tid = (taskId == null || taskId.isEmpty())
            ? "task_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000)
            : taskId;

        // Put before the service is started; if starting throws, the entry is removed and the
        // promise goes straight to performDownload instead.
        sPendingPromises.put(tid, promise);

        try {
            Intent intent = new Intent(getReactApplicationContext(), DownloadService.class);
            intent.putExtra("url", url);
            intent.putExtra("listName", listName);
            intent.putExtra("fileName", fileName);
            intent.putExtra("taskId", tid);
            intent.putExtra("m3u8Content", m3u8Content);

            // From Android 8 (O) a background app must use startForegroundService, and the started
            // service must then call startForeground within a short time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getReactApplicationContext().startForegroundService(intent);
            } else {
                getReactApplicationContext().startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForegroundService failed, fallback to executor", e);
            sPendingPromises.remove(tid);
            // Runs the same work the service would do, on the local pool, with the promise passed
            // directly rather than through the map.
            executor.execute(() -> performDownload(url, listName, fileName, tid, m3u8Content, promise));
        }
    }

    public void performDownload(String url, String listName, String fileName,
                                 String taskId, String m3u8Content, Promise promise) {
        try {
            emitProgress(taskId, 0, 1, 0, "pending", "准备中...");
            boolean isM3U8 = url.toLowerCase().contains(".m3u8") ||
                (m3u8Content != null && !m3u8Content.isEmpty());

            if (isM3U8) {
                downloadHLSFull(url, listName, fileName, taskId, m3u8Content, promise);
            } else {
                downloadPlainFile(url, listName, fileName, taskId, promise);
            }
        } catch (Exception e) {
            Log.e(TAG, "performDownload error", e);
            emitProgress(taskId, 0, 1, 0, "error", e.getMessage());
            try { promise.resolve(makeError(e.getMessage())); } catch (Exception ignored) {}
        } finally {
            // Runs on success, failure and exception alike, including the executor fallback, where
            // the service was never started.
            DownloadService.notifyFinished(taskId);
        }
    }

    private void downloadPlainFile(String url, String listName, String fileName,
                                    String taskId, Promise promise) {
        // sanitize turns a null name into "video", so a missing listName becomes a folder of that
        // name.
        listName = sanitize(listName);
        fileName = sanitize(fileName);
        File dir = getVideoDir(listName);
        File outFile = new File(dir, fileName);

        // A local file over 1024 bytes is checked against the remote size first. If the HEAD
        // request gives no usable length, the download below resumes it and the server's reply
        // tells whether it is finished.
        if (outFile.exists() && outFile.length() > 1024) {
            // Skipping needs an exact match with the remote length. headContentLength returns -1
            // on any failure, and -1 never equals a length over 1024.
            long remoteLen = headContentLength(url);
            // 本地与远端大小一致才跳过, 否则继续下载
            if (remoteLen == outFile.length()) {
                emitProgress(taskId, 1, 1, 100, "success", "已下载，跳过(校验完整)");
                WritableMap res = Arguments.createMap();
                res.putBoolean("success", true);
                res.putString("path", outFile.getAbsolutePath());
                res.putDouble("size", outFile.length());
                promise.resolve(res);
                return;
            }
        }

        boolean success = false;
        // Each attempt measures the file again, so a later attempt resumes from whatever earlier
        // attempts wrote. The loop stops at the first success, after at most MAX_RETRY + 1
        // attempts.
        for (int retry = 0; retry <= MAX_RETRY; retry++) {
            if (success) break;
            try {
                success = attemptPlainDownload(outFile, url, taskId);
            } catch (Exception e) {
                Log.e(TAG, "downloadPlainFile attempt " + retry + " failed", e);
                success = false;
            }
        }

        if (!success) {
            emitProgress(taskId, 0, 1, 0, "error", "下载不完整或失败");
            promise.resolve(makeError("下载失败: 文件不完整"));
            return;
        }

        emitProgress(taskId, 1, 1, 100, "success", "完成");
        WritableMap res = Arguments.createMap();
        res.putBoolean("success", true);
        res.putString("path", outFile.getAbsolutePath());
        res.putDouble("size", outFile.length());
        promise.resolve(res);
    }

    // HEAD 请求获取远端文件大小, 失败返回 -1
    private long headContentLength(String url) {
        // Returns the Content-Length of a 2xx or 3xx HEAD reply. A missing or non-numeric header,
        // another status code or an exception gives -1. Uses its own short User-Agent and
        // 15-second timeouts.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code >= 200 && code < 400) {
                String len = conn.getHeaderField("Content-Length");
                if (len != null) {
                    try {
                        return Long.parseLong(len.trim());
                    } catch (Exception ignored) {}
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "headContentLength failed: " + e.getMessage());
        }
        return -1;
    }

    // 下载单文件, 支持断点续传(HTTP Range), 返回是否完整
    private boolean attemptPlainDownload(File outFile, String url, String taskId) throws Exception {
        // Resumes only when more than 1024 bytes are already on disk. A smaller leftover is
        // rewritten from the start, because the stream below then opens without append.
        long downloaded = outFile.exists() ? outFile.length() : 0;
        boolean isResume = downloaded > 1024;
        if (isResume) {
            Log.i(TAG, "attemptPlainDownload 断点续传, 已下载=" + downloaded + " bytes");
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(300000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");

        if (isResume) {
            // Asks for everything from the first missing byte, e.g. "bytes=4096-" when 4096 bytes
            // are on disk.
            conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
        }

        int code = conn.getResponseCode();
        // A 416 reply to the resume whose Content-Range ("bytes */5000") names the size on disk
        // means the file is already whole.
        if (isResume && code == 416) {
            String cr = conn.getHeaderField("Content-Range");
            conn.disconnect();
            return cr != null && cr.endsWith("/" + downloaded);
        }
        long total;
        // On 206 the full size comes after the last '/' in Content-Range: "bytes 4096-9999/10000"
        // gives 10000. Without that header, the size is the bytes on disk plus the length of the
        // partial body.
        if (isResume && code == 206) {
            String cr = conn.getHeaderField("Content-Range");
            if (cr != null && cr.contains("/")) {
                total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1));
            } else {
                total = downloaded + conn.getContentLength();
            }
        } else if (isResume && code == 200) {
            Log.w(TAG, "服务端不支持 Range, 从头下载");
            downloaded = 0;
            total = conn.getContentLength();
            isResume = false;
        } else {
            // For 4xx and 5xx codes getInputStream below throws an IOException, so the attempt
            // fails in the caller's catch.
            total = conn.getContentLength();
        }

        emitProgress(taskId, 0, 1, 0, "downloading", isResume ? "断点续传中..." : "开始下载...");
        int lastPercent = -1;

        try (InputStream is = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(outFile, isResume)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) {
                fos.write(buf, 0, n);
                downloaded += n;
                int percent = total > 0 ? (int)(downloaded * 100 / total) : -1;
                // Emits on every whole-percent change, so about 100 events per file at most, with
                // no time throttle.
                if (percent != lastPercent && percent >= 0) {
                    lastPercent = percent;
                    emitProgress(taskId, 0, 1, lastPercent, "downloading",
                        "下载中 " + downloaded + "/" + total + " (" + (downloaded / 1024 / 1024) + "MB)");
                }
            }
        }
        conn.disconnect();

        // With a known size, completeness means the byte count matches exactly. With an unknown
        // size, any file over 1024 bytes is accepted.
        if (total > 0) {
            return downloaded == total;
        }
        return outFile.length() > 1024;
    }

    private void downloadHLSFull(String rawUrl, String listName, String fileName,
                                  String taskId, Promise promise) {
        // Passes null playlist text, so the playlist is always fetched from rawUrl.
        downloadHLSFull(rawUrl, listName, fileName, taskId, null, promise);
    }

    private void downloadHLSFull(String rawUrl, String listName, String fileName,
                                  String taskId, String m3u8Content, Promise promise) {
        try {
            // Each video gets its own folder named after fileName with one trailing ".m3u8"
            // removed, in any case: "Ep1.M3U8" gives folder "Ep1". The local playlist inside keeps
            // the full sanitized file name.
            File dir = getVideoDir(sanitize(listName));
            String baseName = sanitize(fileName.replaceFirst("(?i)\\.m3u8$", ""));
            File videoDir = new File(dir, baseName);
            if (!videoDir.exists()) videoDir.mkdirs();

            // Directory URL of the playlist; relative segment and init URIs are resolved by simple
            // concatenation onto it.
            String baseUrl = getBaseUrl(rawUrl);
            File m3u8File = new File(videoDir, sanitize(fileName));

            String playlistContent;
            // variantFileName stays null unless a master playlist named a variant; after the
            // segment downloads this decides whether one or two playlists are written.
            String variantFileName = null;
            String variantOriginalPath = null;
            String masterContent = null;
            List<String[]> segments = new ArrayList<>();
            String referer = null;

            // Text from JS is taken as the media playlist itself, with no master or variant
            // lookup; the Referer still comes from rawUrl.
            if (m3u8Content != null && !m3u8Content.isEmpty()) {
                // 预过滤 m3u8, 保留头+init+TS行
                emitProgress(taskId, 0, 1, 0, "downloading", "使用预过滤 m3u8 (已去广告)...");
                referer = buildReferer(rawUrl);

                // 解析 init segment
                String initSegFileName = null;
                String initUri = parseInitSegmentUri(m3u8Content);
                if (initUri != null) {
                    try {
                        String initUrl = initUri.startsWith("http") ? initUri : baseUrl + initUri;
                        String initFileName = extractFileName(initUri) + ".part";
                        File initFile = new File(videoDir, initFileName);
                        // The init segment is fetched only if it is missing or under 512 bytes. If
                        // the fetch fails, initSegFileName stays null and the original MAP line is
                        // kept unchanged.
                        if (!initFile.exists() || initFile.length() < 512) {
                            Log.i(TAG, "下载 fMP4 init segment: " + initFileName);
                            downloadBinaryWithRetry(initUrl, initFile, referer, MAX_RETRY);
                        }
                        initSegFileName = initFileName;
                    } catch (Exception e) {
                        Log.w(TAG, "init segment 下载失败 (非致命): " + e.getMessage());
                    }
                }

                // 收集 TS URLs + 重写行
                segments = new ArrayList<>();
                String[] lines = m3u8Content.split("\n");
                StringBuilder sb = new StringBuilder();
                // Rewrites the playlist for local playback. A MAP line is replaced by one holding
                // only the local init URI, so other MAP attributes are dropped. Each URI line
                // becomes a local file name and is queued as {url, file}. Tags and blank lines are
                // copied as they are. For example, "seg1.ts?x=1" queues baseUrl + "seg1.ts?x=1"
                // and is written as "seg1.ts.part".
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith("#EXT-X-MAP:")) {
                        if (initSegFileName != null) {
                            sb.append("#EXT-X-MAP:URI=\"").append(initSegFileName).append("\"");
                        } else {
                            sb.append(line);
                        }
                    } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        String segUrl = trimmed.startsWith("http") ? trimmed : baseUrl + trimmed;
                        String segFileName = segmentFileName(segments, trimmed);
                        segments.add(new String[]{segUrl, segFileName});
                        sb.append(segFileName);
                    } else {
                        sb.append(line);
                    }
                    sb.append("\n");
                }
                playlistContent = sb.toString();
            } else {
                // 先下载 master, 找 variant, 再下载 variant, 然后解析 TS
                emitProgress(taskId, 0, 1, 0, "downloading", "下载 master 播放列表...");
                referer = buildReferer(rawUrl);
                // downloadTextWithRetry with 3 allows four attempts and returns null only when all
                // of them fail.
                masterContent = downloadTextWithRetry(rawUrl, referer, 3);
                if (masterContent == null) {
                    emitProgress(taskId, 0, 1, 0, "error", "master m3u8 下载失败");
                    promise.resolve(makeError("master m3u8 下载失败"));
                    return;
                }

                // 解析 master 找 variant URL
                String variantUrl = null;
                String[] lines = masterContent.split("\n");
                // The first STREAM-INF tag wins, and the line after it is taken as the variant
                // URI. The loop stops one line early, so a tag on the very last line has no URI
                // and is ignored.
                for (int i = 0; i < lines.length - 1; i++) {
                    if (lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                        variantOriginalPath = lines[i + 1].trim();
                        variantUrl = variantOriginalPath.startsWith("http")
                            ? variantOriginalPath
                            : baseUrl + variantOriginalPath;
                        break;
                    }
                }

                // With no variant, the fetched text is treated as the media playlist and rewritten
                // the same way as text from JS.
                if (variantUrl == null) {
                    // 没有 variant, 把 master 当 media playlist 处理
                    String mediaInitName = null;
                    String mediaInitUri = parseInitSegmentUri(masterContent);
                    if (mediaInitUri != null) {
                        try {
                            String mediaInitUrl = mediaInitUri.startsWith("http") ? mediaInitUri : baseUrl + mediaInitUri;
                            String mediaInitFile = extractFileName(mediaInitUri) + ".part";
                            File mediaInitFilePath = new File(videoDir, mediaInitFile);
                            if (!mediaInitFilePath.exists() || mediaInitFilePath.length() < 512) {
                                downloadBinaryWithRetry(mediaInitUrl, mediaInitFilePath, referer, MAX_RETRY);
                            }
                            mediaInitName = mediaInitFile;
                        } catch (Exception e) {
                            // 失败时不引用 init segment
                        }
                    }
                    lines = masterContent.split("\n");
                    StringBuilder sb = new StringBuilder();
                    for (String line : lines) {
                        String trimmed = line.trim();
                        // When no local init name exists, a MAP line starts with "#" and so falls
                        // to the copy branch unchanged.
                        if (trimmed.startsWith("#EXT-X-MAP:") && mediaInitName != null) {
                            sb.append("#EXT-X-MAP:URI=\"").append(mediaInitName).append("\"");
                        } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                            String segUrl = trimmed.startsWith("http") ? trimmed : baseUrl + trimmed;
                            String segFile = segmentFileName(segments, trimmed);
                            segments.add(new String[]{segUrl, segFile});
                            sb.append(segFile);
                        } else {
                            sb.append(line);
                        }
                        sb.append("\n");
                    }
                    playlistContent = sb.toString();
                } else {
                    // 下载 variant m3u8
                    emitProgress(taskId, 0, 1, 5, "downloading", "下载 variant 播放列表...");
                    String variantContent = downloadTextWithRetry(variantUrl, referer, 3);
                    if (variantContent == null) {
                        emitProgress(taskId, 0, 1, 0, "error", "variant m3u8 下载失败");
                        promise.resolve(makeError("variant m3u8 下载失败"));
                        return;
                    }

                    // Relative URIs inside the variant resolve against the variant's own
                    // directory, which can differ from the master's.
                    String variantBaseUrl = getBaseUrl(variantUrl);
                    String variantReferer = buildReferer(variantUrl);

                    // variant 文件名 (不含路径)
                    variantFileName = extractFileName(variantOriginalPath);

                    // 解析 variant 的 init segment
                    String variantInitFile = null;
                    String variantInitUri = parseInitSegmentUri(variantContent);
                    if (variantInitUri != null) {
                        try {
                            String variantInitUrl = variantInitUri.startsWith("http") ? variantInitUri
                                : variantBaseUrl + variantInitUri;
                            String variantInitName = extractFileName(variantInitUri) + ".part";
                            File variantInitPath = new File(videoDir, variantInitName);
                            if (!variantInitPath.exists() || variantInitPath.length() < 512) {
                                Log.i(TAG, "下载 fMP4 init segment: " + variantInitName);
                                downloadBinaryWithRetry(variantInitUrl, variantInitPath, variantReferer, MAX_RETRY);
                            }
                            variantInitFile = variantInitName;
                        } catch (Exception e) {
                            Log.w(TAG, "init segment 下载失败 (非致命): " + e.getMessage());
                        }
                    }

                    // 收集 TS URLs + 重写行
                    String[] vlines = variantContent.split("\n");
                    StringBuilder sb = new StringBuilder();
                    for (String line : vlines) {
                        String trimmed = line.trim();
                        if (trimmed.startsWith("#EXT-X-MAP:") && variantInitFile != null) {
                            sb.append("#EXT-X-MAP:URI=\"").append(variantInitFile).append("\"");
                        } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                            String segUrl = trimmed.startsWith("http") ? trimmed : variantBaseUrl + trimmed;
                            String segFile = segmentFileName(segments, trimmed);
                            segments.add(new String[]{segUrl, segFile});
                            sb.append(segFile);
                        } else {
                            sb.append(line);
                        }
                        sb.append("\n");
                    }
                    playlistContent = sb.toString();
                    // Segment downloads then send a Referer for the variant's host; buildReferer
                    // returns null only for a URL it cannot parse.
                    referer = variantReferer != null ? variantReferer : referer;
                }
            }

            // === 并发下载 TS segments ===
            int total = segments.size();
            // The latch starts at the segment count, and each job counts down once in its finally
            // block, so it reaches zero when every job has ended, whether or not it succeeded.
            // With zero segments await returns at once.
            AtomicInteger done = new AtomicInteger(0);
            CountDownLatch latch = new CountDownLatch(total);

            for (String[] seg : segments) {
                String segUrl = seg[0];
                String segFile = seg[1];
                File segFileObj = new File(videoDir, segFile);
                // Segments of a JS-supplied playlist go through downloadFilteredSegment, and
                // fetched playlists use runSegmentDownload; both share done, total and latch.
                if (m3u8Content != null && !m3u8Content.isEmpty()) {
                    String segReferer = referer;
                    tsExecutor.submit(() -> downloadFilteredSegment(segFileObj, segUrl, segReferer, segFile, done, total, taskId, latch));
                } else {
                    String segReferer = referer;
                    tsExecutor.submit(() -> runSegmentDownload(this, segFileObj, segUrl, segReferer, segFile, done, total, taskId, latch));
                }
            }
            // The boolean result is ignored. After 30 minutes the code goes on while unfinished
            // jobs may still be writing.
            latch.await(30, TimeUnit.MINUTES);

            // 写本地m3u8
            if (variantFileName != null) {
                // 有 variant: 写本地化 variant m3u8, master m3u8 改为引用 variant 文件名
                File variantM3u8 = new File(videoDir, variantFileName);
                writeTextFile(variantM3u8, playlistContent);
                // Every occurrence of the original variant path in the master text is replaced
                // with the local name, so the master points at the variant file saved beside it.
                String masterLocal = masterContent.replace(variantOriginalPath, variantFileName);
                writeTextFile(m3u8File, masterLocal);
            } else {
                // 无 variant: 直接写本地化 m3u8
                writeTextFile(m3u8File, playlistContent);
            }

            // 补齐: 缺失分片重新下载
            // Missing segments are fetched again before counting, so the count below includes the
            // repair rounds.
            redownloadMissingTs(videoDir, segments, total, taskId, referer);

            // 真实校验
            int fileCount = verifyTsDownloaded(videoDir, segments);
            // Only zero usable segments is a failure. Any count above zero resolves success, with
            // partial set when fewer than expected arrived.
            if (fileCount == 0) {
                String err = "HLS 下载完全失败: 预期 " + total + " 个分片，实际 0 个";
                emitProgress(taskId, 0, total, 100, "error", err);
                promise.resolve(makeError(err));
                return;
            }

            boolean partial = fileCount < total;
            // A percent of 100 is sent even when partial is true; index and total carry the real
            // counts.
            emitProgress(taskId, fileCount, total, 100, "success",
                partial
                    ? "HLS 下载完成(部分, " + fileCount + "/" + total + ")"
                    : (m3u8Content != null && !m3u8Content.isEmpty()
                        ? "HLS 下载完成 (校验完整, 已去广告, 本地化 m3u8)"
                        : "HLS 下载完成 (校验完整, 本地化 m3u8)"));

            WritableMap result = Arguments.createMap();
            result.putBoolean("success", true);
            result.putString("path", m3u8File.getAbsolutePath());
            result.putString("dir", videoDir.getAbsolutePath());
            result.putDouble("fileCount", fileCount);
            result.putDouble("expectedCount", total);
            result.putBoolean("partial", partial);
            promise.resolve(result);

        } catch (Exception e) {
            // Also catches the unchecked exceptions thrown by the segment steps, and the
            // InterruptedException from the waits.
            Log.e(TAG, "HLS download FAILED", e);
            emitProgress(taskId, 0, 1, 0, "error", e.getMessage());
            promise.resolve(makeError("HLS 下载失败: " + e.getMessage()));
        }
    }

    // 从 m3u8 内容中解析 #EXT-X-MAP:URI="xxx" 的 init segment
    private static String parseInitSegmentUri(String m3u8Content) {
        // Returns the quoted URI from the first MAP line that has one, or null when none has; the
        // pattern is compiled again for each MAP line found.
        String[] lines = m3u8Content.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MAP:")) {
                Matcher matcher = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        return null;
    }

    // 最多重试 2 轮, 找到缺失 TS 重新下载
    private void redownloadMissingTs(File videoDir, List<String[]> segments, int total, String taskId, String referer) throws InterruptedException {
        // At most two repair rounds. A segment counts as missing when its file is absent or under
        // 1024 bytes. Each round waits on its own latch, and the loop ends early once nothing is
        // missing.
        for (int round = 0; round < 2; round++) {
            List<String[]> missing = new ArrayList<>();
            for (String[] seg : segments) {
                String segFile = seg[1];
                File f = new File(videoDir, segFile);
                if (!f.exists() || f.length() < 1024) {
                    missing.add(seg);
                }
            }
            if (missing.isEmpty()) break;

            // done restarts at 0 each round while total stays the full count: 3 missing out of 100
            // report indexes 1 to 3 and percents 5, 6 and 7.
            AtomicInteger done = new AtomicInteger(0);
            CountDownLatch latch = new CountDownLatch(missing.size());
            for (String[] seg : missing) {
                tsExecutor.submit(() -> runSegmentRedownload(this, videoDir, seg, referer, done, total, taskId, latch));
            }
            latch.await(30, TimeUnit.MINUTES);
        }
    }

    // 补齐分片任务入口
    public static void runSegmentRedownload(DownloadModule module, File videoDir, String[] seg, String referer,
                                            AtomicInteger done, int total, String taskId, CountDownLatch latch) {
        module.redownloadSegment(videoDir, seg, referer, done, total, taskId, latch);
    }

    // 分片下载任务入口
    public static void runSegmentDownload(DownloadModule module, File segFileObj, String segUrl, String referer,
                                          String segFile, AtomicInteger done, int total, String taskId,
                                          CountDownLatch latch) {
        module.downloadHlsSegment(segFileObj, segUrl, referer, segFile, done, total, taskId, latch);
    }

    // 补齐单个缺失分片 + 重试 MAX_RETRY 次
    private void redownloadSegment(File videoDir, String[] seg, String referer, AtomicInteger done,
                                   int total, String taskId, CountDownLatch latch) {
        try {
            File segFileObj = new File(videoDir, seg[1]);
            // Checks again before downloading, so a segment finished in the meantime is not
            // fetched twice.
            if (!segFileObj.exists() || segFileObj.length() < 1024) {
                downloadBinaryWithRetry(seg[0], segFileObj, referer, MAX_RETRY);
            }
        } catch (Exception e) {
            Log.w(TAG, "补齐分片失败(3次全完): " + seg[1] + " → " + e.getMessage());
        } finally {
            // Runs even after a failure, so the waiting latch still reaches zero.
            int d = done.incrementAndGet();
            // Maps progress into 5 to 95 percent: 50 of 200 done gives 5 + (int)22.5 = 27.
            int pct = total > 0 ? 5 + (int)(d * 90.0 / total) : 50;
            emitProgress(taskId, d, total, pct, "downloading", "补齐分片 " + d + "/" + total);
            latch.countDown();
        }
    }

    // 预过滤 m3u8 的单分片下载 + 重试 MAX_RETRY 次
    private void downloadFilteredSegment(File segFileObj, String segUrl, String referer,
                                         String segFile, AtomicInteger done, int total,
                                         String taskId, CountDownLatch latch) {
        try {
            // Same steps as downloadHlsSegment; only the log text differs.
            if (!segFileObj.exists() || segFileObj.length() < 1024) {
                downloadBinaryWithRetry(segUrl, segFileObj, referer, MAX_RETRY);
            }
        } catch (Exception e) {
            Log.w(TAG, "单个 ts 失败(3次全完): " + segFile + " → " + e.getMessage());
        } finally {
            int d = done.incrementAndGet();
            int pct = total > 0 ? 5 + (int)(d * 90.0 / total) : 50;
            emitProgress(taskId, d, total, pct, "downloading", "下载分片 " + d + "/" + total);
            latch.countDown();
        }
    }

    // 单分片下载 + 重试 MAX_RETRY 次
    private void downloadHlsSegment(File segFileObj, String segUrl, String referer,
                                     String segFile, AtomicInteger done, int total,
                                     String taskId, CountDownLatch latch) {
        try {
            // 命中缓存也跳过(已完整)
            boolean needDownload = !segFileObj.exists() || segFileObj.length() < 1024;
            if (needDownload) {
                downloadBinaryWithRetry(segUrl, segFileObj, referer, MAX_RETRY);
            }
        } catch (Exception e) {
            Log.w(TAG, "单个分片失败(3次全完): " + segFile + " → " + e.getMessage());
        } finally {
            int d = done.incrementAndGet();
            int pct = total > 0 ? 5 + (int)(d * 90.0 / total) : 50;
            emitProgress(taskId, d, total, pct, "downloading", "下载分片 " + d + "/" + total);
            latch.countDown();
        }
    }

    // 下载二进制文件 (128KB 缓冲)
    private void downloadBinarySimple(String urlStr, File targetFile) throws Exception {
        // Same as the three-argument form, with no Referer header sent.
        downloadBinarySimple(urlStr, targetFile, null);
    }

    // 同上, 带 Referer 头
    private void downloadBinarySimple(String urlStr, File targetFile, String referer) throws Exception {
        // Returns early for a file over 1024 bytes. A smaller leftover is deleted so that a failed
        // attempt does not leave it in place.
        if (targetFile.exists() && targetFile.length() > 1024) return;
        if (targetFile.exists()) targetFile.delete();

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "LuYinBox/2.0");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Accept", "*/*");
        if (referer != null && !referer.isEmpty()) {
            conn.setRequestProperty("Referer", referer);
        }
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);

        try {
            int code = conn.getResponseCode();
            // Only 200 is accepted, so a 206 partial reply is also treated as an error.
            if (code != 200) {
                // 读取错误响应体前 512 字节用于报错
                String body = "";
                // Reads up to 512 bytes of the error body; the exception message keeps at most 200
                // characters of it.
                try (InputStream es = conn.getErrorStream()) {
                    if (es != null) {
                        byte[] eb = new byte[512];
                        int r = es.read(eb);
                        if (r > 0) {
                            body = new String(eb, 0, r, "UTF-8");
                        }
                    }
                } catch (Exception ignored) {}
                throw new Exception("HTTP " + code + " for " + targetFile.getName() + " → " + urlStr
                    + " | body=" + body.substring(0, Math.min(200, body.length())));
            }
            // Written under a temporary name and renamed only once read whole, so a broken read
            // leaves nothing that a retry would take as already downloaded.
            File tmpFile = new File(targetFile.getPath() + ".tmp");
            try (InputStream is = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(tmpFile)) {
                byte[] buf = new byte[131072];
                int n;
                while ((n = is.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                }
            }
            if (!tmpFile.renameTo(targetFile)) throw new Exception("rename failed: " + targetFile.getName());
        } finally {
            conn.disconnect();
        }
    }

    // 下载文本内容
    private String downloadText(String urlStr) throws Exception {
        return downloadText(urlStr, null);
    }

    /**
     * The response is read with readLine and joined with "\n", so "\r\n" endings become "\n" and
     * the result always ends with a newline. InputStreamReader uses the platform default charset,
     * which is UTF-8 on Android.
     */
    private String downloadText(String urlStr, String referer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36");
        if (referer != null && !referer.isEmpty()) {
            conn.setRequestProperty("Referer", referer);
        }
        conn.setInstanceFollowRedirects(true);

        int code = conn.getResponseCode();
        // Any status other than 200 throws, and downloadTextWithRetry counts that as a failed
        // attempt.
        if (code != 200) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " downloading " + urlStr);
        }

        try (InputStream is = conn.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    // 下载带重试的二进制文件
    private void downloadBinaryWithRetry(String urlStr, File targetFile, String referer, int maxRetries) throws Exception {
        Exception lastErr = null;
        // Makes maxRetries + 1 attempts and sleeps i seconds before attempt i. With MAX_RETRY = 2
        // that is three attempts with waits of 1 s and 2 s between them. If maxRetries is negative
        // no attempt runs, and the fallback exception is thrown.
        for (int i = 0; i <= maxRetries; i++) {
            try {
                if (i > 0) {
                    Log.w(TAG, "重试下载 (" + i + "/" + maxRetries + "): " + targetFile.getName());
                    Thread.sleep(i * 1000L);
                }
                downloadBinarySimple(urlStr, targetFile, referer);
                return;
            } catch (Exception e) {
                lastErr = e;
            }
        }
        throw lastErr != null ? lastErr : new Exception("download failed: " + targetFile.getName());
    }

    // 下载文本内容, 带重试, 成功返回内容, 全部失败返回 null
    private String downloadTextWithRetry(String urlStr, String referer, int maxRetries) {
        Exception lastErr = null;
        // With maxRetries 3 this makes four attempts with waits of 1, 2 and 3 seconds, 6 s in all.
        // The last error is logged, not thrown.
        for (int i = 0; i <= maxRetries; i++) {
            try {
                if (i > 0) {
                    Log.w(TAG, "重试下载文本 (" + i + "/" + maxRetries + "): " + urlStr);
                    Thread.sleep(i * 1000L);
                }
                return downloadText(urlStr, referer);
            } catch (Exception e) {
                lastErr = e;
            }
        }
        Log.e(TAG, "downloadText 全部重试失败: " + urlStr, lastErr);
        return null;
    }

    // 构建 Referer (URL 的 host 根路径)
    private static String buildReferer(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() + "/";
        } catch (Exception e) {
            return null;
        }
    }

    // 检查已下载TS分片数量
    private int verifyTsDownloaded(File videoDir, List<String[]> segments) {
        // Counts a file only if its extension is in the list, it is over 1024 bytes, and its name
        // equals a queued segment's local name. Because segmentFileName always adds ".part", the
        // other extensions never match a queued name. The init file also ends in ".part" but is
        // not in the list, so it is not counted.
        if (!videoDir.exists()) return 0;
        File[] files = videoDir.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if ((name.endsWith(".part") || name.endsWith(".ts")
                || name.endsWith(".m4s") || name.endsWith(".aac"))
                && f.length() > 1024 && segments.stream().anyMatch(seg -> seg[1].equals(f.getName()))) {
                count++;
            }
        }
        return count;
    }

    private void writeTextFile(File file, String content) throws Exception {
        // Overwrites the file and writes the text as UTF-8.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.getBytes("UTF-8"));
        }
    }

    private String getBaseUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            String path = url.getPath();
            int lastSlash = path.lastIndexOf('/');
            String dir = lastSlash > 0 ? path.substring(0, lastSlash + 1) : "/";
            return url.getProtocol() + "://" + url.getHost()
                + (url.getPort() > 0 ? ":" + url.getPort() : "") + dir;
        } catch (Exception e) {
            return "";
        }
    }

    private static String extractFileName(String path) {
        // Query and fragment are cut only when they don't start the string. The last path part is
        // then kept: "a/b/seg.ts?t=1" gives "seg.ts", and an empty result becomes "segment".
        int q = path.indexOf('?');
        if (q > 0) path = path.substring(0, q);
        int h = path.indexOf('#');
        if (h > 0) path = path.substring(0, h);
        String name = new File(path).getName();
        return name.isEmpty() ? "segment" : name;
    }

    // 分片本地文件名: 与前面分片同名 (只差查询串或目录) 时加序号前缀, 各自一个文件
    private static String segmentFileName(List<String[]> segments, String uri) {
        String name = extractFileName(uri) + ".part";
        for (String[] seg : segments) {
            // On a clash the prefix is the list's current size, which is the index the new entry
            // will take. For example, a second "seg.ts" added as entry 5 becomes "5_seg.ts.part".
            if (seg[1].equals(name)) return segments.size() + "_" + name;
        }
        return name;
    }

    private static String sanitize(String s) {
        if (s == null) return "video";
        // Replaces \ / : * ? " < > | with "_" and trims the ends: " a/b:c " gives "a_b_c".
        return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private File getVideoDir(String listName) {
        // Every video path, plain file or HLS, goes under the fixed video category folder of the
        // download root.
        return resolveDownloadDir("视频", listName);
    }

    private void emitProgress(String taskId, int index, int total, int percent,
                              String status, String message) {
        try {
            // Numbers are sent as doubles because bridge maps hold JS numbers, and the message key
            // is left out when it is null.
            WritableMap params = Arguments.createMap();
            params.putString("taskId", taskId);
            params.putDouble("index", index);
            params.putDouble("total", total);
            params.putDouble("percent", percent);
            params.putString("status", status);
            if (message != null) params.putString("message", message);
            getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("downloadProgress", params);
        } catch (Exception e) {
            // A failed emit is only logged, so progress reporting never stops a download.
            Log.w(TAG, "emitProgress failed", e);
        }
    }

    private String findInstalled1DM() {
        // Returns the first installed name from the fixed list. Failing that, it asks which
        // activities open a browsable https video URL and returns the first whose lower-cased
        // package name contains "idm", or both "download" and "manager". Returns null when neither
        // finds a match.
        PackageManager pm = getReactApplicationContext().getPackageManager();
        for (String pkg : PACKAGES_1DM) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        try {
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/test.mp4"));
            probe.addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> resolves;
            // From Android 13 (TIRAMISU) queryIntentActivities takes ResolveInfoFlags; the int
            // overload is used below that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resolves = pm.queryIntentActivities(probe,
                    PackageManager.ResolveInfoFlags.of(0));
            } else {
                resolves = pm.queryIntentActivities(probe, 0);
            }
            for (ResolveInfo r : resolves) {
                String pkg = r.activityInfo.packageName;
                String name = r.loadLabel(pm).toString();
                String lowerPkg = pkg.toLowerCase();
                if (lowerPkg.contains("idm") || (lowerPkg.contains("download") && lowerPkg.contains("manager"))) {
                    return pkg;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "动态探测失败", e);
        }
        Log.e(TAG, "✗ 未找到任何 1DM 包!");
        return null;
    }

    @ReactMethod
    public void listDownloadHandlers(Promise promise) {
        // Runs the same probe as findInstalled1DM and reports every handler it finds. The "count"
        // value is a string, and "handlers" holds one "package | label" line per handler.
        PackageManager pm = getReactApplicationContext().getPackageManager();
        try {
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/test.mp4"));
            probe.addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> resolves;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resolves = pm.queryIntentActivities(probe,
                    PackageManager.ResolveInfoFlags.of(0));
            } else {
                resolves = pm.queryIntentActivities(probe, 0);
            }
            WritableMap result = Arguments.createMap();
            ArrayList<String> list = new ArrayList<>();
            for (ResolveInfo r : resolves) {
                list.add(r.activityInfo.packageName + " | " + r.loadLabel(pm).toString());
            }
            result.putString("probeUrl", "https://example.com/test.mp4");
            result.putString("count", String.valueOf(resolves.size()));
            StringBuilder sb = new StringBuilder();
            for (String s : list) { sb.append(s).append("\n"); }
            result.putString("handlers", sb.toString());
            promise.resolve(result);
        } catch (Exception e) {
            promise.resolve(makeError(e.getMessage()));
        }
    }

    private static WritableMap makeSuccess(String msg) {
        // Success counterpart of makeError: {success:true, message}.
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", true);
        map.putString("message", msg);
        return map;
    }
}
