/*
 * Each entry holds a download flag, a status, a saved play position, a file name and a temporary
 * path, kept in insertion order. Entries are created on their first write through itemFor. When a
 * size limit is set, creating one beyond it drops the oldest entry and deletes its downloaded
 * file. Status changes are reported to eventListener after the lock is released. save and load
 * move the whole map to and from a binary file, and mergeFrom folds in changes made in memory
 * while a load ran.
 */
package com.valvoria.school;

import android.content.Context;

import com.valvoria.school.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one map file: one CacheItem per episode URL. The map is shared between the
 * main thread and the saver/loader worker threads, so every access is synchronized. It is saved
 * as a private file in getFilesDir(); the audio files lie in getDirectory().
 */
public class AudioCacheMap
{
    public interface CacheDeleteCallback
    {
        void onDelete(String key, String filePath, boolean success);
    }

    /**
     * A maxSize of 0 turns eviction off, so this instance never drops entries.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private static final int FILE_FORMAT = 0x41434d31; // "ACM1"

    /**
     * volatile, so a listener set on one thread is seen by worker threads that call setStatus.
     */
    public volatile CacheEventListener eventListener;
    public volatile CacheDeleteCallback deleteCallback;
    private final int maxSize;
    // insertion order: the first entry is the oldest
    private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>();

