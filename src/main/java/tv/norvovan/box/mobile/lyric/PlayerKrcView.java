/*
 * Draws one lyric line on a Canvas and colours it as playback advances, with each character timed
 * by a start and an end in the same unit as the progress value. Timing comes either from
 * setKrcData or, when only text is given, from regenerateAutoChars, which splits the line duration
 * evenly over the characters. setProgress stores the position and invalidates. startRendering also
 * runs a Choreographer loop that invalidates every second frame until stopRendering is called, the
 * view is detached or its window is hidden. onDraw picks one path: plain text when KRC mode is
 * off, per-character 3D effects, a gradient sweep over the whole line, or per-character paint
 * switching with optional scaling.
 */
package tv.norvovan.box.mobile.lyric;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 高性能 KRC 歌词视图
 * 
 * 优化策略：
 * 1. Choreographer 帧率限制，避免过度渲染
 * 2. 减少 Paint 对象创建和复用
 * 3. 旋转入场效果复用 Camera 与 Matrix
 * 4. 预计算常用值
 * 5. onDetachedFromWindow 时停止渲染
 */
public class PlayerKrcView extends View {

    /**
     * One timed character. duration is computed once in the constructor, so later changes to
     * startTime or endTime do not update it.
     */
    public static class KrcCharInfo {
        public char ch;
        public float startTime;
        public float endTime;
        public float duration;
        public KrcCharInfo(char ch, float startTime, float endTime) {
            this.ch = ch;
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = endTime - startTime;
        }
    }

    public static final int EFFECT_NONE = 0;
    public static final int EFFECT_LASER_FADE = 1;
    public static final int EFFECT_ROTATE_FLY_IN = 2;
    public static final int EFFECT_NEON_GLITCH = 3;

    /**
     * mText and mCharInfos are replaced as a whole by setters rather than changed in place, and
     * onDraw reads each into a local once per frame.
     */
    private volatile String mText = "";
    private volatile List<KrcCharInfo> mCharInfos = new ArrayList<>();
    private volatile float mProgress = 0f;
    /**
     * Length of the line, used only by the gradient sweep as the divisor of progress. It is at
     * least 1000 for supplied data and equals the line duration for generated timing.
     */
    private volatile float mWordsTotalDuration = 0f;
    private float mTextSize = 48;
    private int mPlayedColor = 0xFFFFFFFF;
    private int mCurrentColor = 0xFFFF9800;
    private int mUnplayedColor = 0x80FFFFFF;

    private volatile boolean mKrcShake = false;
    /**
     * Defaults to the gradient sweep; when false, characters are drawn one by one with their own
     * paints.
     */
    private volatile boolean mKrcFollow = true;
    private volatile float mLineDuration = 5000f;
    private volatile boolean mKrcMode = true;
    /**
     * True while mCharInfos was produced from mText by regenerateAutoChars, which lets setTextOnly
     * and setLineDuration rebuild it; setKrcData clears it.
     */
    private volatile boolean mIsAutoChars = false;

    private volatile int m3DEffect = EFFECT_NONE;
    /**
     * The effect path runs only when this is true and m3DEffect is not EFFECT_NONE.
     */
    private volatile boolean m3DEffectEnabled = false;

    private Paint mPlayedPaint;
    private Paint mCurrentPaint;
    private Paint mUnplayedPaint;

    // Choreographer 帧回调
    private final Choreographer mChoreographer;
    private Choreographer.FrameCallback mFrameCallback;
    private volatile boolean mIsPlaying = false;
    /**
     * Converts the dp offsets in the laser and glitch effects to pixels.
     */
    private final float mDensity;

    public PlayerKrcView(Context context) {
        super(context);
        initPaints();
        mChoreographer = Choreographer.getInstance();
        mDensity = getResources().getDisplayMetrics().density;
    }

    private void initPaints() {
        mPlayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPlayedPaint.setTextSize(mTextSize);
        mPlayedPaint.setColor(mPlayedColor);

        mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrentPaint.setTextSize(mTextSize);
        mCurrentPaint.setColor(mCurrentColor);

        mUnplayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnplayedPaint.setTextSize(mTextSize);
        mUnplayedPaint.setColor(mUnplayedColor);
    }

