/*
 * Polls the server for pending notifications using the web view's session cookie and posts them as
 * system notifications. Two paths reach the shared poll: kick runs it on a single background
 * thread while the app is open and spaces out its own retries, and background runs it inline for
 * the WorkManager worker that schedule and afterLeaving enqueue. The BUSY flag keeps the two paths
 * from polling at the same time. Each poll records its result in a diagnostic preferences file
 * that diagnosticText reads back. Both logoutStarted and a 401/403 reply block the current
 * session's fingerprint, so later polls neither show nor acknowledge that account's items.
 */
package ru.beltenia.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class MdNativePush {
    /**
     * Base address used both to look up the session cookie and to build every API path, so the
     * cookie and the requests always refer to the same site.
     */
    private static final String HOME = "https://beltenia.ru/";
    /**
     * Takes the md_session value only when it is exactly 64 lowercase hex characters and stands as
     * a whole cookie, either at the start of the string or after a semicolon.
     */
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)md_session=([0-9a-f]{64})(?=;|$)");
    /**
     * One worker thread, so foreground polls queue up in order instead of running in parallel.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Shared by kick and background: whoever sets it first owns the poll until the finally block
     * clears it.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * Fingerprint of a session that must not be polled, compared against fingerprint(session())
     * before any notification is shown or any item is acknowledged.
     */
    private static volatile String logoutBlocked = "";
    /**
     * SystemClock.elapsedRealtime deadline before which a non-urgent kick is ignored.
     */
    private static volatile long nextForegroundAttempt;
    /**
     * Consecutive foreground poll failures, capped at 4 in kick and passed to PushPolicy.interval
     * to choose the retry pause.
     */
    private static volatile int foregroundFailures;
    static long foregroundDelay(boolean active) { return PushPolicy.interval(active, foregroundFailures); }
    private MdNativePush() {}

    /**
     * UPDATE keeps a single periodic job under this name and replaces its request instead of
     * adding a second one. Fifteen minutes is the shortest period WorkManager allows, and the
     * exponential backoff starts at 10 seconds whenever the worker asks to be retried.
     */
    static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MdNativePushWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                "md-native-push-v1", ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Queues one check right away and one a minute later. KEEP ignores a request while an earlier
     * one with the same name is still pending, so repeatedly leaving the app does not pile up
     * work.
     */
    static void afterLeaving(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager manager = WorkManager.getInstance(context.getApplicationContext());
        OneTimeWorkRequest immediate = new OneTimeWorkRequest.Builder(MdNativePushWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build();
        manager.enqueueUniqueWork("md-native-push-leave-now", ExistingWorkPolicy.KEEP, immediate);
        OneTimeWorkRequest delayed = new OneTimeWorkRequest.Builder(MdNativePushWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build();
        manager.enqueueUniqueWork("md-native-push-after-leaving", ExistingWorkPolicy.KEEP, delayed);
    }

    private static SharedPreferences diagnostic(Context context) {
        return context.getSharedPreferences("md_push_diagnostic", Context.MODE_PRIVATE);
    }

    /**
     * Stores the result and end time under a background_ or foreground_ prefix with commit, so the
     * diagnostic screen sees them even if the process dies soon after. It returns success
     * unchanged, which lets callers record and return in a single statement.
     */
    private static boolean outcome(Context context, boolean background, String result, boolean success) {
        String prefix = background ? "background" : "foreground";
        diagnostic(context).edit().putString(prefix + "_result", result)
                .putLong(prefix + "_end", System.currentTimeMillis()).commit();
        Log.i("MdNativePush", prefix + ": " + result);
        return success;
    }

    /**
     * Zero means the event never happened and is shown as placeholder text instead of the epoch.
     */
    private static String time(long value) {
        return value == 0 ? "ещё не было" : DateFormat.getDateTimeInstance().format(new Date(value));
    }

    /**
     * Builds a readable report from the stored diagnostics and the current system state.
     */
    static String diagnosticText(Context context) {
        SharedPreferences p = diagnostic(context);
        PowerManager power = context.getSystemService(PowerManager.class);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        String backgroundResult = p.getString("background_result", "ещё не было");
        NotificationChannel direct = manager == null ? null : manager.getNotificationChannel("md_messages");
        long backgroundStart = p.getLong("background_start", 0);
        long backgroundEnd = p.getLong("background_end", 0);
        // A start time later than the end time means the last background check began but never
        // recorded an outcome, for example because it was killed. Its stale result is therefore
        // replaced with a note that the check did not finish.
        String backgroundStatus = backgroundStart > backgroundEnd
                ? "начата, завершение не зарегистрировано" : backgroundResult;
        return "Последний запуск фоновой проверки: " + time(backgroundStart)
                + "\nРезультат: " + backgroundStatus
                + "\nЗавершение: " + time(backgroundEnd)
                + "\n\nПоследняя проверка в открытом приложении: " + time(p.getLong("foreground_end", 0))
                + "\nРезультат: " + p.getString("foreground_result", "ещё не было")
                + "\n\nУведомления: " + (allowed(context, manager) ? "разрешены" : "запрещены")
                + "\nКанал личных сообщений: " + (direct == null ? "не создан" :
                    direct.getImportance() == NotificationManager.IMPORTANCE_NONE ? "отключён" :
                    direct.getImportance() < NotificationManager.IMPORTANCE_HIGH ? "пониженный приоритет" : "высокий приоритет")
                + "\nОптимизация батареи: " + (power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()) ? "исключение предоставлено" : "системная оптимизация")
                + "\nОграничение фоновой работы: " + (Build.VERSION.SDK_INT >= 28 && activity != null && activity.isBackgroundRestricted() ? "включено" : "не обнаружено")
                + "\nБыстрая доставка: " + (MdFastPushService.running ? "служба работает" : MdFastPushService.enabled(context) ? "включена, служба не запущена" : "приостановлена до открытия приложения")
                + "\n\nВ открытом приложении: 5 секунд в чатах, 10 секунд в остальных разделах при нормальной связи. При ошибках — пауза до 60 секунд. После сворачивания запрашиваются две проверки: сразу и через минуту; периодически — от 15 минут. Android может задерживать фоновые проверки. По умолчанию запрашивается проверка примерно каждые 20–25 секунд в фоне при доступной сети. Это опрос, не мгновенный системный PUSH.";
    }

    static void kick(Context context) { kick(context, false); }
    /**
     * Urgent calls skip the time gate but still yield to a poll that is already running. After a
     * success the next attempt may come 2 seconds later. After a failure the count grows (0
     * becomes 1, and 4 stays 4) and the pause comes from foregroundDelay(false).
     */
    static void kick(Context context, boolean urgent) {
        Context app = context.getApplicationContext();
        if ((urgent || SystemClock.elapsedRealtime() >= nextForegroundAttempt) && BUSY.compareAndSet(false, true)) EXEC.execute(() -> {
            try {
                boolean ok = poll(app, false);
                foregroundFailures = ok ? 0 : Math.min(4, foregroundFailures + 1);
                nextForegroundAttempt = SystemClock.elapsedRealtime() + (ok ? 2_000 : foregroundDelay(false));
            }
            finally { BUSY.set(false); }
        });
    }
    /**
     * The start time is written before the BUSY check, so a run that finds the flag taken still
     * shows up in diagnostics as started and then ended with a busy result. Returning false lets
     * the caller treat that run as unsuccessful.
     */
    static boolean background(Context context) {
        diagnostic(context).edit().putLong("background_start", System.currentTimeMillis()).commit();
        if (!BUSY.compareAndSet(false, true)) {
            return outcome(context, true, "Другая проверка выполняется; повтор запланирован", false);
        }
        try { return poll(context.getApplicationContext(), true); }
        finally { BUSY.set(false); }
    }

    /**
     * Returns an empty string when the web view has no cookie for the site or none matches the
     * session pattern. Callers treat empty as "no session".
     */
    static String session() {
        String cookie = CookieManager.getInstance().getCookie(HOME);
        if (cookie == null) return "";
        Matcher match = SESSION.matcher(cookie);
        return match.find() ? match.group(1) : "";
    }

    /**
     * True only for a present session that has not been blocked. Any failure while hashing counts
     * as not eligible.
     */
    static boolean sessionEligible() {
        try {
            String token = session();
            return !token.isEmpty() && !fingerprint(token).equals(logoutBlocked);
        } catch (Exception ex) { return false; }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so 32 bytes become 64
     * characters, the length the device-id and session patterns expect.
     */
    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(Character.forDigit((b & 0xff) >>> 4, 16)).append(Character.forDigit(b & 0xf, 16));
        return out.toString();
    }
    /**
     * Hashes the token so blocking and change detection compare digests instead of storing the raw
     * session value.
     */
    static String fingerprint(String token) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Removes only notifications whose tag starts with md-native-, which covers both per-item tags
     * and the DM tags built by dmTag.
     */
    private static void cancelPushNotifications(NotificationManager m) {
        if (m == null) return;
        for (StatusBarNotification notification : m.getActiveNotifications()) {
            if (notification.getTag() != null && notification.getTag().startsWith("md-native-")) {
                m.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    /**
     * The fingerprint is blocked before notifications are cleared, so a poll already in flight
     * fails its session rechecks and cannot repost what was just removed.
     */
    static void logoutStarted(Context context) {
        MdFastPushService.disable(context);
        try { logoutBlocked = fingerprint(session()); }
        catch (Exception ignored) {}
        cancelPushNotifications(context.getSystemService(NotificationManager.class));
    }
    /**
     * On API 33 and above the runtime POST_NOTIFICATIONS permission is also required. Earlier
     * versions depend only on the app-level switch.
     */
    static boolean allowed(Context c, NotificationManager m) {
        return m != null && m.areNotificationsEnabled() &&
               (Build.VERSION.SDK_INT < 33 ||
                c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * POSTs JSON with the session cookie and returns null for 401/403 so callers can tell a
     * rejected session from a transient error. Redirects are not followed, so any 3xx status fails
     * the 200 check and is thrown as an IOException.
     */
    private static JSONObject request(String path, String token, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(HOME + "api/android/push/" + path).openConnection();
        try {
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(8_000); c.setReadTimeout(10_000);
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setUseCaches(false);
            c.setRequestProperty("Cookie", "md_session=" + token);
            c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact body length up front, so the body is streamed without the
            // connection buffering it first.
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) { out.write(data); }
            int status = c.getResponseCode();
            if (status == 401 || status == 403) return null;
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops reading once the body would pass 256,000 bytes, which bounds memory no
                    // matter what the server sends.
                    if (out.size() + read > 256_000) throw new IOException("response too large");
                    out.write(buffer, 0, read);
                }
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { c.disconnect(); }
    }

    /**
     * Returns true for outcomes where retrying would not help (no session, notifications off,
     * session rejected, a session change during the poll) and false for errors worth retrying. A
     * failed commit also returns false, because the next steps depend on the stored state.
     */
    private static boolean poll(Context context, boolean fromBackground) {
        try {
            NotificationManager m = context.getSystemService(NotificationManager.class);
            SharedPreferences p = context.getSharedPreferences("md_native_push", Context.MODE_PRIVATE);
            String token = session(); String fp = fingerprint(token);
            // A new fingerprint means another account or a logged-out state. The old account's
            // notifications are removed, and its posted set and disable flag are dropped, so
            // nothing carries over between sessions.
            if (!fp.equals(p.getString("session_fp", ""))) {
                cancelPushNotifications(m);
                if (!p.edit().putString("session_fp", fp).remove("posted").remove("disabled_sent").commit()) return false;
            }
            if (token.isEmpty() || fp.equals(logoutBlocked)) {
                return outcome(context, fromBackground, "Нет действующей локальной сессии", true);
            }
            String deviceId = p.getString("device", "");
            // A missing or malformed device id is replaced by 32 random bytes in hex. It must be
            // committed before use so the server always sees the same id.
            if (!deviceId.matches("[a-f0-9]{64}")) {
                byte[] raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                deviceId = hex(raw);
                if (!p.edit().putString("device", deviceId).commit()) return false;
            }
            JSONObject identity = new JSONObject().put("device", deviceId).put("version", BuildConfig.VERSION_NAME);
            if (!allowed(context, m)) {
                cancelPushNotifications(m);
                if (!p.getBoolean("disabled_sent", false)) {
                    request("disable", token, identity);
                    p.edit().putBoolean("disabled_sent", true).apply();
                }
                return outcome(context, fromBackground, "Системные уведомления запрещены", true);
            }
            if (p.getBoolean("disabled_sent", false)) p.edit().remove("disabled_sent").apply();
            JSONObject response = request("poll", token, identity);
            // A null reply means the server rejected the session. Blocking its fingerprint keeps
            // both the poller and the fast service from using it again until the session changes.
            if (response == null) {
                cancelPushNotifications(m); logoutBlocked = fp;
                MdFastPushService.disable(context);
                return outcome(context, fromBackground, "Сервер отклонил сессию (401/403)", true);
            }
            // The session may have changed during the network request; never display or
            // acknowledge the old account's notifications after that point.
            if (!token.equals(session()) || fp.equals(logoutBlocked) || !allowed(context, m)) return outcome(context, fromBackground, "Сессия или уведомления изменились во время проверки", true);
            JSONArray items = response.optJSONArray("items");
            if (!response.optBoolean("ok") || items == null) {
                return outcome(context, fromBackground, "Некорректный ответ сервера", false);
            }
            // optInt returns -1 when the field is missing, which clamps to 0, so officialKnown is
            // what tells a real zero from a missing count. Example: a missing field gives official
            // 0 and known false, and show then receives -1.
            int official = Math.max(0, Math.min(999, response.optInt("dm_unread", -1)));
            boolean officialKnown = response.has("dm_unread");
            // A known count of zero means every direct message has been read, so all DM
            // notifications are removed.
            if (officialKnown && official == 0) {
                for (StatusBarNotification notification : m.getActiveNotifications()) {
                    if (notification.getTag() != null && (notification.getTag().equals("md-native-dm") || notification.getTag().startsWith("md-native-dm-"))) m.cancel(notification.getTag(), notification.getId());
                }
            }
            // Only ids still among the first 40 items are kept in the posted set. This keeps the
            // set bounded and lets an id that leaves the queue be shown again if it returns.
            Set<String> old = new HashSet<>(p.getStringSet("posted", new HashSet<>()));
            Set<String> active = new HashSet<>();
            int limit = Math.min(items.length(), 40);
            for (int i = 0; i < limit; i++) {
                JSONObject item = items.optJSONObject(i); if (item != null) active.add(Long.toString(item.optLong("id", 0)));
            }
            old.retainAll(active);
            // Maps each DM conversation tag to the index of its last item among the first 40. A
            // later put overwrites the index, so each conversation shows only one notification per
            // poll.
            LinkedHashMap<String, Integer> dmNewest = new LinkedHashMap<>();
            for (int i = 0; i < limit; i++) { JSONObject item = items.optJSONObject(i); if (item != null && item.optLong("id", 0) > 0 && "dm".equals(item.optString("kind"))) dmNewest.put(dmTag(item), i); }
            for (int dmIndex : dmNewest.values()) {
                JSONObject dmItem = items.getJSONObject(dmIndex);
                String dmId = Long.toString(dmItem.getLong("id"));
                // Checked before each notification because the session can change or notifications
                // can be turned off while this loop runs.
                if (!token.equals(session()) || fp.equals(logoutBlocked) || !allowed(context, m)) return outcome(context, fromBackground, "Сессия или уведомления изменились во время проверки", true);
                if (!old.contains(dmId)) {
                    show(context, m, dmItem, dmId, officialKnown ? official : -1, fp);
                    old.add(dmId);
                    // The posted set is committed after each notification, so a crash midway does
                    // not show the same item again on the next poll.
                    if (!p.edit().putStringSet("posted", new HashSet<>(old)).commit()) return false;
                }
            }
            JSONArray done = new JSONArray(); JSONArray received = new JSONArray();
            // Every positive id in the first 40 items is acknowledged, including ones posted by an
            // earlier poll. DM items that the per-conversation pass left out are marked posted
            // here without being shown.
            for (int i = 0; i < limit; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                long id = item.optLong("id", 0);
                if (id <= 0) continue;
                String sid = Long.toString(id);
                if (!token.equals(session()) || fp.equals(logoutBlocked) || !allowed(context, m)) return outcome(context, fromBackground, "Сессия или уведомления изменились во время проверки", true);
                if (!old.contains(sid)) {
                    if (!"dm".equals(item.optString("kind"))) show(context, m, item, sid, officialKnown ? official : -1, fp); old.add(sid);
                    if (!p.edit().putStringSet("posted", new HashSet<>(old)).commit()) return false;
                }
                done.put(id);
                JSONObject message = item.optJSONObject("message");
                // A message counts as received only when it has a positive id and both body and
                // image_url fields.
                if (message != null && message.optLong("id", 0) > 0 && message.has("body") && message.has("image_url")) received.put(message.optLong("id"));
            }
            // The session is checked again so that items fetched for one account are never
            // acknowledged after it has changed or been blocked.
            if (done.length() > 0 && token.equals(session()) && !fp.equals(logoutBlocked)) {
                response = request("ack", token, new JSONObject().put("device", deviceId).put("ids", done).put("received", received));
                if (response == null) { cancelPushNotifications(m); logoutBlocked = fp; MdFastPushService.disable(context); return outcome(context, fromBackground, "Сессия отклонена при подтверждении", true); }
                if (!response.optBoolean("ok")) {
                    return outcome(context, fromBackground, "Подтверждение доставки не принято; повтор", false);
                }
                // A server count of acknowledged ids below the number sent means part of the queue
                // remains, so the poll reports failure and is retried. When acked is missing,
                // success is assumed.
                if (response.has("acked") && response.optInt("acked", -1) < done.length()) {
                    return outcome(context, fromBackground, "Подтверждена часть очереди; повтор", false);
                }
            }
            // An empty queue means nothing is outstanding, so the posted set is cleared
            // completely.
            if (items.length() == 0) p.edit().remove("posted").apply();
            return outcome(context, fromBackground, "Сервер ответил, получено: " + items.length() + ", обработано: " + done.length(), true);
        } catch (Exception ex) {
            // Only the exception class name is recorded, which keeps messages and response content
            // out of the diagnostics.
            return outcome(context, fromBackground, "Ошибка: " + ex.getClass().getSimpleName(), false);
        }
    }

    /**
     * Accepts only a few known URL shapes and turns everything else, including null, into /home.
     * For example, /#/chats/dm/5 becomes /chats/dm/5 by dropping the first two characters.
     */
    private static String route(String url) {
        if (url == null) return "/home";
        if (url.equals("/services?tab=orders")) return "/services/orders";
        if (url.equals("/services/partner?tab=orders")) return "/services/partner/orders";
        if (url.startsWith("/#/")) return url.substring(2);
        return "/home";
    }

    /**
     * Gives each DM conversation its own tag from the digits after /chats/dm/, the first 10
     * characters of the path: /chats/dm/42 becomes md-native-dm-42. Any other DM path falls back
     * to a single shared md-native-dm tag.
     */
    private static String dmTag(JSONObject item) {
        String path = route(item.optString("url"));
        if (path.matches("/chats/dm/[1-9][0-9]{0,11}")) return "md-native-dm-" + path.substring(10);
        return "md-native-dm";
    }

    private static void show(Context c, NotificationManager m, JSONObject item, String id, int officialUnread, String fp) {
        String kind = item.optString("kind");
        boolean direct = "dm".equals(kind);
        // When the server says nothing is unread, a direct message is not shown at all. An unknown
        // count arrives as -1 and does not suppress it.
        if (direct && officialUnread == 0) return;
        String channel = kind.equals("dm") || kind.equals("friend_request") || kind.equals("friend_accept") || kind.equals("room_reply") ? "md_messages" : kind.startsWith("cs_") ? "md_services" : kind.equals("classifieds") ? "md_ads" : kind.equals("bulletin") || kind.equals("news_reply") ? "md_news" : "md_general";
        NotificationChannel installed = m.getNotificationChannel(channel);
        // A missing or disabled channel would make the post pointless, so the notification is
        // skipped.
        if (installed == null || installed.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        String path = route(item.optString("url")); if (direct && !path.equals("/chats") && !path.matches("/chats/dm/[1-9][0-9]{0,11}")) path = "/chats";
        Uri uri = Uri.parse("beltenia://open" + path);
        Intent i = new Intent(Intent.ACTION_VIEW, uri, c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // If PushRoute.fromIntent rejects the built deep link, it is replaced by a fixed chats or
        // home link so the tap still opens the app.
        if (PushRoute.fromIntent(i) == null) i.setData(Uri.parse(direct ? "beltenia://open/chats" : "beltenia://open/home"));
        // The request code is taken from the item id, so items usually get their own PendingIntent
        // and FLAG_UPDATE_CURRENT does not swap one notification's target for another's.
        PendingIntent open = PendingIntent.getActivity(c, id.hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = item.optString("title", "Мой Джанкой"), body = item.optString("body", "Откройте приложение");
        if (title.length() > 100) title = title.substring(0, 100); if (body.length() > 250) body = body.substring(0, 250);
        // On the lock screen the private content is replaced by a generic public version. DMs
        // alert every time they replace their conversation's notification, while other kinds alert
        // only once.
        Notification.Builder b = new Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_md_notification)
                .setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(new Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_md_notification).setContentTitle("Мой Джанкой").setContentText("Новое уведомление").build())
                .setNumber(1).setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(!direct);
        // Quick reply is offered only for a concrete conversation path, whose id is parsed from
        // the characters after /chats/dm/. If building the action fails, the notification is still
        // posted without it.
        if (direct && path.matches("/chats/dm/[1-9][0-9]{0,11}")) {
            try { b.addAction(MdQuickReply.action(c, Long.parseLong(path.substring(10)), id, fp)); }
            catch (Exception ignored) {}
        }
        // The notification id is always 1, so the tag alone separates notifications: one per DM
        // conversation and one per item for other kinds.
        m.notify(direct ? dmTag(item) : "md-native-" + id, 1, b.build());
    }
}
