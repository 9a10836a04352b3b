/*
 * Saves an in-memory audio cache map to the file named by the request's filename extra, on the
 * IntentService worker thread, and reports the outcome as a local broadcast: SAVED, CANCELLED or
 * ERROR, carrying the request's extras. The map is looked up through
 * AudioCacheService.getCacheMap. onStartCommand, on the main thread, counts each non-null request
 * and, on Android O and later, puts the service in the foreground with a quiet "saving"
 * notification. onHandleIntent lowers that count and leaves the foreground once it reaches zero. A
 * CANCEL start command signals the running task's CancelSignal and stops the service.
 */
package com.valvoria.school;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * The same notification id and channel id are used by AudioCacheUpdater.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    /**
     * True while startForeground is in effect; it is set on the main thread and cleared on the
     * worker thread, by CANCEL or in onDestroy.
     */
    private boolean foreground;
    /**
     * The cancel signal of the save now running, replaced for each request and read by CANCEL and
     * onDestroy.
     */
    private CacheTask cacheTask;
    /** Requests started and not yet handled; guarded by this. */
    private int queuedRequests;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O, and below it the service never enters
        // the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here lets a save still running on the worker thread see isCancelled and
        // return when the service is destroyed.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Starting at true means any early exit, such as no map found or an empty filename, ends
        // in an ERROR broadcast.
        boolean error = true;
        if (cacheMap != null) {
            if ((filename != null) && (filename.length() > 0)) {
                error = false;
                // A local reference: a CANCEL's stopSelf may have onDestroy clear the field
                // while the save runs.
                CacheTask task = cacheTask = new CancelSignal();
                try {
                    cacheMap.save(this, filename, task);
                    // The save returns normally whether it finished or was cancelled, so the
                    // signal picks between CANCELLED and SAVED.
                    if (task.isCancelled()) {
                        Intent retIntent = new Intent();
                        retIntent.setAction("com.valvoria.school.AudioCacheSaver.broadcast.CANCELLED");
                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            retIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(retIntent);
                    }
                    else
                    {
                        Intent retIntent = new Intent();
                        retIntent.setAction("com.valvoria.school.AudioCacheSaver.broadcast.SAVED");
                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            retIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(retIntent);
                    }

                } catch (IOException e) {
                    // An IOException from save skips both the SAVED and CANCELLED broadcasts,
                    // leaving ERROR as the only reply.
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            Intent retIntent = new Intent();
            retIntent.setAction("com.valvoria.school.AudioCacheSaver.broadcast.ERROR");
            retIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                retIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(retIntent);
        }
        // Foreground ends once no other request is queued, and the next onStartCommand raises it
        // again.
        synchronized (this) {
            // With two requests started the count is 2: the first to finish leaves 1 and the
            // notification stays, and the second leaves 0 and ends the foreground.
            if (--queuedRequests <= 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent is neither counted nor checked for CANCEL, but it is still passed to
        // super.
        if (intent != null) {
            synchronized (this) {
                queuedRequests++;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                // Every request posts the same notification id again, updating one notification
                // rather than adding more.
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent runs requests one
            // at a time, so a cancel queued there would wait behind the save it means to stop.
            if ((action != null) && action.equals("com.valvoria.school.AudioCacheSaver.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // Super queues the intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
