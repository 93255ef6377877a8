package com.telvonor.oniriatracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Vuelve a programar las alarmas y el siguiente recordatorio al recibir el aviso
 * del sistema (p. ej. tras reiniciar el aparato).
 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // AlarmManager alarms do not survive a reboot, so both schedules are set again here.
    AlarmStore.scheduleAll(ctx);
    ReminderStore.scheduleNext(ctx);
  }
}
