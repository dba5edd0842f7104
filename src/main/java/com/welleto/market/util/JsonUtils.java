package com.welleto.market.util;

import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson wrapper: JSON text into an object of the given class.
 */
public final class JsonUtils {

    // Bitmap fields (CoCoAppInfo.cocosPlayBg) are filled in by the app, never by the JSON; skipping them keeps Gson from
    // reflecting into the platform's Bitmap class.
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            return c == Bitmap.class;
        }
    }).create();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
