/*
 * A mutable record of one cache entry, plus the CacheStatus enum whose constants carry a string
 * resource id for their label. copy builds a new item with the same field values. Its fields are
 * strings, an enum and primitives, so the copy and the original can then be changed apart.
 */
package com.valvoria.school;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: whether the episode's file is downloaded, where it lies (a file
 * name in the cache directory), its download or playback status and its saved position.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        /**
         * NONE holds 0 as its label id, which getLabel turns into an empty text instead of a
         * resource lookup.
         */
        NONE(0),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int labelId;

        CacheStatus(int labelId)
        {
            this.labelId = labelId;
        }

        /**
         * A short text for the status; empty for NONE.
         */
        public String getLabel(Context context)
        {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    public boolean cached;
    /** The file's name inside the cache directory (see AudioCacheMap.getFilePath). */
    public String fileName = "";
    public String tempPath = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The saved playback position. */
    public int progress;

    public static CacheItem createTempItem()
    {
        return new CacheItem();
    }

    /**
     * Package-private; every field is copied one by one, so a field added to the class must also
     * be added here or the copy loses it.
     */
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.tempPath = tempPath;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
