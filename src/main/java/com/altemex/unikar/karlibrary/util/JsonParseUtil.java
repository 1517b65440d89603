package com.altemex.unikar.karlibrary.util;

import com.google.gson.Gson;

/**
 * JSON to object and back with Gson.
 */
public class JsonParseUtil {
    protected static final Gson GSON = new Gson();

    /**
     * Returns null for empty or malformed JSON.
     */
    public static <T> T json2Object(String json, Class<T> clazz) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static String object2Json(Object object) {
        return GSON.toJson(object);
    }
}
