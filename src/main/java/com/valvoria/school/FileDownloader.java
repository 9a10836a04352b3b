/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage to
 * in-app receivers through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED).
 * Cancel requests are handled at once in onStartCommand on the main thread, because IntentService
 * would otherwise queue them behind the download they target. A cancel either flags the running
 * transfer through the shared cancelled field and the current DownloadProgressListener, or is
 * parked in queuedCancels until onHandleIntent reaches that URI. Each broadcast copies the
 * request's extras so receivers can tell which request it belongs to.
 */
package com.valvoria.school;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Action and extra keys shared with callers: a request carries FROM_URI and TO_PATH plus the
     * optional keys, and a cancel carries FROM_URI and an optional TIMESTAMP.
     */
    public static final String ACTION_CANCEL        = "com.valvoria.school.FileDownloader.action.CANCEL";
    public static final String BC_DOWNLOADED        = "com.valvoria.school.FileDownloader.broadcast.DOWNLOADED";
    public static final String BC_DOWNLOADING       = "com.valvoria.school.FileDownloader.broadcast.DOWNLOADING";
    public static final String BC_PROGRESS          = "com.valvoria.school.FileDownloader.broadcast.PROGRESS";
    public static final String BC_ERROR             = "com.valvoria.school.FileDownloader.broadcast.ERROR";
    public static final String BC_CANCELLED         = "com.valvoria.school.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI       = "com.valvoria.school.extra.FROM_URI";
    public static final String EXTRA_TO_PATH        = "com.valvoria.school.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER  = "com.valvoria.school.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES    = "com.valvoria.school.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE      = "com.valvoria.school.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.valvoria.school.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES    = "com.valvoria.school.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE  = "com.valvoria.school.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP      = "com.valvoria.school.extra.TIMESTAMP";

    /**
     * These fields describe the download now running. They are written on the worker thread and
     * read on the main thread, hence volatile and the synchronized blocks around them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** Cancels of downloads still queued: URI to the cancel's timestamp. */
    private final Map<String,Long> queuedCancels = new ConcurrentHashMap<String,Long>();
    /**
     * Set in onCreate, so broadcasts only reach receivers registered in this app's process.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live listener, so a transfer in progress sees the stop on
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long toCancel = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side always matches; otherwise the cancel must be no older than
                // the running request. Example: running stamp 1000, cancel stamp 900 gives no
                // match.
                final boolean match = toCancel == 0 || timestamp == 0 || toCancel >= timestamp;
                synchronized (this) {
                    // A null URI cancels whatever is running. A non-empty URI cancels only the
                    // running download with a matching stamp; otherwise it is queued, including a
                    // running URI with an older stamp. An empty URI does nothing.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && match)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                    } else if (uri.length() > 0) {
                        // not running yet: the queued download is skipped when its turn comes
                        queuedCancels.put(uri, toCancel);
                        broadcastCancelled(uri, intent);
                    }
                }
            }
        }
        // The cancel intent still goes to IntentService's queue, which is why onHandleIntent
        // returns early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return; // a cancel is done in onStartCommand, it is no download
        // Takes this URI's queued cancel under the same lock as onStartCommand, using the same
        // stamp rule. Example: a cancel queued with 900 stops a request stamped 800 but not one
        // stamped 1200.
        synchronized (this) {
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            Long toCancel = fromUri != null ? queuedCancels.remove(fromUri) : null;
            cancelled = toCancel != null && (toCancel == 0 || timestamp == 0 || toCancel >= timestamp);
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            // A download cancelled while still queued is skipped without touching the network.
            File downloaded = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled transfer never reports success even
            // though a path came back; its CANCELLED went out when the cancel came.
            if (!cancelled && downloaded != null) {
                broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
            }
        } else {
            // Reached when the URI or the target path is missing; the URI in this broadcast may be
            // null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // A directory target gets a file name guessed from the URL, so TO_PATH may name either a
        // file or a folder.
        File path = new File(toPath);
        if (path.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                path = new File(path, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned untouched without network access, and the caller then
        // reports it as DOWNLOADED.
        if (!overwrite && path.exists()) {
            return path;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Keeps Wi-Fi awake for the transfer. Because the lock is not reference counted, the
            // single release in finally frees it. A failed acquire is only printed.
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Receivers get the resolved absolute path here, which may differ from the requested
            // TO_PATH when that was a directory.
            final String absolutePath = path.getAbsolutePath();
            final Intent downloading = new Intent();
            downloading.setAction(BC_DOWNLOADING);
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                downloading.putExtras(originalIntent.getExtras());
            }
            downloading.putExtra(EXTRA_FROM_URI, fromUri);
            downloading.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(downloading);

            // A new listener is created for each download and published in the field so that
            // cancels and onDestroy can flag it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The content type is checked before the body is read. A rejection is thrown as
                // FileNotFoundException so that it takes the same IOException error path.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, path, listener);
            }
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Checked because acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    volatile DownloadProgressListener progressListener;

    /**
     * Relays transfer progress as PROGRESS broadcasts and hands the cancel flag back on each
     * callback.
     */
    final class DownloadProgressListener implements HttpUtils.DownloadListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Takes 5% of the total, but never less than 2097152. Example: 100,000,000 total gives
            // 5,000,000, while 0 or 10,000,000 total gives 2097152.
            return Math.max((int) (0.05d * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, progress broadcasts stop and every further callback returns true.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Each broadcast helper copies the request's extras first, then puts its own keys, which
     * replace any same-named extras from the request.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent downloaded = new Intent();
        downloaded.setAction(BC_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloaded.putExtras(originalIntent.getExtras());
        }
        downloaded.putExtra(EXTRA_FROM_URI, fromUri);
        downloaded.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BC_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BC_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BC_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }
}
