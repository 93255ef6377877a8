/*
 * Returns a controller whose settings getter gives null, where the platform gives settings.
 */
package com.telvonor.oniriatracker;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service worker controller, which Robolectric lacks
 * (getInstance throws there). Capacitor's Bridge only hands it a client, which this one ignores.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

      @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
    };
  }
}
