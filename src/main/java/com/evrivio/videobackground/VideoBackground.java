/*
 * Plays a video in a full-screen VideoView placed under a transparent WebView, so the page draws
 * over the video. JavaScript drives it through execute: play creates the single view, pause and
 * resume toggle it, stop removes it, and watch streams the playback position. Each of these posts
 * its work to the UI thread, and the posted runnables share videoView, timer,
 * progressCallbackContext and isPlayPaused. Play must come first, since the other actions fail
 * while videoView is null. The activity lifecycle hooks save and restore the position and keep a
 * paused video paused.
 */
package com.evrivio.videobackground;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoBackground extends CordovaPlugin {

  /**
   * Action names sent from JavaScript; note that "play" is the value of ACTION_START.
   */
  private static final String ACTION_WATCH       = "watch";
  private static final String ACTION_START       = "play";
  private static final String ACTION_STOP        = "stop";
  private static final String ACTION_PAUSE       = "pause";
  private static final String ACTION_RESUME      = "resume";

  private static final String TAG = "BACKGROUND_VIDEO";

  /**
   * Stripped from asset paths in Start, because an android.resource URI names a raw resource
   * without its extension.
   */
  private static final String FILE_EXTENSION = ".mp4";

  /**
   * Callback of the one active watcher; it is kept open so progress results can repeat, and Stop
   * clears it.
   */
  CallbackContext progressCallbackContext = null;
  private Timer timer = null;

  /**
   * Set true by Pause and false by Start and Resume, so onResume does not restart a video that
   * JavaScript paused.
   */
  private boolean isPlayPaused = false;

  /**
   * Playback position in milliseconds, saved in onPause and sought back to in onResume.
   */
  private int pauseRestorePos;

  /**
   * Views
   */
  private VideoView videoView = null;
  /**
   * Sets the context of the Command. This can then be used to do things like
   * get file paths associated with the Activity.
   *
   * @param cordova The context of the main Activity.
   * @param webView The CordovaWebView Cordova is running in.
   */
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  /**
   * An unknown action reports an error and returns false. An exception thrown while dispatching,
   * such as a JSONException from missing args, is sent to the callback and still returns true.
   * Most actions answer later from the UI thread, so failures there are not caught here.
   */
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    try
    {
      Log.d(TAG, "ACTION: " + action);
      if (ACTION_START.equals(action))
      {
        Start(args,callbackContext);
      }
      else if (ACTION_STOP.equals(action))
      {
        Stop(callbackContext);
      }
      else if (ACTION_WATCH.equals(action))
      {
        watch(callbackContext);
      }
      else if (ACTION_PAUSE.equals(action))
      {
        Pause(callbackContext);
      }
      else if (ACTION_RESUME.equals(action))
      {
        Resume(callbackContext);
      }
      else
      {
        callbackContext.error(TAG +": INVALID ACTION");
        return false;
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "ERROR: " + e.getMessage(), e);
      callbackContext.error(TAG +": "+ e.getMessage());
      return true;
    }
    return true;
  }

  private void Start(JSONArray args,final CallbackContext callbackContext) throws JSONException
  {
    // args[0] is the video URL and args[1] says whether it loops.
    String arg = args.getString(0);
    final boolean loop = args.getBoolean(1);

    BuglyLog.i(TAG,"[PLAY]"+arg);
    if(arg.startsWith("file:///android_asset/"))
    {
      arg = arg.replaceFirst("file:///android_asset/","android.resource://"+ cordova.getActivity().getApplication().getPackageName() +"/");
      arg = arg.replace(FILE_EXTENSION,"");
    }
    final Uri uri = Uri.parse(arg);
    // Tested on the rewritten URL; lobby videos skip setSecure below.
    final Boolean inLobby = arg.contains("/lobby/");
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // Only one video may exist; a second play fails until Stop sets videoView back to null.
          if (videoView != null) {
            callbackContext.error("cannot play:already has a video playing");
            return;
          }
          videoView = new VideoView(cordova.getActivity());
          // setSecure needs API 17, hence the version check.
          if(!inLobby && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            videoView.setSecure(true);
          //让android以为是敏感资源 从而起到阻止录屏的目的
          videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
          {
            // Returning false lets VideoView carry on with its own error handling after the error
            // is logged and reported.
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

              BuglyLog.e(TAG,"[onError]"+uri.toString()+" what:"+Integer.toString(what)+" extra:"+Integer.toString(extra));
              CrashReport.postCatchedException(new Exception("[VideoView]:onError plz check error log for detail"));
              return false;
            }
          });
          // Looping is applied once the MediaPlayer is prepared, because VideoView creates that
          // player only after the URI is set.
          videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
              mediaPlayer.setLooping(loop);
            }
          });
          videoView.setVideoURI(uri);

          final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
          layoutParams.gravity = Gravity.CENTER;

          // Made transparent and, after the video view is added on top of the content, brought to
          // the front so the page stays visible and keeps input focus.
          final View pluginView = webView.getView();
          pluginView.setBackgroundColor(Color.TRANSPARENT);	// Background transparent.

          cordova.getActivity().addContentView(videoView, layoutParams);
          videoView.start();
          isPlayPaused = false;

          pluginView.bringToFront();
          pluginView.requestFocus();

          callbackContext.success();
        } catch (Exception e) {
          BuglyLog.e(TAG, "videoView error to start:" + e.getMessage());
          CrashReport.postCatchedException(e);
          // Cleared so a later play is not refused by the already-playing check.
          videoView = null;
          e.printStackTrace();
          callbackContext.error(e.getMessage());
        }
      }
    });
  }

  private void Pause(final CallbackContext callbackContext)
  {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (videoView == null) {
          callbackContext.error("no video playing");
          return;
        }
        videoView.pause();
        isPlayPaused = true;
        callbackContext.success();
      }
    });
  }

  private void Resume(final CallbackContext callbackContext)
  {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (videoView == null) {
          callbackContext.error("no video playing");
          return;
        }
        videoView.start();
        isPlayPaused = false;
        callbackContext.success();
      }
    });
  }

  /**
   * callbackContext may be null when called from onReset, hence the null checks before replying.
   */
  private void Stop(final CallbackContext callbackContext)
  {
    cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        if (videoView != null) {
          if(timer != null)
          {
            // The timer is cancelled before the view is dropped so no further progress results are
            // sent.
            timer.cancel();
          }
          timer = null;
          videoView.stopPlayback();
          ((ViewGroup) videoView.getParent()).removeView(videoView);
          videoView = null;
          // Clearing the watcher lets the next video register a new one.
          progressCallbackContext = null;
          if(callbackContext != null)
            callbackContext.success();
        }
        else
        {
          if(callbackContext != null)
            callbackContext.error("already stopped");
        }
      }
    });
  }

  /**
   * The callback stays open: every 100 ms it receives the position in seconds, and when playback
   * completes it receives the error "stopped", which ends it.
   */
  private void watch(final CallbackContext callbackContext)
  {
    cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (videoView == null) {
          callbackContext.error("there are no video current playing");
          return;
        }

        if (progressCallbackContext != null) {
          callbackContext.error("already has watcher");
          return;
        }

        // Any earlier timer is cancelled so only one schedule posts progress.
        if (timer != null)
        {
          timer.cancel();
          timer = null;
        }

        progressCallbackContext = callbackContext;
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            if (timer != null) {
              timer.cancel();
            }
            callbackContext.error("stopped");
          }
        });

        timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // The timer runs on its own thread, so reading the position is posted to the UI thread
            // where the VideoView lives.
            cordova.getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (videoView != null) {
                  // For example, a position of 2500 ms is sent as 2.5.
                  float time = videoView.getCurrentPosition() / 1000.0f;
                  PluginResult progressResult = new PluginResult(PluginResult.Status.OK, time);
                  progressResult.setKeepCallback(true);
                  progressCallbackContext.sendPluginResult(progressResult);
                }
              }
            });
          }
        }, 100, 100);
      }
    });
  }
  /**
   * The position is saved before the activity pauses so onResume can seek back to it.
   */
  @Override
  public void onPause(boolean multitasking) {
    if(videoView != null)
    {
      pauseRestorePos = videoView.getCurrentPosition();
    }
    super.onPause(multitasking);
  }

  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);

    if(videoView != null)
    {
      videoView.seekTo(pauseRestorePos);
      // Restarted only if JavaScript had not paused it.
      if(!isPlayPaused)
        videoView.start();
    }
  }

  @Override
  public void onDestroy() {
    // Stops progress tasks from running after the plugin is destroyed.
    if (timer != null)
    {
      timer.cancel();
    }
    super.onDestroy();
  }

  /**
   * Reached when the WebView resets, so the video is stopped with no callback to answer.
   */
  @Override
  public void onReset() {
    Stop(null);
  }
}
