package com.telvonor.oniriatracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispara cuando llega la hora programada. Lanza el servicio en primer plano y
 * programa de inmediato la alarma siguiente (encadena todos los días).
 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    String id = intent.getStringExtra("id");
    if (id == null) return;
    JSONObject a = AlarmStore.find(ctx, id);
    if (a == null) return; // pudo haberse cancelado

    Intent svc = new Intent(ctx, AlarmService.class);
    svc.setAction(AlarmService.ACTION_PLAY);
    svc.putExtra("label", a.optString("label"));
    svc.putExtra("sound", a.optString("sound"));
    // Defaults match the service's own (10 s, 60 %), which also clamps duration to 3–600 s and
    // volume to 1–100 %.
    svc.putExtra("duration", a.optInt("duration", 10));
    svc.putExtra("volume", a.optInt("volume", 60));
    svc.putExtra("fade", a.optBoolean("fade", true));
    svc.putExtra("vibrate", a.optBoolean("vibrate", false));
    svc.putExtra("recall", a.optBoolean("recall", true));
    svc.putExtra("test", false);
    ContextCompat.startForegroundService(ctx, svc);

    // Una puntual se consume; una con días sigue programada sola.
    JSONArray days = a.optJSONArray("days");
    if (days == null || days.length() == 0) AlarmStore.consumeOneShot(ctx, id);
    // The PendingIntent that just fired is not rearmed by itself, so repeating alarms need this
    // call to set their next time. consumeOneShot must run first, or a one-shot would be set again
    // for tomorrow.
    AlarmStore.scheduleAll(ctx);
  }
}
