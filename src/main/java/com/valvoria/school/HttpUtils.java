/*
 * Connection and download helpers. openConnection returns a connection whose 2xx response is
 * already known, hasUnacceptableContentType checks its MIME type against a list, and
 * downloadToFile streams the body to disk. downloadToFile asks a DownloadListener for the chunk
 * size, tells it the total, lets it stop the download, and disconnects the connection when done.
 */
package com.valvoria.school;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HttpURLConnection helpers for the file downloader.
 */
public final class HttpUtils
{
    public interface DownloadListener
    {
        /**
         * Bytes between progress reports; 0 or less means a report after every read.
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private HttpUtils()
    {
    }

    /**
     * Opens the connection and reads the response code; anything but a 2xx answer throws.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String,String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException
    {
        // A URL whose connection is not HTTP, such as file:, is rejected here.
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);
        HttpURLConnection connection = (HttpURLConnection)urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null && accept.length() > 0)
            connection.setRequestProperty("Accept", accept);
        if (headers != null)
            for (Map.Entry<String,String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        // Timeouts and headers must be set before this line, because reading the response code
        // sends the request.
        int code = connection.getResponseCode();
        // A non-2xx answer is disconnected before the throw, so the caller only has to close
        // connections it got back.
        if (code < 200 || code >= 300)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's MIME type (without parameters) is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        int ix = contentType.indexOf(';');
        // Example: "Audio/MPEG; charset=x" becomes audio/mpeg, which matches a list entry
        // AUDIO/mpeg, as entries are lowercased too; null entries are skipped.
        String mimeType = (ix >= 0 ? contentType.substring(0, ix) : contentType).trim().toLowerCase(Locale.US);
        for (String type : mimeTypes)
            if (type != null && type.toLowerCase(Locale.US).equals(mimeType))
                return true;
        return false;
    }

    /**
     * Writes the response body to file + ".part", reporting progress every chunk and at the end,
     * and renames it to file when complete. A download stopped by the listener, or failed, leaves
     * no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException
    {
        File partFile = new File(file.getPath() + ".part");
        // An unknown length of -1 is reported as 0.
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
        int chunkSize = listener.getChunkSize();
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            long bytes = 0, reported = 0;
            boolean stop = false;
            int n;
            while (!stop && (n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                bytes += n;
                // Example: with a chunk size of 65536 and full 8192-byte reads, reports come at
                // 65536, 131072 and so on; a true from the listener ends the loop before the next
                // read.
                if (bytes - reported >= chunkSize)
                {
                    reported = bytes;
                    stop = listener.onProgress(bytes);
                }
            }
            // Reports the final count once more unless the last report already had it, so the
            // listener sees the end of every complete download.
            if (!stop && reported != bytes)
                stop = listener.onProgress(bytes);
            complete = !stop;
        }
        finally
        {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            connection.disconnect();
            // An exception or a stop by the listener leaves complete false, so the partial file is
            // removed; a stop returns normally, without an exception.
            if (!complete)
                partFile.delete();
        }
        // The rename comes after the streams are closed; if it fails, the part file is removed and
        // the target is left unwritten.
        if (complete && !partFile.renameTo(file))
        {
            partFile.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
