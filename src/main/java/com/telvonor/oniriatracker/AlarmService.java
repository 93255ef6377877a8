/*
 * Plays an alarm as a foreground service, driven by start intents: a play intent sets up sound and
 * timers, and a stop or null intent ends the service. Each play first tears down any earlier
 * playback. It then shows a silent foreground notification, takes a timed wake lock, sets the
 * alarm stream volume, requests audio focus and starts a looping MediaPlayer. Two runnables on a
 * main-thread handler share the fields: fadeTick raises the player volume, and autoStop ends
 * playback after the duration. stopPlayback undoes every resource and is reused by new starts,
 * finish and onDestroy; finish adds the optional recall notice and stops the service.
 */
package com.telvonor.oniriatracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.Locale;

/**
 * Servicio en primer plano que reproduce el sonido de la alarma por el stream ALARM,
 * con audiofoco, sonido por defecto de respaldo, subida de volumen opcional y apagado
 * automático. Al terminar sola puede dejar un aviso silencioso para anotar el sueño.
 */
public class AlarmService extends Service {

  static final String ACTION_PLAY = "com.telvonor.oniriatracker.PLAY";
  static final String ACTION_STOP = "com.telvonor.oniriatracker.STOP";

  private static final String CH_PLAYING = "oniria_sonando";
  private static final String CH_RECALL = "oniria_recuerdo";
  private static final int NOTIF_PLAYING = 4101;
  private static final int NOTIF_RECALL = 4102;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private Vibrator vibrator;
  private AudioManager audio;
  private AudioFocusRequest focus;
  private PowerManager.WakeLock wake;
  /**
   * A value of -1 means there is no stream volume to restore; stopPlayback restores only values of
   * 0 or more and then resets this to -1.
   */
  private int savedVolume = -1;

  private boolean recall;
  private boolean isTest = false;

  private float target = 1f;
  private float riseMs;
  /**
   * These are read only by fadeTick, which is posted only when fade is on, so riseMs is non-zero
   * whenever it is used.
   */
  private long startedAt;

  private final Runnable fadeTick = new Runnable() {
    @Override public void run() {
      if (player == null) return;
      // Example: with a 6000 ms rise, at 3000 ms p is 0.5 and f is 0.25, so v = 0.05 + 0.95 × 0.25
      // = 0.2875. The tick reposts every 100 ms until p reaches 1.
      float p = Math.min(1f, (System.currentTimeMillis() - startedAt) / riseMs);
      float f = p * p; // subida suave, no de golpe
      float v = 0.05f + (target - 0.05f) * f;
      try {
        player.setVolume(v, v);
      } catch (IllegalStateException ignored) {
        return;
      }
      if (p < 1f) handler.postDelayed(this, 100);
    }
  };

