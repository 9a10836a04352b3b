/*
 * Constants only, with no fields or methods; STREAM is declared first, so its ordinal is 0.
 */
package com.valvoria.school;

/**
 * How a remote podcast episode is played: streamed at once, or downloaded to the cache first
 * and played from there. Chosen in PodcastPreferences.
 */
public enum PlaybackMode {
	STREAM, DOWNLOAD
}
