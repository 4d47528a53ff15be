/*
 * Stand-in for the CSJ ad SDK, an ad service that no registry here serves: no ad is fetched or
 * shown. init keeps the config; the ad manager hands out TTAdNative objects that "load" a
 * rewarded video for a slot and play it straight through.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    static TTAdConfig config;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
