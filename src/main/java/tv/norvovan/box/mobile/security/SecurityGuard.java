/*
 * Collects device and app integrity signals as independent static boolean checks: root, hooking
 * frameworks, emulator, debugger, USB debugging, proxy or VPN interception, signing certificate
 * and build timestamp. runAllChecks calls them one after another in a fixed order and stores each
 * result in a SecurityReport, whose isRisky folds every flag except debugBuild into one verdict.
 * Most probes swallow their exceptions and report "not detected", so a failing probe lowers
 * sensitivity instead of aborting the report. Every shell command is started through Runtime.exec
 * and its process is destroyed in a finally block once its output has been read.
 */
package tv.norvovan.box.mobile.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Proxy;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import tv.norvovan.box.mobile.BuildConfig;

/**
 * APP安全防护模块 (Java检测 + Native检测)
 */
public class SecurityGuard {
    private static final String TAG = "SecurityGuard";

    static {
        // If loading fails, the class still initialises. A later nativeCheckDebug call then
        // throws, and runAllChecks catches that and records false.
        try {
            System.loadLibrary("luyinhe-dsp");
        } catch (Throwable ignore) {
        }
    }

    // ── 硬编码常量 ──
    // SHA256 of signing certificate.
    private static final String PINNED_CERT_SHA256 = "cfdfe56939cf8724537f0df96ed52392ae5988bf37fba57faba5d5dda96e1cbf";
    // Build timestamp.
    private static final long BUILD_TIMESTAMP = 1789955130552L;
    // Minimum acceptable timestamp.
    private static final long BUILD_TIMESTAMP_MIN = 1757251200000L;

