/*
 * Lets row code read per-key cache state without needing anything else from the cache.
 */
package com.valvoria.school;

/**
 * What a list needs from the audio cache for each row: the saved position and the status.
 */
public interface AudioCacheControl
{
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
