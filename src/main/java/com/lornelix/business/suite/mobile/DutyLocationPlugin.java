package com.lornelix.business.suite.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DutyLocation")
public class DutyLocationPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        String baseUrl = clean(call.getString("baseUrl"));
        String token = clean(call.getString("token"));
        String scope = clean(call.getString("scope"));
        String deviceId = clean(call.getString("deviceId"));
        String language = clean(call.getString("language"));

        // Refuses unless the base URL matches exactly and every field is non-empty after trimming,
        // so a missing or whitespace-only value is rejected and the service is never given partial
        // credentials.
        if (!"https://cloud.northwind.example/bms-cloud".equals(baseUrl)
            || token.length() < 32
            || scope.isEmpty()
            || deviceId.isEmpty()) {
            call.reject("Duty tracking requires an authenticated Northwind Cloud session");
            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            call.reject("Precise location permission is required");
            return;
        }

        Intent intent = new Intent(getContext(), DutyLocationService.class);
        intent.putExtra("baseUrl", baseUrl);
        intent.putExtra("token", token);
        intent.putExtra("scope", scope);
        intent.putExtra("deviceId", deviceId);
        // Any language other than exactly "en", including an empty or missing one, is passed on as
        // "ar".
        intent.putExtra("language", "en".equals(language) ? "en" : "ar");

        try {
            // From API 26 (O) the service is started as a foreground service, which must then
            // promote itself to the foreground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not start active-shift location monitoring", error);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), DutyLocationService.class);
        intent.setAction(DutyLocationService.ACTION_STOP);
        // The stop action is delivered through the service itself; if that start fails, the
        // service is stopped directly instead.
        try {
            getContext().startService(intent);
        } catch (Exception error) {
            getContext().stopService(intent);
        }
        // Resolves with stopped=true even when the service was not running.
        JSObject result = new JSObject();
        result.put("stopped", true);
        call.resolve(result);
    }

    /**
     * Null becomes an empty string, so the checks above never see null.
     */
    private String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
