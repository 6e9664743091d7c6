/*
 * Runs a foreground service that repeatedly calls MdNativePush.background on one scheduler thread,
 * with randomized delays and backoff between calls. The static flags running, uiVisible and
 * pausedUntilOpen are shared between callers on any thread and the live service instance.
 * startIfEnabled gates the start, onStartCommand posts the ongoing notice and starts the tick
 * loop, and onDestroy ends the loop. The notice has a stop action that pauses polling until
 * resumeAutomatic clears the pause.
 */
package ru.beltenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/** Foreground service that polls for new messages while the app is in the background. */
public final class MdFastPushService extends Service {
    private static final String CHANNEL = "md_fast_delivery";
    private static final int NOTICE = 10701;
    private static final String STOP = "ru.beltenia.app.STOP_FAST_PUSH";
    // Runtime state only; not persisted across process restarts.
    static volatile boolean running;
    static volatile boolean uiVisible;
    /**
     * Set only by the notification's stop action and cleared by resumeAutomatic. While it is set,
     * enabled() is false, so every start request and every tick stops the service.
     */
    static private volatile boolean pausedUntilOpen;
    /**
     * Created on each successful start and shut down in onDestroy; all ticks run one after another
     * on its single thread.
     */
    private ScheduledExecutorService executor;
    /**
     * Checked by schedule and tick, so work queued before onDestroy exits instead of rescheduling.
     */
    private volatile boolean stopped;
    /**
     * Counts consecutive failed background checks, capped at 4, and drives the backoff delay.
     */
    private int failures;

    static boolean enabled(Context ctx) {
        return !pausedUntilOpen;
    }

    static void resumeAutomatic(Context ctx) {
        pausedUntilOpen = false;
        startIfEnabled(ctx);
    }

    /**
     * This only stops the service and does not set the pause, so a later startIfEnabled can start
     * it again.
     */
    static void disable(Context ctx) {
        ctx.stopService(new Intent(ctx, MdFastPushService.class));
    }

    static void startIfEnabled(Context ctx) {
        // Starts only while the UI is visible and no instance is running, so a live instance never
        // gets a second startForegroundService.
        if (!uiVisible || !enabled(ctx) || running || !MdNativePush.sessionEligible()
                || !MdNativePush.allowed(ctx, ctx.getSystemService(NotificationManager.class))) {
            return;
        }
        // startForegroundService can throw when the system refuses the start; the error is logged
        // and polling does not begin.
        try {
            ctx.startForegroundService(new Intent(ctx, MdFastPushService.class));
        } catch (RuntimeException e) {
            Log.w("MdFastPush", "Service start unavailable", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification action delivers this intent. The pause is set before stopping so that
        // later starts and sticky restarts all see enabled() as false.
        if (intent != null && STOP.equals(intent.getAction())) {
            // Paused until the app is opened again.
            pausedUntilOpen = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        // The gates are checked again because a delayed start or a sticky restart can arrive after
        // conditions changed.
        if (!enabled(this) || !MdNativePush.sessionEligible()
                || !MdNativePush.allowed(this, getSystemService(NotificationManager.class))) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start for a live instance keeps the existing loop instead of creating a
        // second executor.
        if (running) {
            return START_STICKY;
        }
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Быстрая доставка сообщений",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
            // Both pending intents use NOTICE as the request code, but one targets an activity and
            // the other the service, so neither replaces the other.
            PendingIntent open = PendingIntent.getActivity(this, NOTICE,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, NOTICE,
                    new Intent(this, MdFastPushService.class).setAction(STOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Icon small = Icon.createWithResource(this, R.drawable.ic_md_notification);
            Notification notice = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_md_notification)
                    .setContentTitle("Мой Джанкой · быстрая доставка")
                    .setContentText("Проверка новых сообщений в фоне")
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(open)
                    .addAction(new Notification.Action.Builder(small,
                            "До открытия приложения", stop).build())
                    .build();
            // From API 34 startForeground takes a foreground service type; older releases use the
            // untyped call.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTICE, notice,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTICE, notice);
            }
        } catch (RuntimeException e) {
            // Do not start polling without the foreground notification.
            Log.w("MdFastPush", "Foreground unavailable", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        // These flags are set only after startForeground succeeds, so a failed start leaves
        // running false and a later start can try again.
        running = true;
        stopped = false;
        executor = Executors.newSingleThreadScheduledExecutor();
        schedule(1);
        return START_STICKY;
    }

    /**
     * Drops the request once the service is stopped or the executor is shut down; a
     * RejectedExecutionException from a shutdown race is ignored.
     */
    private void schedule(long seconds) {
        if (stopped || executor == null || executor.isShutdown()) {
            return;
        }
        try {
            executor.schedule(this::tick, seconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {}
    }

    private void tick() {
        if (stopped) {
            return;
        }
        // Default delay after a successful check is 20 to 25 seconds.
        long next = 20 + ThreadLocalRandom.current().nextInt(6);
        try {
            if (!enabled(this) || !MdNativePush.sessionEligible()
                    || !MdNativePush.allowed(this,
                    getSystemService(NotificationManager.class))) {
                stopSelf();
                return;
            }
            if (uiVisible) {
                // The app is in the foreground; check again shortly.
                failures = 0;
                next = 5;
            } else {
                ConnectivityManager cm =
                        getSystemService(ConnectivityManager.class);
                NetworkCapabilities caps = cm == null ? null
                        : cm.getNetworkCapabilities(cm.getActiveNetwork());
                // Without an internet-capable network the tick waits 30 seconds and does not count
                // a failure.
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    next = 30;
                } else if (MdNativePush.background(getApplicationContext())) {
                    failures = 0;
                } else {
                    // The delay doubles from 30 seconds: failures 1, 2, 3 and 4 give 30, 60, 120
                    // and 240 seconds, and further failures stay at 240.
                    failures = Math.min(4, failures + 1);
                    next = Math.min(300, 30L << (failures - 1));
                }
            }
        } catch (RuntimeException e) {
            Log.w("MdFastPush", "Background check failed", e);
            // Any unexpected exception waits a flat 60 seconds and leaves the failure count
            // unchanged.
            next = 60;
        }
        // Every path except the stopSelf branch reaches this call, which keeps the loop going
        // until onDestroy.
        schedule(next);
    }

    @Override
    public void onDestroy() {
        // stopped is set before shutdownNow, so a tick that is already running sees it and does
        // not reschedule; shutdownNow also interrupts that tick's thread.
        stopped = true;
        running = false;
        if (executor != null) {
            executor.shutdownNow();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
