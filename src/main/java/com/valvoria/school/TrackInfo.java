/*
 * Filled by TrackInfoTask.readTags and handed to TrackInfoTask.Callback.
 */
package com.valvoria.school;

/**
 * The tags of an audio file: title, album, artist and year; each may be null.
 */
public class TrackInfo {
	public String title;
	public String album;
	public String artist;
	public String year;
}
