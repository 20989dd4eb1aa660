/*
 * Encrypts settings bytes to Base64 text and back with AES, keyed by a string getKey derives from
 * username and password. Before encrypting, the key's own bytes are joined to the data, after it
 * when the key's last character is a digit and before it otherwise. Decrypting applies the same
 * rule to strip them, so both methods must stay in step.
 */
package com.torlatro.commons.utils;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

public class CollectSettingsUtils {

    public static byte[] decryptCollectSettings(String username, String password, String value) throws Exception {
        byte[] ivAndEncrypted = Base64.decodeBase64(value.getBytes("UTF-8"));
        // Only the algorithm name is given, so mode and padding are the provider's defaults, the
        // same in both methods.
        Cipher c = Cipher.getInstance("AES");

        // Cipher key is an MD5 of username_password
        String key = getKey(username, password);
        byte[] formatStringKey = key.getBytes("UTF-8");
        // The key string's UTF-8 byte count must be a valid AES key size, or init throws.
        SecretKey sk = new SecretKeySpec(formatStringKey, "AES");

        // init AES cipher to decrypt mode
        c.init(Cipher.DECRYPT_MODE, sk);

        byte[] decryptedBytes = c.doFinal(ivAndEncrypted);

        // Remove bytes corresponding to key from beginning or end of decrypted bytes
        byte[] decryptedNonIV;
        final boolean needLastChar = Character.isDigit(key.charAt(key.length() - 1));
        if (needLastChar) {
            decryptedNonIV = ArrayUtils.subarray(decryptedBytes, 0, decryptedBytes.length - formatStringKey.length);
        } else {
            decryptedNonIV = ArrayUtils.subarray(decryptedBytes, formatStringKey.length, decryptedBytes.length);
        }

        // Nothing left after stripping means the data was empty, returned as null; encrypting an
        // empty array thus decrypts to null.
        if (decryptedNonIV != null && decryptedNonIV.length == 0) {
            return null;
        } else {
            return decryptedNonIV;
        }
    }

    public static String encryptCollectSettings(String username, String password, byte[] data) throws Exception {
        final Cipher c = Cipher.getInstance("AES");

        // Cipher key is an MD5 of username_password
        final String keyStr = getKey(username, password);

        final byte[] keyBytes = keyStr.getBytes("UTF-8");
        SecretKey sk = new SecretKeySpec(keyBytes, "AES");
        c.init(Cipher.ENCRYPT_MODE, sk);

        // Add bytes corresponding to key at beginning or end of bytes to encrypt
        final boolean needLastChar = Character.isDigit(keyStr.charAt(keyStr.length() - 1));
        byte[] input = (needLastChar) ? ArrayUtils.addAll(data, keyBytes) : ArrayUtils.addAll(keyBytes, data);

        byte[] encryptedNoIV = c.doFinal(input);

        return new String(Base64.encodeBase64(encryptedNoIV), "UTF-8");
    }

    private static String getKey(String username, String password) throws IOException {
        return SharedUtils.MD5(username + "_" + password);
    }

}
