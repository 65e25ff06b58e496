/*
 * Registers CryptoModule with React Native. createNativeModules builds one instance per
 * application context, no view managers are supplied, and getModule falls back to the ReactPackage
 * interface's default lookup.
 */
package tv.norvovan.box.mobile.crypto;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;


public class CryptoPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new CryptoModule(reactContext));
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
