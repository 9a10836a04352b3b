/*
 * Runs the tag read on a worker thread and hands the result to the callback on the main thread.
 */
package com.valvoria.school;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL. The callback gets null when the file
 * can't be read.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final Callback callback;

	public HttpTrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Only the first URL is used; a missing or empty one gives null without touching the
		// network.
		String url = urls.length > 0 ? urls[0] : null;
		if (url == null || url.length() == 0) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (callback != null) {
			callback.onTrackInfoLoaded(info);
		}
	}
}
