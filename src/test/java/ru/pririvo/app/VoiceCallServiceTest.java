/*
 * Tests VoiceCallService by capturing the intent that VoiceCallService.start sends and running it
 * through Robolectric's service lifecycle. The checks cover the foreground notification, the wake
 * lock and Wi-Fi lock the service takes, and their release on stop or when the task is removed.
 */
package ru.pririvo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallServiceTest {
  /**
   * JUnit makes a new test instance per test, so each test gets its own launched activity.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  /** Starts the service the way Android does with the intent that VoiceCallService.start sent. */
  private ServiceController<VoiceCallService> start(String title) {
    VoiceCallService.start(activity, title);
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    // create() then startCommand with flags 0 and start ID 1 replays what the system does after
    // startForegroundService or startService.
    return Robolectric.buildService(VoiceCallService.class, intent).create().startCommand(0, 1);
  }

  private int wifiLocks() {
    return shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
  }

  @Test
  public void callRunsInTheForegroundAndStopFreesTheLocks() {
    // The title's surrounding spaces are trimmed before it is put into the notification text.
    ServiceController<VoiceCallService> service = start("  Отряд 7 ");
    assertEquals(4107, shadowOf(service.get()).getLastForegroundNotificationId());
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("voice_call", notification.getChannelId());
    assertEquals("Идёт разговор: Отряд 7", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    // The Wi-Fi lock is counted through the application context's WifiManager shadow.
    assertEquals(1, wifiLocks());

    VoiceCallService.stop(activity);
    // stop only asks for the service to be stopped, so the test destroys it itself; the locks must
    // be released in that destroy.
    assertEquals(VoiceCallService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertFalse(wakeLock.isHeld());
    assertEquals(0, wifiLocks());
  }

  @Test
  public void blankTitleGivesTheGenericText() {
    // A title of only spaces gives the generic text with nothing appended.
    Notification notification = shadowOf(start(" ").get()).getLastForegroundNotification();
    assertEquals("Идёт разговор", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void removingTheTaskEndsTheCall() {
    ServiceController<VoiceCallService> service = start("x");
    // Removing the task makes the service stop itself; destroy then frees both locks.
    service.get().onTaskRemoved(new Intent());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(0, wifiLocks());
  }
}
