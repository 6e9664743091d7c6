/*
 * Robolectric tests of native push, which turns the portal's per-user notification queue into
 * Android notifications and acknowledges it. Each test seeds queue items through the portal stub,
 * then drives delivery by one of three paths: the run after leaving WorkManager, a direct
 * background run, or polling by the open app. The tests read the result from the notification
 * shade, from the diagnostic text and from what is left in the stub's queue. They also cover a
 * rejected session, notifications that are switched off, and the polling interval policy.
 */
package ru.beltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager shade = app.getSystemService(NotificationManager.class);

    /**
     * Builds a queue item whose body is the title plus "!". The stub's notify adds the id, which
     * later shows up in the notification tag.
     */
    static JSONObject item(String kind, String title, String url) throws Exception {
        return new JSONObject().put("kind", kind).put("title", title).put("body", title + "!").put("url", url);
    }

    /** Tag to channel and title of every posted notification. */
    private Map<String, String> posted() {
        // A TreeMap sorts by tag, so toString has a fixed order: "md-native-1" < "md-native-2" <
        // "md-native-dm-7" < "md-native-dm-9".
        Map<String, String> out = new TreeMap<>();
        for (StatusBarNotification n : shade.getActiveNotifications()) {
            // Each value is the channel id and the title joined by one space.
            out.put(n.getTag(), n.getNotification().getChannelId() + " " + n.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        return out;
    }

    @Test
    public void afterLeavingWorkManagerPostsTheQueueInItsChannelsAndAcksIt() throws Exception {
        PortalStub stub = HostSetup.up();
        HostSetup.signIn(stub, "anna");
        HostSetup.allowNotifications();
        // The stub numbers items in queue order, so the bulletin and the order become tags
        // md-native-1 and md-native-2, while DMs are tagged by peer.
        stub.notify("anna", item("bulletin", "Мост открыт", "/#/news/5"));
        stub.notify("anna", item("cs_order", "Заказ принят", "/services?tab=orders"));
        stub.notify("anna", item("dm", "Иван", "/#/chats/dm/7"));
        // This second DM to peer 7 shares the tag md-native-dm-7 and replaces the first one. Five
        // items therefore give four notifications, yet the diagnostic still counts five received
        // and five handled.
        stub.notify("anna", item("dm", "Иван снова", "/#/chats/dm/7"));
        stub.notify("anna", item("dm", "Ольга", "/#/chats/dm/9"));

        MdNativePush.afterLeaving(app);
        // Delivery runs asynchronously, so the test polls the diagnostic until the server's answer
        // is recorded.
        assertTrue(HostSetup.await(() -> MdNativePush.diagnosticText(app).contains("Сервер ответил, получено: 5, обработано: 5")));
        assertTrue(stub.queue("anna").isEmpty());
        assertEquals("{md-native-1=md_news Мост открыт, md-native-2=md_services Заказ принят, "
                + "md-native-dm-7=md_messages Иван снова, md-native-dm-9=md_messages Ольга}", posted().toString());
        // Only DM notifications carry a reply action; every other notification has no actions at
        // all.
        for (StatusBarNotification n : shade.getActiveNotifications()) {
            assertEquals(n.getTag().startsWith("md-native-dm-") ? "Ответить" : null,
                    n.getNotification().actions == null ? null : n.getNotification().actions[0].title.toString());
        }
    }

    @Test
    public void theOpenAppPollsAndATapOpensTheItemsPage() throws Exception {
        PortalStub stub = HostSetup.up();
        HostSetup.signIn(stub, "anna");
        HostSetup.allowNotifications();
        stub.notify("anna", item("bulletin", "Мост открыт", "/#/news/5"));
        ActivityController<MainActivity> controller = HostSetup.launch(null);
        // No background call is made here; the launched activity's own polling has to drain the
        // queue and post the single notification.
        assertTrue(HostSetup.await(() -> stub.queue("anna").isEmpty() && shade.getActiveNotifications().length == 1));

        // The saved intent behind the notification's content intent is handed to the running
        // activity, as a tap would do. The item url "/#/news/5" must end up as HOME + "#/news/5".
        Intent tap = shadowOf(shade.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertEquals(HostSetup.HOME + "#/news/5", HostSetup.loaded(controller.get()));
    }

    @Test
    public void aRejectedSessionStaysBlockedUntilTheSessionChanges() throws Exception {
        PortalStub stub = HostSetup.up();
        HostSetup.allowNotifications();
        String token = HostSetup.signIn(stub, "anna");
        // Dropping the token makes the stub answer 401 to every push POST.
        stub.sessions.remove(token);
        stub.notify("anna", item("bulletin", "Мост открыт", "/#/news/5"));
        // The background run still returns true when the server refuses the session.
        assertTrue(MdNativePush.background(app));
        assertTrue(MdNativePush.diagnosticText(app).contains("Сервер отклонил сессию (401/403)"));

        // Restoring the very same token does not unblock delivery: the item stays queued and
        // nothing is posted. The block lasts until the session itself changes.
        stub.sessions.put(token, "anna");
        assertTrue(MdNativePush.background(app));
        assertEquals(1, stub.queue("anna").size());
        assertEquals(0, shade.getActiveNotifications().length);

        // A fresh sign-in gives a new session, which lifts the block, so the queue is acked and
        // shown.
        HostSetup.signIn(stub, "anna");
        assertTrue(MdNativePush.background(app));
        assertEquals(0, stub.queue("anna").size());
        assertEquals(1, shade.getActiveNotifications().length);
    }

    @Test
    public void withNotificationsOffDisableIsSentOnceAndNothingIsPosted() throws Exception {
        // Notifications are never allowed in this test.
        PortalStub stub = HostSetup.up();
        HostSetup.signIn(stub, "anna");
        stub.notify("anna", item("bulletin", "Мост открыт", "/#/news/5"));
        assertTrue(MdNativePush.background(app));
        // Two runs but only one disable entry, so the app reports the off state once and not on
        // every run. The queue is left unacknowledged.
        assertTrue(MdNativePush.background(app));
        assertEquals(1, stub.disabled.size());
        assertEquals(1, stub.queue("anna").size());
        assertEquals(0, shade.getActiveNotifications().length);
        assertTrue(MdNativePush.diagnosticText(app).contains("Уведомления: запрещены"));
    }

    @Test
    public void theOpenAppPollsEvery5sInChats10sElsewhereAndBacksOffTo60s() {
        // The base interval is 5 s in chats and 10 s elsewhere, doubled per step and capped at 60
        // s. For example, (true, 3) gives 5 000·2³ = 40 000, (false, 3) would give 80 000 and is
        // capped, and (true, 4) is capped the same way.
        assertEquals(Arrays.asList(5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L),
                Arrays.asList(PushPolicy.interval(true, 0), PushPolicy.interval(false, 0), PushPolicy.interval(false, 1),
                        PushPolicy.interval(true, 3), PushPolicy.interval(false, 3), PushPolicy.interval(true, 4)));
    }
}
