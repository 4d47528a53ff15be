/*
 * Stand-in for TalkingData's game-analytics SDK, which no registry here serves. Each call that
 * TalkingdataCordova makes is recorded, with its name and values, in the app's log under the tag
 * "TalkingDataGA", so that a run shows what reached the SDK.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

public class TalkingDataGA {
    static final String TAG = "TalkingDataGA";

    static void record(String event, Object... values) {
        Log.i(TAG, event + " " + Arrays.toString(values));
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        record("onEvent", eventId, eventData);
    }

    public static void onPause(Activity activity) {
        record("onPause", activity.getLocalClassName());
    }

    public static void onResume(Activity activity) {
        record("onResume", activity.getLocalClassName());
    }
}
