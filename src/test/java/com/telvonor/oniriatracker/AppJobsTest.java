/*
 * Tests the OniriaAlarm methods that report or change device and app state: status, the
 * notification permission dialog, the settings screens and their fallbacks, the launch action and
 * the system bar colours. Each test starts from a page launched with the note action. Results are
 * read from Robolectric's shadows of the activity, the application and the window.
 */
package com.telvonor.oniriatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

  private WebPage page;
  private Uri pkg;

  @Before
  public void open() throws Exception {
    // The launch intent carries an action, so consumeLaunchAction has one to return.
    page = new WebPage(new Intent(Intent.ACTION_MAIN).putExtra("oniria_action", "note"));
    pkg = Uri.parse("package:" + page.app.getPackageName());
  }

  private JSONObject data(String method, String options) throws Exception {
    return page.call("OniriaAlarm", method, options).getJSONObject("data");
  }

  @Test
  public void statusReportsWhatTheDeviceSays() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(page.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    shadowOf(page.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(page.app.getPackageName(), true);
    page.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    // Compared as a string, so key order matters, and the expected SDK level of 35 is fixed in it
    // too.
    assertEquals("{\"exact\":true,\"notifications\":false,\"battery\":true,\"alarmVolume\":5,\"alarmVolumeMax\":7,\"sdk\":35}",
      data("status", "{}").toString());
  }

  private boolean answerPermission(boolean grant) throws Exception {
    // Sent without waiting, because its answer only comes after the dialog has been answered
    // below.
    String id = page.send("OniriaAlarm", "requestNotifications", "{}");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, page.answerPermissionDialog(grant)[0]);
    // The granted flag in the data matches the choice given to the dialog.
    return page.answer(id).getJSONObject("data").getBoolean("granted");
  }

  @Test
  public void requestNotificationsAnswersTheUsersChoice() throws Exception {
    assertFalse(answerPermission(false));
    assertTrue(answerPermission(true));
    // Once the permission is granted, asking again answers true at once and opens no second
    // dialog.
    assertTrue(data("requestNotifications", "{}").getBoolean("granted"));
    assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
  }

  private void resolvable(Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.settings";
    info.activityInfo.name = "Settings";
    // With checkActivities on, only intents registered here can start; any other intent fails to
    // resolve.
    shadowOf(page.app.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  private Intent opened(String method) throws Exception {
    page.call("OniriaAlarm", method, "{}");
    // Returns the activity that the call started, or null if it started none.
    return shadowOf(page.app).getNextStartedActivity();
  }

  @Test
  public void settingsScreensOpenForThisPackage() throws Exception {
    // Activities are not checked by default, so the first-choice screen of each method opens.
    Intent exact = opened("openExactAlarmSettings");
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
    assertEquals(pkg, exact.getData());
    Intent battery = opened("openBatterySettings");
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals(pkg, battery.getData());
    Intent notifications = opened("openNotificationSettings");
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
    assertEquals(page.app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void settingsScreensFallBack() throws Exception {
    // Only the fallback screens resolve, so each method must move on to them: exact alarms and
    // notifications go to the app details screen, and battery goes to the general optimization
    // list.
    shadowOf(page.app).checkActivities(true);
    resolvable(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
    resolvable(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("openExactAlarmSettings").getAction());
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("openBatterySettings").getAction());
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("openNotificationSettings").getAction());
  }

  @Test
  public void launchActionReachesThePageOnce() throws Exception {
    assertEquals("note", data("consumeLaunchAction", "{}").getString("action"));
    // The launch action is handed out once; a second read gives null.
    assertTrue(data("consumeLaunchAction", "{}").isNull("action"));

    String listener = page.send("OniriaAlarm", "addListener", "{\"eventName\":\"launchAction\"}");
    // A new intent to the running activity arrives as a launchAction event instead and leaves
    // nothing to consume.
    page.controller.newIntent(new Intent(page.app, MainActivity.class).putExtra("oniria_action", "capture"));
    page.pump();
    // answer finds the first message under the listener's id, which is this event.
    JSONObject event = page.answer(listener);
    assertEquals("capture", event.getJSONObject("data").getString("action"));
    assertTrue(data("consumeLaunchAction", "{}").isNull("action"));
  }

  @Test
  public void setSystemBarsSetsAppearanceAndBackground() throws Exception {
    Window w = page.activity.getWindow();
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(w, w.getDecorView());
    page.call("OniriaAlarm", "setSystemBars", "{\"light\":true,\"color\":\"#F4EEDD\"}");
    page.pump();
    assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
    // This is #F4EEDD with full alpha added; empty options go back to dark bar icons and
    // 0xFF0F1222.
    assertEquals(0xFFF4EEDD, ((ColorDrawable) w.getDecorView().getBackground()).getColor());
    page.call("OniriaAlarm", "setSystemBars", "{}");
    page.pump();
    assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
    assertEquals(0xFF0F1222, ((ColorDrawable) w.getDecorView().getBackground()).getColor());
  }
}
