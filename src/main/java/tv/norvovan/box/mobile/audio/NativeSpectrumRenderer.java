/*
 * Draws a bar spectrum with falling peak markers on a SurfaceView from a separate render thread.
 * Surface callbacks start that thread when the surface is created and stop and join it when the
 * surface is destroyed. The loop locks the canvas, draws one frame and sleeps about 16 ms. Callers
 * push amplitudes through updateSpectrum or updateSpectrumFromNative into mSpectrumData, which
 * each frame reads. drawFrame and the bar-count and gap setters are synchronized on the view, so
 * array sizes and the cached bar width change together.
 */
package tv.norvovan.box.mobile.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 原生频谱渲染器（SurfaceView）
 *
 * 在独立的渲染线程中直接于 Surface 上绘制频谱柱与峰值线。
 */
public class NativeSpectrumRenderer extends SurfaceView implements SurfaceHolder.Callback, Runnable {
  private static final String TAG = "NativeSpectrumRenderer";

  private SurfaceHolder mHolder;
  private Thread mRenderThread;
  /**
   * Written by the start and stop methods and read by the render loop on every pass, so volatile
   * makes a cleared flag end the loop at its next check.
   */
  private volatile boolean mRunning = false;
  /**
   * While false, the loop polls every 50 ms without locking the canvas.
   */
  private volatile boolean mSurfaceReady = false;

  // Paint 对象
  private Paint mBarPaint;
  private Paint mBackgroundPaint;

  // 频谱数据（默认 32 个频段）
  private float[] mSpectrumData = new float[32];
  /**
   * Holds the peak marker height in pixels for each bar, not an amplitude, carried over from frame
   * to frame.
   */
  private float[] mPeakData = new float[32];
  /**
   * Smoothed height in pixels for each bar, updated each frame as old * 0.8 + bar * 0.2. For
   * example, a steady 100 px bar starting from 0 gives 20, then 36.
   */
  private float[] mDecayData = new float[32];

  // 频谱参数
  private int mBarCount = 32;
  private float mBarGap = 4f;
  /**
   * Multiplied into a falling peak once per frame. At 0.98, a 100 px peak becomes 98, then 96.04.
   */
  private float mPeakDecayRate = 0.98f;

  // 颜色
  private int mLowColor = Color.rgb(76, 175, 80); // #4CAF50
  private int mMidColor = Color.rgb(33, 150, 243); // #2196F3
  private int mHighColor = Color.rgb(156, 39, 176); // #9C27B0

  // 计算缓冲
  private float mBarWidth;

  /**
   * Registers itself as the holder callback, so the surface lifecycle alone starts and stops
   * rendering.
   */
  public NativeSpectrumRenderer(Context context) {
    super(context);
    mHolder = getHolder();
    mHolder.addCallback(this);
    initPaints();
  }

  private void initPaints() {
    mBarPaint = new Paint();
    mBarPaint.setAntiAlias(true);
    mBackgroundPaint = new Paint();
    mBackgroundPaint.setColor(Color.TRANSPARENT);
  }

  /**
   * 渲染频谱到 Canvas
   */
  private synchronized void drawFrame(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();

    // 清空背景
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    // A width of 0, set by setBarCount or setBarGap, is recomputed here. For example, 1080 px, gap
    // 4 and 32 bars gives (1080 - 4 * 33) / 32 = 29.625. If the view is too narrow, the frame is
    // left cleared.
    if (mBarWidth <= 0) {
      mBarWidth = (width - mBarGap * (mBarCount + 1)) / mBarCount;
      if (mBarWidth <= 0)
        return;
    }

    // 计算渐变色（自下而上：低频色 -> 中频色）
    LinearGradient gradient = new LinearGradient(0, height, 0, 0,
        mLowColor, mMidColor, Shader.TileMode.CLAMP);
    // The gradient is rebuilt each frame over the full view height, so a bar's color depends on
    // pixel height, not on its band.
    mBarPaint.setShader(gradient);

    for (int i = 0; i < mBarCount; i++) {
      float amp = mSpectrumData[i];
      float peak = mPeakData[i];

      // Scales amplitude to 80% of the height, then clamps it to [2, height]. At height 400, amp
      // 0.5 gives 160 and amp 0 gives 2.
      float barHeight = Math.max(2f, Math.min(height, amp * height * 0.8f));

      // 更新峰值
      float newPeak;
      // A peak jumps up to a taller bar; otherwise it decays but never below 2 px.
      if (barHeight > peak) {
        newPeak = barHeight;
      } else {
        newPeak = Math.max(2f, peak * mPeakDecayRate);
      }

      // 更新衰减高度（平滑动画）
      float newDecay = mDecayData[i] * 0.8f + barHeight * 0.2f;

      mPeakData[i] = newPeak;
      mDecayData[i] = newDecay;

      // A gap sits before the first bar and after each bar. With width 29.625 and gap 4, bar 1
      // starts at 4 + 33.625 = 37.625.
      float x = mBarGap + i * (mBarWidth + mBarGap);
      float top = height - barHeight;

      // 画柱
      canvas.drawRect(x, top, x + mBarWidth, height, mBarPaint);

      // 画峰值线
      Paint peakPaint = new Paint();
      peakPaint.setColor(Color.WHITE);
      peakPaint.setAlpha(0x96);
      // The marker is 2 px tall, with its top edge at the peak height.
      canvas.drawRect(x, height - newPeak, x + mBarWidth, height - newPeak + 2, peakPaint);
    }
  }

