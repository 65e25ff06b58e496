/*
 * Registers SecurityModule with React Native. Each createNativeModules call builds one new module
 * bound to the given context, and the package adds no view managers.
 */
package tv.norvovan.box.mobile.security;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SecurityPackage：向 React Native 注册 SecurityModule。
 */
public class SecurityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SecurityModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means this package registers no UI components.
        return Collections.emptyList();
    }
}
