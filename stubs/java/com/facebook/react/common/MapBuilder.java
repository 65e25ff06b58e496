// Stand-in for React Native's MapBuilder: builds the constant maps that view managers export.
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static class Builder<K, V> {
        private final Map<K, V> mMap = new HashMap<>();

        public Map<K, V> build() {
            // This map is always empty, because this Builder has no put, unlike React Native's.
            return mMap;
        }
    }
}
