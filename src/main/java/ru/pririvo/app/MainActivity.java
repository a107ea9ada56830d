/*
 * Hosts the app's web pages in the Capacitor bridge WebView and covers it with a native status
 * overlay until the page can be shown. onCreate sets up the window, WebView, overlay and network
 * watch, then package-visible methods such as rememberUrl, showContent, showOffline and
 * showUnavailable move a small state machine that decides what the overlay shows. The state field,
 * lastUrl and two main-thread handlers are shared by those paths: handler holds the load timeout
 * and the delayed recreate, logoHandler holds the logo animation ticks and deferred reveals. The
 * page is never revealed before the intro logo animation has finished.
 */
package ru.pririvo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

@SuppressWarnings("deprecation")
public class MainActivity extends BridgeActivity {
  private static final String APP_ORIGIN = "https://app-portal.example";
  /**
   * Intro timing: the reveal can come no sooner than 320 + 1500 = 1820 ms after the intro starts,
   * and the first loop tick follows 500 ms later, at 2320 ms.
   */
  private static final long INTRO_DELAY_MS = 320L;
  private static final long INTRO_MS = 1500L;
  private static final long LOOP_PERIOD_MS = 2200L;
  /**
   * If the state is still LOADING this long after the last showLoading call, the overlay switches
   * to unavailable or offline.
   */
  private static final long LOAD_TIMEOUT_MS = 15_000L;
  /**
   * OFFLINE and UNAVAILABLE make showContent a no-op until retry moves the state back to LOADING.
   */
  private enum State { LOADING, OFFLINE, UNAVAILABLE, CONTENT }

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Kept apart from handler so that stopLogo can clear logo ticks and deferred reveals without
   * dropping the load timeout.
   */
  private final Handler logoHandler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance, so a removal or re-post of the loop tick refers to the same
   * object.
   */
  private final Runnable logoTick = this::playLogoLoop;
  private WebView webView;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Only http or https URLs replace this; retry reloads it.
   */
  private String lastUrl = APP_ORIGIN;
  private State state = State.LOADING;
  private View stateView;
  private TextView stateEyebrow;
  private TextView stateTitle;
  private TextView stateMessage;
  private ProgressBar stateProgress;
  private ImageView stateLogo;
  private View stateContent;
  private Button retryButton;
  private boolean logoRunning;
  private boolean introPlayed;
  /**
   * Uptime at which the intro ends; it stays 0 until the intro starts, so the wait computed in
   * showContent is negative and nothing is deferred.
   */
  private long introEndsAt;
  /**
   * Elapsed-realtime start point for the one-time launch duration report.
   */
  private long createdAt;
  private boolean launchReported;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    createdAt = SystemClock.elapsedRealtime();
    BootReporter.installCrashHandler(this);
    BootReporter.reportPreviousCrash(this);
    // Capacitor plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(NativeShellPlugin.class);
    super.onCreate(savedInstanceState);
    configureSystemUi();
    createNotificationChannels();

