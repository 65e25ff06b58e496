// Stand-in for the PackageList that React Native's autolinking generates; this build links no
// third-party package, so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // Always empty, unlike React Native's, which always includes MainReactPackage.
        return new ArrayList<>();
    }
}
