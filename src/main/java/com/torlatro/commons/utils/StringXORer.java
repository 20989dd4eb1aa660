package com.torlatro.commons.utils;

import org.apache.commons.codec.binary.Base64;

/**
 * Uses an xor, password-based, symmetric encryption key.
 */
final class StringXORer {
    /**
     * Returns the bytes for a string using Base64.
     */
    private static byte[] base64Decode(String input) {
        return Base64.decodeBase64(input);
    }

    /**
     * Returns the Base64 string for the bytes.
     */
    private static String base64Encode(byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    /**
     * Given an arbitrary key, create a password-MD5 XOR encryption key.
     */
    public static String createKey(String plainTextPassword) {
        return encode(plainTextPassword, SharedUtils.MD5(plainTextPassword));
    }

    /**
     * Decodes an encrypted string with key using Base64 and xor.
     */
    public static String decode(String input, String key) {
        return new String(xorWithKey(base64Decode(input), key.getBytes()));
    }

    /**
     * Encrypts a string with key using Base64 and xor.
     */
    public static String encode(String input, String key) {
        return base64Encode(xorWithKey(input.getBytes(), key.getBytes()));
    }

    /**
     * Xors the bytes with the key, repeating the key as often as needed.
     */
    private static byte[] xorWithKey(byte[] toEncrypt, byte[] key) {
        byte[] output = new byte[toEncrypt.length];
        for (int i = 0; i < toEncrypt.length; i++) {
            output[i] = (byte) (toEncrypt[i] ^ key[i % key.length]);
        }
        return output;
    }
}
