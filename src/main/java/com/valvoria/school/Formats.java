/*
 * Text helpers: times in ms or in seconds share one h:mm:ss formatter. Sizes go through Android's
 * short file size formatter into a format string the caller supplies. Byte counts are clamped to
 * fit a ProgressBar.
 */
package com.valvoria.school;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download sizes.
 */
public final class Formats {
    private Formats() {
    }

    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times read 0:00.
     */
    public static String formatTime(int ms) {
        // Dividing by 1000L moves the value to long; 65000 ms gives 65 s and so "1:05", and 999 ms
        // gives "0:00".
        return formatSeconds(ms > 0 ? ms / 1000L : 0L);
    }

    /**
     * A duration in seconds, formatted as formatTime does.
     */
    public static String formatDuration(int s) {
        return formatSeconds(s > 0 ? s : 0L);
    }

    private static String formatSeconds(long totalSeconds) {
        // Example: 3725 s gives hours 1, minutes 2 and seconds 5, so "1:02:05"; 59 s gives "0:59".
        // Locale.US keeps the digits ASCII.
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Fills a format with two sizes, e.g. "Downloading %1$s of %2$s" with "1.2 MB" and "3.4 MB".
     */
    public static String formatBytesProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills a format with one size, e.g. "Downloading %1$s".
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count as a ProgressBar value. Counts beyond the int range are clamped, so progress
     * and total keep their ratio for files below 2 GB.
     */
    public static int toProgressValue(long bytes) {
        if (bytes < 0) {
            return 0;
        }
        // Negative counts read 0, and 3,000,000,000 becomes Integer.MAX_VALUE.
        return bytes > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bytes;
    }
}
