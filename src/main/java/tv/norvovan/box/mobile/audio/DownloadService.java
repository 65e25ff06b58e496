/*
 * Runs downloads as a foreground service and keeps each task in a JSON queue file in the app's
 * files directory, so tasks can be restarted after the process is killed. onStartCommand records
 * the task, takes any Promise waiting in DownloadModule.sPendingPromises for that taskId, and
 * hands the work to DownloadModule.performDownload on a three-thread pool. onCreate resumes up to
 * two queued tasks that are younger than six hours. activeCount tracks submitted tasks and drives
 * the notification text. notifyFinished, reached through the static sInstance, drops the task from
 * the queue, lowers the count and stops the service when the count reaches zero.
 */
package tv.norvovan.box.mobile.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.norvovan.box.mobile.MainActivity;
import tv.norvovan.box.mobile.R;

/**
 * 前台下载服务：进程被系统杀死后自动重新启动，持久化任务队列恢复下载。
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String CHANNEL_ID = "luyin_download_channel";
    /**
     * The same id is used by startForeground and updateNotification, so each update replaces the
     * foreground notification instead of adding a new one.
     */
    private static final int NOTIF_ID = 10023;

    private static final String QUEUE_FILE = "download_queue.json";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms. An entry whose ts is older than this, or that has no ts,
     * is dropped when the queue is rewritten and is never resumed.
     */
    private static final long RESUME_MAX_AGE_MS = 6 * 60 * 60 * 1000L;
    /**
     * Caps how many tasks one resumeFromQueue call restarts; later valid entries stay in the file
     * untouched.
     */
    private static final int RESUME_MAX = 2;

    // 用于异常清理时提供最小 Promise（防止 null）
    private static final Promise NOOP_PROMISE = new Promise() {
        @Override public void resolve(Object value) {}
        @Override public void reject(String code, String message) {}
        @Override public void reject(String message) {}
        @Override public void reject(Throwable throwable) {}
        @Override public void reject(String code, Throwable throwable) {}
        @Override public void reject(String code, String message, Throwable throwable) {}
        @Override public void reject(String code, String message, WritableMap userInfo) {}
        @Override public void reject(String code, Throwable throwable, WritableMap userInfo) {}
        @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {}
        @Override public void reject(Throwable throwable, WritableMap userInfo) {}
        @Override public void reject(String message, WritableMap userInfo) {}
    };

    /**
     * Three threads, so at most three performDownload calls run at once; further submissions wait
     * in the pool's own queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Raised once per submitted task in onStartCommand and resumeFromQueue, lowered once per
     * onTaskFinished call.
     */
    private final AtomicInteger activeCount = new AtomicInteger(0);
    private NotificationManager notificationManager;

    /**
     * Static so callers without a service reference can report a finished task. It does nothing
     * while sInstance is null, that is before onCreate or after onDestroy.
     */
    public static void notifyFinished(String taskId) {
        final DownloadService svc = sInstance;
        if (svc != null) svc.onTaskFinished(taskId);
    }

    private void onTaskFinished(String taskId) {
        removeFromQueue(taskId);
        int count = activeCount.decrementAndGet();
        // A second report for the same task can drive the count below zero, e.g. 1 → 0 → -1.
        // Resetting to 0 makes the next increment start again from 1.
        if (count <= 0) {
            activeCount.set(0);
            // Stopping the service runs onDestroy, which shuts the pool down.
            stopForeground(true);
            stopSelf();
        } else {
            updateNotification(count, "下载中...");
        }
    }

    /**
     * Set in onCreate and read by notifyFinished; onDestroy clears it.
     */
    static DownloadService sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before resumeFromQueue so that resumed tasks can already reach notifyFinished.
        sInstance = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannel();
        // Android requires a foreground notification soon after start. The channel must exist
        // first on API 26+, which is why createChannel runs before this call.
        startForeground(NOTIF_ID, buildNotification(0, "准备下载..."));
        resumeFromQueue();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service after killing it. In
        // that case only the queue resume in onCreate does any work.
        if (intent == null) return START_STICKY;

        final String url = intent.getStringExtra("url");
        final String listName = intent.getStringExtra("listName");
        final String fileName = intent.getStringExtra("fileName");
        final String taskId = intent.getStringExtra("taskId");
        final String m3u8Content = intent.getStringExtra("m3u8Content");

        // listName, fileName and m3u8Content may be null; only url and taskId are required.
        if (url == null || url.isEmpty() || taskId == null) return START_STICKY;

        // The task is written to the queue before the download starts, so a kill in mid-download
        // leaves it for resumeFromQueue.
        enqueueTask(url, listName, fileName, taskId, m3u8Content);
        // remove() hands each caller's promise over at most once. Tasks with no registered promise
        // get NOOP_PROMISE, which discards results.
        Promise pendingPromise = DownloadModule.sPendingPromises.remove(taskId);
        if (pendingPromise == null) pendingPromise = NOOP_PROMISE;
        final Promise finalPromise = pendingPromise;

        activeCount.incrementAndGet();
        updateNotification(activeCount.get(), "开始下载...");

        executor.submit(() -> {
            try {
                // The module is read on the worker thread when the task runs, not when it is
                // submitted.
                DownloadModule module = DownloadModule.sInstance;
                if (module != null) {
                    module.performDownload(url, listName, fileName, taskId, m3u8Content, finalPromise);
                } else {
                    // Failures are reported by resolving with makeError's map, not by reject.
                    // notifyFinished then balances the increment above.
                    try { finalPromise.resolve(DownloadModule.makeError("下载模块未就绪")); } catch (Exception ignored) {}
                    notifyFinished(taskId);
                }
            } catch (Exception e) {
                Log.e(TAG, "performDownload error", e);
                try { finalPromise.resolve(DownloadModule.makeError(e.getMessage())); } catch (Exception ignored) {}
            }
        });

        // START_STICKY asks the system to recreate the service after a kill and call
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tasks already submitted still run to their end; the threads go once they are done.
        executor.shutdown();
        // The field is cleared only if it still points here, so a newer instance stays registered
        // if an older instance's onDestroy runs later.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ---- 任务队列 ----

    private File getQueueFile() {
        // The queue lives in app-private internal storage.
        return new File(getFilesDir(), QUEUE_FILE);
    }

    /**
     * Rewrites the whole queue. It drops any entry with the same taskId, so a re-sent task appears
     * once with a fresh ts, and it drops stale entries. It then appends the new entry. Failures
     * are only logged.
     */
    private synchronized void enqueueTask(String url, String listName, String fileName, String taskId, String m3u8Content) {
        try {
            File file = getQueueFile();
            JSONArray existing;
            if (file.exists()) {
                existing = new JSONArray(readFile(file));
            } else {
                existing = new JSONArray();
            }
            JSONArray arr = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < existing.length(); i++) {
                JSONObject obj = existing.getJSONObject(i);
                if (taskId.equals(obj.optString("taskId"))) continue;
                long ts = obj.optLong("ts", 0);
                if (ts > 0 && now - ts <= RESUME_MAX_AGE_MS) arr.put(obj);
            }
            JSONObject obj = new JSONObject();
            obj.put("url", url);
            obj.put("listName", listName);
            obj.put("fileName", fileName);
            obj.put("taskId", taskId);
            // org.json's put with a null value removes the key, so an empty string is stored
            // instead. listName and fileName are stored as they are and simply go missing when
            // null.
            obj.put("m3u8Content", m3u8Content != null ? m3u8Content : "");
            // The enqueue time that the six-hour limit is measured from.
            obj.put("ts", now);
            arr.put(obj);
            writeFile(file, arr.toString());
        } catch (Exception e) {
            Log.w(TAG, "enqueueTask failed", e);
        }
    }

    /**
     * A missing file means there is nothing to remove. Otherwise the file is rewritten with every
     * entry except those matching taskId.
     */
    private synchronized void removeFromQueue(String taskId) {
        try {
            File file = getQueueFile();
            if (!file.exists()) return;
            JSONArray arr = new JSONArray(readFile(file));
            JSONArray newArr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (!taskId.equals(obj.optString("taskId"))) newArr.put(obj);
            }
            writeFile(file, newArr.toString());
        } catch (Exception e) {
            Log.w(TAG, "removeFromQueue failed", e);
        }
    }

    ////
    //// 恢复中断下载（检查任务是否过期）
    ////

    private void resumeFromQueue() {
        try {
            File file = getQueueFile();
            if (!file.exists()) return;
            JSONArray arr = new JSONArray(readFile(file));
            long now = System.currentTimeMillis();
            // 过滤过期任务
            JSONArray valid = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                long ts = obj.optLong("ts", 0);
                if (ts > 0 && now - ts <= RESUME_MAX_AGE_MS) valid.put(obj);
            }
            // The file is rewritten only when an entry was dropped, which avoids a write on every
            // start.
            if (valid.length() != arr.length()) {
                // 有过期任务，写入清理后的队列
                writeFile(file, valid.toString());
            }
            int resumed = 0;
            // Iterates the unfiltered array, which is why ts is checked again below. With three
            // valid entries, the first two are resumed and the third stays in the file.
            for (int i = 0; i < arr.length() && resumed < RESUME_MAX; i++) {
                JSONObject obj = arr.getJSONObject(i);
                final String url = obj.optString("url");
                // has() turns a key dropped by a null put back into null rather than "".
                final String listName = obj.has("listName") ? obj.optString("listName") : null;
                final String fileName = obj.has("fileName") ? obj.optString("fileName") : null;
                final String taskId = obj.optString("taskId");
                // optString yields "" when the key is absent, so performDownload gets "" here,
                // never null.
                final String m3u8Content = obj.optString("m3u8Content");
                if (url.isEmpty() || taskId.isEmpty()) continue;
                // 检查任务是否过期（无入队时间或入队时间距今超过6小时 → 跳过）
                long ts = obj.optLong("ts", 0);
                if (ts <= 0 || now - ts > RESUME_MAX_AGE_MS) {
                    Log.i(TAG, "跳过陈旧下载任务: " + taskId);
                    continue;
                }
                resumed++;
                final Promise resumePromise = NOOP_PROMISE;
                // Registers the no-op promise in the shared map under this taskId, so anything a
                // resumed download reports goes nowhere.
                DownloadModule.sPendingPromises.put(taskId, resumePromise);
                activeCount.incrementAndGet();
                executor.submit(() -> {
                    try {
                        DownloadModule module = DownloadModule.sInstance;
                        if (module != null) {
                            module.performDownload(url, listName, fileName, taskId, m3u8Content, resumePromise);
                        } else {
                            // Without the module, the task is finished at once, which undoes the
                            // increment and removes it from the queue.
                            notifyFinished(taskId);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "resume performDownload error", e);
                    }
                });
            }
            if (resumed > 0) {
                updateNotification(activeCount.get(), "恢复未完成的下载...");
            } else {
                // 无需恢复，延迟3秒后若无进行中任务则停止
                new Handler(getMainLooper()).postDelayed(() -> {
                    if (activeCount.get() <= 0) {
                        stopForeground(true);
                        stopSelf();
                    }
                }, 3000);
            }
        } catch (Exception e) {
            Log.w(TAG, "resumeFromQueue failed", e);
        }
    }

    // ---- 工具方法 ----

    private Notification buildNotification(int count, String status) {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("鹿音盒 - 下载中")
                .setContentText(count > 0 ? "进行中任务: " + count + " · " + status : status)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void updateNotification(int count, String status) {
        try {
            if (notificationManager != null) {
                notificationManager.notify(NOTIF_ID, buildNotification(count, status));
            }
        } catch (Exception e) { Log.w(TAG, "updateNotification failed", e); }
    }

    private void createChannel() {
        // Notification channels exist only from API 26; below that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "下载管理", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("有声书/视频后台下载");
            // Combined with IMPORTANCE_LOW, this makes the channel silent.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static String readFile(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = fis.read(buf)) > 0) bos.write(buf, 0, len);
        fis.close();
        // Decoded as UTF-8 to match writeFile.
        return new String(bos.toByteArray(), "UTF-8");
    }

    private static void writeFile(File file, String content) throws Exception {
        // FileOutputStream truncates an existing file, so each write replaces the whole queue.
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content.getBytes("UTF-8"));
        fos.close();
    }

    /**
     * Static, so it works without a running service. It returns true for any non-empty queue,
     * including stale entries not yet filtered, and false for an unreadable or malformed file.
     */
    public static boolean hasPendingQueue(Context ctx) {
        File f = new File(ctx.getFilesDir(), QUEUE_FILE);
        if (!f.exists()) return false;
        try {
            JSONArray arr = new JSONArray(readFile(f));
            return arr.length() > 0;
        } catch (Exception e) { return false; }
    }
}
