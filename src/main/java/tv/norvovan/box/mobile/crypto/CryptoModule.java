/*
 * Exposes AES and RSA encryption, RSA key generation and SHA-1 hashing to JavaScript as a React
 * Native module. The AES and RSA calls pass their arguments straight to the static AES and RSA
 * helpers and hand back whatever they return, each in a promise form and a blocking synchronous
 * form that returns the string directly. Only generateRsaKey and sha1 do their own work, producing
 * Base64 key text and a lowercase hex digest. The module keeps no mutable state between calls.
 */
package tv.norvovan.box.mobile.crypto;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class CryptoModule extends ReactContextBaseJavaModule {
  private static final String PREFIX = "\u9e7f\u97f3\u76d2";
  private final ReactApplicationContext reactContext;
  
  public CryptoModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }
  
  @ReactMethod
  public void aesDecrypt(String data, String password, String model, String iv, Promise promise) {
    promise.resolve(AES.decrypt(data, password, model, iv));
  }
  
  /**
   * Blocking synchronous methods run on the JavaScript thread and return their value directly
   * instead of through a promise, so a slow operation stalls the caller until it finishes.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String aesDecryptSync(String data, String password, String model, String iv) {
    return AES.decrypt(data, password, model, iv);
  }
  
  @ReactMethod
  public void aesEncrypt(String data, String password, String model, String iv, Promise promise) {
    promise.resolve(AES.encrypt(data, password, model, iv));
  }
  
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String aesEncryptSync(String data, String password, String model, String iv) {
    return AES.encrypt(data, password, model, iv);
  }
  
  @ReactMethod
  public void generateRsaKey(Promise promise) {
    KeyPair pair = RSA.getKeyPair();
    // Base64.DEFAULT wraps output every 76 characters and adds a trailing
    // newline. Consumers of both keys must accept that layout.
    String stringPublicKey = new String(Base64.encode(pair.getPublic().getEncoded(), Base64.DEFAULT));
    KeyFactory keyFactory = null;
    try {
      keyFactory = KeyFactory.getInstance("RSA");
    } catch (NoSuchAlgorithmException e) {
      promise.reject("-1", e.toString());
      return;
    }
    // The private key is rebuilt through an RSA KeyFactory from its own PKCS#8 encoding and then
    // encoded again. Either failure rejects with code "-1" and returns at once, so the promise is
    // settled only once.
    PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded());
    Key key = null;
    try {
      key = keyFactory.generatePrivate(privateKeySpec);
    } catch (InvalidKeySpecException e) {
      promise.reject("-1", e.toString());
      return;
    }
    String stringPrivateKey = new String(Base64.encode(key.getEncoded(), Base64.DEFAULT));
    WritableMap result = Arguments.createMap();
    result.putString("publicKey", stringPublicKey);
    result.putString("privateKey", stringPrivateKey);
    promise.resolve(result);
  }
  
  @Override
  public String getName() {
    // JavaScript looks the module up by this exact string, so renaming it breaks every caller.
    return "CryptoModule";
  }
  
  @ReactMethod
  public void rsaDecrypt(String data, String privateKey, String model, Promise promise) {
    promise.resolve(RSA.decryptRSAToString(data, privateKey, model));
  }
  
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String rsaDecryptSync(String data, String privateKey, String model) {
    return RSA.decryptRSAToString(data, privateKey, model);
  }
  
  @ReactMethod
  public void rsaEncrypt(String data, String publicKey, String model, Promise promise) {
    promise.resolve(RSA.encryptRSAToString(data, publicKey, model));
  }
  
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String rsaEncryptSync(String data, String publicKey, String model) {
    return RSA.encryptRSAToString(data, publicKey, model);
  }
  
  @ReactMethod
  public void sha1(String data, Promise promise) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      // Hashing the UTF-8 bytes keeps the digest independent of the device charset; null data
      // throws here and the catch rejects with SHA1_ERROR.
      byte[] bytes = digest.digest(data.getBytes("UTF-8"));
      StringBuilder hexString = new StringBuilder();
      for (byte b : bytes) {
        // Masking with 0xFF turns a negative byte into 0-255, so -1 becomes "ff" rather than
        // "ffffffff". A single digit is padded below, so 0x0A gives "a", written as "0a", and
        // SHA-1's 20 bytes always yield 40 characters.
        String hex = Integer.toHexString(0xFF & b);
        if (hex.length() == 1) {
            hexString.append('0');
        }
        hexString.append(hex);
      }
      promise.resolve(hexString.toString());
    } catch (Exception e) {
      promise.reject("SHA1_ERROR", "哈希计算失败", e);
    }
  }
}
