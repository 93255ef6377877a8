/*
 * Records every script that native code runs in the WebView, so WebPage can read all messages sent
 * back and not just the latest.
 */
package com.telvonor.oniriatracker;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script evaluated in it (its own keeps only the last). */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

  /**
   * Static so WebPage can read it without the shadow instance; copy-on-write so adding and
   * iterating may overlap.
   */
  static final List<String> evaluated = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    evaluated.add(script);
  }
}
