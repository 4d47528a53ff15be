/*
 * Stand-in for TalkingData's game-analytics SDK (see TalkingDataGA): item purchases are recorded
 * in the app's log.
 */
package com.tendcloud.tenddata;

public class TDGAItem {
    public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
        TalkingDataGA.record("onPurchase", item, itemNumber, priceInVirtualCurrency);
    }
}
