/*
 * Capacitor plugin that opens a URL from web code in another app. WhatsApp links (wa.me,
 * api.whatsapp.com or a whatsapp: scheme) are reduced to a phone number and sent straight to a
 * WhatsApp package. Other URLs go to a plain ACTION_VIEW. The call resolves with opened and a via
 * tag naming the route taken, or rejects when nothing can handle the URL.
 */
package com.lornelix.business.suite.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "LornelixExternal")
public class LornelixExternalPlugin extends Plugin {
  /**
   * Tried in this order, the consumer app before the business app.
   */
  private static final String[] WHATSAPP_PACKAGES = new String[] {
    "com.whatsapp",
    "com.whatsapp.w4b",
  };

  @PluginMethod
  public void openUrl(PluginCall call) {
    String rawUrl = call.getString("url", "");
    if (rawUrl == null || rawUrl.trim().isEmpty()) {
      call.reject("url is required");
      return;
    }

    String value = rawUrl.trim();
    try {
      if (isWhatsAppUrl(value)) {
        // via is the package plus :deep or :https.
        String via = openWhatsApp(value);
        JSObject result = new JSObject();
        result.put("opened", true);
        result.put("via", via);
        call.resolve(result);
        return;
      }

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
      // NEW_TASK lets startActivity work even when the plugin context is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);

      JSObject result = new JSObject();
      result.put("opened", true);
      result.put("via", "view");
      call.resolve(result);
    } catch (ActivityNotFoundException error) {
      // openWhatsApp also throws this for a link with no phone, so that case is reported as no
      // app.
      call.reject("No app can open this URL", error);
    } catch (Exception error) {
      call.reject("Failed to open URL", error);
    }
  }

  private boolean isWhatsAppUrl(String value) {
    // Case-insensitive substring test, so a WhatsApp host anywhere in the string counts.
    String lower = value.toLowerCase();
    return lower.contains("wa.me/") || lower.contains("api.whatsapp.com/") ||
      lower.startsWith("whatsapp:");
  }

  private String extractPhone(String value) {
    Matcher matcher = Pattern.compile("(?:wa\\.me/|phone=)(\\d+)", Pattern.CASE_INSENSITIVE)
      .matcher(value);
    return matcher.find() ? matcher.group(1) : null;
  }

  private String openWhatsApp(String value) throws ActivityNotFoundException {
    String phone = extractPhone(value);
    if (phone == null || phone.isEmpty()) {
      throw new ActivityNotFoundException("Missing WhatsApp phone");
    }

    Uri deepLink = Uri.parse("whatsapp://send?phone=" + phone);
    Uri httpsLink = Uri.parse("https://api.whatsapp.com/send?phone=" + phone);
    Exception lastError = null;

    for (String packageName : WHATSAPP_PACKAGES) {
      try {
        Intent deepIntent = new Intent(Intent.ACTION_VIEW, deepLink);
        deepIntent.setPackage(packageName);
        deepIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(deepIntent);
        return packageName + ":deep";
      } catch (Exception error) {
        lastError = error;
      }

      try {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, httpsLink);
        webIntent.setPackage(packageName);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(webIntent);
        return packageName + ":https";
      } catch (Exception error) {
        lastError = error;
      }
    }

    // Only the last failure's message is kept.
    throw new ActivityNotFoundException(
      "WhatsApp is not installed or cannot open chat" +
      (lastError != null ? ": " + lastError.getMessage() : "")
    );
  }
}
