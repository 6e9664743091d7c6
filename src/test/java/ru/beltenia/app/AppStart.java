package ru.beltenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        HostSetup.signIn(stub, HostSetup.SESSION, "anna");
        HostSetup.allowNotifications();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager shade = activity.getSystemService(NotificationManager.class);
        HostSetup.await(() -> shade.getActiveNotifications().length > 0 && stub.queue("anna").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Loading overlay: " + (find(activity.getWindow().getDecorView(), MdStartup.class) != null ? "up" : "gone"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        for (NotificationChannel channel : shade.getNotificationChannels()) {
            System.out.println("Channel " + channel.getId() + ": " + channel.getName());
        }
        for (StatusBarNotification posted : shade.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("Notification " + posted.getTag() + " [" + n.getChannelId() + "]: "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
