/*
 * Foreground service that keeps a casting session alive with an ongoing low-priority notification.
 * Any start intent other than ACTION_STOP shows or refreshes the notification, reusing the last
 * device name when none is given. The notification's stop action sends ACTION_STOP back here; the
 * service asks DlnaCastModule to stop casting and then stops itself. onDestroy asks DlnaCastModule
 * to release the relay and clears the static sRunning flag that onCreate set.
 */
package tv.norvovan.box.mobile.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import tv.norvovan.box.mobile.MainActivity;
import tv.norvovan.box.mobile.R;

/**
 * 投屏前台服务：投屏期间常驻一条通知，可从通知停止投屏，销毁时释放投屏中转。
 */
public class CastRelayService extends Service {
  private static final String TAG = "CastRelayService";
  private static final String CHANNEL_ID = "luyin_cast_channel";
  private static final int NOTIF_ID = 10024;

  public static final String ACTION_START = "tv.norvovan.box.mobile.cast.START";
  public static final String ACTION_STOP  = "tv.norvovan.box.mobile.cast.STOP";
  public static final String EXTRA_DEVICE_NAME = "deviceName";

  /**
   * Volatile so other threads see whether an instance is alive. It is true between onCreate and
   * onDestroy.
   */
  public static volatile boolean sRunning = false;

  private NotificationManager notificationManager;
  /**
   * Fallback label kept across start commands, so a later start without a name reuses the previous
   * one.
   */
  private String lastDeviceName = "电视";

  @Override
  public void onCreate() {
    super.onCreate();
    sRunning = true;
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    createChannel();
  }

  @Override
  public void onDestroy() {
    sRunning = false;
    // Each cleanup step is wrapped separately, so a failing relay release still lets the
    // notification be cancelled and super.onDestroy run.
    try { DlnaCastModule.releaseRelayFromService(); } catch (Exception e) {
      Log.w(TAG, "releaseRelayFromService failed: " + e.getMessage());
    }
    try { if (notificationManager != null) notificationManager.cancel(NOTIF_ID); } catch (Exception ignore) {}
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopCast();
      // With START_NOT_STICKY, the system does not recreate the service if the process is killed.
      return START_NOT_STICKY;
    }
    String deviceName = intent != null ? intent.getStringExtra(EXTRA_DEVICE_NAME) : null;
    if (deviceName != null && !deviceName.isEmpty()) lastDeviceName = deviceName;
    // Calling startForeground on every start command replaces the notification under the same id
    // with the current device name.
    startForeground(NOTIF_ID, buildNotification(lastDeviceName));
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  private void stopCast() {
    try { DlnaCastModule.stopCastFromNotification(); } catch (Exception e) {
      Log.w(TAG, "stopCast delegate failed: " + e.getMessage());
    }
    try { stopForeground(true); } catch (Exception ignore) {}
    stopSelf();
  }

  private void createChannel() {
    // Channels exist only from Android O (API 26). Older versions rely on the priority set in the
    // builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null) return;
    NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "投屏", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("手机 → 电视投屏会话保活");
    ch.setSound(null, null);
    notificationManager.createNotificationChannel(ch);
  }

  private Notification buildNotification(String deviceName) {
    Intent openApp = new Intent(this, MainActivity.class);
    openApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentPi = PendingIntent.getActivity(this, 1, openApp,
            PendingIntent.FLAG_IMMUTABLE);

    Intent stop = new Intent(this, CastRelayService.class);
    stop.setAction(ACTION_STOP);
    // FLAG_UPDATE_CURRENT refreshes any existing stop intent. FLAG_IMMUTABLE is mandatory for
    // pending intents from Android 12 onward.
    PendingIntent stopPi = PendingIntent.getService(this, 2, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    String target = (deviceName == null || deviceName.isEmpty()) ? "电视" : deviceName;

    return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在投屏")
            .setContentText("投屏到 " + target)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(contentPi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "停止投屏", stopPi)
            .build();
  }
}
