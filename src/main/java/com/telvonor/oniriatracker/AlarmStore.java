package com.telvonor.oniriatracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista de alarmas guardada en preferencias del almacenamiento protegido del
 * dispositivo y programada con AlarmManager.
 *
 * Cada alarma es un objeto JSON: { id, hour, minute, days[], label, sound,
 * duration, volume, fade, vibrate, recall }. days vacío = una sola vez.
 *
 * Cada vez que se programa se cancela todo lo programado antes y se vuelve a
 * programar la lista entera.
 */
final class AlarmStore {

  private static final String PREFS = "oniria_alarms";
  private static final String KEY_LIST = "list";
  private static final String KEY_SCHEDULED = "scheduled";
  private static final String KEY_FIRED = "fired"; // puntuales que acaban de sonar

  private AlarmStore() {}

  private static SharedPreferences prefs(Context ctx) {
    // Device-protected storage can be read before the first unlock after boot, so receivers can
    // reach the list then.
    return ctx.createDeviceProtectedStorageContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static JSONArray load(Context ctx) {
    try {
      return new JSONArray(prefs(ctx).getString(KEY_LIST, "[]"));
    } catch (JSONException e) {
      // A corrupt list is treated as empty.
      return new JSONArray();
    }
  }

  static void save(Context ctx, JSONArray arr) {
    // apply() writes asynchronously, but later reads in this process already see the new value.
    prefs(ctx).edit().putString(KEY_LIST, arr.toString()).apply();
  }

  static JSONObject find(Context ctx, String id) {
    JSONArray arr = load(ctx);
    for (int i = 0; i < arr.length(); i++) {
      JSONObject a = arr.optJSONObject(i);
      if (a != null && id.equals(a.optString("id"))) return a;
    }
    return null;
  }

  /** Quita una puntual que ya sonó y la anota como sonada para que la app la recoja. */
  static void consumeOneShot(Context ctx, String id) {
    JSONArray arr = load(ctx);
    JSONArray out = new JSONArray();
    for (int i = 0; i < arr.length(); i++) {
      JSONObject a = arr.optJSONObject(i);
      if (a == null) continue;
      JSONArray days = a.optJSONArray("days");
      // Empty or missing days mean a one-shot, as in nextTime and AlarmReceiver.
      if (id.equals(a.optString("id")) && (days == null || days.length() == 0)) continue; // sonó una vez: fuera
      out.put(a);
    }
    save(ctx, out);
    try {
      // Fired ids build up here until takeFired clears them.
      JSONArray fired = new JSONArray(prefs(ctx).getString(KEY_FIRED, "[]"));
      fired.put(id);
      prefs(ctx).edit().putString(KEY_FIRED, fired.toString()).apply();
    } catch (JSONException ignored) {}
  }

  /** Ids puntuales que acaban de sonar (y se desmarcan). */
  static JSONArray takeFired(Context ctx) {
    JSONArray fired;
    try {
      fired = new JSONArray(prefs(ctx).getString(KEY_FIRED, "[]"));
    } catch (JSONException e) {
      fired = new JSONArray();
    }
    // Cleared so each id is returned once.
    prefs(ctx).edit().putString(KEY_FIRED, "[]").apply();
    return fired;
  }

  /** Próximo disparo (epoch ms) de una alarma a partir de "ahora". */
  static long nextTime(int hour, int minute, JSONArray days, long now) {
    Calendar c = Calendar.getInstance();
    // Eight days (0–7), so a weekday whose time already passed today is found again next week.
    for (int i = 0; i <= 7; i++) {
      c.setTimeInMillis(now);
      c.add(Calendar.DAY_OF_YEAR, i);
      c.set(Calendar.HOUR_OF_DAY, hour);
      c.set(Calendar.MINUTE, minute);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      if (c.getTimeInMillis() <= now) continue; // ya pasó hoy, prueba más adelante
      if (days == null || days.length() == 0) return c.getTimeInMillis(); // puntual
      // Calendar uses 1 = Sun … 7 = Sat. Sun: (1 + 5) % 7 + 1 = 7; Mon: (2 + 5) % 7 + 1 = 1.
      int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // a 1=Lun..7=Dom
      for (int j = 0; j < days.length(); j++) {
        if (days.optInt(j) == dow) return c.getTimeInMillis();
      }
    }
    // Respaldo si ningún día coincide: mañana a la misma hora
    c.setTimeInMillis(now);
    // Reached only when days holds no value from 1 to 7.
    c.add(Calendar.DAY_OF_YEAR, 1);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.set(Calendar.SECOND, 0);
    return c.getTimeInMillis();
  }

  static boolean canExact(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // From API 31, exact alarms need the user's permission.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
  }

  /** PendingIntent del receptor para una alarma; el código de petición sale del id. */
  private static PendingIntent operation(Context ctx, String id, int flag) {
    Intent in = new Intent(ctx, AlarmReceiver.class);
    in.setAction("com.telvonor.oniriatracker.ALARM");
    in.putExtra("id", id);
    // The same id always gives the same request code, so its PendingIntent can be found again to
    // cancel it.
    return PendingIntent.getBroadcast(ctx, id.hashCode(), in,
      flag | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Cancela lo programado antes y programa todas las alarmas de la lista. Con permiso
   *  de alarmas exactas usa setAlarmClock; si no, setAndAllowWhileIdle. */
  static void scheduleAll(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    SharedPreferences p = prefs(ctx);

    try {
      JSONArray old = new JSONArray(p.getString(KEY_SCHEDULED, "[]"));
      for (int i = 0; i < old.length(); i++) {
        // FLAG_NO_CREATE returns null when none exists; otherwise both the alarm and the
        // PendingIntent are cancelled.
        PendingIntent o = operation(ctx, old.optString(i), PendingIntent.FLAG_NO_CREATE);
        if (o != null) {
          am.cancel(o);
          o.cancel();
        }
      }
    } catch (JSONException ignored) {}

    JSONArray list = load(ctx);
    List<String> kept = new ArrayList<>();
    long now = System.currentTimeMillis();
    boolean exact = canExact(ctx);

    PendingIntent showIntent = PendingIntent.getActivity(ctx, 7001,
      new Intent(ctx, MainActivity.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    for (int i = 0; i < list.length(); i++) {
      JSONObject a = list.optJSONObject(i);
      if (a == null) continue;
      String id = a.optString("id");
      long when = nextTime(a.optInt("hour"), a.optInt("minute"), a.optJSONArray("days"), now);
      PendingIntent op = operation(ctx, id, PendingIntent.FLAG_UPDATE_CURRENT);
      if (exact) {
        // With setAlarmClock, the system shows the alarm and opens showIntent when it is tapped.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, showIntent), op);
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, op);
      }
      kept.add(id);
    }
    // The scheduled ids are recorded so the next call can cancel alarms that were removed from the
    // list since.
    p.edit().putString(KEY_SCHEDULED, new JSONArray(kept).toString()).apply();
  }
}
