/*
 * Exposes the security checks to React Native JavaScript under the module name "SecurityGuard".
 * runChecks calls SecurityGuard.runAllChecks and resolves a promise with a map holding every
 * report flag, isRisky and buildInfo. getApkSignature resolves the SHA-256 hex of the first
 * signing certificate. Exceptions reject the promise.
 */
package tv.norvovan.box.mobile.security;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.security.MessageDigest;

public class SecurityModule extends ReactContextBaseJavaModule {

    public SecurityModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private static String sha256(byte[] data) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : h) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name, which is the same as the Java class holding
        // the checks.
        return "SecurityGuard";
    }

    /**
     * 执行全部安全检测，返回结果给 RN
     */
    @ReactMethod
    public void runChecks(Promise promise) {
        try {
            SecurityGuard.SecurityReport report = SecurityGuard.runAllChecks(getReactApplicationContext());
            WritableMap map = Arguments.createMap();
            map.putBoolean("rooted", report.rooted);
            map.putBoolean("hooked", report.hooked);
            map.putBoolean("emulator", report.emulator);
            map.putBoolean("debugger", report.debugger);
            map.putBoolean("debugBuild", report.debugBuild);
            map.putBoolean("signatureOk", report.signatureOk);
            map.putBoolean("rollbackOk", report.rollbackOk);
            map.putBoolean("usbDebug", report.usbDebug);
            map.putBoolean("nativeDebug", report.nativeDebug);
            map.putBoolean("sniffing", report.sniffing);
            // The combined verdict is computed in Java and sent as its own entry.
            map.putBoolean("isRisky", report.isRisky());
            map.putString("buildInfo", report.buildInfo);
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * 获取当前 APK 签名指纹
     */
    @ReactMethod
    public void getApkSignature(Promise promise) {
        try {
            android.content.Context ctx = getReactApplicationContext();
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.pm.PackageInfo pi = pm.getPackageInfo(
                ctx.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
            if (pi.signatures == null || pi.signatures.length == 0) {
                // A package with no signatures resolves to an empty string rather than rejecting.
                promise.resolve("");
                return;
            }
            // Hashing matches SecurityGuard.sha256, so the result is comparable with the pinned
            // fingerprint there.
            promise.resolve(sha256(pi.signatures[0].toByteArray()));
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
