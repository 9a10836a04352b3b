/*
 * Robolectric tests of feed parsing and playlist age, run without any screen. feedParse writes an
 * RSS document to the cache directory and expands it through Playlist.Expander from a file URI. It
 * then checks each item's fields, the fallbacks to channel values, the duration forms and the date
 * forms DateParser accepts, and that a feed that cannot be fetched builds no playlist.
 * playlistStorageAge starts the playlist manager with a LOAD intent like the list screen's, lets
 * Host deliver it, and reads the status the manager leaves in shared preferences while the saved
 * file's timestamp is moved.
 */
package com.valvoria.school;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the podcast screens rest on: reading a feed, and the age of the saved playlist. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@Test
	public void feedParse() throws Exception {
		// Written to the cache directory so the expander reads it through a file URI rather than
		// the network.
		File feed = new File(app.getCacheDir(), "feed.xml");
		// The items cover a full entry with markup in the description and spaces around the URL, a
		// bad date with an hh:mm:ss duration, an item with no enclosure, and a date without
		// weekday or seconds with an m:ss duration.
		Files.write(feed.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Channel</title><itunes:author>Channel Author</itunes:author>"
				+ "<item><title>Full</title><description>About <b>it</b></description><pubDate>Mon, 15 Jun 2020 09:30:00 +0000</pubDate>"
				+ "<enclosure url=\" http://h/1.mp3 \" type=\"audio/mpeg\"/><itunes:duration>95</itunes:duration><itunes:author>Host</itunes:author></item>"
				+ "<item><title>Bare</title><pubDate>yesterday</pubDate><enclosure url=\"http://h/2.mp3\"/><itunes:duration>00:01:30</itunes:duration></item>"
				+ "<item><title>No enclosure</title></item>"
				+ "<item><title>Short date</title><pubDate>15 Jun 2020 09:30 GMT</pubDate><enclosure url=\"http://h/3.mp3\"/><itunes:duration>1:02</itunes:duration></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
		Playlist playlist = new Playlist.Expander("p", "Entry").addTracks(new String[] {feed.toURI().toString()}, new String[] {"Entry"}, null, new String[] {"feed"}).build();
		assertEquals("an item without an enclosure is no episode", 3, playlist.size());
		AudioItem full = playlist.getItem(0);
		AudioItem bare = playlist.getItem(1);
		// The spaces around the enclosure URL are trimmed.
		assertEquals("http://h/1.mp3", full.uri);
		// Markup is stripped from the description.
		assertEquals("About it", full.description);
		assertEquals("Host", full.artist);
		// album comes from the channel title.
		assertEquals("Channel", full.album);
		// year keeps the raw pubDate string; DateParser turns it into a time where needed.
		assertEquals("Mon, 15 Jun 2020 09:30:00 +0000", full.year);
		assertNull("no description", bare.description);
		assertEquals("the channel's author", "Channel Author", bare.artist);
		assertNull("a bad date gives no date", bare.year);
		// Durations are in seconds: 95 stays 95, 00:01:30 gives 90, and 1:02 gives 62.
		assertEquals(95, full.duration);
		assertEquals(90, bare.duration);
		assertEquals(62, playlist.getItem(2).duration);
		// The three date forms, with +0000 or GMT and with or without weekday and seconds, must
		// all parse to the same instant.
		assertEquals(1592213400000L, DateParser.parse(playlist.getItem(2).year).getTime());
		assertEquals(1592213400000L, DateParser.parse(full.year).getTime());
		assertEquals(1592213400000L, DateParser.parse("Mon, 15 Jun 2020 09:30:00 GMT").getTime());
		// A date with only year, month and day, and the empty string, give null rather than an
		// exception.
		assertNull(DateParser.parse("2020-06-15"));
		assertNull(DateParser.parse(""));
		// a feed the server does not have: no playlist, so the screen's Refresh ends in ERROR_EXPANDING
		assertNull(new Playlist.Expander("p", "Entry").addTracks(new String[] {"http://localhost:8765/podcast/missing.xml"}, null, null, new String[] {"feed"}).build());
	}

	/** LOAD through the playlist manager as the list screen sends it; gives the status it ends in. */
	private String load(long maxAge) throws Exception {
		// Cleared first, so the wait below cannot end on the status left by an earlier load.
		PodcastTest.statusPrefs().edit().clear().commit();
		// An explicit component, so Host.run can find the service class from the intent.
		Intent intent = new Intent("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.action.LOAD", null, app, Podcast_1591395846_eed3258cc5_PlaylistManager.class);
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.FILENAME", PodcastTest.JSON);
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		app.startService(intent);
		// LOADING is an intermediate status; the wait ends at the first non-empty status that is
		// not LOADING.
		host.until("the load", () -> !PodcastTest.status().isEmpty() && !PodcastTest.status().equals("LOADING"));
		return PodcastTest.status();
	}

	@Test
	public void playlistStorageAge() throws Exception {
		// No saved file exists yet, so the status is NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND.name(), load(86400000L));
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Podcast_1591395846_eed3258cc5/podcast_playlist_1";
		// An empty playlist written now carries a current timestamp, so a one-day max age finds it
		// FRESH.
		new Playlist.Storage(builder.build()).write(app, PodcastTest.JSON);
		assertEquals(PlaylistStatus.FRESH.name(), load(86400000L));
		File file = new File(app.getFilesDir(), PodcastTest.JSON);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is moved two days back, which is past the one-day limit of 86400000 ms.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(PlaylistStatus.STALE.name(), load(86400000L));
		assertEquals("max age 0 takes any age", PlaylistStatus.FRESH.name(), load(0L));
	}
}
