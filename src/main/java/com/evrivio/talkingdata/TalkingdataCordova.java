package com.evrivio.talkingdata;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that forwards game analytics calls from JavaScript to the TalkingData SDK.
 */
public class TalkingdataCordova extends CordovaPlugin
{
    private static final String TAG = "TalkingdataCordova";

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     JSONArry of arguments for the plugin.
     * @param callbackContext    The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws JSONException
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Unknown actions return false so Cordova reports them as invalid; a missing or mistyped
        // argument throws JSONException out of execute.
        if (action.equals("init"))
        {
            Init(args, callbackContext);
            return true;
        }
        else if (action.equals("onLogin"))
        {
            onLogin(args, callbackContext);
            return true;
        }
        else if (action.equals("onPay"))
        {
            onPay(args, callbackContext);
            return true;
        }
        else if (action.equals("onConsume"))
        {
            onConsume(args, callbackContext);
            return true;
        }
        else if (action.equals("onEvent"))
        {
            onEvent(args, callbackContext);
            return true;
        }
        return false;
    }
    /**
     * Only acknowledges the call; no SDK setup happens here.
     */
    private void Init(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        callbackContext.success();
    }

    private void onLogin(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Expects args[0] to be an object with both accountId and accountName; either key missing
        // throws.
        JSONObject obj = args.getJSONObject(0);
        String accountId=obj.getString("accountId");
        String accountName=obj.getString("accountName");
        TDGAAccount theAccount = TDGAAccount.setAccount(accountId);
        // The name is sent only when it differs from the ID.
        if(!accountName.equals(accountId))
            theAccount.setAccountName(accountName);
        callbackContext.success();
    }

    private void onConsume(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Expects [price, itemName]; quantity is always 1.
        Double price = args.getDouble(0);
        String itemName = args.getString(1);
        TDGAItem.onPurchase(itemName, 1, price);
        callbackContext.success();
    }

    private void onPay(JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Expects [orderId, price, paymentType, args[3]]; the currency is always "CNY".
        String orderId = args.getString(0);
        Double price = args.getDouble(1);
        String paymentType = args.getString(2);
        // virtual currency amount is ten times the price
        TDGAVirtualCurrency.onChargeRequest(orderId, args.getString(3), price, "CNY", price * 10.0, paymentType);
        // Success is reported straight after the request, so every call counts as a completed
        // charge, e.g. price 6.0 adds 60.0 currency.
        TDGAVirtualCurrency.onChargeSuccess(orderId);
        callbackContext.success();
    }

    private void onEvent(final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        final String action = args.getString(0); // 事件名
        JSONObject jo = args.getJSONObject(1);//事件参数
        Map<String,Object> map = new HashMap<String,Object>();
        Iterator<String> keys= jo.keys();
        while (keys.hasNext())
        {
            String key=keys.next();
            // getString turns every value into text, so numeric parameters reach the SDK as
            // strings.
            map.put(key,jo.getString(key));
        }
        TalkingDataGA.onEvent(action,map);
        callbackContext.success();
    }
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Lifecycle calls are forwarded so the SDK can track sessions.
        TalkingDataGA.onPause(cordova.getActivity());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        TalkingDataGA.onResume(cordova.getActivity());
    }
}
