/*
 * Handles three broadcasts: alarm fires armed by ReminderStore.scheduleNext, which carry kind, at
 * and idx extras, and taps on the check-in reminder's Done and Pause buttons. A fire posts its
 * reminder only when it is on time and not already recorded. It then calls scheduleNext, so the
 * alarm chain continues even when nothing is shown. post reads the saved JSON config and texts,
 * picks a channel from the style setting, and builds the notification; rcBody chooses the check-in
 * prompt with the same day-seeded generator ReminderStore uses. Pause stores today's day number,
 * which ReminderStore.next checks to skip that day's check-in slots.
 */
package com.telvonor.oniriatracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fires a reminder when its alarm goes off and re-arms the chain. Also catches
 * taps on the check-in reminder's [Done]/[Pause] buttons. Fires that arrive too
 * late are skipped.
 */
public class ReminderReceiver extends BroadcastReceiver {

    static final String ACTION_FIRE = "com.telvonor.oniriatracker.REMINDER";
    static final String ACTION_DONE = "com.telvonor.oniriatracker.RC_DONE";
    static final String ACTION_PAUSE = "com.telvonor.oniriatracker.RC_PAUSE";

    /**
     * Thirty minutes: an inexact alarm delivered 45 minutes after its slot is skipped, while one
     * 10 minutes late is still shown.
     */
    private static final long LATE_MS = 30L * 60 * 1000; // past this at fire time -> stale, skip

    @Override public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A zero-padded year-month-day key for the local day; it keys the rcDone counter map and
        // is compared against noteDay.
        String today = ReminderStore.dayKey(ReminderStore.midnight(System.currentTimeMillis(), 0));

        // Done only adds to today's tally and clears the notification; it does not call
        // scheduleNext, so the armed fire alarm stays as it is.
        if (ACTION_DONE.equals(action)) {
            ReminderStore.addRcDone(ctx, today);
            nm.cancel(notifId("rc"));
            return;
        }
        if (ACTION_PAUSE.equals(action)) {
            // until tomorrow: today's remaining check-in reminders stay silent
            ReminderStore.prefs(ctx).edit()
                    .putInt("paused", ReminderStore.dayNum(ReminderStore.midnight(System.currentTimeMillis(), 0))).apply();
            nm.cancel(notifId("rc"));
            // Re-arming replaces any alarm already set for one of today's check-in slots with one
            // that next() chooses while skipping today.
            ReminderStore.scheduleNext(ctx);
            return;
        }

