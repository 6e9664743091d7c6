/*
 * Keeps one pending external sign-in (VK ID, Yandex ID or MAX) between leaving the app for the
 * browser and the callback intent that brings it back. begin() makes a random request id and a
 * secret that never leaves the app but in redeemBody(), and stores both in private preferences, so
 * they survive the activity being recreated. The portal ties the outside sign-in to the request
 * id; the redeem POST proves it with the secret.
 */
package ru.beltenia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** Pending sign-in state and the links that start and finish it. */
final class PortalAuth {
    private static final String HOME = "https://beltenia.ru/";
    private final SharedPreferences prefs;

    PortalAuth(Activity activity) {
        prefs = activity.getSharedPreferences("md_portal_auth", Context.MODE_PRIVATE);
    }

    /**
     * The provider named by a native sign-in link such as /android/auth/vk, or null for any other
     * path, the done and failed pages included.
     */
    static String provider(Uri url) {
        String path = url == null ? null : url.getPath();
        if (path == null || !path.matches("/android/auth/(vk|yandex|max)")) return null;
        return path.substring("/android/auth/".length());
    }

    /** The VIEW intent by which the outside sign-in returns: beltenia://auth/callback?request_id=… */
    static boolean isCallback(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && "beltenia".equals(data.getScheme()) && "auth".equals(data.getHost())
                && "/callback".equals(data.getPath());
    }

    /** True only for the callback of the pending sign-in. */
    boolean accepts(Intent intent) {
        return active() && isCallback(intent)
                && prefs.getString("request", "").equals(intent.getData().getQueryParameter("request_id"));
    }

    /**
     * Starts a pending sign-in and returns the portal address of the outside sign-in. Throws when
     * the state cannot be stored, since the callback could not be matched then.
     */
    Uri begin(String provider, boolean consent) {
        String request = random(16), secret = random(32);
        if (!prefs.edit().putString("request", request).putString("secret", secret).commit()) {
            throw new IllegalStateException("sign-in state not stored");
        }
        return Uri.parse(HOME + "android/auth/start").buildUpon()
                .appendQueryParameter("request_id", request)
                .appendQueryParameter("provider", provider)
                .appendQueryParameter("consent", consent ? "1" : "0").build();
    }

    boolean active() {
        return !prefs.getString("request", "").isEmpty();
    }

    void clear() {
        prefs.edit().remove("request").remove("secret").commit();
    }

    /** The form body of the redeem POST: the request id and its secret. */
    byte[] redeemBody() {
        return ("request_id=" + URLEncoder.encode(prefs.getString("request", ""), StandardCharsets.UTF_8)
                + "&secret=" + URLEncoder.encode(prefs.getString("secret", ""), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Lowercase hex of the given count of random bytes. */
    private static String random(int bytes) {
        byte[] raw = new byte[bytes];
        new SecureRandom().nextBytes(raw);
        return MdNativePush.hex(raw);
    }
}
