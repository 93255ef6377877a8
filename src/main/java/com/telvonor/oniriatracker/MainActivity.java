package com.telvonor.oniriatracker;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

/**
 * Actividad principal: registra los plugins nativos y pasa a la web los márgenes
 * seguros (barras del sistema y recorte de pantalla) como variables CSS
 * --safe-top y --safe-bottom, en px.
 */
public class MainActivity extends BridgeActivity {

  private float safeTop = 0f;
  private float safeBottom = 0f;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Los plugins se registran antes de crear el puente.
    registerPlugin(OniriaAlarmPlugin.class);
    registerPlugin(OniriaSpeechPlugin.class);
    super.onCreate(savedInstanceState);

    // Contenido de borde a borde: los márgenes se calculan a mano.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    WebView webView = getBridge().getWebView();
    ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
      Insets sysBars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      float density = getResources().getDisplayMetrics().density;
      // Converts px to dp, which matches CSS px in the WebView. Example: 96 px at density 3 → 32.
      safeTop = sysBars.top / density;
      // Con el teclado abierto su relleno ya cubre la zona inferior.
      if (ime.bottom > 0) {
        safeBottom = 0f;
      } else {
        safeBottom = sysBars.bottom / density;
      }
      // Deja sitio al teclado.
      v.setPadding(0, 0, 0, ime.bottom);
      pushSafeArea();
      // CONSUMED stops the insets from being passed on to child views.
      return WindowInsetsCompat.CONSUMED;
    });
    // Se repite mientras el WebView arranca, por si la página aún no había cargado.
    webView.postDelayed(this::pushSafeArea, 600);
    webView.postDelayed(this::pushSafeArea, 2000);
  }

  private void pushSafeArea() {
    // The bridge may not exist yet when a delayed call runs.
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView == null) return;
    // Locale.US keeps a decimal point: a Spanish locale would print "32,0px", which is not valid
    // CSS.
    String js = String.format(Locale.US,
      "document.documentElement.style.setProperty('--safe-top','%.1fpx');" +
      "document.documentElement.style.setProperty('--safe-bottom','%.1fpx');",
      safeTop, safeBottom);
    // evaluateJavascript must run on the UI thread.
    webView.post(() -> webView.evaluateJavascript(js, null));
  }

  /** Cambia el fondo de la ventana al color dado. */
  static void setWindowBackground(Activity activity, int color) {
    activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
  }
}
