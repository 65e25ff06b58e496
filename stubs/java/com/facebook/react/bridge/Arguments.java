// Stand-in for React Native's Arguments: makes the maps and arrays that go to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // Java-only maps and arrays, not native ones.
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
