/*
 * Robolectric tests of the podcast list screen Podcast_1591395846_eed3258cc5 together with its
 * playlist manager, audio service, audio cache and preferences screen, all driven through a Host.
 * The static helpers open and start screens and record them in started, so closeAll can stop them
 * after each test; EpisodeTest shares these helpers. The private helpers read rows as text, build
 * or pick long-press menu items, and fire options items followed by host.run. The manager's status
 * lives in shared preferences, which tests read to wait on and clear or seed to decide what the
 * next start sees.
 */
package com.valvoria.school;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast list screen, run against the stand-in feed of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
	/**
	 * The saved playlist file under the app's files directory; the list screen writes it and loads
	 * it on its next start.
	 */
	static final String JSON = "Podcast_1591395846_eed3258cc5_playlist.json";
	/**
	 * Prefix of the episode URIs; adding a number and .mp3 gives one episode, for example
	 * episode2.mp3.
	 */
	static final String EP = "http://localhost:8765/podcast/episode";

	/** The screens a test started: stopped after it, so none of them hears the next test's broadcasts. */
	static final List<ActivityController<?>> started = new ArrayList<>();
	private Host host;
	private ActivityController<Podcast_1591395846_eed3258cc5> controller;
	private Podcast_1591395846_eed3258cc5 list;

	@Before
	public void setUp() throws Exception {
		// the cache maps are static: none of an earlier test's saved positions
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast_1591395846_eed3258cc5_cache.dat", null);
		host = new Host();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/**
	 * Every screen a test opens should go through here so closeAll can stop it; setup runs create
	 * through resume.
	 */
	static <T extends Activity> T start(ActivityController<T> controller) {
		started.add(controller);
		return controller.setup().get();
	}

	/** LocalBroadcastManager is one for the whole run: each started screen is stopped and destroyed. */
	static void closeAll() {
		// Closes the newest screen first; screens a test already destroyed are skipped so their
		// lifecycle is not driven again.
		for (int i = started.size() - 1; i >= 0; i--) {
			if (!started.get(i).get().isDestroyed()) {
				started.get(i).pause().stop().destroy();
			}
		}
		started.clear();
	}

	/** Starts the list screen and waits for its rows and both services. */
	static Podcast_1591395846_eed3258cc5 open(final Host host, ActivityController<Podcast_1591395846_eed3258cc5> controller, final int rows) throws Exception {
		final Podcast_1591395846_eed3258cc5 screen = start(controller);
		// Waits for an adapter with the expected count, a playlist in the audio service and a
		// laid-out row 0, so tests can tap rows straight away.
		host.until(rows + " rows", () -> rows(screen).getAdapter() != null && rows(screen).getAdapter().getItemCount() == rows
				&& host.service(AudioService.class).getPlaylist() != null && rowView(screen, 0) != null);
		return screen;
	}

	private void open(int rows) throws Exception {
		controller = Robolectric.buildActivity(Podcast_1591395846_eed3258cc5.class);
		list = open(host, controller, rows);
	}

	static RecyclerView rows(Podcast_1591395846_eed3258cc5 screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	static View rowView(Podcast_1591395846_eed3258cc5 screen, int index) {
		RecyclerView view = rows(screen);
		// A RecyclerView creates row views only during layout, so an exact 1080 by 1920 measure
		// and layout is needed before findViewByPosition can return the visible rows; a row
		// outside that area gives null.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		return view.getLayoutManager().findViewByPosition(index);
	}

	/** A row as the user reads it: title, then the status line when shown. */
	private String row(int index) {
		View view = rowView(list, index);
		TextView status = (TextView) view.findViewById(R.id.row_subtitle);
		String title = ((TextView) view.findViewById(R.id.row_title)).getText().toString();
		// The status is joined with " | " only when visible, so a row with no saved state reads as
		// its bare title.
		return status.getVisibility() == View.VISIBLE ? title + " | " + status.getText() : title;
	}

	/** The titles of the long-press menu row index builds. */
	private String longPressMenu(int index) {
		// createContextMenu calls the row's menu listener, so the titles come from the screen's
		// own code.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		rowView(list, index).createContextMenu(menu);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		}
		return titles.toString();
	}

	/** Long-presses row index and picks the item with this title (its group id and item id as the screen set them). */
	private void longPress(int index, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		rowView(list, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares against the title as a CharSequence, which need not be a
			// String.
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				// The item keeps the group and item ids the screen gave it, so dispatch matches a
				// real long press; the handler must return true.
				assertTrue(list.onContextItemSelected(menu.getItem(i)));
				host.run();
				return;
			}
		}
		// The failure message lists the titles the menu did offer.
		throw new AssertionError(title + " not in " + longPressMenu(index));
	}

	private void menu(int id) {
		list.onOptionsItemSelected(new RoboMenuItem(id));
		host.run();
	}

	private AudioService audio() {
		return host.service(AudioService.class);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	static android.content.SharedPreferences statusPrefs() {
		// Mode 0 is private mode; the name must match the preferences file the playlist manager
		// writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager", 0);
	}

	/** The playlist manager's last status, as it keeps it for the screens. */
	static String status() {
		// Empty when no status has been written, as right after a test clears the file.
		return statusPrefs().getString("STATUS", "");
	}

	private String sharedText() {
		// Takes the next started activity, so each share must be read once, in order.
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	// EXPAND fetches and parses the feed, SAVE writes the JSON, the next start LOADs that file.
	@Test
	public void feedIsExpandedSavedAndLoadedOnNextStart() throws Exception {
		open(3);
		// Set after the list opened; host.run then lets row 1 show Paused and 0:30.
		cache().setProgressAndStatus(EP + "2.mp3", 30000, CacheItem.CacheStatus.PAUSED);
		host.run();
		assertEquals("Episode 3: Sports Day", row(0));
		assertEquals("Episode 2: The Science Fair | Paused \u00b7 0:30", row(1));
		assertEquals("Episode 1: Welcome to Valvoria", row(2));
		// the expanded list is saved, then again when the screen stops
		host.until("the expanded list saved", () -> "SAVED".equals(status()));
		// Cleared so the next wait can pass only on the save that stopping the screen triggers.
		statusPrefs().edit().clear().commit();
		controller.pause().stop().destroy();
		host.until("the list saved on stop", () -> "SAVED".equals(status()));
		File json = new File(list.getFilesDir(), JSON);
		String saved = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("Episode 1: Welcome to Valvoria") && saved.contains("episode3.mp3"));
		// the next start shows what the file holds, not what the feed says
		Files.write(json.toPath(), saved.replace("Welcome to Valvoria", "From the saved file").getBytes(StandardCharsets.UTF_8));
		open(3);
		assertEquals("Episode 1: From the saved file", row(2));
		assertEquals("Episode 2: The Science Fair | Paused \u00b7 0:30", row(1));
	}

	// After the app was killed while fetching: the EXPANDING it left behind must not keep the next
	// start from loading (no list, and a spinner on Refresh for good).
	@Test
	public void startsAfterTheProcessDiedWhileFetching() throws Exception {
		// The PID differs from this process's, so the EXPANDING status was left by another
		// process; the next open must still reach three rows and show no progress on Refresh.
		statusPrefs().edit().putString("STATUS", "EXPANDING").putInt("PID", android.os.Process.myPid() + 1).commit();
		open(3);
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh).getActionView());
	}

	// Refresh fetches the feed again; the refresh item shows progress until EXPANDED.
	@Test
	public void refreshFetchesTheFeedAgainWithProgress() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.path = "Podcast_1591395846_eed3258cc5/podcast_playlist_1";
		// An empty saved list: the start loads zero rows, and only Refresh can bring in the feed's
		// three episodes.
		new Playlist.Storage(builder.build()).write(RuntimeEnvironment.getApplication(), JSON);
		controller = Robolectric.buildActivity(Podcast_1591395846_eed3258cc5.class);
		list = start(controller);
		host.until("the saved empty list", () -> rows(list).getAdapter() != null && audio().getPlaylist() != null);
		assertEquals(0, rows(list).getAdapter().getItemCount());
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// Progress is shown as the refresh item's action view while the fetch runs, and it must be
		// gone once the rows arrive.
		assertNotNull("progress on Refresh", menu.findItem(R.id.refresh).getActionView());
		host.until("the feed's episodes", () -> rows(list).getAdapter().getItemCount() == 3);
		assertNull("progress gone", menu.findItem(R.id.refresh).getActionView());
		assertEquals("Episode 3: Sports Day", row(0));
	}

	// The long-press menu of a not yet downloaded episode streams it (from its saved position),
	// pauses, streams on from the paused position, rewinds, resumes and stops it.
	@Test
	public void rowMenuPlaysPausesRewindsAndStops() throws Exception {
		open(3);
		cache().setProgress(EP + "2.mp3", 30000);
		// The items depend on the row's state; once the episode plays, Pause and Stop appear, as
		// the picks below need.
		assertEquals("Download and play, Download, Stream, Rewind, Share", longPressMenu(1));
		longPress(1, "Stream");
		host.until("episode 2 playing", () -> audio().isPlaying());
		assertEquals(EP + "2.mp3", audio().getCurrentItem().uri);
		assertTrue(audio().isStreaming());
		assertTrue("from the saved position", audio().getCurrentPosition() >= 30000 && audio().getCurrentPosition() < 31000);
		// Five seconds of main-looper time move the shadow player from 30 s to 35 s, which the row
		// then shows.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		longPress(1, "Pause");
		assertEquals(AudioService.PlayerState.Paused, audio().getState());
		assertEquals("Episode 2: The Science Fair | Paused \u00b7 0:35", row(1));
		longPress(1, "Stream");
		host.until("playing again", () -> audio().isPlaying());
		// It resumes from at least the paused 35000 ms, not from the older saved 30000.
		assertTrue("where it paused", audio().getCurrentPosition() >= 35000);
		longPress(1, "Pause");
		longPress(1, "Rewind");
		assertEquals(0, audio().getCurrentPosition());
		// Rewind resets both the player position and the saved progress.
		assertEquals(0, cache().getProgress(EP + "2.mp3"));
		longPress(1, "Stream");
		host.until("playing again", () -> audio().isPlaying());
		longPress(1, "Stop");
		assertEquals(AudioService.PlayerState.Stopped, audio().getState());
	}

	// Long-press Share and menu Share send "Listening to ...".
	@Test
	public void shareSendsListeningTo() throws Exception {
		open(3);
		longPress(0, "Share");
		String text = sharedText();
		assertTrue(text, text.startsWith("Listening to Episode 3: Sports Day (Valvoria School Podcast, Valvoria Sports Club, ")
				&& text.contains("2020") && text.endsWith(") " + EP + "3.mp3"));
		longPress(1, "Stream");
		host.until("playing", () -> audio().isPlaying());
		menu(R.id.share);
		// The options-menu Share uses the playing item and sends only its title and URI, without
		// the details in parentheses.
		assertEquals("Listening to Episode 2: The Science Fair " + EP + "2.mp3", sharedText());
	}

	// The repeat items set the service's repeat mode (with Repeat all the end of the last episode
	// plays the first); Go to current track opens the playing episode.
	@Test
	public void repeatModesAndGoToCurrentTrack() throws Exception {
		open(3);
		menu(R.id.goto_current_track);
		// With nothing playing, Go to current track only toasts and starts no activity.
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
		// the repeat indicator moves on from the mode set
		View indicator = new View(list);
		indicator.setId(R.id.indicator_repeat);
		list.onClick(indicator);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
		longPress(2, "Stream");
		host.until("playing", () -> audio().isPlaying());
		// 61 s of looper time passes the 60000 ms every source reports, so the last episode ends
		// and Repeat all wraps to index 0.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		host.until("the first episode playing", () -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0);
		menu(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast_1591395846_eed3258cc5_Episode.class.getName(), episode.getComponent().getClassName());
		// Index 0 is the track the service wrapped to.
		assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
	}

	// Preferences opens PodcastPreferences; its playback mode decides whether the episode's Play
	// streams or downloads first.
	@Test
	public void preferencesChoosePlaybackMode() throws Exception {
		open(3);
		menu(R.id.preferences);
		Intent prefs = shadowOf(list).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), prefs.getComponent().getClassName());
		PodcastPreferences screen = start(Robolectric.buildActivity(PodcastPreferences.class, prefs));
		// PodcastPreferences hosts its PreferenceFragment in android.R.id.content.
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference mode = (ListPreference) fragment.findPreference(PodcastPreferences.KEY_PLAYBACK_MODE);
		// The summary of the default mode is Stream.
		assertEquals("Stream", mode.getSummary().toString());
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(screen));
		// Play on the episode screen streams
		Podcast_1591395846_eed3258cc5_Episode episode = EpisodeTest.openEpisode(host, list, 0);
		episode.findViewById(R.id.play).performClick();
		host.until("streaming", () -> audio().isPlaying());
		assertTrue(audio().isStreaming());
		episode.findViewById(R.id.pause).performClick();
		host.run();
		// the user picks "Download first" (the value its dialog sets)
		mode.setValue(mode.getEntryValues()[1].toString());
		assertEquals("Download first", mode.getSummary().toString());
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(screen));
		// Progress is saved for episode 1 before it opens, to check that the download keeps it.
		cache().setProgress(EP + "1.mp3", 20000);
		episode = EpisodeTest.openEpisode(host, list, 2);
		episode.findViewById(R.id.play).performClick();
		host.run();
		// In download mode, Play downloads first, so the service still holds episode 3, paused
		// during the streaming check.
		assertEquals("not streamed", EP + "3.mp3", audio().getCurrentItem().uri);
		host.until("episode 1 downloaded", () -> cache().isAvailable(EP + "1.mp3"));
		assertTrue(new File(cache().getFilePath(EP + "1.mp3")).length() > 0);
		assertEquals("its saved position, not the paused episode's", 20000, cache().getProgress(EP + "1.mp3"));
		// Play again plays the downloaded file
		episode.findViewById(R.id.play).performClick();
		host.until("episode 1 playing", () -> audio().isPlaying());
		assertEquals(EP + "1.mp3", audio().getCurrentItem().uri);
		// The second Play must use the downloaded file rather than the stream.
		assertTrue(audio().isPlayingCached());
	}
}
