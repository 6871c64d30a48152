/*
 * Runs whole key downloads through DownloadFlow against MasterPos, which listens on a loopback
 * ServerSocket that serial port 0 reaches through the serialport.0 property. Each start passes a
 * listener that stores the result code and entity and opens the latch, and awaitFinish then idles
 * the Robolectric main looper until that happens. keyText and writeField build the key text, which
 * the master encrypts with a private key whose public half is written to the DLKEY_PUBKEY file
 * once for the class. The @Before and @After methods give each test a fresh server and latch.
 */
package com.dorvovan.downloadkey.downloadflow;

import static com.dorvovan.common.ByteUtils.hexString2ByteArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import masterpos.MasterPos;

/**
 * Key downloads through DownloadFlow, with the master POS stand-in at the other end of serial
 * port 0.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadKeyTest {
    private static final String TID = "12345678";
    private static final String MID = "123456789012345";
    private static final String SN = "SN2026121801";
    /**
     * 16 bytes, loaded as the master key and in some tests as the PIN key and the DUKPT key.
     */
    private static final byte[] KEY = hexString2ByteArray("0123456789ABCDEFFEDCBA9876543210");

    /** Its public key is the one the terminal reads from DLKEY_PUBKEY. */
    private static KeyPair masterKeys;

    /**
     * A new server per test, so a link queued by one test can't reach the next.
     */
    private ServerSocket server;
    private CountDownLatch finished;
    /**
     * result and resultEntity are written by the listener and read after the latch opens.
     */
    private int result;
    private DownloadFlowResultEntity resultEntity;
    private final ByteArrayOutputStream masterOutput = new ByteArrayOutputStream();

    @BeforeClass
    public static void writeMasterPublicKey() throws Exception {
        masterKeys = newKeyPair(2048);
        writePublicKey(masterKeys);
    }

    private static void writePublicKey(KeyPair keys) throws Exception {
        // DLKEY_PUBKEY must be set in the environment; if it is unset, new File(null) throws
        // NullPointerException.
        File pem = new File(System.getenv("DLKEY_PUBKEY"));
        pem.getParentFile().mkdirs();
        // Base64.DEFAULT wraps the text and ends it with a newline, so the END line sits on a line
        // of its own.
        Files.write(pem.toPath(), ("-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n").getBytes());
    }

    @Before
    public void openSerialLink() throws Exception {
        // Port 0 takes any free port and backlog 1 keeps one pending link, which lets a terminal
        // connect before anyone calls accept.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("serialport.0", "localhost:" + server.getLocalPort());
        finished = new CountDownLatch(1);
    }

    @After
    public void closeSerialLink() throws Exception {
        server.close();
        // the receive thread of a session that was ended from outside stops within its 100 ms read
        Thread.sleep(300);
    }

    @Test
    public void desDownloadLoadsMasterAndWorkKeys() throws Exception {
        byte[] info = "merchant 42".getBytes();
        // Master key KEY with key type 1, PIN key KEY, an 8-byte MAC key and info text.
        FutureTask<Integer> master = master(masterKeys.getPrivate(), keyText(KEY, 1, KEY, hexString2ByteArray("1122334455667788"), info));
        assertEquals(DownloadResult.Success, download(30));
        assertEquals(AlgorithmModeEnum.DES, resultEntity.getAlgorithmModeEnum());
        assertArrayEquals(hexString2ByteArray("08D7B4FB"), resultEntity.getKeyCheckValue());
        assertArrayEquals(info, resultEntity.getAdditionalInfo());
        // The master reads the terminal's load result and status byte 0 follows a good load.
        assertEquals(0, (int) master.get(5, TimeUnit.SECONDS));
        assertTrue(masterOutput.toString(), masterOutput.toString().contains("tid " + TID + " mid " + MID + " sn " + SN));
    }

    @Test
    public void dukptDownloadInjectsIpekOrBdk() throws Exception {
        byte[] ipek = hexString2ByteArray("6AC292FAA1315B4D858AB3A3D7D5933A");
        // Layout for key type 3: a 10-byte KSN at offset 0, KEY at offset 16 and the IPEK at
        // offset 32, giving 48 bytes.
        byte[] dukptKeys = new byte[48];
        System.arraycopy(hexString2ByteArray("FFFF9876543210E00000"), 0, dukptKeys, 0, 10);
        System.arraycopy(KEY, 0, dukptKeys, 16, 16);
        System.arraycopy(ipek, 0, dukptKeys, 32, 16);

        master(masterKeys.getPrivate(), keyText(dukptKeys, 3, null, null, null));
        assertEquals(DownloadResult.Success, download(30));
        assertEquals(AlgorithmModeEnum.DUKPT, resultEntity.getAlgorithmModeEnum());
        assertArrayEquals(hexString2ByteArray("AF8C074A"), resultEntity.getKeyCheckValue());

        // Only the first 32 bytes with key type 2; the KCV matches the DES test, where KEY is also
        // the loaded key.
        master(masterKeys.getPrivate(), keyText(Arrays.copyOf(dukptKeys, 32), 2, null, null, null));
        assertEquals(DownloadResult.Success, download(30));
        assertEquals(AlgorithmModeEnum.DUKPT, resultEntity.getAlgorithmModeEnum());
        assertArrayEquals(hexString2ByteArray("08D7B4FB"), resultEntity.getKeyCheckValue());
    }

    @Test
    public void failedLoadSendsStatus04AndReportsTheCode() throws Exception {
        // key text that parseKeyInfo rejects: the TMK runs past the end
        FutureTask<Integer> master = master(masterKeys.getPrivate(), hexString2ByteArray("00100123"));
        // Both bad loads reach the listener as -1, and in both cases the master receives status
        // byte 4.
        assertEquals(-1, download(30));
        assertEquals(4, (int) master.get(5, TimeUnit.SECONDS));

        // a 10-byte master key, which the pinpad refuses
        master = master(masterKeys.getPrivate(), keyText(Arrays.copyOf(KEY, 10), 1, null, null, null));
        assertEquals(-1, download(30));
        assertEquals(4, (int) master.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void replyFromAnotherKeyPairIsNotTaken() throws Exception {
        // The reply is encrypted with a new key pair whose public half was never written, so the
        // terminal can't decrypt it; the result is Err_Other and the master still gets status 4.
        FutureTask<Integer> master = master(newKeyPair(2048).getPrivate(), keyText(KEY, 1, null, null, null));
        assertEquals(DownloadResult.Err_Other, download(30));
        assertEquals(4, (int) master.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void secondStartIsRefusedAndCancelEndsTheWait() throws Exception {
        // nobody answers: the link is only queued at the server
        assertEquals(0, start(30));
        // A second start while a session is running is refused at once.
        assertEquals(DownloadResult.Err_Other, start(30));
        DownloadFlow.getInstance().cancelLoadKey();
        assertEquals(DownloadResult.Err_Cancel, awaitFinish());

        // the session timer that start posted must not report a timeout after the cancel
        finished = new CountDownLatch(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1, finished.getCount());
    }

    @Test
    public void noAnswerTimesOut() throws Exception {
        assertEquals(0, start(5));
        // idle runs what start posted, then 6 seconds of looper time pass the 5-second timeout.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(DownloadResult.Err_TimeOut, awaitFinish());
    }

    @Test
    public void masterClosingTheLinkEndsTheSession() throws Exception {
        // One empty chunk: the fake master reads the request, sends nothing and closes, which the
        // flow reports as -4001.
        fakeMaster(new byte[0]);
        assertEquals(-4001, download(30));
    }

    @Test
    public void frameSplitAfterNoiseParsesAndBadChecksumDoesNot() throws Exception {
        // A 2048-bit block is 256 bytes, so the payload is 2 + 2 + 256 = 260 and the frame 265
        // bytes.
        byte[] frame = MasterPos.frame(MasterPos.keyReply(masterKeys.getPrivate(), keyText(KEY, 1, null, null, null)));
        // Noise with no 02 byte comes first, then the frame in pieces of 2, 98 and 165 bytes 150
        // ms apart, so the terminal must skip the noise and join the frame across reads.
        fakeMaster(new byte[]{0x00, 0x7f, 0x03}, Arrays.copyOfRange(frame, 0, 2),
                Arrays.copyOfRange(frame, 2, 100), Arrays.copyOfRange(frame, 100, frame.length));
        assertEquals(DownloadResult.Success, download(30));

        // Flips the low bit of the XOR checksum, the last byte of the frame.
        frame[frame.length - 1] ^= 0x01;
        fakeMaster(frame);
        assertEquals(-4001, download(30));

        // a master with a 4096-bit key sends a 521-byte frame, which comes in one read
        KeyPair bigKeys = newKeyPair(4096);
        writePublicKey(bigKeys);
        try {
            master(bigKeys.getPrivate(), keyText(KEY, 1, null, null, null));
            assertEquals(DownloadResult.Success, download(30));
        } finally {
            // Puts back the class key pair so tests that run later decrypt with masterKeys.
            writePublicKey(masterKeys);
        }
    }

    private int download(int timeOut) throws Exception {
        // The latch is replaced before start, so the listener counts down this download's latch
        // and not one left from an earlier call.
        finished = new CountDownLatch(1);
        assertEquals(0, start(timeOut));
        return awaitFinish();
    }

    /**
     * Returns the code of startLoadKey itself; the end result comes later through the listener.
     */
    private int start(int timeOut) {
        DownloadFEntity entity = new DownloadFEntity();
        entity.initParameter();
        entity.setPort(0);
        entity.setTmkIndex(1);
        entity.setTid(TID.getBytes());
        entity.setMid(MID.getBytes());
        entity.setSn(SN.getBytes());
        entity.setTimeOut(timeOut);
        return DownloadFlow.getInstance().startLoadKey(RuntimeEnvironment.getApplication(), entity, (ret, entity1) -> {
            result = ret;
            resultEntity = entity1;
            finished.countDown();
        });
    }

    /** Runs the main looper, as an app's main thread would, until the listener is called. */
    private int awaitFinish() throws Exception {
        // A 15-second wall-clock cap turns a session that never ends into a "no result" failure
        // instead of a hang.
        long deadline = System.currentTimeMillis() + 15000;
        while (!finished.await(10, TimeUnit.MILLISECONDS)) {
            assertTrue("no result", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private FutureTask<Integer> master(PrivateKey privateKey, byte[] keyText) {
        masterOutput.reset();
        // serve runs on its own thread and the task yields the status byte; get rethrows any
        // failure of serve wrapped in ExecutionException.
        FutureTask<Integer> master = new FutureTask<>(() -> MasterPos.serve(server, privateKey, keyText, new PrintStream(masterOutput, true)));
        new Thread(master).start();
        return master;
    }

    /** Answers the key request with the given chunks, 150 ms apart, then closes the link. */
    private void fakeMaster(byte[]... chunks) {
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Waits for the whole key request frame, so the chunks go out only after the
                // terminal has asked.
                MasterPos.readMessage(socket.getInputStream(), MasterPos.KEY_REQUEST);
                OutputStream out = socket.getOutputStream();
                for (byte[] chunk : chunks) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(150);
                }
                // Keeps the link open 300 ms after the last chunk before try-with-resources closes
                // it.
                Thread.sleep(300);
            } catch (Exception e) {
                // The exception ends only this thread; the test sees it as a wrong or missing
                // result.
                throw new RuntimeException(e);
            }
        }).start();
    }

    /** The layout DownloadCom.parseKeyInfo reads; a null key or info is left empty. */
    private static byte[] keyText(byte[] tmk, int keyType, byte[] tpk, byte[] tak, byte[] info) {
        // Example: keyText(KEY, 1, null, null, null) gives 2 + 16 + 1 + 1 + 2 + 2 + 2 = 26 bytes.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        writeField(text, tmk);
        // A zero byte, then the key type byte, sit between the master key and the PIN key fields.
        text.write(0);
        text.write(keyType);
        writeField(text, tpk);
        writeField(text, tak);
        writeField(text, info);
        return text.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream text, byte[] field) {
        byte[] value = field == null ? new byte[0] : field;
        // Two-byte big-endian length; write keeps the low 8 bits, so a length of 300 becomes 01
        // 2C.
        text.write(value.length >> 8);
        text.write(value.length);
        text.write(value, 0, value.length);
    }

    private static KeyPair newKeyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }
}
