/*
 * Draws karaoke-style lyrics on a canvas. A window of up to mMaxLines lines is centred on the
 * active line: earlier lines use the played paint, later lines the unplayed paint, and the active
 * line is coloured by playback progress. Both setKrcData and the multiline setters fill
 * mMultilineData, and onDraw renders only from that list, while mText, mCharInfos and
 * mWordsTotalDuration mirror the active line for measuring and for fallbacks. The active line is
 * drawn with per-character 3D effects, a whole-line gradient in follow mode, or per-character
 * paint selection with optional scaling. startRendering adds a redraw on every second
 * Choreographer frame until stopRendering runs or the window is hidden or detached.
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
 * 桌面歌词 View
 * 支持两种模式：
 *   1. 单行KRC模式：横向显示
 *   2. 多行KRC模式：纵向显示多行
 */
public class DesktopKrcView extends View {

    private static final String TAG = "DesktopKrcView";

    // ─── 单行模式数据 ──────────────────────────────────────────────────────────

    /**
     * KRC 字符信息（单行模式）
     */
    public static class KrcCharInfo {
        /**
         * The fields are public and duration is computed once in the constructor, so changing
         * startTime or endTime later leaves duration stale.
         */
        public char ch;
        public float startTime;  // 毫秒
        public float endTime;    // 毫秒
        public float duration;   // 毫秒

        /**
         * A character whose endTime is not after startTime gets a duration of zero or less, and
         * onDraw then never advances it past the unplayed state.
         */
        public KrcCharInfo(char ch, float startTime, float endTime) {
            this.ch = ch;
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = endTime - startTime;
        }
    }

    /**
     * Mirrors the active line's text so onMeasure can size the width from it and onDraw can decide
     * whether the empty-lyrics hint is needed.
     */
    private String mText = "";          // 单行：当前歌词文本
    private List<KrcCharInfo> mCharInfos = new ArrayList<>();  // 单行：当前字符信息
    /**
     * Compared directly with the characters' start and end times, so both must share one time
     * origin; auto-built characters start at zero for each line.
     */
    private float mProgress = 0f;       // 当前播放进度（毫秒）
    private float mTextSize = 48f;      // 当前歌词字号
    private int mPlayedColor = 0xFFFFFFFF;       // 已演唱部分颜色
    private int mCurrentColor = 0xFFFF9800;  // 当前行颜色（橙色）
    private int mUnplayedColor = 0x80FFFFFF;      // 未演唱部分颜色
    private float mAlpha = 1.0f;             // 整体透明度
    private Typeface mTypeface = null;       // KRC字体
    private boolean mKrcShake = false;       // 抖动效果
    private boolean mKrcFollow = true;       // 跟唱模式：true=整行按字覆盖变色，false=依次渐显
    /**
     * The largest character endTime of the active line, with a floor that depends on the setter.
     * onDraw uses it as a fallback length when a follow-mode line has no characters.
     */
    private float mWordsTotalDuration = 0f;  // 整个歌词总时长

    public void setKrcFollow(boolean krcFollow) {
        mKrcFollow = krcFollow;
        invalidate();
    }

    // ─── 多行模式数据 ──────────────────────────────────────────────────────────

    /**
     * 多行模式 - 单行歌词信息
     */
    public static class KrcLineInfo {
        public String text;              // 整行文本
        public boolean isActive;         // 是否为当前激活行
        public float duration;           // 整行总时长
        public List<KrcCharInfo> words;  // 字符列表（活跃行or预解析行）

        public KrcLineInfo() {
            this.text = "";
            this.isActive = false;
            this.duration = 0f;
            this.words = new ArrayList<>();
        }
    }

    /**
     * Every draw path reads from this list, and setKrcData stores its single line here as well.
     * The multiline setters keep the caller's list by reference rather than copying it.
     */
    private List<KrcLineInfo> mMultilineData = new ArrayList<>();
    /**
     * Kept within 0 and size minus one by the multiline setters, and set to 0 by setKrcData, so
     * onDraw can index the list with it.
     */
    private int mActiveLineIdx = 0;          // 当前激活行索引
    private boolean mIsPlaying = false;
    /**
     * Only "CENTER" and "RIGHT" change placement. Any other string, including "left" in lower
     * case, is laid out as left-aligned.
     */
    private String mTextAlign = "LEFT";
    /**
     * Always positive, because setMaxLines replaces zero or negative input with 5.
     */
    private int mMaxLines = 5;               // 多行：最大显示行数

