/*
 * Tests BootReporter against a local HttpServer on a free port, whose handler parses each request
 * body as JSON and adds it to a queue the tests poll. The handler answers 500 while failuresLeft
 * is positive and 204 after that, so a test can force one failed delivery. The tests check three
 * things. A crash stored in one launch is sent at the next launch, together with the launch
 * report. A failed send is repeated by flush, after which the stored queue empties. The stored
 * queue keeps only the twelve newest reports.
 */
package ru.pririvo.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local HTTP server plays the report server. */
@RunWith(RobolectricTestRunner.class)
public class BootReporterTest {
  /**
   * Filled on the server's thread and drained by next(); the blocking queue lets the test thread
   * wait for a report.
   */
  private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
  /**
   * Counts requests still to be answered with 500; after set(1) the first request reads 1 and gets
   * 500, the second reads 0 and gets 204, and later requests go negative and still get 204.
   */
  private final AtomicInteger failuresLeft = new AtomicInteger();
  private HttpServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, so the endpoint below is built from the port
    // actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try (InputStream body = exchange.getRequestBody()) {
        received.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
      } catch (Exception error) {
        throw new RuntimeException(error);
      }
      exchange.sendResponseHeaders(failuresLeft.getAndDecrement() > 0 ? 500 : 204, -1);
      exchange.close();
    });
    server.start();
    // The context "/" matches every path, so reports posted to /reports reach the handler.
    BootReporter.endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/reports";
    // Clears any handler left by an earlier launch, so the handler fetched in the crash test is
    // the one set during that test's launch.
    Thread.setDefaultUncaughtExceptionHandler(null);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private JSONObject next() throws InterruptedException {
    // Sending is asynchronous, so this waits up to ten seconds; null means nothing arrived.
    JSONObject report = received.poll(10, SECONDS);
    assertTrue("no report arrived", report != null);
    return report;
  }

  @Test
  public void storedCrashAndLaunchAreReportedAtTheNextLaunch() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    // The first launch is torn down and the crash is fed to the default handler; the crash report
    // is then expected to arrive only after the second launch below.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    JSONObject crash = next();
    assertEquals("app_crash", crash.getString("event"));
    assertTrue(crash.getString("detail").startsWith("java.lang.IllegalStateException: boom"));
    assertEquals("android", crash.getString("platform"));
    assertEquals("1.0.0", crash.getString("shell"));
    assertTrue(crash.getString("engine").startsWith("com.google.android.webview "));

    WebView webView = activity.getBridge().getWebView();
    shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "https://app-portal.example/feed");
    // Three seconds of main-looper time let posted work with delays up to that span run before the
    // launch report is awaited.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    JSONObject launch = next();
    assertEquals("app_launch", launch.getString("event"));
    assertEquals("/feed", launch.getString("path"));
    assertTrue(launch.getLong("ms") >= 0);
    // Equal install values in both reports show the value survives from one launch to the next.
    assertEquals(crash.getString("install"), launch.getString("install"));
  }

  @Test
  public void serverErrorKeepsTheReportForTheNextFlush() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    failuresLeft.set(1);
    BootReporter.report(context, "app_launch", null, 5, "/");
    assertEquals(5, next().getLong("ms"));
    BootReporter.flush(context);
    assertEquals(5, next().getLong("ms"));
    // The report leaves the stored queue only after delivery, off this thread, so this polls up to
    // 100 times 50 ms, about five seconds.
    for (int tries = 0; tries < 100 && queue(context).length() > 0; tries++) Thread.sleep(50);
    assertEquals(0, queue(context).length());
  }

  @Test
  public void queueKeepsTheNewestTwelve() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    server.stop(0);
    // With the server stopped every send fails; of the 14 reports e0 and e1 are dropped, leaving
    // e2 to e13 in order.
    for (int index = 0; index < 14; index++) BootReporter.report(context, "e" + index, null, -1, null);
    JSONArray queue = queue(context);
    assertEquals(12, queue.length());
    assertEquals("e2", queue.getJSONObject(0).getString("event"));
    assertEquals("e13", queue.getJSONObject(11).getString("event"));
  }

  /**
   * Reads the pending reports that BootReporter stores as a JSON array under "queue", treating a
   * missing key as empty.
   */
  private static JSONArray queue(Context context) throws Exception {
    return new JSONArray(BootReporter.prefs(context).getString("queue", "[]"));
  }
}
