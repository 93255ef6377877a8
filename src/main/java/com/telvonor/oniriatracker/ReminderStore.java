package com.telvonor.oniriatracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native-side reminders: stores the plain config (times + texts + dream signs),
 * re-derives the day's seeded random check-in (RC) slots on the native clock,
 * and keeps one alarm armed for the next reminder.
 */
final class ReminderStore {

    private ReminderStore() {}

    private static final String PREFS = "oniria_reminders";
    /**
     * A single request code, so at most one reminder alarm is armed at any time.
     */
    private static final int REQ = 9100;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context c, JSONObject root) {
        prefs(c).edit().putString("all", root.toString()).apply();
    }

    static JSONObject load(Context c) {
        // A missing or corrupt store loads as an empty object. next() then finds no config and no
        // alarm is armed.
        try { return new JSONObject(prefs(c).getString("all", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    // YYYYMMDD -> a day's seed base.
    static int dayNum(Calendar d) {
        // Calendar months are 0-based, hence the +1. "paused" defaults to 0, which never equals a
        // real day.
        return d.get(Calendar.YEAR) * 10000 + (d.get(Calendar.MONTH) + 1) * 100 + d.get(Calendar.DAY_OF_MONTH);
    }

    static String dayKey(Calendar d) {
        // Locale.US with zero-padding gives ASCII digits of fixed width, so these keys sort in
        // date order.
        return String.format(Locale.US, "%04d-%02d-%02d",
                d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
    }

    // 1=Mon..7=Sun (config days use this; Calendar's MONDAY is 2).
    static int isoDay(Calendar d) {
        // SUNDAY=1 gives (1+5)%7+1 = 7, MONDAY=2 gives 1, SATURDAY=7 gives 6.
        return ((d.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
    }

    static Calendar midnight(long at, int addDays) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(at);
        d.add(Calendar.DAY_OF_YEAR, addDays);
        d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0); d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
        return d;
    }

    /**
     * Calendar is lenient by default, so a minuteOfDay of 1440 or more lands on a later day. The
     * clone leaves the caller's midnight unchanged.
     */
    static long atMinute(Calendar midnight, int minuteOfDay) {
        Calendar d = (Calendar) midnight.clone();
        d.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60); d.set(Calendar.MINUTE, minuteOfDay % 60);
        return d.getTimeInMillis();
    }

    // mulberry32 PRNG on int32 arithmetic; next() returns the unsigned 32-bit
    // result divided by 2^32, i.e. a value in [0, 1).
    static final class Mulberry {
        private int s;
        Mulberry(int seed) { s = seed; }
        double next() {
            // int overflow wraps mod 2^32. The same seed therefore always yields the same
            // sequence, which keeps a day's slots stable each time next() recomputes them.
            s = s + 0x6D2B79F5;
            int t = (s ^ (s >>> 15)) * (s | 1);
            t = (t + ((t ^ (t >>> 7)) * (t | 61))) ^ t;
            // The mask makes t unsigned before the division, so the result is never negative.
            return (((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0);
        }
    }

    // The day's RC fire minutes (ascending). The from..to span is split into
    // `count` contiguous buckets and each slot picks a random minute inside the
    // middle 70% of its bucket, so slots never swap order. Days not listed in
    // `days` (when given) get none.
    static int[] rcMinutes(Calendar today, JSONObject rc, int salt) {
        if (rc == null || !rc.optBoolean("on")) return new int[0];
        int count = rc.optInt("count");
        int s = rc.optInt("from"), e = rc.optInt("to");
        // count below 1, or an empty or reversed span, gives no slots.
        if (count < 1 || e <= s) return new int[0];
        JSONArray days = rc.optJSONArray("days");
        // A missing or empty days list means every day.
        if (days != null && days.length() > 0) {
            int dn = isoDay(today); boolean pass = false;
            for (int i = 0; i < days.length(); i++) if (days.optInt(i) == dn) { pass = true; break; }
            if (!pass) return new int[0];
        }
        // The same day and salt always give the same slots. A new salt reshuffles them.
        Mulberry r = new Mulberry(dayNum(today) ^ salt);
        double avail = e - s, bucket = avail / count;
        int[] out = new int[count];
        for (int k = 0; k < count; k++) {
            // Example: from=540, to=1260, count=4 gives bucket=180. Slot 0 falls in [567, 693) and
            // slot 1 in [747, 873), so slots are always at least 54 minutes apart.
            out[k] = (int) Math.floor(s + k * bucket + 0.15 * bucket + r.next() * bucket * 0.7);
        }
        return out;
    }

    // Which prompt slot (shared pool: plain prompts + sign prompts) an index
    // shows for a date.
    static int promptIndex(Calendar today, int idx, int salt, int total) {
        // Callers must pass total > 0. The result is in [0, total).
        Mulberry r = new Mulberry((dayNum(today) * 31 + idx * 7919) ^ salt);
        return (int) Math.floor(r.next() * total);
    }

    /* ── Scheduling ── */

    static final class Event {
        final String kind; final long at; final int idx;
        Event(String kind, long at, int idx) { this.kind = kind; this.at = at; this.idx = idx; }
    }

    // Earliest upcoming reminder after `after`, across today and tomorrow. RC
    // slots are skipped on a paused day.
    static Event next(Context c, long after) {
        JSONObject root = load(c);
        JSONObject config = root.optJSONObject("config");
        if (config == null) return null;
        int salt = config.optInt("salt", 1);
        int paused = prefs(c).getInt("paused", 0);
        Event best = null;
        // Only today and tomorrow are scanned. If nothing is on in that window, null is returned
        // and no alarm is armed.
        for (int dayOff = 0; dayOff <= 1; dayOff++) {
            Calendar today = midnight(after, dayOff);
            // "paused" holds one day number, so only that day's check-ins are skipped. Tomorrow's
            // still count.
            if (dayNum(today) != paused) {
                int[] rcs = rcMinutes(today, config.optJSONObject("rc"), salt);
                for (int i = 0; i < rcs.length; i++)
                    best = earlier(best, new Event("rc", atMinute(today, rcs[i]), i), after);
            }
            for (String kind : new String[]{"morning", "note", "bed"}) {
                JSONObject slot = config.optJSONObject(kind);
                if (slot != null && slot.optBoolean("on"))
                    best = earlier(best, new Event(kind, atMinute(today, slot.optInt("at")), 0), after);
            }
        }
        return best;
    }

    private static Event earlier(Event best, Event cand, long after) {
        // Events at or before `after` are ignored. On a tie the event found first is kept:
        // check-in slots first, then morning, note, bed.
        if (cand.at <= after) return best;
        return (best == null || cand.at < best.at) ? cand : best;
    }

    // Cancel any pending alarm, then arm the next one (or none if off). AlarmStore
    // .canExact decides exact vs inexact.
    static void scheduleNext(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The lookup matches on component and action and ignores extras, so it finds the armed
        // alarm whatever its kind or time.
        Intent probe = new Intent(c, ReminderReceiver.class).setAction(ReminderReceiver.ACTION_FIRE);
        PendingIntent old = PendingIntent.getBroadcast(c, REQ, probe,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (old != null) { am.cancel(old); old.cancel(); }

        Event e = next(c, System.currentTimeMillis());
        if (e == null) return;
        Intent i = new Intent(c, ReminderReceiver.class).setAction(ReminderReceiver.ACTION_FIRE);
        i.putExtra("kind", e.kind); i.putExtra("at", e.at); i.putExtra("idx", e.idx);
        PendingIntent pi = PendingIntent.getBroadcast(c, REQ, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. AllowWhileIdle lets the alarm fire
        // during Doze.
        if (AlarmStore.canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi);
    }

    // Per-day counter of RC reminders marked done.
    static void addRcDone(Context c, String day) {
        try {
            JSONObject m = new JSONObject(prefs(c).getString("rcDone", "{}"));
            // A day with no entry starts at 0, so its first tap stores 1.
            m.put(day, m.optInt(day, 0) + 1);
            prefs(c).edit().putString("rcDone", m.toString()).apply();
        } catch (JSONException ignored) {}
    }

    // Read-and-clear the done map, so it isn't re-counted.
    static JSONObject takeRcDone(Context c) {
        JSONObject m;
        try { m = new JSONObject(prefs(c).getString("rcDone", "{}")); }
        catch (JSONException e) { m = new JSONObject(); }
        // The map is reset to empty after each read, so the same taps are not returned twice.
        prefs(c).edit().putString("rcDone", "{}").apply();
        return m;
    }
}
