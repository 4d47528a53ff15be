package com.evrivio.sdanalytics;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of analytics records kept in the app's private storage, so that it outlives the process:
 * one JSON object a line in QUEUE_FILE_NAME under getFilesDir(). Each record carries its type,
 * the time, the ids and the channel that were set before it, and its custom fields. Methods are
 * synchronized, since the device-info thread and the plugin's thread queue at the same time.
 */
public class AnalyticsDataStorage {
    static final String QUEUE_FILE_NAME = "sdanalytics_queue.jsonl";

    private String m_deviceID = "";
    private String m_appID = "";
    private String m_subAppID = "";
    private String m_accountID = "";
    private String m_channelName = "";
    private String m_siteName = "";

    public synchronized void init(Context context, String deviceID, String appID, String channelName, String siteName) {
        m_deviceID = deviceID;
        m_appID = appID;
        m_channelName = channelName;
        m_siteName = siteName;
    }

    public synchronized void setSubAppID(String subAppID) {
        m_subAppID = subAppID;
    }

    public synchronized void setAccountID(String accountID) {
        m_accountID = accountID;
    }

    public void QueueRecord(Context context, String type) {
        QueueRecord(context, type, null);
    }

    public synchronized void QueueRecord(Context context, String type, Map<String, String> customInfo) {
        try {
            JSONObject record = new JSONObject();
            record.put("type", type);
            record.put("time", System.currentTimeMillis());
            record.put("deviceID", m_deviceID);
            record.put("appID", m_appID);
            record.put("subAppID", m_subAppID);
            record.put("accountID", m_accountID);
            record.put("channelName", m_channelName);
            record.put("siteName", m_siteName);
            if (customInfo != null) {
                record.put("customInfo", new JSONObject(customInfo));
            }
            // One write of the whole line, in append mode, so records never interleave.
            try (FileOutputStream os = new FileOutputStream(new File(context.getFilesDir(), QUEUE_FILE_NAME), true)) {
                os.write((record.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            android.util.Log.e("AnalyticsDataStorage", "cannot queue record " + type, e);
        }
    }
}
