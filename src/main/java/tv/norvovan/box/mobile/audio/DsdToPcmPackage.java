/*
 * Registers one native module, DsdToPcmModule built with the app's React context, with React
 * Native, and supplies no view managers.
 */
package tv.norvovan.box.mobile.audio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DsdToPcmPackage —— 将 DsdToPcmModule 注册进 React Native
 */
public class DsdToPcmPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new DsdToPcmModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package provides no UI components, so an empty immutable list is returned.
        return Collections.emptyList();
    }
}
