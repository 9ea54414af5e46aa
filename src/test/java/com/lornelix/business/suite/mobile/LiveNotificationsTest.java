package com.lornelix.business.suite.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LiveNotificationsTest {
  private static final String CLOUD = "https://www.licensed-cloud.example/bms-cloud";
  private static final String TOKEN = "fedcba9876543210fedcba9876543210";
  private static final String LICENCE_MESSAGE = "Only the official licensed cloud endpoint is supported";
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("ebs_live_notifications", Context.MODE_PRIVATE);
  private Page page;

  @Before
  public void launch() {
    // Robolectric has no AndroidKeyStore provider. Security keeps providers for the whole JVM, so
    // it is added only once.
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    page = new Page();
  }

  private JSONObject configure(String baseUrl, String token) throws Exception {
    return page.call("LiveNotifications", "configure",
      new JSONObject().put("baseUrl", baseUrl).put("token", token).put("scope", "branch-7").put("deviceId", "device-1"));
  }

  private Set<Integer> pendingJobs() {
    Set<Integer> ids = new HashSet<>();
    for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) ids.add(job.getId());
    return ids;
  }

  @Test
  public void configureKeepsTheSessionEncryptedAndSchedulesBothJobs() throws Exception {
    assertTrue(configure(CLOUD, TOKEN).getBoolean("success"));
    assertTrue(prefs.contains("session"));
    // No stored preference value may contain the token in plain text.
    assertFalse(prefs.getAll().toString().contains(TOKEN));
    // 700001 and 700002 are the job ids used by the service; 700003 belongs to
    // DutyLocationService's notification.
    assertEquals(Set.of(700001, 700002), pendingJobs());

    // Configuring again with the same session must keep the same generation.
    String generation = prefs.getString("generation", "");
    assertTrue(configure(CLOUD, TOKEN).getBoolean("success"));
    assertEquals(generation, prefs.getString("generation", ""));
  }

  @Test
  public void configureRejectsAnyOtherEndpointAndAShortToken() throws Exception {
    // Each URL differs from CLOUD in one part: scheme, host, explicit port, user info, or path.
    for (String url : new String[] {
      "http://www.licensed-cloud.example/bms-cloud", "https://cloud.northwind.example/bms-cloud",
      "https://www.licensed-cloud.example:443/bms-cloud", "https://user@www.licensed-cloud.example/bms-cloud",
      "https://www.licensed-cloud.example/bms-cloud/v2"}) {
      assertEquals(url, LICENCE_MESSAGE, configure(url, TOKEN).getJSONObject("error").getString("message"));
    }
    // A 31-character token fails on authentication, not on the endpoint.
    assertEquals("Authentication required",
      configure(CLOUD, TOKEN.substring(1)).getJSONObject("error").getString("message"));
    assertFalse(prefs.contains("session"));
  }

  @Test
  public void stopWipesTheSessionAndOnlyAnExplicitConfigureEnablesAgain() throws Exception {
    configure(CLOUD, TOKEN);
    assertTrue(page.call("LiveNotifications", "stop", new JSONObject()).getBoolean("success"));
    // The plugin only starts the service with STOP; running that intent is what wipes the session
    // and sets userStopped.
    Robolectric.buildService(LiveNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    assertTrue(prefs.getBoolean("userStopped", false));
    assertFalse(prefs.contains("session"));

    // Without explicit set to true, the user's stop holds and nothing is stored.
    configure(CLOUD, TOKEN);
    assertFalse(prefs.contains("session"));
    page.call("LiveNotifications", "configure", new JSONObject().put("baseUrl", CLOUD).put("token", TOKEN)
      .put("scope", "branch-7").put("deviceId", "device-1").put("explicit", true));
    assertTrue(prefs.contains("session"));
    assertFalse(prefs.getBoolean("userStopped", true));
  }

  @Test
  public void teardownWipesTheSessionAndCancelsBothJobs() throws Exception {
    configure(CLOUD, TOKEN);
    assertTrue(page.call("LiveNotifications", "teardown", new JSONObject()).getBoolean("success"));
    // The iv and signature are removed together with the session.
    for (String key : new String[] {"session", "iv", "signature"}) assertFalse(key, prefs.contains(key));
    assertTrue(pendingJobs().isEmpty());
  }

  @Test
  public void aRefusedCheckDropsTheSessionAndThePeriodicJob() throws Exception {
    configure(CLOUD, TOKEN);
    LiveNotificationService service = Robolectric.buildService(LiveNotificationService.class).create().get();
    try (CloudStandIn cloud = new CloudStandIn()) {
      // True means the work goes on in another thread, so the test polls for up to 20 s until
      // jobFinished is called.
      assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
      for (long end = System.currentTimeMillis() + 20_000; !shadowOf(service).getIsJobFinished() &&
        System.currentTimeMillis() < end; ) Thread.sleep(10);
    }
    assertTrue(shadowOf(service).getIsJobFinished());
    // A refused check is final: no reschedule, the session and generation are gone, periodic job
    // 700002 is cancelled, and no notification is left.
    assertFalse(shadowOf(service).getIsRescheduleNeeded());
    assertFalse(prefs.contains("session"));
    assertFalse(prefs.contains("generation"));
    assertFalse(pendingJobs().contains(700002));
    assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
  }
}