    // ─── 3D 效果相关 ──────────────────────────────────────────────────────────
    public static final int EFFECT_NONE = 0;
    public static final int EFFECT_LASER_FADE = 1;
    public static final int EFFECT_ROTATE_FLY_IN = 2;
    public static final int EFFECT_NEON_GLITCH = 3;

    /**
     * Takes effect only while m3DEffectEnabled is also true and the value is not EFFECT_NONE.
     */
    private int m3DEffect = EFFECT_NONE;
    private boolean m3DEffectEnabled = false;
    private Camera mCamera = new Camera();

    // ─── Paint ─────────────────────────────────────────────────────────────────
    private Paint mPlayedPaint;
    private Paint mCurrentPaint;    // 当前演唱字
    private Paint mUnplayedPaint;
    // ─── 帧调度 ─────────────────────────────────────────────────────────────

    /** Choreographer 帧调度 */
    private Choreographer mChoreographer;
    private Choreographer.FrameCallback mFrameCallback;
    /**
     * Counts frames only while rendering runs. Its parity limits redraws to every second frame,
     * and its low 8 bits feed the neon glitch offset.
     */
    private int mFrameCount = 0;

    /**
     * Display density, used to turn the dp-sized effect offsets into pixels.
     */
    private float mDensity = 1f;

    public DesktopKrcView(Context context) {
        super(context);
        initPaints();
        mChoreographer = Choreographer.getInstance();
        // Stored once at construction, so the glow and glitch offsets keep the density the view
        // was created with.
        mDensity = getResources().getDisplayMetrics().density;
    }

    // ─── 初始化 ────────────────────────────────────────────────────────────

    private void initPaints() {
        // The three paints share size, typeface and alpha through the setters and differ only in
        // colour. mPlayedPaint also supplies all text measurement and carries the temporary
        // gradient shaders.
        mPlayedPaint = new Paint();
        mPlayedPaint.setAntiAlias(true);
        mPlayedPaint.setTextSize(mTextSize);
        mPlayedPaint.setColor(mPlayedColor);

        mCurrentPaint = new Paint();
        mCurrentPaint.setAntiAlias(true);
        mCurrentPaint.setTextSize(mTextSize);
        mCurrentPaint.setColor(mCurrentColor);

        mUnplayedPaint = new Paint();
        mUnplayedPaint.setAntiAlias(true);
        mUnplayedPaint.setTextSize(mTextSize);
        mUnplayedPaint.setColor(mUnplayedColor);
    }

    // ─── 单行模式API ────────────────────────────────────────────────────────

