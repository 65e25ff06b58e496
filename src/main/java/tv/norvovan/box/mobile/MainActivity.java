/*
 * Hosts the React Native Navigation screen and runs start-up guards before anything else. On
 * creation it first checks the APK signature through SecurityGuard; on a mismatch it shows a
 * blocking exit dialog and stops there. Otherwise it collects several environment flags, warns
 * with a dismissible dialog when root or hooking is reported, and restarts DownloadService if a
 * download queue is pending. On configuration changes it forces the content view to re-measure and
 * redraw.
 */
package tv.norvovan.box.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.reactnativenavigation.NavigationActivity;

import tv.norvovan.box.mobile.audio.DownloadService;
import tv.norvovan.box.mobile.security.SecurityGuard;

public class MainActivity extends NavigationActivity {
      @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
                // The content root can be absent, and any exception here is swallowed, so a failed
                // relayout cannot interrupt the configuration change.
                try{
                    View root = findViewById(android.R.id.content);
                    if(root != null){root.requestLayout();root.invalidate();}
}catch(Exception e){}
	}

      @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refuse to run when the APK signature does not match the release signature
        if (!SecurityGuard.verifyApkSignature(this)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("安全校验失败")
                    .setMessage("应用签名与官方发布版本不一致，可能已被重新打包。为保障安全，已拒绝运行。")
                    .setPositiveButton("退出", (dialog, which) -> {
                        // finish() alone would leave the process alive, so System.exit(0) ends it
                        // after the activity closes.
                        finish();
                        System.exit(0);
                    })
                    .show();
            // Returning here skips the environment checks and the download resume, so the exit
            // dialog is all that runs.
            return;
        }

        
        // All five flags are computed and logged, but only rooted or hooked raises the warning;
        // emulator, debugger and sniffing appear only in the log line.
        boolean rooted = SecurityGuard.isRooted();
        boolean hooked = SecurityGuard.isHooked();
        boolean emulator = SecurityGuard.isEmulator();
        boolean debugger = SecurityGuard.isDebuggerAttached();
        boolean sniffing = SecurityGuard.isSniffing(this);
        if (rooted || hooked) {
            Log.w("MainActivity", "environment risk: "
                    + "rooted=" + rooted + ", hooked=" + hooked
                    + ", emulator=" + emulator + ", debugger=" + debugger
                    + ", sniffing=" + sniffing);
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("安全提示")
                    .setMessage("检测到运行环境存在风险特征，可能影响安全性。")
                    .setPositiveButton("知道了", null)
                    .show();
        }

        // Resume pending downloads
        try {
            if (DownloadService.hasPendingQueue(this)) {
                Intent svc = new Intent(this, DownloadService.class);
                // From API 26 a service started this way must be started as a foreground service;
                // older versions use plain startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(svc);
                } else {
                    startService(svc);
                }
            }
        } catch (Exception ignored) {
        }

    }

}
