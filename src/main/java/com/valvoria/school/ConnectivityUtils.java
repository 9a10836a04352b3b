/*
 * Static checks that decide whether the network can be used and whether a download may start. init
 * must run first; until then context is null, so isConnected reports false and isDownloadAllowed
 * does too.
 */
package com.valvoria.school;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache storage checks. init keeps the application context that the checks use.
 */
public final class ConnectivityUtils
{
    static Context context;

    private ConnectivityUtils()
    {
    }

    public static void init(Context c)
    {
        // The application context lives as long as the app, so the static field keeps no screen
        // alive; c itself is the fallback when it has none.
        Context app = c.getApplicationContext();
        context = app != null ? app : c;
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isConnected()
    {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the audio cache directory exists and can be written.
     */
    public static boolean isCacheAvailable()
    {
        File dir = AudioCacheMap.getCacheDir();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /**
     * True when a download can start: a connection is up and the cache can take the file.
     */
    public static boolean isDownloadAllowed()
    {
        return isConnected() && isCacheAvailable();
    }
}
