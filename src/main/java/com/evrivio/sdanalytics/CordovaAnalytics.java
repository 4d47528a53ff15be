/*
 * Builds a device profile when the plugin starts, derives a persistent 16-byte device ID, and
 * passes analytics records to a shared AnalyticsDataStorage: device info, a once-per-day active
 * mark, sub-app start, login, pay, consume and custom events. pluginInitialize must run before
 * anything else. It creates the static storage, reads manifest meta-data, collects device info
 * (which computes the ID), initializes storage, then queues the device report on a background
 * thread and records activity. execute routes JavaScript actions, and every action except getInfo
 * first runs the daily active check. The ID is kept in three copies: an app-private file, default
 * shared preferences and an external-storage file.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaAnalytics extends CordovaPlugin {

    private static final String TAG = "CordovaAnalytics";
    private String m_device_uuid;
    private String m_channelName;
    private String m_siteName;
    private String m_contentRealm;
    private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
    private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
    private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
    private static final String ID_FILE_NAME = ".sdadtracid";
    private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");
    /**
     * Static, so it is shared by all plugin instances in the process. It is created only in
     * pluginInitialize, so every method that queues a record depends on that having run first.
     */
    private static AnalyticsDataStorage s_dataStorage;
    private String m_android_package_name;
    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        Context context = cordova.getActivity().getApplicationContext();
        if(s_dataStorage == null) {
            s_dataStorage = new AnalyticsDataStorage();
        }
        // Defaults so getInfo reports empty strings if the meta-data lookup throws, for example
        // when the manifest has no meta-data and info.metaData is null. m_contentRealm gets no
        // default and stays null in that case.
        m_channelName = "";
        m_siteName = "";
        m_android_package_name = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            m_channelName = info.metaData.getString("LobbyChannelName", "");
            m_siteName = info.metaData.getString("LobbySiteName", "");
            m_contentRealm = info.metaData.getString("LobbyContentRealm", "");
        } catch (Exception e){}
        // Computing the device ID here reads and writes files and preferences on the calling
        // thread.
        Map<String,String> deviceInfo = getDeviceInfo(this.cordova);
        deviceInfo.put("os", "android");
        deviceInfo.put("bundleID", m_android_package_name);
        m_device_uuid = deviceInfo.get("uuid");
        // Storage is initialized before ReportDeviceInfo and RecordActive, because both queue
        // records through it.
        s_dataStorage.init(cordova.getActivity() ,m_device_uuid, "", m_channelName, m_siteName);

        ReportDeviceInfo(context, deviceInfo);
        RecordActive();
    }

    /**
     * Runs the advertising-ID lookup and the DeviceInfo queueing on a new thread, so
     * pluginInitialize returns without waiting for them. The map is still being filled with aaid
     * fields after the caller has returned.
     */
    private void ReportDeviceInfo(Context context, Map<String,String>deviceInfo) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                getAAID(deviceInfo);
                s_dataStorage.QueueRecord(context, "DeviceInfo", deviceInfo);
            }
        });
        thread.start();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getInfo is answered before RecordActive, so reading info alone never counts as daily
        // activity.
        if (action.equals("getInfo")) {
            this.getInfo(args, callbackContext);
            return true;
        }
        this.RecordActive();

        if (action.equals("onSubAppStart")) {
            this.onSubAppStart(args, callbackContext);
            return true;
        }
        if (action.equals("onLogin")) {
            this.onLogin(args, callbackContext);
            return true;
        }
        if (action.equals("onPay")) {
            this.onPay(args, callbackContext);
            return true;
        }
        if (action.equals("onConsume")) {
            this.onConsume(args, callbackContext);
            return true;
        }
        if (action.equals("onEvent")) {
            this.onEvent(args, callbackContext);
            return true;
        }
        if (action.equals("onPublicEvent")) {
            this.onPublicEvent(args, callbackContext);
            return true;
        }
        // Returning false tells Cordova the action name is not handled.
        return false;
    }

    private void getInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("udid", m_device_uuid);
        info.put("channelName", m_channelName);
        info.put("siteName", m_siteName);
        info.put("contentRealm", m_contentRealm);
        info.put("os", "android");
        try {
            ApplicationInfo ai = cordova.getActivity().getApplicationContext().getPackageManager().getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // args[0] must be an array of meta-data key names, and each key found is added as a
            // string. A requested key such as "os" overwrites the fixed value put above. If args
            // or the bundle is missing, the exception is swallowed, keys added so far remain, and
            // success is still sent.
            JSONArray fields = args.getJSONArray(0);
            for (int i = 0; i < fields.length(); ++i) {
                String key = fields.getString(i);
                if (bundle.containsKey(key))
                    info.put(key, bundle.get(key).toString()); // meta data values are reported as strings
            }
        } catch (Exception e){}
        callbackContext.success(info);
    }

    private void onSubAppStart(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String subID = args.getString(0);
        // The sub-app ID is stored before the AppStart record is queued.
        s_dataStorage.setSubAppID(subID);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "AppStart");
        // Attaches the sub-app ID as custom user data to Bugly crash reports.
        CrashReport.putUserData(cordova.getActivity().getApplicationContext(), "AppID", subID);
        callbackContext.success();
    }

    private void onLogin(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[0] must be an object with an accountId field; otherwise a JSONException leaves
        // execute and no callback is sent.
        String account = args.getJSONObject(0).getString("accountId");
        s_dataStorage.setAccountID(account);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Logon");
        callbackContext.success();
    }

    private void onConsume(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The price is stored through Double.toString, so a JavaScript 6 is recorded as "6.0".
        Double price = args.getDouble(0);
        String itemName = args.getString(1);
        Map<String, String> customInfo =  new HashMap<String, String>();
        customInfo.put("ItemName", itemName);
        customInfo.put("Price", price.toString());
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Consume", customInfo);
        callbackContext.success();
    }



    private void onPay(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Arguments are positional: order ID, amount, pay method, item name. The amount is stored
        // as a Double string, e.g. 12.5 becomes "12.5".
        String orderId = args.getString(0);
        Double currency = args.getDouble(1);
        String payMethod = args.getString(2);
        String itemName = args.getString(3);
        Map<String, String> customInfo =  new HashMap<String, String>();
        customInfo.put("PayMethod", payMethod);
        customInfo.put("OrderID", orderId);
        customInfo.put("Currency", currency.toString());
        customInfo.put("ItemName", itemName);
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Pay", customInfo);
        callbackContext.success();
    }

    private void onEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        args.getString(0);
        // args[0] must be a flat object. Each value is converted by getString, so a number 5
        // becomes "5" and a nested object becomes its JSON text.
        JSONObject jso = args.getJSONObject(0);
        Map<String, String> customInfo =  new HashMap<String, String>();
        for (Iterator iter = jso.keys(); iter.hasNext(); ) {
            String key = (String) iter.next();
            customInfo.put(key, jso.getString(key));
        }
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Event", customInfo);
        callbackContext.success();
    }

    private void onPublicEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unlike onEvent, the record type is the caller's name at index 0, and the fields come
        // from index 1.
        String eventName = args.getString(0);
        JSONObject jso = args.getJSONObject(1);
        Map<String, String> customInfo =  new HashMap<String, String>();
        for (Iterator iter = jso.keys(); iter.hasNext(); ) {
            String key = (String) iter.next();
            customInfo.put(key, jso.getString(key));
        }
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), eventName, customInfo);
        callbackContext.success();
    }


    /**
     * Pause and resume both run the daily check. An app left open past midnight is counted again
     * at its next pause, resume or action.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        this.RecordActive();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        this.RecordActive();
    }

    /**
     * Only the day-of-year number is stored. If day 45 is stored, a call on day 46 queues Active
     * and stores 46, while further calls on day 46 do nothing. The default of -1 means the very
     * first call always records.
     */
    private void RecordActive() {
        Context context = cordova.getActivity().getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int lastRecordDay = sp.getInt(LAST_ACTIVE_RECORD_PREF_KEY, -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (lastRecordDay != currentDay) {
            s_dataStorage.QueueRecord(context, "Active");
            // commit writes synchronously. It runs after queueing, so the day is stored only once
            // the record has been handed to storage.
            sp.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY, currentDay).commit();
        }
    }

    /**
     * Picks the first valid 16-byte copy in this order: private file, preference, external file.
     * It generates a new ID only if none exist. For example, with no private file but a preference
     * value, the preference bytes are used and copied to the private file, and to the external
     * file if that is absent. Existing copies are never overwritten, so differing copies persist
     * and the higher-priority one wins.
     */
    private String getUniqueID(CordovaInterface cordova, Map<String,String>deviceInfo) {
        Context context = cordova.getActivity().getApplicationContext();
        File ID_Stored_File = GetUUIDStorageFile();
        File private_device_id_file = new File(context.getFilesDir().getAbsolutePath() + File.separator + PRIVATE_ID_FILE_NAME);
        byte[] uuid = null;
        byte[] privateFileID = tryReadIDFromFile(private_device_id_file);
        byte[] fileID = tryReadIDFromFile(ID_Stored_File);
        byte[] privateID = tryReadIDFromPref(context, PRIVATE_ID_PREF_KEY);
        if(privateFileID != null)
            uuid = privateFileID;
        else if(privateID != null)
            uuid = privateID;
        else if(fileID != null)
            uuid = fileID;
        if (uuid == null) {
            uuid = GenerateDeviceID(context, deviceInfo);
        }
        if(privateFileID == null) {
            tryWriteIDToFile(uuid, private_device_id_file);
        }
        if(privateID == null) {
            tryWriteIDToPref(context, uuid, PRIVATE_ID_PREF_KEY);
        }
        if(fileID == null) {
            tryWriteIDToFile(uuid, ID_Stored_File);
        }

        String uuid_str = byte2Hex(uuid);
        return uuid_str;
    }

    /**
     * Only one read of exactly 16 bytes is accepted. A shorter file yields null, and a longer one
     * supplies its first 16 bytes.
     */
    private byte[] tryReadIDFromFile(File f) {
        if (f == null || !f.exists() || !f.canRead()) {
            return null;
        }
        try {
            FileInputStream is = new FileInputStream(f);
            byte[] buf = new byte[16];
            int c = is.read(buf, 0, 16);
            is.close();
            if (16 == c)
                return buf;
        } catch (IOException e) {
        }
        return null;
    }

    private void tryWriteIDToFile(byte[] id, File  f) {
        if (f == null) {
            return;
        }
        try {
            // 会存在路径不存在exception
            String parentDir =  f.getParent();
            File pFile = new File(parentDir);

            if (!pFile.exists()) {
                pFile.mkdirs();
            }
            if (pFile.exists()) {
                // createNewFile returns false when the file already exists, so an existing file is
                // left untouched even if tryReadIDFromFile rejected it.
                if(f.createNewFile()) {
                    FileOutputStream os = new FileOutputStream(f);
                    try {
                        os.write(id);
                    } catch (IOException e) {
                        os.close();
                        f.delete();
                        throw e;
                    }
                    os.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private byte[] tryReadIDFromPref(Context context, String key) {
        byte[] id = null;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads the constant key rather than the key parameter; the only caller passes that
            // same constant.
            String id_str = sp.getString(PRIVATE_ID_PREF_KEY, null);
            if (id_str == null)
                return null;
            // A malformed string throws and is swallowed, and a decoded length other than 16 is
            // discarded; both cases return null.
            id = Base64.decode(id_str, Base64.DEFAULT);
            if (id.length != 16)
                id = null;

        } catch (Exception e) { }
        return id;
    }

    private void tryWriteIDToPref(Context context, byte[] id, String key) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                // Base64.DEFAULT appends a trailing newline, which the decoder in
                // tryReadIDFromPref ignores.
                editor.putString(key, Base64.encodeToString(id, Base64.DEFAULT));
                editor.commit();
            }
        } catch (Exception e) { }
    }

    private String byte2Hex(byte[] b)
    {
        String des="";
        String tmp=null;
        for(int i=0;i<b.length;i++){
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. Byte 0x0A
            // gives 0x10A, then "10a", then "0a". Output is lowercase, and 16 bytes give 32
            // characters.
            tmp=(Integer.toString((b[i]&0xFF)+0x100,16)).substring(1);
            des+=tmp;
        }
        return des;
    }

    private File GetUUIDStorageFile() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Points to tencent/.sdadtracid under the external storage root. When storage is not
            // mounted it returns null, and both the read and the write then skip this copy.
            String dir_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent" + File.separator + ID_FILE_NAME;
            return new File(dir_path);
        }
        return null;
    }

    /**
     * The MD5 digest is 16 bytes, matching the ID length. The seed argument does not affect the
     * result. On failure, null is returned and the caller falls back to random bytes.
     */
    private byte[] hashString(String _str, int _seed) {
        byte[] ret = null;
        try {
            ret = MessageDigest.getInstance("MD5").digest(_str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return ret;
    }

    /**
     * An ID derived from the MAC is reproducible: if every stored copy is lost, the same MAC
     * regenerates the same ID. Without a usable MAC, the ID is random and cannot be recovered.
     */
    private byte[] GenerateDeviceID(Context context, Map<String,String> deviceInfo) {
        byte[] ret = null;
        if (deviceInfo.containsKey("mac")) {
            ret = hashString(deviceInfo.get("mac"), 3);
        }
        if (ret == null) {
            ret = GenerateRandomID(context);
        }
        return ret;
    }

    private byte[] GenerateRandomID(Context context)   {
        SecureRandom secure_random = new SecureRandom();
        byte[] bytes = new byte[16];
        secure_random.nextBytes(bytes);
        return bytes;
    }

    /**
     * The order matters. The MAC must be in the map before getUniqueID, because GenerateDeviceID
     * reads it. The uuid entry is added only afterwards.
     */
    private Map<String, String> getDeviceInfo(CordovaInterface cordova) {
        Map<String,String> deviceInfo = new HashMap<String,String>();
        GetIMEI(deviceInfo);
        String mac = getMac(cordova.getActivity().getApplicationContext());
        if (mac != null) {
            deviceInfo.put("mac", mac);
        }
        String device_uuid = getUniqueID(cordova, deviceInfo);
        deviceInfo.put("uuid", device_uuid);
        getDeviceModelInfo(deviceInfo);
        getDeviceOSInfo(deviceInfo);
        getSoftwareEnv(deviceInfo);
        return deviceInfo;
    }

    @android.annotation.TargetApi(Build.VERSION_CODES.O)
    private void getDeviceModelInfo(Map<String, String> deviceInfo) {
        if(!Build.MANUFACTURER.isEmpty())
            deviceInfo.put("manufacturer", Build.MANUFACTURER);

        if(!Build.MODEL.isEmpty())
            deviceInfo.put("model", Build.MODEL);

        String hw_serial = null;

        // From Android O onward, the serial needs READ_PHONE_STATE. Build.UNKNOWN ("unknown") is
        // filtered out so only real serials are reported.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if(hasPermission(android.Manifest.permission.READ_PHONE_STATE)) {
                try{
                    hw_serial = Build.getSerial();
                } catch (SecurityException ex) { }
            }
        } else {
            hw_serial = Build.SERIAL;
        }

        if(hw_serial != null && !hw_serial.equals("unknown"))
            deviceInfo.put("hw_serial", hw_serial);
    }

    private void getDeviceOSInfo(Map<String, String> deviceInfo) {
        deviceInfo.put("os_release", Build.VERSION.RELEASE);
        deviceInfo.put("os_api", Integer.toString(Build.VERSION.SDK_INT));
    }

    private void getSoftwareEnv(Map<String, String> deviceInfo) {
    }


    @android.annotation.TargetApi(Build.VERSION_CODES.O)
    private void GetIMEI(Map<String, String> deviceInfo) {
        TelephonyManager tm = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        // On O and later, getImei is tried first, with getMeid as the fallback for devices without
        // an IMEI. An all-zero MEID is discarded. A missing permission leaves imei null.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try{
                imei = tm.getImei();
                if(imei == null)
                {
                    imei = tm.getMeid();
                    if("000000000000000".equals(imei))
                        imei = null;
                }
            } catch (SecurityException exception) {

            }
        } else {
            try{
                imei = tm.getDeviceId();
            } catch (SecurityException exception) {

            }
        }

        String imsi = null;
        // Each identifier has its own try block, so a denied permission for one does not stop
        // collection of the others.
        try{
            imsi = tm.getSubscriberId();
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }
        String sim_sn = null;
        try{
            sim_sn = tm.getSimSerialNumber();
        }catch (SecurityException exception) {
        }

        String android_id = null;
        try{
            android_id =  Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        String mcc = null;
        String mnc = null;
        try{
            String operator = null;
            // The SIM operator is used only when the SIM is ready; otherwise the network operator
            // is used. The string is MCC then MNC, so "46001" splits into "460" and "01". Strings
            // of three characters or fewer are skipped.
            if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                operator = tm.getSimOperator();
            }
            if (operator == null) {
                operator = tm.getNetworkOperator();
            }
            if (operator != null && operator.length() > 3) {
                mcc = operator.substring(0, 3);
                mnc = operator.substring(3);
            }
        } catch (Exception e) {
        }


        // Only values actually obtained are added, so consumers must expect any of these keys to
        // be absent.
        if(imei != null)
            deviceInfo.put("imei", imei);
        if(imsi != null)
            deviceInfo.put("imsi", imsi);
        if(sim_sn != null)
            deviceInfo.put("sim_sn", sim_sn);
        if(android_id != null)
            deviceInfo.put("android_id", android_id);
        if (mcc != null) {
            deviceInfo.put("MCC", mcc);
            deviceInfo.put("MNC", mnc);
        }
    }

    private void getAAID(Map<String, String> deviceInfo) {
        try{
            // Reflection lets the plugin run without the Play services library. A missing class or
            // any call failure is logged and leaves the map unchanged.
            Class<?> AdvertisingIdClassRef = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfoFunc = AdvertisingIdClassRef.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = getAdvertisingIdInfoFunc.invoke(null, cordova.getActivity().getApplicationContext());

            Method getIdFunc = adInfo.getClass().getMethod("getId");
            Method isLATFunc = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            String aaid = (String)getIdFunc.invoke(adInfo);
            Boolean latEnabled = (Boolean)isLATFunc.invoke(adInfo);
            // aaidLimited is "1" when the user has limited ad tracking and "0" otherwise, and is
            // set only alongside a non-empty aaid.
            if (aaid != null && aaid.length() > 0) {
                deviceInfo.put("aaid", aaid);
                deviceInfo.put("aaidLimited", latEnabled ? "1" : "0");
            }
        } catch (Exception e){
            android.util.Log.d(TAG,"google env not present,no aaid collected");
        }
    }

    /**
     * Prefers the hardware address of the wlan0 interface, formatted as uppercase colon-separated
     * pairs. If that yields nothing, it asks WifiManager, but only when ACCESS_WIFI_STATE is
     * granted and Wi-Fi is on.
     */
    String getMac(Context context) {
        String macSerial = null;
        try {
            for (Enumeration<NetworkInterface> nwe = NetworkInterface.getNetworkInterfaces(); nwe.hasMoreElements(); ) {
                NetworkInterface intf = nwe.nextElement();
                if (intf.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = null;
                    try {
                        mac = intf.getHardwareAddress();
                    } catch (SocketException e) {
                    }
                    if (mac == null || mac.length == 0) continue;
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                    // Drops the trailing colon left by the loop, e.g. "AA:BB:CC:DD:EE:FF:" becomes
                    // "AA:BB:CC:DD:EE:FF".
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                    macSerial = buf.toString();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (macSerial == null) {
            try {
                if(hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (null!=wifiInfo) {
                            macSerial= wifiInfo.getMacAddress();
                        }
                    }
                }
            } catch (Exception e) { }
        }

        if (macSerial != null) {
            String result = macSerial.toUpperCase();
            // Rejects the all-zero address and anything starting 02:00:00:, which covers the
            // 02:00:00:00:00:00 value newer Android versions return in place of the real address.
            // It also rejects anything that is not six uppercase hex pairs, so null is returned
            // and the device ID falls back to random bytes.
            if (result.equals("00:00:00:00:00:00") || result.startsWith("02:00:00:")) {
                result = null;
            } else if (!macPattern.matcher(result).matches()) {
                result = null;
            }
            macSerial = result;
        }
        return macSerial;
    }

    boolean hasPermission(String permission) {
        Context context = cordova.getActivity().getApplicationContext();
        // Checks the permission as granted to this app's own package, using the package name
        // stored in pluginInitialize.
        return (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, m_android_package_name));
    }

}
