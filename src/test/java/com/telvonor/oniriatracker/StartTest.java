package com.telvonor.oniriatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class StartTest {

  @Test
  public void launchRegistersPluginsLoadsPageAndPassesInsets() throws Exception {
    WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
    assertNotNull(page.activity.getBridge().getPlugin("OniriaAlarm"));
    assertNotNull(page.activity.getBridge().getPlugin("OniriaSpeech"));
    WebView web = page.activity.getBridge().getWebView();
    assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
    // Drawing edge to edge is why the page needs the inset values as CSS variables.
    assertFalse(page.activity.getWindow().decorFitsSystemWindows());

    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48)).build();
    ViewCompat.dispatchApplyWindowInsets(web, insets);
    // Runs pending work so the insets handler evaluates its script.
    page.pump();
    String css = ShadowPageWebView.evaluated.get(ShadowPageWebView.evaluated.size() - 1);
    // xxhdpi has density 3, so a 96px top inset gives 32.0px and a 48px bottom inset gives 16.0px.
    assertTrue(css, css.contains("'--safe-top','32.0px'") && css.contains("'--safe-bottom','16.0px'"));
  }
}
