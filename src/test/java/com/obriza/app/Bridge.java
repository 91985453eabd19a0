/*
 * Test helper that drives Cordova's JavaScript bridge from Java under Robolectric. The constructor
 * answers the gap_init prompt to learn the bridge secret and takes the exposed native API. send()
 * runs a plugin action; next() drains queued native-to-JS messages into a shared list and picks
 * out the first one for a given callback id. A result reads as its success flag, its keep-callback
 * flag, its status code and then its encoded payload.
 */
package com.obriza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls its plugins as cordova.js does, through the framework's bridge. */
public class Bridge {
  public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  public final CordovaWebView webView = ((CordovaWebViewEngine.EngineView)
      ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getCordovaWebView();
  private final ExposedJsApi api;
  private final int secret;
  private final List<String> messages = new ArrayList<>();
  private int calls;

  public Bridge() {
    assertEquals("https://localhost/index.html", webView.getUrl());
    WebView view = (WebView) webView.getView();
    ShadowWebView shadow = shadowOf(view);
    JsPromptResult result = new JsPromptResult(r -> { });
    // Answering the gap_init prompt is how cordova.js learns the secret; every exec and
    // retrieveJsMessages call must pass it back.
    shadow.getWebChromeClient().onJsPrompt(view, webView.getUrl(), "", "gap_init:0", result);
    secret = Integer.parseInt(result.getStringResult());
    api = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
  }

  /** Calls service.action with the JSON args, and returns the callback id. */
  public String send(String service, String action, String args) throws Exception {
    // Ids such as "Vestel1" and "Vestel2" stay unique within one Bridge, since calls only grows.
    String callbackId = service + ++calls;
    read(api.exec(secret, service, action, callbackId, args));
    return callbackId;
  }

  /** Calls service.action and waits for its first result. */
  public String call(String service, String action, String args) throws Exception {
    return next(send(service, action, args));
  }

  /** Waits up to 5 s for the callback's next result, as "<S|F><keep><status> <payload>". */
  public String next(String callbackId) throws Exception {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      // Running the main looper lets posted plugin results and player callbacks reach the queue
      // before it is drained.
      shadowOf(Looper.getMainLooper()).idle();
      read(api.retrieveJsMessages(secret, false));
      for (String message : messages) {
        // A message looks like "S01 Vestel1 sOK", so the id starts at index 4; the trailing space
        // keeps "Vestel1" from matching "Vestel12".
        if (message.startsWith(callbackId + " ", 4)) {
          // Removing inside the for-each loop works only because the method returns right after.
          messages.remove(message);
          return message.substring(0, 3) + message.substring(4 + callbackId.length());
        }
      }
    }
    fail("no result for " + callbackId);
    return null;
  }

  // each message is "<length> <message>"; a trailing '*' says more are pending
  private void read(String encoded) {
    for (int i = 0; encoded != null && i < encoded.length() && encoded.charAt(i) != '*'; ) {
      int space = encoded.indexOf(' ', i);
      // For "5 S01 a", the space is at 1 and the length is 5, so i becomes 7 and the message is
      // "S01 a".
      i = space + 1 + Integer.parseInt(encoded.substring(i, space));
      messages.add(encoded.substring(space + 1, i));
    }
  }
}
