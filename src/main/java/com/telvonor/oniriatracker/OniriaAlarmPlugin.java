/*
 * Connects the web layer to native alarm, reminder, permission and window code through Capacitor
 * plugin methods. Alarm lists and reminder settings arrive from JS and go to AlarmStore or
 * ReminderStore to be saved and scheduled. Alarm sounds start or stop through ACTION_PLAY or
 * ACTION_STOP intents sent to AlarmService. A launch action travels as an intent extra and waits
 * in pendingAction until JS collects it with consumeLaunchAction, unless it comes with a new
 * intent while the app runs, in which case it is pushed as a "launchAction" event. A static
 * instance lets notifyTestEnded reach JS from code that holds no plugin reference.
 */
package com.telvonor.oniriatracker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "OniriaAlarm",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class OniriaAlarmPlugin extends Plugin {

    // Package-private, so other classes in this package can read and write the action under the
    // same key.
    static final String EXTRA_ACTION = "oniria_action";
    // Holds the plugin that loaded last; it stays null until load runs, and notifyTestEnded does
    // nothing while it is null.
    private static OniriaAlarmPlugin instance;
    // Holds an action taken from an intent and not yet delivered; it is cleared once
    // consumeLaunchAction returns it or handleOnNewIntent emits it.
    private String pendingAction;

    @Override
    public void load() {
        instance = this;
        // acción con la que arrancó la app
        if (getActivity() != null) readAction(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // The launch intent comes here too, after load has kept its action for consumeLaunchAction.
        if (!intent.hasExtra(EXTRA_ACTION)) return;
        // Reached only when the extra is present; intents without it leave pendingAction as load
        // set it and fire no event.
        readAction(intent);
        // An action that arrives while the app runs is emitted at once and cleared, so a later
        // consumeLaunchAction returns null instead of a second copy.
        if (pendingAction != null) {
            JSObject data = new JSObject();
            data.put("action", pendingAction);
            pendingAction = null;
            notifyListeners("launchAction", data);
        }
    }

    // A present extra overwrites any earlier undelivered action; a missing extra keeps the earlier
    // value.
    private void readAction(Intent intent) {
        if (intent == null) return;
        String a = intent.getStringExtra(EXTRA_ACTION);
        if (a != null) {
            pendingAction = a;
            // consumirla para que no se repita
            intent.removeExtra(EXTRA_ACTION);
        }
    }

    // Static so code without a plugin reference can send "testEnded"; it uses whichever instance
    // loaded last.
    static void notifyTestEnded() {
        OniriaAlarmPlugin p = instance;
        if (p != null) p.notifyListeners("testEnded", new JSObject());
    }

    // ---- Programación de alarmas ----

    @PluginMethod
    public void sync(PluginCall call) {
        // A missing "alarms" key saves an empty list, and saving comes before scheduleAll so
        // scheduling runs after the new list is stored.
        JSArray alarms = call.getArray("alarms", new JSArray());
        AlarmStore.save(getContext(), alarms);
        AlarmStore.scheduleAll(getContext());
        JSObject r = new JSObject();
        // "exact" tells JS whether exact alarms are allowed; openExactAlarmSettings leads the user
        // to that setting.
        r.put("exact", AlarmStore.canExact(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void test(PluginCall call) {
        Intent svc = new Intent(getContext(), AlarmService.class);
        svc.setAction(AlarmService.ACTION_PLAY);
        svc.putExtra("label", call.getString("label", ""));
        // Defaults when JS omits a field: sound "tono_campanilla", duration 10, volume 60, fade
        // on, vibrate off.
        svc.putExtra("sound", call.getString("sound", "tono_campanilla"));
        svc.putExtra("duration", call.getInt("duration", 10));
        svc.putExtra("volume", call.getInt("volume", 60));
        svc.putExtra("fade", call.getBoolean("fade", true));
        svc.putExtra("vibrate", call.getBoolean("vibrate", false));
        svc.putExtra("test", true);
        // On API 26 and later a service started this way must call startForeground shortly after
        // it starts.
        ContextCompat.startForegroundService(getContext(), svc);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent svc = new Intent(getContext(), AlarmService.class);
        svc.setAction(AlarmService.ACTION_STOP);
        // A failure to start the service is swallowed, so the call resolves whatever happens.
        try { getContext().startService(svc); } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        JSObject r = new JSObject();
        r.put("exact", AlarmStore.canExact(ctx));
        r.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        // True when the app is exempt from battery optimization.
        r.put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        // Raw stream index, not a percentage: with alarmVolume 5 and alarmVolumeMax 7, JS can show
        // 5/7, about 71%.
        r.put("alarmVolume", am.getStreamVolume(AudioManager.STREAM_ALARM));
        r.put("alarmVolumeMax", am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    // ---- Permisos y ajustes ----

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the dialog is shown only
        // there and only while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notifCallback");
        } else {
            // Below 33, or when already granted, the answer is whether notifications are enabled,
            // which can be false if the user turned them off in system settings.
            JSObject r = new JSObject();
            r.put("granted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
            call.resolve(r);
        }
    }

    @PermissionCallback
    private void notifCallback(PluginCall call) {
        JSObject r = new JSObject();
        // Resolves with the state after the dialog, whether the user granted or denied.
        r.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // Below API 31 nothing opens and the call just resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles the request screen, the app details page opens instead.
            try { getContext().startActivity(i); } catch (Exception e) { openAppDetails(); }
        }
        call.resolve();
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context ctx = getContext();
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Falls back in three steps: the direct exemption request, then the optimization settings
        // list, then app details; the call resolves without saying which screen opened.
        try {
            ctx.startActivity(i);
        } catch (Exception e) {
            Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { ctx.startActivity(list); } catch (Exception e2) { openAppDetails(); }
        }
        call.resolve();
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { getContext().startActivity(i); } catch (Exception e) { openAppDetails(); }
        call.resolve();
    }

    // Last fallback for the settings openers; its own failure is ignored, so callers always reach
    // call.resolve.
    private void openAppDetails() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { getContext().startActivity(i); } catch (Exception ignored) {}
    }

    // ---- Qué alarmas se dispararon ----

    @PluginMethod
    public void getFired(PluginCall call) {
        JSONArray a = AlarmStore.takeFired(getContext());
        JSObject r = new JSObject();
        // The JSONArray is copied into a JSArray by serializing and reparsing; if that fails,
        // "ids" is an empty list.
        try { r.put("ids", new JSArray(a.toString())); } catch (Exception e) { r.put("ids", new JSArray()); }
        call.resolve(r);
    }

    @PluginMethod
    public void consumeLaunchAction(PluginCall call) {
        JSObject r = new JSObject();
        // JSONObject.NULL makes "action" arrive as null in JS instead of the key being absent, and
        // clearing it afterwards means a second call returns null.
        r.put("action", pendingAction == null ? JSONObject.NULL : pendingAction);
        pendingAction = null;
        call.resolve(r);
    }

    // ---- Recordatorios (notificaciones locales) ----

    @PluginMethod
    public void setReminders(PluginCall call) {
        JSObject data = new JSObject();
        // Missing keys are stored as an empty object or list, so ReminderStore always receives all
        // three keys; saving comes before scheduleNext.
        data.put("config", call.getObject("config", new JSObject()));
        data.put("texts", call.getObject("texts", new JSObject()));
        data.put("signs", call.getArray("signs", new JSArray()));
        ReminderStore.save(getContext(), data);
        ReminderStore.scheduleNext(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setLogged(PluginCall call) {
        // A missing key writes "" over the earlier value; apply writes asynchronously, so the call
        // can resolve before the write reaches disk.
        ReminderStore.prefs(getContext()).edit()
                .putString("night", call.getString("night", ""))
                .putString("noteDay", call.getString("noteDay", ""))
                .apply();
        call.resolve();
    }

    @PluginMethod
    public void testReminder(PluginCall call) {
        // (int) (Math.random() * 8) gives an integer from 0 to 7 inclusive; "kind" defaults to
        // "rc".
        ReminderReceiver.post(getContext(), call.getString("kind", "rc"), (int) (Math.random() * 8));
        call.resolve();
    }

    @PluginMethod
    public void consumeRcDone(PluginCall call) {
        JSObject r = new JSObject();
        // Uses the same serialize-and-reparse copy as getFired; on failure "counts" is an empty
        // object.
        try { r.put("counts", new JSObject(ReminderStore.takeRcDone(getContext()).toString())); }
        catch (Exception e) { r.put("counts", new JSObject()); }
        call.resolve(r);
    }

    // ---- Barras del sistema + fondo, alineados con el tema ----

    @PluginMethod
    public void setSystemBars(PluginCall call) {
        // Boolean.TRUE.equals turns a null from getBoolean into false.
        boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        String color = call.getString("color", "#0F1222");
        // Window changes must run on the UI thread; call.resolve below runs before this block, so
        // JS does not wait for the bars to change.
        getActivity().runOnUiThread(() -> {
            Window w = getActivity().getWindow();
            // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB".
            int c = Color.parseColor(color);
            // setStatusBarColor/setNavigationBarColor están deprecados desde API 35
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                w.setStatusBarColor(c);
                w.setNavigationBarColor(c);
            }
            WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
            // A true value asks for dark icons suited to a light background.
            ic.setAppearanceLightStatusBars(light);
            ic.setAppearanceLightNavigationBars(light);
            MainActivity.setWindowBackground(getActivity(), c);
        });
        call.resolve();
    }
}
