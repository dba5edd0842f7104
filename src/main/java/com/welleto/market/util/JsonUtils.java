package com.welleto.market.util;

import com.google.gson.Gson;

/**
 * Gson wrapper: JSON text into an object of the given class.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
