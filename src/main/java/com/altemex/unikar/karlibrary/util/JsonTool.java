package com.altemex.unikar.karlibrary.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson helpers that let parse errors through to the caller.
 */
public class JsonTool {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
