/*
 * Routes JavaScript calls to a table of NativeMediaPlayer instances keyed by a caller-chosen
 * player id. An "init" call builds a Configuration from its options and registers a new player
 * under that id. Every other action first looks the id up and answers with an error straight away
 * if no player is registered. The player work itself is always posted to the Android UI thread,
 * and each posted task sends exactly one OK or ERROR result back through the call's callback.
 * "dispose" closes the player and then drops it from the table, so later calls with that id fail
 * the lookup.
 */
package com.obriza.nativemediaplayer;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {

  private static final String TAG = "NativeMediaPlayer: ";
  /**
   * Read by execute on the thread Cordova calls it on, and written by the UI-thread tasks that add
   * and remove entries, hence the synchronized wrapper. Keys are player ids, and a second "init"
   * with the same id replaces the earlier entry.
   */
  Map<String, NativeMediaPlayer> players = Collections.synchronizedMap(new HashMap<>());

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.d(TAG, "Initializing NativeMediaPlayerPlugin");
  }

  /**
   * Always returns true, so Cordova treats every action name as handled, and names not matched
   * below get no result at all. Missing or mistyped arguments make getString, getInt or getDouble
   * throw JSONException out of this method before anything is posted.
   */
  @Override
  public boolean execute(final String action, final JSONArray args,
      final CallbackContext callbackContext) throws JSONException {
    // Captured so the anonymous Runnable can reach this plugin's cordova and webView fields.
    final Plugin plugin = this;

    if (action.equals("init")) {
      final String playerId = args.getString(0);
      // Null when the second argument is missing or not a JSON object, and Configuration receives
      // that value as is.
      final JSONObject options = args.optJSONObject(1);

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // A JSONException from reading the options lands in the catch below, and no player is
            // registered.
            Configuration configuration = new Configuration(options);

            NativeMediaPlayer newPlayer =
                new NativeMediaPlayer(playerId, plugin.cordova, plugin.webView, callbackContext, configuration);

            // Registration happens only on success, and later actions with this id find the player
            // here.
            players.put(playerId, newPlayer);

            // NO_RESULT with keepCallback leaves the init callback open instead of completing it,
            // so the callbackContext handed to the player can still deliver results afterwards.
            final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
          } catch (JSONException e) {
            e.printStackTrace();
            // This error result has no keepCallback, so it completes the init callback.
            final PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Cannot instantiate player: " + playerId);
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });

    } else if (action.equals("play") || action.equals("prepare") || action.equals("pause")
        || action.equals("stop")) {
      final String id = args.getString(0);
      // Looked up on the calling thread before posting, so an unknown id is reported at once
      // without involving the UI thread.
      final NativeMediaPlayer player = players.get(id);

      if (player == null) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
            "No player instance found with id: " + id + "action: " + action);
        callbackContext.sendPluginResult(pluginResult);
        // Returning true marks the action as handled, and the ERROR result above is the only
        // reply.
        return true;
      }

      // All four commands share one task: the switch picks the method, and if it does not throw, a
      // bare OK is sent. Any exception becomes an ERROR carrying its toString().
      this.cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          PluginResult pluginResult;

          try {
            switch (action) {
              case "play":
                player.play();
                break;

              case "prepare":
                player.prepare();
                break;

              case "pause":
                player.pause();
                break;

              case "stop":
                player.stop();
                break;
            }

            pluginResult = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(pluginResult);

          } catch (Exception e) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });

    } else if (action.equals("seekTo")) {
      final String id = args.getString(0);
      // The target position is read as an int, and a non-numeric value throws JSONException here.
      final int millisecondToSeek = args.getInt(1);
      final NativeMediaPlayer player = players.get(id);

      if (player == null) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
            "No player instance found with id: " + id + "action: " + action);
        callbackContext.sendPluginResult(pluginResult);
        return true;
      }

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            player.seekTo(millisecondToSeek);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(pluginResult);
          } catch (Exception e) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });
    } else if (action.equals("getDuration") || action.equals("getCurrentPosition")) {
      final String id = args.getString(0);
      final NativeMediaPlayer player = players.get(id);

      if (player == null) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
            "No player instance found with id: " + id + "action: " + action);
        callbackContext.sendPluginResult(pluginResult);
        return true;
      }

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Stays 0 only if the action matches neither case, which the enclosing if rules out.
            int res = 0;
            switch (action) {
              case "getDuration":
                res = player.getDuration();
                break;

              case "getCurrentPosition":
                res = player.getCurrentPosition();
                break;
            }

            // The int is sent as a number in the OK result.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
            callbackContext.sendPluginResult(pluginResult);
          } catch (Exception e) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });
    } else if (action.equals("isPlaying")) {
      final String id = args.getString(0);
      final NativeMediaPlayer player = players.get(id);

      if (player == null) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
            "No player instance found with id: " + id + "action: " + action);
        callbackContext.sendPluginResult(pluginResult);
        return true;
      }

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // isPlaying() is called inside the try, so a failure still produces an ERROR reply
            // instead of escaping the UI-thread task.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, player.isPlaying());
            callbackContext.sendPluginResult(pluginResult);
          } catch (Exception e) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });
    } else if (action.equals("getPlaybackRate")) {
      final String id = args.getString(0);
      final NativeMediaPlayer player = players.get(id);

      if (player == null) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
            "No player instance found with id: " + id + "action: " + action);
        callbackContext.sendPluginResult(pluginResult);
        return true;
      }

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            PluginResult pluginResult =
                new PluginResult(PluginResult.Status.OK, player.getPlaybackRate());
            callbackContext.sendPluginResult(pluginResult);
          } catch (Exception e) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });
    } else if (action.equals("setPlaybackRate")) {
      final String id = args.getString(0);
      // Read as a double from JSON and narrowed to float when passed on: 1.5 stays 1.5, while
      // values needing more precision than a float holds are rounded.
      final double playbackSpeed = args.getDouble(1);
      final NativeMediaPlayer player = players.get(id);

      if (player == null) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
            "No player instance found with id: " + id + "action: " + action);
        callbackContext.sendPluginResult(pluginResult);
        return true;
      }

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            player.setPlaybackRate((float) playbackSpeed);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(pluginResult);
          } catch (Exception e) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });
    } else if (action.equals("dispose")) {
      final String playerId = args.getString(0);
      final NativeMediaPlayer player = players.get(playerId);

      if (player == null) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
            "No player instance found with id: " + playerId + "action: " + action);
        callbackContext.sendPluginResult(pluginResult);
        return true;
      }

      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // If dispose() throws, remove() is skipped, so the id stays in the table and the reply
          // is an ERROR.
          try {
            // close player resources
            player.dispose();
            // remove it from player instances table
            players.remove(playerId);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(pluginResult);
          } catch (Exception e) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
            callbackContext.sendPluginResult(pluginResult);
          }
        }
      });
    }

    return true;
  }
}
