package tv.norvovan.box.mobile.cache;

import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports and clears the app's cache folders: the internal one and, where the system has it, the
 * external one. Nothing outside them is touched.
 */
public class CacheModule extends ReactContextBaseJavaModule {

    public CacheModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CacheModule";
    }

    /** Resolves the bytes in the cache folders, as a number (a long can't cross the bridge). */
    @ReactMethod
    public void getAppCacheSize(Promise promise) {
        long size = 0L;
        for (File dir : cacheDirs()) {
            size += Utils.getDirSize(dir);
        }
        promise.resolve((double) size);
    }

    /** Clears the cache folders off the main thread and resolves null when done. */
    @ReactMethod
    public void clearAppCache(Promise promise) {
        new CacheClearAsyncTask(this, promise).execute();
    }

    public void clearCache() {
        for (File dir : cacheDirs()) {
            Utils.clearCacheFolder(dir, System.currentTimeMillis());
        }
    }

    private List<File> cacheDirs() {
        List<File> dirs = new ArrayList<>();
        dirs.add(getReactApplicationContext().getCacheDir());
        if (Utils.isMethodsCompat(Build.VERSION_CODES.FROYO)) {
            dirs.add(Utils.getExternalCacheDir(getReactApplicationContext()));
        }
        return dirs;
    }
}
