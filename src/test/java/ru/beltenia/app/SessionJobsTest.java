/*
 * Robolectric tests of jobs tied to the signed-in session. They cover quick replies sent from DM
 * notifications, the fast-delivery service that keeps polling while the app is in the background,
 * and the logout request that stops push. Most tests start from two posted DM notifications,
 * tagged md-native-dm-7 and md-native-dm-9.
 */
package ru.beltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.WebResourceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager shade = app.getSystemService(NotificationManager.class);

    /**
     * Signs in, allows notifications, queues DMs from peers 7 and 9, and posts both in one
     * background run.
     */
    private PortalStub signedInWithDms() throws Exception {
        PortalStub stub = HostSetup.up();
        HostSetup.signIn(stub, "anna");
        HostSetup.allowNotifications();
        stub.notify("anna", PushTest.item("dm", "Иван", "/#/chats/dm/7"));
        stub.notify("anna", PushTest.item("dm", "Ольга", "/#/chats/dm/9"));
        assertTrue(MdNativePush.background(app));
        return stub;
    }

    /** Fires the reply action of the peer's DM notification with the typed text, as the system does. */
    private void reply(int peer, String text) throws Exception {
        // The peer's DM notification must already be posted; its first action is the reply.
        Notification.Action action = null;
        for (StatusBarNotification n : shade.getActiveNotifications()) {
            if (n.getTag().equals("md-native-dm-" + peer)) action = n.getNotification().actions[0];
        }
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // Puts the text under the remote input's result key and attaches the results with
        // RemoteInput.addResultsToIntent. The action then receives the same extras as a reply
        // typed by the user.
        results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        // The typed intent is the fill-in intent for the action's PendingIntent.
        action.actionIntent.send(app, 0, typed);
    }

    @Test
    public void aQuickReplyPostsToTheConversationAndClearsItsNotification() throws Exception {
        PortalStub stub = signedInWithDms();
        // Surrounding spaces are trimmed before sending: the stored body is the text without them.
        reply(7, "  Привет, Иван  ");
        assertTrue(HostSetup.await(() -> "Ответ отправлен".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, stub.messages.size());
        assertEquals("anna 7 Привет, Иван", stub.messages.get(0).getString("from") + " "
                + stub.messages.get(0).getLong("dm") + " " + stub.messages.get(0).getString("body"));
        // Only peer 9's notification is left, so the one that was answered has been cleared.
        assertEquals("md-native-dm-9", shade.getActiveNotifications()[0].getTag());
    }

    @Test
    public void aBlankReplyOrOneForAnotherSessionSendsNothing() throws Exception {
        PortalStub stub = signedInWithDms();
        // Whitespace alone counts as blank. After a short wait no toast has appeared and nothing
        // has been sent.
        reply(7, "   ");
        Thread.sleep(300);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Signing in as another user changes the session. A reply from the notification posted
        // under the old session is then refused with the unconfirmed toast, and the stub receives
        // no message.
        HostSetup.signIn(stub, "boris");
        reply(9, "Привет");
        assertTrue(HostSetup.await(() -> "Ответ не подтверждён. Проверьте переписку.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, stub.messages.size());
    }

    @Test
    public void fastDeliveryPollsInTheBackgroundUntilItsStopActionPausesIt() throws Exception {
        PortalStub stub = HostSetup.up();
        HostSetup.signIn(stub, "anna");
        HostSetup.allowNotifications();
        ActivityController<MainActivity> activity = HostSetup.launch(null);
        // Launching with notifications allowed starts MdFastPushService.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MdFastPushService.class.getName(), start.getComponent().getClassName());

        activity.pause();
        shadowOf(app).clearStartedServices();
        // The service is rebuilt with the same start intent after the activity has paused, as
        // happens in the background.
        ServiceController<MdFastPushService> service = Robolectric.buildService(MdFastPushService.class, start).create().startCommand(0, 1);
        // Its foreground notice uses id 10701 on the md_fast_delivery channel.
        Notification notice = shadowOf(shade).getNotification(10701);
        assertEquals("md_fast_delivery", notice.getChannelId());
        stub.notify("anna", PushTest.item("bulletin", "Мост открыт", "/#/news/5"));
        // Two notifications are active: the service notice and the polled bulletin.
        assertTrue(HostSetup.await(() -> stub.queue("anna").isEmpty() && shade.getActiveNotifications().length == 2));

        // The notice's first action is stop; its intent, delivered as a start command, makes the
        // service stop itself.
        Intent stop = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        MdFastPushService.uiVisible = true;
        // With the UI marked visible, startIfEnabled still starts nothing, because the stop action
        // paused fast delivery.
        MdFastPushService.startIfEnabled(app);
        assertNull(shadowOf(app).getNextStartedService());
        activity.resume();
        // Resuming the activity starts the service again.
        assertEquals(start.getComponent(), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void theLogoutPostStopsPushAndClearsItsNotifications() throws Exception {
        signedInWithDms();
        ActivityController<MainActivity> activity = HostSetup.launch(null);
        WebResourceRequest logout = HostSetup.request(HostSetup.HOME + "api/logout", "POST", false);
        // The interceptor returns null, so the logout POST itself still reaches the page's normal
        // loading. On the way it stops the service, ends session eligibility and clears every
        // notification.
        assertNull(HostSetup.client(activity.get()).shouldInterceptRequest(HostSetup.web(activity.get()), logout));
        assertEquals(MdFastPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(MdNativePush.sessionEligible());
        assertEquals(0, shade.getActiveNotifications().length);
    }
}
