/*
 * Drives the app's TorchModule and SecurityGuard modules through the host Console under
 * Robolectric. start() launches MainActivity before each test, and each test then calls module
 * methods by name and checks the value each call resolves with. The torch test shows that the
 * torch works only after the console's device command adds a back camera with a flash. The
 * security test puts in an unknown signing certificate and checks the SHA-256 the module reports
 * for it.
 */
package tv.norvovan.box.mobile.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

import host.Console;

@RunWith(RobolectricTestRunner.class)
public class TorchAndSecurityTest {
    private Console console;

    @Before
    public void start() {
        console = new Console();
        console.start();
    }

    /**
     * Gives the value stored under the resolve key. After a rejection or a timeout that key is
     * absent, so get throws JSONException and the test fails.
     */
    private Object resolve(String call, Object... args) throws Exception {
        return console.call(call, new JSONArray(args)).get("resolve");
    }

    @Test
    public void torchNeedsABackCameraWithAFlash() throws Exception {
        // With no camera, all three report false, and setTorchMode resolves false rather than
        // rejecting.
        assertEquals(false, resolve("TorchModule.isAvailable"));
        assertEquals(false, resolve("TorchModule.setTorchMode", true));
        assertEquals(false, resolve("TorchModule.isOn"));

        // Adds camera "0", facing back and with a flash. From here the same calls succeed, and
        // isOn follows the last setTorchMode.
        console.handle(new JSONObject("{\"device\":{\"flash\":true}}"));
        assertEquals(true, resolve("TorchModule.isAvailable"));
        assertEquals(true, resolve("TorchModule.setTorchMode", true));
        assertEquals(true, resolve("TorchModule.isOn"));
        assertEquals(true, resolve("TorchModule.setTorchMode", false));
        assertEquals(false, resolve("TorchModule.isOn"));
    }

    @Test
    public void checksReportASignatureThatIsNotTheReleaseOne() throws Exception {
        // Under a plain Robolectric run, the signature check fails, the native debug flag is off
        // and no signature hex is reported.
        JSONObject report = (JSONObject) resolve("SecurityGuard.runChecks");
        assertEquals(false, report.get("signatureOk"));
        assertEquals(false, report.get("nativeDebug"));
        assertEquals("", resolve("SecurityGuard.getApkSignature"));

        // a signing certificate other than the release one
        byte[] cert = {1, 2, 3, 4};
        // Changes the PackageInfo that the package manager keeps, so later lookups by the app see
        // the four-byte certificate.
        PackageInfo info = shadowOf(console.activity().getPackageManager())
                .getInternalMutablePackageInfo(console.activity().getPackageName());
        info.signatures = new Signature[] {new Signature(cert)};
        StringBuilder hex = new StringBuilder();
        // The expected value is the lowercase hex of SHA-256 over the raw certificate bytes, 64
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), resolve("SecurityGuard.getApkSignature"));
        // Calling verifyApkSignature directly, outside the console, also rejects this certificate.
        assertEquals(false, SecurityGuard.verifyApkSignature(console.activity()));
    }
}
