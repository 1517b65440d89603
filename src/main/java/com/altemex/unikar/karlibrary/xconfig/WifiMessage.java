/*
 * Builds a framed byte sequence from an SSID and password, each AES-encrypted with `secret`, for
 * later use by code that reads `message`. The constructor joins the encrypted password, a random
 * byte and the encrypted SSID into `info`. It adds CRC8 checks and nibble-split header fields,
 * then cuts `info` into indexed, CRC-tagged packets. Being public, `randomNum` can be read by
 * other classes after construction.
 */
package com.altemex.unikar.karlibrary.xconfig;

import android.util.Log;

import com.altemex.unikar.karlibrary.protocol.AES;
import com.altemex.unikar.karlibrary.protocol.CRC8;

public class WifiMessage {
    int[] guideCode = {2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233};
    int length = 0;
    int size = 0;
    byte[] message;
    byte[] info;
    byte ssidCrc;
    byte[] ssidEncrypt;
    byte[] passwordEncrypt;
    public Integer randomNum = (int) ((Math.random() * 256) % 62) + 32;
    byte passwordLenCrc;

    public WifiMessage(String password, String SSID, String secret) throws Exception {
        ssidEncrypt = AES.encrypt(secret, SSID);
        if (password.length() == 0)
            passwordEncrypt = password.getBytes();
        else
            passwordEncrypt = AES.encrypt(secret, password);

        //info构成：passwordENCRYPT + randomNum + ssidENCRYPT	（Byte）
        length = (ssidEncrypt.length) + passwordEncrypt.length + 1;//Byte
        info = new byte[length];//Byte
        for (int i = 0; i < passwordEncrypt.length; i++) {
            info[i] = (byte) (passwordEncrypt[i] & 0xFF);
        }

        // The random byte sits between the password and SSID bytes, so the SSID starts at
        // `passwordEncrypt.length + 1`.
        info[passwordEncrypt.length] = (byte) (randomNum & 0xFF);
        Log.e("randomNum",info[passwordEncrypt.length]+"");
        for (int i = passwordEncrypt.length + 1; i < length; i++) {//+1是为了空出randomNum位
            info[i] = (byte) (ssidEncrypt[i - (passwordEncrypt.length) - 1] & 0xFF);
        }


        passwordLenCrc = CRC8.CRC8(new byte[]{(byte) passwordEncrypt.length});
        ssidCrc = CRC8.CRC8(ssidEncrypt);

        // Full 4-byte groups become 6-byte packets after the 8-byte header. A remainder adds its
        // own bytes plus 2 for CRC and index.
        if (length % 4 == 0) {
            size = length / 4 * 6 + 8;
            message = new byte[size];
        } else {
            size = length / 4 * 6 + 8 + length % 4 + 2;
            message = new byte[size];
        }

        //标志包是否完整
        if (length < 16) {
            length += 128;
        }

        // Each header byte carries its position 0–7 in the high nibble and one data nibble in the
        // low nibble, with the upper nibble of each value sent first.
        message[0] = (byte) ((0 << 4 & 0xF0) | (length >> 4 & 0x0F));
        if (length > 128) {
            length -= 128;
        }
        message[1] = (byte) ((0x1 << 4 & 0xF0) | (length & 0x0F));
        // `ssidCrc` is a signed byte, so the shift sign-extends it, but the `0x0F` mask keeps only
        // the wanted nibble.
        message[2] = (byte) ((0x2 << 4 & 0xF0) | (ssidCrc >> 4 & 0x0F));
        message[3] = (byte) ((0x3 << 4 & 0xF0) | (ssidCrc & 0x0F));
        message[4] = (byte) ((0x4 << 4 & 0xF0) | ((passwordEncrypt.length) >> 4 & 0x0F));
        message[5] = (byte) ((0x5 << 4 & 0xF0) | ((passwordEncrypt.length) & 0x0F));
        message[6] = (byte) ((0x6 << 4 & 0xF0) | ((passwordLenCrc) >> 4 & 0x0F));
        message[7] = (byte) ((0x7 << 4 & 0xF0) | ((passwordLenCrc) & 0x0F));

        int i = 0;
        // Packet i copies `info[4i..4i+3]` and lands at offset `8 + 6i` in `message`.
        for (i = 0; i < length / 4; i++) {
            byte[] subInfo = new byte[6];
            subInfo[0] = 0x00;//CRC值
            subInfo[1] = (byte) i;//index
            for (int j = 0; j < 4; j++) {
                subInfo[j + 2] = info[i * 4 + j];
            }
            subInfo[0] = (byte) (CRC8.CRC8(subInfo) & 0x7F);

            for (int j = 0; j < 6; j++) {
                message[i * 6 + j + 8] = subInfo[j];
            }
        }

        //不足一包的包
        if (length % 4 != 0) {
            // With 21 bytes of `info`, five full packets cover bytes 0–19, and this 3-byte packet
            // carries byte 20 at index 5.
            byte[] subInfo = new byte[length % 4 + 2];
            subInfo[0] = 0x00;
            subInfo[1] = (byte) (length / 4);

            for (int j = 0; j < length % 4; j++) {
                subInfo[j + 2] = info[length - length % 4 + j];
            }
            subInfo[0] = (byte) (CRC8.CRC8(subInfo) & 0x7F);

            for (int j = 0; j < length % 4 + 2; j++) {
                message[size - (length % 4 + 2) + j] = subInfo[j];
            }
        }
    }


}
