/*
 * Each WebPage owns one launched activity. send posts a message and returns at once, and nothing
 * runs until pump drains the plugin thread, the main looper and any started services. Answers are
 * found afterwards by scanning the scripts recorded by ShadowPageWebView, so answer, messages and
 * newMessages all read the same growing list. The constructor prepares the shadows and clears that
 * list, so it must run before any call.
 */
package com.telvonor.oniriatracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web page's part under Robolectric: launches MainActivity, sends plugin calls through
 * the bridge's JavaScript interface as Capacitor's JS does, and reads each message that native
 * code sends back to the WebView. It also plays the device where Robolectric leaves that to the
 * caller: the WebView package, a media player that decodes the app's raw sounds, and running the
 * services that the app starts.
 */
public final class WebPage {

  /**
   * Native replies are scripts of the form prefix + JSON + ")"; messages strips both ends to get
   * the JSON.
   */
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  final Application app = RuntimeEnvironment.getApplication();
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Counter behind the callback ids: the first call gets "1" and the next "2", so ids never repeat
   * within one page.
   */
  private int nextId;
  /**
   * How many messages newMessages has already handed out, used as an index into the list that
   * messages returns.
   */
  private int read;

  WebPage(Intent launch) throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "135.0.0.0";
    // Gives a value to code that asks for the current WebView package, which Robolectric leaves
    // unset.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Registers every raw sound with a 1000 ms length and no preparation delay, so the shadow
    // media player can open the app's sounds.
    for (Field f : R.raw.class.getFields()) {
      Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + f.getInt(null));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
    // The list is static, so scripts left by an earlier page would otherwise show up as answers
    // here.
    ShadowPageWebView.evaluated.clear();
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    pump();
  }

  /** Posts a call as the page's JS does and returns its callback id. */
  String send(String plugin, String method, String options) throws JSONException {
    String id = String.valueOf(++nextId);
    JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
      .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(msg.toString());
    return id;
  }

  /** Sends a call and returns its answer. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** The answer to a call once all that is due has run: the whole message, with success and data or error. */
  JSONObject answer(String id) throws Exception {
    // Pumping first lets the plugin thread handle the call; for a listener id this returns its
    // first event.
    pump();
    for (JSONObject m : messages()) if (id.equals(m.getString("callbackId"))) return m;
    throw new AssertionError("no answer to call " + id);
  }

  /** Every message that native code has sent to the page so far. */
  List<JSONObject> messages() throws JSONException {
    List<JSONObject> out = new ArrayList<>();
    for (String s : ShadowPageWebView.evaluated) {
      if (s.startsWith(FROM_NATIVE)) out.add(new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1)));
    }
    return out;
  }

  /** The messages that came since the last time this was asked. */
  List<JSONObject> newMessages() throws JSONException {
    List<JSONObject> all = messages();
    List<JSONObject> out = new ArrayList<>(all.subList(read, all.size()));
    read = all.size();
    return out;
  }

  /** Runs what is due on Capacitor's plugin thread and the main looper, and the services started. */
  void pump() {
    HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
    // Loops until both loopers are idle at the same time, because running one can post work to the
    // other and a started service can post more.
    do {
      shadowOf(plugins.getLooper()).idle();
      shadowOf(Looper.getMainLooper()).idle();
      Intent i;
      // Robolectric only records startService intents, so this plays the system's part. A later
      // start of the same class reuses its controller, so onCreate runs once and onStartCommand
      // runs once per start.
      while ((i = shadowOf(app).getNextStartedService()) != null) {
        String name = i.getComponent().getClassName();
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
          s = Robolectric.buildService(serviceClass(name), i).create();
          services.put(name, s);
        }
        s.withIntent(i).startCommand(0, 1);
      }
      // A service that stopped itself is destroyed and dropped, so service() then returns null for
      // it.
      services.values().removeIf(s -> {
        if (!shadowOf(s.get()).isStoppedBySelf()) return false;
        s.destroy();
        return true;
      });
    } while (!shadowOf(Looper.getMainLooper()).isIdle() || !shadowOf(plugins.getLooper()).isIdle());
  }

  /** The user's answer to the permission dialog that the app opened; returns what it asked for. */
  String[] answerPermissionDialog(boolean grant) {
    pump();
    // requestPermissions shows up here as an activity started for result, so this expects the app
    // to have opened that dialog.
    Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    int[] results = new int[names.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Only a grant changes the app's permission state that later checks see; a denial just answers
    // the dialog.
    if (grant) shadowOf(app).grantPermissions(names);
    shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    pump();
    return names;
  }

  /** The running instance of a service that the app started, or null. */
  <T extends Service> T service(Class<T> c) {
    ServiceController<? extends Service> s = services.get(c.getName());
    return s == null ? null : c.cast(s.get());
  }

  /** Lets the device's clock run on, a second at a time. */
  void idleFor(long ms) {
    // Steps at most a second and pumps after each step, so timers, services and plugin work
    // interleave as on a device; 2500 ms runs as 1000, 1000 and 500.
    for (long t = 0; t < ms; t += 1000) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, ms - t)));
      pump();
    }
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> serviceClass(String name) {
    try {
      return (Class<? extends Service>) Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
