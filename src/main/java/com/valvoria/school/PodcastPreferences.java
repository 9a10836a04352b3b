/*
 * Hosts one preference fragment filled from the podcast_preferences resource, and offers a static
 * reader for the playback mode stored there. getPlaybackMode returns DOWNLOAD only when the stored
 * string exactly equals the download value. Any other value, or none at all, gives STREAM.
 */
package com.valvoria.school;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * The podcast screens' settings: the playback mode, streaming or downloading first.
 */
public class PodcastPreferences extends AppCompatActivity {

	/** The ListPreference of res/xml/podcast_preferences.xml and its download-first value. */
	public static final String KEY_PLAYBACK_MODE = "podcast_playback_mode";
	static final String VALUE_DOWNLOAD = "download";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.podcast_preferences_title);
		// On recreation the fragment manager restores the existing fragment, so adding another
		// would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	/**
	 * The mode chosen here; STREAM until another is chosen.
	 */
	public static PlaybackMode getPlaybackMode(Context context) {
		// Reads the default shared preferences, which is where a PreferenceFragment stores its
		// values by default.
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE, null);
		return VALUE_DOWNLOAD.equals(value) ? PlaybackMode.DOWNLOAD : PlaybackMode.STREAM;
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.podcast_preferences);
		}
	}
}