    /**
     * 通过前缀匹配判断是否存在任一候选包名（包名先转小写再匹配）。
     * 使用 PackageManager.getInstalledPackages(0) 进行前缀匹配。
     */
    private static boolean isAnyPackageInstalledByPrefix(final Context context, final String[] prefixes) {
        try {
            // Null or empty input returns false without querying the package manager.
            if (context == null || prefixes == null || prefixes.length == 0) {
                return false;
            }
            final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            if (packages == null) {
                return false;
            }
            for (PackageInfo pkg : packages) {
                if (pkg == null || pkg.packageName == null) {
                    continue;
                }
                // Matching uses the lowercased name, so only lowercase prefixes can ever match.
                // For example, the prefix "com.guoshi.httpcanary" also accepts
                // "com.guoshi.httpcanary.premium".
                final String lower = pkg.packageName.toLowerCase();
                for (String prefix : prefixes) {
                    // The first matching prefix ends the whole scan. Null prefixes are skipped.
                    if (prefix != null && lower.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            // Any failure during the query is reported as "nothing installed".
            return false;
        }
    }

    public static boolean isDebugBuild(final Context context) {
        try {
            // The BuildConfig class is found by reflection under the runtime package name, not
            // through the imported BuildConfig. If no class of that name exists, or it has no
            // DEBUG field, the result is false.
            final Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            return buildConfig.getField("DEBUG").getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测调试器是否附加
     */
    public static boolean isDebuggerAttached() {
        // Reports only whether a JDWP debugger is connected at the moment of the call.
        return Debug.isDebuggerConnected();
    }

    /**
     * 检测模拟器 - 多维度
     */
    public static boolean isEmulator() {
        // Each Build string is guarded against null and lowercased, so keyword matching ignores
        // case. A null field becomes "", which contains none of the keywords.
        final String fp = Build.FINGERPRINT != null ? Build.FINGERPRINT.toLowerCase() : "";
        final String model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";
        final String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        final String product = Build.PRODUCT != null ? Build.PRODUCT.toLowerCase() : "";
        // Each keyword is searched as a substring of all four fields. For example, model
        // "SDK_GPHONE64_X86" lowercases to a string containing "sdk_gphone".
        String[] emuKeywords = {"generic", "sdk_gphone", "sdk_google", "genymotion", "bluestacks", "memu", "ldplayer", "nox", "microvirt", "android_sdk", "emulator", "vbox", "droid4x", "koplayer", "samsung_galaxy_tab", "kaiopu"};
        for (String kw : emuKeywords) {
            if (fp.contains(kw) || model.contains(kw) || manufacturer.contains(kw) || product.contains(kw)) return true;
        }
        // These tests use the raw Build values rather than the lowercased copies, so they are
        // case-sensitive. BOARD must equal "generic" exactly, HARDWARE is matched by substring,
        // and DISPLAY is consulted only on API 24 and above.
        if ("generic".equals(Build.BOARD) || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || (Build.VERSION.SDK_INT >= 24 && Build.DISPLAY.contains("generic"))) return true;
        // Finding any one of these paths on disk is enough to report an emulator.
        File[] pipeFiles = {new File("/dev/socket/qemud"), new File("/dev/qemu_pipe"), new File("/system/lib/libc_malloc_debug_qemu.so")};
        for (File f : pipeFiles) { if (f.exists()) return true; }
        return false;
    }

    /**
     * 检测Hook框架
     */
    public static boolean isHooked() {
        // Any listener that accepts a localhost connection on this port within 500 ms counts as a
        // hook, whatever the listener is.
        try {
            java.net.Socket socket = new java.net.Socket();
            socket.connect(new java.net.InetSocketAddress("127.0.0.1", 27042), 500);
            socket.close();
            return true;
        } catch (Exception ignored) {}
        Process proc = null;
        try {
            // Every line of the process listing is scanned, and process names are matched by
            // substring.
            proc = Runtime.getRuntime().exec("ps -A");
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("frida-server") || line.contains("gum-gadget")) return true;
            }
        } catch (Exception ignored) {
        } finally {
            // destroy also closes the process's streams.
            if (proc != null) proc.destroy();
        }
        // Class.forName uses this class's loader, so the check succeeds only if that loader can
        // see a class with this exact name.
        try { Class.forName("de.robv.android.xposed.XposedBridge"); return true; } catch (ClassNotFoundException ignored) {}
        try { Class.forName("org.luckycatlabs.sunny.XposedBridge"); return true; } catch (ClassNotFoundException ignored) {}
        String[] lsposedPkgs = {"de.robv.android.xposed.installer", "org.lsposed.manager", "io.github.lsposed.manager", "com.android.xposed.lsposed", "com.meowcat.edxposed.manager"};
        // isPackageInstalled starts a shell process for each name, so this loop can start up to
        // five processes.
        for (String pkg : lsposedPkgs) { if (isPackageInstalled(pkg)) return true; }
        // Any value of the variable counts, including an empty one.
        if (System.getenv("XPOSED") != null) return true;
        // 直接读取本进程的内存映射
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            // The frida names count anywhere in a mapping line. The framework names count only
            // when the line also refers to a path under /data/ or /magisk/. The leading-space form
            // matches the path column, and startsWith covers lines that begin with the path.
            while ((line = reader.readLine()) != null) {
                if (line.contains("frida-gadget") || line.contains("frida-agent") || line.contains("libfrida") || line.contains("gum-gadget")) return true;
                boolean hasData = line.contains(" /data/") || line.startsWith("/data/");
                boolean hasMagisk = line.contains(" /magisk/") || line.startsWith("/magisk/");
                if (hasData || hasMagisk) {
                    if (line.contains("lsposed") || line.contains("xposed") || line.contains("zygisk") || line.contains("edxposed") || line.contains("substrate")) return true;
                }
            }
        } catch (Exception ignored) {}
        // Reached only when every probe above missed or failed.
        return false;
    }

    private static boolean isPackageInstalled(final String packageName) {
        boolean result = false;
        Process proc = null;
        try {
            // Only the first output line is read. A substring match also accepts any package whose
            // name merely contains the one asked for. Each call starts a separate process, ended
            // (with its streams) once that line is read.
            proc = Runtime.getRuntime().exec("pm list packages " + packageName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = reader.readLine();
            if (line != null && line.contains(packageName)) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (proc != null) proc.destroy();
        }
        // An exec failure or an empty output leaves result false.
        return result;
    }

    /**
     * Asks the package manager for an exact package name without starting a process. The exception
     * thrown for an absent package, and any other error, both give false.
     */
    private static boolean isPackageInstalledByPm(final Context context, final String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 检测Root
     */
    public static boolean isRooted() {
        // Any one of these su paths existing is enough to return true.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/bin/.su", "/system/xbin/.su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/usr/bin/su", "/magisk/.core/bin/su"};
        for (String path : paths) { if (new File(path).exists()) return true; }
        Process which = null;
        // An exit code of 0 means su was found on the shell's PATH. waitFor blocks until the
        // command ends.
        try { which = Runtime.getRuntime().exec("which su"); if (which.waitFor() == 0) return true; } catch (Exception ignored) {} finally { if (which != null) which.destroy(); }
        Process p = null;
        try {
            // The two getprop results are read back in the order they are printed: ro.debuggable
            // first, then ro.secure. Changing the command order requires changing the read order.
            // destroy in finally ends the process and closes its streams.
            p = Runtime.getRuntime().exec(new String[]{"/system/bin/sh", "-c", "getprop ro.debuggable; getprop ro.secure"});
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            String debuggable = reader.readLine(); String secure = reader.readLine();
            // Values are trimmed first. ro.debuggable "1" or ro.secure "0" counts as rooted, while
            // a missing line becomes "" and matches neither. For example, output "0" then "1"
            // falls through to the next step.
            if ("1".equals(debuggable == null ? "" : debuggable.trim()) || "0".equals(secure == null ? "" : secure.trim())) return true;
        } catch (Exception ignored) {
        } finally {
            if (p != null) p.destroy();
        }
        String[] rootApps = {"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su", "dev.ukanth.ufirewall", "com.yellowes.app.magisk"};
        // Root manager packages are looked up through the pm shell, one process per name.
        for (String pkg : rootApps) { if (isPackageInstalled(pkg)) return true; }
        return false;
    }

    /**
     * 检测代理/VPN/抓包工具风险
     * <p>
     * 说明：该检测带有主观性，误判风险存在。
     */
    public static boolean isSniffing(final Context context) {
        // 1) 系统代理（JVM property）
        try {
            final String httpHost = System.getProperty("http.proxyHost");
            final String httpPort = System.getProperty("http.proxyPort");
            // A non-blank port alone, with no host set, is already a hit.
            if (httpHost != null && !httpHost.trim().isEmpty()) return true;
            if (httpPort != null && !httpPort.trim().isEmpty()) return true;
        } catch (Throwable ignored) {
        }

        // 2) 系统代理（Settings）
        if (context != null) {
            try {
                final String globalHttpProxy = Settings.Global.getString(context.getContentResolver(), "http_proxy");
                if (globalHttpProxy != null) {
                    final String v = globalHttpProxy.trim();
                    // The literal string "null", in any case, is treated the same as an unset
                    // proxy.
                    if (!v.isEmpty() && !"null".equalsIgnoreCase(v)) {
                        return true;
                    }
                }

                final String globalHost = Settings.Global.getString(context.getContentResolver(), "global_http_proxy_host");
                if (globalHost != null && !globalHost.trim().isEmpty() && !"null".equalsIgnoreCase(globalHost.trim())) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        // 3) Proxy（API）
        if (context != null) {
            try {
                final String defHost = Proxy.getDefaultHost();
                final int defPort = Proxy.getDefaultPort();
                // A hit needs both a non-blank host and a positive port.
                if (defHost != null && !defHost.trim().isEmpty() && defPort > 0) return true;
            } catch (Throwable ignored) {
            }
        }

        // 4) VPN/代理隧道特征（接口名）
        try {
            final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null) {
                while (ifaces.hasMoreElements()) {
                    final NetworkInterface ni = ifaces.nextElement();
                    if (ni == null) continue;
                    final String name = ni.getName();
                    if (name == null) continue;
                    final String n = name.toLowerCase();
                    // Interface names are matched by prefix, so "tun0", "ppp0" and "wg0" all hit.
                    // "wireguard" matches anywhere in the name.
                    if (n.startsWith("tun")
                            || n.startsWith("tap")
                            || n.startsWith("ppp")
                            || n.startsWith("pptp")
                            || n.startsWith("wg")
                            || n.contains("wireguard")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 5) VPN 传输类型（TRANSPORT_VPN）
        if (context != null) {
            try {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // Every known network is inspected, not only the active one, so any network
                    // with VPN transport returns true.
                    final Network[] networks = cm.getAllNetworks();
                    if (networks != null) {
                        for (Network net : networks) {
                            if (net == null) continue;
                            final NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // 6) 常见抓包代理工具包名
        final String[] sniffPkgs = {
                "com.guoshi.httpcanary",
                "com.guoshi.httpcanary.premium",
                "com.reqable",
                "com.httptoolkit",
                "com.charlesproxy.charles",
                "org.mitmproxy.android",
                "jp.co.taosoftware.android.packetcapture",
                "app.greyshirts.sslcapture",
                "com.minter.proxy",
                "com.emanuelef.remote_capture"
        };
        // Each name is checked exactly. A null context makes every lookup return false, so this
        // step and the next cannot hit without a context.
        for (String pkg : sniffPkgs) {
            if (isPackageInstalledByPm(context, pkg)) return true;
        }

        // 7) 前缀模糊匹配
        final String[] prefixes = {
                "nl.blyt",
                "com.guoshi.httpcanary",
                "app.greyshirts.sslcapture",
                "com.emanuelef.remote_capture"
        };
        // Prefix matching also catches renamed variants, for example any package whose name starts
        // with "nl.blyt".
        if (isAnyPackageInstalledByPrefix(context, prefixes)) return true;

        // 8) 常见抓包端口探测
        final int[] ports = {8888, 8889, 8080, 9090, 27042, 27043};
        // Ports are tried in list order, waiting up to 200 ms each, and the first one that accepts
        // a connection returns true.
        for (int port : ports) {
            try {
                java.net.Socket socket = new java.net.Socket();
                socket.connect(new java.net.InetSocketAddress("127.0.0.1", port), 200);
                socket.close();
                return true;
            } catch (Exception ignored) {
            }
        }

        // False only after all eight steps have missed.
        return false;
    }

    /**
     * 检测USB调试
     */
    public static boolean isUsbDebugEnabled() {
        Process p = null;
        try {
            // The three values are read back in the order they are printed. Changing the command
            // order means changing the read order too.
            p = Runtime.getRuntime().exec(new String[]{"/system/bin/sh", "-c", "getprop persist.sys.usb.config; getprop ro.debuggable; getprop ro.secure"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String usbConfig = reader.readLine(); String debuggable = reader.readLine(); String secure = reader.readLine();
            // The other two values are consulted only when the USB config mentions "adb", e.g.
            // "mtp,adb". They are not trimmed, so ro.secure must be exactly "1" to avoid a hit.
            // For example, "mtp,adb", "0", "1" gives false.
            if (usbConfig != null && usbConfig.contains("adb")) {
                if ("1".equals(debuggable)) return true;
                if (!"1".equals(secure)) return true;
            }
        } catch (Exception ignored) {
        } finally {
            // destroy also closes the process's streams.
            if (p != null) p.destroy();
        }
        return false;
    }

    /**
     * 规范化指纹：移除冒号、空格，转小写
     */
    private static String normalizeFingerprint(String fp) {
        if (fp == null) return "";
        // For example, "AB:CD EF" becomes "abcdef", and null becomes "".
        return fp.replace(":", "").replaceAll("\\s", "").toLowerCase();
    }

    /**
     * 运行所有安全检测，返回 SecurityReport
     */
    public static SecurityReport runAllChecks(Context context) {
        // Every check runs one after another on the calling thread. Several start processes or
        // wait on socket timeouts, so the call blocks until all have finished.
        SecurityReport report = new SecurityReport();
        report.rooted = isRooted();
        report.hooked = isHooked();
        report.emulator = isEmulator();
        report.debugger = isDebuggerAttached();
        report.debugBuild = isDebugBuild(context);
        report.signatureOk = verifyApkSignature(context);
        report.rollbackOk = verifyBuildTimestamp();
        report.usbDebug = isUsbDebugEnabled();
        // Catching Throwable covers the error thrown when the native library did not load, which
        // leaves nativeDebug false.
        boolean nd = false; try { nd = nativeCheckDebug(); } catch (Throwable ignored) {} report.nativeDebug = nd;
        report.sniffing = isSniffing(context);
        // buildInfo is informational only: it is not part of isRisky and is left out of toString.
        report.buildInfo = android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL + "/" + android.os.Build.FINGERPRINT;
        return report;
    }

    private static native boolean nativeCheckDebug();

    /**
     * Produces a 64-character lowercase hex string, or "" if the digest cannot be created.
     */
    private static String sha256(final byte[] data) {
        try {
            final java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            final byte[] h = md.digest(data);
            final StringBuilder sb = new StringBuilder();
            for (final byte b : h) {
                // "%02x" formats each byte as an unsigned value with two digits, so byte -1
                // becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (final Exception ignored) {
            return "";
        }
    }

    /**
     * 进程内证书校验：通过 PackageManager 获取当前APK签名，与硬编码的 SHA-256 对比。
     */
    public static boolean verifyApkSignature(Context context) {
        try {
            // Two stages: the BuildConfig fingerprint must match the pinned constant, and then the
            // hash of the installed certificate must match it as well.
            final String expectedFp = normalizeFingerprint(BuildConfig.APK_SIGN_SHA256);
            final String hardcodedFp = normalizeFingerprint(PINNED_CERT_SHA256);

            // An empty BuildConfig value skips this first comparison altogether.
            if (!expectedFp.isEmpty() && !expectedFp.equals(hardcodedFp)) {
                Log.e(TAG, "签名校验失败: BuildConfig.APK_SIGN_SHA256 与硬编码指纹不一致");
                return false;
            }

            final PackageManager pm = context.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi.signatures == null || pi.signatures.length == 0) {
                return false;
            }
            // Only the first signer certificate is hashed.
            final String actual = normalizeFingerprint(sha256(pi.signatures[0].toByteArray()));

            // The comparison is against the pinned constant, not the BuildConfig value.
            return actual.equals(hardcodedFp);
        } catch (final Throwable e) {
            Log.e(TAG, "签名校验失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 包构建时间校验：校验版本时间戳。
     * 要求 BUILD_TIMESTAMP >= BUILD_TIMESTAMP_MIN 且不超过 1 小时未来时。
     */
    public static boolean verifyBuildTimestamp() {
        // The first condition compares two constants. The second fails when the device clock reads
        // more than 3,600,000 ms (one hour) earlier than BUILD_TIMESTAMP.
        return BUILD_TIMESTAMP >= BUILD_TIMESTAMP_MIN
                && BUILD_TIMESTAMP <= System.currentTimeMillis() + 60 * 60 * 1000;
    }

    // ── 结果封装 ─────────────────────────────
    public static class SecurityReport {
        /**
         * Every flag defaults to false until runAllChecks assigns it.
         */
        public boolean rooted, hooked, emulator, debugger, debugBuild;
        public boolean signatureOk, rollbackOk, usbDebug, nativeDebug, sniffing;
        public String buildInfo;

        @Override
        public String toString() {
            return "SecurityReport{" +
                    "rooted=" + rooted +
                    ", hooked=" + hooked +
                    ", emulator=" + emulator +
                    ", debugger=" + debugger +
                    ", debugBuild=" + debugBuild +
                    ", signatureOk=" + signatureOk +
                    ", rollbackOk=" + rollbackOk +
                    ", usbDebug=" + usbDebug +
                    ", nativeDebug=" + nativeDebug +
                    ", sniffing=" + sniffing +
                    '}';
        }

        /**
         * 综合判定：root/hook/模拟器/调试器/签名/回滚/USB调试/原生调试/抓包 任一项命中即视为风险。
         * debugBuild 仅作为参考指标返回，不纳入综合判定。
         */
        public boolean isRisky() {
            // signatureOk and rollbackOk mean "passed", so they are negated here. debugBuild is
            // left out.
            return rooted || hooked || emulator || debugger || !signatureOk || !rollbackOk
                    || usbDebug || nativeDebug || sniffing;
        }
    }
}
