/*
 * Shows an image in a floating overlay window that can appear over the lock screen, controlled
 * from React Native through promise-based methods. Public methods either validate and forward to
 * showPosterInternal or hidePosterInternal, or post a runnable to the main-looper handler, so view
 * work runs on the main thread in posting order. Shared fields hold the window views, the last
 * requested URL, the play state, and the poster's centre and size as screen percentages. The views
 * are rebuilt from those fields on every show. In rotate mode the image is clipped to a circle and
 * spins while playing, otherwise it is a rounded rectangle; a tap hides it and a drag moves it
 * unless locked.
 */
package tv.norvovan.box.mobile.lockscreen;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * React Native 原生模块：锁屏海报（悬浮窗方式）
 *
 * 功能：
 * - 显示/隐藏锁屏海报悬浮窗
 * - 支持静态模式（圆角矩形）与旋转模式（圆形，播放时旋转）
 * - 可拖动到任意位置
 * - 海报可被锁定（拖动时不移动海报）
 */
public class LockScreenPosterModule extends ReactContextBaseJavaModule {
    /**
     * Mode checks only compare against this value, so any mode string other than "rotate",
     * including unknown ones, gets the static shape and no animator.
     */
    private static final String MODE_ROTATE = "rotate";
    private static final String MODE_STATIC = "static";
    private static final String TAG = "LockScreenPoster";

    private final ReactApplicationContext reactContext;
    /**
     * Every window and view change is queued here, so calls made from any thread reach the
     * WindowManager on the main thread in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 悬浮窗相关
    private WindowManager windowManager;
    /**
     * Recreated by updateLayoutParams on each show, and changed in place by dragging and by
     * setPosterPosition.
     */
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout containerView;
    private ImageView posterImageView;

    // 状态
    private boolean isShowing = false;
    private boolean isPosterLocked = false;  // 海报是否被锁定（拖动时不移动）
    private String posterMode = MODE_ROTATE;  // static 或 rotate
    private ObjectAnimator rotationAnimator;
    /**
     * Set by loadImage before each load; it filters out stale load results and is the URL used
     * when mode or size changes rebuild the poster.
     */
    private String currentImageUrl = "";
    private boolean isPlaying = false;
    /**
     * Real display size in pixels, refreshed on each show; it stays 0 until the first show, so
     * getPosterSize returns 0 before then.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * With the defaults, the poster centre sits at half the screen width and 40% of the screen
     * height.
     */
    private float posterPositionX = 50; // 海报中心位置：屏幕宽度百分比 (0-100)
    private float posterPositionY = 40; // 海报中心位置：屏幕高度百分比 (0-100)
    private float posterSizePercent = 80; // 海报大小：屏幕最小边的百分比

