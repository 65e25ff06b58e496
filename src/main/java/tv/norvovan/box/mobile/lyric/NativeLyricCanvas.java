/*
 * Draws karaoke-style lyrics on a SurfaceView, using a background thread that redraws roughly
 * every 16 ms for as long as the surface exists. surfaceCreated starts that thread and
 * surfaceDestroyed stops it and waits for it to finish. Callers push text and progress through
 * updateLyric into volatile fields, which each frame reads afresh. Each frame clears the surface
 * and draws the current line split into played and unplayed colours, then an optional preview
 * line, translation and romanisation, each centred horizontally. The setters change the shared
 * Paint objects directly, so a change shows up on the next frame.
 */
package tv.norvovan.box.mobile.lyric;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 原生歌词渲染视图
 *
 * 使用 SurfaceView + 独立渲染线程
 * 支持双行歌词、翻译、罗马音、卡拉OK进度动画
 */
public class NativeLyricCanvas extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final String TAG = "NativeLyricCanvas";

    // 渲染线程
    private Thread mRenderThread;
    /**
     * Set by startRenderThread and cleared by stopRenderThread; the loop in run checks it once per
     * iteration, so stopping takes effect within one frame or sleep.
     */
    private volatile boolean mRunning = false;
    private volatile boolean mSurfaceReady = false;

    // 画笔
    private Paint mPlayedPaint;     // 已播放部分（高亮）
    /**
     * Its default colour has alpha 0x80, which makes it half transparent next to the opaque played
     * colour.
     */
    private Paint mUnplayedPaint;   // 未播放部分（半透明）
    private Paint mTranslationPaint;
    private Paint mRomaPaint;

    // 帧回调
    private Choreographer.FrameCallback mFrameCallback;

    // 歌词数据
    private volatile String mCurrentLine = "";
    private volatile String mNextLine = "";
    private volatile String mTranslation = "";
    private volatile String mRoma = "";
    /**
     * Values outside 0 to 1 are still safe, because drawProgressText treats anything at or below 0
     * as unplayed and anything at or above 1 as fully played.
     */
    private volatile float mProgress = 0f; // 0.0 - 1.0

    // 配置
    private float mTextSize = 48f;
    private float mTranslationSize = 32f;
    private float mRomaSize = 28f;
    private int mPlayedColor = 0xFFFFFFFF;
    private int mUnplayedColor = 0x80FFFFFF;
    private int mTranslationColor = 0xFFFF9800;  // 橙色翻译
    private int mRomaColor = 0xFF607D8B;         // 灰蓝色罗马音
    private float mAlpha = 1f;

    // 是否显示翻译/罗马音
    private boolean mShowTranslation = false;
    private boolean mShowRoma = false;

    // Typeface
    private Typeface mTypeface = null;

    private SurfaceHolder mHolder;

    public NativeLyricCanvas(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        initPaints();
    }

    private void initPaints() {
        mPlayedPaint = new Paint();
        mPlayedPaint.setAntiAlias(true);
        mPlayedPaint.setTextSize(mTextSize);
        mPlayedPaint.setColor(mPlayedColor);

        mUnplayedPaint = new Paint();
        mUnplayedPaint.setAntiAlias(true);
        mUnplayedPaint.setTextSize(mTextSize);
        mUnplayedPaint.setColor(mUnplayedColor);

        mTranslationPaint = new Paint();
        mTranslationPaint.setAntiAlias(true);
        mTranslationPaint.setTextSize(mTranslationSize);
        mTranslationPaint.setColor(mTranslationColor);

        mRomaPaint = new Paint();
        mRomaPaint.setAntiAlias(true);
        mRomaPaint.setTextSize(mRomaSize);
        mRomaPaint.setColor(mRomaColor);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // Because startRenderThread returns early while a thread is alive, repeated surface
        // creation never starts a second render loop.
        startRenderThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 渲染线程每帧按当前尺寸绘制，此处无需处理
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // The join inside stopRenderThread blocks this callback until the current frame is posted,
        // so the thread never locks the canvas after the surface is gone.
        stopRenderThread();
    }

    private void startRenderThread() {
        if (mRenderThread != null && mRenderThread.isAlive()) return;

        mRunning = true;
        mRenderThread = new Thread(this, "LyricRenderThread");
        mRenderThread.start();
    }

    private void stopRenderThread() {
        mRunning = false;
        if (mRenderThread != null) {
            try {
                mRenderThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag. The thread reference is still cleared
                // below even though the join did not complete.
                Thread.currentThread().interrupt();
            }
            mRenderThread = null;
        }
    }

    @Override
    public void run() {
        while (mRunning) {
            if (!mSurfaceReady) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }

            Canvas canvas = null;
            try {
                // lockCanvas can return null when the surface is not valid, so the frame is
                // skipped. The finally block only unlocks a canvas that was actually locked.
                canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    drawFrame(canvas);
                }
            } catch (Exception e) {
                // A failed frame is logged and the loop keeps running, so one bad draw does not
                // stop rendering.
                Log.e(TAG, "Render error", e);
            } finally {
                if (canvas != null) {
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }

            // 控制帧率 (60fps = 16ms)
            try {
                // The sleep comes after the draw time, so the real rate is somewhat below 60 fps.
                // An interrupt here ends the loop just as one during the 50 ms wait does.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void drawFrame(Canvas canvas) {
        // 清除画布
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // With no current line the frame stays cleared, which also hides the preview, translation
        // and romanisation.
        if (TextUtils.isEmpty(mCurrentLine)) return;

        int width = getWidth();
        int height = getHeight();
        float centerY = height / 2;

        // 主歌词（带卡拉OK高亮效果）
        String displayText = mCurrentLine;
        float mainTextWidth = mPlayedPaint.measureText(displayText);
        float mainX = (width - mainTextWidth) / 2f;
        // drawText takes a baseline y. For example, a height of 800 gives centerY 400 and a main
        // baseline of 360, and the preview baseline is then 430.
        float mainY = centerY - 40;

        // 根据进度绘制高亮和未高亮部分
        drawProgressText(canvas, displayText, mainX, mainY, mProgress);

        // 下一行歌词（预览）
        if (!TextUtils.isEmpty(mNextLine)) {
            float nextTextWidth = mUnplayedPaint.measureText(mNextLine);
            float nextX = (width - nextTextWidth) / 2f;
            float nextY = mainY + 70;
            canvas.drawText(mNextLine, nextX, nextY, mUnplayedPaint);
        }

        // 翻译
        float translationY = mainY + (TextUtils.isEmpty(mNextLine) ? 70 : 120);
        if (mShowTranslation && !TextUtils.isEmpty(mTranslation)) {
            float transWidth = mTranslationPaint.measureText(mTranslation);
            float transX = (width - transWidth) / 2f;
            canvas.drawText(mTranslation, transX, translationY + mTranslationSize, mTranslationPaint);
            translationY += mTranslationSize + 15;
        }

        // 罗马音
        if (mShowRoma && !TextUtils.isEmpty(mRoma)) {
            float romaWidth = mRomaPaint.measureText(mRoma);
            float romaX = (width - romaWidth) / 2f;
            canvas.drawText(mRoma, romaX, translationY + mRomaSize, mRomaPaint);
        }
    }

    /**
     * 绘制带进度的文本（卡拉OK效果）
     */
    private void drawProgressText(Canvas canvas, String text, float x, float y, float progress) {
        // The played part is a whole-character prefix. For "ABCD" at 10 px per character and
        // progress 0.5, playedWidth is 20. The running sum reaches 30 at index 2, so "AB" is drawn
        // highlighted and "CD" starts at x + 20.
        if (progress <= 0) {
            // 全部未播放
            canvas.drawText(text, x, y, mUnplayedPaint);
        } else if (progress >= 1) {
            // 全部已播放
            canvas.drawText(text, x, y, mPlayedPaint);
        } else {
            // 部分高亮
            float playedWidth = mPlayedPaint.measureText(text) * progress;
            float summedWidth = 0;
            // If the per-character sum never exceeds playedWidth, the whole line stays in the
            // played colour.
            int splitIndex = text.length();

            for (int i = 0; i < text.length(); i++) {
                summedWidth += mPlayedPaint.measureText(String.valueOf(text.charAt(i)));
                if (summedWidth > playedWidth) {
                    splitIndex = i;
                    break;
                }
            }

            // 已播放部分
            if (splitIndex > 0) {
                String playedPart = text.substring(0, splitIndex);
                canvas.drawText(playedPart, x, y, mPlayedPaint);
            }

            // 未播放部分
            if (splitIndex < text.length()) {
                String unplayedPart = text.substring(splitIndex);
                // The x is measured from the real played substring, not from the per-character
                // sum, so the unplayed part starts exactly where the drawn prefix ends.
                float unplayedX = x + mPlayedPaint.measureText(text.substring(0, splitIndex));
                canvas.drawText(unplayedPart, unplayedX, y, mUnplayedPaint);
            }
        }
    }

    // ==================== 公开方法 ====================

    /**
     * 更新歌词数据
     */
    public void updateLyric(String currentLine, String nextLine, String translation, String roma, float progress) {
        // There is no validation. A null or empty current line blanks the view on the next frame,
        // and progress is read as given.
        mCurrentLine = currentLine;
        mNextLine = nextLine;
        mTranslation = translation;
        mRoma = roma;
        mProgress = progress;
    }

    /**
     * 设置透明度
     */
    @Override
    public void setAlpha(float alpha) {
        mAlpha = alpha;
        // For example, alpha 0.5 gives (int) 127.5 = 127. Paint.setAlpha replaces the alpha
        // channel of each colour, including the unplayed colour's 0x80. A later colour setter
        // brings back that colour's own alpha. The view's own alpha is not touched, only the four
        // paints.
        mPlayedPaint.setAlpha((int)(255 * alpha));
        mUnplayedPaint.setAlpha((int)(255 * alpha));
        mTranslationPaint.setAlpha((int)(255 * alpha));
        mRomaPaint.setAlpha((int)(255 * alpha));
    }

    /**
     * 设置字体大小
     */
    public void setTextSize(float size) {
        mTextSize = size;
        mPlayedPaint.setTextSize(size);
        // Only the main and preview paints change size. The translation and romanisation paints
        // keep their own sizes.
        mUnplayedPaint.setTextSize(size);
    }

    /**
     * 设置翻译字体大小
     */
    public void setTranslationSize(float size) {
        mTranslationSize = size;
        // The stored size also sets the gap drawFrame leaves above and below the translation.
        mTranslationPaint.setTextSize(size);
    }

    /**
     * 设置罗马音字体大小
     */
    public void setRomaSize(float size) {
        mRomaSize = size;
        // The stored size is added to the running y in drawFrame to turn the top of the
        // romanisation line into its baseline.
        mRomaPaint.setTextSize(size);
    }

    /**
     * 设置已播放颜色
     */
    public void setPlayedColor(int color) {
        mPlayedColor = color;
        mPlayedPaint.setColor(color);
    }

    /**
     * 设置未播放颜色
     */
    public void setUnplayedColor(int color) {
        mUnplayedColor = color;
        mUnplayedPaint.setColor(color);
    }

    /**
     * 设置翻译颜色
     */
    public void setTranslationColor(int color) {
        mTranslationColor = color;
        mTranslationPaint.setColor(color);
    }

    /**
     * 设置罗马音颜色
     */
    public void setRomaColor(int color) {
        mRomaColor = color;
        mRomaPaint.setColor(color);
    }

    /**
     * 设置是否显示翻译
     */
    public void setShowTranslation(boolean show) {
        mShowTranslation = show;
    }

    /**
     * 设置是否显示罗马音
     */
    public void setShowRoma(boolean show) {
        mShowRoma = show;
    }

    /**
     * 设置字体
     */
    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
        // All four paints get the same typeface, so measurements and drawing stay consistent
        // across every line.
        mPlayedPaint.setTypeface(typeface);
        mUnplayedPaint.setTypeface(typeface);
        mTranslationPaint.setTypeface(typeface);
        mRomaPaint.setTypeface(typeface);
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // Stops and joins the render thread in the same way as surfaceDestroyed. If the surface is
        // created again, surfaceCreated starts a new thread.
        stopRenderThread();
    }
}
