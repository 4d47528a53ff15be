package com.ixsator.hgsg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Started by WeChat with its reply to a login, a share or a payment: the intent goes to the
 * OpenSDK, what arrived is logged, and the activity finishes so that the player is back in the
 * game.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "EntryActivity";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The SDK refuses an intent that WeChat did not send; nothing is left to wait for then.
        if (!api.handleIntent(intent, this)) {
            BuglyLog.w(TAG, "intent not handled by the WeChat SDK");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        BuglyLog.i(TAG, "onReq type:" + req.getType());
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        BuglyLog.i(TAG, "onResp type:" + resp.getType() + " errCode:" + resp.errCode + " errStr:" + resp.errStr);
        finish();
    }
}
