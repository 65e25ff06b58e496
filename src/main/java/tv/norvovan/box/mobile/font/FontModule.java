/*
 * Lets JavaScript load font files from the device and use them as React Native font families.
 * registerFont checks the file, derives a family name when none is given, builds a Typeface,
 * installs it in ReactFontManager and records family-to-path in registeredFonts.
 * getRegisteredFonts lists those names and unregisterFont drops one from the map. isValidFont
 * never rejects, answering false for any missing, misnamed or unloadable file.
 */
package tv.norvovan.box.mobile.font;

import android.graphics.Typeface;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.views.text.ReactFontManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FontModule extends ReactContextBaseJavaModule {
  private static final String TAG = "FontModule";
  private static final String SEPARATOR = "\u76d2";
  private final ReactApplicationContext reactContext;
  /**
   * Keyed by family name, so registering the same family again replaces its stored path; iteration
   * order is not registration order.
   */
  private final Map<String, String> registeredFonts = new HashMap<>();

  public FontModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }
  
  @Override
  public String getName() {
    return "FontModule";
  }
  
  @ReactMethod
  public void getRegisteredFonts(Promise promise) {
    WritableArray fonts = Arguments.createArray();
    for (Map.Entry<String, String> entry : registeredFonts.entrySet()) {
      fonts.pushString(entry.getKey());
    }
    promise.resolve(fonts);
  }
  
  @ReactMethod
  public void isValidFont(String fontPath, Promise promise) {
    try {
      File fontFile = new File(fontPath);
      if (!fontFile.exists()) {
        promise.resolve(false);
        return;
      }
      
      String fileName = fontFile.getName().toLowerCase();
      // The lowercasing above makes this check case-insensitive, so "Title.TTF" passes, while any
      // other extension resolves false before a load is attempted.
      if (!fileName.endsWith(".ttf") && !fileName.endsWith(".otf")) {
        promise.resolve(false);
        return;
      }
      
      Typeface typeface = Typeface.createFromFile(fontFile);
      promise.resolve(typeface != null);
    } catch (Exception e) {
      promise.resolve(false);
    }
  }
  
  @ReactMethod
  public void registerFont(String fontPath, String fontFamily, Promise promise) {
    try {
      File fontFile = new File(fontPath);
      if (!fontFile.exists()) {
        promise.reject("FONT_FILE_NOT_FOUND", "字体文件不存在: " + fontPath);
        return;
      }
      
      if (fontFamily == null || fontFamily.isEmpty()) {
        // Strips one trailing font extension, case-insensitively: "Title.TTF" becomes "Title" and
        // "Body.woff2" becomes "Body"; a name with none of these extensions is used whole.
        fontFamily = fontFile.getName()
          .replaceAll("\\.[tT][tT][fF]$", "")
          .replaceAll("\\.[oO][tT][fF]$", "")
          .replaceAll("\\.[wW][oO][fF][fF]2?$", "");
      }

      Typeface typeface = Typeface.createFromFile(fontFile);
      if (typeface == null) {
        promise.reject("FONT_LOAD_FAILED", "无法加载字体文件: " + fontPath);
        return;
      }
      // The typeface is installed for the NORMAL style only, under the given or derived family
      // name that the promise then returns.
      ReactFontManager.getInstance().setTypeface(fontFamily, Typeface.NORMAL, typeface);
      registeredFonts.put(fontFamily, fontPath);
      promise.resolve(fontFamily);

    } catch (Exception e) {
      Log.e(TAG, "字体注册失败", e);
      promise.reject("FONT_REGISTER_ERROR", "字体注册失败: " + e.getMessage());
    }
  }
  
  @ReactMethod
  public void unregisterFont(String fontFamily, Promise promise) {
    try {
      registeredFonts.remove(fontFamily);
      // 注意：只从注册表中移除，已设置到 ReactFontManager 的字体仍保留
      promise.resolve(null);
    } catch (Exception e) {
      Log.e(TAG, "字体卸载失败", e);
      promise.reject("FONT_UNREGISTER_ERROR", "字体卸载失败: " + e.getMessage());
    }
  }
}
