/*
 * Stand-in for the device's WebView provider, which Robolectric does not have. It is no part of
 * the app: registered for every Robolectric run (src/test/resources/robolectric.properties), it
 * gives the WebView package that Capacitor's Bridge reads, the ServiceWorkerController that the
 * Bridge hands its service-worker client to, and the provider's reading of a file chooser's
 * result. Robolectric's own WebView shadow does the rest.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewProvider extends ShadowWebView {
  static final String PACKAGE = "com.google.android.webview";
  static final String VERSION = "130.0.6723.0";

  /** The package a test set through ShadowWebView, else the provider this stand-in plays. */
  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
    if (set != null) return set;
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionName = VERSION;
    return info;
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
      return CONTROLLER;
    }
  }

  @Implements(WebChromeClient.FileChooserParams.class)
  public static class FileChooser {
    /** The picked file of a chooser that answered OK, else null, which tells the page "cancelled". */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
      return picked == null ? null : new Uri[] {picked};
    }
  }

  /** Keeps the client that service-worker requests would go to. */
  static final class Controller extends ServiceWorkerController {
    ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      throw new UnsupportedOperationException("no service-worker settings in this stand-in");
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }
}
