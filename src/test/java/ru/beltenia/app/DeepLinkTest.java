/*
 * Checks the routes taken from incoming intents and the session read from cookies. A start intent
 * and later shortcut intents each load their page, PushRoute.fromIntent accepts only fixed shapes,
 * and MdNativePush.session takes only the portal's md_session cookie.
 */
package ru.beltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void linksAndShortcutsOpenTheirPagesAtStartAndAsNewIntents() throws Exception {
        HostSetup.up();
        ActivityController<MainActivity> controller = HostSetup.launch(view("beltenia://open/news/42"));
        assertEquals(HostSetup.HOME + "#/news/42", HostSetup.loaded(controller.get()));
        // newIntent reaches the running activity, which loads the shortcut's page: a plain path
        // for services and a hash route for news.
        controller.newIntent(HostSetup.shortcut("services"));
        assertEquals(HostSetup.HOME + "services", HostSetup.loaded(controller.get()));
        controller.newIntent(HostSetup.shortcut("news"));
        assertEquals(HostSetup.HOME + "#/news", HostSetup.loaded(controller.get()));
    }

    @Test
    public void routesAcceptOnlyThePortalsShapes() {
        assertEquals(HostSetup.HOME + "#/news/42", PushRoute.fromIntent(view("https://beltenia.ru/news/42")));
        assertEquals(HostSetup.HOME + "services?tab=orders", PushRoute.fromIntent(view("beltenia://open/services/orders")));
        // Each of these gets null: an id with a leading zero, a query, another host, an explicit
        // port and another scheme.
        assertNull(PushRoute.fromIntent(view("beltenia://open/news/042")));
        assertNull(PushRoute.fromIntent(view("beltenia://open/news/42?x=1")));
        assertNull(PushRoute.fromIntent(view("https://other.ru/news/42")));
        assertNull(PushRoute.fromIntent(view("https://beltenia.ru:8443/news/42")));
        assertNull(PushRoute.fromIntent(view("otherapp://open/news/42")));
    }

    @Test
    public void theSessionIsThePortalsMdSessionCookie() throws Exception {
        PortalStub stub = HostSetup.up();
        // A cookie of the same name on another host must not count as a session.
        CookieManager.getInstance().setCookie("https://other.ru/", "md_session=" + "b".repeat(64));
        assertEquals("", MdNativePush.session());
        String token = HostSetup.signIn(stub, "anna");
        // With a second portal cookie present, the result must still be the token alone and not
        // the whole cookie string.
        CookieManager.getInstance().setCookie(HostSetup.HOME, "theme=dark");
        assertEquals(token, MdNativePush.session());
    }
}