  // ========== SurfaceHolder.Callback ==========

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The flag is set before the thread starts, so the first loop pass draws at once.
    mSurfaceReady = true;
    startRenderThread();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    mBarWidth = (width - mBarGap * (mBarCount + 1)) / mBarCount;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    mSurfaceReady = false;
    // stopRenderThread joins, so this callback returns only after the loop has exited.
    stopRenderThread();
  }

  // ========== 渲染线程 ==========

  private void startRenderThread() {
    // A thread that is still alive is reused, so a repeated surfaceCreated does not start a second
    // loop.
    if (mRenderThread == null || !mRenderThread.isAlive()) {
      mRunning = true;
      mRenderThread = new Thread(this, "SpectrumRenderThread");
      mRenderThread.start();
    }
  }

  private void stopRenderThread() {
    mRunning = false;
    if (mRenderThread != null) {
      try {
        // Blocks until the loop sees mRunning false, at most about one frame plus the 16 ms sleep;
        // an interrupt re-sets the caller's interrupt flag.
        mRenderThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      mRenderThread = null;
    }
  }

  /**
   * 渲染线程（约 60fps）
   */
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
        // lockCanvas can return null, for example while the surface is unavailable; that frame is
        // skipped but the sleep still runs.
        canvas = mHolder.lockCanvas();
        if (canvas != null) {
          drawFrame(canvas);
        }
      } catch (Exception e) {
        Log.e(TAG, "Render error", e);
      } finally {
        if (canvas != null) {
          // Posting in finally releases the canvas even when drawFrame throws.
          mHolder.unlockCanvasAndPost(canvas);
        }
      }

      // ~60fps
      try {
        // The sleep is fixed, so the real rate is below 60 fps by the time each draw takes.
        Thread.sleep(16);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  // ========== 数据更新 ==========

  /**
   * 更新频谱数据，长度与频段数不一致时忽略
   *
   * @param data 频谱幅度数组
   */
  public void updateSpectrum(float[] data) {
    // Only an exact length match is copied; any other length is dropped and the previous data
    // keeps being drawn.
    if (data != null && data.length == mBarCount) {
      System.arraycopy(data, 0, mSpectrumData, 0, Math.min(data.length, mBarCount));
    }
  }

  /**
   * 从原生字节数据更新频谱：每两个字节为一个频段的实部与虚部，取其模长
   */
  public void updateSpectrumFromNative(byte[] fft) {
    // Needs two signed bytes per bar, each divided by 128. Bytes 64 and -64 give 0.5 and -0.5, so
    // a magnitude of about 0.707; values above 1 are clamped when drawn.
    if (fft == null || fft.length < mBarCount * 2)
      return;

    for (int i = 0; i < mBarCount; i++) {
      int idx = i * 2;
      if (idx + 1 >= fft.length)
        break;
      float real = fft[idx] / 128f;
      float imag = fft[idx + 1] / 128f;
      mSpectrumData[i] = (float) Math.sqrt(real * real + imag * imag);
    }
  }

  /**
   * 设置频段数
   */
  public synchronized void setBarCount(int count) {
    // Fresh zeroed arrays, so peak and smoothing history restart from nothing. Synchronized with
    // drawFrame, so the render thread never pairs the new count with the old arrays, nor stores a
    // bar width worked out for the old count after it was reset here.
    mBarCount = count;
    mBarWidth = 0;
    mSpectrumData = new float[count];
    mPeakData = new float[count];
    mDecayData = new float[count];
  }

  /**
   * 设置柱间距
   */
  public synchronized void setBarGap(float gap) {
    mBarGap = gap;
    // Forces drawFrame to recompute the bar width with the new gap.
    mBarWidth = 0;
  }

  /**
   * 设置频谱颜色
   */
  public void setColors(int low, int mid, int high) {
    mLowColor = low;
    mMidColor = mid;
    mHighColor = high;
  }

  /**
   * 设置峰值衰减率（每帧，0.0-1.0，越大衰减越慢）
   */
  public void setPeakDecayRate(float rate) {
    // Used as given on every frame. For example, 0.9 drops a 100 px peak to 90, then 81.
    mPeakDecayRate = rate;
  }

  /**
   * 资源清理
   */
  public void destroy() {
    // If surfaceDestroyed has already stopped the loop, mRenderThread is null and this only clears
    // mRunning.
    stopRenderThread();
  }
}
