/*
 * Exercises CryptoModule through Console: AES in CBC and ECB modes with a fixed key and IV, RSA
 * with keys the module generates, SHA-1 hex digests, and the null result for a wrong or malformed
 * key. Asynchronous methods answer under resolve and the Sync variants under return. Every call
 * goes through the call helper, which prefixes the module name and turns the arguments into a JSON
 * array in order.
 */
package tv.norvovan.box.mobile.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Console;

@RunWith(RobolectricTestRunner.class)
public class CryptoModuleTest {
    /**
     * Sixteen ASCII bytes, so a 128-bit AES key, sent Base64-encoded without line wrapping.
     */
    private static final String KEY = Base64.encodeToString("0123456789abcdef".getBytes(), Base64.NO_WRAP);
    /**
     * The IV is also 16 bytes, one AES block.
     */
    private static final String IV = Base64.encodeToString("fedcba9876543210".getBytes(), Base64.NO_WRAP);
    private Console console;

    @Before
    public void start() {
        console = new Console();
        console.start();
    }

    private JSONObject call(String method, Object... args) throws Exception {
        return console.call("CryptoModule." + method, new JSONArray(args));
    }

    @Test
    public void aesRoundTripsInCbcAndEcb() throws Exception {
        String cipher = call("aesEncrypt", "hello AES", KEY, "AES/CBC/PKCS7Padding", IV).getString("resolve");
        // the same as openssl enc -aes-128-cbc with that key and IV
        assertEquals("2eKvS5FQ3pGuXTR4p6zkiQ==", cipher);
        // Decrypting with the same key, model and IV must give back the plain text.
        assertEquals("hello AES", call("aesDecrypt", cipher, KEY, "AES/CBC/PKCS7Padding", IV).get("resolve"));

        // ECB takes no IV, so an empty string is passed; the Chinese text checks that non-ASCII
        // text round-trips.
        String ecb = call("aesEncryptSync", "你好", KEY, "AES/ECB/PKCS7Padding", "").getString("return");
        assertEquals("你好", call("aesDecryptSync", ecb, KEY, "AES/ECB/PKCS7Padding", "").get("return"));
    }

    @Test
    public void rsaRoundTripsWithGeneratedKeys() throws Exception {
        JSONObject keys = call("generateRsaKey").getJSONObject("resolve");
        // The same key pair is checked with both PKCS#1 v1.5 and OAEP padding, encrypting with the
        // async call and decrypting with the Sync one.
        for (String model : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA1AndMGF1Padding"}) {
            String cipher = call("rsaEncrypt", "密文 text", keys.getString("publicKey"), model).getString("resolve");
            assertEquals("密文 text", call("rsaDecryptSync", cipher, keys.getString("privateKey"), model).get("return"));
        }
        // A second generateRsaKey must give a different public key.
        assertNotEquals(keys.getString("publicKey"), call("generateRsaKey").getJSONObject("resolve").getString("publicKey"));
    }

    @Test
    public void sha1IsHex() throws Exception {
        // The SHA-1 digest of "abc" must come back as lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", call("sha1", "abc").get("resolve"));
    }

    @Test
    public void wrongKeyGivesNull() throws Exception {
        String cipher = call("aesEncrypt", "secret", KEY, "AES/ECB/PKCS7Padding", "").getString("resolve");
        String otherKey = Base64.encodeToString("xxxxxxxxxxxxxxxx".getBytes(), Base64.NO_WRAP);
        // Decrypting with a different 16-byte key resolves null rather than rejecting.
        assertTrue(call("aesDecrypt", cipher, otherKey, "AES/ECB/PKCS7Padding", "").isNull("resolve"));
        JSONObject other = call("generateRsaKey").getJSONObject("resolve");
        // rsa is encrypted under a third freshly generated key, so the private key of other cannot
        // decrypt it.
        String rsa = call("rsaEncrypt", "secret", call("generateRsaKey").getJSONObject("resolve").getString("publicKey"),
                "RSA/ECB/PKCS1Padding").getString("resolve");
        assertTrue(call("rsaDecrypt", rsa, other.getString("privateKey"), "RSA/ECB/PKCS1Padding").isNull("resolve"));
        // A public key that cannot be parsed also resolves null.
        assertTrue(call("rsaEncrypt", "secret", "not a key", "RSA/ECB/PKCS1Padding").isNull("resolve"));
    }
}
