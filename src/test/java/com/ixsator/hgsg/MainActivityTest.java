/*
 * Starts the app as Android does and checks that it loads the start page and that each of five
 * service names gives the expected plugin class.
 */
package com.ixsator.hgsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.apache.cordova.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startCreatesEveryPluginFromConfig() {
        AppHost app = new AppHost();
        assertEquals("file:///android_asset/www/index.html", app.webView().getUrl());
        String[][] features = {
            {"ResProxy", "com.evrivio.resproxy.ResProxy"},
            {"CordovaAnalytics", "com.evrivio.sdanalytics.CordovaAnalytics"},
            {"TalkingdataCordova", "com.evrivio.talkingdata.TalkingdataCordova"},
            {"VideoBackground", "com.evrivio.videobackground.VideoBackground"},
            {"CSJCordova", "cordova.plugins.ads.csj.CSJCordova"},
        };
        for (String[] feature : features) {
            assertEquals(feature[1], app.plugin(feature[0]).getClass().getName());
            // Looking a service up twice must give the same instance, so a plugin's state lasts
            // across calls.
            assertSame(app.plugin(feature[0]), app.plugin(feature[0]));
        }
    }
}
