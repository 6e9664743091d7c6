/*
 * Robolectric test of the cold start. It checks that five notification channels exist after setup,
 * that the first launch loads HOME under the MdStartup overlay, and that the overlay is still
 * there 9.9 s after creation but gone 500 ms later. It also checks that a page recorded in visited
 * history becomes the page loaded by the next launch.
 */
package ru.beltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartLoadsHomeUnderTheOverlayAndALaterStartTheRememberedPage() throws Exception {
        HostSetup.up();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(5, manager.getNotificationChannels().size());

        long created = SystemClock.uptimeMillis();
        ActivityController<MainActivity> first = HostSetup.launch(null);
        MainActivity activity = first.get();
        assertEquals(HostSetup.HOME, HostSetup.loaded(activity));
        // Making the window visible runs the overlay's animation frames, which moves the clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 9_900 - SystemClock.uptimeMillis()));
        assertNotNull(HostSetup.find(activity.getWindow().getDecorView(), MdStartup.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(HostSetup.find(activity.getWindow().getDecorView(), MdStartup.class));

        // Recording this url through the client is enough for it to be remembered once the
        // activity is destroyed.
        HostSetup.client(activity).doUpdateVisitedHistory(HostSetup.web(activity), HostSetup.HOME + "#/news", false);
        first.pause().stop().destroy();
        assertEquals(HostSetup.HOME + "#/news", HostSetup.loaded(HostSetup.launch(null).get()));
    }
}
