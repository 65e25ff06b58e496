/*
 * Registers FontModule with React Native by returning a one-element module list for the given
 * context; it supplies no view managers, and getModule defers to the ReactPackage default.
 */
package tv.norvovan.box.mobile.font;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public class FontPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates a new FontModule, so its registered-font map starts empty for every
        // React context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new FontModule(reactContext));
        return modules;
    }
    
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
    
    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        return ReactPackage.super.getModule(name, reactContext);
    }
}
