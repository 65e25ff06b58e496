/*
 * Registers DspNativeModule with React Native: each call to createNativeModules returns a new
 * module instance built with the given context, and no view managers are provided.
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
 * 原生 DSP 模块包
 */
public class DspNativePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new module is built on every call, so it is not shared across separate React contexts.
        modules.add(new DspNativeModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The module has no UI, so no view managers are registered.
        return Collections.emptyList();
    }
}
