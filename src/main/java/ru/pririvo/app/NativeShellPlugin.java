/*
 * Exposes a Capacitor plugin named NativeShell whose methods the web app calls through the bridge.
 * Each method resolves or rejects its PluginCall once on every path. Shared files are decoded from
 * base64 into the cache, then handed to other apps as FileProvider content URIs through a share
 * chooser.
 */
package ru.pririvo.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Small native surface used by the web application: report that the web app
 * is ready, open external system targets, open the system share sheet with an
 * optional generated file, and flush WebView cookies.
 */
@CapacitorPlugin(name = "NativeShell")
public class NativeShellPlugin extends Plugin {
    /**
     * Upper bound on the decoded payload, 16 * 1024 * 1024 = 16,777,216 bytes; it is checked after
     * decoding, so the base64 string itself may be about a third longer.
     */
    private static final int MAX_SHARE_BYTES = 16 * 1024 * 1024;
    /**
     * Compared against Uri.getScheme() exactly as written, so only lower-case schemes match; a URI
     * with no scheme yields null, which is not in the set and is rejected.
     */
    private static final Set<String> EXTERNAL_SCHEMES =
        new HashSet<>(Arrays.asList("http", "https", "mailto", "tel", "geo", "market"));

    @PluginMethod
    public void ready(PluginCall call) {
        AppCompatActivity activity = getActivity();
        // Only a MainActivity host is notified; the call resolves either way.
        if (activity instanceof MainActivity mainActivity) {
            mainActivity.markWebAppReady();
        }
        call.resolve();
    }

    @PluginMethod
    public void flushCookies(PluginCall call) {
        CookieManager.getInstance().flush();
        call.resolve();
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("Не указан адрес");
            return;
        }

        Uri uri = Uri.parse(url);
        if (!EXTERNAL_SCHEMES.contains(uri.getScheme())) {
            call.reject("Схема адреса не поддерживается");
            return;
        }

        try {
            // CATEGORY_BROWSABLE limits matches to activities that accept links; when no app
            // handles the intent, startActivity throws and the catch rejects the call.
            getActivity().startActivity(
                new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
            );
            call.resolve();
        } catch (Exception error) {
            call.reject("Не найдено приложение для открытия ссылки", error);
        }
    }

    @PluginMethod
    public void share(PluginCall call) {
        String title = call.getString("title", getActivity().getString(R.string.app_name));
        String text = call.getString("text", "");
        String url = call.getString("url", "");
        String data = call.getString("data");
        String mimeType = call.getString("mimeType", "text/plain");
        String fileName = safeFileName(call.getString("fileName", "tactical-hub-share"));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        String textToSend = url.trim().isEmpty() ? text : (text.trim().isEmpty() ? url : text + "\n" + url);
        if (!textToSend.trim().isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, textToSend);

        try {
            if (data != null && !data.trim().isEmpty()) {
                // Malformed base64 makes decode throw IllegalArgumentException, which the outer
                // catch turns into the generic rejection.
                byte[] bytes = Base64.decode(data.getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT);
                if (bytes.length > MAX_SHARE_BYTES) {
                    call.reject("Файл слишком большой для отправки");
                    return;
                }

                // A later share that reuses the same file name overwrites the earlier file in this
                // folder.
                File directory = new File(getContext().getCacheDir(), "shared");
                if (!directory.exists() && !directory.mkdirs()) {
                    call.reject("Не удалось подготовить файл");
                    return;
                }

                File output = new File(directory, fileName);
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    stream.write(bytes);
                }

                // The authority must match the provider declared for this package and the file
                // must lie under a path it exposes, or getUriForFile throws into the catch below.
                Uri content = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    output
                );
                intent.putExtra(Intent.EXTRA_STREAM, content);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            getActivity().startActivity(Intent.createChooser(
                intent,
                getActivity().getString(R.string.share_chooser_title)
            ));
            call.resolve();
        } catch (Exception error) {
            call.reject("Не удалось открыть системное меню", error);
        }
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "my report/1.pdf" becomes "my_report_1.pdf" with no path separator left. Replacement keeps
     * the length, so the fallback applies only to an empty name.
     */
    private String safeFileName(String name) {
        String fileName = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        return fileName.trim().isEmpty() ? "tactical-hub-share" : fileName;
    }
}
