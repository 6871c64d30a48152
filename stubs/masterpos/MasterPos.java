package masterpos;

import com.dorvovan.common.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the master POS, another device: serves one terminal over TCP on loopback, which the
 * serial port stand-in reaches. It reads the key request and prints tid, mid and sn, sends the key
 * reply (the key text encrypted with its RSA private key, PKCS#1 v1.5, one block), then reads the
 * load result and prints its status.
 * <p>
 * Usage: MasterPos PORT PRIVATE_KEY_PKCS8_PEM KEY_TEXT_HEX
 */
public class MasterPos {
    public static final int KEY_REQUEST = 0x0001;
    public static final int KEY_REPLY = 0x0081;
    public static final int LOAD_RESULT = 0x0002;

    public static void main(String[] args) throws Exception {
        PrivateKey privateKey = loadPrivateKey(args[1]);
        byte[] keyText = ByteUtils.hexString2ByteArray(args[2]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("master POS listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
            serve(server, privateKey, keyText, System.out);
        }
    }

    /**
     * Serves one terminal and gives the status byte of its load result.
     */
    public static int serve(ServerSocket server, PrivateKey privateKey, byte[] keyText, PrintStream out) throws Exception {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            byte[] request = readMessage(in, KEY_REQUEST);
            int i = 0;
            String[] names = {"tid", "mid", "sn"};
            StringBuilder line = new StringBuilder("key request:");
            for (String name : names) {
                int len = request[i++] & 0xff;
                line.append(' ').append(name).append(' ').append(new String(request, i, len, StandardCharsets.US_ASCII));
                i += len;
            }
            out.println(line);

            socket.getOutputStream().write(frame(keyReply(privateKey, keyText)));
            int status = readMessage(in, LOAD_RESULT)[0] & 0xff;
            out.printf("load result: status %02X%n", status);
            return status;
        }
    }

    /**
     * The key reply message: type 0081, body length, the key text encrypted with the private key.
     */
    public static byte[] keyReply(PrivateKey privateKey, byte[] keyText) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        byte[] block = cipher.doFinal(keyText);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(KEY_REPLY >> 8);
        message.write(KEY_REPLY);
        message.write(block.length >> 8);
        message.write(block.length);
        message.write(block);
        return message.toByteArray();
    }

    /**
     * A frame: 02, 2-byte big-endian length, the payload, 03, the XOR of all these bytes.
     */
    public static byte[] frame(byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 2] = 0x03;
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * Reads one frame and gives the body of the message it carries, which must be of the given type.
     */
    public static byte[] readMessage(InputStream in, int type) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int start;
        while ((start = data.read()) != 0x02) {
            if (start < 0) {
                throw new EOFException("link closed");
            }
        }
        byte[] payload = new byte[data.readUnsignedShort()];
        data.readFully(payload);
        int end = data.readUnsignedByte();
        byte[] expected = frame(payload);
        if (payload.length < 4 || end != 0x03 || (byte) data.readUnsignedByte() != expected[expected.length - 1]) {
            throw new IOException("bad frame");
        }
        int gotType = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
        int bodyLen = ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
        if (gotType != type || bodyLen != payload.length - 4) {
            throw new IOException(String.format("expected message %04X, got %04X", type, gotType));
        }
        byte[] body = new byte[bodyLen];
        System.arraycopy(payload, 4, body, 0, bodyLen);
        return body;
    }

    private static PrivateKey loadPrivateKey(String pemPath) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(pemPath)), StandardCharsets.US_ASCII);
        String base64 = pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
