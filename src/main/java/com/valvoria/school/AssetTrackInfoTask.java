/*
 * doInBackground reads the tags with a MediaMetadataRetriever over the descriptor's byte range,
 * and always releases the retriever and closes the descriptor, even on failure. onPostExecute
 * hands the result to the callback, which may be null.
 */
package com.valvoria.school;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the caller with AssetManager.openFd.
 * The callback gets null when the file can't be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final Callback callback;

	public AssetTrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is used; when none is passed, the result is null.
		AssetFileDescriptor afd = files.length > 0 ? files[0] : null;
		if (afd == null) {
			return null;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset's slice of the larger file that the
			// descriptor points into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (callback != null) {
			callback.onTrackInfoLoaded(info);
		}
	}
}
