package tv.norvovan.box.mobile.cast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * DLNA casting: finds renderers, casts media to one through a relay, stops.
 */
public class DlnaCastModule extends ReactContextBaseJavaModule {

    public DlnaCastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DlnaCastModule";
    }

    public static void stopCastFromNotification() {
    }

    public static void releaseRelayFromService() {
    }
}
