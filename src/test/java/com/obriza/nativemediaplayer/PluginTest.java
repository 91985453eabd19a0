/*
 * Drives the NativeMediaPlayer plugin through Bridge, with Robolectric's ShadowMediaPlayer doing
 * the playback. Before each test, init creates player "p" on a 10 s clip and keeps init's callback
 * id in events, where the player's events arrive. Plain answers come back as "S01" results with
 * the callback closed, and events as "S11" because their callback stays open. Time only moves when
 * idleFor runs the main looper, so positions and events follow simulated milliseconds.
 */
package com.obriza.nativemediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import com.obriza.app.Bridge;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private static final String URL = "https://media.test/video.mp4";
  private final Bridge bridge = new Bridge();
  private String events;

  @Before
  public void init() throws Exception {
    // MediaInfo(10000, 100) is a 10000 ms clip that takes 100 ms to prepare, which is why
    // prepare() idles for 100 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 100));
    // send rather than call, since init's first result is the "prepared" event, which only comes
    // after prepare.
    events = bridge.send("NativeMediaPlayer", "init", "[\"p\", {\"url\": \"" + URL + "\"}]");
  }

  private String call(String action, String args) throws Exception {
    return bridge.call("NativeMediaPlayer", action, args);
  }

  private void idleFor(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void prepare() throws Exception {
    // The action's own answer comes at once; "prepared" follows on the events callback after the
    // preparation delay.
    assertEquals("S01 sOK", call("prepare", "[\"p\"]"));
    idleFor(100);
    assertEquals("S11 {\"event\":\"prepared\"}", bridge.next(events));
  }

  private ViewGroup layout() {
    return (ViewGroup) bridge.webView.getView().getParent();
  }

  @Test
  public void initShowsTheVideoAndSendsThePlayersEventsOnItsCallback() throws Exception {
    // Child 0 is the web view, so the player's surface sits after it.
    assertTrue(layout().getChildAt(1) instanceof SurfaceView);
    prepare();
    call("play", "[\"p\"]");
    // Playing the full 10000 ms from position 0 reaches the end and fires "completed".
    idleFor(10000);
    assertEquals("S11 {\"event\":\"completed\"}", bridge.next(events));

    String url = URL + "?broken";
    // This clip has no preparation delay, and its error is scheduled 500 ms into playback, which
    // falls inside the 1000 ms idled below.
    ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
    broken.scheduleErrorAtOffset(500, 1, -1004);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), broken);
    String brokenEvents = bridge.send("NativeMediaPlayer", "init", "[\"q\", {\"url\": \"" + url + "\"}]");
    // The answers to q's prepare and play are not checked; only the events on brokenEvents are.
    call("prepare", "[\"q\"]");
    call("play", "[\"q\"]");
    idleFor(1000);
    assertEquals("S11 {\"event\":\"prepared\"}", bridge.next(brokenEvents));
    assertEquals("S11 {\"event\":\"error\",\"what\":1,\"extra\":-1004}", bridge.next(brokenEvents));
  }

  @Test
  public void preparePlayPauseStopShowInIsPlayingAndThePosition() throws Exception {
    prepare();
    assertEquals("S01 f", call("isPlaying", "[\"p\"]"));
    assertEquals("S01 sOK", call("play", "[\"p\"]"));
    idleFor(1000);
    assertEquals("S01 t", call("isPlaying", "[\"p\"]"));
    // 1000 ms of play from position 0 leaves the position at 1000.
    assertEquals("S01 n1000", call("getCurrentPosition", "[\"p\"]"));

    assertEquals("S01 sOK", call("pause", "[\"p\"]"));
    idleFor(1000);
    assertEquals("S01 f", call("isPlaying", "[\"p\"]"));
    // While paused, another 1000 ms of looper time leaves the position unchanged.
    assertEquals("S01 n1000", call("getCurrentPosition", "[\"p\"]"));

    assertEquals("S01 sOK", call("stop", "[\"p\"]"));
    assertEquals("S01 f", call("isPlaying", "[\"p\"]"));
    // After stop, play only works again once a new prepare has finished.
    prepare();
    call("play", "[\"p\"]");
    assertEquals("S01 t", call("isPlaying", "[\"p\"]"));
  }

  @Test
  public void seekToSetsTheCurrentPositionWithinTheDuration() throws Exception {
    prepare();
    assertEquals("S01 n10000", call("getDuration", "[\"p\"]"));
    assertEquals("S01 sOK", call("seekTo", "[\"p\", 4000]"));
    assertEquals("S01 n4000", call("getCurrentPosition", "[\"p\"]"));
  }

  @Test
  public void setPlaybackRateIsWhatGetPlaybackRateAnswersUntilPrepareResetsIt() throws Exception {
    prepare();
    assertEquals("S01 n1.0", call("getPlaybackRate", "[\"p\"]"));
    assertEquals("S01 sOK", call("setPlaybackRate", "[\"p\", 1.5]"));
    assertEquals("S01 n1.5", call("getPlaybackRate", "[\"p\"]"));
    // Preparing again resets the rate from 1.5 back to 1.0.
    prepare();
    assertEquals("S01 n1.0", call("getPlaybackRate", "[\"p\"]"));
  }

  @Test
  public void disposeRemovesTheViewAndThePlayer() throws Exception {
    prepare();
    assertEquals("S01 sOK", call("dispose", "[\"p\"]"));
    // Only the web view is left after dispose removes the surface.
    assertEquals(1, layout().getChildCount());
    assertTrue(call("isPlaying", "[\"p\"]").startsWith("F09 sNo player instance found with id: p"));
  }

  @Test
  public void unknownIdsAndMissingUrlsAnswerErrors() throws Exception {
    for (String action : new String[] {"prepare", "play", "pause", "stop", "seekTo", "getDuration",
        "getCurrentPosition", "isPlaying", "getPlaybackRate", "setPlaybackRate", "dispose"}) {
      // The args ["x", 1] fit every action and give seekTo and setPlaybackRate their number, so
      // every action is checked for how it answers an unknown id.
      String result = call(action, "[\"x\", 1]");
      assertTrue(result, result.startsWith("F09 sNo player instance found with id: x"));
    }
    // An init with empty options or with no options at all has no url, so it answers an error
    // instead of creating the player.
    assertEquals("F09 sCannot instantiate player: q", call("init", "[\"q\", {}]"));
    assertEquals("F09 sCannot instantiate player: r", call("init", "[\"r\"]"));
  }
}
