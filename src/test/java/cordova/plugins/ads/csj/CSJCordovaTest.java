/*
 * Drives the CSJCordova plugin's playAD action through AppHost and checks its results: success, a
 * refusal while another ad is in flight, failure for an empty code id and a skipped ad.
 */
package cordova.plugins.ads.csj;

import static org.junit.Assert.assertEquals;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSJCordovaTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private final AppHost app = new AppHost();

    @Test
    public void playAdSucceedsAndRefusesASecondInFlight() throws Exception {
        AppHost.Reply first = app.exec("CSJCordova", "playAD", "[\"slot1\"]");
        // The second call is made before the first result is read, so the first ad is still in
        // flight and the second is refused with -3.
        AppHost.Reply second = app.exec("CSJCordova", "playAD", "[\"slot1\"]");
        PluginResult refused = second.next();
        assertEquals(ERROR, refused.getStatus());
        assertEquals("-3", refused.getMessage());
        assertEquals(OK, first.next().getStatus());
    }

    @Test
    public void anEmptyCodeIdFailsAndALaterPlayWorks() throws Exception {
        // An empty code id fails with the same -3; the play that follows shows that the failure
        // leaves no ad marked in flight.
        PluginResult failed = app.exec("CSJCordova", "playAD", "[\"\"]").next();
        assertEquals(ERROR, failed.getStatus());
        assertEquals("-3", failed.getMessage());
        assertEquals(OK, app.exec("CSJCordova", "playAD", "[\"slot1\"]").next().getStatus());
    }

    @Test
    public void aSkippedAdReportsTheUserCanceled() throws Exception {
        // viewerSkips is static, so finally resets it to keep a failing assertion from leaking
        // skipped ads into other tests.
        TTRewardVideoAd.viewerSkips = true;
        try {
            PluginResult skipped = app.exec("CSJCordova", "playAD", "[\"slot1\"]").next();
            assertEquals(ERROR, skipped.getStatus());
            assertEquals("-4", skipped.getMessage());
        } finally {
            TTRewardVideoAd.viewerSkips = false;
        }
    }
}
