package com.dorvovan.common;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's utility library: single and triple DES, ECB, no padding, by way of
 * javax.crypto. A 16-byte triple DES key is taken as K1 K2 K1. Returns null on any failure.
 */
public class Des {
    public static byte[] des_crypt(byte[] key, byte[] data) {
        return crypt("DES", key, data);
    }

    public static byte[] trides_crypt(byte[] key, byte[] data) {
        byte[] key24 = key;
        if (key.length == 16) {
            key24 = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key24, 16, 8);
        }
        return crypt("DESede", key24, data);
    }

    private static byte[] crypt(String algorithm, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
