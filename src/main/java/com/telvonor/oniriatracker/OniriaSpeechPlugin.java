/*
 * Runs continuous dictation by restarting a SpeechRecognizer each time a phrase ends, until the
 * user stops or the app pauses. start sets active and posts listen. onResults and tolerated errors
 * post listen again after a short delay. stop, a pause, a permission error or too many errors end
 * the session through finishSession. Plugin methods and listener callbacks share active,
 * recognizer and errorsInRow, and every recognizer call goes through the main-thread handler. The
 * recognizer is created lazily, reused across phrases, and destroyed 300 ms after a session ends
 * unless a new one starts in the meantime.
 */
package com.telvonor.oniriatracker;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * Dictado con {@link SpeechRecognizer} en modo continuo: al cerrarse cada
 * frase se vuelve a escuchar hasta el stop. Eventos emitidos a JS:
 *   - "partial": resultado parcial en vivo.
 *   - "final":   frase completa cerrada por el motor.
 *   - "state":   {listening: false} al terminar la sesión.
 *   - "error":   {code: "denied"|"failed"}
 */
@CapacitorPlugin(
        name = "OniriaSpeech",
        permissions = {
                @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
        }
)
public class OniriaSpeechPlugin extends Plugin {

    private SpeechRecognizer recognizer;
    // SpeechRecognizer must be used from the main thread, so every call to it is posted here.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Checked by listen and release; clearing it makes any delayed listen return without
    // restarting.
    private boolean active = false;           // el usuario sigue dictando
    // Keeps the last value passed to start and is reused for every restart in the session.
    private String lang = "es-ES";
    // Counts consecutive errors that are neither no-match nor timeout; start and every result
    // reset it.
    private int errorsInRow = 0;

    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        r.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
        } else {
            requestPermissionForAlias("microphone", call, "micCallback");
        }
    }

    @PermissionCallback
    private void micCallback(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // lang is updated even when the call is then rejected.
        lang = call.getString("lang", "es-ES");
        // Rejects with "unavailable" before active is touched, so a running session is unaffected.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("unavailable");
            return;
        }
        active = true;
        errorsInRow = 0;
        main.post(this::listen);
        // Resolves as soon as listening is queued, before the engine reports anything.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Cleared first, so a result arriving after stopListening takes the finishSession branch
        // instead of restarting.
        active = false;
        main.post(() -> {
            if (recognizer != null) recognizer.stopListening();   // devuelve lo capturado
        });
        // si el motor no entrega resultado en 1,5 s, se cierra la sesión y se libera el reconocedor
        main.postDelayed(() -> {
            // Re-checks active, so a start within the 1.5 s keeps the existing recognizer. A session
            // that a result or error already finished has released it by now.
            if (!active && recognizer != null) finishSession();
        }, 1500L);
        call.resolve();
    }

    private void listen() {
        // Guards the delayed listen calls that were posted before a stop or pause.
        if (!active) return;
        // Null on the first phrase and after onError destroyed a busy or failing recognizer, so a
        // fresh one is built then.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(listener);
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // free_form: dictado libre
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // One hypothesis is enough, since first reads only index 0.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // ventana de silencio generosa
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4000);
        // With the 4 s above, a phrase ends after 4 s of silence and may end after 3 s.
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        try {
            recognizer.startListening(i);
        } catch (Exception e) {
            emitError("failed");
            finishSession();
        }
    }

    // Runs 300 ms after finishSession; a start in that gap sets active again, so the recognizer
    // survives and is reused.
    private void release() {
        // Solo al parar del todo
        if (!active && recognizer != null) {
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
    }

    private void finishSession() {
        active = false;
        JSObject st = new JSObject();
        st.put("listening", false);
        notifyListeners("state", st);
        main.postDelayed(this::release, 300L);
    }

    private void emitError(String code) {
        JSObject e = new JSObject();
        e.put("code", code);
        notifyListeners("error", e);
    }

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}

        @Override
        public void onPartialResults(Bundle partial) {
            // Empty partials are dropped, so JS only sees non-empty text.
            String t = first(partial);
            if (!t.isEmpty()) {
                JSObject p = new JSObject();
                p.put("text", t);
                notifyListeners("partial", p);
            }
        }

        @Override
        public void onResults(Bundle results) {
            // A result resets the streak, so only consecutive failures count toward the limit.
            // After emitting, the next listen follows 150 ms later; if stop already cleared
            // active, the session closes instead.
            errorsInRow = 0;
            String t = first(results);
            if (!t.isEmpty()) {
                JSObject p = new JSObject();
                p.put("text", t);
                notifyListeners("final", p);
            }
            // encadenar escucha continua
            if (active) main.postDelayed(() -> listen(), 150L);
            else finishSession();
        }

        @Override
        public void onError(int error) {
            // Missing microphone permission ends the session at once, whatever the count.
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                emitError("denied");
                finishSession();
                return;
            }
            // silencio / sin coincidencia: no es fallo — reencadenar sin contar
            boolean benign = error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
            // Short-circuit evaluation means benign errors never increment errorsInRow. Other
            // errors retry while the count stays below 3: from 0, errors one and two retry and the
            // third ends with "failed". When active is false nothing is counted.
            if (active && (benign || ++errorsInRow < 3)) {
                // reconocedor ocupado o error del cliente: se crea uno nuevo
                if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_CLIENT) {
                    // Destroying and nulling the recognizer makes listen build a new one on the
                    // retry.
                    if (recognizer != null) { try { recognizer.destroy(); } catch (Exception ignored) {} recognizer = null; }
                }
                main.postDelayed(() -> listen(), 250L);
                return;
            }
            // Only a session still meant to run reports "failed"; an error after stop just closes.
            if (active) emitError("failed");
            finishSession();
        }

        @Override public void onEvent(int eventType, Bundle params) {}
    };

    // Returns the top hypothesis, or "" when the bundle or its result list is missing or empty.
    private static String first(Bundle b) {
        if (b == null) return "";
        ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (m == null || m.isEmpty()) ? "" : m.get(0);
    }

    @Override
    protected void handleOnPause() {
        // Al pasar a segundo plano se corta la escucha
        if (active) {
            // active is cleared before cancel is queued, so no listen restarts. Unlike
            // stopListening, cancel discards captured audio, and the release queued by
            // finishSession runs after it.
            active = false;
            main.post(() -> { if (recognizer != null) recognizer.cancel(); });
            finishSession();
        }
        super.handleOnPause();
    }
}
