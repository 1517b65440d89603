/*
 * Produces MD5 digests as lowercase hex: generateFileMD5 streams a file through MessageDigest and
 * formats the digest with toHex, which SignatureUtil also calls for its string digest.
 */
package com.altemex.uniotaserver.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 摘要（小写十六进制）
 */
public class MD5Util {

    /**
     * 文件内容的 MD5；文件读不了时返回 ""
     */
    public static String generateFileMD5(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Reads in 8 KB chunks, so memory use does not grow with the file size.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            // Any failure, such as a missing file or an unavailable algorithm, is logged and
            // reported only through the empty result.
            LogUtil.E("MD5Util", "md5 of " + path + " failed: " + e);
            return "";
        } finally {
            // Closing in finally runs on success and on failure; a close error is printed but does
            // not change the returned value.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, giving ff, and %02x
            // pads small values, so 16 bytes always give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
