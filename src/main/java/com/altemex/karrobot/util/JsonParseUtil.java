package com.altemex.karrobot.util;

import com.altemex.karrobot.model.DeviceStatusBean;
import com.altemex.unikar.karlibrary.model.DeviceUniqueInfo;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The library's JSON helper plus the list parsers of the app's cached device data.
 */
public class JsonParseUtil extends com.altemex.unikar.karlibrary.util.JsonParseUtil {

    /**
     * Parses a JSON array of devices (udid, dAppkey); null for empty or malformed JSON.
     */
    public static List<DeviceUniqueInfo> json2DeviceUniqueInfoArray(String json) {
        return json2List(json, new TypeToken<List<DeviceUniqueInfo>>() {
        });
    }

    /**
     * Parses a JSON array of device statuses (udid, online, playing); null for empty or
     * malformed JSON.
     */
    public static List<DeviceStatusBean.DeviceStatus> json2DeviceStatusArray(String json) {
        return json2List(json, new TypeToken<List<DeviceStatusBean.DeviceStatus>>() {
        });
    }

    private static <T> List<T> json2List(String json, TypeToken<List<T>> type) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, type.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
