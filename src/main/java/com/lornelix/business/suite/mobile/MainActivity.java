/*
 * Capacitor host activity that registers four native plugins before the bridge starts and then
 * reapplies WebView policies. Content debugging follows the app's debuggable flag, and mixed
 * content is never allowed. On start, on resume and on every multi-window or picture-in-picture
 * change, it reports whether the window is split or floating to the page through a global
 * JavaScript hook.
 */
package com.lornelix.business.suite.mobile;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, which builds the bridge that loads the registered plugins.
    registerPlugin(DeviceIntegrityPlugin.class);
    registerPlugin(LornelixExternalPlugin.class);
    registerPlugin(DutyLocationPlugin.class);
    registerPlugin(LiveNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
    // Keep the release WebView non-debuggable.
    applyWebViewDebugPolicy();
    // Runs after super.onCreate because the bridge WebView exists only from then on.
    applyMixedContentPolicy();
    enforceFullscreenOnly();
  }

  @Override
  public void onStart() {
    super.onStart();
    applyWebViewDebugPolicy();
    applyMixedContentPolicy();
    enforceFullscreenOnly();
  }

  @Override
  public void onResume() {
    super.onResume();
    applyWebViewDebugPolicy();
    // Resume reapplies debugging and window state but not the mixed-content mode.
    enforceFullscreenOnly();
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    super.onMultiWindowModeChanged(isInMultiWindowMode);
    notifyMultiWindowToWeb(isInMultiWindowMode);
  }

  private void applyWebViewDebugPolicy() {
    // Debugging is enabled only when the installed build carries FLAG_DEBUGGABLE.
    boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    WebView.setWebContentsDebuggingEnabled(debuggable);
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
    super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    notifyMultiWindowToWeb(isInMultiWindowMode);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    notifyMultiWindowToWeb(isInPictureInPictureMode);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    notifyMultiWindowToWeb(isInPictureInPictureMode);
  }

  private void enforceFullscreenOnly() {
    try {
      // isInMultiWindowMode needs API 24 and isInPictureInPictureMode API 26, hence the gates;
      // either one counts as windowed.
      boolean multiWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) multiWindow = multiWindow || isInPictureInPictureMode();
      notifyMultiWindowToWeb(multiWindow);
    } catch (Exception ignored) {}
  }

  private void notifyMultiWindowToWeb(boolean active) {
    // evaluateJavascript needs the UI thread; the hook runs only if the page defined it, and
    // errors are swallowed.
    runOnUiThread(() -> {
      try {
        if (bridge != null && bridge.getWebView() != null) {
          bridge.getWebView().evaluateJavascript(
            "window.__efsSetMultiWindowMode && window.__efsSetMultiWindowMode(" + (active ? "true" : "false") + ");",
            null
          );
        }
      } catch (Exception ignored) {}
    });
  }

  private void applyMixedContentPolicy() {
    if (bridge != null && bridge.getWebView() != null) {
      bridge.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
  }
}
