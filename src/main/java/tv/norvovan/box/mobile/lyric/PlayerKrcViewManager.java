/*
 * Exposes the lyric view to React Native as "PlayerKrcView" and forwards each JS prop to one
 * setter on the view. The words prop turns an array of timed words into per-character timing by
 * splitting each word's duration evenly, then replaces the view's text with the joined characters.
 * isPlaying starts or stops the view's frame loop.
 */
package tv.norvovan.box.mobile.lyric;

import android.graphics.Typeface;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayerKrcViewManager extends SimpleViewManager<PlayerKrcView> {
    public static final String REACT_CLASS = "PlayerKrcView";
    @Override public String getName() { return REACT_CLASS; }
    @Override public PlayerKrcView createViewInstance(ThemedReactContext reactContext) { return new PlayerKrcView(reactContext); }
    /**
     * The empty map means the view emits no custom events.
     */
    @Override public Map<String, Object> getExportedCustomBubblingEventTypeConstants() { return MapBuilder.<String, Object>builder().build(); }

    @ReactProp(name = "progress") public void setProgress(PlayerKrcView view, float progress) { view.setProgress(progress); }
    /**
     * setTextOnly keeps timing that was supplied earlier through words and changes only the
     * string.
     */
    @ReactProp(name = "text") public void setText(PlayerKrcView view, String text) { view.setTextOnly(text != null ? text : ""); }
    @ReactProp(name = "lineDuration") public void setLineDuration(PlayerKrcView view, float duration) { view.setLineDuration(duration); }
    @ReactProp(name = "fontPath") public void setFontPath(PlayerKrcView view, String fontPath) {
        if (fontPath != null && !fontPath.isEmpty()) {
            // A path that fails to load leaves the previous typeface in place.
            try { view.setTypeface(Typeface.createFromFile(new File(fontPath))); } catch (Exception ignored) {}
        }
    }

    @ReactProp(name = "krcShake") public void setKrcShake(PlayerKrcView view, boolean krcShake) { view.setKrcShake(krcShake); }
    @ReactProp(name = "krcFollow") public void setKrcFollow(PlayerKrcView view, boolean krcFollow) { view.setKrcFollow(krcFollow); }
    @ReactProp(name = "effect3DEnabled") public void setEffect3DEnabled(PlayerKrcView view, boolean enabled) { view.set3DEffectEnabled(enabled); }

    /**
     * Null and unrecognised names both map to no effect.
     */
    @ReactProp(name = "effect3D") public void setEffect3D(PlayerKrcView view, String type) {
        if (type == null) { view.set3DEffect(PlayerKrcView.EFFECT_NONE); return; }
        switch (type) {
            case "laserFade": view.set3DEffect(PlayerKrcView.EFFECT_LASER_FADE); break;
            case "rotateFlyIn": view.set3DEffect(PlayerKrcView.EFFECT_ROTATE_FLY_IN); break;
            case "neonGlitch": view.set3DEffect(PlayerKrcView.EFFECT_NEON_GLITCH); break;
            default: view.set3DEffect(PlayerKrcView.EFFECT_NONE); break;
        }
    }

    @ReactProp(name = "textSize") public void setTextSize(PlayerKrcView view, float textSize) { view.setTextSize(textSize); }
    @ReactProp(name = "krcMode") public void setKrcMode(PlayerKrcView view, boolean krcMode) { view.setKrcMode(krcMode); }
    @ReactProp(name = "isPlaying") public void setIsPlaying(PlayerKrcView view, boolean playing) { if (playing) view.startRendering(); else view.stopRendering(); }

    @ReactProp(name = "words")
    public void setWords(PlayerKrcView view, ReadableArray wordsArray) {
        // Missing or empty words fall back to timing generated from the current text.
        if (wordsArray == null || wordsArray.size() == 0) {
            view.clearAndRegenerateChars();  // 无 words 时清空并用 text 重新生成逐字效果
            return;
        }
        List<PlayerKrcView.KrcCharInfo> charInfos = new ArrayList<>();
        for (int i = 0; i < wordsArray.size(); i++) {
            ReadableMap wordMap = wordsArray.getMap(i);
            if (wordMap == null) continue;
            // Missing keys default to empty text, start 0 and duration 0. Words without text are
            // dropped, and a word with duration 0 yields characters that never progress.
            String wordText = wordMap.hasKey("text") ? wordMap.getString("text") : "";
            float wordStart = wordMap.hasKey("start") ? (float) wordMap.getDouble("start") : 0f;
            float wordDuration = wordMap.hasKey("duration") ? (float) wordMap.getDouble("duration") : 0f;
            if (wordText == null || wordText.isEmpty()) continue;
            int charCount = wordText.length();
            for (int charIndex = 0; charIndex < charCount; charIndex++) {
                char charValue = wordText.charAt(charIndex);
                // "ab" starting at 1000 with duration 400 gives 'a' from 1000 to 1200 and 'b' from
                // 1200 to 1400.
                float charStart = wordStart + (charIndex * wordDuration / charCount);
                float charEnd = wordStart + ((charIndex + 1) * wordDuration / charCount);
                charInfos.add(new PlayerKrcView.KrcCharInfo(charValue, charStart, charEnd));
            }
        }
        // If every word was skipped, the view keeps its previous data.
        if (charInfos.isEmpty()) return;
        StringBuilder textBuilder = new StringBuilder();
        // The text is rebuilt from the characters so that string and timing match one to one.
        for (PlayerKrcView.KrcCharInfo info : charInfos) textBuilder.append(info.ch);
        view.setKrcData(textBuilder.toString(), charInfos);
    }

    /**
     * A null colour is ignored and the current colour is kept.
     */
    @ReactProp(customType = "Color", name = "playedColor") public void setPlayedColor(PlayerKrcView view, Integer color) { if (color != null) view.setPlayedColor(color); }
    @ReactProp(customType = "Color", name = "currentColor") public void setCurrentColor(PlayerKrcView view, Integer color) { if (color != null) view.setCurrentColor(color); }
    @ReactProp(customType = "Color", name = "unplayedColor") public void setUnplayedColor(PlayerKrcView view, Integer color) { if (color != null) view.setUnplayedColor(color); }
}
