/*
 * Robolectric tests of the update check, started from the settings menu or from the update
 * shortcut. The stub publishes a release with a given version code, which is compared against the
 * installed app. A newer release leads through an offer dialog and a downloaded dialog to an
 * install intent, which points through a content URI at the APK copied into cache/updates and
 * grants read access. An equal release only reports that the app is up to date, and a failed
 * download shows a toast and starts no install.
 */
package ru.beltenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The only APK the stub can serve; it lives under the md-20 path alone.
     */
    private static final byte[] APK = "PK release 20".getBytes();

    /**
     * Publishes version code `code` with version name "1.1.code" and a download url built from the
     * code. Only code 20 has a file behind its url, so every other code that triggers a download
     * fails with a 404.
     */
    private static PortalStub released(int code) throws Exception {
        PortalStub stub = HostSetup.up();
        stub.release = new JSONObject().put("version_code", code).put("version_name", "1.1." + code)
                .put("url", "/android/download/md-" + code + ".apk");
        stub.files.put("/android/download/md-20.apk", APK);
        return stub;
    }

    /**
     * Waits until the current dialog's title starts with the given prefix, since the check and the
     * download run asynchronously.
     */
    private static AlertDialog awaitDialog(String title) throws Exception {
        assertTrue(HostSetup.await(() -> HostSetup.dialog() != null
                && shadowOf(HostSetup.dialog()).getTitle().toString().startsWith(title)));
        return HostSetup.dialog();
    }

    /** Opens the settings menu through its shortcut and picks "Проверить обновление". */
    private static MainActivity checkFromTheMenu() throws Exception {
        MainActivity activity = HostSetup.launch(HostSetup.shortcut("settings")).get();
        // Item 2 of the settings dialog is the update check.
        shadowOf(HostSetup.dialog()).clickOnItem(2);
        return activity;
    }

    private static void downloadAndInstall(MainActivity activity) throws Exception {
        HostSetup.press(awaitDialog("Доступна версия 1.1.20"), DialogInterface.BUTTON_POSITIVE);
        HostSetup.press(awaitDialog("Версия 1.1.20 загружена"), DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ru.beltenia.app.update/updates/md-update.apk", install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The cached file must hold exactly the served bytes.
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "updates/md-update.apk").toPath()));
    }

    @Test
    public void theMenuCheckDownloadsANewerReleaseAndOffersToInstallIt() throws Exception {
        released(20);
        MainActivity activity = checkFromTheMenu();
        downloadAndInstall(activity);
    }

    @Test
    public void theShortcutsCheckWaitsForTheOverlayThenInstalls() throws Exception {
        released(20);
        long created = SystemClock.uptimeMillis();
        MainActivity activity = HostSetup.launch(HostSetup.shortcut("update")).get();
        // Real time is allowed to pass first so that the shortcut's background check can finish
        // while the overlay still covers the page.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 9_000 - SystemClock.uptimeMillis()));
        // At 9 s after creation no dialog has been shown yet: the shortcut's result waits for the
        // overlay.
        assertNull(HostSetup.dialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        downloadAndInstall(activity);
    }

    @Test
    public void theSameVersionIsUpToDateAndAFailedDownloadInstallsNothing() throws Exception {
        // Code 19 counts as up to date. The dialog names the installed version 1.0.9, not the
        // release's 1.1.19, so the comparison is made by code.
        released(19);
        checkFromTheMenu();
        assertEquals("Установлена последняя версия 1.0.9.", HostSetup.message(awaitDialog("Обновление")));

        // The url for code 21 has no file, so the download gets a 404.
        PortalStub stub = released(21);
        MainActivity activity = checkFromTheMenu();
        HostSetup.press(awaitDialog("Доступна версия 1.1.21"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(HostSetup.await(() -> "Не удалось загрузить обновление".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
