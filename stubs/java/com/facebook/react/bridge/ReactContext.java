// Stand-in for React Native's ReactContext: the app's context as the modules see it, with the
// JavaScript modules that events go to.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
    /**
     * Until setEventListener runs, emitted events are dropped here, whereas React Native hands
     * them to the JavaScript runtime.
     */
    private static volatile BiConsumer<String, Object> sEventListener = (name, data) -> { };

    public ReactContext(Context base) {
        super(base);
    }

    /** The host's side of JavaScript: receives each event as (name, JSON value). */
    public static void setEventListener(BiConsumer<String, Object> listener) {
        sEventListener = listener;
    }

    /** Only the event emitter is a JavaScript module here. */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("no JS module " + jsInterface.getName());
        }
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        sEventListener.accept((String) args[0], ReactInstanceManager.toJson(args[1]));
                    }
                    return null;
                });
    }
}