    /** 设置 KRC 数据（单行模式） */
    public void setKrcData(String text, List<KrcCharInfo> charInfos) {
        // A null text becomes an empty string and null character data becomes an empty list, so
        // later loops and measureText never see null.
        this.mText = text != null ? text : "";
        this.mCharInfos = charInfos != null ? charInfos : new ArrayList<>();

        // 计算总时长
        mWordsTotalDuration = 0f;
        // The total is the latest endTime, not the sum of durations. For example, characters
        // ending at 400, 900 and 1300 give 1300.
        for (KrcCharInfo c : mCharInfos) {
            if (c.endTime > mWordsTotalDuration) {
                mWordsTotalDuration = c.endTime;
            }
        }
        // The floor of 1000 keeps a short or empty line from producing a near-zero divisor.
        mWordsTotalDuration = Math.max(mWordsTotalDuration, 1000f);

        // 构建单行多行数据（用于渲染）
        this.mMultilineData = new ArrayList<>();
        KrcLineInfo line = new KrcLineInfo();
        line.text = this.mText;
        line.isActive = true;
        line.words = this.mCharInfos;
        mMultilineData.add(line);
        this.mActiveLineIdx = 0;

        // The width depends on mText, so a new line of text needs a new layout pass as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    /** 仅更新进度（单行模式） */
    public void setProgress(float progressMs) {
        // Only stores the value and invalidates. The line data and the per-character timings are
        // not touched.
        this.mProgress = progressMs;
        invalidate();
    }

    /** 设置字号（单行模式） */
    public void setTextSize(float sp) {
        // Converts sp to pixels with the display's scaledDensity, for example 20sp at a
        // scaledDensity of 2.0 gives 40px. The initial value of 48 is in raw pixels.
        this.mTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        mPlayedPaint.setTextSize(mTextSize);
        mCurrentPaint.setTextSize(mTextSize);
        mUnplayedPaint.setTextSize(mTextSize);
        // The height in onMeasure scales with mTextSize, so a size change needs a new layout pass.
        requestLayout();
    }

    /**
     * The colour is kept in a field as well as in the paint, because the follow-mode gradients and
     * the 3D effects read the fields directly.
     */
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

    @Override
    public void setAlpha(float alpha) {
        this.mAlpha = alpha;
        int a = (int) (alpha * 255);
        mPlayedPaint.setAlpha(a);
        mCurrentPaint.setAlpha(a);
        mUnplayedPaint.setAlpha(a);
    }

    public void setTypeface(Typeface typeface) {
        this.mTypeface = typeface;
        mPlayedPaint.setTypeface(typeface);
        mCurrentPaint.setTypeface(typeface);
        mUnplayedPaint.setTypeface(typeface);
    }

    public void setKrcShake(boolean shake) {
        this.mKrcShake = shake;
        invalidate();
    }

    // ─── 多行模式API ────────────────────────────────────────────────────────

    /** 设置多行数据（多行模式） */
    public void setKrcMultilineData(List<KrcLineInfo> lines, int activeLineIndex) {
        // 传入空列表时不覆盖现有歌词
        if (lines == null || lines.isEmpty()) {
            // A null or empty list keeps any lyrics already shown. Only when nothing is shown yet
            // does it install an empty list.
            if (!mMultilineData.isEmpty()) {
                // 已有有效歌词数据，保留不覆盖
                return;
            }
            // 两端都无数据，初始化空列表
            this.mMultilineData = new ArrayList<>();
            this.mActiveLineIdx = 0;
        } else {
            this.mMultilineData = lines;
            // Clamps the index into range: with 3 lines, 7 becomes 2 and -1 becomes 0.
            this.mActiveLineIdx = Math.max(0, Math.min(activeLineIndex, lines.size() - 1));
        }

        // 为每行自动构建字符数据（模拟逐字）
        if (!mMultilineData.isEmpty()) {
            // Fills in evenly timed characters for lines without per-character data. This changes
            // the caller's KrcLineInfo objects in place.
            for (KrcLineInfo line : mMultilineData) {
                ensureAutoChars(line);
            }
        }

        // 设置当前单行字符数据（从多行中提取），仅当有数据时
        if (!mMultilineData.isEmpty() && mActiveLineIdx < mMultilineData.size()) {
            // Copies the active line into the single-line fields so onMeasure and the follow-mode
            // fallback see the current line.
            KrcLineInfo activeLine = mMultilineData.get(mActiveLineIdx);
            this.mText = activeLine.text;
            this.mCharInfos = activeLine.words;

            // 计算总时长
            mWordsTotalDuration = 0f;
            for (KrcCharInfo c : mCharInfos) {
                if (c.endTime > mWordsTotalDuration) mWordsTotalDuration = c.endTime;
            }
            // Uses the same floor of 1000 as setKrcData. The combined setter below uses a
            // different fallback.
            mWordsTotalDuration = Math.max(mWordsTotalDuration, 1000f);
        }

        requestLayout();
        invalidate();
    }

    /**
     * 同时设置多行数据和进度
     * 传入空列表时清空现有歌词
     */
    public void setKrcMultilineDataAndProgress(List<KrcLineInfo> lines, int activeLineIndex, float progress) {
        // Unlike setKrcMultilineData, an empty or null list here clears everything, so the next
        // draw shows the empty-lyrics hint.
        if (lines == null || lines.isEmpty()) {
            this.mMultilineData = new ArrayList<>();
            this.mActiveLineIdx = 0;
            this.mText = "";
            this.mCharInfos = new ArrayList<>();
        } else {
            // 替换多行数据
            this.mMultilineData = lines;
            this.mActiveLineIdx = Math.max(0, Math.min(activeLineIndex, lines.size() - 1));
        }

        // Progress is stored before the line data is processed, so the invalidate at the end draws
        // the new lines at the new position together.
        this.mProgress = progress;

        // 为每行自动构建字符数据（模拟逐字）
        if (!mMultilineData.isEmpty()) {
            for (KrcLineInfo line : mMultilineData) {
                ensureAutoChars(line);
            }
        }

        // 更新当前行数据
        if (!mMultilineData.isEmpty() && mActiveLineIdx < mMultilineData.size()) {
            KrcLineInfo activeLine = mMultilineData.get(mActiveLineIdx);
            this.mText = activeLine.text;
            this.mCharInfos = activeLine.words;

            // 计算总时长；无逐字时长时使用整行时长
            float maxEndTime = 0f;
            for (KrcCharInfo c : mCharInfos) {
                if (c.endTime > maxEndTime) {
                    maxEndTime = c.endTime;
                }
            }
            // When no character ends after zero, the line's own duration is used instead, and 5000
            // if that is not positive either. There is no floor of 1000 on this path.
            if (maxEndTime > 0) {
                mWordsTotalDuration = maxEndTime;
            } else {
                mWordsTotalDuration = activeLine.duration > 0 ? activeLine.duration : 5000f;
            }
        }

        requestLayout();
        invalidate();
    }

    public void setTextAlign(String textAlign) {
        this.mTextAlign = textAlign != null ? textAlign : "LEFT";
        invalidate();
    }

    public void setMaxLines(int lines) {
        // Zero or negative values fall back to 5. A new layout pass follows because the measured
        // height depends on the visible line count.
        this.mMaxLines = lines > 0 ? lines : 5;
        requestLayout();
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    // ─── 3D 效果API ────────────────────────────────────────────────────────

    public void set3DEffectEnabled(boolean enabled) {
        this.m3DEffectEnabled = enabled;
        invalidate();
    }

    public void set3DEffect(int effect) {
        this.m3DEffect = effect;
        invalidate();
    }

    public int get3DEffect() {
        return m3DEffect;
    }

    public boolean is3DEffectEnabled() {
        return m3DEffectEnabled;
    }

    // ─── 渲染驱动 ─────────────────────────────────────────────────────────

    /** 启动渲染 */
    public void startRendering() {
        // The guard stops a second start from posting the callback twice, which would double the
        // redraw rate.
        if (mIsPlaying) return;
        mIsPlaying = true;
        scheduleFrame();
    }

    /** 停止渲染 */
    public void stopRendering() {
        mIsPlaying = false;
        if (mFrameCallback != null) {
            // Removing the callback and dropping the reference means the next startRendering
            // builds a fresh callback and posts it once.
            mChoreographer.removeFrameCallback(mFrameCallback);
            mFrameCallback = null;
        }
    }

    private void scheduleFrame() {
        if (mFrameCallback == null) {
            // The lambda reposts itself only while mIsPlaying is true, so setting the flag to
            // false ends the loop even if removal misses a pending frame.
            mFrameCallback = frameTimeNanos -> {
                if (mIsPlaying) {
                    mFrameCount++;
                    // 每2帧重绘一次
                    if ((mFrameCount & 1) == 0) {
                        invalidate();
                    }
                    // 自动调度下一帧
                    mChoreographer.postFrameCallback(mFrameCallback);
                }
            };
        }
        mChoreographer.postFrameCallback(mFrameCallback);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Rendering is not restarted when the window becomes visible again, so callers must call
        // startRendering afresh.
        if (visibility != View.VISIBLE) {
            stopRendering();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRendering();
    }

    // ─── 测量 ─────────────────────────────────────────────────────────────

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The width comes only from the active line's text plus 40px for the 20px margins on each
        // side. It is ignored when the parent gives an exact width.
        float width = mPlayedPaint.measureText(mText) + 40; // 单行宽度

        // 多行：按实际行数计算高度（有多少行显示多少行）
        int lines = mMultilineData.isEmpty() ? 1 : Math.min(mMultilineData.size(), mMaxLines);
        if (lines < 1) lines = 1;
        // Each line takes 1.5 text sizes, plus half a size of padding. For example, a text size of
        // 48 and 3 lines gives 48 × 5 = 240px.
        float height = mTextSize * (1.5f * lines + 0.5f);

        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : (int) width, (int) height);
    }

    // ─── 绘制 ─────────────────────────────────────────────────────────────

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // ─── 无歌词占位文字 ─────────────────────────────────────────────────────
        boolean multiEmpty = mMultilineData.isEmpty();
        // The hint appears only when neither mode has data. Through the public setters this
        // happens only after the multiline setters have cleared or found no lines.
        boolean hasSingleData = !TextUtils.isEmpty(mText) && !mCharInfos.isEmpty();
        if (multiEmpty && !hasSingleData) {
            String emptyHint = "暂未获取到歌词......";
            float hintWidth = mPlayedPaint.measureText(emptyHint);
            float hintX = Math.max(0, (getWidth() - hintWidth) / 2f);
            // Half the text size is added to the vertical centre as an approximate baseline, so
            // the glyphs sit around the middle.
            float hintY = getHeight() / 2 + mTextSize / 2f;
            canvas.drawText(emptyHint, hintX, hintY, mUnplayedPaint);
            return;
        }

        // ─── 多行模式渲染 ─────────────────────────────────────────────
        int totalLines = mMultilineData.size();
        if (totalLines == 0) return;

        // 激活行尽量居中显示
        int linesAbove = Math.max(0, (mMaxLines - 1) / 2);
        int firstLineIdx = Math.max(0, mActiveLineIdx - linesAbove);
        int lastLineIdx = Math.min(totalLines - 1, firstLineIdx + mMaxLines - 1);
        firstLineIdx = Math.max(0, lastLineIdx - mMaxLines + 1);
        int displayLines = lastLineIdx - firstLineIdx + 1;

        float lineHeight = mTextSize * 1.5f;
        // drawText takes a baseline, so adding the ascent moves the first baseline down from the
        // top of the centred block to where the glyphs fit.
        float ascent = -mPlayedPaint.getFontMetrics().ascent;
        // 所有显示行整体垂直居中
        float startY = (getHeight() - displayLines * lineHeight) / 2f + ascent;

        // X坐标基准
        float baseX = 20f; // 占位留白
        // Only the left position of 20px is actually used from baseX. The CENTER and RIGHT
        // branches below recompute the start from each line's width.
        switch (mTextAlign) {
            case "CENTER": baseX = getWidth() / 2f; break;
            case "RIGHT": baseX = getWidth() - 20; break;
            default: baseX = 20f; break;
        }

        for (int lineIdx = firstLineIdx; lineIdx <= lastLineIdx; lineIdx++) {
            KrcLineInfo lineInfo = mMultilineData.get(lineIdx);
            // Lines that are null or have empty text still take their slot, so the remaining lines
            // keep their positions.
            if (lineInfo == null || TextUtils.isEmpty(lineInfo.text)) continue;

            float lineY = startY + (lineIdx - firstLineIdx) * lineHeight;
            boolean isActive = (lineIdx == mActiveLineIdx);

            // ── 激活行：KRC逐字渲染（如有逐字数据）────────────
            if (isActive && !lineInfo.words.isEmpty()) {
                // 计算行宽
                float lineWidth = measureLineWidth(lineInfo.words);

                // 计算行起始X
                float lineStartX = baseX;
                if ("CENTER".equals(mTextAlign)) {
                    lineStartX = Math.max(0, (getWidth() - lineWidth) / 2f);
                } else if ("RIGHT".equals(mTextAlign)) {
                    lineStartX = Math.max(0, getWidth() - lineWidth - 20f);
                }

                // 计算完整歌词总时长
                float totalWordsDuration = 0f;
                for (KrcCharInfo c : lineInfo.words) {
                    if (c.endTime > totalWordsDuration) totalWordsDuration = c.endTime;
                }
                // Recomputed from this line's own characters rather than read from
                // mWordsTotalDuration.
                totalWordsDuration = Math.max(totalWordsDuration, 1000f);
                // 3D效果渲染
                if (m3DEffectEnabled && m3DEffect != EFFECT_NONE) {
                    for (int charIdx = 0; charIdx < lineInfo.words.size(); charIdx++) {
                        KrcCharInfo c = lineInfo.words.get(charIdx);
                        String s = String.valueOf(c.ch);
                        float charWidth = mPlayedPaint.measureText(s);
                        float charProgress = 0f;
                        if (c.duration > 0) {
                            // Progress of each character runs from 0 to 1. For example, start
                            // 1000, duration 500 and progress 1250 give 0.5. A character with no
                            // positive duration stays at 0.
                            charProgress = Math.max(0f, Math.min(1f, (mProgress - c.startTime) / c.duration));
                        }
                        // Only a character in mid-progress is animated. Finished characters use
                        // the played paint and unstarted ones the unplayed paint.
                        if (charProgress > 0f && charProgress < 1f) {
                            draw3DChar(canvas, s, lineStartX, lineY, charWidth, charProgress, charIdx);
                        } else if (charProgress >= 1f) {
                            mPlayedPaint.setShader(null);
                            canvas.drawText(s, lineStartX, lineY, mPlayedPaint);
                        } else {
                            mUnplayedPaint.setShader(null);
                            canvas.drawText(s, lineStartX, lineY, mUnplayedPaint);
                        }
                        lineStartX += charWidth;
                    }
                    // Clears any shader left on the shared paint so the lines drawn after this one
                    // are not tinted.
                    mPlayedPaint.setShader(null);
                } else if (mKrcFollow) {
                    // 【跟唱模式】以整体行进度做线性渐变，颜色跟随当前进度推进
                    float lineProgress = Math.max(0, Math.min(1f, mProgress / totalWordsDuration));
                    float boundary = Math.max(0f, Math.min(1f, lineProgress));
                    float softEdge = boundary + 0.06f;
                    if (softEdge > 1f) softEdge = 1f;

                    // The gradient runs horizontally from the line's start to its measured end.
                    // CLAMP keeps the end colours outside that span.
                    LinearGradient gradient = new LinearGradient(
                        lineStartX, 0, lineStartX + lineWidth, 0,
                        new int[]{mPlayedColor, mPlayedColor, mUnplayedColor, mUnplayedColor},
                        new float[]{0f, boundary, softEdge, 1f},
                        Shader.TileMode.CLAMP
                    );
                    mPlayedPaint.setShader(gradient);
                    canvas.drawText(lineInfo.text, lineStartX, lineY, mPlayedPaint);
                    // Removed right after drawing, because the same paint draws the static lines
                    // and the per-character text.
                    mPlayedPaint.setShader(null);
                } else {
                    // 【普通模式】依次渐显
                    // 逐字绘制，根据每个字符的时间独立计算演唱进度
                    for (int charIdx = 0; charIdx < lineInfo.words.size(); charIdx++) {
                        KrcCharInfo c = lineInfo.words.get(charIdx);
                        String s = String.valueOf(c.ch);
                        float charWidth = mPlayedPaint.measureText(s);

                        // 根据时间计算每个字符的扫描进度（0.0~1.0）
                        float charProgress = 0f;
                        if (c.duration > 0) {
                            charProgress = Math.max(0f, Math.min(1f, (mProgress - c.startTime) / c.duration));
                        }

                        // 按演唱状态选择画笔
                        Paint drawPaint;
                        // Picks a paint by state. Finished characters use the played paint, the
                        // character being sung uses mCurrentPaint, and unstarted ones use the
                        // unplayed paint.
                        if (charProgress >= 1f) {
                            // 已演唱完毕，完全显示
                            drawPaint = mPlayedPaint;
                        } else if (charProgress > 0f) {
                            // 正在演唱，使用当前色
                            drawPaint = mCurrentPaint;
                        } else {
                            // 还未到演唱时机，显示未演唱颜色
                            drawPaint = mUnplayedPaint;
                        }
                        drawPaint.setShader(null);

                        // Scaling applies only while a character is being sung, so finished
                        // characters return to normal size.
                        if (mKrcShake && charProgress > 0f && charProgress < 1f) {
                            drawShakeChar(canvas, s, lineStartX, lineY, charWidth, charProgress, drawPaint);
                        } else {
                            canvas.drawText(s, lineStartX, lineY, drawPaint);
                        }

                        lineStartX += charWidth;
                    }
                }

            } else if (isActive && mKrcFollow) {
                // ── 跟唱模式（无逐字数据）：整行依然按进度做整体覆盖 ──────────────────
                float lineWidth = mPlayedPaint.measureText(lineInfo.text);
                float lineStartX = baseX;
                if ("CENTER".equals(mTextAlign)) {
                    lineStartX = Math.max(0, (getWidth() - lineWidth) / 2f);
                } else if ("RIGHT".equals(mTextAlign)) {
                    lineStartX = Math.max(0, getWidth() - lineWidth - 20f);
                }
                // The line's own duration comes first, then mWordsTotalDuration, then 5000ms. This
                // gives a positive divisor for the progress ratio.
                float totalWordsDuration = lineInfo.duration > 0 ? lineInfo.duration : (mWordsTotalDuration > 0 ? mWordsTotalDuration : 5000f);
                float lineProgress = Math.max(0, Math.min(1f, mProgress / totalWordsDuration));
                float boundary = Math.max(0f, Math.min(1f, lineProgress));
                // A wider fade of a quarter of the line is used here, since there is no
                // per-character timing to sharpen the edge.
                float softEdge = boundary + 0.25f;
                if (softEdge > 1f) softEdge = 1f;
                LinearGradient gradient = new LinearGradient(
                    lineStartX, 0, lineStartX + lineWidth, 0,
                    new int[]{mPlayedColor, mPlayedColor, mUnplayedColor, mUnplayedColor},
                    new float[]{0f, boundary, softEdge, 1f},
                    Shader.TileMode.CLAMP
                );
                mPlayedPaint.setShader(gradient);
                canvas.drawText(lineInfo.text, lineStartX, lineY, mPlayedPaint);
                mPlayedPaint.setShader(null);

            } else {
                // ── 普通行或无逐字数据的激活行：静态文本 ──────────
                float textWidth = mPlayedPaint.measureText(lineInfo.text);
                float textX = baseX;

                if ("CENTER".equals(mTextAlign)) {
                    textX = Math.max(0, (getWidth() - textWidth) / 2f);
                } else if ("RIGHT".equals(mTextAlign)) {
                    textX = Math.max(0, getWidth() - textWidth - 20f);
                }

                // 非激活行：已唱过的用已演唱色，未演唱用未演唱色
                boolean isSung = lineIdx < mActiveLineIdx;
                canvas.drawText(lineInfo.text, textX, lineY, isSung ? mPlayedPaint : mUnplayedPaint);
            }
        }
    }

