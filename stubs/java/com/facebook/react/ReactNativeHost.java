// Stand-in for React Native's ReactNativeHost: holds the app's packages and the one
// ReactInstanceManager that builds the React context from them.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            // getJSMainModuleName, getUseDeveloperSupport and the flags are never read here, while
            // React Native builds its manager from them.
            mReactInstanceManager = new ReactInstanceManager(this);
        }
        return mReactInstanceManager;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    protected boolean isNewArchEnabled() {
        return false;
    }

    protected Boolean isHermesEnabled() {
        return true;
    }

    List<ReactPackage> packages() {
        return getPackages();
    }
}
