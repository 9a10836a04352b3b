/*
 * Drives AudioService and SoundboardService under Robolectric by starting them with action
 * intents, then checks the service state, the shadow MediaPlayer's data source, foreground
 * notifications and the local broadcasts the services send. It also checks Playlist cursor moves,
 * ShoutcastInfoTask.parse and the .pls handling of Playlist.Expander directly. setUp registers one
 * receiver that records every com.valvoria.school.broadcast.* intent into broadcasts, and sent()
 * later filters that list by action suffix. Each service test takes its instance from host and
 * gives it the three-item list built by playlist(). It then pushes intents through send(), which
 * idles the main looper so the service has acted before the assertions run.
 */
package com.valvoria.school;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AudioService, SoundboardService, and the rules the radio screen rests on (playlist moves, 7.html, .pls). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Base of every item URI. playlist() appends 1 to 3 and ".mp3", and assertPlays builds the
	 * same form, so episode 2 is EPISODE + "2.mp3".
	 */
	private static final String EPISODE = "http://localhost:8765/podcast/episode";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	/**
	 * Filled in arrival order for the whole test, so sent() results also hold broadcasts from
	 * earlier steps. That is why the final state check reads the last entry rather than the whole
	 * list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction("com.valvoria.school.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Three episodes of the stand-in podcast, read as a saved playlist. */
	private Playlist playlist() throws Exception {
		// The JSON is built by hand as items One, Two and Three of type FILE, with URIs
		// EPISODE1.mp3 to EPISODE3.mp3. As a result, track index i plays episode i + 1 and shows
		// title titles[i].
		StringBuilder json = new StringBuilder("{\"id\":\"test/list\",\"title\":\"Test\",\"items\":[");
		String[] titles = {"One", "Two", "Three"};
		for (int i = 0; i < 3; i++) {
			json.append(i > 0 ? "," : "").append("{\"type\":\"FILE\",\"title\":\"").append(titles[i])
					.append("\",\"uri\":\"").append(EPISODE).append(i + 1).append(".mp3\"}");
		}
		// The file is written to app-private storage with mode 0 under the name that
		// Playlist.Storage.read then reads back.
		try (FileOutputStream out = app.openFileOutput("test.json", 0)) {
			out.write(json.append("]}").toString().getBytes("UTF-8"));
		}
		Playlist.Storage storage = new Playlist.Storage();
		storage.read(app, "test.json");
		return storage.toPlaylist(app);
	}

	/**
	 * Calls host.run() both before and after advancing the looper clock by ms. Delayed tasks such
	 * as position updates or track completion then fire, and the work they queue is handled before
	 * the caller asserts.
	 */
	private void idle(long ms) {
		host.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	/**
	 * Explicit intent whose action selects the command. The int extra, such as EXTRA_TRACK_INDEX
	 * 1, is only added when a name is given. The 50 ms idle lets the start command be processed.
	 */
	private void send(Class<?> cls, String action, String extra, int value) {
		Intent intent = new Intent(action, null, app, cls);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		app.startService(intent);
		idle(50);
	}

	/**
	 * episode is 1-based, so track index 1 must show as episode 2's URI. The state name is the
	 * failure message of the first check.
	 */
	private static void assertPlays(AudioService service, int episode) {
		assertTrue(service.getState().name(), service.isPlaying());
		assertTrue(service.playerAdapter.player.isPlaying());
		assertEquals(DataSource.toDataSource(EPISODE + episode + ".mp3"), shadowOf(service.playerAdapter.player).getDataSource());
	}

	/**
	 * Collects the named extra of each recorded broadcast whose action ends with the suffix, as
	 * strings and in order. For example, one play gives [Preparing, Playing] for STATE_CHANGED.
	 */
	private List<String> sent(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(action)) {
				values.add(String.valueOf(intent.getExtras().get(extra)));
			}
		}
		return values;
	}

	@Test
	public void audioServicePlaysAPlaylistByItsIntentsAndBroadcasts() throws Exception {
		AudioService service = host.service(AudioService.class);
		Intent start = new Intent("com.valvoria.school.audio.action.START", null, app, AudioService.class);
		// A single onBind must both return a binder whose serviceRef points at this service and
		// store EXTRA_PLAYER_TYPE 3 in playerType.
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(start.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3));
		assertSame(service, binder.serviceRef.get());
		assertEquals(3, service.playerType);
		service.setPlaylist(playlist());

		// Index 1 is the second item, which is why episode 2, track index [1] and the title Two
		// are expected.
		send(AudioService.class, service.getPlayAction(), AudioService.EXTRA_TRACK_INDEX, 1);
		assertPlays(service, 2);
		assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", AudioService.EXTRA_STATE).toString());
		assertEquals("[1]", sent("TRACK_CHANGED", AudioService.EXTRA_TRACK_INDEX).toString());
		assertEquals("[Two]", sent("NOW_PLAYING_TEXT_CHANGED", AudioService.EXTRA_NOW_PLAYING_TEXT).toString());
		Notification playing = shadowOf(service).getLastForegroundNotification();
		assertEquals("Two", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Two seconds of looper time must produce a POSITION_CHANGED broadcast carrying 2000.
		idle(2000);
		assertTrue(sent("POSITION_CHANGED", AudioService.EXTRA_SEEK_POSITION).contains("2000"));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		send(AudioService.class, service.getPauseAction(), null, 0);
		assertTrue(service.isPaused());
		assertFalse(service.playerAdapter.player.isPlaying());
		// Pausing leaves the foreground state but keeps exactly one notification posted. Stop
		// later brings the count to zero.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(1, shadowOf(manager).size());
		// Play without a track index continues the current item, so the position stays at 2000 or
		// more.
		send(AudioService.class, service.getPlayAction(), null, 0); // resumes where it paused
		assertPlays(service, 2);
		assertTrue(service.getCurrentPosition() >= 2000);

		send(AudioService.class, service.getNextAction(), null, 0);
		assertPlays(service, 3);
		send(AudioService.class, service.getPreviousAction(), null, 0);
		assertPlays(service, 2);
		send(AudioService.class, service.getStopAction(), null, 0);
		assertTrue(service.isStopped());
		// Stop drops the player adapter, so the next play must build a new one.
		assertNull(service.playerAdapter);
		assertEquals(0, shadowOf(manager).size());

		// the end of a track plays the next one; the end of the last stops (repeat off)
		send(AudioService.class, service.getPlayAction(), AudioService.EXTRA_TRACK_INDEX, 1);
		// Each 60500 ms idle lets the current item run to its end. From episode 2 the service
		// moves to episode 3, and after the last item with repeat off it stops.
		idle(60500);
		assertPlays(service, 3);
		idle(60500);
		assertTrue(service.isStopped());
		// Only the last STATE_CHANGED value is checked, since the list holds every state since
		// setUp.
		assertEquals("Stopped", sent("STATE_CHANGED", AudioService.EXTRA_STATE).get(sent("STATE_CHANGED", AudioService.EXTRA_STATE).size() - 1));
	}

	@Test
	public void soundboardIntentsPlayPauseSkipAndStopASound() throws Exception {
		// Same playlist, EXTRA_TRACK_INDEX and EXTRA_SEEK_TO as AudioService, but the actions sit
		// under the soundboard.action prefix. The result is checked with the same assertPlays.
		SoundboardService sound = host.service(SoundboardService.class);
		sound.setPlaylist(playlist());
		String action = "com.valvoria.school.soundboard.action.";
		send(SoundboardService.class, action + "PLAY", AudioService.EXTRA_TRACK_INDEX, 0);
		assertPlays(sound, 1);
		assertEquals("One (playing)", shadowOf(sound).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		idle(3000);
		send(SoundboardService.class, action + "PLAY", AudioService.EXTRA_TRACK_INDEX, 0); // played again: from the start
		assertPlays(sound, 1);
		// After 3000 ms of play, a repeated PLAY of the same index must restart from under one
		// second.
		assertTrue(sound.getCurrentPosition() < 1000);

		send(SoundboardService.class, action + "PAUSE_IF_PLAYING", null, 0);
		assertTrue(sound.isPaused());
		// EXTRA_SEEK_TO 5000 on resume must put the position at 5000 or later.
		send(SoundboardService.class, action + "PLAY_IF_PAUSED", AudioService.EXTRA_SEEK_TO, 5000);
		assertPlays(sound, 1);
		assertTrue(sound.getCurrentPosition() >= 5000);
		send(SoundboardService.class, action + "REWIND", null, 0);
		assertTrue(sound.getCurrentPosition() < 1000);
		send(SoundboardService.class, action + "PAUSE", null, 0);
		assertTrue(sound.isPaused());
		send(SoundboardService.class, action + "PLAY_IF_PAUSED", null, 0);
		assertPlays(sound, 1);

		send(SoundboardService.class, action + "SKIP", null, 0);
		assertPlays(sound, 2);
		// The URL action plays the intent's data URI itself, here episode 3, and ignores the
		// playlist position.
		app.startService(new Intent(action + "URL", Uri.parse(EPISODE + "3.mp3"), app, SoundboardService.class));
		idle(50);
		assertPlays(sound, 3);

		// Sent through the global broadcast path, not LocalBroadcastManager. The service must
		// pause on it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); // headphones unplugged
		idle(50);
		assertTrue(sound.isPaused());
		send(SoundboardService.class, action + "STOP", null, 0);
		assertTrue(sound.isStopped());
		assertNull(sound.playerAdapter);
	}

	@Test
	public void playlistNextAndPreviousAtTheEndsFollowRepeatAndShuffle() throws Exception {
		Playlist p = playlist();
		p.setCurrentIndex(2);
		// At the last index with repeat OFF, both advance modes return false and the index stays
		// at 2. previous at index 0 behaves the same way.
		assertFalse(p.next(Playlist.AdvanceMode.MANUAL)); // repeat off: no wrap, the cursor stays
		assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK; // the end of a track replays it; a skip moves on
		// With ONE_TRACK, AUTOMATIC returns true but keeps index 0, while MANUAL moves to 1.
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS; // wraps both ways
		p.setCurrentIndex(2);
		// With ALL_TRACKS, next goes from 2 to 0, and previous from 0 back to 2.
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE; // each track once a round; a new round only with repeat all
		p.repeatMode = Playlist.RepeatMode.OFF;
		// Starting at index 2, two manual nexts must reach the other two indices, three distinct
		// in all. A further automatic next is then refused while repeat is OFF.
		Set<Integer> played = new HashSet<>();
		played.add(p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		played.add(p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		played.add(p.getCurrentIndex());
		assertEquals(3, played.size());
		assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		int last = p.getCurrentIndex();
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		// A new shuffle round with repeat ALL must not start on the index that ended the previous
		// one.
		assertNotEquals(last, p.getCurrentIndex());

		p.advanceMode = Playlist.AdvanceMode.MANUAL; // the podcast's: moves on by itself only with repeat all
		assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		p.repeatMode = Playlist.RepeatMode.OFF;
		// With the playlist's advanceMode MANUAL and repeat OFF, an automatic next returns false
		// and the cursor does not move.
		last = p.getCurrentIndex();
		assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(last, p.getCurrentIndex());
	}

	@Test
	public void shoutcastStatisticsPageParsing() {
		// Fields are current listeners, status, peak, max, unique listeners and bitrate.
		// Everything after the sixth comma is the title, so its own commas stay and &amp; is
		// decoded to &.
		StreamInfo info = ShoutcastInfoTask.parse("<html><body>5,1,20,50,4,64,Rock &amp; Roll, Part 2, Live</body></html>");
		assertEquals("Rock & Roll, Part 2, Live", info.getTitle());
		assertEquals(5, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(20, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(4, info.uniqueListeners);
		assertEquals(64, info.bitrate);

		// An empty title still gives a fresh StreamInfo rather than the shared empty one, with
		// status 0 and title "".
		StreamInfo offline = ShoutcastInfoTask.parse("<html><body>0,0,3,50,0,0,</body></html>");
		assertNotSame(StreamInfo.empty(), offline);
		assertEquals(0, offline.status);
		assertEquals("", offline.getTitle());

		// Text without the numeric fields, a non-numeric field such as ?, or a fetch from
		// localhost:1 all return the shared StreamInfo.empty() instance.
		assertSame(StreamInfo.empty(), ShoutcastInfoTask.parse("<html><body>Not Found</body></html>"));
		assertSame(StreamInfo.empty(), ShoutcastInfoTask.parse("<html><body>12,1,?,100,9,128,Song</body></html>"));
		assertSame(StreamInfo.empty(), new ShoutcastInfoTask(null).doInBackground("http://localhost:1/stream"));
	}

	@Test
	public void plsExpansion() {
		// addTracks takes parallel arrays of URIs, titles, descriptions and types. The "playlist"
		// entry is fetched and replaced by its File1 stream, while the "stream" entry is kept as
		// given.
		Playlist p = new Playlist.Expander("test/radio", "Radio").addTracks(
				new String[]{"http://localhost:8765/radio/station2.pls", RadioTest.STREAM1},
				new String[]{"", "Direct"}, new String[]{"School", null}, new String[]{"playlist", "stream"}).build();
		assertEquals(2, p.size());
		AudioItem station = p.getItem(0);
		assertEquals(RadioTest.STREAM2, station.uri); // File1
		assertEquals("Valvoria School Radio", station.title); // Title1 when the array has none
		assertEquals("School", station.description);
		assertTrue(station.type.isLiveStream());
		assertEquals(RadioTest.STREAM1, p.getItem(1).uri); // a plain stream is taken as it is
		assertEquals("Direct", p.getItem(1).title);

		// a .pls that is missing, or holds no File1, ends the expansion without a playlist
		for (String pls : new String[]{"http://localhost:8765/radio/none.pls", "http://localhost:8765/7.html"}) {
			// The failing URL is the only track, so build() returning null is the whole check. The
			// URL serves as the failure message.
			assertNull(pls, new Playlist.Expander("test/radio", "Radio").addTracks(new String[]{pls},
					new String[]{"x"}, new String[]{"x"}, new String[]{"playlist"}).build());
		}
	}
}
