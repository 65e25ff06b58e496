// Stand-in for React Native's ViewManager: creates a view type and sets its props through the
// @ReactProp setters, converting each JavaScript value as React Native does.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }

    /** Called when React removes the view. */
    public void onDropViewInstance(T view) {
    }

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Sets each prop through its setter; a null value gives the setter's default. */
    public void updateProperties(T view, JSONObject props) throws Exception {
        for (Method setter : getClass().getMethods()) {
            ReactProp prop = setter.getAnnotation(ReactProp.class);
            if (prop == null || !props.has(prop.name())) continue;
            Class<?> type = setter.getParameterTypes()[1];
            Object json = props.isNull(prop.name()) ? null : props.get(prop.name());
            Object value;
            if (json == null && type.isPrimitive()) {
                // A null boolean or double prop always becomes false or 0.0 here, because this
                // ReactProp has no defaultBoolean or defaultDouble as React Native's does.
                value = type == boolean.class ? (Object) false
                        : type == int.class ? (Object) prop.defaultInt()
                        : type == double.class ? (Object) 0.0 : prop.defaultFloat();
            } else if ("Color".equals(prop.customType()) && json instanceof Number) {
                value = (int) ((Number) json).longValue();
            } else {
                value = ReactInstanceManager.fromJs(type, json);
            }
            setter.invoke(this, view, value);
        }
    }
}
