/*
 * Tests reminders. setReminders stores config, texts and signs and arms only the next reminder. A
 * fired alarm or a direct broadcast makes ReminderReceiver post its notification, and the
 * notification's buttons feed back into the store. ReminderStore's slot and next-event arithmetic
 * is checked directly on a fixed day so the numbers stay stable.
 */
package com.telvonor.oniriatracker;

import static org.junit.Assert.assertArrayEquals;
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

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

  /**
   * The strings the notifications use; {sign} in a sign prompt is replaced by one of the signs
   * sent along.
   */
  private static final String TEXTS = "{\"rcTitle\":\"Check-in\",\"rc\":[\"Am I dreaming?\"],"
    + "\"sign\":[\"Is there {sign}?\"],\"done\":\"Done\",\"pause\":\"Pause\","
    + "\"morningTitle\":\"Morning\",\"noteTitle\":\"Note\",\"bedTitle\":\"Bed\",\"bedBody\":\"Sleep\"}";

  private WebPage page;
  private AlarmManager am;
  private NotificationManager nm;

  @Before
  public void open() throws Exception {
    page = new WebPage(new Intent(Intent.ACTION_MAIN));
    am = page.app.getSystemService(AlarmManager.class);
    nm = page.app.getSystemService(NotificationManager.class);
  }

  private void setReminders(String config, String signs) throws Exception {
    page.call("OniriaAlarm", "setReminders", "{\"config\":" + config + ",\"texts\":" + TEXTS + ",\"signs\":" + signs + "}");
  }

  private ScheduledAlarm armed() {
    // Exactly one alarm is expected at any time: the next reminder only.
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    return shadowOf(am).peekNextScheduledAlarm();
  }

  private Notification posted(String kind) {
    return shadowOf(nm).getNotification(ReminderReceiver.notifId(kind));
  }

  private void deliver(String kind, long at) {
    // Stands in for the alarm firing; at is the time the reminder was due, which decides whether
    // it is too late.
    page.app.sendBroadcast(new Intent(page.app, ReminderReceiver.class).setAction(ReminderReceiver.ACTION_FIRE)
      .putExtra("kind", kind).putExtra("at", at));
    page.pump();
  }

  @Test
  public void setRemindersArmsTheNextOne() throws Exception {
    Calendar bed = Calendar.getInstance();
    bed.setTimeInMillis(System.currentTimeMillis() + 2 * 3600_000L);
    bed.set(Calendar.SECOND, 0);
    bed.set(Calendar.MILLISECOND, 0);
    int at = bed.get(Calendar.HOUR_OF_DAY) * 60 + bed.get(Calendar.MINUTE);
    // note comes one minute after bed, with 1439 wrapping to 0 past midnight; bed is earlier, so
    // it is the one armed.
    setReminders("{\"bed\":{\"on\":true,\"at\":" + at + "},\"note\":{\"on\":true,\"at\":" + (at + 1) % 1440 + "}}", "[]");
    assertEquals(bed.getTimeInMillis(), armed().triggerAtTime);
    assertEquals("bed", shadowOf(armed().operation).getSavedIntent().getStringExtra("kind"));
  }

  @Test
  public void checkInFiresWithPromptAndButtonsThenDoneAndPause() throws Exception {
    // A window from 0 to 1439 with one check-in gives one slot in the day, so there is always a
    // next one to arm.
    setReminders("{\"style\":\"vibrate\",\"rc\":{\"on\":true,\"from\":0,\"to\":1439,\"count\":1}}", "[\"a red door\"]");
    shadowOf(am).fireAlarm(armed());
    page.pump();
    Notification n = posted("rc");
    assertEquals("oniria_rec_vibrate", n.getChannelId());
    assertEquals("Check-in", n.extras.getString(Notification.EXTRA_TITLE));
    String body = n.extras.getString(Notification.EXTRA_TEXT);
    // The body is either the plain prompt or the sign prompt with "a red door" filled in; which
    // one is not fixed.
    assertTrue(body, Arrays.asList("Am I dreaming?", "Is there a red door?").contains(body));
    assertEquals("Done", n.actions[0].title.toString());
    assertEquals("Pause", n.actions[1].title.toString());
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());

    // Tapping Done twice counts 2 under today's key; consumeRcDone hands the counts out once and
    // then returns none.
    n.actions[0].actionIntent.send();
    n.actions[0].actionIntent.send();
    page.pump();
    String today = ReminderStore.dayKey(ReminderStore.midnight(System.currentTimeMillis(), 0));
    assertEquals("{\"" + today + "\":2}", page.call("OniriaAlarm", "consumeRcDone", "{}").getJSONObject("data").getJSONObject("counts").toString());
    assertEquals(0, page.call("OniriaAlarm", "consumeRcDone", "{}").getJSONObject("data").getJSONObject("counts").length());

    // Pause removes the notification and moves the next alarm to the next day's midnight or later.
    n.actions[1].actionIntent.send();
    page.pump();
    assertNull(posted("rc"));
    assertTrue(armed().triggerAtTime >= ReminderStore.midnight(System.currentTimeMillis(), 1).getTimeInMillis());
  }

  @Test
  public void lateAndAlreadyDoneRemindersAreSkipped() throws Exception {
    setReminders("{\"morning\":{\"on\":true,\"at\":420}}", "[]");
    long now = System.currentTimeMillis();
    // A reminder thirty minutes late is skipped, yet the morning reminder stays armed.
    deliver("bed", now - 30 * 60_000L);
    assertNull(posted("bed"));
    assertNotNull(armed());

    String today = ReminderStore.dayKey(ReminderStore.midnight(now, 0));
    String yesterday = ReminderStore.dayKey(ReminderStore.midnight(now, -1));
    // With night set to yesterday and noteDay set to today, both morning and note are withheld.
    page.call("OniriaAlarm", "setLogged", "{\"night\":\"" + yesterday + "\",\"noteDay\":\"" + today + "\"}");
    deliver("morning", now);
    deliver("note", now);
    assertNull(posted("morning"));
    assertNull(posted("note"));

    // This call carries no night, and a morning reminder 29 minutes late still posts, so the
    // cut-off lies between 29 and 30 minutes.
    page.call("OniriaAlarm", "setLogged", "{\"noteDay\":\"" + yesterday + "\"}");
    deliver("morning", now - 29 * 60_000L);
    deliver("note", now);
    assertEquals("Morning", posted("morning").extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Note", posted("note").extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void testReminderPostsTheKindAskedForNow() throws Exception {
    setReminders("{}", "[]");
    page.call("OniriaAlarm", "testReminder", "{\"kind\":\"bed\"}");
    Notification n = posted("bed");
    // With no style set the visible channel is used, and the bed reminder has no buttons.
    assertEquals("oniria_rec_visible", n.getChannelId());
    assertEquals("Sleep", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(0, n.actions == null ? 0 : n.actions.length);
  }

  @Test
  public void checkInSlotsKeepToTheirBucketsDaysAndSalt() throws Exception {
    Calendar wed = ReminderStore.midnight(System.currentTimeMillis(), 0);
    wed.set(2026, Calendar.DECEMBER, 16);
    JSONObject rc = new JSONObject("{\"on\":true,\"from\":540,\"to\":1260,\"count\":4}");
    int[] slots = ReminderStore.rcMinutes(wed, rc, 1);
    assertEquals(4, slots.length);
    for (int k = 0; k < 4; k++) {
      // 540 to 1260 is 720 minutes split into four 180-minute buckets; each slot lies at least 27
      // minutes inside its bucket's edges, so the first falls in 567 to 692.
      assertTrue(Arrays.toString(slots), slots[k] >= 567 + 180 * k && slots[k] < 693 + 180 * k);
    }
    // The same salt gives the same slots, and another salt gives different ones.
    assertArrayEquals(slots, ReminderStore.rcMinutes(wed, rc, 1));
    assertFalse(Arrays.equals(slots, ReminderStore.rcMinutes(wed, rc, 2)));
    // Days filter on wed's weekday: a list holding 3 keeps all four slots and one without it gives
    // none, as do an empty window and a reminder switched off.
    assertEquals(4, ReminderStore.rcMinutes(wed, rc.put("days", new JSONArray("[3]")), 1).length);
    assertEquals(0, ReminderStore.rcMinutes(wed, rc.put("days", new JSONArray("[1,2,4,5,6,7]")), 1).length);
    assertEquals(0, ReminderStore.rcMinutes(wed, new JSONObject("{\"on\":true,\"from\":600,\"to\":600,\"count\":2}"), 1).length);
    assertEquals(0, ReminderStore.rcMinutes(wed, new JSONObject("{\"on\":false,\"from\":0,\"to\":600,\"count\":2}"), 1).length);
  }

  @Test
  public void pausedDayHasNoCheckInsAndEventsComeInOrder() throws Exception {
    Calendar wed = ReminderStore.midnight(System.currentTimeMillis(), 0);
    wed.set(2026, Calendar.DECEMBER, 16);
    setReminders("{\"rc\":{\"on\":true,\"from\":540,\"to\":1260,\"count\":4},\"bed\":{\"on\":true,\"at\":1380}}", "[]");
    int[] slots = ReminderStore.rcMinutes(wed, new JSONObject("{\"on\":true,\"from\":540,\"to\":1260,\"count\":4}"), 1);
    long after = ReminderStore.atMinute(wed, slots[1]);
    // Starting at the second slot finds the third, idx 2; after the last slot the bed reminder at
    // 1380 comes next.
    ReminderStore.Event e = ReminderStore.next(page.app, after);
    assertEquals("rc", e.kind);
    assertEquals(2, e.idx);
    assertEquals(ReminderStore.atMinute(wed, slots[2]), e.at);
    assertEquals("bed", ReminderStore.next(page.app, ReminderStore.atMinute(wed, slots[3])).kind);

    // Pausing wed by its day number removes only its check-ins: bed still comes that night, and
    // the next check-in is slot 0 of the following day.
    ReminderStore.prefs(page.app).edit().putInt("paused", ReminderStore.dayNum(wed)).apply();
    e = ReminderStore.next(page.app, wed.getTimeInMillis());
    assertEquals("bed", e.kind);
    e = ReminderStore.next(page.app, e.at);
    assertEquals("rc", e.kind);
    assertEquals(0, e.idx);
    assertTrue(e.at > ReminderStore.midnight(wed.getTimeInMillis(), 1).getTimeInMillis());
  }

  @Test
  public void promptPoolTakesSignPromptsOnlyWithSigns() throws Exception {
    setReminders("{}", "[]");
    for (int idx = 0; idx < 8; idx++) {
      // Without signs every index picks the plain prompt, because sign prompts stay out of the
      // pool.
      ReminderReceiver.post(page.app, "rc", idx);
      assertEquals("Am I dreaming?", posted("rc").extras.getString(Notification.EXTRA_TEXT));
    }
    // These texts hold only a sign prompt, so with one sign the pool holds just that prompt with
    // the sign filled in.
    page.call("OniriaAlarm", "setReminders", "{\"config\":{},\"texts\":{\"sign\":[\"Is there {sign}?\"]},\"signs\":[\"a cat\"]}");
    ReminderReceiver.post(page.app, "rc", 3);
    assertEquals("Is there a cat?", posted("rc").extras.getString(Notification.EXTRA_TEXT));
  }
}
