package com.dorvovan.oaf.apiv3.device.pinpad;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's pinpad: keeps the keys it is given per index and prints a line for
 * each. Gives 0, or -1 for a key length that a DES pinpad does not take.
 */
public class PinPad {
    private final Map<String, byte[]> keys = new HashMap<>();
    private AlgorithmModeEnum algorithmMode = AlgorithmModeEnum.DES;

    public void initPinPad(PinPadTypeEnum type) {
    }

    public void setAlgorithmMode(AlgorithmModeEnum mode) {
        algorithmMode = mode;
    }

    public int writeMKey(int index, byte[] key, int keyLen) {
        return store("writeMKey", index, key, keyLen, isDesKeyLength(keyLen));
    }

    public int writeWKey(int index, WorkKeyTypeEnum type, byte[] key, int keyLen) {
        return store("writeWKey " + type, index, key, keyLen, isDesKeyLength(keyLen));
    }

    public int dukptKeyInject(int index, DukptKeyTypeEnum type, byte[] key, int keyLen, byte[] ksn) {
        return store("dukptKeyInject " + type, index, key, keyLen, keyLen == 16 && ksn != null && ksn.length == 10);
    }

    private static boolean isDesKeyLength(int keyLen) {
        return keyLen == 8 || keyLen == 16 || keyLen == 24;
    }

    private int store(String call, int index, byte[] key, int keyLen, boolean accepted) {
        if (!accepted || key == null || key.length < keyLen) {
            return -1;
        }
        keys.put(algorithmMode + " " + call + " " + index, Arrays.copyOf(key, keyLen));
        System.out.println("pinpad " + call + " index " + index + " length " + keyLen);
        return 0;
    }
}
