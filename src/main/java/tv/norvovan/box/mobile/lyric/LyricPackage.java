/*
 * Gives React Native one DesktopLyricModule and the two lyric view managers, all created fresh on
 * each call with the context passed in.
 */
package tv.norvovan.box.mobile.lyric;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the lyric views (PlayerKrcView, NativeLyricCanvas) and the desktop lyric module.
 */
public class LyricPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so callers can read its entries but not add or
        // remove any.
        return Arrays.asList(new DesktopLyricModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(new PlayerKrcViewManager(), new NativeLyricCanvasManager());
    }
}
