/*
 * Stand-in for the TalkingData SDK's TCAgent (not served by any Maven registry), written from the
 * app's callers. Sends nothing anywhere: each call only writes a debug log line under the tag
 * "TCAgent". Never throws, whatever the Activity (null included).
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

public class TCAgent {
    private static final String TAG = "TCAgent";

    private TCAgent() {
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }
}
