package com.lornelix.business.suite.mobile;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Reports three separate flags and leaves it to the page to decide what to do with them.
 */
@CapacitorPlugin(name = "DeviceIntegrity")
public class DeviceIntegrityPlugin extends Plugin {
  private static final String[] SU_PATHS = new String[] {
    "/system/bin/su",
    "/system/xbin/su",
    "/sbin/su",
  };

  @PluginMethod
  public void check(PluginCall call) {
    JSObject result = new JSObject();
    result.put("rooted", isRooted());
    result.put("emulator", isEmulator());
    // Reads the installed app's own debuggable flag, not any property of the device.
    result.put("debuggable", (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    call.resolve(result);
  }

  private boolean isRooted() {
    // TAGS can be null, so it is checked first; a build signed with test-keys counts as rooted
    // even when no su binary is found.
    if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
    for (String path : SU_PATHS) {
      if (new File(path).exists()) return true;
    }
    return false;
  }

  private boolean isEmulator() {
    // Any one of these markers is enough to report an emulator.
    return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
      Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") ||
      Build.PRODUCT.contains("sdk");
  }
}
