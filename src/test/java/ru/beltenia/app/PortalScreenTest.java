/*
 * Exercises the screen MainActivity builds around its WebView, one feature per test. Each test
 * first calls HostSetup.up, so it starts from an emptied portal stub, a WorkManager for the
 * current application and an online network. It then calls the WebView client and chrome client
 * directly instead of loading real pages. Timed behaviour is checked by advancing the main looper
 * with idleFor from a time taken before the launch, so the delays count from activity creation.
 */
package ru.beltenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PortalScreenTest {
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * true from the client means the app took the link itself; false means the WebView loads it.
     */
    private static boolean click(MainActivity activity, String link) {
        return HostSetup.client(activity).shouldOverrideUrlLoading(HostSetup.web(activity), HostSetup.request(link, "GET", true));
    }

    /**
     * The error screen is taken to be the first ScrollView found depth-first in the window's view
     * tree.
     */
    private static View errorScreen(MainActivity activity) {
        return HostSetup.find(activity.getWindow().getDecorView(), ScrollView.class);
    }

    /** With system animations off (Robolectric ends a repeating animator after two rounds). */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void loadingTipsShowTwoBubblesAfterTheDelayAndATapShowsTheNextTip() throws Exception {
        HostSetup.up();
        // A zero scale makes animators finish at once. The finally block restores it because the
        // scale is process-wide and would otherwise carry into later tests.
        ValueAnimator.setDurationScale(0f);
        try {
            long started = SystemClock.uptimeMillis();
            MainActivity activity = HostSetup.launch(null).get();
            MdLoadingTips tips = HostSetup.find(activity.getWindow().getDecorView(), MdLoadingTips.class);
            // Idled to 1.7 s after the launch began, the tips are still invisible; another 200 ms
            // makes them visible, so they appear between 1.7 s and 1.9 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started + 1_700 - SystemClock.uptimeMillis()));
            assertEquals(View.INVISIBLE, tips.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.VISIBLE, tips.getVisibility());
            TextView top = (TextView) tips.getChildAt(0), bottom = (TextView) tips.getChildAt(1);
            assertEquals("Читайте\nновости города | Размещайте\nобъявления", top.getText() + " | " + bottom.getText());
            // A tap on the top bubble replaces its text with the next tip in the cycle.
            top.performClick();
            assertEquals("Общайтесь\nв личных сообщениях", top.getText().toString());
        } finally {
            ValueAnimator.setDurationScale(1f);
        }
    }

    @Test
    public void portalLinksLoadInTheAppOthersGoOutAndBackGoesHome() throws Exception {
        HostSetup.up();
        MainActivity activity = HostSetup.launch(view("beltenia://open/news")).get();
        // A portal hash route stays in the WebView, an outside https link is started as its own
        // VIEW activity, and a javascript: link is consumed without starting anything.
        assertFalse(click(activity, HostSetup.HOME + "#/ads"));
        assertTrue(click(activity, "https://gosuslugi.ru/help"));
        assertEquals(view("https://gosuslugi.ru/help").getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(click(activity, "javascript:alert(1)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A download started by a page is expected to go to an outside viewer with the file's
        // address as data.
        shadowOf(HostSetup.web(activity)).getDownloadListener()
                .onDownloadStart(HostSetup.HOME + "files/plan.pdf", "", "", "application/pdf", 10);
        assertEquals(HostSetup.HOME + "files/plan.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // Back is expected to return the WebView to the home address.
        activity.onBackPressed();
        assertEquals(HostSetup.HOME, HostSetup.loaded(activity));
    }

    @Test
    public void nativeActionsShareGiveFeedbackAndShowTheDiagnostics() throws Exception {
        HostSetup.up();
        MainActivity activity = HostSetup.launch(null).get();
        // The share link becomes a chooser whose wrapped intent carries the public news address.
        // The same link with a leading zero in the id is refused and starts nothing.
        assertTrue(click(activity, HostSetup.HOME + "android/share?kind=news&id=42"));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(HostSetup.HOME + "news/42", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(click(activity, HostSetup.HOME + "android/share?kind=news&id=042"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(click(activity, HostSetup.HOME + "android/feedback"));
        assertEquals("Оценить приложение", shadowOf(HostSetup.dialog()).getTitle().toString());
        // The notification settings link opens a diagnostics dialog; its positive button opens the
        // system's notification settings for the app.
        assertTrue(click(activity, HostSetup.HOME + "android/notifications/settings"));
        AlertDialog diagnostics = HostSetup.dialog();
        assertTrue(HostSetup.message(diagnostics).startsWith("Последний запуск фоновой проверки: "));
        HostSetup.press(diagnostics, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anOfflineFailureShowsTheErrorScreenAndReloadsWhenTheNetworkReturns() throws Exception {
        HostSetup.up();
        MainActivity activity = HostSetup.launch(null).get();
        WebViewClient client = HostSetup.client(activity);
        // The page started here is the one the test expects to be loaded again once the network
        // returns.
        client.onPageStarted(HostSetup.web(activity), HostSetup.HOME + "#/events", null);
        HostSetup.online(false);
        client.onReceivedError(HostSetup.web(activity), HostSetup.request(HostSetup.HOME + "#/events", "GET", true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(View.VISIBLE, errorScreen(activity).getVisibility());
        // While the error screen is up, the WebView's last load is the home address, not the
        // failed page.
        assertEquals(HostSetup.HOME, HostSetup.loaded(activity));
        HostSetup.online(true);
        // The reload is expected within five seconds of looper time after the network is marked
        // online again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(HostSetup.HOME + "#/events", HostSetup.loaded(activity));
        assertEquals(View.GONE, errorScreen(activity).getVisibility());

        // A 404 on another address leaves the error screen hidden, while a 500 on the home address
        // shows it.
        client.onReceivedHttpError(HostSetup.web(activity), HostSetup.request(HostSetup.HOME + "x", "GET", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        assertEquals(View.GONE, errorScreen(activity).getVisibility());
        client.onReceivedHttpError(HostSetup.web(activity), HostSetup.request(HostSetup.HOME, "GET", true),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Map.of(), null));
        assertEquals(View.VISIBLE, errorScreen(activity).getVisibility());
    }

    @Test
    public void theSettingsShortcutOpensTheMenuWithAboutAndClearCache() throws Exception {
        HostSetup.up();
        // The settings shortcut opens the menu at start. It has six items: index 4 is the about
        // dialog with version name and code, and index 5 clears the cache after a confirmation.
        ActivityController<MainActivity> controller = HostSetup.launch(HostSetup.shortcut("settings"));
        AlertDialog menu = HostSetup.dialog();
        assertEquals(6, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(4);
        assertTrue(HostSetup.message(HostSetup.dialog()).startsWith("Мой Джанкой 1.0.9 (19)\n"));

        // Sending the shortcut again as a new intent reopens the menu on the running activity.
        controller.newIntent(HostSetup.shortcut("settings"));
        shadowOf(HostSetup.dialog()).clickOnItem(5);
        HostSetup.press(HostSetup.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(HostSetup.web(controller.get())).wasClearCacheCalled());
    }

    @Test
    public void offlineNewsKeepsTwentyTrimmedItemsWithSearchAndDetail() throws Exception {
        PortalStub stub = HostSetup.up();
        // Twenty-five items go in, the first with a title of 305 characters. This exercises both
        // the 20-item cap and the 240-character title trim, and the first item is expected to be
        // kept first.
        for (int i = 1; i <= 25; i++) {
            stub.news.put(new JSONObject().put("title", i == 1 ? "Мост " + "о".repeat(300) : "Новость " + i)
                    .put("body", "Текст " + i).put("date", "2026-12-" + i));
        }
        MainActivity activity = HostSetup.launch(null).get();
        // The news is saved after the launch, not during it, so the test polls the preferences
        // until the rows key appears.
        assertTrue(HostSetup.await(() -> activity.getSharedPreferences("md_public_news", Activity.MODE_PRIVATE).contains("rows")));
        JSONArray rows = new JSONArray(activity.getSharedPreferences("md_public_news", Activity.MODE_PRIVATE).getString("rows", ""));
        assertEquals(20, rows.length());
        assertEquals(240, rows.getJSONObject(0).getString("title").length());

        new MdPublicNews(activity).show();
        AlertDialog list = HostSetup.dialog();
        ListView items = HostSetup.find(list.getWindow().getDecorView(), ListView.class);
        assertEquals(20, items.getAdapter().getCount());
        // Typing a body text filters the list to the one matching item, so the search covers
        // bodies as well as titles.
        HostSetup.find(list.getWindow().getDecorView(), EditText.class).setText("Текст 12");
        assertEquals(1, items.getAdapter().getCount());
        items.performItemClick(null, 0, 0);
        AlertDialog detail = HostSetup.dialog();
        assertEquals("Новость 12", shadowOf(detail).getTitle().toString());
        // Closing the detail returns to a list that again shows all 20 items.
        HostSetup.press(detail, DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, HostSetup.find(HostSetup.dialog().getWindow().getDecorView(), ListView.class).getAdapter().getCount());
    }

    @Test
    public void withNoSavedNewsTheListSaysSo() throws Exception {
        HostSetup.up();
        // The network is offline before the launch, so nothing can be fetched and the list has
        // nothing saved to show.
        HostSetup.online(false);
        MainActivity activity = HostSetup.launch(null).get();
        new MdPublicNews(activity).show();
        assertTrue(HostSetup.message(HostSetup.dialog()).startsWith("Нет сохранённых новостей."));
    }

    @Test
    public void aPagesFileChooserOffersTheCameraAndGetsThePickedFile() throws Exception {
        HostSetup.up();
        MainActivity activity = HostSetup.launch(null).get();
        // A camera activity is registered for image capture, so the chooser can offer a capture
        // option.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.camera";
        camera.activityInfo.name = "org.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        WebChromeClient chrome = shadowOf(HostSetup.web(activity)).getWebChromeClient();

        // true means the app has taken the callback and will answer it once the pick returns.
        assertTrue(chrome.onShowFileChooser(HostSetup.web(activity), page, images));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        // The camera intent is the first initial intent, and it writes its photo to an address
        // from the app's camera FileProvider.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).toString()
                .startsWith("content://ru.beltenia.app.camera/camera/md-photo-"));
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        // A cancelled second pick must still answer the page, with null, so the page is not left
        // waiting on the callback.
        chrome.onShowFileChooser(HostSetup.web(activity), page, images);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void locationIsAnsweredForPortalPagesOnlyAfterTheDialog() throws Exception {
        HostSetup.up();
        MainActivity activity = HostSetup.launch(null).get();
        // The location permission is already granted, so only the app's own dialog stands between
        // the page and the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        WebChromeClient chrome = shadowOf(HostSetup.web(activity)).getWebChromeClient();

        // The portal origin gets no answer until the dialog's positive button, and then it is
        // allowed without retaining. Any other origin is refused at once, also without retaining.
        chrome.onGeolocationPermissionsShowPrompt("https://beltenia.ru", page);
        assertTrue(answers.isEmpty());
        HostSetup.press(HostSetup.dialog(), DialogInterface.BUTTON_POSITIVE);
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.org", page);
        assertEquals(List.of("https://beltenia.ru true false", "https://maps.example.org false false"), answers);
    }

    @Test
    public void theNotificationPromptComesOnceAfterTheOverlay() throws Exception {
        HostSetup.up();
        // Time counts from before the launch: at first no prompt is shown, and by 11.5 s the
        // notification prompt is showing.
        long created = SystemClock.uptimeMillis();
        ActivityController<MainActivity> first = HostSetup.launch(null);
        assertNull(HostSetup.dialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 11_500 - SystemClock.uptimeMillis()));
        AlertDialog prompt = HostSetup.dialog();
        assertEquals("Уведомления Мой Джанкой", shadowOf(prompt).getTitle().toString());
        HostSetup.press(prompt, DialogInterface.BUTTON_NEGATIVE);
        // After the prompt is dismissed, a second launch idles 15 s and gets no prompt, so the
        // dismissal is expected to persist across activity instances.
        first.pause().stop().destroy();

        HostSetup.launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(HostSetup.dialog());
    }
}
