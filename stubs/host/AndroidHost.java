/*
 * Start of the app in its Android host here, Robolectric; no part of the app. Like a launcher,
 * it asks the package manager for the app's launcher intent, starts that activity with it and
 * prints what the screen shows. Run it as README.md says:
 *   mvn -q test -Dtest=host.AndroidHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {
  @Test
  public void launch() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
    System.out.println("Started " + start.getName() + " with " + launcher);
    if (activity instanceof BridgeActivity bridgeActivity) {
      WebView webView = bridgeActivity.getBridge().getWebView();
      System.out.println("WebView loads " + shadowOf(webView).getLastLoadedUrl()
          + (webView.getVisibility() == View.VISIBLE ? ", shown" : ", hidden under the native state screen"));
    }
    printViews(activity.getWindow().getDecorView());
  }

  private static void printViews(View view) {
    if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
      String name = view.getResources().getResourceEntryName(view.getId());
      String text = view instanceof TextView textView ? " \"" + textView.getText() + "\"" : "";
      System.out.println("  " + name + (view.isShown() ? " shown" : " hidden") + text);
    }
    if (view instanceof android.view.ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) printViews(group.getChildAt(index));
    }
  }
}
