/*
 * Packs an AES-encrypted Wi-Fi password and SSID, with one random byte between them, into the byte
 * frame `message`. The constructor does all the work. It builds `info`, takes CRC8 checks of the
 * encrypted SSID and of the encrypted password length, and writes an 8-byte header. It then splits
 * `info` into 6-byte packets of CRC, index and four data bytes, and ends with a shorter packet for
 * any leftover bytes.
 */
package com.altemex.unikar.karlibrary.xconfig;

import android.util.Log;

import com.altemex.unikar.karlibrary.protocol.AES;
import com.altemex.unikar.karlibrary.protocol.CRC8;

public class Message {
    int[] guideCode = {2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233};
    int length = 0;
    int size = 0;
    byte[] message;
    byte[] info;
    byte ssidCrc;
    byte[] ssidEncrypt;
    byte[] passwordEncrypt;
    /**
     * Yields 32 to 93: the remainder modulo 62 lies in 0..61 before 32 is added.
     */
    Integer randomNum = (int) ((Math.random() * 256) % 62) + 32;
    byte passwordLenCrc;

    public Message(String password, String SSID, String secret) throws Exception {
        ssidEncrypt = AES.encrypt(secret, SSID);
        // An empty password is not encrypted, so `passwordEncrypt` has zero bytes and `info`
        // starts with the random byte.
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

        info[passwordEncrypt.length] = (byte) (randomNum & 0xFF);
        Log.e("randomNum",info[passwordEncrypt.length]+"");
        for (int i = passwordEncrypt.length + 1; i < length; i++) {//+1是为了空出randomNum位
            info[i] = (byte) (ssidEncrypt[i - (passwordEncrypt.length) - 1] & 0xFF);
        }


        passwordLenCrc = CRC8.CRC8(new byte[]{(byte) passwordEncrypt.length});
        ssidCrc = CRC8.CRC8(ssidEncrypt);

        // If `info` has 33 bytes, the 8 full packets take 48 bytes and the header takes 8. The 1
        // leftover byte needs its 2-byte CRC/index prefix, so `size` is 59.
        if (length % 4 == 0) {
            size = length / 4 * 6 + 8;//8字节头 + 每4字节数据一个6字节包
            message = new byte[size];
        } else {
            size = length / 4 * 6 + 8 + length % 4 + 2;//8字节头 + 每4字节数据一个6字节包 + 不足一包的字节
            message = new byte[size];
        }

        //标志包是否完整
        if (length < 16) {
            // Lengths under 16 get bit 7 set, so the high nibble written into `message[0]` is 8
            // instead of 0. For example, 12 becomes 140, whose high nibble is 8.
            length += 128;
        }

        message[0] = (byte) ((0 << 4 & 0xF0) | (length >> 4 & 0x0F));
        // Removes that flag before `length` is used again to split `info` into packets.
        if (length > 128) {
            length -= 128;
        }
        message[1] = (byte)( (0x1 << 4 & 0xF0) | (length & 0x0F));
        //SSID的CRC值
        message[2] = (byte) ((0x2 << 4 & 0xF0) | (ssidCrc >> 4 & 0x0F));
        message[3] = (byte) ((0x3 << 4 & 0xF0) | (ssidCrc & 0x0F));
        //加密后密码长度
        message[4] = (byte) ((0x4 << 4 & 0xF0) | ((passwordEncrypt.length) >> 4 & 0x0F));
        message[5] = (byte) ((0x5 << 4 & 0xF0) | ((passwordEncrypt.length) & 0x0F));
        //加密后密码长度的CRC值
        message[6] = (byte) ((0x6 << 4 & 0xF0) | ((passwordLenCrc) >> 4 & 0x0F));
        message[7] = (byte) ((0x7 << 4 & 0xF0) | ((passwordLenCrc) & 0x0F));

        int i = 0;
        for (i = 0; i < length / 4; i++) {
            byte[] subInfo = new byte[6];
            subInfo[0] = 0x00;//CRC值
            subInfo[1] = (byte) i;//index
            for (int j = 0; j < 4; j++) {
                subInfo[j + 2] = info[i * 4 + j];
            }
            // The CRC covers all six bytes while the first is still zero, and is then cut to seven
            // bits.
            subInfo[0] = (byte) (CRC8.CRC8(subInfo) & 0x7F);

            for (int j = 0; j < 6; j++) {
                message[i * 6 + j + 8] = subInfo[j];//subInfo存放数据包，从8开始到size循环
            }
        }

        //不足一包的包
        if (length % 4 != 0) {
            // The leftover packet's index follows the last full packet. It goes at the end of
            // `message`, in the `length % 4 + 2` bytes that `size` reserved for it.
            byte[] subInfo = new byte[length % 4 + 2];//subInfo存放最后不足一包的数据
            subInfo[0] = 0x00;
            subInfo[1] = (byte) (length / 4);

            for (int j = 0; j < length % 4; j++) {
                subInfo[j + 2] = info[length - length % 4 + j];
            }
            //subInfo存放最后不足一包的数据的CRC值
            subInfo[0] = (byte) (CRC8.CRC8(subInfo) & 0x7F);

            for (int j = 0; j < length % 4 + 2; j++) {
                message[size - (length % 4 + 2) + j] = subInfo[j];//最后不足一包的数据包写入message末尾
            }
        }
    }

}
