/*
 * Shows a DesktopKrcView as a system overlay window above other apps and lets JavaScript drive it.
 * show and hide attach and detach the window, setLines and setProgress feed it lyrics and timing,
 * setStyle and setPosition change its look and place, and setLocked stops dragging. Every method
 * posts its work to the main looper and resolves its promise from there. view() creates the view,
 * window manager, layout parameters and screen height on first use, so any method may come first.
 * setPosition and the drag listener keep positionY in percent and layoutParams.y in pixels in
 * step.
 */
package tv.norvovan.box.mobile.lyric;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * React Native 原生模块：桌面歌词（悬浮窗方式）
 *
 * 在其他应用之上以悬浮窗显示 DesktopKrcView：显示/隐藏、多行歌词与进度、样式、位置、锁定。
 * 窗口可上下拖动，锁定后不移动。所有视图操作都在主线程执行。
 */
public class DesktopLyricModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * React methods run off the main thread, so all view and window work is posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private DesktopKrcView krcView;
    /**
     * This is the real display height in pixels, measured once when view() first runs; it is 0
     * until then.
     */
    private int screenHeight = 0;
    private boolean isLocked = false;
    private float positionY = 20; // 窗口顶部位置：屏幕高度百分比 (0-100)

    public DesktopLyricModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "DesktopLyricModule";
    }

    /**
     * Before API 23 the overlay permission is granted at install, so only newer versions are
     * checked.
     */
    private boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(reactContext);
        }
        return true;
    }

    /**
     * 显示桌面歌词
     */
    @ReactMethod
    public void show(Promise promise) {
        // The check runs before posting, so a refusal creates no view.
        if (!hasOverlayPermission()) {
            promise.reject(new Exception("Overlay permission not granted"));
            return;
        }
        mainHandler.post(() -> {
            DesktopKrcView view = view();
            // An attached view has a parent, so this check keeps a second show from adding the
            // view twice, which addView refuses.
            if (view.getParent() == null) {
                try {
                    windowManager.addView(view, layoutParams);
                } catch (WindowManager.BadTokenException e) {
                    promise.reject(e);
                    return;
                }
            }
            view.startRendering();
            promise.resolve(null);
        });
    }

    /**
     * 隐藏桌面歌词
     */
    @ReactMethod
    public void hide(Promise promise) {
        mainHandler.post(() -> {
            if (krcView != null && krcView.getParent() != null) {
                // Rendering stops before the view is removed. krcView is kept, so the next show
                // brings back the same lines and style.
                krcView.stopRendering();
                windowManager.removeView(krcView);
            }
            // This resolves even when nothing was shown, and it creates no view.
            promise.resolve(null);
        });
    }

    /**
     * 设置多行歌词、当前行与进度（毫秒）
     * @param lines [{ text, duration?, words?: [{ text, start, duration }] }]，words 的时长均分到各字
     */
    @ReactMethod
    public void setLines(ReadableArray lines, int activeIndex, double progress, Promise promise) {
        // The ReadableArray is read on the calling thread, and only the finished list is handed to
        // the main thread.
        List<DesktopKrcView.KrcLineInfo> lineInfos = new ArrayList<>();
        for (int i = 0; lines != null && i < lines.size(); i++) {
            ReadableMap map = lines.getMap(i);
            DesktopKrcView.KrcLineInfo line = new DesktopKrcView.KrcLineInfo();
            line.text = map.hasKey("text") ? map.getString("text") : "";
            line.duration = map.hasKey("duration") ? (float) map.getDouble("duration") : 0f;
            // An activeIndex outside the array leaves every line inactive.
            line.isActive = i == activeIndex;
            ReadableArray words = map.hasKey("words") ? map.getArray("words") : null;
            for (int w = 0; words != null && w < words.size(); w++) {
                ReadableMap word = words.getMap(w);
                String text = word.hasKey("text") ? word.getString("text") : "";
                float start = word.hasKey("start") ? (float) word.getDouble("start") : 0f;
                float duration = word.hasKey("duration") ? (float) word.getDouble("duration") : 0f;
                // A word's time is split evenly over its characters: text "ab" with start 1000 and
                // duration 400 gives a from 1000 to 1200 and b from 1200 to 1400. A null or empty
                // text adds nothing.
                for (int c = 0; text != null && c < text.length(); c++) {
                    line.words.add(new DesktopKrcView.KrcCharInfo(text.charAt(c),
                            start + c * duration / text.length(), start + (c + 1) * duration / text.length()));
                }
            }
            lineInfos.add(line);
        }
        mainHandler.post(() -> {
            // view() creates the view if needed, so lines set before show are already there when
            // it appears.
            view().setKrcMultilineDataAndProgress(lineInfos, activeIndex, (float) progress);
            promise.resolve(null);
        });
    }

    /**
     * 仅更新进度（毫秒）
     */
    @ReactMethod
    public void setProgress(double progress, Promise promise) {
        mainHandler.post(() -> {
            view().setProgress((float) progress);
            promise.resolve(null);
        });
    }

    /**
     * 设置样式：textSize, playedColor, currentColor, unplayedColor, alpha, fontPath, textAlign
     * (LEFT/CENTER/RIGHT), maxLines, krcShake, krcFollow, effect3DEnabled,
     * effect3D (laserFade/rotateFlyIn/neonGlitch)；未给出的项不变
     */
    @ReactMethod
    public void setStyle(ReadableMap style, Promise promise) {
        mainHandler.post(() -> {
            DesktopKrcView view = view();
            if (style.hasKey("textSize")) view.setTextSize((float) style.getDouble("textSize"));
            if (style.hasKey("playedColor")) view.setPlayedColor(style.getInt("playedColor"));
            if (style.hasKey("currentColor")) view.setCurrentColor(style.getInt("currentColor"));
            if (style.hasKey("unplayedColor")) view.setUnplayedColor(style.getInt("unplayedColor"));
            if (style.hasKey("alpha")) view.setAlpha((float) style.getDouble("alpha"));
            if (style.hasKey("fontPath")) {
                // If the font cannot be loaded, the previous typeface stays.
                try { view.setTypeface(Typeface.createFromFile(new File(style.getString("fontPath")))); } catch (Exception ignored) {}
            }
            if (style.hasKey("textAlign")) view.setTextAlign(style.getString("textAlign"));
            if (style.hasKey("maxLines")) view.setMaxLines(style.getInt("maxLines"));
            if (style.hasKey("krcShake")) view.setKrcShake(style.getBoolean("krcShake"));
            if (style.hasKey("krcFollow")) view.setKrcFollow(style.getBoolean("krcFollow"));
            if (style.hasKey("effect3DEnabled")) view.set3DEffectEnabled(style.getBoolean("effect3DEnabled"));
            if (style.hasKey("effect3D")) {
                String type = style.getString("effect3D");
                // A missing effect3D key leaves the effect unchanged, but an unknown name sets
                // EFFECT_NONE.
                view.set3DEffect("laserFade".equals(type) ? DesktopKrcView.EFFECT_LASER_FADE
                        : "rotateFlyIn".equals(type) ? DesktopKrcView.EFFECT_ROTATE_FLY_IN
                        : "neonGlitch".equals(type) ? DesktopKrcView.EFFECT_NEON_GLITCH : DesktopKrcView.EFFECT_NONE);
            }
            promise.resolve(null);
        });
    }

    /**
     * 设置窗口顶部位置（屏幕高度百分比，0-100）
     */
    @ReactMethod
    public void setPosition(double y, Promise promise) {
        mainHandler.post(() -> {
            // positionY is stored before view() runs, so a window created by this call already
            // starts at the new place; 50 on a 2400-pixel screen gives y 1200.
            positionY = (float) y;
            DesktopKrcView view = view();
            layoutParams.y = (int) (screenHeight * positionY / 100);
            // A detached window gets the new y on its next addView, because show passes the same
            // layoutParams.
            if (view.getParent() != null) windowManager.updateViewLayout(view, layoutParams);
            promise.resolve(null);
        });
    }

    /**
     * 设置是否锁定（锁定后拖动不移动）
     */
    @ReactMethod
    public void setLocked(boolean locked, Promise promise) {
        mainHandler.post(() -> {
            // Only dragging reads this flag; a locked window still receives and consumes touches.
            isLocked = locked;
            promise.resolve(null);
        });
    }

    /** The view and its window parameters, made on first use; main thread only. */
    private DesktopKrcView view() {
        // Everything below runs once, on the main thread; later calls return the cached view.
        if (krcView != null) return krcView;
        windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize includes the system bars, so percentages are of the whole screen.
        windowManager.getDefaultDisplay().getRealSize(size);
        screenHeight = size.y;

        // The window is full width and as tall as its content, and the overlay type depends on the
        // API level. FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and
        // FLAG_LAYOUT_IN_SCREEN lets y count from the screen's top edge.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With TOP and START gravity, y is an offset from the top.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.y = (int) (screenHeight * positionY / 100);

        krcView = new DesktopKrcView(reactContext);
        // 拖动：上下移动窗口
        krcView.setOnTouchListener(new View.OnTouchListener() {
            private float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw coordinates are measured on the screen, not the view, so they stay valid
                    // while the window moves under the finger.
                    lastY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && !isLocked) {
                    // A finger moving from raw 500 to 530 adds 30 pixels; from the starting y of
                    // 480 that gives y 510, which on a 2400-pixel screen stores positionY 21.25.
                    layoutParams.y += (int) (event.getRawY() - lastY);
                    lastY = event.getRawY();
                    positionY = layoutParams.y * 100f / screenHeight;
                    windowManager.updateViewLayout(krcView, layoutParams);
                }
                // This always returns true, so the view takes every touch sequence, even when
                // locked.
                return true;
            }
        });
        return krcView;
    }
}
