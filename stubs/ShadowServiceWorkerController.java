/*
 * Stand-in for the device's WebView provider behind android.webkit.ServiceWorkerController, which
 * Robolectric lacks: a Robolectric shadow (named in robolectric.properties) whose controller takes
 * the service-worker client that Capacitor's Bridge hands it; no service worker runs here.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
