// Stand-in for React Native's NativeModule (the host is not part of this project; see README).
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JavaScript finds the module under. */
    String getName();
}
