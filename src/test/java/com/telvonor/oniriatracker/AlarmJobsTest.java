/*
 * Exercises the OniriaAlarm plugin end to end. sync arms alarms through the shadow AlarmManager,
 * and fire triggers one and pumps so that AlarmService starts. The assertions then read the
 * player, the stream volume, the vibrator, the notifications and the events the page received.
 * Each test starts from a fresh page and an alarm time two hours ahead, and AlarmStore.nextTime is
 * checked directly where only the arithmetic matters.
 */
package com.telvonor.oniriatracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

  private WebPage page;
  private AlarmManager am;
  private AudioManager audio;
  private NotificationManager nm;
  private Calendar inTwoHours;

  @Before
  public void open() throws Exception {
    page = new WebPage(new Intent(Intent.ACTION_MAIN));
    am = page.app.getSystemService(AlarmManager.class);
    audio = page.app.getSystemService(AudioManager.class);
    nm = page.app.getSystemService(NotificationManager.class);
    // Exact scheduling is a static shadow setting that a test may turn off, so each test starts
    // with it allowed.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    inTwoHours = Calendar.getInstance();
    inTwoHours.setTimeInMillis(System.currentTimeMillis() + 2 * 3600_000L);
    // Whole minutes only, because alarms carry just an hour and a minute; the armed trigger time
    // then equals this value exactly.
    inTwoHours.set(Calendar.SECOND, 0);
    inTwoHours.set(Calendar.MILLISECOND, 0);
  }

  /**
   * When extra is given it starts with a comma and adds more keys after days.
   */
  private String alarm(String id, String days, String extra) {
    return "{\"id\":\"" + id + "\",\"hour\":" + inTwoHours.get(Calendar.HOUR_OF_DAY)
      + ",\"minute\":" + inTwoHours.get(Calendar.MINUTE) + ",\"days\":" + days + extra + "}";
  }

  private JSONObject sync(String... alarms) throws Exception {
    return page.call("OniriaAlarm", "sync", "{\"alarms\":[" + String.join(",", alarms) + "]}");
  }

  private ScheduledAlarm armed(String id) {
    for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
      // Alarms are matched by the id extra in their PendingIntent, so an alarm that was cancelled
      // gives null.
      if (id.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("id"))) return a;
    }
    return null;
  }

  private int heard(String listener) throws Exception {
    int n = 0;
    // Every event for a listener reuses its callback id, so counting the matches counts the
    // events.
    for (JSONObject m : page.messages()) if (m.getString("callbackId").equals(listener)) n++;
    return n;
  }

  private JSONObject fire(String id) {
    shadowOf(am).fireAlarm(armed(id));
    page.pump();
    // Returns the stored alarm once the ring has started; a consumed one-shot reads as null.
    return AlarmStore.find(page.app, id);
  }

  @Test
  public void syncArmsEachAlarmAtItsNextTimeAndCancelsRemovedOnes() throws Exception {
    Calendar tomorrow = (Calendar) inTwoHours.clone();
    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
    // Converts Calendar's Sunday 1 to Saturday 7 into ISO Monday 1 to Sunday 7: Sunday gives
    // (1+5)%7+1 = 7 and Monday gives (2+5)%7+1 = 1.
    int isoTomorrow = (tomorrow.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    JSONObject r = sync(alarm("once", "[]", ""), alarm("weekly", "[" + isoTomorrow + "]", ""));

    assertTrue(r.getJSONObject("data").getBoolean("exact"));
    assertEquals(inTwoHours.getTimeInMillis(), armed("once").getAlarmClockInfo().getTriggerTime());
    assertEquals(tomorrow.getTimeInMillis(), armed("weekly").getAlarmClockInfo().getTriggerTime());

    // Without exact permission the alarm is expected to lose its alarm-clock info and become an
    // allow-while-idle alarm at the same time; the alarm left out of this sync is cancelled.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    r = sync(alarm("weekly", "[" + isoTomorrow + "]", ""));
    assertFalse(r.getJSONObject("data").getBoolean("exact"));
    assertNull(armed("once"));
    assertNull(armed("weekly").getAlarmClockInfo());
    assertTrue(armed("weekly").isAllowWhileIdle());
    assertEquals(tomorrow.getTimeInMillis(), armed("weekly").getTriggerAtMs());
  }

  @Test
  public void firedOneShotRingsRecallsAndIsReportedOnce() throws Exception {
    String ended = page.send("OniriaAlarm", "addListener", "{\"eventName\":\"testEnded\"}");
    sync(alarm("once", "[]", ",\"sound\":\"tono_gotas\",\"duration\":5,\"volume\":50,\"vibrate\":true"),
      alarm("daily", "[1,2,3,4,5,6,7]", ""));
    fire("once");

    AlarmService svc = page.service(AlarmService.class);
    MediaPlayer player = ReflectionHelpers.getField(svc, "player");
    Uri gotas = Uri.parse("android.resource://" + page.app.getPackageName() + "/" + R.raw.tono_gotas);
    assertEquals(DataSource.toDataSource(page.app, gotas), shadowOf(player).getDataSource());
    assertTrue(player.isPlaying());
    // Volume 50 is half of the stream maximum of 7, which is 3.5 and lands on 4.
    assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    assertTrue(shadowOf(page.app.getSystemService(Vibrator.class)).isVibrating());
    Notification fg = shadowOf(svc).getLastForegroundNotification();
    assertEquals("Stop", fg.actions[0].title.toString());

    // Duration 5 means five seconds. After them the service has stopped itself, the stream is at
    // 0, and the notification under 4102 opens MainActivity with the capture action.
    page.idleFor(5000);
    assertNull(page.service(AlarmService.class));
    assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    Notification recall = shadowOf(nm).getNotification(4102);
    Intent tap = shadowOf(recall.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("capture", tap.getStringExtra("oniria_action"));
    assertEquals(1, heard(ended));

    // The one-shot is removed from the store while the daily alarm stays armed; getFired hands out
    // the fired ids once and is empty afterwards.
    assertNull(AlarmStore.find(page.app, "once"));
    assertNotNull(armed("daily"));
    assertEquals("[\"once\"]", page.call("OniriaAlarm", "getFired", "{}").getJSONObject("data").getJSONArray("ids").toString());
    assertEquals(0, page.call("OniriaAlarm", "getFired", "{}").getJSONObject("data").getJSONArray("ids").length());
  }

  @Test
  public void testRingAndStop() throws Exception {
    String ended = page.send("OniriaAlarm", "addListener", "{\"eventName\":\"testEnded\"}");
    page.call("OniriaAlarm", "test", "{\"sound\":\"tono_pulso\",\"duration\":20}");
    assertTrue(((MediaPlayer) ReflectionHelpers.getField(page.service(AlarmService.class), "player")).isPlaying());
    page.idleFor(1000);
    // Stopping before the 20 seconds run out still reports testEnded, and exactly once.
    page.call("OniriaAlarm", "stop", "{}");
    assertNull(page.service(AlarmService.class));
    assertEquals(1, heard(ended));
  }

  @Test
  public void bootArmsAlarmsAndNextReminderAgain() throws Exception {
    AlarmStore.save(page.app, new JSONArray("[" + alarm("once", "[]", "") + "," + alarm("daily", "[]", "") + "]"));
    ReminderStore.save(page.app, new JSONObject("{\"config\":{\"bed\":{\"on\":true,\"at\":"
      + (inTwoHours.get(Calendar.HOUR_OF_DAY) * 60 + inTwoHours.get(Calendar.MINUTE)) + "}}}"));
    page.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    page.pump();
    assertNotNull(armed("once"));
    assertNotNull(armed("daily"));
    // Three: the two alarms plus the armed bed reminder.
    assertEquals(3, shadowOf(am).getScheduledAlarms().size());
  }

  @Test
  public void nextTimeRules() throws Exception {
    Calendar wed = Calendar.getInstance();
    wed.set(2026, Calendar.DECEMBER, 16, 10, 0, 0);
    wed.set(Calendar.MILLISECOND, 0);
    // now is 10:00 on wed, which the days assertions treat as ISO day 3.
    long now = wed.getTimeInMillis();
    long hour = 3600_000L, day = 24 * hour;
    assertEquals(now + hour, AlarmStore.nextTime(11, 0, new JSONArray(), now));
    // 9:00 has already passed today, so the next one is tomorrow; days null acts like an empty
    // list.
    assertEquals(now - hour + day, AlarmStore.nextTime(9, 0, new JSONArray(), now));
    assertEquals(now - hour + day, AlarmStore.nextTime(9, 0, null, now));
    // With only day 3 allowed and 9:00 gone, the next one is a week later; 11:00 today still
    // counts.
    assertEquals(now - hour + 7 * day, AlarmStore.nextTime(9, 0, new JSONArray("[3]"), now));
    assertEquals(now + hour, AlarmStore.nextTime(11, 0, new JSONArray("[3]"), now));
    // A time equal to now is not taken: 10:00 on days 7 and 1 goes to day 7, four days on, and
    // 10:30 on day 5 is two days and 30 minutes on.
    assertEquals(now + 4 * day, AlarmStore.nextTime(10, 0, new JSONArray("[7,1]"), now));
    assertEquals(now + 2 * day + 30 * 60_000L, AlarmStore.nextTime(10, 30, new JSONArray("[5]"), now));
  }

  @Test
  public void oneShotsAreConsumedWhetherDaysIsEmptyOrMissing() throws Exception {
    sync(alarm("empty", "[]", ""), alarm("missing", "null", ""), alarm("weekly", "[1,2,3,4,5,6,7]", ""));
    assertNull(fire("empty"));
    assertNull(fire("missing"));
    // Only the weekly alarm survives its ring, and getFired reports only the two one-shots.
    assertNotNull(fire("weekly"));
    assertNull(armed("missing"));
    assertEquals(2, page.call("OniriaAlarm", "getFired", "{}").getJSONObject("data").getJSONArray("ids").length());
  }

  @Test
  public void ringClampsDurationAndVolume() throws Exception {
    // Duration 0 is raised to a floor that still rings after 2 s and stops by 3 s, volume 0
    // becomes 1, and an unknown sound falls back to tono_campanilla.
    page.call("OniriaAlarm", "test", "{\"duration\":0,\"volume\":0,\"sound\":\"missing\"}");
    MediaPlayer player = ReflectionHelpers.getField(page.service(AlarmService.class), "player");
    Uri fallback = Uri.parse("android.resource://" + page.app.getPackageName() + "/" + R.raw.tono_campanilla);
    assertEquals(DataSource.toDataSource(page.app, fallback), shadowOf(player).getDataSource());
    assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    page.idleFor(2000);
    assertNotNull(page.service(AlarmService.class));
    page.idleFor(1000);
    assertNull(page.service(AlarmService.class));

    page.call("OniriaAlarm", "test", "{\"volume\":300}");
    // Volume 300 is capped at the stream maximum of 7.
    assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  @Test
  public void recallOnlyAfterATimedEndOfARealAlarm() throws Exception {
    // Three cases that each end without the 4102 notification: a test ring that times out, a real
    // alarm with recall off, and a real alarm stopped before its time.
    page.call("OniriaAlarm", "test", "{\"duration\":3}");
    page.idleFor(3000);
    sync(alarm("off", "[]", ",\"recall\":false,\"duration\":3"), alarm("stopped", "[]", ""));
    fire("off");
    page.idleFor(3000);
    fire("stopped");
    page.call("OniriaAlarm", "stop", "{}");
    assertNull(page.service(AlarmService.class));
    assertNull(shadowOf(nm).getNotification(4102));
  }
}
