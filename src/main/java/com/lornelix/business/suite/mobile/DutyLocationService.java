package com.lornelix.business.suite.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Foreground service that posts every GPS fix to the cloud while a shift is active. Each start
 * carries the whole session in its extras; a null intent or ACTION_STOP ends tracking.
 */
public class DutyLocationService extends Service {
  static final String ACTION_STOP = "com.lornelix.business.suite.mobile.DUTY_LOCATION_STOP";
  private static final String CHANNEL = "lornelix_duty_location_channel";
  // Apart from LiveNotificationService's ids 700000 to 700002.
  private static final int NOTIFICATION_ID = 700003;
  private static final long INTERVAL = 60_000L;

  /**
   * Volatile because a later start replaces these on the main thread while send threads read them;
   * an empty value means no session.
   */
  private volatile String baseUrl = "";
  private volatile String token = "";
  private volatile String scope = "";
  private volatile String deviceId = "";

  /**
   * The same listener is used for the whole life of the service, so each removeUpdates call
   * matches whatever request was made.
   */
  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      send(location);
    }

    // Abstract before API 30, so they are written out for older devices.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no session to track with.
    if (intent == null || ACTION_STOP.equals(intent.getAction())) return stopTracking();
    baseUrl = extra(intent, "baseUrl");
    token = extra(intent, "token");
    scope = extra(intent, "scope");
    deviceId = extra(intent, "deviceId");
    // All four values are required; if any one is missing the service stops rather than sending a
    // partial session.
    if (baseUrl.isEmpty() || token.isEmpty() || scope.isEmpty() || deviceId.isEmpty()) return stopTracking();
    // Any language other than "en" gets the Arabic text.
    boolean english = "en".equals(intent.getStringExtra("language"));
    String title = english ? "Active shift" : "المناوبة نشطة";
    String text = english ? "Your location is shared while you are on duty." : "تتم مشاركة موقعك أثناء المناوبة.";
    // Channels exist only from API 26; creating the same channel id again updates it rather than
    // duplicating it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
    }
    Notification notification = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .build();
    try {
      // Foreground with the location type comes before the permission check. A refusal here or in
      // the location request throws SecurityException and stops the service. Fixes are asked for
      // every 60 s with no minimum distance, and they are delivered on the main looper.
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) return stopTracking();
      // Requested again for the same listener on a second start, so it replaces the first request.
      getSystemService(LocationManager.class)
        .requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL, 0f, listener, Looper.getMainLooper());
    } catch (SecurityException refused) {
      return stopTracking();
    }
    // Not sticky: once the process is killed, the service stays down until a new start brings the
    // session again.
    return START_NOT_STICKY;
  }

  /**
   * A missing extra becomes "", which the session check treats the same as an empty value.
   */
  private static String extra(Intent intent, String name) {
    String value = intent.getStringExtra(name);
    return value == null ? "" : value;
  }

  /**
   * Also reached before any update was requested. It returns START_NOT_STICKY so that every path
   * in onStartCommand can return it directly.
   */
  private int stopTracking() {
    getSystemService(LocationManager.class).removeUpdates(listener);
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
    return START_NOT_STICKY;
  }

  /**
   * Sent on its own thread with the session of the moment; a failed send is dropped and the next
   * fix tries again.
   */
  private void send(Location location) {
    // The fields are copied before the thread starts, so one send never mixes two sessions if a
    // new start replaces them meanwhile.
    String url = baseUrl + "/api/mobile/duty-location";
    String bearer = token;
    String device = deviceId;
    String area = scope;
    new Thread(() -> {
      HttpURLConnection connection = null;
      try {
        // A new formatter is made for each send because SimpleDateFormat is not thread-safe. It
        // formats in UTC with a literal Z, so 1767225600000 ms gives 2026-01-01T00:00:00Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String body = new JSONObject()
          .put("scope", area)
          .put("latitude", location.getLatitude())
          .put("longitude", location.getLongitude())
          .put("accuracy", location.getAccuracy())
          .put("recorded_at", iso.format(new Date(location.getTime())))
          .toString();
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(18_000);
        // A redirect is not followed; its status simply ends this send.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        connection.setRequestProperty("X-ERP-Device-Id", device);
        connection.setRequestProperty("X-ERP-Client-Kind", "mobile");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status completes the exchange. The status itself and any response body are
        // ignored.
        connection.getResponseCode();
      } catch (Exception ignored) {
        // Dropped: the next fix is sent again.
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "duty-location-send").start();
  }

  @Override
  public void onDestroy() {
    // Also removed here, for a destruction that does not go through stopTracking.
    getSystemService(LocationManager.class).removeUpdates(listener);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service; it cannot be bound.
    return null;
  }
}
