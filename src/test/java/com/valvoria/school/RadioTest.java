/*
 * Robolectric tests that drive the radio activity end to end. Each test calls start(), which
 * builds the activity and waits until its list holds two stations, then acts through row taps,
 * control clicks, options-menu items or row context menus. Results are checked on AudioService,
 * its MediaPlayer shadow and the screen's views. setUp takes the service instance from a Host
 * before any activity exists, and Host's until() and run() pace the asynchronous work. idle()
 * interleaves that work with main-looper clock steps, and untilSaved() pumps the playlist
 * manager's worker until the JSON file is written.
 */
package com.valvoria.school;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen, driven through the screen, its PlaylistManager, AudioService and the stand-in station. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	/**
	 * The stream URIs the two stations expand to; tests compare adapter item uris and the player's
	 * recorded data source against these strings.
	 */
	static final String STREAM1 = "http://localhost:8765/radio/stream1";
	static final String STREAM2 = "http://localhost:8765/radio/stream2";
	/**
	 * Name of the playlist file in the app's files directory; json() resolves it, and tests
	 * delete, read or rewrite it to observe saves and loads.
	 */
	private static final String JSON = "Shoutcastradio_1591395722_97d57629c0_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	/**
	 * Set only by start(); it stays null in a test that never starts the screen, which is why
	 * tearDown checks it.
	 */
	private ActivityController<Shoutcastradio_1591395722_97d57629c0> controller;
	private Shoutcastradio_1591395722_97d57629c0 screen;
	private RecyclerView list;
	/**
	 * Obtained in setUp before the activity exists, so assertions can read its state and
	 * playerAdapter.player while the screen issues commands to it.
	 */
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Walks the remaining lifecycle so the activity's stop and destroy handling runs
			// before the next test.
			controller.pause().stop().destroy();
		}
	}

	private void start() throws Exception {
		controller = Robolectric.buildActivity(Shoutcastradio_1591395722_97d57629c0.class,
				new Intent(app, Shoutcastradio_1591395722_97d57629c0.class)).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list is filled asynchronously, so an existing RecyclerView is not enough; the wait
		// ends only when an adapter is attached with exactly two items.
		host.until("the two stations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
		// Gives the first station time to prepare and start, because a first start is expected to
		// be playing already.
		idle(100);
	}

	/** Runs the host with the clock moved on (the MediaPlayer prepares and plays by the clock). */
	private void idle(long ms) {
		// The first run handles work already pending; idleFor then executes main-looper messages
		// due within ms; the second run handles what those messages posted.
		host.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	private File json() {
		return new File(app.getFilesDir(), JSON);
	}

	/** Waits until the PlaylistManager's worker has handled all sent to it and the JSON is on disk. */
	private void untilSaved() throws Exception {
		host.until("the playlist JSON saved", () -> {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Only live threads whose names start with the IntentService prefix are pumped,
				// and idle() runs the intents queued there so the save actually happens.
				if (looper.getThread().isAlive() && looper.getThread().getName().startsWith("IntentService[Shoutcastradio")) {
					shadowOf(looper).idle();
				}
			}
			// Both conditions are needed: the file can exist while the manager is still busy
			// writing or expanding.
			return json().exists() && !Shoutcastradio_1591395722_97d57629c0_PlaylistManager.isBusy(app);
		});
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private void click(int id) {
		// performClick returns false when the view has no click listener, so the assertion catches
		// a control left unwired; idle(50) lets the service handle the command.
		assertTrue(screen.findViewById(id).performClick());
		idle(50);
	}

	private void menu(int id) {
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Calls the handler directly with the item from the shadow's options menu instead of
		// opening the menu.
		screen.onOptionsItemSelected(menu.findItem(id));
		idle(50);
	}

	private View row(int index) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out; after
		// start() both rows are.
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-press: the row builds its context menu (TrackAdapter -> the screen); the item titled so is picked. */
	private void longPress(int index, int titleRes) {
		// createContextMenu has the row's listener fill this builder, so the test sees exactly the
		// items the screen would offer.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(titleRes))) {
				// The item id must equal the row's adapter position, since that id is what tells
				// onContextItemSelected which station was pressed.
				assertEquals(index, item.getItemId());
				assertTrue(screen.onContextItemSelected(item));
				idle(50);
				return;
			}
		}
		fail("no context item " + screen.getString(titleRes));
	}

	private void assertPlays(String stream) {
		// The state name is the failure message, so a failed check shows what state the service
		// was in.
		assertTrue(service.getState().name(), service.isPlaying());
		assertTrue(service.playerAdapter.player.isPlaying());
		// Compares via DataSource.toDataSource because the shadow records the data source in that
		// form rather than as a string.
		assertEquals(DataSource.toDataSource(stream), shadowOf(service.playerAdapter.player).getDataSource());
	}

	private String sharedText() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// A share may be wrapped in a chooser; the real ACTION_SEND intent is then inside
		// EXTRA_INTENT.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void stationsComeFromTheArraysThroughThePlaylistManagerAndTheSavedJson() throws Exception {
		// an EXPANDING left by a killed process does not keep this start from building the list
		app.getSharedPreferences("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").putInt("PID", android.os.Process.myPid() + 1).commit();
		// PID is set to myPid() + 1 so the EXPANDING status appears to belong to another process.
		start();
		assertEquals("Valvoria Jazz Radio", text(row(0), R.id.row_title));
		assertEquals("Jazz around the clock.", text(row(0), R.id.row_subtitle));
		assertEquals("Valvoria School Radio", text(row(1), R.id.row_title));
		// no saved JSON on a first start: EXPAND read each .pls, so a row plays its File1 stream
		TrackAdapter adapter = (TrackAdapter) list.getAdapter();
		assertEquals(STREAM1, ((AudioItem) adapter.getItem(0)).uri);
		assertEquals(STREAM2, ((AudioItem) adapter.getItem(1)).uri);
		untilSaved();
		// AudioService was handed the expanded list too: a PLAY naming it plays a station's stream
		String id = service.getPlaylist().id;
		// Replacing the current playlist means the PLAY intent can only succeed by finding the
		// expanded list by its id.
		service.setPlaylist(new Playlist("another"));
		app.startService(new Intent("com.valvoria.school.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.valvoria.school.extra.PLAYLIST_ID", id).putExtra("com.valvoria.school.extra.TRACK_INDEX", 0));
		idle(100);
		assertPlays(STREAM1);

		// SAVE on stop writes the JSON again
		assertTrue(json().delete());
		// The file was deleted just before, so a file appearing during untilSaved can only come
		// from the save triggered by stop.
		controller.pause().stop();
		untilSaved();
		controller.destroy();

		// the next start LOADs the saved JSON (not the arrays)
		String saved = new String(Files.readAllBytes(json().toPath()), StandardCharsets.UTF_8);
		// Renaming the second station in the file makes the next screen show a title that can only
		// have come from the saved JSON.
		Files.write(json().toPath(), saved.replace("Valvoria School Radio", "Saved School Radio").getBytes(StandardCharsets.UTF_8));
		start();
		assertEquals("Saved School Radio", text(row(1), R.id.row_title));
		assertEquals(STREAM2, ((AudioItem) ((TrackAdapter) list.getAdapter()).getItem(1)).uri);
		controller.pause().stop().destroy();
		untilSaved();

		// a JSON older than a day is not used: the list is built from the arrays again
		saved = new String(Files.readAllBytes(json().toPath()), StandardCharsets.UTF_8);
		// The regex sets every timestamp to 0, far more than a day in the past, so the saved file
		// must be ignored.
		Files.write(json().toPath(), saved.replaceAll("\"timestamp\":\\d+", "\"timestamp\":0").getBytes(StandardCharsets.UTF_8));
		start();
		assertEquals("Valvoria School Radio", text(row(1), R.id.row_title));
	}

	@Test
	public void aTappedStationPlaysAndTheControlsFollowTheService() throws Exception {
		start();
		assertPlays(STREAM1); // a first start plays the first station
		row(1).performClick();
		idle(50);
		assertPlays(STREAM2);
		assertEquals("Valvoria School Radio", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		// the notification opens this screen, without restarting playback
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		// The notification's content intent targets this activity and carries fromNotification =
		// true.
		assertEquals(Shoutcastradio_1591395722_97d57629c0.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		// Advancing the clock 2000 ms while playing makes the elapsed-time view read "0:02".
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertFalse(service.playerAdapter.player.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		click(R.id.play);
		assertPlays(STREAM2);
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		click(R.id.prev);
		assertPlays(STREAM1);
		assertEquals("Valvoria Jazz Radio", text(R.id.track_title));
		click(R.id.next);
		assertPlays(STREAM2);

		click(R.id.stop);
		assertTrue(service.isStopped());
		// After stop the service has released its player adapter, not just paused it.
		assertNull(service.playerAdapter);
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void indicatorsAndMenuItemsSetShuffleAndRepeat() throws Exception {
		start();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_shuffle); // the second tap toggles it off again
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// the repeat indicator cycles one track -> all -> off
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		// toasts and modes are indexed in parallel: tap i must show toasts[i] and set modes[i];
		// starting from OFF, three taps come back to OFF.
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getPlaylist().repeatMode);
		}

		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// repeat all: Next on the last station wraps to the first
		row(1).performClick();
		idle(50);
		// Station 1 is the last row, so under ALL_TRACKS Next must wrap around to station 0 and
		// its STREAM1.
		click(R.id.next);
		assertPlays(STREAM1);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoShowsTheStationsShoutcastStatistics() throws Exception {
		start();
		longPress(0, R.string.audio_context_menu_track_info);
		// The dialog appears asynchronously and its statistics view is only present once it is
		// filled, so the wait checks all three.
		host.until("the track info dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View info = dialog.findViewById(R.id.scrollview);
		// Lines are joined with the platform's line separator, so the expected strings are built
		// with it too.
		String nl = System.getProperty("line.separator");
		assertEquals("Valvoria Jazz Radio" + nl + nl + "Valvoria Jazz Hour", text(info, R.id.title_text));
		assertEquals("Station is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Jazz around the clock.", text(info, R.id.description_text));
		// Radio items carry no artist, so that line of the dialog is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		start();
		menu(R.id.share);
		// The shared text is "Listening to", the station title and its stream URI.
		assertEquals("Listening to Valvoria Jazz Radio " + STREAM1, sharedText());
		longPress(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Valvoria School Radio " + STREAM2, sharedText());
	}

	@Test
	public void refreshRebuildsTheListWithProgressOnTheItem() throws Exception {
		start();
		// Waits out the first save before deleting the file, so an earlier save cannot recreate
		// it.
		untilSaved();
		assertTrue(json().delete());
		// Kept to prove, via assertNotSame, that refresh builds new item objects rather than
		// reusing the old ones.
		Object before = ((TrackAdapter) list.getAdapter()).getItem(0);
		final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(screen.onOptionsItemSelected(refresh));
		// While refreshing, the menu item shows a progress action view; its removal marks the end
		// of the rebuild.
		assertNotNull(refresh.getActionView());
		host.until("the progress removed", () -> refresh.getActionView() == null);
		TrackAdapter adapter = (TrackAdapter) list.getAdapter();
		assertNotSame(before, adapter.getItem(0));
		assertEquals(2, adapter.getItemCount());
		assertEquals(STREAM2, ((AudioItem) adapter.getItem(1)).uri);
		// The file was deleted, so the refresh itself must write it again.
		untilSaved();
		assertPlays(STREAM1); // the rebuilt list does not stop the station playing
	}
}
