/*
 * Drives MainActivity's visible state from WebView navigation events, tracking for each navigation
 * whether the main frame failed. onPageStarted clears the flag and records the URL. The commit and
 * finish callbacks show content only while the flag is clear. Main-frame network and HTTP
 * failures, and TLS failures on the app's own hosts, set the flag and switch to the offline or
 * unavailable state.
 */
package ru.pririvo.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Maps WebView failures to Android states. Errors in subresources do not
 * replace the already rendered application.
 */
final class TacticalWebViewClient extends BridgeWebViewClient {
    private final MainActivity activity;
    private boolean mainFrameFailed;

    TacticalWebViewClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        mainFrameFailed = false;
        activity.rememberUrl(url);
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        // Content may be shown here and again in onPageFinished; the flag keeps an error screen
        // from being replaced by a failed page.
        if (!mainFrameFailed) activity.showContent(url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Treat a completed navigation as a content transition unless a
        // main-frame error occurred.
        if (!mainFrameFailed && webView.getProgress() == 100) {
            activity.showContent(url);
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            mainFrameFailed = true;
            webView.stopLoading();
            // Network errors are split by connectivity: offline without a network, otherwise
            // unavailable.
            if (activity.isOnline()) activity.showUnavailable();
            else activity.showOffline();
        } else {
            // Subresource failures leave the rendered page in place.
            super.onReceivedError(webView, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(
        WebView webView,
        WebResourceRequest request,
        WebResourceResponse errorResponse
    ) {
        // A main-frame 404 from the fixed API host shows unavailable, a 404 from another host is
        // passed on, and any main-frame 5xx shows unavailable; subresource HTTP errors never
        // change state.
        boolean sameApiFailure = "api.app-host.example".equals(request.getUrl().getHost())
            && errorResponse.getStatusCode() >= 400;
        if (request.isForMainFrame() && (sameApiFailure || errorResponse.getStatusCode() >= 500)) {
            mainFrameFailed = true;
            webView.stopLoading();
            activity.showUnavailable();
        } else {
            super.onReceivedHttpError(webView, request, errorResponse);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // Every certificate error is cancelled, so that load never proceeds; only the app's own
        // hosts also switch the screen.
        handler.cancel();
        if (isOwnHost(error.getUrl())) {
            mainFrameFailed = true;
            activity.showUnavailable();
        }
    }

    private static boolean isOwnHost(String rawUrl) {
        Uri uri = rawUrl == null ? null : Uri.parse(rawUrl);
        String host = uri == null ? null : uri.getHost();
        // The leading dot keeps a host such as "xapp-host.example" from matching; a null URL or
        // one without a host gives false.
        return host != null && (host.equals("app-host.example") || host.endsWith(".app-host.example"));
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        // Returning true tells WebView the crash was handled, so the app process is not killed;
        // this WebView can no longer be used.
        activity.handleRendererCrash();
        return true;
    }
}
