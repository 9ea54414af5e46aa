package com.lornelix.business.suite.mobile;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LiveNotifications")
public class LiveNotificationsPlugin extends Plugin {
  @PluginMethod
  public void configure(PluginCall call) {
    // Passes explicit as true, whereas teardown passes false.
    apply(call, true);
  }

  /** The non-explicit call only tears down. */
  @PluginMethod
  public void teardown(PluginCall call) {
    apply(call, false);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Resolves as soon as the STOP intent is handed over, before the service has acted on it.
    getContext().startService(new Intent(getContext(), LiveNotificationService.class).setAction("STOP"));
    call.resolve();
  }

  private void apply(PluginCall call, boolean explicit) {
    try {
      LiveNotificationService.configure(getContext(), call.getData(), explicit);
      call.resolve();
    } catch (Exception error) {
      // Any failure from configure, such as a refused endpoint or token, reaches the page with its
      // message.
      call.reject(error.getMessage(), error);
    }
  }
}
