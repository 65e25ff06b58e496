// Stand-in for React Native's map of Java values (the host's maps in both directions).
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mBacking = new LinkedHashMap<>();

    public void put(String key, Object value) {
        mBacking.put(key, value);
    }

    public Set<Map.Entry<String, Object>> entries() {
        return mBacking.entrySet();
    }

    private Object value(String name) {
        // A missing key throws NoSuchKeyException here, as React Native's native maps do; React
        // Native's own JavaOnlyMap returns null instead, so its getBoolean, getDouble and getInt
        // fail with a NullPointerException when unboxing.
        if (!mBacking.containsKey(name)) throw new NoSuchKeyException(name);
        return mBacking.get(name);
    }

    @Override public boolean hasKey(String name) { return mBacking.containsKey(name); }
    @Override public boolean getBoolean(String name) { return (Boolean) value(name); }
    @Override public double getDouble(String name) { return ((Number) value(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) value(name)).intValue(); }
    @Override public String getString(String name) { return (String) mBacking.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) mBacking.get(name); }

    @Override public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = mBacking.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override public void putBoolean(String key, boolean value) { mBacking.put(key, value); }
    @Override public void putDouble(String key, double value) { mBacking.put(key, value); }
    @Override public void putInt(String key, int value) { mBacking.put(key, value); }
    @Override public void putString(String key, String value) { mBacking.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { mBacking.put(key, value); }

    /** Thrown for a key the map lacks, as React Native's maps do. */
    public static class NoSuchKeyException extends RuntimeException {
        NoSuchKeyException(String key) {
            super(key);
        }
    }
}
