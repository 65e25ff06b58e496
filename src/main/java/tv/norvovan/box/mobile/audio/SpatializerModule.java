/*
 * Exposes spatial audio queries to React Native JavaScript as promise methods built on
 * AudioManager.getSpatializer(), whose methods are called through reflection. Every query resolves
 * false below API 33, when no spatializer is obtained, or on any Exception or
 * NoClassDefFoundError, rather than rejecting. setEnabled and openSpatialAudioSettings instead
 * reject on failure, and neither changes audio state: both only launch the system Bluetooth
 * settings screen. getHeadTrackerAvailable chains a direct query, an availability listener, a list
 * of candidate getters, and finally a check of Bluetooth device names, resolving true at the first
 * positive answer.
 */
package tv.norvovan.box.mobile.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 空间音频 Native Module (Android)
 *
 * 获取 Spatializer（API 33+）后，通过反射调用其方法。
 */
public class SpatializerModule extends ReactContextBaseJavaModule {

    /**
     * JavaScript looks the module up under this name; it also serves as the log tag.
     */
    private static final String MODULE_NAME = "SpatializerModule";
    private static final String TAG = MODULE_NAME;

    public SpatializerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    // ==================== 工具 ====================

    /**
     * 获取当前的 Spatializer 实例
     * @return Spatializer 对象，获取失败返回 null
     */
    private Object getSpatializer() {
        // No spatializer exists below API 33, so null tells callers to treat the feature as
        // unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return null;
        }
        try {
            AudioManager am = (AudioManager) getReactApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return null;
            return am.getSpatializer();
        } catch (Exception e) {
            Log.w(TAG, "Failed to get Spatializer instance", e);
            return null;
        } catch (NoClassDefFoundError e) {
            Log.w(TAG, "Spatializer class not found on this device", e);
            return null;
        }
    }

    // ==================== Promise 方法 ====================

    /**
     * 检查空间音频功能是否可用（Spatializer.isAvailable）
     *
     * Android 13 以下始终返回 false
     *
     * @param promise 返回 boolean
     */
    @ReactMethod
    public void isAvailable(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(false);
                return;
            }

            Object spatializer = getSpatializer();
            if (spatializer == null) {
                promise.resolve(false);
                return;
            }

            // The boxed Boolean result is cast and unboxed. A null result would throw
            // NullPointerException, which the catch below turns into false.
            boolean available = (Boolean) spatializer.getClass().getMethod("isAvailable").invoke(spatializer);
            promise.resolve(available);

        } catch (Exception e) {
            Log.e(TAG, "isAvailable error", e);
            promise.resolve(false);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "isAvailable: Spatializer class not available", e);
            promise.resolve(false);
        }
    }

    /**
     * 检查用户是否开启了空间音频
     *
     * Android 13+ 通过 Spatializer 检查，低版本始终返回 false
     *
     * @param promise 返回 boolean
     */
    @ReactMethod
    public void isEnabled(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(false);
                return;
            }

            Object spatializer = getSpatializer();
            if (spatializer == null) {
                promise.resolve(false);
                return;
            }

            // Reports the system's spatializer enabled state via reflection, with the same false
            // fallback as isAvailable.
            boolean enabled = (Boolean) spatializer.getClass().getMethod("isEnabled").invoke(spatializer);
            promise.resolve(enabled);

        } catch (Exception e) {
            Log.e(TAG, "isEnabled error", e);
            promise.resolve(false);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "isEnabled: Spatializer class not available", e);
            promise.resolve(false);
        }
    }

    /**
     * 检查媒体音乐（44.1kHz、16 位立体声 PCM）能否被空间化（canBeSpatialized）
     *
     * @param promise 返回 boolean
     */
    @ReactMethod
    public void canBeSpatialized(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(false);
                return;
            }

            Object spatializer = getSpatializer();
            if (spatializer == null) {
                promise.resolve(false);
                return;
            }

            // 构建 AudioAttributes
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // 构建 AudioFormat
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build();

            // The method is looked up with its exact parameter classes. A signature mismatch
            // throws NoSuchMethodException, and the promise resolves false.
            Method canBeSpatializedMethod = spatializer.getClass().getMethod(
                    "canBeSpatialized", AudioAttributes.class, AudioFormat.class);
            boolean result = (Boolean) canBeSpatializedMethod.invoke(spatializer, attributes, format);
            promise.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "canBeSpatialized error", e);
            promise.resolve(false);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "canBeSpatialized: Spatializer class not available", e);
            promise.resolve(false);
        }
    }

    /**
     * 尝试开启空间音频
     *
     * 不直接开启，而是引导用户到系统蓝牙设置页面。
     * 返回 true 表示成功打开了系统设置页面。
     *
     * @param enabled 是否尝试开启（未使用）
     * @param promise 返回 boolean，true 表示已成功打开设置页面
     */
    @ReactMethod
    public void setEnabled(boolean enabled, Promise promise) {
        // Unlike the query methods, this method rejects with code "ERROR" on old API levels or
        // when no spatializer is found.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.reject("ERROR", "Spatial audio requires Android 13+ (API 33+)");
                return;
            }

            Object spatializer = getSpatializer();
            if (spatializer == null) {
                promise.reject("ERROR", "Spatializer not available on this device");
                return;
            }

            // 引导用户打开系统设置
            openSpatialAudioSettingsInternal();
            // Resolves true as soon as startActivity returns, before the user has changed anything
            // on the settings screen.
            promise.resolve(true);

        } catch (Exception e) {
            Log.e(TAG, "setEnabled error", e);
            promise.reject("ERROR", "Failed to open spatial audio settings: " + e.getMessage());
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "setEnabled: Spatializer class not available", e);
            promise.reject("ERROR", "Spatializer not available on this device");
        }
    }

    /**
     * 检查设备是否支持沉浸式音频
     *
     * getImmersiveAudioLevel() 不为 0 时视为支持
     *
     * @param promise 返回 boolean
     */
    @ReactMethod
    public void isSupported(Promise promise) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(false);
                return;
            }

            Object spatializer = getSpatializer();
            if (spatializer == null) {
                promise.resolve(false);
                return;
            }

            // Any nonzero level resolves true, whether positive or negative.
            int level = (Integer) spatializer.getClass().getMethod("getImmersiveAudioLevel").invoke(spatializer);
            promise.resolve(level != 0);

        } catch (Exception e) {
            Log.e(TAG, "isSupported error", e);
            promise.resolve(false);
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "isSupported: Spatializer class not available", e);
            promise.resolve(false);
        }
    }

    /**
     * 打开系统设置页面
     *
     * 导航到 Settings.ACTION_BLUETOOTH_SETTINGS
     *
     * @param promise 成功时 resolve true，失败时 reject
     */
    @ReactMethod
    public void openSpatialAudioSettings(Promise promise) {
        // Has no API-level or spatializer check, so it opens the settings screen on any version.
        try {
            openSpatialAudioSettingsInternal();
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "openSpatialAudioSettings error", e);
            promise.reject("ERROR", "Failed to open spatial audio settings: " + e.getMessage());
        }
    }

    // ==================== 内部方法 ====================

    private void openSpatialAudioSettingsInternal() {
        Context context = getReactApplicationContext();
        // 跳转到蓝牙设置页面
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // The intent is started from the application context, not from an activity, so NEW_TASK is
        // required; without it, startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 检查是否有可能支持头部追踪的蓝牙耳机
     *
     * 使用 BluetoothProfile.ServiceListener 查询已连接的 A2DP 设备，
     * 根据设备名称判断耳机型号；未找到时再检查已配对设备。
     *
     * @return true 表示检测到名称匹配的设备
     */
    private boolean hasHeadTrackingHeadset() {
        try {
            // Returns false straight away when there is no adapter or Bluetooth is off, without
            // requesting a profile proxy.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return false;
            // found and latch are shared with the listener callback, which may run on another
            // thread; the atomic flag and the latch make its result visible here.
            AtomicBoolean found = new AtomicBoolean(false);
            CountDownLatch latch = new CountDownLatch(1);

            // getProfileProxy returns before the proxy is ready; the A2DP result arrives later in
            // onServiceConnected.
            adapter.getProfileProxy(getReactApplicationContext(),
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        try {
                            List<BluetoothDevice> connected = proxy.getConnectedDevices();
                            for (BluetoothDevice device : connected) {
                                String name = device.getName();
                                if (name != null && isHeadTrackingCapableName(name)) {
                                    found.set(true);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "hasHeadTrackingHeadset: error reading A2DP devices", e);
                        } finally {
                            // Closing the proxy and counting down in finally means a read failure
                            // still releases the waiting thread instead of letting it hit the
                            // timeout.
                            adapter.closeProfileProxy(profile, proxy);
                            latch.countDown();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        // A disconnect also releases the wait, leaving found false.
                        latch.countDown();
                    }
                },
                BluetoothProfile.A2DP);

            // Waits at most 300 ms. On timeout, the method goes on with whatever found holds at
            // that moment and falls back to the bonded list.
            boolean completed = latch.await(300, TimeUnit.MILLISECONDS);
            if (!completed) {
                Log.w(TAG, "hasHeadTrackingHeadset: A2DP profile proxy timeout");
            }
            if (found.get()) return true;

            // 已连接设备中未找到时，回退检查已配对设备
            try {
                // A device that is paired but not connected also counts if its name matches.
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                for (BluetoothDevice device : bonded) {
                    String name = device.getName();
                    if (name != null && isHeadTrackingCapableName(name)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "hasHeadTrackingHeadset: error reading bonded devices", e);
            }

            return false;
        } catch (Exception e) {
            Log.w(TAG, "hasHeadTrackingHeadset: error", e);
            return false;
        }
    }

    /**
     * 判断设备名称是否可能支持头部追踪（空间音频）
     *
     * 按名称匹配 AirPods、部分 Beats 型号、Apple 耳机以及常见主控芯片
     * （BES/恒玄、高通 QCC、Airoha）的蓝牙耳机。
     */
    private boolean isHeadTrackingCapableName(String name) {
        if (name == null) return false;
        // Trimming and lowercasing with Locale.ROOT makes every test below case-insensitive and
        // independent of the device locale.
        String lower = name.trim().toLowerCase(Locale.ROOT);

        // AirPods 系列（只要是AirPods都算）
        if (lower.contains("airpods")) return true;
        // Beats 部分型号
        if (lower.contains("beats studio bud") ||
            lower.contains("beats fit pro") ||
            lower.contains("powerbeats pro") ||
            lower.contains("beats solo") ||
            lower.contains("solo pro")) return true;
        // Apple 耳机
        if (lower.contains("apple") && (lower.contains("earpod") || lower.contains("headphone"))) {
            return true;
        }
        // 名称中含 i + 2~5 位数字的型号
        if (lower.matches(".*\\bi\\d{2,5}\\b.*")) return true;
        // The tests are plain substring and prefix checks. For example, "TWS i12 Pro" becomes "tws
        // i12 pro" and matches the word-bounded pattern above, while "xi12" does not, because no
        // word boundary precedes the i.
        if (lower.startsWith("tws-i") || lower.startsWith("tws i")) return true;
        // BES 主控芯片的蓝牙耳机（不区分品牌）
        if (lower.contains("bes")) return true;
        // 恒玄主控芯片
        if (lower.contains("恒玄")) return true;
        // 高通 QCC 系列芯片
        if (lower.contains("qcc")) return true;
        // Airoha (联发科) 主控
        if (lower.contains("airoha") || lower.contains("ab156")) return true;

        // Reached only when none of the name fragments above match.
        return false;
    }

    /**
     * 检查头部追踪是否可用
     *
     * 依次尝试：isHeadTrackerAvailable()（API 33+）、头部追踪可用性监听器回调、
     * 若干候选方法，最后根据已连接/已配对蓝牙耳机的名称判断。
     *
     * @param promise 返回 boolean，true 表示头部追踪可用
     */
    @ReactMethod
    public void getHeadTrackerAvailable(Promise promise) {
        try {
            // 连 Spatializer API 都不支持（Android < 13）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(false);
                return;
            }

            Object spatializer = getSpatializer();
            if (spatializer == null) {
                promise.resolve(false);
                return;
            }

            // Carries the result between stages; each later stage runs only while this is still
            // false.
            boolean headTrackerAvailable = false;

            // 1. API 33+ 直接查询
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    // Asks the spatializer directly. A failure is logged and leaves the value
                    // false, so the listener stage runs next.
                    headTrackerAvailable = (Boolean) spatializer.getClass()
                            .getMethod("isHeadTrackerAvailable").invoke(spatializer);
                    if (headTrackerAvailable) {
                        promise.resolve(true);
                        return;
                    }
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, "getHeadTrackerAvailable: NoSuchMethodException on API 33+, fallback", e);
                } catch (Exception e) {
                    Log.w(TAG, "getHeadTrackerAvailable: direct check failed, fallback", e);
                }
            }

            // 2. 注册监听器，等待可用性回调
            if (!headTrackerAvailable) {
                try {
                    Class<?> listenerClass =
                            Class.forName("android.media.Spatializer$OnHeadTrackerAvailableListener");
                    Method addMethod = spatializer.getClass()
                            .getMethod("addOnHeadTrackerAvailableListener", Executor.class, listenerClass);
                    CountDownLatch latch = new CountDownLatch(1);
                    AtomicBoolean available = new AtomicBoolean(false);
                    Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                            new Class<?>[]{listenerClass},
                            (proxy, method, args) -> {
                                if ("onHeadTrackerAvailableChanged".equals(method.getName())
                                        && args != null && args.length >= 2) {
                                    available.set((Boolean) args[1]);
                                }
                                latch.countDown();
                                return null;
                            });
                    // Runnable::run as the executor runs the callback directly on whatever thread
                    // delivers it, with no handoff.
                    addMethod.invoke(spatializer, (Executor) Runnable::run, listener);
                    // Waits up to 500 ms, then removes the listener whatever the outcome; a failed
                    // removal is ignored.
                    boolean completed = latch.await(500, TimeUnit.MILLISECONDS);
                    try {
                        spatializer.getClass().getMethod("removeOnHeadTrackerAvailableListener", listenerClass)
                                .invoke(spatializer, listener);
                    } catch (Exception ignored) {
                    }
                    // On timeout the flag is not read, and the value stays false for the next
                    // stage.
                    if (completed) {
                        headTrackerAvailable = available.get();
                        if (headTrackerAvailable) {
                            promise.resolve(true);
                            return;
                        }
                    } else {
                        Log.w(TAG, "getHeadTrackerAvailable: listener timeout, fallback");
                    }
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "getHeadTrackerAvailable: OnHeadTrackerAvailableListener not found", e);
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, "getHeadTrackerAvailable: addOnHeadTrackerAvailableListener not found", e);
                } catch (Exception e) {
                    Log.w(TAG, "getHeadTrackerAvailable: listener strategy failed", e);
                }
            }

            // 3. 依次尝试候选方法
            if (!headTrackerAvailable) {
                // Methods that do not exist are skipped silently. Boolean results are used as they
                // are, and only a positive Integer counts as true: the negative head tracking modes
                // mean unsupported or disabled.
                String[] candidates = {"getHeadTrackerAvailable", "isHeadTrackingEnabled", "getHeadTrackingMode"};
                for (String methodName : candidates) {
                    try {
                        Object result = spatializer.getClass().getMethod(methodName).invoke(spatializer);
                        if (result instanceof Boolean) {
                            headTrackerAvailable = (Boolean) result;
                        } else if (result instanceof Integer) {
                            headTrackerAvailable = ((Integer) result) > 0;
                        }
                        // The first true stops the loop; a false from one candidate is overwritten
                        // by later ones. Because the final resolve uses ||, the Bluetooth name
                        // check runs only when every reflective stage gave false.
                        if (headTrackerAvailable) {
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    } catch (Exception e) {
                        Log.w(TAG, "getHeadTrackerAvailable: " + methodName + " failed", e);
                    }
                }
            }

            // 4. 根据蓝牙耳机名称判断
            promise.resolve(headTrackerAvailable || hasHeadTrackingHeadset());

        } catch (Exception e) {
            // Failures outside the inner catches, such as a promise call throwing, end with false
            // instead of a rejection.
            Log.e(TAG, "getHeadTrackerAvailable error", e);
            promise.resolve(false);
        } catch (NoClassDefFoundError e) {
            // A missing Spatializer class at runtime also resolves false.
            Log.e(TAG, "getHeadTrackerAvailable: Spatializer class not available", e);
            promise.resolve(false);
        }
    }
}
