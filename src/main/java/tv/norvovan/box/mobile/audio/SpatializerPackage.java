/*
 * Registers one native module, a SpatializerModule built on the given React context, and no view
 * managers, so the React Native host can expose it to JavaScript.
 */
package tv.norvovan.box.mobile.audio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public class SpatializerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new mutable list holding exactly one fresh module instance.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SpatializerModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) { return ReactPackage.super.getModule(name, reactContext); }

}
