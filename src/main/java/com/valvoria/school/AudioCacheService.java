/*
 * Runs as an Android service that holds a map of audio entries for the selected cache file, starts
 * their downloads and has separate loader and saver services persist that map. Callers pick a
 * cache file with selectFile and then read or change entries through the AudioCacheControl
 * methods. Work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater by intents, and their results come back as local broadcasts that four inner
 * receivers turn into map updates and this service's own broadcasts. Each status change on the
 * current map stamps lastChangeTime, and saveCurrentCache saves only when that time is newer than
 * lastSaveTime, which is set when a SAVED broadcast arrives. A static registry keyed by file name
 * holds maps while they are loaded or saved. An ongoing foreground notification stays up until the
 * activeDownloads counter returns to zero.
 */
package com.valvoria.school;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valvoria.school.AudioCacheMap.CacheDeleteCallback;
import com.valvoria.school.CacheItem.CacheStatus;
import com.valvoria.school.FileDeleter.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * An empty string means no file is selected yet, and selectFile then adopts the new file
     * without saving. The name is also attached as AUDIO_CACHE_FILENAME to download and cancel
     * intents, so broadcasts that echo it can be matched to this cache.
     */
    private String currentFileName = "";
    /**
     * Names of the files whose save or load is in flight. They block a second request for the same
     * file and are compared with the FILENAME extra of saver and loader broadcasts. They are reset
     * to "" on completion, cancel or error, and when the receivers are registered.
     */
    private String savingFileName, loadingFileName;
    /**
     * A file to load once the running save reports back. Each of the saver receiver's three
     * outcomes starts this load and clears the name, and loadFile clears it when it starts that
     * file itself.
     */
    private String queuedFileName = "";
    /**
     * Wall-clock milliseconds, both starting at 0. hasUnsavedChanges compares them, so the map
     * counts as changed only after a status event newer than the last acknowledged save.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * An optional second listener. It is called after the STATUS_CHANGE broadcast, and only when
     * it is non-null.
     */
    private CacheEventListener statusListener;
    /**
     * Static, so it outlives a single service instance. It is created lazily in registerCache and
     * maps a cache file name to its map. Empty keys are rejected before any access, so no null key
     * reaches the ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;
    /**
     * URLs whose download was started here or reported as DOWNLOADING. The set is dropped to null
     * whenever it becomes empty, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Counts calls to showForegroundNotification. End-of-download broadcasts decrement it and
     * clamp it at 0. Reaching zero triggers a save and removes the foreground notification.
     */
    private int activeDownloads = 0;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Installed on every map the service adopts and cleared in onDestroy. A successful map-driven
     * deletion becomes a DELETED broadcast with the key and path. A failure becomes an ERROR
     * broadcast carrying the formatted unable_to_delete_file message.
     */
    private CacheDeleteCallback cacheDeleteCallback = new CacheDeleteCallback()
    {
        @Override
        public final void onDelete(String key, String filePath, boolean success)
        {
            if (success)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Built when the field is initialised, before onCreate. onCreate replaces it only if it is
     * null or EMPTY_CACHE, and attaches the event listener there.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(),cacheDeleteCallback);

    /**
     * Each status change first stamps lastChangeTime, which makes hasUnsavedChanges true. It then
     * broadcasts STATUS_CHANGE and finally notifies statusListener when one is set.
     */
    private CacheEventListener cacheListener = new CacheEventListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };


    /**
     * Needs a non-empty name and a non-null map. A name equal to savingFileName is dropped, so a
     * repeat request for a file already being saved does nothing until a saver broadcast resets
     * savingFileName. The intent carries only the file name, so the map is put in the static
     * registry under that name before the saver starts.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0 &&
            cacheMap != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            intent.putExtra("com.valvoria.school.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On API 26 and later a service started this way must call startForeground soon after
            // starting. ContextCompat uses a plain startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With a live instance this saves only when there are unsaved changes. Without one it sends
     * SAVE_CACHE with ONLY_IF_CHANGED, so onStartCommand applies the same check to
     * currentFileName, as no FILENAME extra is sent. In an instance that has seen no status
     * change, both times are 0 and no save starts.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        if (service != null)
            service.saveCurrentCache();
        else
        {
            Intent intent = new Intent("com.valvoria.school.AudioCache.action.SAVE_CACHE",
                      null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.valvoria.school.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    // if cacheMap is null, we delete the entry
    static public void registerCache(String key, AudioCacheMap cacheMap)
    {
        // Null or empty keys are ignored entirely, so they neither add nor remove entries.
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                    cacheMaps.put(key, cacheMap);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Prefix for boolean keys in the "AudioCacheService" preferences. For example, file "lesson1"
     * is recorded under "notfound_lesson1".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Records a file as gone so that mergeCacheFile skips it from then on. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    static private void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs =
                        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(NOTFOUND_PREFIX+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * registered under the key.
     */
    static public AudioCacheMap getCacheMap(String key)
    {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(key);
        return result;
    }

    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges is true. An empty
     * currentFileName is then dropped by startSaving.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Saves the current map under the given name with no change check. selectFile relies on this
     * to write the outgoing map under its old name before switching.
     */
    private void saveFile(String fileName)
    {
        startSaving(fileName, cache);
    }

    /**
     * When the registry already holds a map for fileName, that map is adopted and rewired to this
     * service's callbacks. With load true, entries of the outgoing map are merged into it first.
     * Otherwise a fresh empty map is registered and the loader is started, and the loader's LOADED
     * broadcast calls this again with load true.
     */
    private void setCurrentFile(final String fileName, boolean load)
    {
        // if there is already an entry in saved cache maps, use that
        AudioCacheMap savedMap = getCacheMap(fileName);
        if (savedMap == null)
        {
            // no saved map: start with an empty cache and load the file asynchronously
            cache = new AudioCacheMap(getDefaultCacheSize(),cacheDeleteCallback);
            // The listener is attached before registering, so status changes on the new map are
            // stamped and broadcast from the start.
            cache.eventListener = cacheListener;
            registerCache(fileName, cache);
            loadFile(fileName);
        }
        else
        {
            savedMap.deleteCallback = cacheDeleteCallback;
            savedMap.eventListener = cacheListener;
            // The merge is skipped when both references are the same map, as on a LOADED broadcast
            // that finds the map this method registered earlier, so a map is never merged into
            // itself.
            if (load && cache != null && savedMap != cache)
                savedMap.mergeFrom(cache);
            cache = savedMap;
        }
        // Updated only after cache has been swapped, so currentFileName and cache name the same
        // file again when the method returns.
        currentFileName = fileName;
    }

    /**
     * Each accessor from here to getFilePath delegates to the current map. When cache is null, as
     * after onDestroy, setters do nothing and getters return neutral values: false, "", -1 or
     * CacheStatus.NONE.
     */
    public final void setCached(String key, boolean cached)
    {
        if (cache != null)
            cache.setCached(key, cached);
    }

    public final boolean isAvailable(String key)
    {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * With no map, a temporary item from CacheItem.createTempItem is returned instead of asking a
     * map.
     */
    public final CacheItem getCacheItem(String key)
    {
        CacheItem result = null;

        if (cache != null)
            result = cache.getItem(key);
        else
            result = CacheItem.createTempItem();
        return result;
    }

    public final String getFileKey(String fileUrl)
    {
        return cache != null ? cache.getFileKey(fileUrl) : "";
    }

    public final String getCacheDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    public final boolean hasEntry(String key)
    {
        return cache != null ? cache.contains(key) : false;
    }

    @Override
    public final int getProgress(String key)
    {
        return cache != null ? cache.getProgress(key) : -1;
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheStatus status)
    {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final CacheStatus getStatus(String key)
    {
        return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
    }

    public final String getFilePath(String key)
    {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    /**
     * Needs a non-empty name that is not already being loaded. loadingFileName is set so that
     * loader broadcasts can be matched to this request, and a queued request for the same file is
     * cleared because it is now running.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 &&
            !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valvoria.school.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * fileName must be non-null, because length() is called on it directly. The file is skipped
     * when the preferences mark it not found or when it is the current file. MERGE_AND_DELETE is
     * the flag the loader receiver reads to tell merge results from normal loads.
     */
    public final void mergeCacheFile(String fileName)
    {
         if (fileName.length() > 0)
         {
             boolean not_found = false;
             if (fileName.length() > 0)
             {
                 SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                 if (prefs != null)
                     not_found = prefs.getBoolean(NOTFOUND_PREFIX+fileName, false);
             }
             if (!not_found && !fileName.equals(currentFileName))
             {
                 Intent intent = new Intent(this, AudioCacheLoader.class);
                 intent.putExtra("com.valvoria.school.extra.FILENAME", fileName);
                 intent.putExtra("com.valvoria.school.extra.MERGE_AND_DELETE", true);
                 startService(intent);
             }
         }
    }

    /**
     * fileName must be non-null. Selecting the current file returns at once. With no current file,
     * the new one is adopted with load true, so entries gathered so far are merged into any
     * registered map for it. Example with current "a" and new "b": "a" is registered and saved,
     * then "b" is set with load false.
     */
    public final void selectFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    setCurrentFile(fileName, true);
                    return;
                }
                // while files are being loaded or saved, cache maps are held in static member.
                //      we need to ensure that our current cache is registered in that list
                // so it remains in sync/ up to date.
                registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            // Runs even when cache is null, so switching files always happens. With load false,
            // the entries of the old file are not merged into the new one.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Returns false for a null key or when no download is pending.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null ?
            pendingDownloads.contains(key) : false;
    }

    /**
     * The set is created on first use. ArraySet ignores a key that is already present.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Only entries in QUEUED or DOWNLOADING get a CANCEL intent. The status is not changed here;
     * it becomes CANCELLED when FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fileUrl)
    {
        if (cache != null && fileUrl != null && fileUrl.length() > 0)
        {
            CacheStatus status = cache.getStatus(fileUrl);
            if (status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.valvoria.school.FileDownloader.action.CANCEL",
                      null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.valvoria.school.extra.FROM_URI", fileUrl);
                intent.putExtra("com.valvoria.school.extra.TIMESTAMP", System.currentTimeMillis());
                // we include current file name so receivers know which cacheService had
                // issued the download command.
                intent.putExtra("com.valvoria.school.extra.AUDIO_CACHE_FILENAME",currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * A plain request: no overwrite and no autoplay intent.
     */
    public final boolean downloadFile(String fileUrl, boolean autoplay)
    {
        return startDownload(fileUrl, false, autoplay, null);
    }

    /**
     * Built once and reused, so content text and progress set on it by earlier calls stay on the
     * builder. The notification is ongoing, alerts only once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one to the counter that the end-of-download handlers later decrement. Reusing
     * the same id makes startForeground replace the notification rather than add another.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true at once for a URL already pending, without sending a second request. A cached
     * entry whose file really exists is marked READY and answered with ALREADY_IN_CACHE.
     * Otherwise, with connectivity, the download is queued and true is returned. False means a
     * null or empty URL, no map, or no connection for an uncached entry.
     */
    public final boolean startDownload(String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fileUrl))
            return true;
        if (cache != null && fileUrl != null && fileUrl.length() > 0)
        {
            // With overwrite set the cache is not consulted, so an existing file is downloaded
            // again.
            boolean already = !overwrite && cache.isCached(fileUrl);
            String filePath = "";
            // we also make sure the file really does exist on file system, just as a double-check
            if (already)
            {
                filePath = cache.getFilePath(fileUrl);
                // An entry marked cached whose file is missing or has an empty path falls through
                // to a fresh download.
                already = filePath.length() > 0 && new File(filePath).exists();
            }
            if (already)
            {
                cache.setStatus(fileUrl, CacheStatus.READY);
                broadcastAlreadyInCache(fileUrl, filePath);
                return true;
            }
            else if (ConnectivityUtils.isConnected())
            {
                // we show the 'in progress' notification only for a download that starts; it is
                // removed once activeDownloads drops back to zero
                Notification notif = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification and counter increment happen before the request is
                // sent, so each started download is matched by one decrement in a receiver.
                showForegroundNotification(notif);
                cache.setStatus(fileUrl, CacheStatus.QUEUED);
                // create the directory
                new File(cache.getDirectory()).mkdirs();
                // The temporary path is stored on the entry, while the downloader is given the
                // final path as TO_PATH.
                String tempPath = cache.getTempPath(fileUrl);
                cache.setTempPath(fileUrl,tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valvoria.school.extra.FROM_URI", fileUrl);
                intent.putExtra("com.valvoria.school.extra.TO_PATH", cache.getFilePath(fileUrl));
                intent.putExtra("com.valvoria.school.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valvoria.school.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that issued it, so the receiver can decide
                // whether the result belongs to the current map or must go to AudioCacheUpdater.
                intent.putExtra("com.valvoria.school.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.valvoria.school.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.valvoria.school.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.valvoria.school.extra.OVERWRITE", overwrite);
                // reject error pages served as HTML
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.valvoria.school.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable);
                startService(intent);
                // Marked pending only after the request is sent. Any later call for the same URL
                // returns true early until a result removes it.
                addPendingDownload(fileUrl);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Also the id of the channel created in onCreate on API 26 and later.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * This and the other broadcast helpers send through LocalBroadcastManager, so only receivers
     * in this process see them. Each adds CATEGORY_DEFAULT, which the filters in onCreate also
     * require.
     */
    private void broadcastDownloading(String fileUrl, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.FROM_URI", fileUrl);
        intent.putExtra("com.valvoria.school.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name string, for example "DOWNLOADING".
     */
    private void broadcastStatusChange(String fileUrl, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.STATUS", status.name());
        intent.putExtra("com.valvoria.school.extra.FILE", fileUrl);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fileUrl, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.FROM_URI", fileUrl);
        intent.putExtra("com.valvoria.school.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileUrl, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.FROM_URI", fileUrl);
        intent.putExtra("com.valvoria.school.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileUrl, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.FROM_URI", fileUrl);
        intent.putExtra("com.valvoria.school.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers can tell this generic error from broadcastErrorMessage by the empty FILE extra and
     * the missing ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename empty for generic error
        intent.putExtra("com.valvoria.school.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valvoria.school.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The order matters: broadcastManager must exist before any broadcast helper or receiver
     * registration runs, and ConnectivityUtils is set up before startDownload can query it. On API
     * 26 and later the channel is created with low importance, hidden on the lock screen, and with
     * no badge, lights or vibration.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityUtils.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                                        Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map from field initialisation is kept unless it is null or EMPTY_CACHE, and it gets
        // the event listener either way.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(getDefaultCacheSize(),cacheDeleteCallback);
        cache.eventListener = cacheListener;
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object does not register it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter it = new IntentFilter("com.valvoria.school.FileDownloader.broadcast.DOWNLOADED");
            it.addAction("com.valvoria.school.FileDownloader.broadcast.DOWNLOADING");
            it.addAction("com.valvoria.school.FileDownloader.broadcast.PROGRESS");
            it.addAction("com.valvoria.school.FileDownloader.broadcast.CANCELLED");
            it.addAction("com.valvoria.school.FileDownloader.broadcast.ERROR");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, it);
        }
        if (saverReceiver == null)
        {
            IntentFilter it = new IntentFilter("com.valvoria.school.AudioCacheSaver.broadcast.SAVED");
            it.addAction("com.valvoria.school.AudioCacheSaver.broadcast.CANCELLED");
            it.addAction("com.valvoria.school.AudioCacheSaver.broadcast.ERROR");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, it);
                // Registering the saver receiver resets the saving guard, so a name left from
                // earlier cannot block new saves.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter it = new IntentFilter("com.valvoria.school.AudioCacheLoader.broadcast.LOADED");
            it.addAction("com.valvoria.school.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            it.addAction("com.valvoria.school.AudioCacheLoader.broadcast.CANCELLED");
            it.addAction("com.valvoria.school.AudioCacheLoader.broadcast.ERROR");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, it);
                // Registering the loader receiver resets the loading guard in the same way.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter it = new IntentFilter("com.valvoria.school.AudioCacheUpdater.broadcast.SAVED");
            it.addAction("com.valvoria.school.AudioCacheUpdater.broadcast.CANCELLED");
            it.addAction("com.valvoria.school.AudioCacheUpdater.broadcast.ERROR");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, it);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the service once the map is
     * released. Any unsaved changes are then handed to the saver. The callbacks are detached
     * because the map can stay in the static registry after this instance is gone. Setting cache
     * to null makes every accessor return its neutral value.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null)
        {
            cache.eventListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Strictly greater: a change stamped at 1000 with the last save acknowledged at 900 is
     * unsaved, while equal times count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY keeps Android from recreating the service
     * after it is killed while no start request is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.valvoria.school.AudioCache.action.START"))
        {
            // nothing to do, the service only needs to be running
        }
        else if (action.equals("com.valvoria.school.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving receives "" and does nothing.
            String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so an explicit SAVE_CACHE without it always
            // saves.
            boolean save = !intent.getBooleanExtra("com.valvoria.school.extra.ONLY_IF_CHANGED", false) ||
                        hasUnsavedChanges();
            if (save)
                saveFile(fileName);
        }
        else if (action.equals("com.valvoria.school.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback to the current file. loadFile drops an empty name or a file that is
            // already being loaded.
            String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.valvoria.school.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.valvoria.school.AudioCache.action.DOWNLOAD"))
        {
            // Passes overwrite, autoplay and the optional PendingIntent straight to startDownload,
            // which ignores a null or empty URL.
            String fileUrl = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valvoria.school.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valvoria.school.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                                    "com.valvoria.school.extra.AUTOPLAY_INTENT");
            startDownload(fileUrl,overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.valvoria.school.AudioCache.action.DELETE"))
        {
            String fileUrl = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            deleteCachedFile(fileUrl);
        }
        return START_NOT_STICKY;
    }

    /**
     * The deletion needs a writable cache and a cached entry. The result is true whenever deletion
     * was attempted, even when no path was known. The actual file delete runs asynchronously, so
     * true does not mean the file is already gone.
     */
    public final boolean deleteCachedFile(final String fileUrl)
    {
        // Examples: an uncached entry returns false, and a cached entry with an empty path returns
        // true without changing anything.
        boolean result = false;
        if (cache != null && fileUrl != null && fileUrl.length() > 0)
        {
            // ConnectivityUtils.isCacheAvailable must report the storage usable, and the entry
            // must be marked cached.
            if (ConnectivityUtils.isCacheAvailable() && cache.isCached(fileUrl))
            {
                final String filePath = cache.getFilePath(fileUrl);
                if (filePath != null && filePath.length() > 0)
                {
                    File file = new File(filePath);
                    // An existing file is deleted off the calling thread, and the map is updated
                    // only in the callback. A missing file is simply marked uncached and READY
                    // right away, with no DELETED broadcast.
                    if (file.exists())
                    {
                        FileDeleter deleter = new FileDeleter(new FileDeleteCallback()
                        {
                            @Override
                            public final void onResult(boolean success)
                            {
                                if (success)
                                {
                                    // After a successful delete the entry is uncached but READY.
                                    // Both calls go to whatever map cache holds when the callback
                                    // runs.
                                    cache.setCached(fileUrl, false);
                                    cache.setStatus(fileUrl,CacheStatus.READY);
                                    broadcastDeleted(fileUrl, filePath);
                                }
                                else
                                    broadcastErrorMessage(fileUrl,
                                            getString(R.string.unable_to_delete_file, filePath));
                            }
                        });
                        deleter.execute(filePath);
                    }
                    else
                    {
                        cache.setCached(fileUrl, false);
                        cache.setStatus(fileUrl,CacheStatus.READY);
                    }
                }
                // Set for every cached entry on available storage, whether or not a delete
                // actually started.
                result = true;
            }
        }
        return result;
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * for_this_cache is true when the broadcast's AUDIO_CACHE_FILENAME equals currentFileName.
     * Otherwise PROGRESS, DOWNLOADING, CANCELLED and ERROR are handled only when the current map
     * contains the key, and DOWNLOADED also forwards results for other cache files to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.valvoria.school.extra.AUDIO_CACHE_FILENAME");
            boolean for_this_cache = false;

            if (cacheFileName != null && cacheFileName.equals(currentFileName))
                for_this_cache = true;

            if ("com.valvoria.school.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                              (for_this_cache || cache.contains(key)))
                {
                    long progress = intent.getLongExtra("com.valvoria.school.extra.PROGRESS_BYTES", 0);
                    long outOf = intent.getLongExtra("com.valvoria.school.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.valvoria.school.extra.TO_PATH");
                    // get just the filename
                    String display = "";
                    if (toPath != null)
                    {
                        // Keeps only the last path segment for the notification text, trying '/'
                        // first and then '\\'. For example, "/data/files/a/b.mp3" shows "b.mp3",
                        // and a path with no separator is shown whole.
                        int ix = toPath.lastIndexOf('/');
                        if (ix < 0)
                            ix = toPath.lastIndexOf('\\');
                        if (ix >= 0)
                            display = toPath.substring(ix + 1);
                        else
                            display = toPath;
                    }
                    // The byte counts are cast to int for setProgress, with indeterminate set to
                    // false.
                    Notification notif = getNotificationBuilder()
                            .setContentText(display)
                            .setProgress((int)outOf, (int)progress, false)
                            .build();
                    // Uses the same id as the foreground notification, so the progress display
                    // replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            }
            else if ("com.valvoria.school.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                            (for_this_cache || cache.contains(key)))
                {
                    String toPath = intent.getStringExtra("com.valvoria.school.extra.TO_PATH");
                    // A download started from elsewhere becomes pending here, so its later result
                    // triggers the same bookkeeping as one started by startDownload.
                    cache.setStatus(key, CacheStatus.DOWNLOADING);

                    addPendingDownload(key);
                    broadcastDownloading(key, toPath);
                }
            }
            else if ("com.valvoria.school.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean decrement = false;
                String key = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (for_this_cache || cache.contains(key))
                    {
                        String toPath = intent.getStringExtra("com.valvoria.school.extra.TO_PATH");
                        // Marked cached before the DOWNLOADED status is set. The status change
                        // stamps lastChangeTime, so the next saveCurrentCache writes the new
                        // entry.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.valvoria.school.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.valvoria.school.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // A PendingIntent whose target was cancelled throws
                                    // CanceledException, which is swallowed so the bookkeeping
                                    // below still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce)
                                {
                                    // the autoplay target no longer exists
                                }
                            }
                        }
                        // Only results for this cache or for a pending key count against
                        // activeDownloads. Example: two downloads started here give a counter of
                        // 2, and the first result lowers it to 1 while the notification stays.
                        if ((for_this_cache || isPending(key)))
                            decrement = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        // all download notifications are cancelled at the same time
                        // when activeDownloads reach zero
                        if (decrement)
                        {
                            activeDownloads--;
                            // When the last download finishes, the map is saved if it changed and
                            // the foreground notification is removed, because stopForeground(true)
                            // also drops it.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every result tagged with another cache file, even when the current
                    // map also holds the key, so both the current map and the named file record
                    // the download. Without a file name, key or path, nothing is forwarded.
                    if (!for_this_cache)
                    {
                        // the download was started for another cache file:
                        // let the updater record it in that file
                        String toPath = intent.getStringExtra("com.valvoria.school.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                            key != null && key.length() > 0 &&
                            toPath != null && toPath.length() > 0)
                        {
                            Intent updateIntent = new Intent(
                                    "com.valvoria.school.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // pass across all extras of the download broadcast
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            // The explicit extras are added after copying all broadcast extras, so
                            // these values win over same-named ones from the downloader.
                            updateIntent.putExtra("com.valvoria.school.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.valvoria.school.extra.KEY", key);
                            updateIntent.putExtra("com.valvoria.school.extra.PATH", toPath);
                            // Started as a foreground service, so on API 26 and later
                            // AudioCacheUpdater must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.valvoria.school.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                              (for_this_cache || cache.contains(key)))
                {
                    // The status goes to CANCELLED before the counter is touched. Pending cleanup
                    // and the decrement happen only for this cache's downloads or pending keys, as
                    // for DOWNLOADED.
                    cache.setStatus(key, CacheStatus.CANCELLED);
                    if (for_this_cache || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valvoria.school.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                              (for_this_cache || cache.contains(key)))
                {
                    cache.setStatus(key, CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.valvoria.school.extra.ERROR_MESSAGE");
                    // A message from the downloader is rebroadcast as ERROR_MESSAGE. Otherwise the
                    // generic error is sent with an empty FILE extra.
                    if (message != null && message.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.valvoria.school.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.valvoria.school.extra.ERROR_MESSAGE", message);
                        // This rebroadcast carries no FILE extra, unlike broadcastErrorMessage.
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // Same cleanup as for CANCELLED: the key leaves pendingDownloads and the
                    // counter drops, and at zero the map is saved and the notification removed.
                    if (for_this_cache || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The MERGE_AND_DELETE extra on each loader broadcast separates a merge started by
     * mergeCacheFile from a normal load. Normal-load results are acted on only for the current or
     * currently loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valvoria.school.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // A merge takes effect only for a file other than the current one whose loaded
                    // map is in the registry. Without a registered map, deleted stays false and no
                    // LOADED broadcast is sent.
                    boolean merge = intent.getBooleanExtra("com.valvoria.school.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        boolean deleted = false;
                        if (fileName.length() > 0)
                        {
                            if (!fileName.equals(currentFileName))
                            {
                                AudioCacheMap savedCacheMap = getCacheMap(fileName);

                                if (savedCacheMap != null)
                                {

                                    if (savedCacheMap != null)
                                    {
                                        // The loaded map takes the current map's entries and
                                        // becomes the current map, registered under
                                        // currentFileName. The merged file's own name is then
                                        // dropped from the registry below.
                                        savedCacheMap.deleteCallback = cacheDeleteCallback;
                                        savedCacheMap.eventListener = cacheListener;
                                        if (savedCacheMap != cache && cache != null)
                                            savedCacheMap.mergeFrom(cache);
                                        cache = savedCacheMap;
                                        registerCache(currentFileName, cache);
                                    }
                                    // the merged file is no longer needed
                                    final File file = getFileStreamPath(fileName);
                                    final String filePath = file.getAbsolutePath();

                                    if (file.exists())
                                    {
                                        final FileDeleter deleter = new FileDeleter(new FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // the result is not needed
                                            }
                                        });
                                        deleter.execute(filePath);
                                    }
                                    // Marked not found so that mergeCacheFile never asks for this
                                    // file again, even if deleting it failed.
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if (fileName.length() > 0 && cacheMaps != null)
                                    {
                                        cacheMaps.remove(fileName);
                                    }
                                    deleted = true;
                                }
                            }
                        }

                        if (deleted)
                        {
                            // Stamping the change time makes the combined map count as unsaved, so
                            // the next saveCurrentCache writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // ignore files loaded for a cache that is no longer current
                        if (fileName.equals(currentFileName))
                        {
                            // With load true, entries gathered in the meantime move into the
                            // registered map when it is a different object from the current one.
                            setCurrentFile(fileName, true);

                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";
                            
                            // The loaded map counts as changed, so the next saveCurrentCache
                            // writes it back.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            // Clearing the guard lets this file be loaded again later.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.valvoria.school.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
                // Only a cancel for the file being loaded is reported. Others are ignored, and the
                // guard stays set.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.valvoria.school.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.valvoria.school.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded in the preferences, with no broadcast. A
                // missing file on a normal load sends a generic ERROR and clears the guard,
                // leaving the empty map that setCurrentFile created.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.valvoria.school.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // errors while merging are not reported
                String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
                // For normal loads, only an error for the file being loaded is broadcast and
                // clears the guard.
                boolean merge = intent.getBooleanExtra("com.valvoria.school.extra.MERGE_AND_DELETE", false);
                if (!merge)
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcasts for a file other than savingFileName are ignored. For the matching file, each of
     * SAVED, CANCELLED and ERROR clears the guard and starts any queued load, but only SAVED
     * advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valvoria.school.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Stamped when the saver reports back. For example, a change at 1000 followed
                    // by SAVED at 1200 makes hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.valvoria.school.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.valvoria.school.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.school.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.school.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast helper and the receiver (un)registration calls use it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results of AudioCacheUpdater, which records downloads finished for other cache
     * files. None of its branches changes the current map. SAVED replays autoplay and sends
     * DOWNLOADED, while CANCELLED and ERROR only settle the pending and counter bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.valvoria.school.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.valvoria.school.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String filePath = intent.getStringExtra("com.valvoria.school.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.valvoria.school.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.valvoria.school.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce)
                            {
                                // the autoplay target no longer exists
                            }
                        }
                    }
                    // The counter drops only for a pending key. If the current map also held the
                    // key, the downloader receiver has already removed it from pendingDownloads,
                    // so unless it was added again meanwhile, isPending is false here and one
                    // download is not counted twice.
                    boolean decrement = false;
                    if (isPending(key))
                        decrement = true;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, filePath);
                    if (decrement)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valvoria.school.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.valvoria.school.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // As for SAVED, only a pending key lowers the counter. At zero the map is
                    // saved and the foreground notification removed.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    // no notification when cancelled
                }
            }
            else if ("com.valvoria.school.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.valvoria.school.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Same bookkeeping as CANCELLED, with no error broadcast of its own.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
