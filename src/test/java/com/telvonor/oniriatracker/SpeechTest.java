/*
 * Drives the OniriaSpeech plugin through the WebPage harness under Robolectric and checks which
 * events reach the page. Fake recognizer callbacks are fired through ShadowSpeechRecognizer.
 * Before each test, open() registers one listener per event name. events() then uses those
 * listener callback ids to turn raw page messages back into "name data" strings. Each events()
 * call returns only the messages since the previous call, so each assertion sees just the events
 * caused since then. Starting only succeeds after deviceHasRecognizer() has run.
 */
package com.telvonor.oniriatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

  private WebPage page;
  /**
   * Listener callback ids, in the same order as the event names in open() and events(); a
   * message's index here picks its name.
   */
  private final List<String> listeners = new ArrayList<>();

  @Before
  public void open() throws Exception {
    page = new WebPage(new Intent(Intent.ACTION_MAIN));
    // This order must match the name array in events(), or events would be labelled with the wrong
    // names.
    for (String event : new String[] {"partial", "final", "state", "error"}) {
      listeners.add(page.send("OniriaSpeech", "addListener", "{\"eventName\":\"" + event + "\"}"));
    }
  }

  /**
   * Registers a fake service for RecognitionService.SERVICE_INTERFACE so the package manager
   * reports a recognizer; without it, "available" is false and start fails with "unavailable".
   */
  private void deviceHasRecognizer() {
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.android.speech";
    info.serviceInfo.name = "Recognizer";
    shadowOf(page.app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
  }

  private ShadowSpeechRecognizer recognizer() {
    // Looks up the most recently created recognizer on each call, so triggers always reach the
    // newest instance.
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  /**
   * Builds a results bundle holding a single recognition candidate.
   */
  private static Bundle heard(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return b;
  }

  /** The events that reached the page, as "name data", in order. */
  private List<String> events() throws Exception {
    List<String> out = new ArrayList<>();
    for (JSONObject m : page.newMessages()) {
      // Messages whose callbackId is not one of the four listeners, such as replies to calls, give
      // -1 and are skipped.
      int i = listeners.indexOf(m.getString("callbackId"));
      if (i >= 0) out.add(new String[] {"partial", "final", "state", "error"}[i] + " " + m.getJSONObject("data"));
    }
    return out;
  }

  private void start() throws Exception {
    deviceHasRecognizer();
    assertTrue(page.call("OniriaSpeech", "start", "{\"lang\":\"fr-FR\"}").getBoolean("success"));
  }

  @Test
  public void dictationStreamsPartialAndFinalPhrasesUntilStop() throws Exception {
    assertFalse(page.call("OniriaSpeech", "available", "{}").getJSONObject("data").getBoolean("available"));
    // Uses send rather than call because the reply only comes once the permission dialog is
    // answered; answer(asked) then reads it.
    String asked = page.send("OniriaSpeech", "requestPermission", "{}");
    assertEquals(Manifest.permission.RECORD_AUDIO, page.answerPermissionDialog(true)[0]);
    assertTrue(page.answer(asked).getJSONObject("data").getBoolean("granted"));
    deviceHasRecognizer();
    assertTrue(page.call("OniriaSpeech", "available", "{}").getJSONObject("data").getBoolean("available"));

    start();
    // Kept so the test can show later that listening restarted with a new intent.
    Intent first = recognizer().getLastRecognizerIntent();
    assertEquals("fr-FR", first.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    recognizer().triggerOnPartialResults(heard("I was"));
    recognizer().triggerOnResults(heard("I was flying"));
    // After a final result, listening restarts on its own, so the latest intent is a different
    // object.
    page.idleFor(1000);
    assertNotSame(first, recognizer().getLastRecognizerIntent());

    // A result arriving after stop still comes through as a final event, and the listening-false
    // state comes last.
    page.call("OniriaSpeech", "stop", "{}");
    recognizer().triggerOnResults(heard("over the sea"));
    page.pump();
    assertEquals(Arrays.asList("partial {\"text\":\"I was\"}", "final {\"text\":\"I was flying\"}",
      "final {\"text\":\"over the sea\"}", "state {\"listening\":false}"), events());
  }

  @Test
  public void errorRules() throws Exception {
    // With no recognizer service registered, start answers with an error whose message is
    // "unavailable".
    JSONObject none = page.call("OniriaSpeech", "start", "{}");
    assertEquals("unavailable", none.getJSONObject("error").getString("message"));

    start();
    // No-match, timeout, network and audio errors, and an empty result, all reach the page as
    // nothing, as the empty list below shows.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    page.idleFor(1000);
    recognizer().triggerOnResults(heard(""));
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO);
    page.idleFor(1000);
    assertEquals(Arrays.asList(), events());
    // A server error ends the session: the page gets error "failed", then listening false.
    recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER);
    page.pump();
    assertEquals(Arrays.asList("error {\"code\":\"failed\"}", "state {\"listening\":false}"), events());

    start();
    // A permission error maps to code "denied".
    recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
    page.pump();
    assertEquals(Arrays.asList("error {\"code\":\"denied\"}", "state {\"listening\":false}"), events());

    start();
    // Pausing the activity stops listening with only a state event and no error.
    page.controller.pause();
    page.pump();
    assertEquals(Arrays.asList("state {\"listening\":false}"), events());
  }
}
