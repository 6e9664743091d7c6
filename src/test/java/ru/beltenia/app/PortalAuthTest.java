/*
 * Drives the external sign-in as the page starts it: the link click, the prompt, the outside
 * address, the callback intent, the redeem POST and the done or failed page. PostingWebView
 * records postUrl in static fields, since Robolectric's WebView shadow does not record it. Each
 * test starts from a fresh activity launched from the launcher.
 */
package ru.beltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalAuthTest.PostingWebView.class)
public class PortalAuthTest {
    /** The WebView's POST, which Robolectric's WebView does not record. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String url;
        static String body;

        @Implementation
        protected void postUrl(String target, byte[] data) {
            url = target;
            body = new String(data, StandardCharsets.UTF_8);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void portalPageOpen() throws Exception {
        HostSetup.up();
        // The recorded address is static and outlives a test, so it is nulled here for the checks
        // that nothing was posted.
        PostingWebView.url = null;
        controller = HostSetup.launch(null);
        activity = controller.get();
    }

    /**
     * true means the app handled the link itself instead of letting the WebView load it.
     */
    private boolean click(String link) {
        return HostSetup.client(activity).shouldOverrideUrlLoading(HostSetup.web(activity), HostSetup.request(link, "GET", true));
    }

    private static Intent callback(String request) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("beltenia://auth/callback?request_id=" + request));
    }

    @Test
    public void aSignInShowsTheCodeOpensTheServiceAndRedeemsOnItsCallback() {
        assertTrue(click(HostSetup.HOME + "android/auth/vk?consent=1&pd_consent=1"));
        AlertDialog prompt = HostSetup.dialog();
        HostSetup.press(prompt, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the outside sign-in; its data is the start address carrying
        // the new request id.
        Uri outside = shadowOf(activity).getNextStartedActivity().getData();
        String request = outside.getQueryParameter("request_id");
        assertEquals(HostSetup.HOME + "android/auth/start", outside.buildUpon().clearQuery().build().toString());
        assertEquals("vk 1", outside.getQueryParameter("provider") + " " + outside.getQueryParameter("consent"));
        // The device code shown in the prompt is the first 8 hex characters of that request id.
        assertTrue(HostSetup.message(prompt).startsWith("Код устройства: " + request.substring(0, 8) + "\n"));

        // Pause, callback, resume mirrors the return from the browser. The secret is 32 random
        // bytes, hence 64 hex characters in the posted body.
        controller.pause().newIntent(callback(request)).resume();
        assertEquals(HostSetup.HOME + "android/auth/redeem", PostingWebView.url);
        assertTrue(PostingWebView.body.matches("request_id=" + request + "&secret=[0-9a-f]{64}"));
        HostSetup.client(activity).onPageFinished(HostSetup.web(activity), HostSetup.HOME + "android/auth/done");
        assertEquals(HostSetup.HOME + "#/profile", HostSetup.loaded(activity));
        assertFalse(new PortalAuth(activity).active());
    }

    @Test
    public void anotherRequestsCallbackRedeemsNothingAFailedPageSaysSoAndCancelForgetsTheSignIn() {
        assertTrue(click(HostSetup.HOME + "android/auth/yandex"));
        HostSetup.press(HostSetup.dialog(), DialogInterface.BUTTON_POSITIVE);
        String request = shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("request_id");
        // A well-formed callback for a request id other than the pending one must not post
        // anything.
        controller.newIntent(callback("0123456789abcdef0123456789abcdef"));
        assertNull(PostingWebView.url);
        controller.newIntent(callback(request));
        // The failed page only shows a toast. The sign-in stays pending, since the next resume
        // asks about it and cancelling there is what clears it.
        HostSetup.client(activity).onPageFinished(HostSetup.web(activity), HostSetup.HOME + "android/auth/failed");
        assertEquals("Вход не подтверждён. Можно повторить попытку.", ShadowToast.getTextOfLatestToast());

        controller.pause().resume();
        AlertDialog again = HostSetup.dialog();
        assertEquals("Если вы уже подтвердили вход", HostSetup.message(again).substring(0, 28));
        HostSetup.press(again, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new PortalAuth(activity).active());

        // Cancelling the prompt of a new sign-in also leaves nothing pending.
        assertTrue(click(HostSetup.HOME + "android/auth/max"));
        HostSetup.press(HostSetup.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new PortalAuth(activity).active());
    }

    @Test
    public void anAccountLinkRequestOnlyShowsANotice() {
        // A link request only shows a notice and stores no sign-in state.
        assertTrue(click(HostSetup.HOME + "android/auth/vk?intent=link"));
        assertTrue(HostSetup.message(HostSetup.dialog()).startsWith("В тестовой Android-версии привязка"));
        assertFalse(new PortalAuth(activity).active());
        // provider() does not treat the done page as a sign-in link.
        assertNull(PortalAuth.provider(Uri.parse(HostSetup.HOME + "android/auth/done")));
    }
}
