// Stand-in for react-native-navigation's NavigationActivity: creating the activity creates the
// React context from the application's host, as react-native-navigation does.
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;

public class NavigationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
                .createReactContext();
    }
}
