/*
 * Registers the app's notification channels at every process start, before any activity, service
 * or receiver is created. Later posts under these IDs therefore always find their channel. The
 * channel for the foreground polling service is not created here; that service creates its own.
 */
package ru.beltenia.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Creates the portal notification channels at process start. */
public final class MdApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Without the system service the method returns without creating any channel.
        if (manager == null) {
            return;
        }
        // Creating a channel again on later launches is allowed. For an ID that already exists,
        // the system keeps the user's chosen importance and settings.
        channel(manager, "md_general", "Уведомления портала", NotificationManager.IMPORTANCE_DEFAULT);
        channel(manager, "md_messages", "Личные сообщения", NotificationManager.IMPORTANCE_HIGH);
        channel(manager, "md_news", "Новости и важные события", NotificationManager.IMPORTANCE_DEFAULT);
        channel(manager, "md_services", "Услуги города", NotificationManager.IMPORTANCE_DEFAULT);
        channel(manager, "md_ads", "Объявления", NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static void channel(NotificationManager manager, String id, String name, int importance) {
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        // Hide notification contents on the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(ch);
    }
}