    // ─── 逐帧动画辅助方法 ──────────────────────────────────────────────

    private void drawShakeChar(Canvas canvas, String s, float x, float y, float charWidth, float charProgress, Paint drawPaint) {
        // The scale grows linearly from 1.0 to 1.15 as the character progresses, around its
        // horizontal centre on the baseline. For example, a progress of 0.5 gives 1.075.
        float scale = 1.0f + charProgress * 0.15f;
        // The save and restore pair keeps the scale from affecting the characters drawn after this
        // one.
        canvas.save();
        canvas.scale(scale, scale, x + charWidth / 2, y);
        canvas.drawText(s, x, y, drawPaint);
        canvas.restore();
    }

    private void draw3DChar(Canvas canvas, String s, float x, float y, float charWidth, float charProgress, int charIdx) {
        // The effect helpers change the shared played paint, so its shader and colour are saved
        // and restored. This keeps later normal draws unchanged.
        Shader originalShader = mPlayedPaint.getShader();
        int originalColor = mPlayedPaint.getColor();
        mPlayedPaint.setShader(null);
        // Every 3D effect draws in the played colour, whatever colour the paint last held.
        mPlayedPaint.setColor(mPlayedColor);

        switch (m3DEffect) {
            case EFFECT_LASER_FADE:
                draw3DLaserFade(canvas, s, x, y, charWidth, charProgress);
                break;
            case EFFECT_ROTATE_FLY_IN:
                draw3DRotateFlyIn(canvas, s, x, y, charWidth, charProgress);
                break;
            case EFFECT_NEON_GLITCH:
                draw3DNeonGlitch(canvas, s, x, y, charWidth, charProgress, charIdx);
                break;
        }

        mPlayedPaint.setShader(originalShader);
        mPlayedPaint.setColor(originalColor);
    }

