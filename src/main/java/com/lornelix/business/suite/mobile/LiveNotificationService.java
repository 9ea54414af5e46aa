/*
 * Polls a cloud notifications endpoint from JobScheduler jobs and reposts unseen, unread inbox
 * items as high-priority system notifications. configure validates the endpoint and token,
 * encrypts the config with an AES-GCM keystore key, and stores it with its IV, a SHA-256 signature
 * and a fresh generation id. It then schedules a periodic job and an immediate one. onStartJob
 * decrypts that session and runs one check on a worker thread. request, refreshInbox and post keep
 * calling current(), which stops work once the job is stopped, the thread is interrupted, or
 * configure has replaced the stored generation.
 */
package com.lornelix.business.suite.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveNotificationService extends JobService {
  /**
   * Preferences file holding the encrypted session, its iv, signature, generation and userStopped
   * flag, plus per-scope enabledAt: and seen: keys.
   */
  private static final String PREFS = "ebs_live_notifications";
  private static final String KEY = "ebs_notification_session";
  /**
   * Notification id kept apart from inbox items: post bumps any item that maps to it, and
   * clearBusinessNotifications leaves it alone.
   */
  private static final int ONGOING_ID = 700000;
  private static final int INITIAL_JOB = 700001;
  private static final int PERIODIC_JOB = 700002;

  /**
   * True while a check owns the job; cleared on stop, on finish and on a 401/403, each of which
   * makes current() false.
   */
  private volatile boolean running = false;
  /**
   * Set by onStopJob so the worker thread does not call jobFinished for a job the system has
   * already stopped.
   */
  private volatile boolean cancelled = false;
  private Thread receiver;
  /**
   * Written by the worker in request and read by onStopJob and onDestroy, so blocking network I/O
   * can be aborted from another thread.
   */
  private volatile HttpURLConnection connection;
  private JSONObject config;
  private SharedPreferences preferences;
  /**
   * Generation read at job start; a different stored value means configure ran since, and
   * current() turns false.
   */
  private String generation = "";
  /**
   * Insertion-ordered ids already handled, reloaded per scope each run and capped at 2000 by
   * evicting the oldest.
   */
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();
  private String scope = "";
  /**
   * Last permission_version seen by this service instance; empty until the first response.
   */
  private String permissionVersion = "";

  /**
   * With explicit false it only tears down: it cancels both jobs, stops the service and removes
   * the session. With explicit true it validates, encrypts, stores and schedules. After a user
   * stop, such calls are ignored unless the config itself carries explicit true, which also clears
   * the flag.
   */
  static synchronized void configure(Context context, JSONObject config, boolean explicit) throws Exception {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (explicit && prefs.getBoolean("userStopped", false) && !config.optBoolean("explicit")) return;
    if (config.optBoolean("explicit")) prefs.edit().putBoolean("userStopped", false).apply();
    // Removed before hashing, so the signature covers the settings alone and matches whichever way
    // the call was triggered.
    config.remove("explicit");
    String payload = config.toString();
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    notifications.cancel(ONGOING_ID);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notifications.deleteNotificationChannel("ebs_live_connection");
    // Unchanged config with a stored session and a periodic job still pending needs no
    // rescheduling; the ongoing notification and old channel are still cleared above.
    if (explicit && signatureHash(payload).equals(prefs.getString("signature", "")) &&
      prefs.contains("session") && hasPendingJob(scheduler, PERIODIC_JOB)) return;
    // commit is synchronous, so a check already running sees its generation vanish and stops
    // before the jobs are cancelled.
    prefs.edit().remove("generation").commit();
    scheduler.cancel(INITIAL_JOB);
    scheduler.cancel(PERIODIC_JOB);
    context.stopService(new Intent(context, LiveNotificationService.class));
    if (!explicit) {
      prefs.edit().remove("session").remove("iv").remove("signature").commit();
      return;
    }
    // Anything other than one fixed https host and path, with no explicit port or user info,
    // throws before a new session is stored.
    URL base = new URL(config.getString("baseUrl"));
    if (!"https".equals(base.getProtocol()) || !"www.licensed-cloud.example".equals(base.getHost()) ||
      !base.getPath().equals("/bms-cloud") || base.getPort() != -1 || base.getUserInfo() != null) {
      throw new SecurityException("Only the official licensed cloud endpoint is supported");
    }
    String token = config.optString("token");
    if (token.length() < 32 || config.optString("scope").isEmpty()) {
      throw new SecurityException("Authentication required");
    }
    // No parameters are passed, so the keystore provider generates the IV; getIV reads it back so
    // it can be saved beside the ciphertext.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, sessionKey());
    String scopeKey = config.optString("scope");
    // Only the first enable for a scope records a time, so reconfiguring does not move the cutoff
    // that createdAfterEnable uses.
    if (!prefs.contains("enabledAt:" + scopeKey)) {
      prefs.edit().putLong("enabledAt:" + scopeKey, System.currentTimeMillis()).commit();
    }
    String encrypted = Base64.encodeToString(cipher.doFinal(config.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    // All four values go in one commit, so onStartJob never finds a session without its IV and
    // generation.
    boolean saved = prefs.edit().putString("session", encrypted)
      .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
      .putString("signature", signatureHash(payload))
      .putString("generation", UUID.randomUUID().toString())
      .commit();
    if (!saved) throw new IllegalStateException("Notification settings could not be saved");
    ComponentName service = new ComponentName(context, LiveNotificationService.class);
    // 15 * 60 * 1000 is 900,000 ms, the platform's minimum period; setPersisted keeps the job
    // across reboots.
    int periodic = scheduler.schedule(new JobInfo.Builder(PERIODIC_JOB, service)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(15 * 60 * 1000)
      .setPersisted(true)
      .build());
    // Zero latency runs the first check as soon as a network is available instead of waiting a
    // full period.
    int initial = scheduler.schedule(new JobInfo.Builder(INITIAL_JOB, service)
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setMinimumLatency(0)
      .build());
    // On failure the session is already stored but the caller still gets an exception.
    if (periodic != JobScheduler.RESULT_SUCCESS || initial != JobScheduler.RESULT_SUCCESS) {
      throw new IllegalStateException("Notification checks could not be scheduled");
    }
  }

  /**
   * Base64 of a SHA-256 over the config JSON, used only to detect that the settings are unchanged.
   */
  private static String signatureHash(String payload) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(digest, Base64.NO_WRAP);
  }

  private static boolean hasPendingJob(JobScheduler scheduler, int jobId) {
    for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == jobId) return true;
    return false;
  }

  /**
   * Returns the AES key under alias KEY from the Android keystore, creating a GCM, no-padding key
   * on first use; the same key decrypts the session in onStartJob.
   */
  private static SecretKey sessionKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build());
    return generator.generateKey();
  }

  /**
   * STOP records userStopped and drops the session, so later jobs and configure(explicit) calls do
   * nothing. Any other start only clears the ongoing notification and stops. START_NOT_STICKY
   * keeps the system from restarting the service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "STOP".equals(intent.getAction())) {
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("session").remove("iv")
        .putBoolean("userStopped", true).apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    stopForeground(true);
    getSystemService(NotificationManager.class).cancel(ONGOING_ID);
    stopSelf();
    return START_NOT_STICKY;
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    // One check at a time per instance; returning false tells the scheduler there is no work in
    // progress.
    if (running || receiver != null && receiver.isAlive()) return false;
    cancelled = false;
    try {
      preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
      generation = preferences.getString("generation", "");
      // No session, no generation (cleared by configure or a 401/403) or a user stop leaves
      // nothing to do.
      if (!preferences.contains("session") || generation.isEmpty() ||
        preferences.getBoolean("userStopped", false)) return false;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit tag: a tampered or mismatched session makes doFinal throw, and the catch returns
      // false.
      cipher.init(Cipher.DECRYPT_MODE, sessionKey(),
        new GCMParameterSpec(128, Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
      byte[] encrypted = Base64.decode(preferences.getString("session", ""), Base64.NO_WRAP);
      config = new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
      scope = config.optString("scope");
      seen.clear();
      // An absent list yields "[]", so the first run for a scope starts empty.
      JSONArray stored = new JSONArray(preferences.getString("seen:" + scope, "[]"));
      for (int i = 0; i < stored.length(); i++) seen.add(stored.getString(i));
      NotificationManager notifications = getSystemService(NotificationManager.class);
      // Re-creating an existing channel id keeps the settings the user has changed on it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notifications.createNotificationChannel(new NotificationChannel(
          "lornelix_orders_tasks_channel",
          "EBS notifications",
          NotificationManager.IMPORTANCE_HIGH));
      }
      // Set before the thread starts so current() is already true inside it.
      running = true;
      receiver = new Thread(() -> {
        // A failed check is retried only while the session is still current.
        boolean reschedule = false;
        try {
          refreshInbox();
        } catch (Exception error) {
          reschedule = current();
        } finally {
          running = false;
          if (connection != null) {
            connection.disconnect();
            connection = null;
          }
          // reschedule true asks the scheduler to retry this job with backoff.
          if (!cancelled) jobFinished(parameters, reschedule);
        }
      }, "ebs-inbox-check");
      receiver.start();
      // True keeps the job open until the worker calls jobFinished.
      return true;
    } catch (Exception ignored) {
      running = false;
      return false;
    }
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    cancelled = true;
    running = false;
    HttpURLConnection active = connection;
    if (active != null) active.disconnect();
    Thread activeReceiver = receiver;
    if (activeReceiver != null) activeReceiver.interrupt();
    return true;
  }

  /**
   * Checked between steps: false once stopped, interrupted, after a 401/403, or when configure
   * stored a new generation.
   */
  private boolean current() {
    return running && !Thread.currentThread().isInterrupted() &&
      generation.equals(preferences.getString("generation", ""));
  }

  /**
   * Opens a GET on baseUrl + path with bearer token, tenant and device headers. Redirects are not
   * followed, so a 3xx status lands in the non-200 branch.
   */
  private HttpURLConnection request(String path) throws Exception {
    URL url = new URL(config.getString("baseUrl") + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Stored before connecting so onStopJob can abort even the connect.
    this.connection = connection;
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(18_000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Authorization", "Bearer " + config.getString("token"));
    connection.setRequestProperty("X-Tenant-Id", config.optString("tenantId"));
    connection.setRequestProperty("X-ERP-Device-Id", config.optString("deviceId"));
    connection.setRequestProperty("X-ERP-Client-Kind", "mobile");
    int status = connection.getResponseCode();
    // A response that arrives after the session changed is discarded, whatever its status.
    if (!current()) {
      connection.disconnect();
      throw new SecurityException("Session changed");
    }
    // 401 or 403 wipes the session and cancels the periodic job until configure runs again.
    // Clearing running also makes the worker's catch choose no reschedule.
    if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
      connection.disconnect();
      preferences.edit().remove("session").remove("iv").remove("generation").commit();
      running = false;
      getSystemService(JobScheduler.class).cancel(PERIODIC_JOB);
      throw new SecurityException("Account access changed");
    }
    if (status != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IllegalStateException("Cloud connection unavailable");
    }
    return connection;
  }

  private void refreshInbox() throws Exception {
    HttpURLConnection http = request("/api/mobile/notifications");
    // Lines are joined without their line breaks, and reading aborts once the text passes
    // 2,000,000 chars.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
        if (builder.length() > 2_000_000) throw new IllegalStateException("Inbox too large");
      }
      JSONObject payload = new JSONObject(builder.toString());
      if (!current()) return;
      String version = payload.optString("permission_version");
      // Only a change from a version this instance already recorded cancels the posted
      // notifications.
      if (!permissionVersion.isEmpty() && !permissionVersion.equals(version)) {
        clearBusinessNotifications();
      }
      permissionVersion = version;
      // True until post first stores this scope's seen list, so only the first sync filters by
      // enable time.
      boolean firstRun = !preferences.contains("seen:" + scope);
      JSONArray items = payload.optJSONArray("notifications");
      if (items != null) {
        // Walks the array backwards, so the last element is handled first.
        for (int i = items.length() - 1; i >= 0; i--) post(items.getJSONObject(i), firstRun);
      }
    } finally {
      http.disconnect();
    }
  }

  private void post(JSONObject notification, boolean initialSync) throws Exception {
    if (!current()) return;
    // A db_ prefix is stripped only from all-digit ids, so db_42 and 42 count as one item and both
    // map to notification id 42.
    String id = notification.optString("id").replaceFirst("^db_(\\d+)$", "$1");
    if (id.isEmpty() || seen.contains(id)) return;
    // Marked seen before the read and age checks, so a skipped item is not reconsidered while it
    // stays in the list.
    seen.add(id);
    while (seen.size() > 2000) seen.remove(seen.iterator().next());
    preferences.edit().putString("seen:" + scope, new JSONArray(seen).toString()).apply();
    if (!current()) return;
    if (notification.optBoolean("is_read", false) || notification.optBoolean("read", false)) return;
    if (initialSync && !createdAfterEnable(notification)) return;
    // For en, title_en and message_en are preferred; otherwise title falls back to EBS and the
    // message falls back to body.
    boolean english = "en".equals(config.optString("lang"));
    String title = notification.optString(english ? "title_en" : "title", notification.optString("title", "EBS"));
    String body = notification.optString(english ? "message_en" : "message",
      notification.optString("message", notification.optString("body")));
    if (body.length() > 8192) body = body.substring(0, 8192);
    int notificationId;
    try {
      // Numeric ids are used directly, so a repeat replaces rather than stacks. Other ids hash and
      // are masked to 30 bits to stay non-negative, e.g. a hash of -1 becomes 1073741823.
      notificationId = Integer.parseInt(id);
    } catch (NumberFormatException error) {
      notificationId = id.hashCode() & 0x3fffffff;
    }
    if (notificationId == ONGOING_ID) notificationId += 1;
    Intent launch = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("lornelix://notifications?id=" + Uri.encode(id)))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The notification id as request code keys each PendingIntent to its own item.
    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      notificationId,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.notify(notificationId, new NotificationCompat.Builder(this, "lornelix_orders_tasks_channel")
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(contentIntent)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build());
  }

  private void clearBusinessNotifications() {
    NotificationManager notifications = getSystemService(NotificationManager.class);
    for (StatusBarNotification active : notifications.getActiveNotifications()) {
      if (active.getId() != ONGOING_ID) notifications.cancel(active.getTag(), active.getId());
    }
  }

  /**
   * Parses the first 19 chars as a UTC yyyy-MM-dd HH:mm:ss time (T accepted) and applies a
   * trailing offset. A missing date, a short string or a parse error counts as not new, so the
   * item is skipped on first sync.
   */
  private boolean createdAfterEnable(JSONObject notification) {
    try {
      String raw = notification.optString("date", notification.optString("created_at"));
      if (raw.length() < 19) return false;
      SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
      parser.setTimeZone(TimeZone.getTimeZone("UTC"));
      parser.setLenient(false);
      long created = parser.parse(raw.substring(0, 19).replace('T', ' ')).getTime();
      // Matches +hh:mm or +hhmm at the end; a Z or no suffix leaves the time as UTC.
      Matcher offset = Pattern.compile("([+-])(\\d{2}):?(\\d{2})$").matcher(raw);
      if (offset.find()) {
        int sign = offset.group(1).equals("+") ? 1 : -1;
        // A positive offset is subtracted: 10:00:00+02:00 gives 120 minutes, 7,200,000 ms, back to
        // 08:00:00 UTC.
        created -= sign * (Integer.parseInt(offset.group(2)) * 60L + Integer.parseInt(offset.group(3))) * 60_000L;
      }
      // No enabledAt gives Long.MAX_VALUE, so nothing passes. The cutoff is floored to whole
      // seconds to match the parsed precision, e.g. 12,345,678 ms becomes 12,345,000.
      long enabled = preferences.getLong("enabledAt:" + scope, Long.MAX_VALUE);
      long enabledSecond = Math.floorDiv(enabled, 1000L) * 1000L;
      return created >= enabledSecond;
    } catch (Exception ignored) {
      return false;
    }
  }

  @Override
  public void onDestroy() {
    // Same teardown as onStopJob, so a destroyed service does not leave the worker blocked on the
    // network.
    running = false;
    if (connection != null) connection.disconnect();
    if (receiver != null) receiver.interrupt();
    super.onDestroy();
  }
}
