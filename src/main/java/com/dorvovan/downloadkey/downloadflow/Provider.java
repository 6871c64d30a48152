/*
 * Crypto and transport helpers for the key download. Static methods load an RSA public key from
 * Base64 text or a PEM-style file and encrypt data with it in key-sized blocks, splitting the
 * input through mSplitByteArray and mSplitObjArray. Instance methods forward request data to the
 * DownloadCom singleton, fetched once in the constructor, and reduce its status to 0 or -1.
 * CbCalRsaDecrypt loads a key file and decrypts one buffer with it.
 */
package com.dorvovan.downloadkey.downloadflow;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Provider {
    private DownloadCom downloadCom;

    public Provider() {
        downloadCom = DownloadCom.getInstance();
    }

    // 将一个Object数组转换为同类型的二维数组
    public static Object[][] mSplitObjArray(Object[] sourceData, int subSize) {
        if (sourceData == null || subSize <= 0) {
            return null;
        }
        if (sourceData.length == 0) {
            return new Object[0][];
        }

        // Ceiling division: 10 elements with subSize 4 give 3 chunks, and 8 elements give 2.
        int arrSize = sourceData.length % subSize == 0 ? sourceData.length / subSize
                : sourceData.length / subSize + 1;
        Object[][] returnArray = new Object[arrSize][];
        // Every chunk but the last is full; the loop stops before the last one because it may be
        // shorter.
        for (int i = 0; i < arrSize - 1; i++) {
            returnArray[i] = new Object[subSize];
            System.arraycopy(sourceData, i * subSize, returnArray[i], 0, subSize);
        }

        int index = arrSize - 1;
        // The last chunk takes the remainder, or a full subSize when the length divides evenly;
        // with 10 and 4 it holds 2 elements, copied from index 8.
        returnArray[index] = new Object[sourceData.length % subSize == 0 ? subSize : sourceData.length % subSize];
        System.arraycopy(sourceData, index * subSize, returnArray[index], 0, returnArray[index].length);
        return returnArray;
    }

    // 用于按指定的子包大小对字节数组进行纵向划分
    private static byte[][] mSplitByteArray(byte[] sourceData, int subSize) {
        // Returns null for an empty array, whereas mSplitObjArray returns an empty outer array.
        if (sourceData == null || sourceData.length == 0 || subSize <= 0) {
            return null;
        }

        // Boxes each byte so that the generic Object splitter can be reused; the chunks come back
        // holding Byte objects.
        Byte[] boxedData = new Byte[sourceData.length];
        for (int i = 0; i < boxedData.length; i++) {
            boxedData[i] = sourceData[i];
        }
        Object[][] returnObjArray = mSplitObjArray(boxedData, subSize);
        if (returnObjArray == null || returnObjArray.length == 0) {
            return null;
        }
        byte[][] returnArray = new byte[returnObjArray.length][];
        for (int i = 0; i < returnArray.length; i++) {
            returnArray[i] = new byte[returnObjArray[i].length];
            // unbox each element; arraycopy cannot copy Object[] into byte[]
            for (int j = 0; j < returnArray[i].length; j++) {
                returnArray[i][j] = (Byte) returnObjArray[i][j];
            }
        }

        return returnArray;
    }

    /**
     * Expects Base64 of an X.509-encoded key. Returns null if the algorithm or key spec fails.
     */
    public static RSAPublicKey mLoadRsaPubKeyFromString(String base64Key) {
        KeyFactory keyFac = null;
        RSAPublicKey pubKey = null;
        // Only the two exceptions below are caught; any other exception from decoding reaches the
        // caller.
        try {
            byte[] keyBytes = Base64.decode(base64Key, Base64.DEFAULT);
            keyFac = KeyFactory.getInstance("RSA");
            KeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            pubKey = (RSAPublicKey) keyFac.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return pubKey;
    }

    private static String LoadKeyFromFile(String filePath) {
        String rsaString = null;
        if (filePath == null || filePath.length() == 0) {
            return rsaString;
        }

        File f = new File(filePath);
        // A missing path or a directory returns null, which mLoadRsaPubKeyFromFile turns into a
        // null key.
        if (!f.exists() || !f.isFile()) {
            return rsaString;
        }

        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String strTmp;
            StringBuilder builder = new StringBuilder();
            while ((strTmp = br.readLine()) != null) {
                // skip blank lines and PEM header/footer lines
                if (strTmp.isEmpty() || strTmp.charAt(0) == '-') {
                    continue;
                }
                builder.append(strTmp);
                // Each kept line is joined with a carriage return, so the result is the Base64
                // body without header or footer lines.
                builder.append('\r');
            }
            br.close();
            // rsaString is set only after the whole file is read; an I/O error leaves it null.
            rsaString = builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rsaString;
    }

    public static RSAPublicKey mLoadRsaPubKeyFromFile(String filePath) {
        String tStr = LoadKeyFromFile(filePath);
        if (tStr == null) {
            return null;
        }

        return mLoadRsaPubKeyFromString(tStr);
    }

    public static byte[] encryptBypublickey(byte[] data, RSAPublicKey publicKey) {
        if (data == null || data.length == 0 || publicKey == null) {
            return null;
        }

        final String RSA = "RSA/ECB/PKCS1Padding";
        // Block sizes come from the key length: a 2048-bit modulus gives 256-byte cipher blocks
        // and 245-byte plain segments, since PKCS#1 v1.5 padding takes 11 bytes.
        int modLength = publicKey.getModulus().bitLength();
        byte[] returnArray = null;
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[][] segment = mSplitByteArray(data, modLength / 8 - 11);
            // The output is a whole number of cipher blocks; 500 bytes under a 2048-bit key split
            // into 245, 245 and 10 and yield 768 bytes.
            returnArray = new byte[segment.length * (modLength / 8)];
            for (int i = 0; i < segment.length; i++) {
                byte[] tempBuf = cipher.doFinal(segment[i]);

                System.arraycopy(tempBuf, 0, returnArray, i * (modLength / 8), tempBuf.length);
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return returnArray;
    }

    public int CbDLKeySendData(byte[] data, int length, int listen) {
        int ret;

        // Any non-zero status from DownloadCom becomes -1, and 0 passes through as success.
        ret = downloadCom.requestToMasterPos(data, length, listen);
        if (ret != 0) {
            return -1;
        }
        return ret;
    }

    /**
     * Decrypts rsaBuf with the public key in the file at keyFilePath.
     */
    public byte[] CbCalRsaDecrypt(String keyFilePath, byte[] rsaBuf, int rsaLen) {
        RSAPublicKey publickey = mLoadRsaPubKeyFromFile(keyFilePath);

        // A missing or unreadable key file gives a null key here; cipher.init then fails inside
        // the try below, so the method returns null.
        return decryptByPublicKey(rsaBuf, publickey);
    }

    public byte[] decryptByPublicKey(byte[] encryptedData, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int CbDLKeyEndProcess(byte[] data, int dataLen, byte[] keyText, int keyTextLen) {
        int ret;
        // Uses the four-argument request that also carries the key text, with the same 0 or -1
        // mapping as CbDLKeySendData.
        ret = downloadCom.requestToMasterPos(data, dataLen, keyText, keyTextLen);
        if (ret != 0)
            return -1;
        return ret;
    }
}
