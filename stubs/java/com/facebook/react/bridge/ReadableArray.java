// Stand-in for React Native's ReadableArray: an array from JavaScript.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();



    double getDouble(int index);

    int getInt(int index);



    ReadableMap getMap(int index);
}
