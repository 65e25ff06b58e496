/*
 * Registers LockScreenPosterModule with React Native as the only native module of this package and
 * provides no view managers.
 */
package tv.norvovan.box.mobile.lockscreen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/**
 * React Native 包装类
 */
public class LockScreenPosterPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is created each time React Native asks for the package's modules.
        return Arrays.asList(new LockScreenPosterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Defers to the interface's default lookup without adding any module-specific behaviour.
        return ReactPackage.super.getModule(name, reactContext);
    }
}
