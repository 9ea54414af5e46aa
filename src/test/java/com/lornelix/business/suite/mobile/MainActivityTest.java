package com.lornelix.business.suite.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchesTheBridgeWithEveryPluginAndTellsThePageTheWindowState() throws Exception {
    Page page = new Page();
    Bridge bridge = page.controller.get().getBridge();
    // Every plugin the page calls must be registered with the bridge.
    for (String plugin : new String[] {"DeviceIntegrity", "LornelixExternal", "DutyLocation", "LiveNotifications"}) {
      assertNotNull(plugin, bridge.getPlugin(plugin));
    }
    assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
    try (InputStream index = page.controller.get().getAssets().open("public/index.html")) {
      // The bundled page must define the hook that the activity calls.
      assertTrue(new String(index.readAllBytes(), StandardCharsets.UTF_8).contains("window.__efsSetMultiWindowMode ="));
    }
    // The page is https, and plain http content is never loaded into it.
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.getSettings().getMixedContentMode());
    String told = "window.__efsSetMultiWindowMode && window.__efsSetMultiWindowMode(%s);";
    // The call is guarded with &&, so it does nothing before the page defines the hook. At launch
    // it reports false.
    assertEquals(String.format(told, "false"), shadowOf(page.webView).getLastEvaluatedJavascript());

    page.controller.get().onMultiWindowModeChanged(true, new Configuration());
    // The update is posted to the main looper, so the looper is idled before checking.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(String.format(told, "true"), shadowOf(page.webView).getLastEvaluatedJavascript());
  }

  @Test
  public void deviceIntegrityReportsRootEmulatorAndDebuggable() throws Exception {
    Page page = new Page();
    // Build values with no marker of root or emulator, so every flag reads false.
    ShadowBuild.setTags("release-keys");
    ShadowBuild.setFingerprint("google/oriole/oriole:15/AP3A/1:user/release-keys");
    ShadowBuild.setHardware("oriole");
    ShadowBuild.setProduct("oriole");
    JSONObject clean = page.call("DeviceIntegrity", "check", new JSONObject()).getJSONObject("data");
    assertFalse(clean.getBoolean("rooted"));
    assertFalse(clean.getBoolean("emulator"));
    assertFalse(clean.getBoolean("debuggable"));

    // test-keys alone sets rooted and ranchu alone sets emulator; the fingerprint and product are
    // left as they were.
    ShadowBuild.setTags("test-keys");
    ShadowBuild.setHardware("ranchu");
    // Set on the application's own flags, which the plugin reads.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    JSONObject flagged = page.call("DeviceIntegrity", "check", new JSONObject()).getJSONObject("data");
    assertTrue(flagged.getBoolean("rooted"));
    assertTrue(flagged.getBoolean("emulator"));
    assertTrue(flagged.getBoolean("debuggable"));
  }

  @Test
  public void openUrlViewsPlainUrlsAndRejectsEmptyOrUnopenableOnes() throws Exception {
    Page page = new Page();
    // With activity checks on, only intents registered through installHandler resolve.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    String url = "https://example.com/orders";
    installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "com.example.browser");

    // The padded URL must be trimmed before it is viewed.
    JSONObject opened = page.call("LornelixExternal", "openUrl", new JSONObject().put("url", " " + url + " "));
    assertEquals("{\"opened\":true,\"via\":\"view\"}", opened.getJSONObject("data").toString());
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());

    JSONObject empty = page.call("LornelixExternal", "openUrl", new JSONObject().put("url", "  "));
    assertEquals("url is required", empty.getJSONObject("error").getString("message"));
    // No handler was installed for wa.me, so no fallback can open it.
    JSONObject whatsApp = page.call("LornelixExternal", "openUrl", new JSONObject().put("url", "https://wa.me/971500000000"));
    assertEquals("No app can open this URL", whatsApp.getJSONObject("error").getString("message"));
  }

  @Test
  public void openUrlTriesEachWhatsAppDeepLinkBeforeItsHttpsLink() throws Exception {
    Page page = new Page();
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Intent business = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=971500000000"))
      .setPackage("com.whatsapp.w4b");
    installHandler(business, "com.whatsapp.w4b");

    JSONObject opened = page.call("LornelixExternal", "openUrl", new JSONObject().put("url", "whatsapp://send?phone=971500000000"));
    assertEquals("com.whatsapp.w4b:https", opened.getJSONObject("data").getString("via"));
    assertEquals(business.getDataString(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
  }

  /**
   * Registers one activity of packageName as a handler for exactly this intent.
   */
  private static void installHandler(Intent intent, String packageName) {
    ResolveInfo handler = new ResolveInfo();
    handler.activityInfo = new ActivityInfo();
    handler.activityInfo.packageName = packageName;
    handler.activityInfo.name = packageName + ".Main";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
  }
}
