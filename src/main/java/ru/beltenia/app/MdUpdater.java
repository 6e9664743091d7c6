/*
 * Checks the portal for a newer release, downloads it into the cache folder that update_paths
 * names and offers to install it through UpdateFileProvider. Network work runs on one background
 * thread; every step that shows something goes through step(), which holds it while the activity
 * is paused or the gate says no (a sign-in, a file chooser or the startup overlay is up), looks
 * again every second, and runs it at the latest at resume().
 */
package ru.beltenia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Update check, download and install offer for the settings menu and the update shortcut. */
final class MdUpdater {
    private static final String HOME = "https://beltenia.ru/";
    private final Activity activity;
    private final BooleanSupplier gate;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The one step that waits for the gate; a newer step replaces it. */
    private Runnable waiting;
    private boolean paused = true;
    private boolean destroyed;
    private AlertDialog dialog;
    private final Runnable proceed = this::proceed;

    MdUpdater(Activity activity, BooleanSupplier gate) {
        this.activity = activity;
        this.gate = gate;
    }

    void requestCheck() {
        step(() -> io.execute(this::check));
    }

    void pause() {
        paused = true;
        main.removeCallbacks(proceed);
    }

    void resume() {
        paused = false;
        proceed();
    }

    void destroy() {
        destroyed = true;
        waiting = null;
        main.removeCallbacks(proceed);
        io.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }

    /** Called on any thread; the step runs on the main thread once it may. */
    private void step(Runnable next) {
        main.post(() -> {
            waiting = next;
            proceed();
        });
    }

    private void proceed() {
        main.removeCallbacks(proceed);
        if (destroyed || waiting == null || paused) return;
        if (!gate.getAsBoolean()) {
            main.postDelayed(proceed, 1_000L);
            return;
        }
        Runnable next = waiting;
        waiting = null;
        next.run();
    }

    /** Asks the portal for its newest release: {version_code, version_name, url}. */
    private void check() {
        try {
            JSONObject release = new JSONObject(new String(fetch(HOME + "api/android/update"), StandardCharsets.UTF_8));
            int code = release.getInt("version_code");
            String name = release.getString("version_name");
            URL file = new URL(new URL(HOME), release.getString("url"));
            if (code <= BuildConfig.VERSION_CODE) {
                step(() -> show(new AlertDialog.Builder(activity).setTitle("Обновление")
                        .setMessage("Установлена последняя версия " + BuildConfig.VERSION_NAME + ".")
                        .setPositiveButton("Закрыть", null)));
            } else {
                step(() -> show(new AlertDialog.Builder(activity).setTitle("Доступна версия " + name)
                        .setMessage("Загрузить обновление Мой Джанкой " + name + " с портала?")
                        .setPositiveButton("Загрузить", (d, w) -> io.execute(() -> download(file, name)))
                        .setNegativeButton("Позже", null)));
            }
        } catch (Exception e) {
            step(() -> Toast.makeText(activity, "Не удалось проверить обновление", Toast.LENGTH_LONG).show());
        }
    }

    private void download(URL address, String name) {
        try {
            File folder = new File(activity.getCacheDir(), "updates");
            if (!folder.exists() && !folder.mkdirs()) throw new IOException("no folder");
            File apk = new File(folder, "md-update.apk");
            try (OutputStream out = new FileOutputStream(apk)) { out.write(fetch(address.toString())); }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".update", apk);
            step(() -> show(new AlertDialog.Builder(activity).setTitle("Версия " + name + " загружена")
                    .setMessage("Установить обновление?")
                    .setPositiveButton("Установить", (d, w) -> activity.startActivity(
                            new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)))
                    .setNegativeButton("Позже", null)));
        } catch (Exception e) {
            step(() -> Toast.makeText(activity, "Не удалось загрузить обновление", Toast.LENGTH_LONG).show());
        }
    }

    /** GET of a portal address; anything but 200 from https://beltenia.ru fails. */
    private static byte[] fetch(String address) throws IOException {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol()) || !"beltenia.ru".equals(url.getHost())) throw new IOException("not the portal");
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        try {
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(8_000); c.setReadTimeout(30_000);
            c.setUseCaches(false);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream input = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                input.transferTo(out);
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    private void show(AlertDialog.Builder builder) {
        if (dialog != null) dialog.dismiss();
        dialog = builder.show();
    }
}
