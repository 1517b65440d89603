/*
 * Checks the byte layout WifiMessage builds from a password, an SSID and a secret. assertLayout
 * recomputes the info bytes with AES and CRC8, then checks the 8-byte header and the packets that
 * follow. The two tests add exact header bytes and lengths for concrete inputs.
 */
package com.altemex.unikar.karlibrary.xconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altemex.unikar.karlibrary.protocol.AES;
import com.altemex.unikar.karlibrary.protocol.CRC8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiMessageTest {
    private static final String SECRET = "YOUR_APP_SECRET";

    /**
     * info: password, randomNum, SSID. message: 8 header bytes (index, data nibble), then info in
     * packets of a 7-bit CRC taken with itself zero, the index and 4 bytes, the last one shorter.
     */
    private static void assertLayout(byte[] m, byte[] info, String password, String ssid, int randomNum)
            throws Exception {
        // An empty password contributes no bytes at all, not an encrypted empty string.
        byte[] pass = password.isEmpty() ? new byte[0] : AES.encrypt(SECRET, password);
        byte[] name = AES.encrypt(SECRET, ssid);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(pass);
        expected.write(randomNum);
        expected.write(name);
        assertArrayEquals(expected.toByteArray(), info);
        assertTrue(randomNum >= 32 && randomNum <= 93);

        int length = info.length;
        byte passCrc = CRC8.CRC8(new byte[]{(byte) pass.length});
        // lengths under 16 carry the flag 8 in the first nibble
        int[] nibbles = {length < 16 ? 8 : length >> 4, length, CRC8.CRC8(name) >> 4, CRC8.CRC8(name), pass.length >> 4, pass.length,
                passCrc >> 4, passCrc};
        for (int i = 0; i < 8; i++) {
            // Byte i holds i in its high nibble and a data nibble in the low one; e.g. i 1 with
            // length 22 (0x16) gives 0x16.
            assertEquals(i << 4 | nibbles[i] & 0x0F, m[i] & 0xFF);
        }
        // Ceiling of length / 4: 22 bytes give 6 packets, 5 full and one of 2, so the message has
        // 8 + 22 + 12 = 42 bytes.
        int packets = (length + 3) / 4;
        assertEquals(8 + length + 2 * packets, m.length);
        for (int k = 0; k < packets; k++) {
            // Packet k starts at 8 + 6k and holds a CRC byte, the index, then up to 4 info bytes;
            // the last packet may be cut short.
            byte[] p = Arrays.copyOfRange(m, 8 + 6 * k, Math.min(14 + 6 * k, m.length));
            assertEquals(k, p[1]);
            assertArrayEquals(Arrays.copyOfRange(info, 4 * k, Math.min(4 * k + 4, length)),
                    Arrays.copyOfRange(p, 2, p.length));
            byte crc = p[0];
            p[0] = 0;
            assertEquals(CRC8.CRC8(p) & 0x7F, crc);
        }
    }

    @Test
    public void packetsAndHeader() throws Exception {
        WifiMessage w = new WifiMessage("pass-word", "Home Network", SECRET);
        assertLayout(w.message, w.info, "pass-word", "Home Network", w.randomNum);
        // 9 + 1 + 12 bytes: no length flag, a last packet of two bytes
        assertEquals(0x01, w.message[0]);
        assertEquals(0x16, w.message[1]);
        assertEquals(42, w.message.length);
        // Message is checked against the same layout, here with a long password.
        Message m = new Message("a long Wi-Fi password", "Cafe", SECRET);
        assertLayout(m.message, m.info, "a long Wi-Fi password", "Cafe", m.randomNum);
    }

    @Test
    public void emptyPasswordAddsNoBytesAndShortLengthIsFlagged() throws Exception {
        WifiMessage w = new WifiMessage("", "Home", SECRET);
        assertLayout(w.message, w.info, "", "Home", w.randomNum);
        // Info is 5 bytes (no password, one random byte, 4 SSID bytes), which is under 16, so the
        // first data nibble is the flag 8.
        assertEquals(0x08, w.message[0]);
        assertEquals(0x15, w.message[1]);
        // A zero password length and its CRC leave header bytes 4 to 7 with empty low nibbles, so
        // the CRC of a single zero byte is 0 here.
        assertArrayEquals(new byte[]{0x40, 0x50, 0x60, 0x70}, Arrays.copyOfRange(w.message, 4, 8));
        // 2 packets: 8 + 5 + 2 * 2 = 17.
        assertEquals(17, w.message.length);
    }
}
