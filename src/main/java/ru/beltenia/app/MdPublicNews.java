/*
 * Keeps an offline copy of up to 20 public news items and shows it in a searchable dialog.
 * refresh() runs the network fetch on a single background thread and writes the trimmed list and a
 * save time into the private md_public_news preferences. show() reads only those preferences on
 * the calling thread, so it works without a connection and never waits on a fetch. The two methods
 * share only the "rows" and "saved" keys, plus the in-memory checked time. close() stops the
 * executor and must come last, since a later refresh() would hand its task to a shut-down
 * executor.
 */
package ru.beltenia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновая загрузка публичных новостей (не более 20) и офлайн-просмотр
 * сохранённой копии с поиском.
 */
final class MdPublicNews {
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * A single worker thread runs fetches one after another, so two fetches never write the
     * preferences at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Time of the last fetch attempt, kept in memory only; it starts at zero, so the first
     * refresh() of a new instance is limited only by the stored "saved" time.
     */
    private long checked = 0L;

    MdPublicNews(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("md_public_news", Context.MODE_PRIVATE);
    }

    /**
     * Returns at once unless the active network is validated and both throttles pass: 15 minutes
     * since the last attempt here and one hour since the last successful save. For example, with a
     * save at 10:00 an attempt at 10:40 returns early, while one at 11:01 fetches if nothing was
     * tried after 10:46.
     */
    void refresh() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        // A null capability set, from a missing manager or no active network, is treated like an
        // unvalidated network.
        if (network == null
                || !network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;

        long now = System.currentTimeMillis();
        if (now - checked < 15L * 60L * 1000L
                || now - prefs.getLong("saved", 0L) < 60L * 60L * 1000L) return;
        // Recorded before the task runs, so a failed fetch still blocks retries for 15 minutes,
        // while "saved" moves only on success.
        checked = now;
        io.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(
                        "https://beltenia.ru/api/android/public-news").openConnection();
                // Redirects are not followed, so a 3xx answer fails the 200 check below and
                // nothing is stored.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cookie", "");
                // Any status other than 200 leaves the stored list untouched; the finally block
                // still disconnects.
                if (connection.getResponseCode() != 200) return;

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] scratch = new byte[4096];
                    for (int count; (count = input.read(scratch)) != -1;) {
                        // Once the body would pass 768000 bytes, the whole response is abandoned
                        // and the previous copy stays.
                        if (buffer.size() + count > 768000) return;
                        buffer.write(scratch, 0, count);
                    }
                }
                // The body must be a top-level JSON array; an object or malformed text throws and
                // is swallowed below.
                JSONArray source = new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                JSONArray bounded = new JSONArray();
                // Only the first 20 entries are kept, each rebuilt with just title, body and date,
                // cut to 240, 5000 and 40 chars. A missing field becomes an empty string through
                // optString. An entry that is not an object makes getJSONObject throw, which
                // discards the whole batch.
                for (int i = 0, n = Math.min(source.length(), 20); i < n; i++) {
                    JSONObject item = source.getJSONObject(i);
                    bounded.put(new JSONObject()
                            .put("title", bound(item.optString("title"), 240))
                            .put("body", bound(item.optString("body"), 5000))
                            .put("date", bound(item.optString("date"), 40)));
                }
                // List and timestamp go into one edit, so show() never pairs new rows with an old
                // save time; apply() commits asynchronously.
                prefs.edit().putString("rows", bounded.toString())
                        .putLong("saved", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {
                // Ошибку игнорируем: ранее сохранённый список остаётся доступным.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Counts chars: a 300-char title with limit 240 keeps chars 0 to 239, and a value at or under
     * the limit comes back unchanged.
     */
    private static String bound(String value, int limit) {
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    /**
     * Empty or missing "rows" (default "[]") gets a short notice instead of the list; otherwise a
     * header, a search field and a fixed-height list are stacked in one vertical layout.
     */
    void show() {
        try {
            JSONArray local = new JSONArray(prefs.getString("rows", "[]"));
            if (local.length() == 0) {
                new AlertDialog.Builder(activity).setTitle("Сохранённые новости")
                        .setMessage("Нет сохранённых новостей. Откройте приложение с интернетом.")
                        .setPositiveButton("Закрыть", null).show();
                return;
            }
            // Formatted with the device's default locale and time zone.
            String saved = DateFormat.getDateTimeInstance()
                    .format(new Date(prefs.getLong("saved", 0L)));
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            // 16 dp converted to pixels, e.g. density 2.0 gives 32 px of side padding.
            int pad = Math.round(activity.getResources().getDisplayMetrics().density * 16);
            root.setPadding(pad, 0, pad, 0);

            TextView header = new TextView(activity);
            header.setText("Сохранено: " + saved + " · " + local.length()
                    + " новостей. Без подключения данные не обновляются.");
            root.addView(header);

            EditText search = new EditText(activity);
            search.setSingleLine(true);
            search.setHint("Поиск по сохранённым новостям");
            root.addView(search, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ListView newsList = new ListView(activity);
            // Fixed 260 dp height, e.g. 780 px at density 3.0, however many rows match.
            int listHeight = Math.round(260 * activity.getResources().getDisplayMetrics().density);
            root.addView(newsList, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, listHeight));

            TextView empty = new TextView(activity);
            empty.setText("Ничего не найдено");
            empty.setVisibility(View.GONE);
            root.addView(empty);
            // The ListView shows this view by itself whenever the adapter has no rows, that is,
            // when nothing matches the query.
            newsList.setEmptyView(empty);

            // visible maps each list position to its index in local, and labels holds the titles
            // the adapter displays; both are rebuilt together, so position n means the same row in
            // each.
            ArrayList<Integer> visible = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                    android.R.layout.simple_list_item_1, labels);
            newsList.setAdapter(adapter);
            Consumer<String> populate = query -> {
                // Обновляются два параллельных списка и ArrayAdapter,
                // дерево View не пересоздаётся.
                String needle = query.trim().toLowerCase(Locale.ROOT);
                visible.clear();
                labels.clear();
                // Case-insensitive substring match over title plus body, and an empty needle
                // matches every row. For example, the query " Park " becomes "park" and matches a
                // body containing "PARK".
                for (int i = 0; i < local.length(); i++) {
                    JSONObject row = local.optJSONObject(i);
                    // Entries that are not objects are skipped rather than failing the whole list.
                    if (row == null) continue;
                    String title = row.optString("title");
                    String text = title + " " + row.optString("body");
                    if (text.toLowerCase(Locale.ROOT).contains(needle)) {
                        visible.add(i);
                        labels.add(title);
                    }
                }
                adapter.notifyDataSetChanged();
            };
            // Fills the list once before any typing.
            populate.accept("");
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                // Re-filters on every keystroke, on the UI thread.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    populate.accept(s.toString());
                }
                @Override public void afterTextChanged(Editable s) {}
            });

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Новости без интернета").setView(root)
                    .setNegativeButton("Закрыть", null).create();
            newsList.setOnItemClickListener((parent, view, position, id) -> {
                // Ignores a position outside the current filter result.
                if (position < 0 || position >= visible.size()) return;
                JSONObject row = local.optJSONObject(visible.get(position));
                if (row == null) return;
                // The list dialog closes before the detail opens; show() from "Back" reads the
                // preferences again, so rows saved in the meantime appear and the old query is
                // gone.
                dialog.dismiss();
                // Кнопка «Назад» создаёт новый полный список.
                new AlertDialog.Builder(activity).setTitle(row.optString("title"))
                        .setMessage(row.optString("date") + "\n\n" + row.optString("body")
                                + "\n\nСохранённая копия. Текст может быть сокращён.")
                        .setPositiveButton("Назад", (d, which) -> show())
                        .setNegativeButton("Закрыть", null).show();
            });
            dialog.show();
            if (dialog.getWindow() != null) {
                // Set after show(): the keyboard stays hidden until the search field is tapped,
                // and when it opens the window resizes instead of covering the list.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } catch (Exception ignored) {
            // Повреждённый сохранённый JSON просто не показывается.
        }
    }

    /**
     * shutdownNow also asks a running fetch to stop by interrupting its thread.
     */
    void close() {
        io.shutdownNow();
    }
}
