/*
 * Called from ShoutcastInfoTask.onPostExecute, which never passes null.
 */
package com.valvoria.school;

/**
 * Receives a station's statistics on the main thread; info is StreamInfo.empty() when there
 * are none.
 */
public interface TrackInfoListener {
	void onTrackInfoReady(StreamInfo info);
}
