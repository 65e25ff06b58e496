// Stand-in for React Native's ReactInstanceManager and its bridge. It builds the React context
// from the host's packages once, and carries JavaScript's calls to the modules as React Native
// does: @ReactMethod methods run on the one "native modules" thread, synchronous ones return their
// value, arguments convert from JSON values and anything else is refused.
package com.facebook.react;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class ReactInstanceManager {
    private final ReactNativeHost mHost;
    private ReactApplicationContext mContext;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private final ExecutorService mNativeModulesThread =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "mqt_native_modules"));

    ReactInstanceManager(ReactNativeHost host) {
        mHost = host;
    }

    /** Builds the React context on the first call; each package is asked for its parts once. */
    public synchronized ReactApplicationContext createReactContext() {
        if (mContext == null) {
            // Built at once from the packages alone; React Native creates the context in the
            // background while it loads the JavaScript bundle.
            mContext = new ReactApplicationContext(mHost.getApplication());
            for (ReactPackage pkg : mHost.packages()) {
                for (NativeModule module : pkg.createNativeModules(mContext)) {
                    mModules.put(module.getName(), module);
                }
                for (ViewManager manager : pkg.createViewManagers(mContext)) {
                    mViewManagers.put(manager.getName(), manager);
                }
            }
        }
        return mContext;
    }

    public ReactApplicationContext getCurrentReactContext() {
        return mContext;
    }

    public Map<String, NativeModule> getNativeModules() {
        return mModules;
    }

    public ViewManager getViewManager(String name) {
        return mViewManagers.get(name);
    }

    /**
     * Calls module.method with JSON arguments. The outcome reaches {@code done} once, as
     * ("resolve" | "reject" | "return" | "error", JSON value).
     */
    public void call(String moduleName, String methodName, JSONArray args, BiConsumer<String, Object> done) {
        NativeModule module = mModules.get(moduleName);
        Method method = null;
        if (module != null) {
            for (Method m : module.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class)) {
                    method = m;
                }
            }
        }
        if (method == null) {
            done.accept("error", "no method " + moduleName + "." + methodName);
            return;
        }
        boolean sync = method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod();
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        Promise promise = null;
        try {
            int jsCount = types.length;
            if (jsCount > 0 && types[jsCount - 1] == Promise.class) {
                jsCount--;
                promise = new SettleOnce(done);
                values[jsCount] = promise;
            }
            if (args.length() != jsCount) {
                throw new IllegalArgumentException(methodName + " takes " + jsCount + " arguments, got " + args.length());
            }
            for (int i = 0; i < jsCount; i++) {
                values[i] = fromJs(types[i], args.isNull(i) ? null : args.get(i));
            }
        } catch (RuntimeException | JSONException e) {
            done.accept("error", e.getMessage());
            return;
        }
        final Method target = method;
        final Promise settle = promise;
        mNativeModulesThread.execute(() -> {
            try {
                Object result = target.invoke(module, values);
                if (sync || settle == null) {
                    // a method without a promise gives JavaScript nothing back but its return
                    done.accept("return", toJson(result));
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (settle != null) {
                    // React Native does not reject a promise when its method throws; the exception
                    // goes to the app's native-module exception handler instead.
                    settle.reject("E_UNHANDLED", String.valueOf(cause), cause);
                } else {
                    // React Native also hands this exception to its native-module exception
                    // handler rather than returning it to JavaScript.
                    done.accept("error", String.valueOf(cause));
                }
            } catch (Exception e) {
                done.accept("error", String.valueOf(e));
            }
        });
    }

    /** Converts one JSON argument to a parameter type, as React Native's bridge does. */
    public static Object fromJs(Class<?> type, Object json) {
        // Callback and Dynamic parameters, which React Native's bridge accepts, are refused here.
        if (json == null && !type.isPrimitive()) return null;
        if (type == String.class && json instanceof String) return json;
        if ((type == boolean.class || type == Boolean.class) && json instanceof Boolean) return json;
        if (json instanceof Number) {
            Number n = (Number) json;
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == int.class || type == Integer.class) return (int) n.doubleValue();
        }
        if (type == ReadableMap.class && json instanceof JSONObject) return toJava(json);
        if (type == ReadableArray.class && json instanceof JSONArray) return toJava(json);
        throw new IllegalArgumentException("cannot convert " + json + " to " + type.getSimpleName());
    }

    /** JSON (objects, arrays, numbers as doubles) to React Native's Java values. */
    public static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, toJava(o.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            JavaOnlyArray array = new JavaOnlyArray();
            for (int i = 0; i < a.length(); i++) array.add(toJava(a.opt(i)));
            return array;
        }
        if (json instanceof Number) return ((Number) json).doubleValue();
        return json == JSONObject.NULL ? null : json;
    }

    /** A value going to JavaScript; what React Native can't send throws, as it does there. */
    public static Object toJson(Object value) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Boolean || value instanceof Integer || value instanceof String) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        try {
            if (value instanceof JavaOnlyMap) {
                JSONObject o = new JSONObject();
                for (Map.Entry<String, Object> e : ((JavaOnlyMap) value).entries()) {
                    o.put(e.getKey(), toJson(e.getValue()));
                }
                return o;
            }
            if (value instanceof JavaOnlyArray) {
                JSONArray a = new JSONArray();
                for (Object item : ((JavaOnlyArray) value).items()) a.put(toJson(item));
                return a;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        throw new RuntimeException("Cannot convert argument of type " + value.getClass());
    }

    /** A promise that settles once; later calls do nothing, as in React Native. */
    private static class SettleOnce implements Promise {
        private BiConsumer<String, Object> mDone;

        SettleOnce(BiConsumer<String, Object> done) {
            mDone = done;
        }

        private synchronized void settle(String kind, Object json) {
            if (mDone != null) {
                BiConsumer<String, Object> done = mDone;
                mDone = null;
                done.accept(kind, json);
            }
        }

        @Override public void resolve(Object value) {
            Object json = toJson(value);
            settle("resolve", json);
        }

        @Override public void reject(String code, String message) {
            reject(code, message, (Throwable) null);
        }

        @Override public void reject(String code, Throwable throwable) {
            reject(code, throwable == null ? null : throwable.getMessage(), throwable);
        }

        @Override public void reject(Throwable throwable) {
            reject("EUNSPECIFIED", throwable);
        }

        @Override public void reject(String message) {
            reject("EUNSPECIFIED", message, (Throwable) null);
        }

        @Override public void reject(String code, String message, WritableMap userInfo) {
            reject(code, message, (Throwable) null);
        }

        @Override public void reject(String code, Throwable throwable, WritableMap userInfo) {
            reject(code, throwable);
        }

        @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            reject(code, message, throwable);
        }

        @Override public void reject(Throwable throwable, WritableMap userInfo) {
            reject(throwable);
        }

        @Override public void reject(String message, WritableMap userInfo) {
            reject(message);
        }

        @Override public void reject(String code, String message, Throwable throwable) {
            // Only code and message reach JavaScript here; React Native's promise also sends
            // userInfo and the native stack.
            JSONObject error = new JSONObject();
            try {
                error.put("code", code);
                error.put("message", message == null ? JSONObject.NULL : message);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            settle("reject", error);
        }
    }
}
