/*
 * Stand-in for the robot's side of the Wi-Fi setup, which can't be had here (part of the stand-in
 * back end, see StandInServer). It receives the app's datagrams (xconfig.WifiMessageSender) on UDP
 * port 7681 of the robot.address property (all addresses without it), rebuilds the WifiMessage from
 * their lengths (the guide code 2, 3, 5 ... 233, then the message), checks its CRCs, decrypts the
 * SSID and password with the secret the app shares with the robot (the app secret), keeps them in
 * the state as "robotWifi" {ssid, password, randomNum} and answers the sender with randomNum.
 */
package standin;

import com.altemex.unikar.karlibrary.protocol.CRC8;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class WifiRobot implements Runnable {
    /** The app's WifiMessageSender.ROBOT_PORT. */
    static final int PORT = 7681;
    private static final int[] GUIDE = {2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233};
    private final StandInServer server;
    private final DatagramSocket socket;

    WifiRobot(StandInServer server) throws Exception {
        this.server = server;
        String address = System.getProperty("robot.address");
        socket = new DatagramSocket(address == null ? new InetSocketAddress(PORT)
                : new InetSocketAddress(InetAddress.getByName(address), PORT));
        Thread thread = new Thread(this, "robot-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        int guide = 0;
        ByteArrayOutputStream message = null;
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                int n = packet.getLength();
                if (message != null) {
                    message.write(n);
                    byte[] m = message.toByteArray();
                    if (m.length >= 2 && m.length >= size(m)) {
                        message = null;
                        received(m, packet.getSocketAddress());
                    }
                }
                guide = n == GUIDE[guide] ? guide + 1 : n == GUIDE[0] ? 1 : 0;
                if (guide == GUIDE.length) {
                    message = new ByteArrayOutputStream();
                    guide = 0;
                }
            } catch (Exception e) {
                if (socket.isClosed()) {
                    return;
                }
                e.printStackTrace(); // a broken round: the next one comes after the guide code
            }
        }
    }

    /** The info length from the header's first two data nibbles; bit 7 flags a length under 16. */
    private static int length(byte[] m) {
        return ((m[0] & 0x0F) << 4 | (m[1] & 0x0F)) & 0x7F;
    }

    private static int size(byte[] m) {
        int length = length(m);
        return length / 4 * 6 + 8 + (length % 4 == 0 ? 0 : length % 4 + 2);
    }

    private static int nibbles(byte[] m, int i) {
        return (m[i] & 0x0F) << 4 | (m[i + 1] & 0x0F);
    }

    private void received(byte[] m, SocketAddress app) throws Exception {
        for (int i = 0; i < 8; i++) {
            check((m[i] >> 4 & 0x0F) == i, "header index");
        }
        int length = length(m);
        int passwordLength = nibbles(m, 4);
        check((CRC8.CRC8(new byte[]{(byte) passwordLength}) & 0xFF) == nibbles(m, 6), "password length CRC");
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        for (int offset = 8, index = 0; offset < m.length; offset += 6, index++) {
            byte[] p = Arrays.copyOfRange(m, offset, Math.min(offset + 6, m.length));
            int crc = p[0];
            p[0] = 0;
            check(p[1] == index && (CRC8.CRC8(p) & 0x7F) == crc, "packet " + index);
            info.write(p, 2, p.length - 2);
        }
        byte[] data = info.toByteArray();
        check(data.length == length && passwordLength < length, "length");
        byte[] ssid = Arrays.copyOfRange(data, passwordLength + 1, length);
        check((CRC8.CRC8(ssid) & 0xFF) == nibbles(m, 2), "SSID CRC");
        int randomNum = data[passwordLength] & 0xFF;
        JsonObject wifi = new JsonObject();
        wifi.addProperty("ssid", decrypt(ssid));
        wifi.addProperty("password", decrypt(Arrays.copyOf(data, passwordLength)));
        wifi.addProperty("randomNum", randomNum);
        synchronized (server.state) {
            server.state.add("robotWifi", wifi);
        }
        socket.send(new DatagramPacket(new byte[]{(byte) randomNum}, 1, app));
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("bad " + what);
        }
    }

    /** Undoes the protocol's AES (AES/CTR with a zero IV, the secret's bytes as key); no bytes: an empty password. */
    private static String decrypt(byte[] data) throws Exception {
        if (data.length == 0) {
            return "";
        }
        byte[] key = Arrays.copyOf(StandInServer.APP_SECRET.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
