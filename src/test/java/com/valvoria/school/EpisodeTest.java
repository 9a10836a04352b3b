/*
 * Robolectric tests of the episode screen Podcast_1591395846_eed3258cc5_Episode as reached from
 * the podcast list. setUp empties both audio caches, makes a Host that runs the services, and
 * opens the three-row list through PodcastTest.open. openEpisode taps a list row and starts
 * whatever episode intent that tap recorded, so every test goes through the list's own launch
 * path. Tests drive the screen by its views and menu items, with host.run after each so queued
 * service work finishes before asserting. tearDown stops every started screen so none reacts to
 * the next test's broadcasts.
 */
package com.valvoria.school;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode screen, opened by tapping a row of the podcast list. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
	/**
	 * The list shows the newest episode first, so this second episode is row index 1.
	 */
	private static final String EP2 = PodcastTest.EP + "2.mp3";

	private Host host;
	private Podcast_1591395846_eed3258cc5 list;
	private Podcast_1591395846_eed3258cc5_Episode episode;

	@Before
	public void setUp() throws Exception {
		// Both cache files are registered with no data before the Host exists, so the cache
		// service it creates starts with no saved progress or status.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast_1591395846_eed3258cc5_cache.dat", null);
		host = new Host();
		// The wait covers the rows, the audio service's playlist and a laid-out first row, so row
		// taps work at once.
		list = PodcastTest.open(host, Robolectric.buildActivity(Podcast_1591395846_eed3258cc5.class), 3);
	}

	@After
	public void tearDown() {
		PodcastTest.closeAll();
	}

	/** Taps row index of the list (onItemClick, the ad stand-in, EpisodeLaunchAction) and starts the episode screen it asks for. */
	static Podcast_1591395846_eed3258cc5_Episode openEpisode(Host host, Podcast_1591395846_eed3258cc5 list, int index) throws Exception {
		// performClick returns true only if a click listener ran; the class check then proves that
		// the row asked for the episode screen.
		assertTrue(PodcastTest.rowView(list, index).performClick());
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast_1591395846_eed3258cc5_Episode.class.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent, so the screen reads the same extras the list sent; going
		// through start lets closeAll stop it.
		Podcast_1591395846_eed3258cc5_Episode episode = PodcastTest.start(Robolectric.buildActivity(Podcast_1591395846_eed3258cc5_Episode.class, intent));
		// Lets the service intents and looper messages the new screen queued run before the caller
		// reads its views.
		host.run();
		return episode;
	}

	private String text(int id) {
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return episode.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * host.run after each item, so the service work it started has happened before the assertions.
	 */
	private void menu(int id) {
		episode.onOptionsItemSelected(new RoboMenuItem(id));
		host.run();
	}

	/**
	 * The same live instance the screens bind to, so its state is what the screen displays.
	 */
	private AudioService audio() {
		return host.service(AudioService.class);
	}

	// The tapped episode's title, "x of y", date, description, cache status, saved position, duration.
	@Test
	public void showsTheTappedEpisode() throws Exception {
		// Set before the screen opens, so it must show 30000 ms as 0:30 and the Paused status from
		// the start.
		host.service(AudioCacheService.class).setProgressAndStatus(EP2, 30000, CacheItem.CacheStatus.PAUSED);
		episode = openEpisode(host, list, 1);
		assertEquals("Episode 2: The Science Fair", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertTrue(text(R.id.date_text), text(R.id.date_text).contains("May") && text(R.id.date_text).contains("2020"));
		assertEquals("No description", text(R.id.description_text));
		assertEquals("Paused", text(R.id.status_text));
		assertEquals("0:30", text(R.id.time_current));
		// Not taken from the player, whose shadow reports 60000 ms for every source; the total and
		// the bar's max of 90000 must come from the episode itself.
		assertEquals("1:30", text(R.id.time_total));
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertEquals(90000, bar.getMax());
		assertEquals(30000, bar.getProgress());
	}

	// Play from the saved position, Pause, drag the seek bar, Rewind, Share, Go to current track, Stop.
	@Test
	public void controlsPlayback() throws Exception {
		host.service(AudioCacheService.class).setProgress(EP2, 30000);
		episode = openEpisode(host, list, 1);
		episode.findViewById(R.id.play).performClick();
		// until repeats host.run between checks, since starting playback takes more than one run.
		host.until("episode 2 playing", () -> audio().isPlaying());
		assertEquals(EP2, audio().getCurrentItem().uri);
		// A one-second window allows for playback time that elapsed before the check.
		assertTrue("from the saved position", audio().getCurrentPosition() >= 30000 && audio().getCurrentPosition() < 31000);
		assertEquals("Playing", text(R.id.status_text));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		episode.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(AudioService.PlayerState.Paused, audio().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; the service position,
		// the time label and the cache progress must all follow.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
		host.run();
		assertEquals(45000, audio().getCurrentPosition());
		assertEquals("0:45", text(R.id.time_current));
		assertEquals(45000, host.service(AudioCacheService.class).getProgress(EP2));

		menu(R.id.rewind);
		assertEquals(0, audio().getCurrentPosition());
		assertEquals("0:00", text(R.id.time_current));

		menu(R.id.share);
		Intent send = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.startsWith("Listening to Episode 2: The Science Fair (Valvoria Science Department, Valvoria School Podcast, ")
				&& shared.contains("2020") && shared.endsWith(") " + EP2));

		// another episode shown (the list's row tap reuses this screen), then back to the playing one
		episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
		assertEquals("Episode 1: Welcome to Valvoria", text(R.id.title_text));
		// episode 3 next: its saved 1:15 is past episode 1's 1:02
		host.service(AudioCacheService.class).setProgress(PodcastTest.EP + "3.mp3", 75000);
		episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		// The bar reaching 75000 shows that its max was reset for the new episode before its
		// progress was set.
		assertEquals(75000, bar.getProgress());
		// Returns to the service's current item, episode 2, even though playback is paused.
		menu(R.id.goto_current_track);
		assertEquals("Episode 2: The Science Fair", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));

		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, audio().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	// While an episode plays, its notification opens the episode screen on that episode.
	@Test
	public void notificationOpensThePlayingEpisode() throws Exception {
		episode = openEpisode(host, list, 1);
		episode.findViewById(R.id.play).performClick();
		host.until("episode 2 playing", () -> audio().isPlaying());
		// The foreground notification's content PendingIntent is unwrapped to its saved intent, so
		// the screen starts exactly as a tap on the notification would start it.
		Intent open = shadowOf(shadowOf(audio()).getLastForegroundNotification().contentIntent).getSavedIntent();
		// A new screen instance, so the title must come from the notification's intent and not
		// from the earlier screen.
		episode = PodcastTest.start(Robolectric.buildActivity(Podcast_1591395846_eed3258cc5_Episode.class, open));
		host.run();
		assertEquals("Episode 2: The Science Fair", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
	}
}
