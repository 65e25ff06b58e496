// Stand-in for React Native's ReactPackage (the host is not part of this project; see README).
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);

    /** Looks one module up by name; packages that build all their modules at once return null. */
    default NativeModule getModule(String name, ReactApplicationContext reactContext) {
        return null;
    }
}
