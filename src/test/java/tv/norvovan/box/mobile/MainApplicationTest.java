/*
 * Boots the whole app inside Robolectric through Console and checks the state that start leaves
 * behind. It checks the exact set of native modules the React instance registers, that each is
 * stored under its own getName, that a bridge call reaches a module and resolves, and that an
 * alert dialog is showing.
 */
package tv.norvovan.box.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.facebook.react.bridge.NativeModule;
import com.reactnativenavigation.NavigationApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import host.Console;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startRegistersEveryModuleAndRefusesTheSignature() throws Exception {
        Console console = new Console();
        console.start();

        Map<String, NativeModule> modules = ((NavigationApplication) console.activity().getApplication())
                .getReactNativeHost().getReactInstanceManager().getNativeModules();
        // The set must match exactly, so adding, renaming or dropping a native module means
        // updating this list.
        assertEquals(new TreeSet<>(Arrays.asList("AudioEffectModule", "CacheModule", "CryptoModule",
                "DesktopLyricModule",
                "DlnaCastModule", "DownloadModule", "DsdToPcmModule", "DspNativeModule", "FontModule",
                "HiResAudioModule", "LanFtpModule", "LanMusicModule", "LockScreenPosterModule",
                "SecurityGuard", "SpatializerModule", "TorchModule")), new TreeSet<>(modules.keySet()));
        for (Map.Entry<String, NativeModule> e : modules.entrySet()) {
            // Each module is stored under the name its getName returns.
            assertEquals(e.getKey(), e.getValue().getName());
        }
        // A call names its target as "Module.method", and the reply carries the result under
        // resolve; the torch reports off here.
        assertEquals(false, console.call("TorchModule.isOn", new JSONArray()).get("resolve"));

        // start also leaves the latest alert dialog open with this title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("安全校验失败", ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle().toString());
    }
}
