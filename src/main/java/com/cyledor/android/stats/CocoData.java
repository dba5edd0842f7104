package com.cyledor.android.stats;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the CocoData analytics service: the same static calls as the app makes, but it
 * records and sends nothing.
 */
public final class CocoData {

    private CocoData() {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onViewBegin(String viewName) {
    }

    public static void onViewEnd(String viewName) {
    }
}
