// Stand-in for React Native's array of Java values (the host's arrays in both directions).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> mBacking = new ArrayList<>();

    public void add(Object value) {
        mBacking.add(value);
    }

    public List<Object> items() {
        return mBacking;
    }

    @Override public int size() { return mBacking.size(); }
    @Override public double getDouble(int index) { return ((Number) mBacking.get(index)).doubleValue(); }
    @Override public int getInt(int index) { return ((Number) mBacking.get(index)).intValue(); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) mBacking.get(index); }

    @Override public void pushDouble(double value) { mBacking.add(value); }
    @Override public void pushString(String value) { mBacking.add(value); }
    @Override public void pushMap(ReadableMap map) { mBacking.add(map); }
}
