/*
 * Launches MainActivity with a launcher intent, as the home screen would, and checks the state
 * right after setup. The WebView is loading the app's origin with the app's own WebView and chrome
 * clients attached, yet is kept invisible while the native logo and progress show. All five
 * notification channels already exist.
 */
package ru.pririvo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launchLoadsTheWebAppUnderTheLoadingScreen() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    MainActivity activity = controller.get();
    WebView webView = activity.getBridge().getWebView();
    assertEquals("https://app-portal.example", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).getWebViewClient() instanceof TacticalWebViewClient);
    assertTrue(shadowOf(webView).getWebChromeClient() instanceof TacticalWebChromeClient);
    // The page stays hidden and the failure content is GONE until a reveal or a failure changes
    // them.
    assertEquals(View.INVISIBLE, webView.getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.native_state_logo).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.native_state_progress).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.native_state_content).getVisibility());
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    for (String channel : new String[] {"games", "chat", "news", "retention", "voice_call"}) {
      // The channel ID is the assertion message, so a failure names the missing channel.
      assertTrue(channel, manager.getNotificationChannel(channel) != null);
    }
  }
}
