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
    try {
      LiveNotificationService.configure(getContext(), call.getData(), true);
      call.resolve();
    } catch (Exception error) {
      call.reject(error.getMessage(), error);
    }
  }

  @PluginMethod
  public void teardown(PluginCall call) {
    try {
      LiveNotificationService.configure(getContext(), call.getData(), false);
      call.resolve();
    } catch (Exception error) {
      call.reject(error.getMessage(), error);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().startService(new Intent(getContext(), LiveNotificationService.class).setAction("STOP"));
    call.resolve();
  }
}
