/*
 * Callback that receives the new CacheStatus of the cache entry stored under a key.
 */
package com.valvoria.school;

public interface CacheEventListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
