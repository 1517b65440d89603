/*
 * Builds the signature of a VersionInfo from its nine request fields, using MD5Util.toHex for the
 * hex output.
 */
package com.altemex.uniotaserver.utils;

import com.altemex.uniotaserver.client.VersionInfo;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 版本检测请求的签名：除 signature 外的全部请求参数按参数名排序，拼成 k1=v1&k2=v2...（null 作空串），
 * 取 UTF-8 字节的 MD5 小写十六进制
 */
public class SignatureUtil {

    public static String buildOtaSignature(VersionInfo info) throws Exception {
        // TreeMap orders keys by String order, so the joined text reads appKey, channelCode, gps,
        // hardwareType, osType, pkgName, timestamp, udid, version whatever the insertion order.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("appKey", info.getAppkey());
        params.put("osType", info.getOSType());
        params.put("version", info.getVersionInfo());
        params.put("timestamp", info.getTimeStamp());
        params.put("udid", info.getUdid());
        params.put("channelCode", info.getChannelCode());
        params.put("pkgName", info.getPkgName());
        params.put("hardwareType", info.getHardwareType());
        params.put("gps", info.getGps());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator is only written before the second and later entries, so there is no
            // leading or trailing &.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        // Unlike MD5Util.generateFileMD5, a missing algorithm or charset here is thrown to the
        // caller, not turned into an empty string.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return MD5Util.toHex(digest.digest(sb.toString().getBytes("UTF-8")));
    }
}
