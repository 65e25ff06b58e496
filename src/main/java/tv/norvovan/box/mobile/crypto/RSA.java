/*
 * Wraps the JCA RSA primitives: getKeyPair makes a fresh 2048-bit pair, and the two string methods
 * rebuild a public or private key from its Base64 encoding on every call. Each string method then
 * runs one cipher pass with the given transformation and converts between UTF-8 text and Base64.
 * Both catch every exception and return null.
 */
package tv.norvovan.box.mobile.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA for CryptoModule. Public keys are X.509 and private keys PKCS#8, both Base64; model is the
 * cipher transformation; ciphertext is Base64 and plain text UTF-8. A failure gives null.
 */
public class RSA {

    public static KeyPair getKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Every Android and Java platform provides RSA.
            throw new IllegalStateException(e);
        }
    }

    public static String encryptRSAToString(String data, String publicKey, String model) {
        try {
            Cipher cipher = Cipher.getInstance(model);
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // A 2048-bit key gives 256-byte blocks, and under PKCS#1 v1.5 padding that leaves at
            // most 245 bytes of UTF-8 input. Longer text makes doFinal throw, so the result is
            // null.
            return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptRSAToString(String data, String privateKey, String model) {
        try {
            Cipher cipher = Cipher.getInstance(model);
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
            // For a key from getKeyPair, the decoded ciphertext must be exactly one 256-byte
            // block, or doFinal throws and the result is null.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
