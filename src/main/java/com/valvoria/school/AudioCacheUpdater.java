/*
 * For a SET_DOWNLOADED request, loads the audio cache map stored in the named file, sets the given
 * key's path, marks it ready and DOWNLOADED, and saves the map back. It reports SAVED, CANCELLED
 * or ERROR by local broadcast, with the request's extras attached. Each load and save runs under a
 * fresh CancelSignal held in cacheTask, which a CANCEL start command signals on the main thread
 * before leaving the foreground and stopping the service. onStartCommand counts requests and, on
 * Android O and later, raises a quiet foreground notification on the channel made in onCreate.
 * onHandleIntent lowers the count after each request and drops the foreground when none remain.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    private boolean foreground;
    /**
     * The signal of the load or save now running, or null between steps and after a save that
     * finished.
     */
    private CacheTask cacheTask;
    /** Requests started and not yet handled; guarded by this. */
    private int queuedRequests;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sent when a load or save returns with its signal set; the copied extras hand the key, path
     * and filename back to the receiver.
     */
    private void broadcastCancelled(Intent intent) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.valvoria.school.AudioCacheUpdater.broadcast.CANCELLED");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            retIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(retIntent);
    }

    /**
     * Sent for each failure: a missing or empty extra, an IOException from load, or an IOException
     * from save. Extras are copied only when the request has them.
     */
    private void broadcastError(Intent intent) {
        Intent retIntent = new Intent();
        retIntent.setAction("com.valvoria.school.AudioCacheUpdater.broadcast.ERROR");
        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            retIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(retIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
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
        if (intent != null) {
            String action = intent.getAction();
            // Comparing from the constant side lets a null action fall through without an
            // exception; any other action, CANCEL included, does nothing here.
            if ("com.valvoria.school.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valvoria.school.extra.AUDIO_CACHE_FILENAME");
                // The three extras are checked in order, and the first missing or empty one sends
                // a single ERROR with no file access; for example, an empty key reaches the
                // broadcast under its else.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.valvoria.school.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.valvoria.school.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // load the existing cache map; a missing file is not an error
                            boolean error = false;
                            // Set when the load is cancelled, so the update and the save below are
                            // skipped.
                            boolean cancelled = false;
                            // onDestroy, running on the main thread, may cancel the task and
                            // null the field while load or save runs, so the task is kept here.
                            CacheTask task = cacheTask = new CancelSignal();
                            try {
                                // Load fills the newly built map from the file; both it and save
                                // take the task so a CANCEL can interrupt them.
                                cacheMap.load(this, filename, task);
                                if (task.isCancelled()) {
                                    cancelled = true;
                                    broadcastCancelled(intent);
                                }
                                // Between the two steps a CANCEL finds no task to signal, while
                                // stopSelf still stops the service; the save gets its own signal.
                                cacheTask = null;
                            } catch (FileNotFoundException e) {
                                // intentionally disregard
                            } catch (IOException e) {
                                // FileNotFoundException is caught before this handler because it
                                // is a subclass of IOException, so only other read failures reach
                                // here.
                                e.printStackTrace();
                                error = true;
                                broadcastError(intent);
                                cacheTask = null;
                            }
                            if (!error && !cancelled) {
                                // update path, set ready, & mark downloaded
                                cacheMap.setPath(key, path);
                                cacheMap.setReady(key, true);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                                // save the cache map
                                error = true;
                                if (filename != null && filename.length() > 0) {
                                    // A new signal is needed because the load's signal may already
                                    // be used; a cancel aimed at the load must not affect the
                                    // save.
                                    task = cacheTask = new CancelSignal();
                                    try {
                                        cacheMap.save(this, filename, task);
                                        // A cancelled save still counts as no error, so it sends
                                        // CANCELLED but never ERROR.
                                        cancelled = task.isCancelled();
                                        if (cancelled) {
                                            broadcastCancelled(intent);
                                        } else {
                                            cacheTask = null;
                                            Intent retIntent = new Intent();
                                            retIntent.setAction("com.valvoria.school.AudioCacheUpdater.broadcast.SAVED");
                                            retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                retIntent.putExtras(intent.getExtras());
                                            }
                                            broadcastManager.sendBroadcast(retIntent);
                                        }
                                        // This line is reached after both the SAVED and CANCELLED
                                        // outcomes.
                                        error = false;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (error) {
                                    broadcastError(intent);
                                }

                            }

                        } else {
                            broadcastError(intent);
                        }
                    } else {
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            }
            else if ("com.valvoria.school.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Foreground ends once no other request is queued, and the next onStartCommand raises it
        // again.
        synchronized (this) {
            // A null intent reaches here without having been counted in onStartCommand, so the
            // count can drop below zero, and <= 0 still ends the foreground.
            if (--queuedRequests <= 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Only non-null requests are counted, matching the decrement each one gets in
        // onHandleIntent.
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
                // Each request reposts the same notification id, which is also the id
                // AudioCacheSaver uses, so repeated requests update a single notification.
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL is handled here because the worker thread is busy with the load or save it
            // must stop; the intent still queues to onHandleIntent afterwards.
            if ((action != null) && action.equals("com.valvoria.school.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                // stopSelf leads to onDestroy, which cancels again and nulls cacheTask, and that
                // is why onHandleIntent works through a local task reference.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