        String kind = intent.getStringExtra("kind");
        // If the extra is missing, it defaults to now, so the lateness check passes.
        long at = intent.getLongExtra("at", System.currentTimeMillis());
        int idx = intent.getIntExtra("idx", 0);
        // A null kind posts nothing but still reaches scheduleNext below.
        if (kind != null
                && System.currentTimeMillis() - at < LATE_MS
                && !alreadyDone(ctx, kind, today)) {
            post(ctx, kind, idx);
        }
        ReminderStore.scheduleNext(ctx);
    }

    /**
     * Each kind has a fixed id, so a new reminder replaces the older one of the same kind; unknown
     * kinds share the check-in id.
     */
    static int notifId(String kind) {
        switch (kind) {
            case "rc": return 4201;
            case "morning": return 4202;
            case "note": return 4203;
            case "bed": return 4204;
            default: return 4201;
        }
    }

    // Don't nag for what's already recorded (last night captured, today's note written).
    private static boolean alreadyDone(Context ctx, String kind, String today) {
        SharedPreferences p = ReminderStore.prefs(ctx);
        if ("morning".equals(kind)) {
            // The night key is zero-padded year-month-day, so string order matches date order; any
            // key equal to yesterday's or later counts as captured.
            String yesterday = ReminderStore.dayKey(ReminderStore.midnight(System.currentTimeMillis(), -1));
            return p.getString("night", "").compareTo(yesterday) >= 0;
        }
        // Only the morning and note kinds can be satisfied; check-in and bed reminders always
        // fire.
        if ("note".equals(kind)) return today.equals(p.getString("noteDay", ""));
        return false;
    }

    /**
     * An empty or unknown style falls back to the visible channel.
     */
    private static String ch(String style) {
        switch (style) {
            case "quiet": return "oniria_rec_quiet";
            case "vibrate": return "oniria_rec_vibrate";
            case "sound": return "oniria_rec_sound";
            default: return "oniria_rec_visible";
        }
    }

    /**
     * Runs on every post; re-creating an existing channel only refreshes its name from the current
     * texts and leaves its sound and vibration as first created.
     */
    private static void ensureChannels(Context ctx, JSONObject t) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel q = new NotificationChannel("oniria_rec_quiet",
                t.optString("chQuiet", "Quiet"), NotificationManager.IMPORTANCE_LOW); // no sound/vibration
        q.setSound(null, null); q.enableVibration(false); q.setShowBadge(false);

        NotificationChannel v = new NotificationChannel("oniria_rec_visible",
                t.optString("chVisible", "Visible"), NotificationManager.IMPORTANCE_HIGH); // pops up, but silent
        v.setSound(null, null); v.enableVibration(false); v.setShowBadge(false);

        NotificationChannel vb = new NotificationChannel("oniria_rec_vibrate",
                t.optString("chVibrate", "Vibrate"), NotificationManager.IMPORTANCE_HIGH);
        // Pattern in milliseconds: no delay, 160 on, 120 off, 160 on.
        vb.setSound(null, null); vb.enableVibration(true); vb.setVibrationPattern(new long[]{0, 160, 120, 160});
        vb.setShowBadge(false);

        NotificationChannel s = new NotificationChannel("oniria_rec_sound",
                t.optString("chSound", "Sound"), NotificationManager.IMPORTANCE_HIGH);
        s.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        s.setShowBadge(false);

        nm.createNotificationChannel(q); nm.createNotificationChannel(v);
        nm.createNotificationChannel(vb); nm.createNotificationChannel(s);
    }

    static void post(Context ctx, String kind, int idx) {
        JSONObject root = ReminderStore.load(ctx);
        JSONObject config = root.optJSONObject("config");
        JSONObject t = root.optJSONObject("texts");
        // Without saved config or texts nothing is posted; onReceive still re-arms afterwards.
        if (config == null || t == null) return;
        ensureChannels(ctx, t);

        String title, body, action = "today";
        switch (kind) {
            case "morning":
                title = t.optString("morningTitle"); body = t.optString("morningBody"); action = "capture"; break;
            case "note":
                title = t.optString("noteTitle"); body = t.optString("noteBody"); action = "note"; break;
            case "bed":
                title = t.optString("bedTitle"); body = t.optString("bedBody"); action = "today"; break;
            default:
                // Covers "rc" and any unrecognised kind, matching notifId's fallback.
                title = t.optString("rcTitle"); body = rcBody(config, t, root.optJSONArray("signs"), idx); action = "rc"; break;
        }

        Intent tap = new Intent(ctx, MainActivity.class);
        tap.putExtra(OniriaAlarmPlugin.EXTRA_ACTION, action);
        tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the kind's id as the request code keeps each kind's tap intent separate, so
        // FLAG_UPDATE_CURRENT never overwrites another kind's action extra.
        PendingIntent pi = PendingIntent.getActivity(ctx, notifId(kind), tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The private notification shows this generic version on a secure lock screen.
        Notification pub = new NotificationCompat.Builder(ctx, ch(config.optString("style")))
                .setSmallIcon(R.drawable.ic_stat_oniria)
                .setContentTitle(t.optString("publicTitle"))
                .setContentText(t.optString("publicBody"))
                .build();

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ch(config.optString("style")))
                .setSmallIcon(R.drawable.ic_stat_oniria) // white-on-transparent → reminder mark on the status bar
                .setColor(0xFFF2B85B) // accent colour
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(pub)
                .setOnlyAlertOnce(true);
        if ("rc".equals(kind)) {
            b.setTimeoutAfter(60L * 60 * 1000); // check-in reminder clears after an hour
            // Fixed request codes 9201 and 9202 with distinct actions give the two buttons
            // separate PendingIntents that both route back to onReceive.
            b.addAction(0, t.optString("done"), PendingIntent.getBroadcast(ctx, 9201,
                    new Intent(ctx, ReminderReceiver.class).setAction(ACTION_DONE),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            b.addAction(0, t.optString("pause"), PendingIntent.getBroadcast(ctx, 9202,
                    new Intent(ctx, ReminderReceiver.class).setAction(ACTION_PAUSE),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            // other reminders clear from the shade after three hours
            b.setTimeoutAfter(3L * 60 * 60 * 1000);
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A SecurityException from notify is dropped, so onReceive still goes on to scheduleNext.
        try { nm.notify(notifId(kind), b.build()); } catch (SecurityException ignored) {}
    }

    // Shared prompt pool: plain prompts first, then sign prompts, which get one
    // of the dream signs filled in for {sign}.
    private static String rcBody(JSONObject config, JSONObject t, JSONArray signs, int idx) {
        JSONArray rc = t.optJSONArray("rc");
        JSONArray sigp = t.optJSONArray("sign");
        // Example: 3 plain prompts and 2 sign prompts with at least one dream sign give a pool of
        // 5; with no signs, sign prompts are left out and the pool is 3.
        int plain = rc == null ? 0 : rc.length();
        int sign = (signs != null && signs.length() > 0 && sigp != null && sigp.length() > 0)
                ? sigp.length() : 0;
        int total = plain + sign;
        if (total == 0) return "";
        Calendar today = ReminderStore.midnight(System.currentTimeMillis(), 0);
        // Seeded from the date, the slot index and the config salt, so the same slot on the same
        // day always shows the same prompt.
        int pick = ReminderStore.promptIndex(today, idx, config.optInt("salt", 1), total);
        // rc is non-null here because a pick below plain requires plain above zero; likewise,
        // reaching the sign branch implies signs and sigp are non-empty.
        if (pick < plain) return rc.optString(pick);
        // The sign rotates with day and slot: within one day, slots 0, 1 and 2 take consecutive
        // signs, wrapping modulo the sign count.
        String sg = signs.optString((ReminderStore.dayNum(today) + idx) % signs.length());
        return sigp.optString(pick - plain).replace("{sign}", sg);
    }
}
