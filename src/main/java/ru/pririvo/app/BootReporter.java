/*
 * Builds JSON reports of launch and crash events, keeps them in a capped queue in
 * SharedPreferences, and posts them one at a time from a single background thread. report
 * assembles a record, enqueue stores it under the class lock, and flush drains the queue from the
 * head, stopping at the first failed send so the rest wait for a later flush. The crash handler
 * only stores the stack trace; reportPreviousCrash, called on a later start, turns it into a
 * queued report. The engine name and user agent are shared static state set through setEngine and
 * read when reports are built and posted.
 */
package ru.pririvo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Небольшой канал отчётов Android-оболочки: складывает события запуска и
 * сбоев в очередь в SharedPreferences и по одному отправляет их POST-запросом.
 */
final class BootReporter {
    private static final String ENDPOINT = "https://reports.shell-host.example/api/shell-reports";
    /** Where reports go: ENDPOINT, unless a run points it at a server on this machine. */
    static volatile String endpoint = ENDPOINT;
    private static final String PREFS = "th_boot";
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_INSTALL = "install";
    private static final String KEY_CRASH = "crash";
    /**
     * MAX_QUEUE caps the stored reports at 12 and MAX_DETAIL caps detail and crash text at 1500
     * characters.
     */
    private static final int MAX_QUEUE = 12, MAX_DETAIL = 1500;
    /**
     * A single thread runs flushes one after another, so two drains never post the same head at
     * once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static volatile String engine = "";
    private static volatile String userAgent = "";

    private BootReporter() {}

    /**
     * Nulls become empty strings, so the User-Agent check in post never sees null.
     */
    static void setEngine(String name, String ua) { engine = name == null ? "" : name; userAgent = ua == null ? "" : ua; }

    static void report(Context context, String event, String detail, long durationMs, String path) {
        Context app = context.getApplicationContext();
        JSONObject report = new JSONObject();
        try {
            report.put("platform", "android").put("event", event).put("shell", shellVersion(app))
                .put("engine", cut(engine, 60)).put("os", "Android " + Build.VERSION.RELEASE)
                .put("device", cut(Build.MANUFACTURER + " " + Build.MODEL, 60))
                .put("install", installId(app));
            // A null detail or path is left out, and a negative duration means no duration
            // (reportPreviousCrash passes -1). A duration is capped at one hour: 5000000 becomes
            // 3600000.
            if (detail != null) report.put("detail", cut(detail, MAX_DETAIL));
            if (path != null) report.put("path", cut(path, 300));
            if (durationMs >= 0) report.put("ms", Math.min(durationMs, 3600000L));
        } catch (Exception ignored) { return; }
        // The report is stored before the flush, so it stays in the queue if the send fails or the
        // process ends first.
        enqueue(app, report);
        flush(app);
    }

    static void flush(Context context) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                JSONArray queue = readQueue(app);
                // Each pass posts the head; on success dropFirst rewrites the stored queue and
                // returns it, so reports enqueued meanwhile are also sent, and on failure the loop
                // stops with the head still first.
                JSONObject head;
                while (queue.length() > 0 && post(head = queue.getJSONObject(0))) queue = dropFirst(app, head);
            } catch (Exception ignored) { /* Телеметрия не имеет права сломать приложение. */ }
        });
    }

    static void installCrashHandler(Context context) {
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // An already installed CrashHandler is left alone, so repeated calls never wrap the
        // handler in itself.
        if (previous instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, previous));
    }

    static void reportPreviousCrash(Context context) {
        SharedPreferences stored = prefs(context);
        String crash = stored.getString(KEY_CRASH, null);
        if (crash == null) return;
        // The stored trace is removed before it is queued, so it is reported once.
        stored.edit().remove(KEY_CRASH).apply();
        report(context, "app_crash", crash, -1, null);
    }

    private static boolean post(JSONObject report) {
        byte[] body = report.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            // The length is the count of UTF-8 bytes, not of characters, so the declared length
            // matches the bytes written.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // Ответ ниже 500 считается доставленным; повторяются только ошибки сервера.
            return status < 500;
        } catch (Exception ignored) {
            // Any network or I/O error counts as undelivered, so the report stays at the head for
            // the next flush.
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static synchronized void enqueue(Context context, JSONObject report) {
        try {
            JSONArray old = readQueue(context), queue = new JSONArray();
            // Only the newest MAX_QUEUE - 1 entries are copied, so after the append there are at
            // most 12. With 12 stored, copying starts at index 1 and the oldest is dropped.
            for (int i = Math.max(0, old.length() - MAX_QUEUE + 1); i < old.length(); i++) queue.put(old.get(i));
            queue.put(report);
            // commit writes synchronously, so the queue is on disk before the lock is released.
            prefs(context).edit().putString(KEY_QUEUE, queue.toString()).commit();
        } catch (Exception ignored) { }
    }

    /** Drops the posted head, unless enqueue has already trimmed it while it was being posted. */
    private static synchronized JSONArray dropFirst(Context context, JSONObject posted) {
        try {
            JSONArray old = readQueue(context), queue = new JSONArray();
            // The head counts as the posted report only when its serialized JSON matches;
            // otherwise first stays 0 and every entry is kept.
            int first = old.length() > 0 && old.getJSONObject(0).toString().equals(posted.toString()) ? 1 : 0;
            for (int i = first; i < old.length(); i++) queue.put(old.get(i));
            prefs(context).edit().putString(KEY_QUEUE, queue.toString()).commit();
            return queue;
        } catch (Exception ignored) { return new JSONArray(); }
    }

    private static synchronized JSONArray readQueue(Context context) {
        // Unparsable stored text gives an empty queue, which the next enqueue overwrites.
        try { return new JSONArray(prefs(context).getString(KEY_QUEUE, "[]")); } catch (Exception ignored) { return new JSONArray(); }
    }

    private static synchronized String installId(Context context) {
        SharedPreferences stored = prefs(context);
        // The id is made once as a random UUID and stored, so later reports from this installation
        // carry the same value.
        String id = stored.getString(KEY_INSTALL, null);
        if (id == null) { id = UUID.randomUUID().toString(); stored.edit().putString(KEY_INSTALL, id).apply(); }
        return id;
    }

    private static String shellVersion(Context context) {
        // A null versionName becomes the text "null", and the result is cut to 24 characters; any
        // lookup failure gives an empty string.
        try { return cut(String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName), 24); }
        catch (Exception ignored) { return ""; }
    }

    static SharedPreferences prefs(Context context) { return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Null becomes an empty string, and a longer value is cut to its first max characters.
     */
    private static String cut(String value, int max) { return value == null ? "" : value.length() <= max ? value : value.substring(0, max); }

    /** Перед системным завершением записываем только stack trace и передаём исключение прежнему обработчику. */
    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context app;
        private final Thread.UncaughtExceptionHandler previous;
        CrashHandler(Context app, Thread.UncaughtExceptionHandler previous) { this.app = app; this.previous = previous; }
        @Override public void uncaughtException(Thread thread, Throwable error) {
            try {
                StringWriter writer = new StringWriter();
                error.printStackTrace(new PrintWriter(writer));
                // commit is used instead of apply because the process is about to end and an
                // asynchronous write could be lost.
                prefs(app).edit().putString(KEY_CRASH, cut(writer.toString(), MAX_DETAIL)).commit();
            } catch (Throwable ignored) { /* Лучше потерять дамп, чем во второй раз упасть в обработчике. */ }
            // Passing the error on lets the earlier handler, such as the system's, end the process
            // as usual.
            if (previous != null) previous.uncaughtException(thread, error);
        }
    }
}
