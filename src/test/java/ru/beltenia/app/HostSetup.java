package ru.beltenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.startup.InitializationProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import portal.PortalStub;

/** What Android and the signed-in WebView give the app before a test drives it. */
final class HostSetup {
    static final String SESSION = "5e55105e55105e55105e55105e55105e55105e55105e55105e55105e55105e55";

    private HostSetup() { }

    /** The emptied portal stand-in, with the manifest's providers created as at process start. */
    static PortalStub up() throws Exception {
        PortalStub stub = PortalStub.start();
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.beltenia.app.androidx-startup");
        online(true);
        return stub;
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

    /** The md_session cookie that the portal's login leaves in the WebView. */
    static void signIn(PortalStub stub, String token, String user) {
        stub.sessions.put(token, user);
        CookieManager.getInstance().setCookie("https://beltenia.ru/", "md_session=" + token);
    }

    static void allowNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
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
}