    /**
     * A maxSize of 0 or less means no limit.
     */
    public AudioCacheMap(int maxSize, CacheDeleteCallback deleteCallback)
    {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public AudioCacheMap()
    {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /**
     * The folder for downloaded audio: "audio_cache" under the app's external files dir, or under
     * its internal files dir when there is no external storage. Null before ConnectivityUtils.init.
     */
    static File getCacheDir()
    {
        Context context = ConnectivityUtils.context;
        if (context == null)
            return null;
        // getExternalFilesDir returns null when shared storage is unavailable.
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "audio_cache");
        // The result of mkdirs is not checked; it is false also when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    public String getDirectory()
    {
        File dir = getCacheDir();
        // An empty string marks an unknown directory, and getFilePath and getTempPath then return
        // empty strings too.
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * The file name for a URL: the URL with every character outside [A-Za-z0-9._-] replaced by
     * '_', shortened to a hash and its tail when long. A name given back yields itself.
     */
    public String getFileKey(String url)
    {
        if (url == null)
            return "";
        String name = url.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() <= 120)
            return name;
        // A 150-character name becomes the URL's hex hash (up to 8 characters), then '_', then its
        // last 100 characters: at most 109 in all. Barring hash collisions, the hash separates
        // URLs that share a tail.
        return Integer.toHexString(url.hashCode()) + "_" + name.substring(name.length() - 100);
    }

    // the entry for key, created when missing; the caller holds the lock
    private CacheItem itemFor(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            // The file name is fixed when the entry is created; setPath can replace it later.
            item.fileName = getFileKey(key);
            items.put(key, item);
            // Example: with maxSize 2 and entries a and b, adding c makes 3 entries, so a is
            // removed. The new entry is last, so it never evicts itself.
            if (maxSize > 0 && items.size() > maxSize)
                removeOldest();
        }
        return item;
    }

    // drops the oldest entry and deletes its downloaded file; the caller holds the lock
    private void removeOldest()
    {
        Iterator<Map.Entry<String,CacheItem>> it = items.entrySet().iterator();
        // Called only right after a put, so the map is never empty here.
        Map.Entry<String,CacheItem> oldest = it.next();
        it.remove();
        CacheItem item = oldest.getValue();
        // An entry without a download has no file to delete and triggers no callback.
        if (item.cached)
        {
            File file = new File(getDirectory(), item.fileName);
            // A file that is already gone counts as a successful delete.
            boolean success = !file.exists() || file.delete();
            CacheDeleteCallback callback = deleteCallback;
            if (callback != null)
                callback.onDelete(oldest.getKey(), file.getPath(), success);
        }
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or a temporary empty item when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The copy lets callers read fields without the lock; writes to it never reach the map.
        return item != null ? item.copy() : CacheItem.createTempItem();
    }

    public synchronized void setCached(String key, boolean cached)
    {
        // Creates the entry when it is missing, which may evict the oldest one.
        itemFor(key).cached = cached;
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public void setReady(String key, boolean ready)
    {
        setCached(key, ready);
    }

    public synchronized int getProgress(String key)
    {
        CacheItem item = items.get(key);
        // Returns 0 both when there is no entry and when the saved position is 0.
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheStatus status)
    {
        // Two separate lock acquisitions, so a reader can see the new progress with the old status
        // in between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheStatus getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    /**
     * A change of status is reported to eventListener, outside the lock.
     */
    public void setStatus(String key, CacheStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = itemFor(key);
            // Compared before the write, so setting the same status twice reports it only once.
            changed = item.status != status;
            item.status = status;
        }
        CacheEventListener listener = eventListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * The final path of the downloaded file: the cache directory plus the entry's file name (or
     * the name derived from key when there is no entry). Empty when the directory is unknown.
     */
    public String getFilePath(String key)
    {
        String name;
        synchronized (this)
        {
            CacheItem item = items.get(key);
            // An entry whose fileName was cleared by setPath(null) falls back to the name derived
            // from the key.
            name = item != null && item.fileName.length() > 0 ? item.fileName : getFileKey(key);
        }
        String dir = getDirectory();
        return dir.length() > 0 ? new File(dir, name).getPath() : "";
    }

    /**
     * Sets the entry's file to the one at path (its name; the folder is the cache directory).
     */
    public synchronized void setPath(String key, String path)
    {
        // Only the last path segment is kept. setPath(k, "/a/b/ep.mp3") stores ep.mp3, which
        // getFilePath then places in the cache directory.
        itemFor(key).fileName = path != null ? new File(path).getName() : "";
    }

    /**
     * The stored temporary path, else the final path plus ".part" (where HttpUtils.downloadToFile
     * writes until the download completes).
     */
    public String getTempPath(String key)
    {
        synchronized (this)
        {
            CacheItem item = items.get(key);
            if (item != null && item.tempPath.length() > 0)
                return item.tempPath;
        }
        String path = getFilePath(key);
        // Example: /x/audio_cache/ep.mp3 gives /x/audio_cache/ep.mp3.part.
        return path.length() > 0 ? path + ".part" : "";
    }

    public synchronized void setTempPath(String key, String path)
    {
        itemFor(key).tempPath = path != null ? path : "";
    }

    /**
     * A deep copy taken under the lock, so save and mergeFrom can work on it without holding the
     * lock.
     */
    private synchronized LinkedHashMap<String,CacheItem> copyItems()
    {
        LinkedHashMap<String,CacheItem> copy = new LinkedHashMap<String,CacheItem>();
        for (Map.Entry<String,CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /**
     * Takes over the entries of other (changes made in memory while this map was loading). An
     * entry of other that is not downloaded keeps this map's file facts, and its status and
     * position where other has none.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        // other is copied under its own lock before this lock is taken, so the two locks are never
        // held together.
        LinkedHashMap<String,CacheItem> otherItems = other.copyItems();
        synchronized (this)
        {
            for (Map.Entry<String,CacheItem> entry : otherItems.entrySet())
            {
                CacheItem item = entry.getValue();
                CacheItem loaded = items.get(entry.getKey());
                // Example: other has k with cached false, NONE, progress 0, and this map loaded k
                // as cached, ep.mp3, PAUSED at 5000; the result is cached, ep.mp3, PAUSED, 5000.
                // If other had k QUEUED, QUEUED stays. A downloaded entry of other replaces the
                // loaded one whole.
                if (loaded != null && !item.cached)
                {
                    item.cached = loaded.cached;
                    item.fileName = loaded.fileName;
                    if (item.status == CacheStatus.NONE)
                        item.status = loaded.status;
                    if (item.progress == 0)
                        item.progress = loaded.progress;
                }
                // An existing key keeps its place in the order; a new key goes to the end as the
                // newest.
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes a snapshot to the private file fileName (through fileName + ".tmp", renamed when
     * complete). Returns early, writing nothing, when task is cancelled.
     */
    public void save(Context context, String fileName, CacheTask task) throws IOException
    {
        LinkedHashMap<String,CacheItem> snapshot = copyItems();
        // The whole file is built in memory first, so a cancel leaves the previous file untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: the format int and the entry count, then for each entry its key, cached flag,
        // status name, progress, file name and temp path. load reads them back in this order.
        out.writeInt(FILE_FORMAT);
        out.writeInt(snapshot.size());
        for (Map.Entry<String,CacheItem> entry : snapshot.entrySet())
        {
            if (task != null && task.isCancelled())
                return;
            CacheItem item = entry.getValue();
            // writeUTF throws on null, hence the empty key; a string over 65535 encoded bytes
            // fails with an IOException.
            out.writeUTF(entry.getKey() != null ? entry.getKey() : "");
            out.writeBoolean(item.cached);
            // Stored by enum name, so renaming a CacheStatus constant makes older files
            // unreadable.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.fileName);
            out.writeUTF(item.tempPath);
        }
        out.flush();
        if (task != null && task.isCancelled())
            return;
        String tempName = fileName + ".tmp";
        FileOutputStream file = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try
        {
            file.write(bytes.toByteArray());
        }
        finally
        {
            file.close();
        }
        // Writing to the .tmp file and then renaming it means an interrupted write leaves the old
        // file in place.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName)))
            throw new IOException("Unable to save " + fileName);
    }

    /**
     * Reads the private file fileName into this map; throws FileNotFoundException when there is
     * none. A cancelled load leaves the map unchanged. A download that was running when the map
     * was saved comes back QUEUED.
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException
    {
        LinkedHashMap<String,CacheItem> loaded = new LinkedHashMap<String,CacheItem>();
        // openFileInput throws FileNotFoundException when the file does not exist;
        // AudioCacheLoader reports this as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            // A file that starts with any other int is refused as a whole.
            if (in.readInt() != FILE_FORMAT)
                throw new IOException("Unknown cache file format: " + fileName);
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                if (task != null && task.isCancelled())
                    return;
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name, which ends the
                // load.
                item.status = CacheStatus.valueOf(in.readUTF());
                if (item.status == CacheStatus.DOWNLOADING)
                    item.status = CacheStatus.QUEUED;
                item.progress = in.readInt();
                item.fileName = in.readUTF();
                item.tempPath = in.readUTF();
                loaded.put(key, item);
            }
        }
        finally
        {
            in.close();
        }
        synchronized (this)
        {
            // Loaded entries replace in-memory ones with the same key, while keys only in memory
            // stay. putAll bypasses itemFor, so nothing is evicted here.
            items.putAll(loaded);
        }
    }
}
