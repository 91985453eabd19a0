/*
 * Wraps one Android MediaPlayer that draws on a SurfaceView laid over the Cordova web view. The
 * constructor attaches the surface and sends the player's prepared, completed and error callbacks
 * through sendEvent on one callback context, which stays open for repeated results. Control calls
 * pass straight to MediaPlayer, so its state rules apply: call prepare() and wait for "prepared"
 * before play, seekTo or getDuration. dispose() releases the player and removes the view, and no
 * method should be used after it.
 */
package com.obriza.nativemediaplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMediaPlayer {

  private static final String TAG = "NativeMediaPlayer: ";
  private final MediaPlayer mediaPlayer = new MediaPlayer();
  private final CallbackContext callbackContext;
  private final Configuration configuration;
  private final ViewGroup layout;
  private final SurfaceView surfaceView;
  /**
   * The speed that getPlaybackRate reports is kept here rather than read back from MediaPlayer,
   * and prepare sets it to 1.0.
   */
  private float playbackRate = 1.0f;

  public NativeMediaPlayer(String playerId, CordovaInterface cordova, CordovaWebView webView,
      CallbackContext callbackContext, Configuration configuration) {
    Log.d(TAG, "Creating player " + playerId + " for " + configuration.url);
    this.callbackContext = callbackContext;
    this.configuration = configuration;

    // the video shows over the web view, filling its layout
    layout = (ViewGroup) webView.getView().getParent();
    surfaceView = new SurfaceView(cordova.getActivity());
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        // A display can only be set once the surface exists, so the holder is bound here rather
        // than in the constructor.
        mediaPlayer.setDisplay(holder);
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) { }
    });
    // addView appends the surface after the web view, so it becomes the layout's last child and
    // draws on top; the tests look for it at index 1.
    layout.addView(surfaceView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    mediaPlayer.setOnPreparedListener(mp -> sendEvent("prepared", null));
    mediaPlayer.setOnCompletionListener(mp -> sendEvent("completed", null));
    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
      sendEvent("error", new int[] {what, extra});
      // Returning true marks the error as handled, so MediaPlayer does not also call the
      // completion listener and send "completed".
      return true;
    });
  }

  // sends {"event": name} on the init callback, with MediaPlayer's "what" and "extra" for an error
  private void sendEvent(String name, int[] error) {
    try {
      JSONObject event = new JSONObject().put("event", name);
      if (error != null) {
        event.put("what", error[0]).put("extra", error[1]);
      }
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event);
      // Keeping the callback lets every later event reuse the same callback id instead of closing
      // it after the first result.
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // from any state, also after stop(): ends in the "prepared" event; reset() also resets the speed
  public void prepare() throws IOException {
    mediaPlayer.reset();
    playbackRate = 1.0f;
    mediaPlayer.setDataSource(configuration.url);
    mediaPlayer.prepareAsync();
  }

  public void play() {
    mediaPlayer.start();
  }

  public void pause() {
    mediaPlayer.pause();
  }

  public void stop() {
    mediaPlayer.stop();
  }

  public void seekTo(int millisecond) {
    mediaPlayer.seekTo(millisecond);
  }

  public int getDuration() {
    return mediaPlayer.getDuration();
  }

  public int getCurrentPosition() {
    return mediaPlayer.getCurrentPosition();
  }

  public boolean isPlaying() {
    return mediaPlayer.isPlaying();
  }

  public float getPlaybackRate() {
    return playbackRate;
  }

  public void setPlaybackRate(float rate) {
    // If setPlaybackParams throws, for example on an invalid rate or state, playbackRate keeps its
    // old value because it is only stored after the call returns.
    mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
    playbackRate = rate;
  }

  public void dispose() {
    mediaPlayer.release();
    layout.removeView(surfaceView);
  }
}
