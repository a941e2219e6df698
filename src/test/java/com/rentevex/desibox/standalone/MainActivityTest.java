/*
 * Tests the app under Robolectric by acting as cordova.js would. Setup builds the activity, takes
 * the web view from the content view, and gets the bridge secret through gap_init. exec and
 * receives then send calls and poll for results with that secret. All replies collect in one
 * buffer, so each wait searches everything received so far. play swaps the fake microphone source,
 * and teardown clears it after each test.
 */
package com.rentevex.desibox.standalone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import by.jaltaza.cordova.firebase.FirebaseCrashlyticsPlugin;

// Drives the app the way cordova.js does, through prompts to Cordova's bridge. Cordova answers with
// its results encoded as: S (ok) or F (error), keepCallback 1 or 0, status, callback id, s + text.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> app;
  private WebView web;
  /**
   * Token from gap_init; every gap and gap_poll prompt must carry it or the bridge will not
   * answer.
   */
  private String secret;
  /**
   * Never cleared within a test, so a match can come from any earlier reply.
   */
  private final StringBuilder received = new StringBuilder();

  @Before
  public void start() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    secret = prompt("", "gap_init:0");
  }

  @After
  public void stop() {
    app.pause().stop();
    ShadowAudioRecord.clearSource();
  }

  private String prompt(String message, String defaultValue) {
    // The listener does nothing; only the string the bridge stores in the result is read back.
    JsPromptResult result = new JsPromptResult(r -> { });
    web.getWebChromeClient().onJsPrompt(web, "https://localhost/", message, defaultValue, result);
    return result.getStringResult();
  }

  // Calls an action with the action's name as callback id.
  private void exec(String service, String action) {
    // For example, exec("AudioLogin", "setup") sends gap:[secret,"AudioLogin","setup","setup"]
    // with the message "[]" as the arguments.
    received.append(prompt("[]", "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + action + "\"]"));
  }

  // Polls Cordova for results until one holds expected, or the time is up.
  private boolean receives(String expected, long millis) throws InterruptedException {
    // The buffer is checked before each poll, so an answer already received returns true at once;
    // polls are 20 ms apart.
    for (long end = System.currentTimeMillis() + millis; received.indexOf(expected) < 0; Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) return false;
      received.append(prompt("", "gap_poll:" + secret));
    }
    return true;
  }

  // Feeds the microphone a sine tone from now on.
  private static void play(int hz) {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private long n;

      @Override
      public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
        // n keeps counting across reads so the wave stays continuous; at 44100 samples per second,
        // 1000 Hz repeats every 44.1 samples.
        for (int i = 0; i < size; i++, n++) audio[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * n / 44100));
        return size;
      }
    });
  }

  @Test
  public void startRegistersPluginsFromConfig() {
    assertTrue(((CordovaWebViewEngine.EngineView) web).getCordovaWebView().getPluginManager()
        .getPlugin("FirebaseCrashlytics") instanceof FirebaseCrashlyticsPlugin);
  }

  @Test
  public void firebaseCrashlyticsAnswersInvalidAction() throws Exception {
    exec("FirebaseCrashlytics", "log");
    // Error, keepCallback 0, status 7, callback id log.
    assertTrue(receives("F07 log sInvalid action", 5000));
  }

  @Test
  public void setupReportsEachStatusChange() throws Exception {
    exec("AudioLogin", "setup");
    // keepCallback 1 keeps the setup callback open, so each later status arrives under the same
    // id.
    assertTrue(receives("S11 setup ssilence", 5000));
    play(1000);
    assertTrue(receives("S11 setup s1000", 5000));
    play(2000);
    assertTrue(receives("S11 setup s2000", 5000));
    exec("AudioLogin", "start");
    assertTrue(receives("F07 start sInvalid action", 5000));
  }

  @Test
  public void statusesStopWithActivityAndComeBackOnResume() throws Exception {
    exec("AudioLogin", "start");
    app.pause().stop().restart().resume();
    Thread.sleep(500);
    exec("AudioLogin", "setup");
    assertTrue(receives("ssilence", 5000));
    app.pause().stop();
    play(1000);
    // While the activity is stopped, no status may arrive within one second; the resume below must
    // then deliver it.
    assertFalse(receives("s1000", 1000));
    app.restart().resume();
    assertTrue(receives("s1000", 5000));
  }
}
