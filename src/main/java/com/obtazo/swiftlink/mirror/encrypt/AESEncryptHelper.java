/*
 * Encrypts text with AES and decrypts it again: each encrypt turns UTF-8 text into Base64
 * ciphertext, and each decrypt reverses that. Both use the cipher transformation and the shared IV
 * string from KeyGenerator. The String-key overloads turn the key into UTF-8 bytes and hand it to
 * the byte[] overloads. The root-key methods pass the folded key from the KeyGenerator singleton.
 * Empty input, an empty key or a cipher failure yields null instead of an exception, and the
 * one-argument encrypt and decrypt return their input as is.
 */
package com.obtazo.swiftlink.mirror.encrypt;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class AESEncryptHelper {
    private static Logger Log4j = Logger.getLogger(AESEncryptHelper.class);

    /**
     * Returns null for empty input or for any exception, such as a failure while getting the root
     * key; the content is logged on failure.
     */
    public static String decryptWithRootKey(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return AESEncryptHelper.decrypt(content, KeyGenerator.getInstance().getRootKey());
        } catch (Exception e) {
            Log4j.info("decryptWithRootKey, decrypt failed,  content:" + content);
            return null;
        }
    }

    public static String encryptWithRootKey(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return AESEncryptHelper.encrypt(content, KeyGenerator.getInstance().getRootKey());
        } catch (Exception e) {
            Log4j.info("decryptWithRootKey, encrypt failed");
            return null;
        }
    }

    /**
     * 加密
     *
     * @param srcContent
     * @param key String
     * @return String
     */
    public static String encrypt(String srcContent, String key) {
        if (TextUtils.isEmpty(srcContent)) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The key is used as raw bytes, so its UTF-8 length must be a valid AES key size (16, 24
        // or 32 bytes); any other length makes cipher init fail, and the byte[] overload returns
        // null.
        return encrypt(srcContent, key.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * 加密
     *
     * @param value
     * @param raw byte[]
     * @return String
     */
    public static String encrypt(String value, byte[] raw) {
        try {
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            if (raw == null || raw.length == 0) {
                return null;
            }
            // CBC needs a 16-byte IV, so KeyGenerator.iv must encode to 16 UTF-8 bytes, and
            // encrypt and decrypt must read the same value.
            byte[] iv = KeyGenerator.iv.getBytes(Charset.forName("UTF-8"));
            byte[] orig = value.getBytes(Charset.forName("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec ips = new IvParameterSpec(iv);
            ips.getIV();
            Cipher cipher = Cipher.getInstance(KeyGenerator.TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ips);
            // PKCS5 padding rounds up to the next 16-byte block: 5 bytes of text give 16 cipher
            // bytes, and exactly 16 bytes give 32.
            byte[] resultBytes = cipher.doFinal(orig);
            // NO_WRAP keeps the result on one line; 16 cipher bytes become 24 Base64 characters.
            return Base64.encodeToString(resultBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("encrypt : ", e.toString());
            return null;
        }
    }

    /**
     * 解密
     *
     * @param encrypted
     * @param key String
     * @return String
     */
    public static String decrypt(String encrypted, String key) {
        try {
            if (TextUtils.isEmpty(encrypted)) {
                return null;
            }
            if(TextUtils.isEmpty(key)) {
                return null;
            }

            // Any failure in the byte[] overload already comes back as null, so the catch here
            // only guards the key conversion.
            return decrypt(encrypted, key.getBytes(Charset.forName("UTF-8")));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 解密
     *
     * @param encrypted
     * @param raw byte[]
     * @return String
     */
    public static String decrypt(String encrypted, byte[] raw) {
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        try {
            byte[] iv = KeyGenerator.iv.getBytes(Charset.forName("UTF-8"));
            // DEFAULT decoding accepts the NO_WRAP output of encrypt; malformed Base64 throws
            // IllegalArgumentException, which ends in the catch below.
            byte[] enc = Base64.decode(encrypted, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec ips = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance(KeyGenerator.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ips);
            // A wrong key or IV usually surfaces here as a BadPaddingException, so the method
            // returns null.
            byte[] original = cipher.doFinal(enc);

            return new String(original, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pass-through: no cipher is applied, and encrypt below behaves the same way.
     */
    public static String decrypt(String srcContent){
        return srcContent;
    }
    public static String encrypt(String srcContent){
        return srcContent;
    }
}
