/*
 * Runs a foreground service for a voice call. start asks the system to start it, and
 * onStartCommand promotes it to the foreground with a silent ongoing notification, then takes a
 * partial wake lock and a Wi-Fi lock. On Android O and later, createChannel must have made the
 * CHANNEL_ID channel before the notification is posted. stop, or removal of the app's task, stops
 * the service, and onDestroy releases the locks, which are kept in fields and reused across
 * repeated start commands.
 */
package ru.pririvo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground-сервис голосового разговора. Показывает постоянное уведомление
 * и на время разговора удерживает WakeLock и Wi-Fi lock; при остановке
 * сервиса они освобождаются.
 */
public class VoiceCallService extends Service {
    private static final String TAG = "TacticalVoice";
    static final String CHANNEL_ID = "voice_call";
    /**
     * A fixed id means repeated start commands replace the same notification rather than adding
     * new ones.
     */
    private static final int NOTIFICATION_ID = 4107;
    private static final String EXTRA_TITLE = "title";
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    static void start(Context context, String title) {
        Intent intent = new Intent(context, VoiceCallService.class).putExtra(EXTRA_TITLE, title);
        // A refused start is logged and swallowed, so the caller carries on without the service.
        try { ContextCompat.startForegroundService(context, intent); }
        catch (Exception error) { Log.w(TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043d\u044f\u0442\u044c \u0441\u043b\u0443\u0436\u0431\u0443 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u0430", error); }
    }

    static void stop(Context context) { context.stopService(new Intent(context, VoiceCallService.class)); }

    static void createChannel(NotificationManager manager, String name) {
        // Notification channels exist only from API 26, so there is nothing to create below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Канал без звука и бейджа.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false); channel.setSound(null, null); manager.createNotificationChannel(channel);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extra gives a null title, which falls back to the generic text.
        String title = intent == null ? null : intent.getStringExtra(EXTRA_TITLE);
        Notification notification = buildNotification(title);
        try {
            // From Q on, the service declares the microphone foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTIFICATION_ID, notification);
        } catch (Exception error) {
            // Без успешного startForeground ничего не продолжаем.
            Log.w(TAG, "\u0421\u043b\u0443\u0436\u0431\u0430 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u0430 \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u043b\u0430\u0441\u044c", error); stopSelf(); return START_NOT_STICKY;
        }
        // Locks are taken only after startForeground succeeded, because the failure path returns
        // before this line.
        acquireLocks();
        // Не перезапускаемся после того, как система убила процесс.
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String title) {
        Intent openIntent = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is set because newer Android versions require the mutability of a
        // PendingIntent to be stated; FLAG_UPDATE_CURRENT updates the matching existing
        // PendingIntent.
        PendingIntent openPending = PendingIntent.getActivity(this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null or whitespace-only title uses the generic text; otherwise the trimmed title is
        // formatted into the channel text.
        String contentText = title == null || title.trim().isEmpty()
                ? getString(R.string.voice_call_text)
                : getString(R.string.voice_call_text_channel, title.trim());
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once, without a
        // delay.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(ContextCompat.getColor(this, R.color.notification_accent))
                .setContentTitle(getString(R.string.voice_call_title)).setContentText(contentText)
                .setContentIntent(openPending).setOngoing(true).setSilent(true).setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW).setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE).build();
    }

    private void acquireLocks() {
        // One failure skips the remaining steps, so a failed wake lock also leaves Wi-Fi unlocked,
        // but the service keeps running.
        try {
            // The wake lock timeout below is 6 × 60 × 60 × 1000 = 21,600,000 ms.
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PririVo:voice");
                // Without reference counting, one release frees the lock however many start
                // commands acquired it.
                wakeLock.setReferenceCounted(false);
            }
            // Ограничение по времени, чтобы забытый разговор не держал CPU бесконечно.
            wakeLock.acquire(6L * 60L * 60L * 1000L);
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The low-latency Wi-Fi mode is used from Q on, and the high-performance mode on
                // earlier versions.
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wifiManager.createWifiLock(mode, "PririVo:voice");
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        } catch (Exception error) { Log.w(TAG, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0435\u0440\u0436\u0430\u0442\u044c \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u043e\u0440 \u0438\u043b\u0438 Wi-Fi", error); }
    }

    private void releaseLocks() {
        try {
            // Only locks that are currently held are released.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) { /* Освобождение ресурса не должно вызывать второй краш. */ }
    }

    /**
     * Removing the app's task also ends the call service.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { stopSelf(); super.onTaskRemoved(rootIntent); }
    /**
     * The locks are released whenever the service is destroyed, whether through stop or stopSelf.
     */
    @Override public void onDestroy() { releaseLocks(); super.onDestroy(); }
    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
