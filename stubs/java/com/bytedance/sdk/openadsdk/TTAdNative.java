/*
 * Stand-in for the CSJ ad SDK (see TTAdSdk): loading answers later on the main thread, as a
 * network load would; it fails when the app id or the slot's code id is empty.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
    }

    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        final TTAdConfig config = TTAdSdk.config;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config == null || config.appId.isEmpty()) {
                    listener.onError(-1, "app id is empty");
                } else if (adSlot.codeId.isEmpty()) {
                    listener.onError(-2, "code id is empty");
                } else {
                    listener.onRewardVideoAdLoad(new TTRewardVideoAd(adSlot));
                    listener.onRewardVideoCached();
                }
            }
        });
    }
}
