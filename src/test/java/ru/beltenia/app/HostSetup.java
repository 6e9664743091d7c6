package ru.beltenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import portal.PortalStub;

/** What Android and the signed-in WebView give the app before a test drives it. */
final class HostSetup {
    static final String HOME = "https://beltenia.ru/";

    private HostSetup() { }

    /**
     * The emptied portal stand-in, an online network, and the manifest's providers created as at
     * process start. WorkManager, FileProvider's folders and a push poll in flight outlive an
     * application in this JVM: a later test waits for the poll and gets its own of the others.
     * Its WorkManager, one per application as on a device, runs workers on the main thread while
     * the test runs its tasks, so no worker's poll is still writing when Robolectric resets.
     */
    static PortalStub up() throws Exception {
        Field busy = MdNativePush.class.getDeclaredField("BUSY");
        busy.setAccessible(true);
        for (int i = 0; i < 200 && ((AtomicBoolean) busy.get(null)).get(); i++) Thread.sleep(50);
        PortalStub stub = PortalStub.start();
        Application app = RuntimeEnvironment.getApplication();
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        if (!WorkManagerImpl.isInitialized() || WorkManagerImpl.getInstance().getApplicationContext() != app) {
            if (WorkManagerImpl.isInitialized()) WorkManagerImpl.getInstance().cancelAllWork().getResult().get(5, TimeUnit.SECONDS);
            Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).build();
            WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, configuration,
                    new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.beltenia.app.androidx-startup");
        CookieManager.getInstance().removeAllCookies(null);
        online(true);
        return stub;
    }

    /** A new portal session for the user, as the portal's login leaves it in the WebView. */
    static String signIn(PortalStub stub, String user) throws Exception {
        String token = MdNativePush.fingerprint(user + UUID.randomUUID());
        stub.sessions.put(token, user);
        CookieManager.getInstance().setCookie(HOME, "md_session=" + token);
        return token;
    }

    static void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The active network with or without validated internet. */
    static void online(boolean on) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** MainActivity started by Android with the given intent (null: from the launcher), resumed. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView web(MainActivity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** The dialog on top, or null when none is showing. */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the dialog's button and runs what it posts. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's tasks until the condition holds, for up to 10 s of real time. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The VIEW intent of a launcher shortcut, as res/xml/md_shortcuts declares it. */
    static Intent shortcut(String id) throws Exception {
        String android = "http://schemas.android.com/apk/res/android", current = null;
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.md_shortcuts);
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (xml.getName().equals("shortcut")) current = xml.getAttributeValue(android, "shortcutId");
            if (xml.getName().equals("intent") && id.equals(current)) {
                return new Intent(xml.getAttributeValue(android, "action"), Uri.parse(xml.getAttributeValue(android, "data")));
            }
        }
        throw new AssertionError("no shortcut " + id);
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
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
