/*
 * Checks the static RSA helpers of Provider against javax.crypto using one 2048-bit key pair made
 * once for the class: loading a public key from Base64 text and from a PEM file, encrypting in
 * blocks with the public key, decrypting what the private key encrypted, and splitting an array
 * into chunks.
 */
package com.dorvovan.downloadkey.downloadflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private static KeyPair keyPair;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void makeKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    @Test
    public void publicKeyLoadsFromBase64TextAndFromPemFile() throws Exception {
        String base64 = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
        // The Base64 text carries the line breaks of Base64.DEFAULT, and the parsed key must equal
        // the original.
        assertEquals(keyPair.getPublic(), Provider.mLoadRsaPubKeyFromString(base64));

        // TemporaryFolder gives each test its own directory and deletes it afterward.
        File pem = folder.newFile("pubkey.pem");
        Files.write(pem.toPath(), ("-----BEGIN PUBLIC KEY-----\n" + base64 + "-----END PUBLIC KEY-----\n").getBytes());
        assertEquals(keyPair.getPublic(), Provider.mLoadRsaPubKeyFromFile(pem.getPath()));
    }

    @Test
    public void encryptBypublickeyWorksInBlocksOfModulusLessEleven() throws Exception {
        byte[] data = new byte[300];
        new Random(1).nextBytes(data);
        // PKCS#1 padding takes 11 bytes, so a 256-byte modulus holds 245 bytes per block: 300
        // bytes make blocks of 245 and 55, each encrypted to 256 bytes, 512 in all.
        byte[] encrypted = Provider.encryptBypublickey(data, (RSAPublicKey) keyPair.getPublic());
        assertEquals(512, encrypted.length);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        ByteArrayOutputStream recovered = new ByteArrayOutputStream();
        // Each 256-byte block is decrypted on its own and the pieces are joined in order.
        recovered.write(cipher.doFinal(encrypted, 0, 256));
        recovered.write(cipher.doFinal(encrypted, 256, 256));
        assertArrayEquals(data, recovered.toByteArray());
    }

    @Test
    public void decryptByPublicKeyGivesBackWhatThePrivateKeyEncrypted() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        byte[] text = "key text".getBytes();
        // The text is encrypted with the private key, so only the public key can recover it.
        byte[] decrypted = new Provider().decryptByPublicKey(cipher.doFinal(text), keyPair.getPublic());
        assertNotNull(decrypted);
        assertArrayEquals(text, decrypted);
    }

    @Test
    public void mSplitObjArraySplitsIntoChunksTheLastOneShort() {
        Integer[] source = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Ten items in chunks of 4 give 4, 4 and 2.
        Object[][] chunks = Provider.mSplitObjArray(source, 4);
        assertEquals(3, chunks.length);
        assertArrayEquals(new Object[]{0, 1, 2, 3}, chunks[0]);
        assertArrayEquals(new Object[]{4, 5, 6, 7}, chunks[1]);
        assertArrayEquals(new Object[]{8, 9}, chunks[2]);
        // Eight items split evenly into 2 chunks, with no empty chunk at the end.
        assertEquals(2, Provider.mSplitObjArray(Arrays.copyOf(source, 8), 4).length);
    }
}
