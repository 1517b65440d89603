/*
 * Signs a request by hashing its header fields, the call's parameters and the app secret with MD5.
 */
package com.altemex.unikar.karlibrary.util;

import com.altemex.unikar.karlibrary.model.TCL;
import com.common.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class SignatureUtil {

    /**
     * Lower-case hex MD5 of appKey + timestamp + each parameter (null as "") + Config.APP_SECRET.
     */
    public static String getSignature(TCL tcl, List<String> params) {
        StringBuilder sb = new StringBuilder();
        // Parts are joined with no separator, so their order alone decides the result: appKey "k",
        // timestamp "17" and params ["a", null] give "k17a" followed by the secret.
        sb.append(tcl.getAppKey()).append(tcl.getTimestamp());
        for (String param : params) {
            sb.append(param == null ? "" : param);
        }
        sb.append(Config.APP_SECRET);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits, so the 16-byte digest always gives 32
                // characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
