/*
 * Checks that starting the activity through Bridge registers both plugins under the service names
 * that cordova.js uses for them.
 */
package com.obriza.app;

import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsBothPluginsFromConfigXml() {
    PluginManager pluginManager = new Bridge().webView.getPluginManager();
    assertTrue(pluginManager.getPlugin("NativeMediaPlayer") instanceof com.obriza.nativemediaplayer.Plugin);
    assertTrue(pluginManager.getPlugin("Vestel") instanceof com.obriza.vestel.Plugin);
  }
}
