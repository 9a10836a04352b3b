/*
 * Shared base carrying the Callback type and two static helpers for MediaMetadataRetriever.
 * readTags needs a retriever whose data source is already set. release swallows failures, so it
 * can run in a finally block without hiding an earlier error.
 */
package com.valvoria.school;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of track information: a file's tags (AssetTrackInfoTask,
 * HttpTrackInfoTask, reported to a Callback) or a station's statistics (ShoutcastInfoTask,
 * reported to a TrackInfoListener). Results are delivered on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface Callback {
		void onTrackInfoLoaded(TrackInfo info);
	}

	/**
	 * Reads the tags of the retriever's data source.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// extractMetadata returns null for any tag the source lacks.
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// release declares IOException on newer API levels, so both exception kinds are
			// caught.
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing left to free
		}
	}
}