    private void draw3DLaserFade(Canvas canvas, String s, float x, float y, float charWidth, float charProgress) {
        int alpha = mPlayedPaint.getAlpha();
        // The alpha rises from 30% to 100% of the paint's current alpha. For example, a progress
        // of 0.5 with alpha 255 gives 165.
        mPlayedPaint.setAlpha((int) (alpha * (0.3f + 0.7f * charProgress)));
        // The character starts 10dp above its baseline and settles onto it as progress reaches 1.
        // At a progress of 0.5 it sits 5dp high.
        float yOffset = (1f - charProgress) * 10f * mDensity;
        canvas.save();
        canvas.translate(0, -yOffset);
        canvas.drawText(s, x, y, mPlayedPaint);
        canvas.restore();
        mPlayedPaint.setAlpha(alpha);
    }

    private void draw3DNeonGlitch(Canvas canvas, String s, float x, float y, float charWidth, float charProgress, int charIdx) {
        canvas.drawText(s, x, y, mPlayedPaint);
        // The red and blue copies appear only in the first 80% of progress, so the character
        // settles clean before it finishes.
        if (charProgress > 0f && charProgress < 0.8f) {
            int frameCount = mFrameCount & 0xFF;
            // The offset stays within -3..3 because both operands are non-negative. For example,
            // frame 2 and index 1 give 69 % 7 = 6, an offset of 3, which is 3dp.
            int offset = (frameCount * 31 + charIdx * 7) % 7 - 3;
            float offsetPx = offset * mDensity;
            mPlayedPaint.setShader(null);
            mPlayedPaint.setColor(Color.argb(180, 255, 50, 50));
            canvas.drawText(s, x + offsetPx, y, mPlayedPaint);
            mPlayedPaint.setColor(Color.argb(180, 50, 50, 255));
            canvas.drawText(s, x - offsetPx, y, mPlayedPaint);
            // Resets the colour after the two tinted copies. draw3DChar also restores the original
            // afterwards.
            mPlayedPaint.setColor(mPlayedColor);
        }
    }

