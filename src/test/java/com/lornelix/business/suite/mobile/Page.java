package com.lornelix.business.suite.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity launched in Robolectric, and its plugins called the way the web page calls them. */
final class Page {
  final ActivityController<MainActivity> controller;
  final WebView webView;
  private int callbacks = 0;

  Page() {
    // Set before the activity is built, so the bridge finds a WebView package at launch.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().getBridge().getWebView();
  }

  /** Posts the page's message to Capacitor's androidBridge and returns what fromNative gets. */
  JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    // Ids are unique within one Page, so each answer can be matched to its own call.
    String callbackId = String.valueOf(++callbacks);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options).put("type", "message").toString());
    String prefix = "window.Capacitor.fromNative(";
    // Polls for up to 10 s, idling the main looper each round, because plugin methods may answer
    // later or from other threads.
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) {
        // Strips "window.Capacitor.fromNative(" and the closing parenthesis, leaving only the JSON
        // argument.
        JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        // An answer carrying another call's id is skipped.
        if (callbackId.equals(answer.optString("callbackId"))) return answer;
      }
    }
    throw new AssertionError("No answer to " + pluginId + "." + methodName);
  }
}
