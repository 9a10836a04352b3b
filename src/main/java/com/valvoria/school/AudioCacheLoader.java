/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread, in the order
 * they arrive. Each request fills a fresh AudioCacheMap from disk under a cancel token that
 * onDestroy can trip. Only a complete, uncancelled load is registered with AudioCacheService, and
 * that happens before the result broadcast goes out.
 */
package com.valvoria.school;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file named by extra FILENAME, registers the map with AudioCacheService and
 * answers with one local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * volatile, because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile CacheTask cacheTask;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityUtils.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        CacheTask task = cacheTask;
        // Stops a load that is still running when the service is torn down; load then returns
        // early and the reply is CANCELLED.
        if (task != null)
            task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent gets no reply at all.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
        // Stays ERROR when the file name is missing or empty, and for read failures other than a
        // missing file.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0)
        {
            AudioCacheMap cacheMap = new AudioCacheMap();
            CacheTask task = new CancelSignal();
            cacheTask = task;
            try
            {
                cacheMap.load(this, fileName, task);
                if (task.isCancelled())
                    result = "CANCELLED";
                else
                {
                    // the service finds the map by file name when LOADED arrives
                    AudioCacheService.registerCache(fileName, cacheMap);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // The token belongs to this request only, so it is dropped once the request ends.
            cacheTask = null;
        }
        // Example: a missing file gives the action
        // com.valvoria.school.AudioCacheLoader.broadcast.FILE_NOT_FOUND, and the copied extras,
        // FILENAME included, let the receiver tell requests apart.
        Intent reply = new Intent("com.valvoria.school.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            reply.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(reply);
    }
}
