package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixsator.hgsg.MainActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does and reaches its plugins as the game's JavaScript does: through
 * the PluginManager of the Cordova web view that MainActivity made from config.xml. In this
 * package, since CordovaActivity keeps that web view protected.
 */
public final class AppHost {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    public CordovaWebView webView() {
        return activity.appView;
    }

    public CordovaPlugin plugin(String service) {
        return activity.appView.getPluginManager().getPlugin(service);
    }

    /** Runs an action with its JSON arguments, as PluginManager.exec hands them on. */
    public Reply exec(String service, String action, String rawArgs) throws Exception {
        Reply reply = new Reply(webView());
        if (!plugin(service).execute(action, rawArgs, reply)) {
            throw new IllegalArgumentException("action not handled: " + action);
        }
        return reply;
    }

    /** The results that a plugin sends back for one call, kept in order. */
    public static final class Reply extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Reply(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next result, running the main looper while worker threads get there. */
        public PluginResult next() throws InterruptedException {
            for (int i = 0; i < 200; ++i) {
                shadowOf(Looper.getMainLooper()).idle();
                PluginResult result = results.poll(50, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
            }
            throw new AssertionError("no result within 10 s");
        }
    }
}
