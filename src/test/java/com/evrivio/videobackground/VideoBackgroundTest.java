/*
 * Plays a video through the VideoBackground plugin and checks the view tree and the replies
 * through one full run: play, a refused second play, watch, pause, resume, stop and a refused
 * second stop.
 */
package com.evrivio.videobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoBackgroundTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private final AppHost app = new AppHost();

    private PluginResult run(String action, String args) throws Exception {
        return app.exec("VideoBackground", action, args).next();
    }

    @Test
    public void playsBehindTheTransparentWebViewAndStops() throws Exception {
        View webView = app.webView().getView();
        // An opaque background is set first, so that the check below shows that play made the web
        // view transparent.
        webView.setBackgroundColor(0xFF000000);
        assertEquals(OK, run("play", "[\"file:///android_asset/www/lobby/bg.mp4\", true]").getStatus());
        ViewGroup content = (ViewGroup) webView.getParent();
        // The video view is expected as a sibling at index 0, beneath the web view, so it draws
        // behind the page.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof VideoView);
        assertEquals(webView, content.getChildAt(1));
        assertEquals(0, shadowOf((WebView) webView).getBackgroundColor());

        // Only one video may play at a time; the refusal is an ERROR whose message is a JSON
        // string.
        PluginResult refused = run("play", "[\"file:///android_asset/www/lobby/other.mp4\", false]");
        assertEquals(ERROR, refused.getStatus());
        assertEquals("\"cannot play:already has a video playing\"", refused.getMessage());

        PluginResult position = run("watch", "[]");
        assertEquals(OK, position.getStatus());
        assertEquals(PluginResult.MESSAGE_TYPE_NUMBER, position.getMessageType());
        // watch answers the position as a number and keeps the callback open, so further results
        // can follow.
        assertTrue(position.getKeepCallback());

        assertEquals(OK, run("pause", "[]").getStatus());
        assertEquals(OK, run("resume", "[]").getStatus());
        assertEquals(OK, run("stop", "[]").getStatus());
        // stop takes the video view out again, leaving the web view alone in its parent.
        assertEquals(1, content.getChildCount());

        PluginResult again = run("stop", "[]");
        assertEquals(ERROR, again.getStatus());
        assertEquals("\"already stopped\"", again.getMessage());
    }
}
