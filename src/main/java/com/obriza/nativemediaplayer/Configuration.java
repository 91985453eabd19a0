/*
 * Reads a player's options JSON into its url. Null options count as empty, so both null options
 * and a missing url throw JSONException.
 */
package com.obriza.nativemediaplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

  // the media's url, which init's options must give
  final String url;

  public Configuration(JSONObject options) throws JSONException {
    url = (options != null ? options : new JSONObject()).getString("url");
  }
}
