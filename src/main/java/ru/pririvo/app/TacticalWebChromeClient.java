/*
 * Routes image file inputs to a system chooser that also offers the camera, and shows JavaScript
 * alert, confirm and prompt as native dialogs. Popup requests are sent to the activity rather than
 * opened as new windows. Two fields carry state between calls: onShowFileChooser stores the page's
 * callback, and createCameraIntent stores the camera's output URI. The launcher registered in the
 * constructor consumes both when the chooser returns, then clears them. Every dialog path settles
 * its JsResult with confirm or cancel, which the page's script waits on.
 */
package ru.pririvo.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** Integration for image uploads, popup windows and JavaScript dialogs. */
final class TacticalWebChromeClient extends BridgeWebChromeClient {
    private final MainActivity activity;
    /**
     * androidx requires registerForActivityResult before the activity is started, so this client
     * must be built during activity setup.
     */
    private final ActivityResultLauncher<Intent> chooserLauncher;
    private ValueCallback<Uri[]> chooserCallback;
    private Uri cameraOutput;

    TacticalWebChromeClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.activity = activity;
        chooserLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Uri[] uris = null;
                Intent data = result.getData();
                // Sources are tried in order: several picks arrive as ClipData, one pick as the
                // data URI, and a camera capture returns no data because the photo was written to
                // cameraOutput. A cancelled result leaves uris null.
                if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                    if (data != null && (data.getData() != null || data.getClipData() != null)) {
                        if (data.getClipData() != null) {
                            ClipData clip = data.getClipData();
                            uris = new Uri[clip.getItemCount()];
                            for (int index = 0; index < clip.getItemCount(); index++) {
                                uris[index] = clip.getItemAt(index).getUri();
                            }
                        } else {
                            uris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), data);
                        }
                    } else if (cameraOutput != null) {
                        uris = new Uri[]{cameraOutput};
                    }
                }
                // WebView expects a value, even null, for each callback it handed out before it
                // will run another file input; clearing both fields readies the next request.
                if (chooserCallback != null) {
                    chooserCallback.onReceiveValue(uris);
                    chooserCallback = null;
                }
                cameraOutput = null;
            }
        );
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> callback,
        FileChooserParams fileChooserParams
    ) {
        // Non-image inputs, for example one accepting only application/pdf, fall back to the
        // bridge's own chooser.
        if (!acceptsImages(fileChooserParams)) {
            return super.onShowFileChooser(webView, callback, fileChooserParams);
        }
        // A still-pending earlier request is answered with null before being replaced, so that
        // page is not left waiting.
        if (chooserCallback != null) chooserCallback.onReceiveValue(null);
        chooserCallback = callback;

        Intent content = fileChooserParams.createIntent();
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // The camera is an extra entry inside the chooser; if no temp file could be made it is
        // left out.
        Intent camera = createCameraIntent();
        Intent chooser = Intent.createChooser(
            content,
            activity.getString(R.string.image_chooser_title)
        );
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        }
        chooserLauncher.launch(chooser);
        return true;
    }

    private boolean acceptsImages(FileChooserParams params) {
        for (String type : params.getAcceptTypes()) {
            String normalized = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (
                normalized.trim().isEmpty() ||
                normalized.equals("*/*") ||
                normalized.startsWith("image/") ||
                normalized.matches(".*\\.(jpe?g|png|webp|gif|heic).*$")
            ) return true;
        }
        return params.getAcceptTypes().length == 0;
    }

    private Intent createCameraIntent() {
        try {
            File file = File.createTempFile(
                "tactical-hub-",
                ".jpg",
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            );
            cameraOutput = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                file
            );
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
            // The ClipData lets the read and write grant flags reach the camera app, which must
            // write to the output URI.
            intent.setClipData(ClipData.newRawUri("photo", cameraOutput));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return intent;
        } catch (IOException ignored) {
            // Cleared so that a URI from an earlier request is not returned as a new photo.
            cameraOutput = null;
            return null;
        }
    }

    @Override
    public boolean onCreateWindow(
        WebView webView,
        boolean dialog,
        boolean userGesture,
        Message resultMsg
    ) {
        String target = null;
        // The link under the last tap becomes the target; returning false opens no new window and
        // resultMsg is never sent.
        WebView.HitTestResult hit = webView.getHitTestResult();
        if (hit != null) target = hit.getExtra();
        if (target != null) activity.openTarget(target);
        return false;
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        // A finishing activity cannot show a dialog, so the result is cancelled at once to release
        // the script.
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.native_dialog_ok, (dialog, which) -> result.confirm())
            .setOnCancelListener(dialog -> result.cancel())
            .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.native_dialog_continue, (dialog, which) -> result.confirm())
            .setNegativeButton(R.string.native_dialog_cancel, (dialog, which) -> result.cancel())
            .setOnCancelListener(dialog -> result.cancel())
            .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(
        WebView webView,
        String url,
        String message,
        String defaultValue,
        JsPromptResult result
    ) {
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }

        // The field is prefilled with the default and fully selected so typing replaces it; Done
        // passes the trimmed text, while the cancel button and back both cancel.
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(defaultValue == null ? "" : defaultValue);
        input.selectAll();
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(
                R.string.native_dialog_done,
                (dialog, which) -> result.confirm(input.getText().toString().trim())
            )
            .setNegativeButton(R.string.native_dialog_cancel, (dialog, which) -> result.cancel())
            .setOnCancelListener(dialog -> result.cancel())
            .show();
        return true;
    }
}
