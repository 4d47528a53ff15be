/*
 * Runs the CordovaAnalytics plugin through AppHost and checks the records it appends to the
 * analytics queue file, read back by type one JSON line at a time. getInfo answers a JSON object
 * of ids and settings, and the tests check that it agrees with the device record and that action
 * records carry the ids set by earlier actions.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAnalyticsTest {
    private final AppHost app = new AppHost();

    /**
     * Reads the whole queue on each call and keeps matching records in file order;
     * Files.readAllLines throws if the queue file does not exist yet.
     */
    private List<JSONObject> records(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        File queue = new File(app.activity.getFilesDir(), AnalyticsDataStorage.QUEUE_FILE_NAME);
        for (String line : Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8)) {
            JSONObject record = new JSONObject(line);
            if (record.getString("type").equals(type)) {
                found.add(record);
            }
        }
        return found;
    }

    private JSONObject info() throws Exception {
        // Also asks for the LobbySiteName key, answered beside the standard fields.
        return new JSONObject(app.exec("CordovaAnalytics", "getInfo", "[[\"LobbySiteName\"]]").next().getMessage());
    }

    @Test
    public void startQueuesDeviceInfoAndOneActiveADay() throws Exception {
        // Polls for up to 100 times 50 ms, five seconds, since DeviceInfo is queued on a separate
        // thread.
        for (int i = 0; i < 100 && records("DeviceInfo").isEmpty(); ++i) {
            Thread.sleep(50); // queued by the device-info thread
        }
        JSONObject device = records("DeviceInfo").get(0).getJSONObject("customInfo");
        assertEquals("android", device.getString("os"));
        assertEquals("com.ixsator.hgsg", device.getString("bundleID"));
        String udid = info().getString("udid");
        // The device record's uuid must be the same id that getInfo reports as udid, 32 characters
        // long.
        assertEquals(udid, device.getString("uuid"));
        assertEquals(32, udid.length());

        // A second start in the same app storage must reuse the stored udid and must not queue a
        // second Active record.
        AppHost second = new AppHost();
        assertEquals(udid, new JSONObject(second.exec("CordovaAnalytics", "getInfo", "[[]]").next().getMessage()).getString("udid"));
        assertEquals(1, records("Active").size());
    }

    @Test
    public void getInfoAnswersTheManifestValues() throws Exception {
        JSONObject info = info();
        assertEquals("official", info.getString("channelName"));
        assertEquals("cn", info.getString("siteName"));
        assertEquals("lobby", info.getString("contentRealm"));
        assertEquals("cn", info.getString("LobbySiteName"));
    }

    @Test
    public void actionsQueueTheirRecordsWithTheIdsSetBefore() throws Exception {
        // Order matters: the sub-app and account ids set by the first two actions are expected on
        // later records such as Pay.
        app.exec("CordovaAnalytics", "onSubAppStart", "[\"sub1\"]");
        // The login record is queued under the type Logon.
        app.exec("CordovaAnalytics", "onLogin", "[{\"accountId\": \"acc1\"}]");
        app.exec("CordovaAnalytics", "onPay", "[\"order1\", 6, \"wechat\", \"gems\"]");
        app.exec("CordovaAnalytics", "onConsume", "[6, \"sword\"]");
        app.exec("CordovaAnalytics", "onEvent", "[{\"level\": \"3\"}]");
        PluginResult last = app.exec("CordovaAnalytics", "onPublicEvent", "[\"Share\", {\"to\": \"moments\"}]").next();
        assertEquals(PluginResult.Status.OK.ordinal(), last.getStatus());

        assertEquals("sub1", records("AppStart").get(0).getString("subAppID"));
        assertEquals("acc1", records("Logon").get(0).getString("accountID"));
        JSONObject pay = records("Pay").get(0);
        assertEquals("sub1", pay.getString("subAppID"));
        assertEquals("acc1", pay.getString("accountID"));
        JSONObject payInfo = pay.getJSONObject("customInfo");
        assertEquals("order1", payInfo.getString("OrderID"));
        // Amounts are stored as text, so the amount 6 reads back as 6.0, in Currency for a pay and
        // in Price for a consume.
        assertEquals("6.0", payInfo.getString("Currency"));
        assertEquals("wechat", payInfo.getString("PayMethod"));
        assertEquals("gems", payInfo.getString("ItemName"));
        assertEquals("6.0", records("Consume").get(0).getJSONObject("customInfo").getString("Price"));
        assertEquals("3", records("Event").get(0).getJSONObject("customInfo").getString("level"));
        JSONObject share = records("Share").get(0);
        assertEquals("moments", share.getJSONObject("customInfo").getString("to"));
        // A public event carries the channel like every other record.
        assertEquals("official", share.getString("channelName"));
    }

    @Test
    public void onLoginWithoutAccountIdQueuesNothing() throws Exception {
        // Without accountId the action throws JSONException, and no Logon record is left behind.
        assertThrows(JSONException.class, () -> app.exec("CordovaAnalytics", "onLogin", "[{\"name\": \"x\"}]"));
        assertTrue(records("Logon").isEmpty());
    }
}
