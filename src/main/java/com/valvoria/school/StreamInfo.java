/*
 * Mutable value filled field by field by ShoutcastInfoTask.parse; only the title is fixed at
 * construction.
 */
package com.valvoria.school;

/**
 * A SHOUTCAST station's statistics, as its /7.html reports them. status 0 means offline.
 * uniqueListeners is the server's count of distinct listeners, currentListeners all connections.
 */
public class StreamInfo {

	/**
	 * One shared instance with every counter at 0 and an empty title. Its fields are public, so it
	 * must not be written to.
	 */
	private static final StreamInfo EMPTY = new StreamInfo("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String title;

	public StreamInfo(String title) {
		this.title = title != null ? title : "";
	}

	/**
	 * The "no stream data" sentinel; callers compare against it by identity.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The song title the station is playing; never null, empty when unknown.
	 */
	public String getTitle() {
		return this.title;
	}
}