    public LockScreenPosterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "LockScreenPosterModule";
    }

    /**
     * 检查悬浮窗权限
     */
    @ReactMethod
    public void checkOverlayPermission(Promise promise) {
        // Resolves with a Boolean and never rejects.
        promise.resolve(hasOverlayPermission());
    }

    private boolean hasOverlayPermission() {
        // Before Android 6 the overlay permission is granted at install time, so no runtime check
        // is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(reactContext);
        }
        return true;
    }

    /**
     * 显示锁屏海报
     */
    @ReactMethod
    public void showPoster(String imageUrl, boolean isPlaying, Promise promise) {
        // Checked synchronously, so a bad URL rejects before any work is queued.
        if (imageUrl == null || imageUrl.isEmpty()) {
            promise.reject(new Exception("Image URL is empty"));
            return;
        }

        if (!hasOverlayPermission()) {
            promise.reject(new Exception("Overlay permission not granted"));
            return;
        }

        // showPosterInternal only queues the work, so the promise resolves before the window is
        // added and does not reflect a failed add.
        showPosterInternal(imageUrl, isPlaying);
        promise.resolve(null);
    }

    /**
     * 隐藏锁屏海报
     */
    @ReactMethod
    public void hidePoster(Promise promise) {
        hidePosterInternal();
        promise.resolve(null);
    }

    /**
     * 更新海报图片
     */
    @ReactMethod
    public void updatePosterImage(String imageUrl, Promise promise) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            promise.reject(new Exception("Image URL is empty"));
            return;
        }

        // While hidden the URL is not stored; a later show uses the URL passed to it instead.
        mainHandler.post(() -> {
            if (isShowing && posterImageView != null) {
                loadImage(imageUrl);
            }
            promise.resolve(null);
        });
    }

    /**
     * 更新播放状态（控制旋转动画）
     */
    @ReactMethod
    public void updatePlayState(boolean playing, Promise promise) {
        mainHandler.post(() -> {
            this.isPlaying = playing;
            // The animator exists only while showing in rotate mode; otherwise only isPlaying is
            // stored, and the next show reads it.
            if (isShowing && rotationAnimator != null) {
                if (playing) {
                    // 播放时启动或恢复动画
                    if (rotationAnimator.isPaused()) {
                        rotationAnimator.resume();
                    } else if (!rotationAnimator.isStarted()) {
                        rotationAnimator.start();
                    }
                } else {
                    // 暂停时暂停动画
                    if (rotationAnimator.isStarted() && !rotationAnimator.isPaused()) {
                        rotationAnimator.pause();
                    }
                }
            }
            promise.resolve(null);
        });
    }

    /**
     * 设置海报模式 (static/rotate)
     */
    @ReactMethod
    public void setPosterMode(String mode, Promise promise) {
        mainHandler.post(() -> {
            // The mode is stored without validation.
            this.posterMode = mode;

            if (isShowing) {
                String url = currentImageUrl;
                boolean playing = isPlaying;

                // Hide and show each post their own runnable; queued from inside this one, they
                // run after it in order, so removal finishes before the views are rebuilt with the
                // new shape.
                hidePosterInternal();

                if (url != null && !url.isEmpty()) {
                    showPosterInternal(url, playing);
                }
            }

            promise.resolve(null);
        });
    }

    /**
     * 设置海报中心位置（百分比，0-100）
     * @param x X轴中心位置百分比（0-100）
     * @param y Y轴中心位置百分比（0-100）
     */
    @ReactMethod
    public void setPosterPosition(double x, double y, Promise promise) {
        mainHandler.post(() -> {
            this.posterPositionX = (float) x;
            this.posterPositionY = (float) y;

            // Only the window position changes, with no rebuild; values are not clamped, so
            // percentages outside 0-100 put the centre beyond the screen edge.
            if (isShowing && layoutParams != null && containerView != null) {
                int size = getPosterSize();
                // Example: a width of 1080, x of 50 and size of 864 give 540 - 432 = 108 as the
                // left edge.
                layoutParams.x = (int) (screenWidth * posterPositionX / 100) - size / 2;
                layoutParams.y = (int) (screenHeight * posterPositionY / 100) - size / 2;

                try {
                    windowManager.updateViewLayout(containerView, layoutParams);
                } catch (Exception e) {
                    // ignore
                }
            }

            promise.resolve(null);
        });
    }

    /**
     * 设置海报大小（百分比）
     * @param percent 海报大小百分比（相对于屏幕最小边）
     */
    @ReactMethod
    public void setPosterSizePercent(double percent, Promise promise) {
        mainHandler.post(() -> {
            // Size feeds the window size, the image layout and the outline, so a full rebuild is
            // done instead of a layout update.
            this.posterSizePercent = (float) percent;

            if (isShowing) {
                String url = currentImageUrl;
                boolean playing = isPlaying;

                hidePosterInternal();

                if (url != null && !url.isEmpty()) {
                    showPosterInternal(url, playing);
                }
            }

            promise.resolve(null);
        });
    }

    /**
     * 设置海报是否被锁定（拖动时不移动海报）
     * @param locked true=锁定（拖动时不移动），false=不锁定（拖动时移动）
     */
    @ReactMethod
    public void setPosterLocked(boolean locked, Promise promise) {
        mainHandler.post(() -> {
            this.isPosterLocked = locked;
            promise.resolve(null);
        });
    }

    /**
     * Example: on a 1080x2340 screen at 80%, the result is min(1080, 2340) * 0.8 = 864 pixels,
     * always a square.
     */
    private int getPosterSize() {
        // 计算海报大小（相对于屏幕最小边的百分比）
        return (int) (Math.min(screenWidth, screenHeight) * (posterSizePercent / 100f));
    }

    private void showPosterInternal(String imageUrl, boolean playing) {
        mainHandler.post(() -> {
            if (windowManager == null) {
                windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
            }

            // Must run before the layout is built, because poster size and position are derived
            // from the screen dimensions.
            updateScreenSize();

            // The views are replaced below; an attached old container would otherwise stay on
            // screen with no field referring to it.
            if (isShowing && containerView != null && containerView.getParent() != null) {
                windowManager.removeView(containerView);
            }

            // createViews makes the image view that applyShape and updateLayoutParams then
            // configure, so this order is required.
            createViews();
            applyShape();
            updateLayoutParams();

            isPlaying = playing;

            try {
                windowManager.addView(containerView, layoutParams);
                // isShowing becomes true only after addView succeeds.
                isShowing = true;

                if (imageUrl != null && !imageUrl.isEmpty()) {
                    loadImage(imageUrl);
                }

                if (MODE_ROTATE.equals(posterMode)) {
                    // A fresh animator targets the newly created image view; when not playing it
                    // is left unstarted so updatePlayState can start it later.
                    setupRotationAnimator();
                    if (playing) {
                        rotationAnimator.start();
                    }
                }
            } catch (WindowManager.BadTokenException e) {
                isShowing = false;
                if (containerView != null) {
                    try {
                        windowManager.removeView(containerView);
                    } catch (Exception ignored) {
                    }
                    containerView = null;
                    posterImageView = null;
                }
            }
        });
    }

    private void hidePosterInternal() {
        mainHandler.post(() -> {
            // Cancelled before the view is dropped so the infinite animation does not keep running
            // on a detached view.
            if (rotationAnimator != null) {
                rotationAnimator.cancel();
                rotationAnimator = null;
            }

            // Removal happens only while the container is still attached, so a second queued hide
            // skips removeView.
            if (containerView != null && containerView.getParent() != null) {
                windowManager.removeView(containerView);
            }

            if (posterImageView != null) {
                Glide.with(reactContext.getApplicationContext()).clear(posterImageView);
                posterImageView.setImageDrawable(null);
            }

            containerView = null;
            posterImageView = null;
            // currentImageUrl is kept, which lets setPosterMode and setPosterSizePercent read it
            // for a later show.
            isShowing = false;
        });
    }

    private void updateScreenSize() {
        windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize gives the full physical display in the current orientation, including system
        // bar areas, matching the FLAG_LAYOUT_IN_SCREEN coordinates.
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    private void updateLayoutParams() {
        int posterSize = getPosterSize();

        layoutParams = new WindowManager.LayoutParams();
        // Android 8 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // versions use the system alert type.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable lets key input pass to the windows below; the other flags keep the screen
        // on, show the window over the lock screen and turn the screen on when it appears.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        layoutParams.format = PixelFormat.TRANSPARENT;
        // Top-start gravity makes x and y offsets of the window's top-left corner from the
        // screen's top-left.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.width = posterSize;
        layoutParams.height = posterSize;
        // Converts the stored centre percentage into a top-left corner by subtracting half the
        // poster size.
        layoutParams.x = (int) (screenWidth * posterPositionX / 100) - posterSize / 2;
        layoutParams.y = (int) (screenHeight * posterPositionY / 100) - posterSize / 2;

        // Replaces the MATCH_PARENT params from createViews with a fixed square of the poster
        // size.
        if (posterImageView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(posterSize, posterSize);
            params.gravity = Gravity.CENTER;
            posterImageView.setLayoutParams(params);
        }
    }

    private void applyShape() {
        if (posterImageView == null) return;
        int posterSize = getPosterSize();

        // Each outline is computed from the view's laid-out width and height when requested, so
        // the clip follows the current size.
        if (MODE_ROTATE.equals(posterMode)) {
            // 旋转模式：圆形
            posterImageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            posterImageView.setClipToOutline(true);
        } else {
            // 静态模式：圆角矩形
            posterImageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The corner radius is a fixed 24 pixels, not scaled to the poster size.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 24f);
                }
            });
            posterImageView.setClipToOutline(true);
        }
    }

    private void createViews() {
        // 容器 - 透明背景
        containerView = new FrameLayout(reactContext);
        containerView.setBackgroundColor(Color.TRANSPARENT);

        // 海报图片
        posterImageView = new ImageView(reactContext);
        // FIT_CENTER keeps the image's aspect ratio, so a non-square image leaves transparent
        // bands inside the square clip.
        posterImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        posterImageView.setBackgroundColor(Color.TRANSPARENT);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER;

        posterImageView.setLayoutParams(imageParams);
        containerView.addView(posterImageView);

        // 触摸事件：单击关闭，拖动移动
        containerView.setOnTouchListener(new View.OnTouchListener() {
            private float lastTouchX;
            private float lastTouchY;
            private float downX;
            private float downY;
            private boolean isMoved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the window itself moves during a
                        // drag, which would shift view-relative coordinates.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        lastTouchX = downX;
                        lastTouchY = downY;
                        isMoved = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 如果海报被锁定，不移动；拖动仍不算单击
                        if (isPosterLocked) {
                            // While locked, movement past the threshold still marks the gesture as
                            // a drag, so releasing it does not hide the poster.
                            if (Math.abs(event.getRawX() - downX) > 10 || Math.abs(event.getRawY() - downY) > 10) isMoved = true;
                            return true;
                        }
                        // The delta is measured from the last applied point, which stays at the
                        // down point until the threshold is passed.
                        float dx = event.getRawX() - lastTouchX;
                        float dy = event.getRawY() - lastTouchY;

                        // 判断是否移动超过阈值（10像素）
                        if (Math.abs(event.getRawX() - downX) > 10 || Math.abs(event.getRawY() - downY) > 10) {
                            isMoved = true;
                            if (layoutParams != null) {
                                layoutParams.x += (int) dx;
                                layoutParams.y += (int) dy;

                                int posterSize = getPosterSize();
                                // 更新海报中心位置（百分比）
                                posterPositionX = (layoutParams.x + posterSize / 2f) / screenWidth * 100;
                                posterPositionY = (layoutParams.y + posterSize / 2f) / screenHeight * 100;

                                try {
                                    windowManager.updateViewLayout(containerView, layoutParams);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                            lastTouchX = event.getRawX();
                            lastTouchY = event.getRawY();
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A gesture that never passed the threshold counts as a tap and hides the
                        // poster.
                        if (!isMoved) {
                            // 单击：关闭海报
                            hidePosterInternal();
                        }
                        return true;
                }
                return true;
            }
        });
    }

    private void setupRotationAnimator() {
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
        if (posterImageView == null) return;

        // Only the image view rotates; the square window stays in place.
        rotationAnimator = ObjectAnimator.ofFloat(posterImageView, View.ROTATION, 0f, 360f);
        // One full turn every 20 seconds at constant speed, restarting at 0 degrees forever.
        rotationAnimator.setDuration(20000);
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotationAnimator.setInterpolator(new LinearInterpolator());
    }

    private void loadImage(String imageUrl) {
        if (posterImageView == null || imageUrl == null || imageUrl.isEmpty()) {
            return;
        }

        currentImageUrl = imageUrl;

        // Loading uses the application context, so the request is not tied to a UI screen's
        // lifecycle.
        Glide.with(reactContext.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // A load can finish after the poster was hidden, or after a newer image was
                        // asked for; the isShowing and URL checks keep the result from being
                        // applied then.
                        if (posterImageView != null && isShowing && imageUrl.equals(currentImageUrl)) {
                            posterImageView.setImageBitmap(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // Drops the bitmap from the view when Glide clears the target.
                        if (posterImageView != null) {
                            posterImageView.setImageDrawable(null);
                        }
                    }
                });
    }
}
