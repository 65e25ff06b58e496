// Stand-in for React Native's WritableArray: an array going to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {




    void pushDouble(double value);

    void pushString(String value);


    void pushMap(ReadableMap map);
}
