/*
 * Plays the WebView's part by firing WebViewClient, WebChromeClient and DownloadListener callbacks
 * directly on the objects MainActivity attached. It runs against a fake main-looper clock and
 * shadowed connectivity. screen() turns the view state into one label: a failure screen's title,
 * "loading", "content" or "nothing". Tests are grouped by job: reveal, failure screens, retry,
 * links and downloads, push paths, image upload and JavaScript dialogs. Before each test
 * FreshProcess is reset and the activity launched; launch(Intent) can relaunch mid-test and
 * refreshes every field.
 */
package ru.pririvo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The WebView's part is played here: its callbacks are fired on the clients MainActivity attached. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
  /**
   * URLs built on this origin stand for the app's own pages.
   */
  private static final String ORIGIN = "https://app-portal.example";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private WebViewClient client;
  private WebChromeClient chrome;

  @Before
  public void launch() throws Exception {
    FreshProcess.reset();
    launch(new Intent(Intent.ACTION_MAIN));
  }

  /**
   * All five fields are replaced, so after a relaunch the helpers and clients refer to the new
   * activity.
   */
  private void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    client = shadowOf(webView).getWebViewClient();
    chrome = shadowOf(webView).getWebChromeClient();
  }

  /**
   * Moves the fake clock forward and runs everything due within that span; idle(0) runs only what
   * is due now.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** "content", "loading", or the title of the failure screen that is up. */
  private String screen() {
    // Order matters: a shown failure screen wins, then the logo, and only with both hidden does
    // the WebView's visibility decide.
    if (activity.findViewById(R.id.native_state_content).isShown()) return ((TextView) activity.findViewById(R.id.native_state_title)).getText().toString();
    if (activity.findViewById(R.id.native_state_logo).isShown()) return "loading";
    return webView.getVisibility() == View.VISIBLE ? "content" : "nothing";
  }

  private String offline() {
    return activity.getString(R.string.native_state_offline_title);
  }

  private String unavailable() {
    return activity.getString(R.string.native_state_error_title);
  }

  /**
   * The tests expect the offline screen when the active network lacks INTERNET and the unavailable
   * screen when it has it.
   */
  private void setOnline(boolean online) {
    ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /**
   * Only the URL and the main-frame flag vary; the other answers are fixed.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private void httpError(String url, int status) {
    // The response has no body stream; only the URL and status are examined.
    client.onReceivedHttpError(webView, request(url, true), new WebResourceResponse("text/html", "utf-8", status, "Status", Collections.emptyMap(), null));
  }

  private Intent nextStarted() {
    return shadowOf(activity).getNextStartedActivity();
  }

  // Job 2: reveal.

  @Test
  public void commitVisibleRevealsTheWebAppAfterTheIntro() {
    // A commit alone keeps the loading screen until the intro has run.
    client.onPageCommitVisible(webView, ORIGIN + "/");
    assertEquals("loading", screen());
    idle(2_000);
    assertEquals("content", screen());
    // After a further 15 seconds the page is still shown, so the load timeout does not override a
    // reveal.
    idle(15_000);
    assertEquals("content", screen());
  }

  @Test
  public void pageFinishRevealsOnlyAtFullProgress() {
    idle(2_000);
    // The intro has passed, yet a finish from the attached WebView does not reveal.
    client.onPageFinished(webView, ORIGIN + "/");
    assertEquals("loading", screen());
    WebView finished = new WebView(activity) {
      @Override public int getProgress() { return 100; }
    };
    // A WebView that reports progress 100 does reveal, so the progress is taken from the WebView
    // passed to the callback.
    client.onPageFinished(finished, ORIGIN + "/");
    idle(500);
    assertEquals("content", screen());
  }

  // Job 3: failure screens.

  @Test
  public void loadTimeoutShowsOfflineWithoutNetworkAndUnavailableWithIt() {
    // With no callbacks at all, the 15-second timeout shows the offline screen, because the shadow
    // network starts without INTERNET.
    idle(15_000);
    assertEquals(offline(), screen());
    setOnline(true);
    // A new page start puts the loading screen back and times the next load afresh.
    client.onPageStarted(webView, ORIGIN + "/", null);
    assertEquals("loading", screen());
    idle(15_000);
    assertEquals(unavailable(), screen());
  }

  @Test
  public void mainFrameErrorsShowFailureScreensAndSubresourceErrorsDoNot() {
    // A subresource error leaves the loading screen; a main-frame error with a null error object
    // shows a failure screen.
    client.onReceivedError(webView, request(ORIGIN + "/logo.png", false), null);
    assertEquals("loading", screen());
    client.onReceivedError(webView, request(ORIGIN + "/", true), null);
    assertEquals(offline(), screen());
    setOnline(true);
    client.onPageStarted(webView, ORIGIN + "/", null);
    client.onReceivedError(webView, request(ORIGIN + "/", true), null);
    assertEquals(unavailable(), screen());

    client.onPageStarted(webView, ORIGIN + "/", null);
    // A 404 on an app page is ignored, a 404 from the API host shows unavailable, and a 500 on the
    // origin does too.
    httpError(ORIGIN + "/missing", 404);
    assertEquals("loading", screen());
    httpError("https://api.app-host.example/me", 404);
    assertEquals(unavailable(), screen());
    client.onPageStarted(webView, ORIGIN + "/", null);
    httpError(ORIGIN + "/", 500);
    assertEquals(unavailable(), screen());
  }

  @Test
  public void sslErrorsAreCancelledAndOnlyOwnHostsShowUnavailable() {
    // The other host and the "xapp" look-alike only cancel; the bare host and its subdomain also
    // show unavailable, so the name must match whole or as a dot-separated subdomain.
    for (String url : new String[] {"https://cdn.other.example/a.js", "https://xapp-host.example/", "https://app-host.example/", "https://m.app-host.example/"}) {
      boolean[] cancelled = {false};
      SslErrorHandler handler = new SslErrorHandler() {
        @Override public void cancel() { cancelled[0] = true; }
        // proceed throws, so any attempt to continue past a certificate error fails the test.
        @Override public void proceed() { throw new AssertionError("proceeded on " + url); }
      };
      client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
      assertTrue(url, cancelled[0]);
      assertEquals(url, url.contains("//xapp") || url.contains("other") ? "loading" : unavailable(), screen());
      // Restarting the page brings back the loading screen before the next URL is tried.
      client.onPageStarted(webView, ORIGIN + "/", null);
    }
  }

  @Test
  public void crashedRendererShowsUnavailableAndRecreatesTheActivity() {
    // Returning true tells the WebView the app dealt with the lost renderer, so the process is not
    // killed.
    assertTrue(client.onRenderProcessGone(webView, null));
    assertEquals(unavailable(), screen());
    // Within 400 ms controller.get() returns another instance, meaning the activity was recreated.
    idle(400);
    assertNotSame(activity, controller.get());
  }

  @Test
  public void lateFinishOrCommitDoesNotHideAFailureScreen() {
    // The timeout shows offline first; a commit arriving afterwards, plus another second, must not
    // reveal the page.
    idle(15_000);
    client.onPageCommitVisible(webView, ORIGIN + "/");
    idle(1_000);
    assertEquals(offline(), screen());
    setOnline(true);
    httpError(ORIGIN + "/", 502);
    client.onPageCommitVisible(webView, ORIGIN + "/");
    idle(1_000);
    assertEquals(unavailable(), screen());
  }

  // Job 4: retry.

  @Test
  public void retryStaysOfflineWithoutNetworkAndReloadsTheLastUrlWithIt() {
    client.onPageStarted(webView, ORIGIN + "/games", null);
    // The about:blank start is not kept as the page to retry, so the later reload goes to /games.
    client.onPageStarted(webView, "about:blank", null);
    client.onReceivedError(webView, request(ORIGIN + "/games", true), null);
    // Without network a retry keeps the offline screen instead of loading.
    activity.findViewById(R.id.native_state_retry).performClick();
    assertEquals(offline(), screen());
    setOnline(true);
    activity.findViewById(R.id.native_state_retry).performClick();
    assertEquals("loading", screen());
    assertEquals(ORIGIN + "/games", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void returningNetworkRetriesAndLostNetworkShowsOffline() {
    ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
    // The callbacks are copied so both loops run over the same fixed list.
    List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(manager).getNetworkCallbacks());
    // Losing the network shows offline even during the first load.
    for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onLost(manager.getActiveNetwork());
    assertEquals(offline(), screen());
    setOnline(true);
    // A returning network reloads; no page had started, so the origin itself is loaded.
    for (ConnectivityManager.NetworkCallback callback : callbacks) callback.onAvailable(manager.getActiveNetwork());
    assertEquals("loading", screen());
    assertEquals(ORIGIN, shadowOf(webView).getLastLoadedUrl());
  }

  // Job 5: links and downloads.

  private void openWindow(String url) {
    // The hit-test result supplies the link's URL; onCreateWindow returns false, so no second
    // WebView is made.
    shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
    assertFalse(chrome.onCreateWindow(webView, false, true, null));
  }

  @Test
  public void newWindowLinksStayInsideOnlyOnHttpsInternalHosts() {
    // An https subdomain of the origin and the OAuth host load in place with no outside intent.
    for (String inside : new String[] {"https://a.app-portal.example/x", "https://oauth.vk.com/authorize"}) {
      openWindow(inside);
      assertEquals(inside, shadowOf(webView).getLastLoadedUrl());
      assertNull(nextStarted());
    }
    // A look-alike host and a plain-http link to the app's host open outside through ACTION_VIEW.
    for (String outside : new String[] {"https://xapp-portal.example/", "http://app-portal.example/x"}) {
      openWindow(outside);
      Intent view = nextStarted();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(outside, view.getDataString());
    }
    // Outside links leave the WebView's URL where the last inside link put it.
    assertEquals("https://oauth.vk.com/authorize", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void downloadsOpenOutside() {
    // A download is handed to another app by URL instead of being fetched in the WebView.
    shadowOf(webView).getDownloadListener().onDownloadStart(ORIGIN + "/report.pdf", "ua", "attachment", "application/pdf", 10);
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(ORIGIN + "/report.pdf", view.getDataString());
  }

  // Job 6: push deep links.

  @Test
  public void pushPathLoadsOnLaunchAndOnNewIntent() {
    // A "path" extra is appended to the origin on launch and on a new intent.
    launch(new Intent(Intent.ACTION_MAIN).putExtra("path", "/chat/5"));
    assertEquals(ORIGIN + "/chat/5", shadowOf(webView).getLastLoadedUrl());
    controller.newIntent(new Intent().putExtra("path", "/news/1"));
    assertEquals(ORIGIN + "/news/1", shadowOf(webView).getLastLoadedUrl());
    // "chat" lacks the leading slash and "//x" begins with two, and both are ignored, leaving
    // /news/1 loaded.
    controller.newIntent(new Intent().putExtra("path", "chat"));
    controller.newIntent(new Intent().putExtra("path", "//x"));
    assertEquals(ORIGIN + "/news/1", shadowOf(webView).getLastLoadedUrl());
  }

  // Job 7: image upload.

  private static WebChromeClient.FileChooserParams params(String accept, int mode) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return new String[] {accept}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept).addCategory(Intent.CATEGORY_OPENABLE); }
    };
  }

  /** Opens the image chooser, answers it as the picked app would, and returns what the page got. */
  private List<Uri[]> pick(int resultCode, Intent data) {
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    // True claims the callback, so the page waits for this chooser's single answer.
    assertTrue(chrome.onShowFileChooser(webView, callback, params("image/*", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
    IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    assertTrue(chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // The camera intent is the first initial intent; its output goes to a FileProvider content
    // URI.
    Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content", output.getScheme());
    assertEquals("ru.pririvo.app.fileprovider", output.getAuthority());
    // The result is fed back as the picked app would return it.
    shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
    // OK with no data means a camera shot, so the page gets the camera's output URI.
    if (resultCode == Activity.RESULT_OK && data == null) assertArrayEquals(new Uri[] {output}, answers.get(0));
    return answers;
  }

  @Test
  public void imageChooserAnswersThePageOnce() {
    Uri one = Uri.parse("content://gallery/1");
    Uri two = Uri.parse("content://gallery/2");
    List<Uri[]> single = pick(Activity.RESULT_OK, new Intent().setData(one));
    assertEquals(1, single.size());
    assertArrayEquals(new Uri[] {one}, single.get(0));

    ClipData clip = ClipData.newRawUri("", one);
    clip.addItem(new ClipData.Item(two));
    Intent several = new Intent();
    several.setClipData(clip);
    // Several picks come through ClipData and reach the page in order as one array.
    assertArrayEquals(new Uri[] {one, two}, pick(Activity.RESULT_OK, several).get(0));

    assertEquals(1, pick(Activity.RESULT_OK, null).size());

    // Cancelling still answers once, with null, so the page's file input is released.
    List<Uri[]> cancelled = pick(Activity.RESULT_CANCELED, null);
    assertEquals(1, cancelled.size());
    assertNull(cancelled.get(0));
  }

  @Test
  public void otherFileInputsGoToTheBridge() {
    // Other accept types are not handled here; the intent started is the one params.createIntent
    // builds.
    chrome.onShowFileChooser(webView, uris -> {}, params("application/pdf", WebChromeClient.FileChooserParams.MODE_OPEN));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    assertEquals("application/pdf", picker.getType());
  }

  // Job 8: JavaScript dialogs.

  private static final class Result implements JsResult.ResultReceiver {
    /**
     * Null until the dialog completes; result.getResult() then gives true for confirm and false
     * for cancel.
     */
    Boolean confirmed;
    String text;

    @Override
    public void onJsResultComplete(JsResult result) {
      confirmed = result.getResult();
      // Only a prompt result carries text.
      if (result instanceof JsPromptResult prompt) text = prompt.getStringResult();
    }
  }

  private static void press(int button) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((AlertDialog) dialog).getButton(button).performClick();
    // idle(0) runs the completion posted by the button, so the receiver's fields are set before
    // the asserts.
    idle(0);
  }

  @Test
  public void dialogsConfirmOrCancelTheScript() {
    Result alert = new Result();
    assertTrue(chrome.onJsAlert(webView, ORIGIN, "Hi", new JsResult(alert)));
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(alert.confirmed);

    JsResult confirm = new JsResult(new Result());
    chrome.onJsConfirm(webView, ORIGIN, "Sure?", confirm);
    press(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(shadowOf(confirm).wasCancelled());

    Result prompt = new Result();
    // The prompt's default value, with its padding, is returned trimmed when confirmed.
    chrome.onJsPrompt(webView, ORIGIN, "Name?", "  Ivan  ", new JsPromptResult(prompt));
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(prompt.confirmed);
    assertEquals("Ivan", prompt.text);

    // Once the activity is finishing, no dialog is shown; the confirm is cancelled at once and
    // still reported as handled.
    activity.finish();
    JsResult late = new JsResult(new Result());
    assertTrue(chrome.onJsConfirm(webView, ORIGIN, "Still?", late));
    assertTrue(shadowOf(late).wasCancelled());
  }
}
