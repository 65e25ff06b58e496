/*
 * Registers one DlnaCastModule built on the given React context and no view managers, so the React
 * Native host can expose casting controls to JavaScript.
 */
package tv.norvovan.box.mobile.cast;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;


public class DlnaCastPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new DlnaCastModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Defers to the interface's default lookup and adds no behaviour of its own.
    return ReactPackage.super.getModule(name, reactContext);
  }
}