    private void draw3DRotateFlyIn(Canvas canvas, String s, float x, float y, float charWidth, float charProgress) {
        canvas.save();
        mCamera.save();
        // Places the camera 8 units along z for the perspective projection of the rotation.
        mCamera.setLocation(0, 0, -8f);
        // Rotates about the Y axis from 90 degrees, edge-on, at progress 0 to flat at progress 1.
        // For example, a progress of 0.5 gives 45 degrees.
        mCamera.rotateY((1f - charProgress) * 90f);
        Matrix matrix = new Matrix();
        mCamera.getMatrix(matrix);
        mCamera.restore();
        float centerX = x + charWidth / 2;
        // The pre- and post-translations move the rotation pivot from the origin to the
        // character's centre and baseline.
        matrix.preTranslate(-centerX, -y);
        matrix.postTranslate(centerX, y);
        canvas.concat(matrix);
        canvas.drawText(s, x, y, mPlayedPaint);
        canvas.restore();
    }

    private float measureLineWidth(List<KrcCharInfo> words) {
        float width = 0f;
        // Sums the width of each character measured on its own, matching how the drawing loops
        // advance x.
        for (KrcCharInfo info : words) {
            width += mPlayedPaint.measureText(String.valueOf(info.ch));
        }
        return width;
    }

    /**
     * 确保每行都有字符列表：无逐字数据时按整行时长均分，模拟逐字
     */
    private void ensureAutoChars(KrcLineInfo line) {
        // Null lines and empty text are skipped, which also prevents division by a zero length
        // below.
        if (line == null || TextUtils.isEmpty(line.text)) {
            return;
        }
        // Lines that already have character data are left unchanged.
        if (!line.words.isEmpty()) {
            return;
        }
        float totalDuration = line.duration > 0 ? line.duration : 5000f;
        int count = line.text.length();
        // Splits the line evenly by character count. For example, 3000ms over "你好吗" gives 1000ms
        // per character, spanning 0-1000, 1000-2000 and 2000-3000.
        float perChar = totalDuration / count;
        List<KrcCharInfo> autoWords = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            float startTime = perChar * i;
            autoWords.add(new KrcCharInfo(line.text.charAt(i), startTime, startTime + perChar));
        }
        // Replaces the list on the caller's object, so the characters built here stay with that
        // KrcLineInfo.
        line.words = autoWords;
    }
}