    // Without a bridge WebView the rest of setup is skipped and webView stays null, which the null
    // checks in the later methods allow for.
    if (getBridge() == null || getBridge().getWebView() == null) return;
    webView = getBridge().getWebView();
    configureWebView();
    attachStateView();
    watchNetwork();
    getBridge().setWebViewClient(new TacticalWebViewClient(getBridge(), this));
    webView.setWebChromeClient(new TacticalWebChromeClient(getBridge(), this));
    // A launch intent carrying a path extra redirects the first load.
    handlePushIntent(getIntent());
    // Progress 100 with an http(s) URL means the page loaded before this point, so it is revealed
    // directly.
    if (webView.getProgress() == 100 && webView.getUrl() != null && webView.getUrl().startsWith("http")) showContent(webView.getUrl());
  }

  private void configureSystemUi() {
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.parseColor("#05050A"));
    // Content draws under the system bars; the overlay's insets listener pads its content back
    // inside them.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    controller.setAppearanceLightStatusBars(false);
    controller.setAppearanceLightNavigationBars(false);
  }

  private void configureWebView() {
    CookieManager manager = CookieManager.getInstance();
    manager.setAcceptCookie(true);
    manager.setAcceptThirdPartyCookies(webView, true);
    WebSettings settings = webView.getSettings();
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    // getCurrentWebViewPackage needs API 26, so older devices report a null engine.
    android.content.pm.PackageInfo provider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
    BootReporter.setEngine(provider == null ? null : provider.packageName + " " + provider.versionName, settings.getUserAgentString());
    webView.setBackgroundColor(Color.parseColor("#05050A"));
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setVerticalScrollBarEnabled(false);
    // Hidden until showContent makes it visible and fades it in.
    webView.setVisibility(View.INVISIBLE);
    // Remote debugging follows the debuggable flag of the installed build.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> openInBrowser(url));
  }

  private void openInBrowser(String url) {
    // Failures such as no app handling the URL are swallowed.
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (Exception ignored) {}
  }

  private void attachStateView() {
    ViewGroup content = findViewById(android.R.id.content);
    // Inflated with content only for layout params, then added last so it stacks above the
    // WebView.
    stateView = getLayoutInflater().inflate(R.layout.view_native_state, content, false);
    content.addView(stateView, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));
    stateEyebrow = stateView.findViewById(R.id.native_state_eyebrow);
    stateTitle = stateView.findViewById(R.id.native_state_title);
    stateMessage = stateView.findViewById(R.id.native_state_message);
    stateProgress = stateView.findViewById(R.id.native_state_progress);
    stateLogo = stateView.findViewById(R.id.native_state_logo);
    stateContent = stateView.findViewById(R.id.native_state_content);
    retryButton = stateView.findViewById(R.id.native_state_retry);
    // System bar insets become padding on stateContent and are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(stateView, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      stateContent.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    retryButton.setOnClickListener(v -> retry());
    // Starting in LOADING also starts the load timeout and the intro logo.
    showLoading();
  }

  private void watchNetwork() {
    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        // Network callbacks run off the main thread; only OFFLINE retries on its own, while
        // UNAVAILABLE waits for the button.
        runOnUiThread(() -> { if (state == State.OFFLINE) retry(); });
      }

      @Override
      public void onLost(Network network) {
        // Losing one network may leave another active, so connectivity is rechecked; a page
        // already shown is left alone.
        runOnUiThread(() -> { if (!isOnline() && state != State.CONTENT) showOffline(); });
      }
    };
    connectivityManager.registerDefaultNetworkCallback(networkCallback);
  }

  /**
   * Returns false when there is no active network, since its capabilities are then null; fetches
   * the manager lazily for calls made before watchNetwork.
   */
  boolean isOnline() {
    if (connectivityManager == null) connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    Network activeNetwork = connectivityManager.getActiveNetwork();
    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  void rememberUrl(String url) {
    if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) lastUrl = url;
    // Each call outside CONTENT restarts the 15 s timeout through showLoading.
    if (state != State.CONTENT) showLoading();
  }

  void showOffline() {
    showState(State.OFFLINE, getString(R.string.native_state_offline_eyebrow), getString(R.string.native_state_offline_title), getString(R.string.native_state_offline_message));
  }

  void showUnavailable() {
    showState(State.UNAVAILABLE, getString(R.string.native_state_error_eyebrow), getString(R.string.native_state_error_title), getString(R.string.native_state_error_message));
  }

  void showContent(String url) {
    // A page finishing after an error does not hide the error screen. Example: intro started at
    // uptime 10000 gives introEndsAt 11820; a call at 11000 waits 820 ms and calls again.
    if (state == State.OFFLINE || state == State.UNAVAILABLE || webView == null) return;
    if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) lastUrl = url;
    long wait = introEndsAt - SystemClock.uptimeMillis();
    if (wait > 0) {
      logoHandler.postDelayed(() -> showContent(url), wait);
      return;
    }
    stopLogo();
    // The 160 ms fade runs only when the page was not already showing; repeat calls just keep
    // alpha at 1.
    boolean firstReveal = state != State.CONTENT || webView.getVisibility() != View.VISIBLE;
    state = State.CONTENT;
    handler.removeCallbacksAndMessages(null);
    webView.setVisibility(View.VISIBLE);
    webView.animate().cancel();
    if (!launchReported) {
      launchReported = true;
      // Reported once per activity instance, with ms since onCreate and the URL path.
      BootReporter.report(this, "app_launch", null, SystemClock.elapsedRealtime() - createdAt, url == null ? null : Uri.parse(url).getPath());
    }
    if (firstReveal) {
      webView.setAlpha(0f);
      webView.animate().alpha(1f).setDuration(160).start();
    } else {
      webView.setAlpha(1f);
    }
    if (stateView != null && stateView.getVisibility() == View.VISIBLE) {
      stateView.animate().cancel();
      // Alpha is restored after hiding so the next showState shows the overlay opaque.
      stateView.animate().alpha(0f).setDuration(180).withEndAction(() -> {
        stateView.setVisibility(View.GONE);
        stateView.setAlpha(1f);
      }).start();
    }
  }

  public void markWebAppReady() {
    // Posted to the UI thread because showContent touches views.
    runOnUiThread(() -> showContent(webView == null ? null : webView.getUrl()));
  }

  void handleRendererCrash() {
    showUnavailable();
    // The 350 ms delay lets the error screen appear before the activity is rebuilt.
    handler.postDelayed(this::recreate, 350);
  }

  private void startLogo() {
    if (logoRunning || stateLogo == null) return;
    logoRunning = true;
    // Later loading phases skip the intro and go straight to the loop.
    if (introPlayed) {
      playLogoLoop();
      return;
    }
    introPlayed = true;
    introEndsAt = SystemClock.uptimeMillis() + INTRO_DELAY_MS + INTRO_MS;
    // The logo stays hidden for the 320 ms delay and appears when the intro drawable starts.
    stateLogo.setAlpha(0f);
    logoHandler.postDelayed(() -> {
      playLogo(R.drawable.native_logo_intro);
      stateLogo.setAlpha(1f);
    }, INTRO_DELAY_MS);
    logoHandler.postDelayed(logoTick, INTRO_DELAY_MS + INTRO_MS + 500L);
  }

  private void playLogoLoop() {
    // The loop ends itself once the state leaves LOADING or stopLogo clears logoRunning.
    if (!logoRunning || state != State.LOADING) return;
    playLogo(R.drawable.native_logo_loop);
    logoHandler.postDelayed(logoTick, LOOP_PERIOD_MS);
  }

  private void playLogo(int drawable) {
    // The tag holds the current resource id, so the drawable is reloaded only when switching
    // between intro and loop.
    if (stateLogo.getDrawable() == null || stateLogo.getTag() == null || (int) stateLogo.getTag() != drawable) {
      stateLogo.setImageResource(drawable);
      stateLogo.setTag(drawable);
    }
    if (stateLogo.getDrawable() instanceof AnimatedVectorDrawable vector) {
      // Stopping first makes start replay the animation from the beginning.
      vector.stop();
      vector.start();
    }
  }

  private void stopLogo() {
    logoRunning = false;
    if (stateLogo != null) stateLogo.setAlpha(1f);
    // Also drops any reveal that showContent deferred until the intro ends.
    logoHandler.removeCallbacksAndMessages(null);
  }

  private void showLoading() {
    showState(State.LOADING, getString(R.string.native_state_loading_eyebrow), getString(R.string.native_state_loading_title), getString(R.string.native_state_loading_message));
    handler.removeCallbacksAndMessages(null);
    // Example: still LOADING after 15 s with a working network shows unavailable; with none,
    // offline.
    handler.postDelayed(() -> {
      if (state == State.LOADING) {
        if (isOnline()) showUnavailable();
        else showOffline();
      }
    }, LOAD_TIMEOUT_MS);
  }

  private void showState(State nextState, String eyebrow, String title, String message) {
    // State is updated even before the overlay exists.
    state = nextState;
    if (stateView == null) return;
    // The WebView is hidden for error states but left as it is while loading.
    if (webView != null && nextState != State.LOADING) {
      webView.animate().cancel();
      webView.setVisibility(View.INVISIBLE);
    }
    stateView.animate().cancel();
    stateView.setAlpha(1f);
    stateView.setVisibility(View.VISIBLE);
    stateEyebrow.setText(eyebrow);
    stateTitle.setText(title);
    stateMessage.setText(message);
    boolean loading = nextState == State.LOADING;
    stateProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    stateLogo.setVisibility(loading ? View.VISIBLE : View.GONE);
    stateContent.setVisibility(loading ? View.GONE : View.VISIBLE);
    if (loading) startLogo(); else stopLogo();
  }

  private void retry() {
    if (webView == null) return;
    // Without connectivity nothing is reloaded and the offline screen stays.
    if (!isOnline()) {
      showOffline();
      return;
    }
    showLoading();
    webView.loadUrl(lastUrl);
  }

  void openTarget(String url) {
    if (url == null || url.trim().isEmpty()) return;
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    // Only https URLs on listed hosts load in the WebView; http, other schemes and URLs without a
    // host go to an external app.
    if ("https".equals(uri.getScheme()) && isInternalHost(host)) {
      webView.loadUrl(url);
    } else {
      openExternal(uri);
    }
  }

  void openExternal(Uri uri) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (Exception ignored) {}
  }

  private boolean isInternalHost(String host) {
    if (host == null) return false;
    // The dot in the suffix check means only real subdomains of the app domain match, not hosts
    // that merely end in the same letters.
    return host.equals("app-portal.example")
      || host.equals("www.app-portal.example")
      || host.endsWith(".app-portal.example")
      || host.equals("oauth.yandex.ru")
      || host.equals("passport.yandex.ru")
      || host.equals("id.vk.com")
      || host.equals("oauth.vk.com")
      || host.equals("login.vk.com");
  }

  private void handlePushIntent(Intent intent) {
    if (intent == null || webView == null) return;
    String path = intent.getStringExtra("path");
    // Only a path starting with a single slash is accepted; for example "/chat" is appended to
    // APP_ORIGIN, stored as lastUrl and loaded.
    if (path != null && path.startsWith("/") && !path.startsWith("//")) {
      lastUrl = APP_ORIGIN + path;
      webView.loadUrl(lastUrl);
    }
  }

  private void createNotificationChannels() {
    // Channels exist only from API 26; creating an existing ID again keeps its importance and user
    // settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("games", getString(R.string.notification_channel_games), NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel("chat", getString(R.string.notification_channel_chat), NotificationManager.IMPORTANCE_HIGH));
    manager.createNotificationChannel(new NotificationChannel("news", getString(R.string.notification_channel_news), NotificationManager.IMPORTANCE_DEFAULT));
    manager.createNotificationChannel(new NotificationChannel("retention", getString(R.string.notification_channel_retention), NotificationManager.IMPORTANCE_DEFAULT));
    VoiceCallService.createChannel(manager, getString(R.string.notification_channel_voice_call));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the newest intent so later getIntent calls return it.
    setIntent(intent);
    handlePushIntent(intent);
  }

  @Override
  public void onPause() {
    // Writes cookies to persistent storage before the activity leaves the foreground.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Clears the timeout, delayed recreate and logo ticks so none run after destruction;
    // unregister errors are ignored.
    handler.removeCallbacksAndMessages(null);
    logoHandler.removeCallbacksAndMessages(null);
    if (connectivityManager != null && networkCallback != null) {
      try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
    }
    super.onDestroy();
  }

}
