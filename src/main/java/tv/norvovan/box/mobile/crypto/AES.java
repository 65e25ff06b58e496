/*
 * Encrypts and decrypts text with AES through javax.crypto: encrypt turns UTF-8 text into Base64
 * ciphertext and decrypt reverses it. Both get a ready cipher from cipher(), which resolves the
 * transformation, decodes the Base64 key and initialises the cipher with or without an IV. Any
 * exception on the way, including one from a null argument, ends in a null result.
 */
package tv.norvovan.box.mobile.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for CryptoModule. Key, IV and ciphertext are Base64, the plain text UTF-8; model is the
 * cipher transformation and iv the IV where it needs one. A failure gives null.
 */
public class AES {

    public static String encrypt(String data, String password, String model, String iv) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, password, model, iv)
                    .doFinal(data.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 on one line with no trailing newline.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String data, String password, String model, String iv) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, password, model, iv)
                    .doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int opmode, String password, String model, String iv)
            throws GeneralSecurityException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(model);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Android's PKCS7Padding is the JDK's PKCS5Padding.
            cipher = Cipher.getInstance(model.replace("PKCS7Padding", "PKCS5Padding"));
        }
        // The decoded key must be 16, 24 or 32 bytes for AES; any other length makes init throw,
        // so the caller returns null.
        SecretKeySpec key = new SecretKeySpec(Base64.decode(password, Base64.DEFAULT), "AES");
        // ECB takes no IV and init rejects one, so an IV is passed only for other modes and only
        // when one is given.
        if (iv == null || iv.isEmpty() || model.contains("/ECB/")) {
            cipher.init(opmode, key);
        } else {
            cipher.init(opmode, key, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
        }
        return cipher;
    }
}