  /**
   * Only this timed path passes true, so only an alarm that runs out on its own can post the
   * recall notice.
   */
  private final Runnable autoStop = () -> finish(true);

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || ACTION_STOP.equals(intent.getAction())) {
      // Parada pedida por el usuario (o reinicio sin intent): sin aviso de recuerdo.
      finish(false);
      return START_NOT_STICKY;
    }

    // Si ya sonaba otra, se detiene antes de empezar la nueva.
    stopPlayback();

    isTest = intent.getBooleanExtra("test", false);
    // A test run never leaves a recall notice.
    recall = intent.getBooleanExtra("recall", false) && !isTest;
    String label = intent.getStringExtra("label");
    String sound = intent.getStringExtra("sound");
    // Extras are clamped to 3–600 seconds and 1–100 percent; for example, a duration of 0 becomes
    // 3.
    int durS = Math.max(3, Math.min(600, intent.getIntExtra("duration", 10)));
    int volPct = Math.max(1, Math.min(100, intent.getIntExtra("volume", 60)));
    boolean fade = intent.getBooleanExtra("fade", true);
    boolean vibrate = intent.getBooleanExtra("vibrate", false);

    // The service enters the foreground before any step that can fail, so the failure path still
    // has a foreground notification to remove.
    startInForeground(label == null || label.isEmpty() ? getString(R.string.app_name) : label);

    // Mantiene la CPU despierta mientras suena, con margen sobre la duración.
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "oniria:alarma");
    // The lock times out 15 seconds after the sound should end, for example 25,000 ms for a 10 s
    // alarm, even if stopPlayback never runs.
    wake.acquire((durS + 15) * 1000L);

    // Ajusta el volumen del stream de alarma (se restaura al parar) y pide el audiofoco.
    audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    AudioAttributes attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    try {
      int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
      savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
      // Example: a maximum of 7 at 60% gives round(4.2) = 4; the outer max keeps the volume at 1
      // or more.
      audio.setStreamVolume(AudioManager.STREAM_ALARM, Math.max(1, Math.round(max * volPct / 100f)), 0);
    } catch (Exception ignored) { savedVolume = -1; }
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(attrs).build();
    audio.requestAudioFocus(focus);

    // Sonido elegido o, si no existe, el tono por defecto. Si falla la reproducción se termina.
    try {
      // getIdentifier returns 0 for an unknown or missing name, which selects the fallback tone.
      int resId = sound != null ? getResources().getIdentifier(sound, "raw", getPackageName()) : 0;
      if (resId == 0) resId = getResources().getIdentifier("tono_campanilla", "raw", getPackageName());
      player = new MediaPlayer();
      player.setAudioAttributes(attrs);
      player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
      player.setLooping(true);
      player.prepare();
      target = 1f;
      // The ramp lasts 60% of the duration, capped at 15 s: 10 s gives 6000 ms and 60 s gives
      // 15000 ms.
      riseMs = fade ? Math.min(durS * 0.6f, 15f) * 1000f : 0f;
      // The start level matches fadeTick's 0.05 base, so the first tick continues smoothly from
      // here.
      player.setVolume(fade ? 0.05f : 1f, fade ? 0.05f : 1f);
      player.start();
      startedAt = System.currentTimeMillis();
      if (fade) handler.post(fadeTick);
    } catch (Exception e) {
      // A setup failure ends the service without the recall notice.
      finish(false);
      return START_NOT_STICKY;
    }

    if (vibrate) startVibration();
    handler.postDelayed(autoStop, durS * 1000L);
    return START_NOT_STICKY;
  }

  // Vibración repetida: 400 ms encendida, 900 ms apagada.
  private void startVibration() {
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    // With a repeat index of 0, the whole off/on/off pattern loops until stopPlayback cancels it.
    long[] pattern = { 0, 400, 900 };
    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
  }

  // Notificación fija del servicio en primer plano, con acción para detener.
  private void startInForeground(String label) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Any language other than Spanish gets the English texts.
    boolean es = Locale.getDefault().getLanguage().equals("es");
    NotificationChannel ch = new NotificationChannel(CH_PLAYING,
      es ? "Alarma sonando" : "Alarm ringing", NotificationManager.IMPORTANCE_LOW);
    ch.setSound(null, null);
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);

    // The stop action sends ACTION_STOP back to onStartCommand. Request code 1 keeps this
    // PendingIntent apart from the recall one, which uses code 2.
    PendingIntent stop = PendingIntent.getService(this, 1,
      new Intent(this, AlarmService.class).setAction(ACTION_STOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification n = new NotificationCompat.Builder(this, CH_PLAYING)
      .setSmallIcon(R.drawable.ic_stat_oniria)
      .setColor(0xFFF2B85B)
      .setContentTitle(label)
      .setContentText(es ? "Se apagará sola en unos segundos" : "It will stop by itself in a few seconds")
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setOngoing(true)
      .setSilent(true) // el sonido lo da el MediaPlayer
      .addAction(0, es ? "Detener" : "Stop", stop)
      .build();

    // From Android Q on, the media playback foreground service type is declared explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceCompat.startForeground(this, NOTIF_PLAYING, n,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTIF_PLAYING, n);
    }
  }

  private void stopPlayback() {
    // Callbacks are removed first, so a timer left from an earlier alarm cannot end or ramp a new
    // one.
    handler.removeCallbacks(autoStop);
    handler.removeCallbacks(fadeTick);
    if (player != null) {
      // stop can throw in some player states; release still runs either way.
      try { player.stop(); } catch (Exception ignored) {}
      player.release();
      player = null;
    }
    if (vibrator != null) { vibrator.cancel(); vibrator = null; }
    if (audio != null) {
      if (savedVolume >= 0) {
        try { audio.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0); } catch (Exception ignored) {}
        savedVolume = -1;
      }
      if (focus != null) { audio.abandonAudioFocusRequest(focus); focus = null; }
    }
    // The timed wake lock may already have expired, hence the isHeld check.
    if (wake != null && wake.isHeld()) wake.release();
    wake = null;
  }

  private void finish(boolean completed) {
    stopPlayback();
    // The recall notice needs both conditions: the alarm ran to its end and recall was allowed.
    if (completed && recall) postRecall();
    OniriaAlarmPlugin.notifyTestEnded(); // avisa a la app de que la alarma terminó
    // The foreground notification is removed before stopSelf.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /** Aviso silencioso, al terminar la alarma, para anotar el sueño. Caduca a los 30 min. */
  private void postRecall() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    boolean es = Locale.getDefault().getLanguage().equals("es");
    NotificationChannel ch = new NotificationChannel(CH_RECALL,
      es ? "¿Recuerdas algo?" : "Remember anything?", NotificationManager.IMPORTANCE_DEFAULT);
    ch.setSound(null, null);
    // The channel is muted for both sound and vibration, so the notice only appears visually.
    ch.enableVibration(false);
    nm.createNotificationChannel(ch);

    // El extra pide a la app abrir la captura del sueño.
    Intent open = new Intent(this, MainActivity.class);
    open.putExtra(OniriaAlarmPlugin.EXTRA_ACTION, "capture");
    // SINGLE_TOP delivers the extra to an activity already on top instead of stacking a new one.
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pi = PendingIntent.getActivity(this, 2, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification n = new NotificationCompat.Builder(this, CH_RECALL)
      .setSmallIcon(R.drawable.ic_stat_oniria)
      .setColor(0xFFF2B85B)
      .setContentTitle(es ? "¿Recuerdas algo?" : "Remember anything?")
      .setContentText(es ? "Toca para apuntar tu sueño antes de que se borre"
        : "Tap to log your dream before it fades")
      .setContentIntent(pi)
      .setAutoCancel(true)
      .setSilent(true)
      .setTimeoutAfter(30 * 60 * 1000L)
      .build();
    // A SecurityException from notify is swallowed, so finish still reaches stopForeground and
    // stopSelf.
    try { nm.notify(NOTIF_RECALL, n); } catch (SecurityException ignored) {}
  }

  @Override public void onDestroy() {
    // stopPlayback nulls each field it releases, so running it again after finish does nothing
    // more.
    stopPlayback();
    super.onDestroy();
  }

  /**
   * The service is only started, never bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
