/*
 * Answers a direct-message notification from the shade and posts the reply to the server. action()
 * builds the reply button, whose broadcast carries the peer id and a session fingerprint.
 * onReceive() checks that input, then on a background thread compares the fingerprint and
 * eligibility from MdNativePush before sending, and checks again just before writing the body. On
 * success the matching notification is cancelled, and on every path a toast reports the outcome.
 */
package ru.beltenia.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Direct Reply из уведомления: перед POST заново читается живая сессия.
 */
public final class MdQuickReply extends BroadcastReceiver {
    private static final String ACTION = "ru.beltenia.app.QUICK_REPLY";
    private static final String TEXT = "md_reply";

    /**
     * Each dialog gets its own PendingIntent, because the data URI holds dm and tag and the
     * request code is tag's hash. FLAG_UPDATE_CURRENT swaps in new extras for an intent with the
     * same identity, and FLAG_ONE_SHOT lets it fire only once.
     */
    static Notification.Action action(Context context, long dm, String tag, String fingerprint) {
        Intent intent = new Intent(context, MdQuickReply.class)
                // Уникальные action/data различают PendingIntent разных диалогов.
                .setAction(ACTION).setData(Uri.parse("mdreply://dialog/" + dm + "/" + tag))
                .putExtra("peer", dm)
                .putExtra("session_fp", fingerprint);
        // From API 31 the intent must be mutable so the system can add the RemoteInput text to it.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent pending = PendingIntent.getBroadcast(
                context, tag.hashCode(), intent, flags);
        RemoteInput input = new RemoteInput.Builder(TEXT).setLabel("Сообщение").build();
        Notification.Action.Builder action = new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_md_notification),
                "Ответить", pending).addRemoteInput(input);
        if (Build.VERSION.SDK_INT >= 28) {
            action.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY);
        }
        // Ответ из шторки требует разблокированного устройства.
        if (Build.VERSION.SDK_INT >= 31) action.setAuthenticationRequired(true);
        return action.build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!ACTION.equals(intent.getAction())) return;
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // Checked here as well because setAuthenticationRequired exists only from API 31.
        if (keyguard != null && keyguard.isDeviceLocked()) {
            Toast.makeText(context, "Разблокируйте телефон для ответа", Toast.LENGTH_SHORT).show();
            return;
        }
        long peer = intent.getLongExtra("peer", 0);
        String expectedFp = intent.getStringExtra("session_fp");
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence raw = input == null ? null : input.getCharSequence(TEXT);
        // Peer must be positive and below 10^12, so the default 0 from a missing extra is
        // rejected; missing text or fingerprint also ends silently, with no toast.
        if (peer <= 0 || peer >= 1000000000000L || raw == null || expectedFp == null) return;
        String text = raw.toString().trim();
        // Length is counted after trimming: 700 chars are accepted and 701 are dropped without a
        // toast.
        if (text.isEmpty() || text.length() > 700) return;

        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns, until pending.finish() in the
        // finally block, which runs on every path.
        PendingResult pending = goAsync();
        new Thread(() -> {
            boolean sent = false;
            HttpsURLConnection c = null;
            try {
                String session = MdNativePush.session();
                // Меняли пользователя или разлогинились: заранее открытый диалог
                // больше не авторизует действие.
                if (MdNativePush.sessionEligible()
                        && expectedFp.equals(MdNativePush.fingerprint(session))) {
                    c = (HttpsURLConnection) new URL(
                            "https://beltenia.ru/api/messages").openConnection();
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(3500);
                    c.setReadTimeout(4000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Cookie", "md_session=" + session);
                    c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] body = new JSONObject().put("dm", peer).put("body", text)
                            .toString().getBytes(StandardCharsets.UTF_8);
                    // The fixed length is taken from the UTF-8 bytes, not the char count; Cyrillic
                    // takes two bytes per char, so 700 chars can be about 1400 bytes.
                    c.setFixedLengthStreamingMode(body.length);
                    // Если приложение успело выйти или сменить сессию до открытия
                    // output stream, на провод не уходит ни одного байта.
                    if (!session.equals(MdNativePush.session()) || !MdNativePush.sessionEligible()) return;
                    try (OutputStream out = c.getOutputStream()) { out.write(body); }
                    // Only HTTP 200 counts as sent; other codes and exceptions leave sent false.
                    sent = c.getResponseCode() == 200;
                    c.disconnect();
                    // Уведомление убираем только после успешной отправки и если
                    // сессия не сменилась.
                    if (sent && session.equals(MdNativePush.session())) {
                        NotificationManager nm = app.getSystemService(NotificationManager.class);
                        if (nm != null) nm.cancel("md-native-dm-" + peer, 1);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
                // Copied into an effectively final local so the lambda can capture it.
                boolean ok = sent;
                // Toasts are posted to the main thread. An early return before the write also
                // lands here and reports the reply as not confirmed.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app,
                        ok ? "Ответ отправлен" : "Ответ не подтверждён. Проверьте переписку.",
                        Toast.LENGTH_LONG).show());
                pending.finish();
            }
        }, "md-quick-reply").start();
    }
}
