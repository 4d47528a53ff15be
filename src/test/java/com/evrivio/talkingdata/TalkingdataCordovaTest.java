/*
 * Checks the calls that the TalkingdataCordova plugin makes into the analytics SDK, read back in
 * order from the messages logged under the tag TalkingDataGA. The log is cleared before each test,
 * so only that test's calls are seen.
 */
package com.evrivio.talkingdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalkingdataCordovaTest {
    private final AppHost app = new AppHost();

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /** What reached the SDK, in order. */
    private List<String> sdkCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingDataGA")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private void run(String action, String args) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), app.exec("TalkingdataCordova", action, args).next().getStatus());
    }

    @Test
    public void actionsReachTheSdk() throws Exception {
        run("init", "[]");
        run("onLogin", "[{\"accountId\": \"10\", \"accountName\": \"Bob\"}]");
        // When accountName equals accountId, only setAccount is expected, with no setAccountName.
        run("onLogin", "[{\"accountId\": \"11\", \"accountName\": \"11\"}]");
        run("onConsume", "[6, \"sword\"]");
        // A pay must reach the SDK as a charge request followed by a charge success for the same
        // order id.
        run("onPay", "[\"order1\", 6, \"wechat\", \"gems\"]");
        run("onEvent", "[\"levelUp\", {\"level\": 3}]");
        assertEquals(List.of(
                "setAccount [10]", "setAccountName [10, Bob]", "setAccount [11]",
                "onPurchase [sword, 1, 6.0]",
                "onChargeRequest [order1, gems, 6.0, CNY, 60.0, wechat]", "onChargeSuccess [order1]",
                "onEvent [levelUp, {level=3}]"), sdkCalls());
    }

    @Test
    public void pauseAndResumeReachTheSdk() {
        // Pausing and resuming the activity, with no plugin action at all, must still reach the
        // SDK with the activity's simple name.
        app.controller.pause().resume();
        assertEquals(List.of("onPause [MainActivity]", "onResume [MainActivity]"), sdkCalls());
    }

    @Test
    public void onLoginWithoutAccountNameThrows() {
        // A missing accountName throws before setAccount is called, so nothing reaches the SDK.
        assertThrows(JSONException.class, () -> app.exec("TalkingdataCordova", "onLogin", "[{\"accountId\": \"10\"}]"));
        assertEquals(List.of(), sdkCalls());
    }
}
