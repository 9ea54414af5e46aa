package com.lornelix.business.suite.mobile;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Covers DutyLocation start and stop as called from the page, and DutyLocationService itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DutyLocationTest {
  private static final String CLOUD = "https://cloud.northwind.example/bms-cloud";
  private static final String TOKEN = "0123456789abcdef0123456789abcdef";
  private static final String SESSION_MESSAGE = "Duty tracking requires an authenticated Northwind Cloud session";
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = app.getSystemService(LocationManager.class);

  private static JSONObject session(String baseUrl, String token, String language) throws Exception {
    // Scope and device id are padded with spaces to show that start trims them before handing them
    // to the service.
    return new JSONObject().put("baseUrl", baseUrl).put("token", token).put("scope", " branch-7 ")
      .put("deviceId", " device-1 ").put("language", language);
  }

  private static Intent serviceIntent(String token) {
    return new Intent(RuntimeEnvironment.getApplication(), DutyLocationService.class).putExtra("baseUrl", CLOUD)
      .putExtra("token", token).putExtra("scope", "branch-7").putExtra("deviceId", "device-1").putExtra("language", "en");
  }

  @Test
  public void startHandsTheTrimmedSessionToTheService() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    Page page = new Page();
    // The URL, token and language are padded too; the started intent must hold all of them
    // trimmed.
    JSONObject started = page.call("DutyLocation", "start", session(" " + CLOUD + " ", " " + TOKEN + " ", " en "));
    assertEquals("{\"started\":true}", started.getJSONObject("data").toString());
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(DutyLocationService.class.getName(), intent.getComponent().getClassName());
    assertEquals(CLOUD, intent.getStringExtra("baseUrl"));
    assertEquals(TOKEN, intent.getStringExtra("token"));
    assertEquals("branch-7", intent.getStringExtra("scope"));
    assertEquals("device-1", intent.getStringExtra("deviceId"));
    assertEquals("en", intent.getStringExtra("language"));

    page.call("DutyLocation", "start", session(CLOUD, TOKEN, "fr"));
    // Any language other than en reaches the service as ar.
    assertEquals("ar", shadowOf(app).getNextStartedService().getStringExtra("language"));
  }

  @Test
  public void startRefusesWithoutTheOfficialSessionOrThePermission() throws Exception {
    Page page = new Page();
    // A trailing slash counts as a different cloud, so the URL must match exactly.
    JSONObject otherCloud = page.call("DutyLocation", "start", session(CLOUD + "/", TOKEN, "en"));
    assertEquals(SESSION_MESSAGE, otherCloud.getJSONObject("error").getString("message"));
    // A 31-character token is refused with the same session message.
    JSONObject shortToken = page.call("DutyLocation", "start", session(CLOUD, TOKEN.substring(1), "en"));
    assertEquals(SESSION_MESSAGE, shortToken.getJSONObject("error").getString("message"));
    // Permission was never granted in this test, so even a valid session fails, and no service may
    // have been started by any of the three calls.
    JSONObject noPermission = page.call("DutyLocation", "start", session(CLOUD, TOKEN, "en"));
    assertEquals("Precise location permission is required", noPermission.getJSONObject("error").getString("message"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void serviceSendsEachGpsFixToTheCloudFromTheForeground() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    try (CloudStandIn cloud = new CloudStandIn()) {
      ServiceController<DutyLocationService> controller =
        Robolectric.buildService(DutyLocationService.class, serviceIntent("replaced" + TOKEN)).create().startCommand(0, 1);
      controller.withIntent(serviceIntent(TOKEN)).startCommand(0, 2);
      Notification ongoing = shadowOf(controller.get()).getLastForegroundNotification();
      assertEquals("Active shift", ongoing.extras.getString(Notification.EXTRA_TITLE));
      assertEquals(1, shadowOf(locations).getLocationUpdateListeners(GPS_PROVIDER).size());

      for (int minute = 0; minute < 2; minute++) {
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(25.25 + minute);
        fix.setLongitude(55.5);
        fix.setAccuracy(8);
        // 1767225600000 ms is 2026-01-01T00:00:00Z; each round adds one minute of fix time.
        fix.setTime(1767225600000L + minute * 60_000L);
        fix.setElapsedRealtimeNanos(minute * 60_000_000_000L);
        shadowOf(locations).simulateLocation(fix);
        // Runs the fix queued on the main looper. The send then happens on its own thread, so
        // cloud.next blocks until the request arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Each request arrives as one JSON line from CloudStandIn, with the headers as token,
        // deviceId and clientKind and the posted JSON under body.
        JSONObject sent = new JSONObject(cloud.next());
        assertEquals(TOKEN, sent.getString("token"));
        assertEquals("device-1", sent.getString("deviceId"));
        assertEquals("mobile", sent.getString("clientKind"));
        JSONObject body = sent.getJSONObject("body");
        assertEquals("branch-7", body.getString("scope"));
        assertEquals(25.25 + minute, body.getDouble("latitude"), 0);
        assertEquals(55.5, body.getDouble("longitude"), 0);
        assertEquals(8, body.getDouble("accuracy"), 0);
        // A single-digit minute is assumed, which holds because the loop runs only for minutes 0
        // and 1.
        assertEquals("2026-01-01T00:0" + minute + ":00Z", body.getString("recorded_at"));
      }
    }
  }

  @Test
  public void serviceStopsWithoutThePermissionOrTheSession() {
    ServiceController<DutyLocationService> refused =
      Robolectric.buildService(DutyLocationService.class, serviceIntent(TOKEN)).create().startCommand(0, 1);
    // No permission has been granted yet, so the service must stop itself.
    assertTrue(shadowOf(refused.get()).isStoppedBySelf());
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    ServiceController<DutyLocationService> noSession =
      Robolectric.buildService(DutyLocationService.class, serviceIntent("")).create().startCommand(0, 1);
    assertTrue(shadowOf(noSession.get()).isStoppedBySelf());
    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void stopResolvesAndItsActionEndsTheService() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    ServiceController<DutyLocationService> controller =
      Robolectric.buildService(DutyLocationService.class, serviceIntent(TOKEN)).create().startCommand(0, 1);
    Page page = new Page();
    JSONObject stopped = page.call("DutyLocation", "stop", new JSONObject());
    assertEquals("{\"stopped\":true}", stopped.getJSONObject("data").toString());

    // Feeds the STOP intent that the plugin started back into the running service.
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
  }
}