    private final Matrix mTempMatrix = new Matrix(); // Reuse for rotation
    /**
     * Counts frame callbacks, not draws, and also seeds the glitch offset, so the glitch only
     * moves while the frame loop runs.
     */
    private int mFrameCount = 0; // 用于帧率计数

    private void scheduleFrame() {
        // Built lazily. stopRendering nulls it, so each start builds a new one.
        if (mFrameCallback == null) {
            // The callback posts itself again each frame while mIsPlaying is true; once that is
            // false it stops posting, and stopRendering also removes any pending post.
            mFrameCallback = frameTimeNanos -> {
                if (mIsPlaying) {
                    // 渲染优化：每 2 帧重绘一次
                    if ((++mFrameCount & 1) == 0) {
                        // Only even counts invalidate, so on a 60 Hz display the loop redraws
                        // about 30 times a second; setProgress still invalidates on every call.
                        invalidate();
                    }
                    mChoreographer.postFrameCallback(mFrameCallback);
                }
            };
        }
        mChoreographer.postFrameCallback(mFrameCallback);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRendering();
    }
    
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // 页面切换（不可见）时停止渲染
        if (visibility != VISIBLE) {
            stopRendering();
        }
    }

    public void startRendering() {
        // Keeps a second call from starting a second callback chain alongside the running one.
        if (mIsPlaying) return;
        mIsPlaying = true;
        scheduleFrame();
    }

    public void stopRendering() {
        mIsPlaying = false;
        if (mFrameCallback != null) {
            mChoreographer.removeFrameCallback(mFrameCallback);
            mFrameCallback = null;
        }
    }

    // ========== Setters ==========

    public void setTypeface(Typeface typeface) {
        mPlayedPaint.setTypeface(typeface);
        mCurrentPaint.setTypeface(typeface);
        mUnplayedPaint.setTypeface(typeface);
    }

    public void setTextSize(float textSize) {
        // The argument is in scaled pixels: 16 at scaledDensity 3 gives 48 px on every paint.
        // requestLayout is needed because the measured height is twice the text size.
        this.mTextSize = textSize * getResources().getDisplayMetrics().scaledDensity;
        mPlayedPaint.setTextSize(mTextSize);
        mCurrentPaint.setTextSize(mTextSize);
        mUnplayedPaint.setTextSize(mTextSize);
        requestLayout();
    }

    public void setPlayedColor(int color) {
        this.mPlayedColor = color;
        mPlayedPaint.setColor(color);
    }

    public void setCurrentColor(int color) {
        this.mCurrentColor = color;
        mCurrentPaint.setColor(color);
    }

    public void setUnplayedColor(int color) {
        this.mUnplayedColor = color;
        mUnplayedPaint.setColor(color);
    }

    public void setProgress(float progress) {
        this.mProgress = progress;
        invalidate();
    }

    public void setLineDuration(float duration) {
        // Zero or a negative value falls back to 5000. Generated timing is rebuilt and supplied
        // timing is left as it is; nothing is invalidated here, so the change shows on the next
        // draw.
        this.mLineDuration = duration > 0 ? duration : 5000f;
        if (mIsAutoChars) regenerateAutoChars();
    }

    public void setTextOnly(String text) {
        this.mText = text != null ? text : "";
        // Timing is generated when none exists yet or the existing timing was generated for an
        // earlier text. Character data given by setKrcData is kept as it is.
        if ((mCharInfos.isEmpty() || mIsAutoChars) && !mText.isEmpty()) regenerateAutoChars();
        requestLayout(); invalidate();
    }

    public void setKrcData(String text, List<KrcCharInfo> charInfos) {
        this.mText = text != null ? text : "";
        // Stored as given. A null list becomes empty, which makes onDraw draw the plain text in
        // the unplayed colour.
        this.mCharInfos = charInfos != null ? charInfos : new ArrayList<>();
        this.mIsAutoChars = false;
        float maxEnd = 0f;
        for (KrcCharInfo info : mCharInfos) {
            if (info != null && info.endTime > maxEnd) maxEnd = info.endTime;
        }
        // A last character ending at 800 gives 1000, and one ending at 4200 gives 4200. Null
        // entries are skipped here and in onDraw.
        this.mWordsTotalDuration = Math.max(maxEnd, 1000f);
        requestLayout(); invalidate();
    }

    private void regenerateAutoChars() {
        if (mText.isEmpty()) return;
        int len = mText.length();
        // "abcd" with a 5000 line duration gives 1250 per character, so 'c' spans 2500 to 3750.
        float charDuration = mLineDuration > 0 ? mLineDuration / len : 1000f / len;
        List<KrcCharInfo> chars = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            float start = i * charDuration;
            chars.add(new KrcCharInfo(mText.charAt(i), start, start + charDuration));
        }
        this.mCharInfos = chars;
        this.mWordsTotalDuration = mLineDuration > 0 ? mLineDuration : 1000f;
        this.mIsAutoChars = true;
    }

    public void setKrcMode(boolean mode) { 
        this.mKrcMode = mode; 
        // 仅逐字模式支持这些优化/效果参数
        if (!mode) {
            this.mKrcShake = false;
            this.mKrcFollow = false;
            this.m3DEffectEnabled = false;
            this.m3DEffect = EFFECT_NONE;
        }
        invalidate(); 
    }

    public void setKrcFollow(boolean enabled) { this.mKrcFollow = enabled; invalidate(); }
    public void setKrcShake(boolean enabled) { this.mKrcShake = enabled; invalidate(); }
    public void set3DEffect(int effectType) { this.m3DEffect = effectType; invalidate(); }
    public void set3DEffectEnabled(boolean enabled) { this.m3DEffectEnabled = enabled; invalidate(); }

    /** 清空逐字数据，并用 text 重新生成逐字效果 */
    public void clearAndRegenerateChars() {
        // Dropping the list and clearing the flag first lets regenerateAutoChars replace data that
        // setKrcData had supplied. With empty text the list stays empty.
        this.mCharInfos = new ArrayList<>();
        this.mIsAutoChars = false;
        if (!mText.isEmpty()) regenerateAutoChars();
        invalidate();
    }

    // ========== Measure / Draw ==========

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        // "W" gives an empty line the width of one glyph. The 20 px added below matches the 20 px
        // left inset used in onDraw.
        String measured = !TextUtils.isEmpty(mText) ? mText : "W";
        float textWidth = mPlayedPaint.measureText(measured) + 20;
        int wMode = MeasureSpec.getMode(wSpec);
        int wSize = MeasureSpec.getSize(wSpec);
        int w;
        if (wMode == MeasureSpec.EXACTLY) w = wSize;
        else { w = (wSize > 0) ? wSize : Integer.MAX_VALUE; w = (int) Math.min(textWidth, w); }
        // Height is twice the text size unless EXACTLY offers a positive size or AT_MOST caps it.
        int h = (int)(mTextSize * 2);
        int hMode = MeasureSpec.getMode(hSpec);
        int hSize = MeasureSpec.getSize(hSpec);
        if (hMode == MeasureSpec.EXACTLY) h = hSize > 0 ? hSize : h;
        else if (hMode == MeasureSpec.AT_MOST) h = Math.min(h, hSize);
        setMeasuredDimension(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = mText;
        List<KrcCharInfo> chars = mCharInfos;
        if (TextUtils.isEmpty(text) || chars.isEmpty()) {
            // With no text or no timing, the line is drawn whole in the unplayed colour. Every
            // path places the baseline a third of the text size below the vertical centre and
            // starts at x = 20.
            canvas.drawText(text, 20, getHeight() / 2f + mTextSize / 3f, mUnplayedPaint);
            return;
        }
        if (!mKrcMode) {
            canvas.drawText(text, 20, getHeight() / 2f + mTextSize / 3f, mPlayedPaint);
            return;
        }

        // KRC 逐字模式
        float baseY = getHeight() / 2f + mTextSize / 3f;
        // Progress is read once, so every character in this frame is judged against the same
        // position.
        float progress = mProgress;
        
        // ========== 3D 效果优先 ==========
        if (m3DEffectEnabled && m3DEffect != EFFECT_NONE) {
            // Characters are laid out left to right by their own measured widths. Only the
            // character in progress gets the effect; finished ones use the played paint and
            // pending ones the unplayed paint.
            float currentX = 20;
            for (int i = 0; i < chars.size(); i++) {
                KrcCharInfo info = chars.get(i);
                if (info == null) continue;
                String charStr = String.valueOf(info.ch);
                float charWidth = mPlayedPaint.measureText(charStr);
                float charProgress = 0;
                // With start 1000, duration 500 and progress 1250 this gives 0.5. A character with
                // zero duration stays at 0 and is drawn as pending.
                if (info.duration > 0) charProgress = Math.max(0, Math.min(1, (progress - info.startTime) / info.duration));
                if (charProgress > 0 && charProgress < 1) {
                    draw3DChar(canvas, charStr, currentX, baseY, charWidth, charProgress, i);
                } else if (charProgress >= 1) {
                    // 复用 mPlayedPaint，临时改变 shader
                    mPlayedPaint.setShader(null);
                    canvas.drawText(charStr, currentX, baseY, mPlayedPaint);
                } else {
                    mUnplayedPaint.setShader(null);
                    canvas.drawText(charStr, currentX, baseY, mUnplayedPaint);
                }
                currentX += charWidth;
            }
            mPlayedPaint.setShader(null);
            return;
        }

        // ========== KRC 染色 ==========
        if (mKrcFollow) {
            // 流式填充：用渐变 shader 绘制整行
            float totalWidth = 0;
            // The width is summed from the characters so the gradient spans the drawn line from
            // the 20 px inset.
            for (KrcCharInfo info : chars) {
                if (info != null) totalWidth += mPlayedPaint.measureText(String.valueOf(info.ch));
            }
            // Progress 2500 of 5000 gives 0.5: the line is fully played up to half its width and
            // fades to unplayed by 0.56. Clamping waveEnd at 1 keeps the colour positions
            // ascending.
            float waveProgress = Math.max(0, progress / mWordsTotalDuration);
            waveProgress = Math.max(0, Math.min(1, waveProgress));
            float waveWidth = 0.06f;
            float waveEnd = Math.min(1, waveWidth + waveProgress);
            // A new gradient is built on each draw because its stops depend on progress; CLAMP
            // holds the end colours beyond the span.
            LinearGradient gradient = new LinearGradient(20, 0, 20 + totalWidth, 0,
                    new int[]{mPlayedColor, mPlayedColor, mUnplayedColor, mUnplayedColor},
                    new float[]{0, waveProgress, waveEnd, 1},
                    Shader.TileMode.CLAMP);
            mPlayedPaint.setShader(gradient);
            canvas.drawText(text, 20, baseY, mPlayedPaint);
            // 绘制后清空 shader
            mPlayedPaint.setShader(null);
        } else {
            // 逐字模式：复用各自的 Paint
            float currentX = 20;
            for (int i = 0; i < chars.size(); i++) {
                KrcCharInfo info = chars.get(i);
                if (info == null) continue;
                String charStr = String.valueOf(info.ch);
                float charWidth = mPlayedPaint.measureText(charStr);
                float charProgress = 0;
                if (info.duration > 0) charProgress = Math.max(0, Math.min(1, (progress - info.startTime) / info.duration));
                // Finished characters get the played paint, the character in progress gets the
                // current paint, and pending ones get the unplayed paint.
                Paint p = (charProgress >= 1) ? mPlayedPaint : (charProgress > 0 ? mCurrentPaint : mUnplayedPaint);
                p.setShader(null);  // 确保无 shader
                // Only the character in progress is scaled.
                if (mKrcShake && charProgress > 0 && charProgress < 1) {
                    drawShakeChar(canvas, charStr, currentX, baseY, charWidth, charProgress, p);
                } else {
                    canvas.drawText(charStr, currentX, baseY, p);
                }
                currentX += charWidth;
            }
        }
    }
    
    // ========== 3D 效果分发 ==========
    private void draw3DChar(Canvas canvas, String charStr, float x, float y, float charWidth, float progress, int index) {
        // 保存原状态
        Shader originalShader = mPlayedPaint.getShader();
        int originalColor = mPlayedPaint.getColor(); // 常用 mPlayedColor
        
        // 重置状态以便 3D 效果干净绘制
        mPlayedPaint.setShader(null);
        // Starting from mPlayedColor at its stored alpha gives each effect the same base whatever
        // the paint held before; both shader and colour are put back afterwards.
        mPlayedPaint.setColor(mPlayedColor);
        
        switch (m3DEffect) {
            case EFFECT_LASER_FADE: draw3DLaserFade(canvas, charStr, x, y, charWidth, progress); break;
            case EFFECT_ROTATE_FLY_IN: draw3DRotateFlyIn(canvas, charStr, x, y, charWidth, progress); break;
            case EFFECT_NEON_GLITCH: draw3DNeonGlitch(canvas, charStr, x, y, charWidth, progress, index); break;
        }
        
        // 恢复
        mPlayedPaint.setShader(originalShader);
        mPlayedPaint.setColor(originalColor);
    }
    
    private void draw3DLaserFade(Canvas canvas, String charStr, float x, float y, float charWidth, float progress) {
        int originalAlpha = mPlayedPaint.getAlpha();
        // Alpha rises from 30 % to full, so progress 0.5 gives 165.
        mPlayedPaint.setAlpha((int)(255 * (0.3f + progress * 0.7f)));
        // Translating by -yOffset draws the character up to 10 dp above its baseline, and it
        // settles onto the baseline as progress reaches 1; progress 0.5 gives 5 dp.
        float yOffset = (1 - progress) * 10 * mDensity;
        canvas.save();
        canvas.translate(0, -yOffset);
        canvas.drawText(charStr, x, y, mPlayedPaint);
        canvas.restore();
        mPlayedPaint.setAlpha(originalAlpha);
    }
    
    // 旋转飞入：复用矩阵优化
    private final Camera mCamera = new Camera();
    private void draw3DRotateFlyIn(Canvas canvas, String charStr, float x, float y, float charWidth, float progress) {
        canvas.save();
        // Saving and restoring the shared Camera keeps rotations from adding up across characters
        // and frames.
        mCamera.save();
        mCamera.setLocation(0, 0, -8);
        // Rotates about the vertical axis from 90 degrees at progress 0 to flat at 1; progress 0.5
        // gives 45 degrees.
        float rotation = (1 - progress) * 90;
        mCamera.rotateY(rotation);
        
        mTempMatrix.reset();
        mCamera.getMatrix(mTempMatrix);
        mCamera.restore();
        
        // The pre- and post-translation move the rotation pivot from the canvas origin to the
        // character's horizontal centre on the baseline.
        mTempMatrix.preTranslate(-(x + charWidth / 2), -(y));
        mTempMatrix.postTranslate((x + charWidth / 2), (y));
        
        canvas.concat(mTempMatrix);
        canvas.drawText(charStr, x, y, mPlayedPaint);
        canvas.restore();
    }
    
    private void draw3DNeonGlitch(Canvas canvas, String charStr, float x, float y, float charWidth, float progress, int index) {
        canvas.drawText(charStr, x, y, mPlayedPaint);
        // The coloured copies appear only during the first 80 % of the character's time; after
        // that only the plain character is drawn.
        if (progress > 0 && progress < 0.8f) {
            // The offset lies in -3..3 before density: a frame count of 2 and index 0 give 62 % 7
            // - 3 = 3. The offset stays fixed while the frame loop is stopped.
            float glitchOffset = ((mFrameCount & 0xFF) * 31L + index * 7L) % 7 - 3;
            glitchOffset *= mDensity;
            
            // 临时改色叠加绘制，使用 setShader(null) 避免流式渐变干扰
            mPlayedPaint.setShader(null); 
            mPlayedPaint.setColor(Color.argb(180, 255, 50, 50));
            canvas.drawText(charStr, x + glitchOffset, y, mPlayedPaint);
            mPlayedPaint.setColor(Color.argb(180, 50, 50, 255));
            canvas.drawText(charStr, x - glitchOffset, y, mPlayedPaint);

            // 恢复颜色，shader 由调用者恢复
            mPlayedPaint.setColor(mPlayedColor);
        }
    }
    
    private void drawShakeChar(Canvas canvas, String charStr, float x, float y, float charWidth, float charProgress, Paint paint) {
        canvas.save();
        // The character grows by up to 15 % about its centre on the baseline; progress 0.5 scales
        // it by 1.075. Saving and restoring the canvas confines the scale to this character.
        float scale = 1f + charProgress * 0.15f;
        float pivotX = x + charWidth / 2;
        canvas.scale(scale, scale, pivotX, y);
        canvas.drawText(charStr, x, y, paint);
        canvas.restore();
    }
}
