/*
 * Starts the WeChat entry activities with intents built the way WeChat sends its replies, and
 * checks that each reply is logged and the activity finishes, and that an intent from elsewhere is
 * refused. BuglyLog output is read back through ShadowLog under the EntryActivity tag.
 */
package com.ixsator.hgsg.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void showBuglyLog() {
        // Bugly's debug switch (what initCrashReport turns on when asked to debug): BuglyLog then
        // writes to the app's log too.
        com.tencent.bugly.proguard.p.c = true;
        ShadowLog.clear();
    }

    /** The intent that WeChat sends with a reply, built by the SDK's own sender in WeChat's package. */
    private Intent fromWeChat(BaseResp resp, Class<? extends Activity> target) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token that the SDK's handleIntent looks for on an incoming reply.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = target.getName();
        args.bundle = bundle;
        // The sender records the package of the context it is given, so this wrapper makes the
        // intent appear to come from WeChat.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        // send answers whether it started an activity; Robolectric only records that intent, which
        // getNextStartedActivity hands back for the test to launch.
        assertTrue(MMessageActV2.send(weChat, args));
        return shadowOf(app).getNextStartedActivity();
    }

    private List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EntryActivity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void loginReplyIsHandledAndFinishes() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp, WXEntryActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        // The log line must match exactly: the login reply's type 1 and the cancel code -2.
        assertEquals(List.of("onResp type:1 errCode:-2 errStr:cancelled"), logged());
    }

    @Test
    public void paymentReplyIsHandledAndFinishes() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(resp, WXPayEntryActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        // A payment reply has type 5, and an unset errStr is logged as null.
        assertEquals(List.of("onResp type:5 errCode:0 errStr:null"), logged());
    }

    @Test
    public void anIntentNotFromWeChatIsRefusedAndFinishes() {
        // A bare intent carries nothing from WeChat, so handleIntent returns false and the
        // activity finishes at once.
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("intent not handled by the WeChat SDK"), logged());
    }
}
