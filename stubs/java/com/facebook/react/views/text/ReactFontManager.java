// Stand-in for React Native's ReactFontManager: keeps the app's custom typefaces by family.
package com.facebook.react.views.text;

import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class ReactFontManager {
    private static final ReactFontManager INSTANCE = new ReactFontManager();
    private final Map<String, SparseArray<Typeface>> mFamilies = new HashMap<>();

    public static ReactFontManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setTypeface(String fontFamilyName, int style, Typeface typeface) {
        if (typeface == null) return;
        SparseArray<Typeface> styles = mFamilies.get(fontFamilyName);
        if (styles == null) mFamilies.put(fontFamilyName, styles = new SparseArray<>());
        styles.put(style, typeface);
    }

    /** The typeface that text views of this family and style get, or null. */
    public synchronized Typeface getTypeface(String fontFamilyName, int style) {
        // Only typefaces passed to setTypeface are found here, whereas React Native can also load
        // a family from the app's font assets.
        SparseArray<Typeface> styles = mFamilies.get(fontFamilyName);
        return styles == null ? null : styles.get(style);
    }
}
