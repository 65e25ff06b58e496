/*
 * Connects the NativeLyricCanvas component in JavaScript to NativeLyricCanvas views. React Native
 * creates one view per component and calls the @ReactProp setters whenever a prop changes. Each
 * setter forwards its value to the view and skips values that would leave the view without a
 * setting. When the component unmounts, onDropViewInstance destroys the view.
 */
package tv.norvovan.box.mobile.lyric;

import android.graphics.Typeface;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;

public class NativeLyricCanvasManager extends SimpleViewManager<NativeLyricCanvas> {
    /**
     * getName returns this, and JavaScript must request the component under the same name.
     */
    public static final String REACT_CLASS = "NativeLyricCanvas";
    @Override public String getName() { return REACT_CLASS; }
    @Override public NativeLyricCanvas createViewInstance(ThemedReactContext reactContext) { return new NativeLyricCanvas(reactContext); }

    /**
     * { currentLine, nextLine, translation, roma, progress (0..1) }; missing lines are empty.
     */
    @ReactProp(name = "lyric")
    public void setLyric(NativeLyricCanvas view, ReadableMap lyric) {
        // A null map, as when the prop is removed, clears all four lines and sets progress to 0.
        if (lyric == null) { view.updateLyric(null, null, null, null, 0f); return; }
        view.updateLyric(text(lyric, "currentLine"), text(lyric, "nextLine"), text(lyric, "translation"),
                text(lyric, "roma"), lyric.hasKey("progress") ? (float) lyric.getDouble("progress") : 0f);
    }

    /**
     * Absent keys give null rather than an empty string.
     */
    private static String text(ReadableMap map, String key) { return map.hasKey(key) ? map.getString(key) : null; }

    /**
     * When a prop is removed, React Native calls its setter with the defaultFloat, so textSize
     * falls back to 48, translationSize to 32 and romaSize to 28.
     */
    @ReactProp(name = "textSize", defaultFloat = 48f) public void setTextSize(NativeLyricCanvas view, float size) { view.setTextSize(size); }
    @ReactProp(name = "translationSize", defaultFloat = 32f) public void setTranslationSize(NativeLyricCanvas view, float size) { view.setTranslationSize(size); }
    @ReactProp(name = "romaSize", defaultFloat = 28f) public void setRomaSize(NativeLyricCanvas view, float size) { view.setRomaSize(size); }
    /**
     * Without a defaultBoolean, a removed prop arrives as false and turns the flag off.
     */
    @ReactProp(name = "showTranslation") public void setShowTranslation(NativeLyricCanvas view, boolean show) { view.setShowTranslation(show); }
    @ReactProp(name = "showRoma") public void setShowRoma(NativeLyricCanvas view, boolean show) { view.setShowRoma(show); }
    @ReactProp(name = "fontPath") public void setFontPath(NativeLyricCanvas view, String fontPath) {
        // A null or empty path leaves the current typeface in place, so removing the prop does not
        // bring back the default font.
        if (fontPath != null && !fontPath.isEmpty()) {
            // If the font cannot be loaded, the previous typeface stays.
            try { view.setTypeface(Typeface.createFromFile(new File(fontPath))); } catch (Exception ignored) {}
        }
    }

    /**
     * A null colour leaves the current colour unchanged.
     */
    @ReactProp(customType = "Color", name = "playedColor") public void setPlayedColor(NativeLyricCanvas view, Integer color) { if (color != null) view.setPlayedColor(color); }
    /**
     * The Color custom type turns a JavaScript colour into an ARGB int; the boxed Integer lets a
     * removed prop arrive as null.
     */
    @ReactProp(customType = "Color", name = "unplayedColor") public void setUnplayedColor(NativeLyricCanvas view, Integer color) { if (color != null) view.setUnplayedColor(color); }
    @ReactProp(customType = "Color", name = "translationColor") public void setTranslationColor(NativeLyricCanvas view, Integer color) { if (color != null) view.setTranslationColor(color); }
    @ReactProp(customType = "Color", name = "romaColor") public void setRomaColor(NativeLyricCanvas view, Integer color) { if (color != null) view.setRomaColor(color); }

    @Override
    public void onDropViewInstance(NativeLyricCanvas view) {
        // The base class's cleanup runs before destroy, which runs once for each view that React
        // Native drops.
        super.onDropViewInstance(view);
        view.destroy();
    }
}
