/*
 * Drives the NativeShell plugin the way the page does, posting JSON messages to the
 * "androidBridge" JavaScript interface. Replies are read back from the last script the bridge
 * evaluated in the WebView. Each test first resets FreshProcess and launches a new MainActivity.
 * The checks cover ready revealing the WebView, openExternal accepting some schemes and rejecting
 * others, and share. Share is tested both with text and with base64 data written to a cache file
 * and handed out through the FileProvider.
 */
package ru.pririvo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web page's calls, made as the page makes them: through Capacitor's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class NativeShellPluginTest {
  private MainActivity activity;
  private WebView webView;
  /**
   * Incremented per call, so each message has its own callbackId and a stale reply can be told
   * apart.
   */
  private int callbackId;

  @Before
  public void launch() throws Exception {
    FreshProcess.reset();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts the call and returns the answer that the bridge evaluates in the page. */
  private JSONObject call(String method, String options) throws Exception {
    String id = String.valueOf(++callbackId);
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // options is inserted as raw text, so callers must pass a JSON object literal such as "{}".
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"NativeShell\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // The reply can be produced off the main thread and posted back, so the loop idles the looper
    // and sleeps 25 ms up to 200 times, about five seconds, before failing.
    for (int tries = 0; tries < 200; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
        // For "window.Capacitor.fromNative({...})" the text between the first '(' and the last ')'
        // is the JSON reply; one carrying another callbackId is skipped and polling goes on.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        if (id.equals(answer.getString("callbackId"))) return answer;
      }
      Thread.sleep(25);
    }
    fail("no answer to " + method);
    // fail throws, so this return is never reached and only completes the method's declared
    // result.
    return null;
  }

  private void assertRejected(String message, JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    assertEquals(message, answer.getJSONObject("error").getString("message"));
  }

  @Test
  public void readyResolvesAndRevealsTheWebApp() throws Exception {
    assertTrue(call("ready", "{}").getBoolean("success"));
    // Two seconds of looper time cover the intro that must pass before the WebView is shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertFalse(activity.findViewById(R.id.native_state_logo).isShown());
  }

  @Test
  public void flushCookiesResolves() throws Exception {
    assertTrue(call("flushCookies", "{}").getBoolean("success"));
  }

  @Test
  public void openExternalOpensListedSchemesOutside() throws Exception {
    for (String url : new String[] {"mailto:a@b.c", "https://example.org"}) {
      assertTrue(call("openExternal", "{\"url\":\"" + url + "\"}").getBoolean("success"));
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(url, view.getDataString());
    }
  }

  @Test
  public void openExternalRejectsMissingUrlOtherSchemesAndNoApp() throws Exception {
    assertRejected("Не указан адрес", call("openExternal", "{}"));
    assertRejected("Схема адреса не поддерживается", call("openExternal", "{\"url\":\"ftp://x\"}"));
    // Uppercase HTTPS is rejected as well, so the scheme check is case-sensitive.
    assertRejected("Схема адреса не поддерживается", call("openExternal", "{\"url\":\"HTTPS://x\"}"));
    // With checkActivities on, Robolectric makes startActivity fail when nothing resolves the
    // intent, which is how the geo: link reaches the no-app rejection.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertRejected("Не найдено приложение для открытия ссылки", call("openExternal", "{\"url\":\"geo:0,0\"}"));
  }

  @Test
  public void shareSendsTextAndUrlThroughTheChooser() throws Exception {
    assertTrue(call("share", "{\"title\":\"T\",\"text\":\"Hi\",\"url\":\"x\"}").getBoolean("success"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The title is left out of EXTRA_TEXT; text and url are joined with a newline.
    assertEquals("Hi\nx", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareWritesDataToASanitizedFileSharedThroughTheProvider() throws Exception {
    // The bytes include 0 and -1, so the written file must match raw bytes, not text.
    byte[] bytes = {37, 80, 68, 70, 0, -1};
    String data = Base64.encodeToString(bytes, Base64.NO_WRAP);
    assertTrue(call("share", "{\"data\":\"" + data + "\",\"mimeType\":\"application/pdf\",\"fileName\":\"отчёт 1.pdf\"}").getBoolean("success"));
    // In "отчёт 1.pdf" the five Cyrillic letters and the space each become '_', while "1.pdf" is
    // kept, giving "______1.pdf".
    File file = new File(activity.getCacheDir(), "shared/______1.pdf");
    assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", stream.getScheme());
    assertEquals("ru.pririvo.app.fileprovider", stream.getAuthority());
    assertTrue(stream.getPath().endsWith("/______1.pdf"));
    // The read grant lets the app receiving the share open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void shareRejectsBadBase64AndMoreThan16MiB() throws Exception {
    // "QUJDR" has five characters, not a valid base64 length, and is rejected with the same
    // message used when the share menu cannot open.
    assertRejected("Не удалось открыть системное меню", call("share", "{\"data\":\"QUJDR\"}"));
    // This decodes to 16 MiB plus one byte, one past the accepted size.
    String large = Base64.encodeToString(new byte[16 * 1024 * 1024 + 1], Base64.NO_WRAP);
    assertRejected("Файл слишком большой для отправки", call("share", "{\"data\":\"" + large + "\"}"));
  }
}
