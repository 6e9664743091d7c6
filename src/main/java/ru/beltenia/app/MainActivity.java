/*
 * Hosts the portal in one full-screen WebView inside a pull-to-refresh layout, with a progress
 * bar, an error screen and an optional startup overlay stacked in the same frame. Navigation is
 * filtered so that only https pages on the portal host at the default port load in-app. A few
 * portal paths become native actions such as sharing, feedback, notification diagnostics and
 * sign-in, and all other links go to other apps. A main-thread Handler runs repeating reconnect
 * and push-polling tasks, which onResume starts and onPause removes. External sign-in runs in two
 * steps: begin with a device-code dialog, then redeem with a POST when the callback intent
 * returns; the redeeming flag holds back history saving, retries and other UI until the done or
 * failed page finishes.
 */
package ru.beltenia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public final class MainActivity extends Activity {
    /**
     * Every in-app path is built by appending to this value, so it must keep its trailing slash.
     * load() also falls back to it for any value that fails trusted().
     */
    private static final String HOME = "https://beltenia.ru/";
    private static final int BG = 0xffF8FAFD;
    private static final int BLUE = 0xff2159B5;
    private static final int NAVY = 0xff122344;
    /**
     * PICK is matched in onActivityResult and GEO in onRequestPermissionsResult. The notification
     * request uses the literal 103, so all three codes must stay distinct.
     */
    private static final int PICK = 101;
    private static final int GEO = 102;

    private FrameLayout content;
    private SwipeRefreshLayout swipe;
    private WebView web;
    private ProgressBar progress;
    private ScrollView error;
    private TextView errorText;
    /**
     * Holds the one pending upload callback from the page. It is always answered through
     * finishPick, with null on cancel, and a newer chooser answers the older one first.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Content URI of the temp photo file handed to a camera app. It is meaningful only while
     * chooser is pending, and finishPick clears it.
     */
    private Uri cameraUri;
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Last page that started loading, with sign-in paths replaced by HOME. The Retry button, the
     * reconnect task and pull-to-refresh on sign-in pages reload from here.
     */
    private String retryUrl = HOME;
    /**
     * failed is true while the error screen is showing, and it stops progress callbacks from
     * hiding that screen. redeeming is true from the redeem POST until the done or failed page
     * arrives or an error aborts it.
     */
    private boolean failed;
    private boolean redeeming;
    private boolean foreground;
    /**
     * Set only when a main-frame portal GET failed for connectivity reasons. The reconnect task
     * reloads retryUrl automatically only while this is set.
     */
    private boolean networkFailed;
    private boolean networkWatching;
    /**
     * Last online reading seen by reconnect, so a forced push kick happens only on an
     * offline-to-online change. onResume resets it to false, so the first run after resume kicks
     * if the device is online.
     */
    private boolean pushWasOnline;
    /**
     * Set when the settings shortcut arrives. openRequestedMenu clears it only once the menu can
     * actually be shown.
     */
    private boolean menuRequested;
    /**
     * elapsedRealtime value before which reconnect will not reload. onReceivedError sets it to now
     * when offline and to now plus 30 s when online.
     */
    private long nextReconnectAt;
    private PortalAuth auth;
    private MdPublicNews publicNews;
    private MdUpdater updater;
    private AlertDialog authPrompt;
    private AlertDialog appMenu;
    private MdStartup startup;

    /**
     * Every deferred task runs on the main thread, so it can touch views and these fields without
     * locks. Cancelling works because each removeCallbacks passes the same Runnable instance that
     * was posted.
     */
    private final Handler pushHandler = new Handler(Looper.getMainLooper());

    /**
     * Both network events only forward to networkChanged, which moves the work onto pushHandler's
     * main-thread queue before reading any activity state.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            networkChanged();
        }

        @Override
        public void onLost(Network network) {
            networkChanged();
        }
    };

    /**
     * Removes the startup overlay after 10 s even if no portal page has finished by then.
     */
    private final Runnable startupTimeout = () -> dismissStartup();

    /**
     * Shows the notification prompt only when the activity is visible, no overlay is up, no
     * settings menu is pending or showing, and the activity is not finishing. If any of these
     * fails, nothing happens until schedulePushPrompt is called again.
     */
    private final Runnable pushPromptTask = () -> {
        if (foreground && startup == null && !menuRequested &&
                (appMenu == null || !appMenu.isShowing()) && !isFinishing() && !isDestroyed()) {
            askPushPermissionOnce();
        }
    };

    // Reloads the last page once the network is back after a connection failure.
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop. onResume posts it again.
            if (!foreground || web == null) return;
            boolean online = online();
            // Forcing a push kick only on a change from offline to online avoids a forced kick on
            // every 5 or 15 s pass while the device stays online.
            if (online && !pushWasOnline) {
                MdNativePush.kick(MainActivity.this, true);
            }
            pushWasOnline = online;
            // An automatic reload is skipped during sign-in, while an upload chooser is open, and
            // before the backoff time. This keeps a reload from replacing the redeem page or
            // dropping a pending file callback.
            if (networkFailed && failed && !redeeming && !auth.active() && chooser == null &&
                    online && SystemClock.elapsedRealtime() >= nextReconnectAt) {
                // The flag is cleared first, so a reload that fails again has to be classed as a
                // network failure anew before another retry.
                networkFailed = false;
                if (publicNews != null) publicNews.refresh();
                load(retryUrl);
            }
            // Repeats every 15 s when the default-network callback is registered and nothing is
            // waiting to reload, because callbacks then wake it early. Otherwise it polls every 5
            // s. For example, after an offline failure it checks every 5 s until the network
            // returns.
            pushHandler.postDelayed(this,
                    networkWatching && !networkFailed ? 15_000L : 5_000L);
        }
    };

    /**
     * Repeats only while in the foreground, keeps the fast push service started if enabled, and
     * kicks push polling when online. The next delay comes from MdNativePush.foregroundDelay,
     * which is told whether the current page is the chats route.
     */
    private final Runnable pushTick = new Runnable() {
        @Override
        public void run() {
            if (!foreground) return;
            MdFastPushService.startIfEnabled(MainActivity.this);
            if (online()) MdNativePush.kick(MainActivity.this);
            String url = web == null ? null : web.getUrl();
            // True only for portal URLs that begin with the chats hash route, for example HOME
            // followed by "#/chats/12". Any non-portal page counts as false.
            boolean chats = url != null && trusted(url) && url.startsWith(HOME + "#/chats");
            pushHandler.postDelayed(this, MdNativePush.foregroundDelay(chats));
        }
    };

    /**
     * Moves to the main thread, then replaces any pending reconnect with an immediate run. A
     * network change is therefore checked at once rather than after up to 15 s.
     */
    private void networkChanged() {
        pushHandler.post(() -> {
            if (foreground && networkWatching) {
                pushHandler.removeCallbacks(reconnect);
                pushHandler.post(reconnect);
            }
        });
    }

    /**
     * Registers at most once. networkWatching becomes true only when registration succeeds, so
     * after a failure reconnect keeps its 5 s polling interval.
     */
    private void watchNetwork() {
        if (!networkWatching) {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            if (manager == null) return;
            try {
                manager.registerDefaultNetworkCallback(networkCallback);
                networkWatching = true;
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * The flag is cleared before unregistering, so a missing manager or an exception here still
     * lets the next onResume register again.
     */
    private void unwatchNetwork() {
        if (networkWatching) {
            networkWatching = false;
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            if (manager == null) return;
            try {
                manager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Can be called many times. The field is cleared before any work, so later calls return early,
     * and the pending timeout is removed each time.
     */
    private void dismissStartup() {
        pushHandler.removeCallbacks(startupTimeout);
        MdStartup view = startup;
        if (view == null) return;
        startup = null;
        view.pauseMotion();
        // Fades out over 180 ms only when animators are enabled and the activity is visible.
        // Otherwise the view is removed at once.
        if (!ValueAnimator.areAnimatorsEnabled() || !foreground) {
            content.removeView(view);
        } else {
            view.animate().alpha(0f).setDuration(180).withEndAction(() ->
                    content.removeView(view)).start();
        }
        // With the overlay gone, the notification prompt is scheduled for 1.2 s later.
        schedulePushPrompt();
    }

    /**
     * Removing the pending task first means repeated calls leave one prompt, which runs 1200 ms
     * after the last call.
     */
    private void schedulePushPrompt() {
        pushHandler.removeCallbacks(pushPromptTask);
        pushHandler.postDelayed(pushPromptTask, 1200);
    }

    /**
     * Returns true when the active network reports the internet capability. It returns false with
     * no manager, no active network or no capabilities.
     */
    private boolean online() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        NetworkCapabilities net = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return net != null && net.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * True for HOME itself or for exactly one of the five public hash routes. Any extra path,
     * query or other host fails. Only these pages allow pull-to-refresh.
     */
    private boolean publicList(String value) {
        return trusted(value) && value != null && (HOME.equals(value) ||
                value.matches("https://beltenia\\.ru/#/(home|news|ads|reviews|events)"));
    }

    /**
     * Deletes camera temp files older than seven days (7 × 24 × 60 × 60 × 1000 = 604,800,000 ms).
     * Only files with the md-photo- prefix that chooseFile creates are touched, and a lastModified
     * of 0 is skipped.
     */
    private void cleanCameraCache() {
        File[] files = new File(getCacheDir(), "camera").listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L;
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith("md-photo-") &&
                    file.lastModified() > 0 && file.lastModified() < cutoff) file.delete();
        }
    }

    /**
     * Sends the text through the system share chooser with a fixed chooser title.
     */
    private void shareLink(String value) {
        startActivity(Intent.createChooser(new Intent(
                Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, value), "Поделиться через…"));
    }

    /**
     * Reads the night bit from the current configuration. Colors chosen in onCreate follow it
     * because a configuration change recreates the activity.
     */
    private boolean night() {
        return (getResources().getConfiguration().uiMode & Configuration
                .UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Stores only the five public list routes, so a later start never reopens a private or sign-in
     * page. Any other URL leaves the earlier stored value unchanged.
     */
    private void remember(String value) {
        if (value != null && value.matches("https://beltenia\\.ru/#/(home|news|ads|" +
                "reviews|events)")) {
            getPreferences(MODE_PRIVATE).edit().putString("last_public", value).apply();
        }
    }

    /**
     * Checks the stored value against the same pattern again, so an unexpected preference value
     * falls back to HOME.
     */
    private String remembered() {
        String value = getPreferences(MODE_PRIVATE).getString("last_public", HOME);
        if (value.matches("https://beltenia\\.ru/#/(home|news|ads|reviews|events)")) {
            return value;
        }
        return HOME;
    }

    /**
     * Returns true for the two paths it handles, which stops the WebView from loading them. For
     * share, kind=app shares the download page. For news or ads, the id must be 1 to 12 digits
     * with no leading zero: kind=news&id=42 shares HOME + "news/42", while id=042 shares nothing
     * but is still consumed.
     */
    private boolean nativeAction(Uri url) {
        String path = url.getPath();
        if ("/android/share".equals(path)) {
            String kind = url.getQueryParameter("kind");
            String id = url.getQueryParameter("id");
            if ("app".equals(kind)) shareLink(HOME + "android/download");
            else if (("news".equals(kind) || "ads".equals(kind)) && id != null &&
                    id.matches("[1-9][0-9]{0,11}")) {
                shareLink(HOME + kind + "/" + id);
            }
            return true;
        }
        if ("/android/feedback".equals(path)) {
            new AlertDialog.Builder(this)
                    .setTitle("Оценить приложение")
                    .setMessage("Расскажите о работе приложения редакции портала через раздел " +
                            "помощи в профиле. Публикация в RuStore пока не выполнена.")
                    .setPositiveButton("Открыть профиль", (d, w) ->
                            load(HOME + "#/profile"))
                    .setNegativeButton("Закрыть", null)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Requires the https scheme, the exact portal host compared without case, no user-info, and no
     * port or port 443. A subdomain, an http link, or port 8443 each fails.
     */
    private static boolean trusted(Uri url) {
        return url != null && "https".equalsIgnoreCase(url.getScheme()) &&
                "beltenia.ru".equalsIgnoreCase(url.getHost()) && url.getUserInfo() == null &&
                (url.getPort() == -1 || url.getPort() == 443);
    }

    private boolean trusted(String value) {
        return value != null && trusted(Uri.parse(value));
    }

    /**
     * Rounds the scaled value. For example, 3 dp at density 2.75 gives 8.25, which rounds to 8 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * The auth, news and updater helpers are created first because later callbacks read them. All
     * views, including progress and the error screen, are built before the first load so the
     * WebView callbacks always find them, and the choice of what to load comes last.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        auth = new PortalAuth(this);
        publicNews = new MdPublicNews(this);
        // The updater is told it may act only when no sign-in is running or pending, no upload
        // chooser is open and the startup overlay is gone.
        updater = new MdUpdater(this,
                () -> !redeeming && !auth.active() && chooser == null && startup == null);
        // Draws behind the system bars. The insets listener below then pads content by hand, and
        // the status bar strip colors the top area.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        // Status bar icons stay light because the strip behind them is NAVY. Navigation bar icons
        // are dark only in day mode, against the light background.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(!night());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(night() ? 0xff152033 : BG);
        content = new FrameLayout(this);
        content.setBackgroundColor(night() ? 0xff152033 : BG);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View statusBar = new View(this);
        statusBar.setBackgroundColor(NAVY);
        root.addView(statusBar, new FrameLayout.LayoutParams(MATCH_PARENT, 0, Gravity.TOP));
        // Pads content by the system bars and cutout. The bottom uses the larger of the navigation
        // bar and keyboard insets, so 48 px of bar with a 900 px keyboard gives 900 px. The
        // strip's height tracks the top inset and is set only when it changes.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            content.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, keyboard.bottom));
            FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) statusBar.getLayoutParams();
            if (size.height != bars.top) {
                size.height = bars.top;
                statusBar.setLayoutParams(size);
            }
            return insets;
        });
        setContentView(root);
        // Requests insets so the listener also runs for the first layout, not only on later
        // changes.
        ViewCompat.requestApplyInsets(root);
        cleanCameraCache();

        web = new WebView(this);
        web.setBackgroundColor(night() ? 0xff152033 : BG);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages cannot read file URLs or let file pages reach other origins, and mixed http
        // content is never loaded on the https portal.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(true);
        settings.setSafeBrowsingEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends fixed app markers to the default agent string so the server can tell requests
        // from this build apart from a browser's.
        settings.setUserAgentString(settings.getUserAgentString() +
                " BelteNiaAndroid/" + BuildConfig.VERSION_NAME + " MDNativeExtras/1 MDVersionCode/" +
                BuildConfig.VERSION_CODE);
        if (Build.VERSION.SDK_INT >= 33) {
            settings.setAlgorithmicDarkeningAllowed(true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // Session cookies are kept for the portal, third-party cookies are refused, and remote
        // debugging stays off.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);

        swipe = new SwipeRefreshLayout(this);
        swipe.setColorSchemeColors(BLUE);
        swipe.addView(web, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Returning true here blocks the pull gesture. It is blocked on every non-public page, and
        // on public pages while the page can still scroll up.
        swipe.setOnChildScrollUpCallback((parent, child) -> !publicList(web.getUrl()) ||
                web.canScrollVertically(-1));
        // Refreshing is refused during sign-in or away from public list pages. Sign-in pages
        // reload retryUrl instead of themselves, and other pages reload in place; the spinner is
        // cleared in onPageFinished or showError.
        swipe.setOnRefreshListener(() -> {
            if (redeeming || !publicList(web.getUrl())) {
                swipe.setRefreshing(false);
            } else if (!trusted(web.getUrl()) ||
                    web.getUrl().startsWith(HOME + "android/auth/")) {
                load(retryUrl);
            } else {
                web.reload();
            }
        });
        content.addView(swipe, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // A thin 3 dp bar at the top. onProgressChanged hides it at 100, and showError hides it on
        // failure.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(BLUE));
        content.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP));
        // The error screen is added after the swipe layout and the progress bar, so when visible
        // it covers both.
        makeError();
        // The overlay appears only on a fresh start with no sign-in pending and no sign-in
        // callback intent. It is added last so it sits on top, with a 10 s timeout as a fallback.
        if (state == null && !auth.active() && !PortalAuth.isCallback(getIntent())) {
            startup = new MdStartup(this);
            content.addView(startup, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            pushHandler.postDelayed(startupTimeout, 10_000L);
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load a request itself. Subframe navigations are
                // never filtered here.
                if (!request.isForMainFrame()) return false;
                // Checks run in order: native actions, the notification settings path, a sign-in
                // provider URL, then any other path under /android/auth/, which is swallowed. The
                // done and failed pages are let through so onPageFinished can see them.
                if (trusted(request.getUrl())) {
                    if (nativeAction(request.getUrl())) return true;
                    if ("/android/notifications/settings".equals(request.getUrl().getPath())) {
                        showPushDiagnostics();
                        return true;
                    }
                    String provider = PortalAuth.provider(request.getUrl());
                    if (provider != null) {
                        startPortalAuth(provider, request.getUrl());
                        return true;
                    }
                    if (request.getUrl().getEncodedPath() != null &&
                            request.getUrl().getEncodedPath().startsWith("/android/auth/") &&
                            !request.getUrl().toString()
                                    .equals(HOME + "android/auth/done") &&
                            !request.getUrl().toString()
                                    .equals(HOME + "android/auth/failed")) return true;
                    return false;
                }
                // Leaving the portal during a redeem ends sign-in with an error instead of opening
                // another app.
                if (redeeming) {
                    redeeming = false;
                    showError("Не удалось завершить безопасный вход.");
                    return true;
                }
                // Every other off-portal link is offered to openExternal and never loads in-app,
                // even when its scheme is refused there.
                openExternal(request.getUrl());
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                             WebResourceRequest request) {
                // Only watches for a logout POST to tell push code. Returning null lets the
                // WebView send the request as usual.
                if (trusted(request.getUrl()) && "/api/logout".equals(request.getUrl().getPath()) &&
                        "POST".equals(request.getMethod())) {
                    MdNativePush.logoutStarted(MainActivity.this);
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String value, Bitmap icon) {
                // A second guard for loads that did not pass through shouldOverrideUrlLoading,
                // such as redirects. The load is stopped before any page state is updated.
                if (!trusted(value)) {
                    view.stopLoading();
                    if (redeeming) {
                        redeeming = false;
                        showError("Не удалось завершить безопасный вход.");
                    } else {
                        openExternal(Uri.parse(value));
                    }
                    return;
                }
                // A sign-in path is stored as HOME so that Retry never repeats a redeem step.
                retryUrl = value.startsWith(HOME + "android/auth/")
                        ? HOME : value;
                // A new page start clears the error state so the progress bar and page become
                // visible again.
                failed = false;
                networkFailed = false;
                error.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String value, boolean reload) {
                // History is remembered only outside sign-in, so a redeem page never becomes the
                // start page.
                if (!redeeming && !auth.active()) {
                    remember(value);
                }
            }

            @Override
            public void onPageFinished(WebView view, String value) {
                // This callback also runs after failed loads, so the error screen is hidden only
                // when no failure was recorded for this page.
                swipe.setRefreshing(false);
                progress.setVisibility(View.GONE);
                if (trusted(value)) dismissStartup();
                if (!failed) error.setVisibility(View.GONE);
                // Writes cookies out now so a new portal session survives the process being
                // killed.
                CookieManager.getInstance().flush();
                // The done page finishes sign-in: clear the pending state, start push with a
                // forced kick, then open the profile. The failed page ends redeeming with a toast
                // and leaves the page as it is.
                if (redeeming && (HOME + "android/auth/done").equals(value) && !failed) {
                    redeeming = false;
                    auth.clear();
                    MdFastPushService.startIfEnabled(MainActivity.this);
                    MdNativePush.kick(MainActivity.this, true);
                    load(HOME + "#/profile");
                } else if (redeeming && (HOME + "android/auth/failed").equals(value)) {
                    redeeming = false;
                    Toast.makeText(MainActivity.this,
                            "Вход не подтверждён. Можно повторить попытку.",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError problem) {
                // Errors in images, scripts and frames are ignored, and only the main page can
                // show the error screen.
                if (!request.isForMainFrame()) return;
                boolean offline = !online();
                int code = problem.getErrorCode();
                // Auto-retry is armed only for portal GETs outside sign-in that failed while
                // offline or with a connect, DNS, timeout or I/O code. Other errors show the
                // screen but wait for Retry.
                networkFailed = !redeeming && !auth.active() &&
                        trusted(request.getUrl()) && "GET".equals(request.getMethod()) &&
                        (offline || code == WebViewClient.ERROR_CONNECT ||
                                code == WebViewClient.ERROR_HOST_LOOKUP ||
                                code == WebViewClient.ERROR_TIMEOUT ||
                                code == WebViewClient.ERROR_IO);
                // Offline failures retry as soon as the network returns, while failures with the
                // network up wait 30 s. For example, a timeout at 100 s elapsed allows a reload
                // from 130 s on.
                nextReconnectAt = SystemClock.elapsedRealtime() +
                        (offline ? 0L : 30_000L);
                // Any main-page error aborts a running redeem. The message names a portal failure
                // when online, and an automatic or manual reopen when offline.
                redeeming = false;
                showError(!offline ? "Не удалось загрузить портал. Повторите попытку." :
                        networkFailed ? "Нет подключения к интернету. " +
                        "Портал откроется после восстановления связи." :
                        "Нет подключения к интернету. Повторите попытку после " +
                        "восстановления связи.");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                // Shows the error screen for main-page 5xx responses, and for any 4xx or 5xx
                // during a redeem. Outside sign-in, a 404 stays as the portal's own page.
                if (request.isForMainFrame() && (response.getStatusCode() >= 500 ||
                        (redeeming && response.getStatusCode() >= 400))) {
                    networkFailed = false;
                    redeeming = false;
                    showError("Портал временно недоступен. Попробуйте ещё раз.");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is always cancelled, so a page never continues past a certificate
                // error. The screen is shown only for the current page, retryUrl or a redeem, and
                // subresource failures stay silent.
                handler.cancel();
                if (!redeeming && !Objects.equals(error.getUrl(), retryUrl) &&
                        !Objects.equals(error.getUrl(), view.getUrl())) return;
                networkFailed = false;
                redeeming = false;
                showError("Безопасное соединение не установлено. Проверьте дату и время устройства "
                        + "и повторите попытку.");
            }

            // Pending upload and location callbacks are answered first. The dead view is then
            // detached and destroyed, web is set to null so other paths skip it, and the activity
            // is recreated; returning true keeps the app process alive.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail info) {
                finishPick(null);
                clearGeo(false);
                swipe.removeView(view);
                web = null;
                view.destroy();
                recreate();
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                // Progress updates are ignored while the error screen is shown, so a late update
                // cannot bring the bar back over it.
                if (!failed) {
                    progress.setProgress(value);
                    progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                return chooseFile(callback, params);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                requestGeo(origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                clearGeo(false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Page requests for camera, microphone or other media are always denied.
                request.deny();
            }
        });

        // Only https downloads are handed to other apps. Anything else shows a toast and is not
        // opened.
        web.setDownloadListener((url, agent, disposition, mime, size) -> {
            if (url != null && "https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                openExternal(Uri.parse(url));
            } else {
                Toast.makeText(MainActivity.this,
                        "Этот файл нельзя открыть вне портала", Toast.LENGTH_SHORT).show();
            }
        });

        // Startup routing: an accepted sign-in callback redeems; a fresh start with a push route
        // loads that route. Otherwise saved state is restored unless sign-in is pending, and when
        // nothing was restored it loads HOME if sign-in is pending or the remembered public page
        // otherwise.
        String push = PushRoute.fromIntent(getIntent());
        if (PortalAuth.isCallback(getIntent()) && auth.accepts(getIntent())) {
            redeemAuth();
        } else if (state == null && push != null && !auth.active()) {
            load(push);
        } else if (state == null || auth.active() || web.restoreState(state) == null) {
            load(auth.active() ? HOME : remembered());
        }
        // With an overlay up, dismissStartup schedules the prompt instead.
        if (startup == null) schedulePushPrompt();
        if (isUpdateShortcut(getIntent())) updater.requestCheck();
        // The menu is only flagged here. onResume calls openRequestedMenu once foreground is true.
        if (state == null && isSettingsShortcut(getIntent())) menuRequested = true;
    }

    @Override
    protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        setIntent(value);
        if (isUpdateShortcut(value)) {
            updater.requestCheck();
            return;
        }
        if (isSettingsShortcut(value)) {
            menuRequested = true;
            openRequestedMenu();
            return;
        }
        if (PortalAuth.isCallback(value)) {
            if (auth.accepts(value)) redeemAuth();
            return;
        }
        String push = PushRoute.fromIntent(value);
        if (push != null && web != null && !redeeming && !auth.active()) load(push);
    }

    private static boolean isSettingsShortcut(Intent value) {
        return value != null && Intent.ACTION_VIEW.equals(value.getAction()) &&
                "beltenia://open/settings".equals(value.getDataString());
    }
        /**
         * Consumes the request only when the menu can really be shown. Otherwise the flag stays
         * set for the next onResume. The overlay is dismissed first so the menu is not shown
         * behind it.
         */
        private void openRequestedMenu() {
        if (menuRequested && foreground && !isFinishing() && !isDestroyed() && !redeeming &&
                !auth.active() && chooser == null) {
            menuRequested = false;
            dismissStartup();
            showAppMenu();
        }
    }

        /**
         * Shows at most one menu at a time and none during sign-in or an open upload chooser. The
         * handler's indexes must match the order of items, so which 2 starts an update check and
         * which 5 asks to clear the cache.
         */
        private void showAppMenu() {
        if (isFinishing() || isDestroyed() || redeeming || auth.active() || chooser != null ||
                (appMenu != null && appMenu.isShowing())) return;
        String[] items = {"Новости без интернета", "Уведомления и разрешения",
                "Проверить обновление", "Поделиться приложением", "О приложении",
                "Очистить кеш страниц"};
        appMenu = new AlertDialog.Builder(this)
                .setTitle("Мой Джанкой · Настройки")
                .setItems(items, (dialog, which) -> {
            if (which == 0) publicNews.show();
            else if (which == 1) showPushDiagnostics();
            else if (which == 2) updater.requestCheck();
            else if (which == 3) shareLink(HOME + "android/download");
            else if (which == 4) new AlertDialog.Builder(this)
                    .setTitle("О приложении")
                    .setMessage("Мой Джанкой " + BuildConfig.VERSION_NAME + " (" +
                            BuildConfig.VERSION_CODE + ")\nГород и весь район\n\nИнтернет: " +
                            (online() ? "подключён" : "нет подтверждённого подключения"))
                    .setPositiveButton("Закрыть", null).show();
            else if (which == 5) new AlertDialog.Builder(this)
                    .setTitle("Очистить кеш страниц?")
                    .setMessage("Временные файлы WebView будут удалены. Аккаунт, настройки и " +
                            "сохранённые новости останутся. Следующая загрузка потребует интернета.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Очистить", (d, w) -> {
                        if (web != null) {
                            // clearCache(true) also drops cached files on disk. Cookies and the
                            // page's stored data are not touched.
                            web.clearCache(true);
                        }
                        Toast.makeText(this, "Кеш очищен", Toast.LENGTH_SHORT).show();
                    }).show();
        }).setNegativeButton("Закрыть", null).create();
        appMenu.show();
    }

    private static boolean isUpdateShortcut(Intent value) {
        return value != null && Intent.ACTION_VIEW.equals(value.getAction()) &&
                "beltenia://open/update".equals(value.getDataString());
    }

    /**
     * Starts only from a portal page with no redeem running. A link request shows a notice and
     * stops. Consent is true only when both consent parameters are exactly "1". Any provider other
     * than the first two is labelled with the third name.
     */
    private void startPortalAuth(String requestedProvider, Uri authUrl) {
        if (redeeming || !trusted(web.getUrl())) return;
        if ("link".equals(authUrl.getQueryParameter("intent"))) {
            new AlertDialog.Builder(this)
                    .setTitle("Привязка аккаунта")
                    .setMessage("В тестовой Android-версии привязка требует отдельного " +
                            "серверного подтверждения. Пока выполните привязку на обычном " +
                            "сайте в своём профиле.")
                    .setPositiveButton("Понятно", null).show();
            return;
        }
        boolean consent = "1".equals(authUrl.getQueryParameter("consent")) &&
                "1".equals(authUrl.getQueryParameter("pd_consent"));
        String name = requestedProvider.equals("vk") ? "VK ID" :
                requestedProvider.equals("yandex") ? "Яндекс ID" : "MAX";
        Uri signInUrl;
        try {
            // begin can fail, and then sign-in simply does not start. On success it returns the
            // URI to open externally.
            signInUrl = auth.begin(requestedProvider, consent);
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось подготовить вход", Toast.LENGTH_LONG).show();
            return;
        }
        // The first 8 characters of request_id are shown as the device code for the user to
        // compare during confirmation.
        String code = signInUrl.getQueryParameter("request_id").substring(0, 8);
        new AlertDialog.Builder(this)
                .setTitle("Вход через " + name)
                .setMessage("Код устройства: " + code + "\nСверьте этот код при подтверждении " +
                        "входа. Затем вернитесь в Мой Джанкой. Пароль остаётся у сервиса входа.")
                .setNegativeButton("Отмена", (d, w) -> auth.clear())
                .setOnCancelListener(d -> auth.clear())
                .setPositiveButton("Продолжить", (d, w) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                signInUrl));
                    } catch (Exception e) {
                        auth.clear();
                        Toast.makeText(this, "Не удалось начать вход", Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    /**
     * Guards against a second redeem and needs a pending sign-in. The resume prompt is closed and
     * the error screen hidden before the POST. onPageFinished or the error callbacks then end
     * redeeming.
     */
    private void redeemAuth() {
        if (web == null || redeeming || !auth.active()) return;
        if (authPrompt != null) authPrompt.dismiss();
        redeeming = true;
        failed = false;
        error.setVisibility(View.GONE);
        web.postUrl(HOME + "android/auth/redeem", auth.redeemBody());
    }

    /**
     * Shown on resume while sign-in is pending. "Later" leaves the state untouched, so the prompt
     * returns on the next resume, and only one prompt shows at a time.
     */
    private void resumeAuthPrompt() {
        if (redeeming || !auth.active() || isFinishing() || isDestroyed() ||
                (authPrompt != null && authPrompt.isShowing())) return;
        authPrompt = new AlertDialog.Builder(this)
                .setTitle("Завершить вход")
                .setMessage("Если вы уже подтвердили вход в браузере или MAX, нажмите " +
                        "«Завершить». Если ещё нет — вернитесь туда и подтвердите.")
                .setPositiveButton("Завершить", (d, w) -> redeemAuth())
                .setNeutralButton("Позже", null)
                .setNegativeButton("Отменить вход", (d, w) -> auth.clear())
                .create();
        authPrompt.show();
    }

    /**
     * Shows push diagnostic text from MdNativePush, with a button that opens the system
     * notification settings for this package.
     */
    private void showPushDiagnostics() {
        new AlertDialog.Builder(this)
                .setTitle("Уведомления Android")
                .setMessage(MdNativePush.diagnosticText(this))
                .setPositiveButton("Разрешения", (d, w) -> {
                    Intent intent = new Intent(
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE,
                                    getPackageName());
                    startActivity(intent);
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Asks only on Android 13 and later when the permission is missing. The "asked" flag is saved
     * before the dialog appears, so dismissing it still counts and the prompt is never offered
     * again. The result arrives with request code 103.
     */
    private void askPushPermissionOnce() {
        if (redeeming || auth.active() || Build.VERSION.SDK_INT < 33 ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences state = getSharedPreferences("md_push_ui", MODE_PRIVATE);
        if (state.getBoolean("asked", false)) return;
        state.edit().putBoolean("asked", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("Уведомления Мой Джанкой")
                .setMessage("Разрешить уведомления о событиях города и новых сообщениях? " +
                        "Для быстрой доставки в фоне приложение показывает служебное уведомление. " +
                        "Настройки можно изменить в системе Android.")
                .setPositiveButton("Разрешить",
                        (dialog, which) -> requestPermissions(
                                new String[] {Manifest.permission.POST_NOTIFICATIONS}, 103))
                .setNegativeButton("Не сейчас", null)
                .show();
    }

/**
 * Built once in onCreate. The clickable root stops touches from reaching the WebView below, and
 * the ScrollView keeps the buttons reachable on short screens. Retry reads retryUrl at click time,
 * not at build time.
 */
private void makeError() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(24), dp(24), dp(24), dp(24));
        layout.setBackgroundColor(night() ? 0xff152033 : BG);
        layout.setClickable(true);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.md_icon);
        layout.addView(icon, new LinearLayout.LayoutParams(dp(80), dp(80)));
        TextView title = new TextView(this);
        title.setText("Мой Джанкой");
        title.setTextColor(night() ? 0xffe6edf9 : NAVY);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        layout.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        errorText = new TextView(this);
        errorText.setTextSize(16);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, dp(12), 0, dp(12));
        layout.addView(errorText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button retry = new Button(this);
        retry.setText("Повторить");
        retry.setOnClickListener(v -> load(retryUrl));
        layout.addView(retry);
        Button home = new Button(this);
        home.setText("На главную");
        home.setOnClickListener(v -> load(HOME));
        layout.addView(home);
        Button savedNews = new Button(this);
        savedNews.setText("Сохранённые новости");
        savedNews.setOnClickListener(v -> publicNews.show());
        layout.addView(savedNews);
        Button settings = new Button(this);
        settings.setText("Настройки приложения");
        settings.setOnClickListener(v -> showAppMenu());
        layout.addView(settings);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        error = scroll;
        content.addView(error, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        error.setVisibility(View.GONE);
    }

    /**
     * Setting failed makes onProgressChanged and onPageFinished leave the screen showing.
     * Dismissing the overlay keeps it from covering the message.
     */
    private void showError(String message) {
        dismissStartup();
        failed = true;
        progress.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        errorText.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the error state before loading. Any value that fails trusted() is swapped for HOME,
     * so an http link or another host opens the home page.
     */
    private void load(String value) {
        failed = false;
        networkFailed = false;
        error.setVisibility(View.GONE);
        web.loadUrl(trusted(value) ? value : HOME);
    }

    /**
     * Opens only the six listed schemes, compared in lower case. Other schemes return without any
     * message, and a missing handler app shows a toast.
     */
    private void openExternal(Uri url) {
        if (url == null || url.getScheme() == null) return;
        String scheme = url.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http") && !scheme.equals("tel") &&
                !scheme.equals("mailto") && !scheme.equals("geo") && !scheme.equals("sms")) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (Exception ignored) {
            Toast.makeText(this, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always returns true, which means this code owns the callback and must answer it. Save mode
     * and requests from non-portal pages are cancelled at once with null.
     */
    private boolean chooseFile(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams p) {
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        cameraUri = null;
        if (!trusted(web.getUrl()) || p.getMode() == WebChromeClient.FileChooserParams.MODE_SAVE) {
            finishPick(null);
            return true;
        }
        String[] accept = p.getAcceptTypes();
        ArrayList<String> mimes = new ArrayList<>();
        if (accept != null) {
            for (String value : accept) {
                if (value != null && value.contains("/")) mimes.add(value.trim());
            }
        }
        boolean multiple = p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        Intent picker = new Intent(
                Intent.ACTION_OPEN_DOCUMENT);
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        picker.setType(mimes.size() == 1 ? mimes.get(0) : "*/*");
        if (mimes.size() > 1) {
            picker.putExtra(Intent.EXTRA_MIME_TYPES,
                    mimes.toArray(new String[0]));
        }
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        Intent chooserIntent = Intent.createChooser(picker,
                "Выберите файл");
        boolean imageRequest = mimes.isEmpty() || mimes.stream().anyMatch(value ->
                value.startsWith("image/") || value.equals("*/*"));
        if (imageRequest) {
            try {
                File camera = new File(getCacheDir(), "camera");
                // The photo goes to a temp file under the cache camera folder. The grant flags and
                // ClipData pass write access to that URI on to the camera app. If no camera app
                // resolves, cameraUri is reset so an empty result is not read as a photo.
                if (!camera.exists() && !camera.mkdirs()) throw new IOException();
                File photo = File.createTempFile("md-photo-", ".jpg", camera);
                cameraUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".camera", photo);
                Intent capture = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                capture.setClipData(ClipData.newRawUri("photo", cameraUri));
                if (capture.resolveActivity(getPackageManager()) != null) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[] {capture});
                } else cameraUri = null;
            } catch (Exception ignored) {
                cameraUri = null;
            }
        }
        // If no chooser can start, the page gets null at once instead of a callback left waiting.
        try {
            startActivityForResult(chooserIntent, PICK);
        } catch (Exception ignored) {
            finishPick(null);
        }
        return true;
    }

    /**
     * Accepts only content URIs. From this app's own camera authority it accepts only the current
     * photo URI, so older cached photos cannot be returned to the page.
     */
    private boolean safeSelected(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) &&
                (!(getPackageName() + ".camera").equals(uri.getAuthority()) || uri.equals(cameraUri));
    }

    /**
     * The fields are cleared before the callback runs, so a new chooser started from inside that
     * callback finds a clean state.
     */
    private void finishPick(Uri[] values) {
        ValueCallback<Uri[]> callback = chooser;
        chooser = null;
        cameraUri = null;
        if (callback != null) callback.onReceiveValue(values);
    }

    /**
     * Checks multi-select ClipData first, then a single data URI, then the camera file, since
     * camera capture usually returns no data. A cancel, or a page no longer on the portal, answers
     * null.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK || chooser == null || web == null) return;
        ArrayList<Uri> values = new ArrayList<>();
        if (result == RESULT_OK && trusted(web.getUrl())) {
            if (data != null && data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri selected = data.getClipData().getItemAt(i).getUri();
                    if (safeSelected(selected)) values.add(selected);
                }
            } else if (data != null && safeSelected(data.getData())) {
                values.add(data.getData());
            } else if (cameraUri != null) {
                values.add(cameraUri);
            }
        }
        finishPick(values.isEmpty() ? null : values.toArray(new Uri[0]));
    }

    /**
     * Either the coarse or the fine location permission is enough.
     */
    private boolean hasGeo() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both the asking origin and the current page must pass trusted(), or the request is denied at
     * once. Any earlier pending request is denied first. The retain flag is false, so the page
     * asks again next time.
     */
    private void requestGeo(String origin, GeolocationPermissions.Callback callback) {
        if (!trusted(origin) || !trusted(web.getUrl())) {
            callback.invoke(origin, false, false);
            return;
        }
        clearGeo(false);
        geoOrigin = origin;
        geoCallback = callback;
        new AlertDialog.Builder(this)
                .setTitle("Местоположение")
                .setMessage("Разрешить порталу использовать местоположение для городских услуг?")
                .setPositiveButton("Разрешить", (d, w) -> {
                    if (hasGeo()) clearGeo(true);
                    else requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, GEO);
                })
                .setNegativeButton("Не сейчас", (d, w) -> clearGeo(false))
                .setOnCancelListener(d -> clearGeo(false))
                .show();
    }

    /**
     * Grants only if the page is still on the portal when the answer is given, and never retains
     * the answer.
     */
    private void clearGeo(boolean allow) {
        if (geoCallback != null) {
            geoCallback.invoke(geoOrigin, allow && trusted(web.getUrl()), false);
            geoCallback = null;
            geoOrigin = null;
        }
    }

        /**
         * For GEO, the answer depends on whether any location permission is now held. For 103,
         * push is started and kicked whatever the user chose.
         */
        @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code == GEO) clearGeo(hasGeo());
        if (code == 103) {
            MdFastPushService.startIfEnabled(this);
            MdNativePush.kick(this);
        }
    }

    /**
     * Back on the error screen goes home, then WebView history is used, then any non-home page
     * goes home, and only the home page with no history leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (web == null) {
            super.onBackPressed();
        } else if (error.getVisibility() == View.VISIBLE) {
            load(HOME);
        } else if (web.canGoBack()) {
            web.goBack();
        } else if (!HOME.equals(web.getUrl())) {
            load(HOME);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * State is not saved during sign-in, so a recreated activity loads HOME instead of a redeem
     * page.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (web != null && !redeeming && !auth.active()) web.saveState(state);
    }

        /**
         * Stops the foreground loops, network watching, overlay motion and the updater so nothing
         * runs while hidden. Cookies are flushed before the WebView pauses.
         */
        @Override
    protected void onPause() {
        MdFastPushService.uiVisible = false;
        foreground = false;
        unwatchNetwork();
        if (startup != null) startup.pauseMotion();
        pushHandler.removeCallbacks(pushPromptTask);
        pushHandler.removeCallbacks(reconnect);
        if (updater != null) updater.pause();
        pushHandler.removeCallbacks(pushTick);
        CookieManager.getInstance().flush();
        if (web != null) web.onPause();
        super.onPause();
    }

    /**
     * Skipped during configuration changes because the activity is only being recreated, not left.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) MdNativePush.afterLeaving(this);
    }

        /**
         * Restarts network watching and the reconnect and push loops with immediate runs, and
         * resets pushWasOnline so the first online check kicks push. It also brings back a pending
         * sign-in prompt and any requested settings menu.
         */
        @Override
    protected void onResume() {
        super.onResume();
        MdFastPushService.uiVisible = true;
        MdFastPushService.resumeAutomatic(this);
        foreground = true;
        pushWasOnline = false;
        watchNetwork();
        if (startup != null) startup.resumeMotion();
        else schedulePushPrompt();
        pushHandler.removeCallbacks(reconnect);
        pushHandler.post(reconnect);
        if (publicNews != null) publicNews.refresh();
        pushHandler.removeCallbacks(pushTick);
        pushHandler.post(pushTick);
        MdNativePush.schedule(this);
        if (web != null) {
            web.onResume();
            if (auth.active() && !redeeming) resumeAuthPrompt();
        }
        if (updater != null) updater.resume();
        openRequestedMenu();
    }

        /**
         * Cancels every Handler task and answers pending upload and location callbacks before the
         * WebView is detached and destroyed, so no callback reaches a destroyed view.
         */
        @Override
    protected void onDestroy() {
        foreground = false;
        unwatchNetwork();
        pushHandler.removeCallbacks(startupTimeout);
        pushHandler.removeCallbacks(pushPromptTask);
        if (startup != null) {
            startup.pauseMotion();
            startup = null;
        }
        pushHandler.removeCallbacks(reconnect);
        if (publicNews != null) publicNews.close();
        pushHandler.removeCallbacks(pushTick);
        finishPick(null);
        if (web != null) {
            clearGeo(false);
            swipe.removeView(web);
            web.destroy();
        }
        if (appMenu != null) appMenu.dismiss();
        if (updater != null) updater.destroy();
        super.onDestroy();
    }
}
