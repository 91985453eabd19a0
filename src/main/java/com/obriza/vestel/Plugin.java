package com.obriza.vestel;

import android.util.Log;

import java.io.DataOutputStream;
import java.net.Socket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Plugin extends CordovaPlugin {
  public static final String TAG = "VestelPlugin";
  /**
   * Set only by startServerSocket, so socket messages always go to the JavaScript callback of the
   * most recent start.
   */
  private CallbackContext callbackContext;
  private CordovaInterface cordova;
  private ServerSocketThread serverSocketThread;
  /**
   * Null until startServerSocket runs in this plugin instance, and the test sender reads it to
   * choose the port to connect to.
   */
  private Integer port;

  @Override public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    this.cordova = cordova;
    Log.i(TAG, "Cordova plugin initialized");
  }

  /**
   * These lifecycle hooks are empty, so pausing, resuming or destroying the activity neither stops
   * nor restarts the listener.
   */
  @Override public void onStart() { }
  @Override public void onStop() { }
  @Override public void onPause(boolean multitasking) { }
  @Override public void onResume(boolean multitasking) { }
  @Override public void onDestroy() { }
  @Override public void onReset() { }

  /**
   * Returns true for the three known actions, each of which sends one reply; the test sender's
   * reply comes later from the thread pool. Returns false for any other action name or for an
   * exception caught by the outer try.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    try {
      // Server Socket Action
      if ("startServerSocket".equals(action)) {
        try {
          String msg;
          Log.i(TAG, "Received startServerSocket message from javascript");

          this.callbackContext = callbackContext;
          // optInt gives 0 for a missing or non-numeric first argument, and 0 falls back to 1987:
          // [] or [0] listen on 1987, while [8080] listens on 8080.
          port = args.optInt(0) != 0 ? args.optInt(0) : 1987;
          SingletonServerSocket singletonServerSocket = SingletonServerSocket.getInstance();
          // Any previous listener held by the singleton is replaced, and this::onSocketMessage
          // satisfies PluginOnMessageInterface.
          serverSocketThread = singletonServerSocket.createServerSocket(port, this::onSocketMessage);
          msg = "server socket started successfully on port: " + port;
          PluginResult startServerRes = new PluginResult(PluginResult.Status.OK, msg);
          // Kept open so the same callback can later carry each message passed to onSocketMessage.
          startServerRes.setKeepCallback(true);
          callbackContext.sendPluginResult(startServerRes);
          Log.i(TAG, msg);
          return true;
        } catch (Exception getSingletonErr) {
          String msg = "Failed to start server socket, err: " + getSingletonErr;
          PluginResult errRes = new PluginResult(PluginResult.Status.ERROR, msg);
          callbackContext.sendPluginResult(errRes);
          Log.i(TAG, msg);
          return true;
        }
      // Stop ServerSocket Action
      } else if ("stopServerSocket".equals(action)) {
        try {
          String msg;
          Log.i(TAG, "Received stopServerSocket message from javascript");

          SingletonServerSocket singletonServerSocket = SingletonServerSocket.getInstance();
          singletonServerSocket.destroyServerSocket();
          msg = "Server socket stopped successfully";
          PluginResult stopServerRes = new PluginResult(PluginResult.Status.OK, msg);
          callbackContext.sendPluginResult(stopServerRes);
          Log.i(TAG, msg);
          return true;
        } catch (Exception getSingletonErr) {
          String msg = "Failed to stop server socket, err: " + getSingletonErr;
          PluginResult errRes = new PluginResult(PluginResult.Status.ERROR, msg);
          callbackContext.sendPluginResult(errRes);
          Log.i(TAG, msg);
          return true;
        }
      // Send Test Message Action
      } else if ("sendTestMessageToServer".equals(action)) {
        try {
          Log.i(TAG, "Received sendTestMessageToServer message from javascript");

          SingletonServerSocket singletonServerSocket = SingletonServerSocket.getInstance();
          serverSocketThread = singletonServerSocket.getSocket();
          // After stopServerSocket the singleton still holds the thread reference, so isAlive() is
          // what separates a running listener from a stopped one.
          if (serverSocketThread != null && serverSocketThread.isAlive()) {
            final String message = args.optString(0, "test socket message");
            // The connect and write run on Cordova's thread pool, off the thread execute is called
            // on, and the reply is sent from there when they finish.
            cordova.getThreadPool().execute(() -> {
              try {
                Log.i(TAG, "Sending socket message: " + message);
                Socket socket = new Socket("127.0.0.1", port);
                DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                // The string is written as raw bytes, with no length prefix or terminator added.
                dataOutputStream.write(message.getBytes());
                dataOutputStream.flush();
                dataOutputStream.close();
                socket.close();
                String msg = "Message sent successfully";
                PluginResult testMessageRes = new PluginResult(PluginResult.Status.OK, msg);
                callbackContext.sendPluginResult(testMessageRes);
                Log.i(TAG, msg);
              } catch (Exception sendTestMessageErr) {
                String msg = "Could not send test message, err: " + sendTestMessageErr;
                PluginResult errRes = new PluginResult(PluginResult.Status.ERROR, msg);
                callbackContext.sendPluginResult(errRes);
                Log.i(TAG, msg);
              }
            });
            return true;
          } else {
            String msg = "Server socket is closed";
            PluginResult testMessageRes = new PluginResult(PluginResult.Status.ERROR, msg);
            callbackContext.sendPluginResult(testMessageRes);
            Log.i(TAG, msg);
            return true;
          }
        } catch (Exception sendTestMessageErr) {
          String msg = "Could not create test socket connection, err: " + sendTestMessageErr;
          PluginResult errRes = new PluginResult(PluginResult.Status.ERROR, msg);
          callbackContext.sendPluginResult(errRes);
          Log.i(TAG, msg);
          return true;
        }
      }
    } catch (Exception e) {
      PluginResult errRes = new PluginResult(PluginResult.Status.ERROR, e.toString());
      callbackContext.sendPluginResult(errRes);
      return false;
    }
    return false;
  }

  /**
   * Sent with keepCallback, so the start callback stays open for the next message.
   */
  public void onSocketMessage(String messageFromServerSocket) {
    PluginResult msgFromServerSocketRes = new PluginResult(PluginResult.Status.OK, messageFromServerSocket);
    msgFromServerSocketRes.setKeepCallback(true);
    callbackContext.sendPluginResult(msgFromServerSocketRes);
  }
}
