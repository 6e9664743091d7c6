/*
 * Runs one launch of the app under Robolectric and prints the resulting state instead of asserting
 * it. The portal stub is seeded, a session cookie and the notification permission are set, and
 * MainActivity starts from the launcher. The prints wait until the shade holds a notification and
 * the stub's queue for that user is empty.
 */
package ru.beltenia.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;

/**
 * The app's start (README): plays Android's part, starts MainActivity from the manifest against the
 * portal stand-in seeded from stubs/seed.json, and prints what the screen and the shade hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        PortalStub stub = HostSetup.up();
        stub.seed("stubs/seed.json");
        HostSetup.signIn(stub, "anna");
        HostSetup.allowNotifications();
        MainActivity activity = HostSetup.launch(null).get();
        NotificationManager shade = activity.getSystemService(NotificationManager.class);
        // The result of await is ignored, so after about 10 s the prints run anyway, possibly with
        // an empty shade.
        HostSetup.await(() -> shade.getActiveNotifications().length > 0 && stub.queue("anna").isEmpty());

        System.out.println("Page: " + HostSetup.loaded(activity));
        // find returns the view even when it is hidden, so "gone" means the overlay is no longer
        // in the window's view tree at all.
        System.out.println("Loading overlay: " + (HostSetup.find(activity.getWindow().getDecorView(), MdStartup.class) != null ? "up" : "gone"));
        AlertDialog dialog = HostSetup.dialog();
        if (dialog != null) System.out.println("Dialog: " + HostSetup.message(dialog));
        for (NotificationChannel channel : shade.getNotificationChannels()) {
            System.out.println("Channel " + channel.getId() + ": " + channel.getName());
        }
        for (StatusBarNotification posted : shade.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("Notification " + posted.getTag() + " [" + n.getChannelId() + "]: "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
