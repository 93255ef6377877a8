/*
 * Keeps one WebPage for the whole script. Each line becomes a call, a listener post or a clock
 * advance, and after every line only the messages new since the previous line are printed, so each
 * answer and event appears once.
 */
package com.telvonor.oniriatracker;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: launches MainActivity and, doing the web page's part, sends
 * each call in the file that -Dcalls names, printing every answer and event that comes back.
 * A line is "Plugin method {options}" (addListener lines wait for no answer), or "wait MS" to let
 * the device's clock run on; blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  @Test
  public void run() throws Exception {
    WebPage page = new WebPage(new Intent(Intent.ACTION_MAIN));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // The limit of 3 keeps options that contain spaces whole: "OniriaAlarm sync {"alarms": []}"
      // gives the plugin, the method and the full JSON.
      String[] p = line.trim().split("\\s+", 3);
      String options = p.length > 2 ? p[2] : "{}";
      if (p[0].isEmpty() || p[0].startsWith("#")) continue;
      if (p[0].equals("wait")) page.idleFor(Long.parseLong(p[1]));
      else if (p[1].equals("addListener")) page.send(p[0], p[1], options);
      else page.call(p[0], p[1], options);
      for (JSONObject m : page.newMessages()) System.out.println(m);
    }
  }
}
