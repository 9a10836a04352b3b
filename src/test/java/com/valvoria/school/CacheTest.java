/*
 * Exercises the download cache end to end under Robolectric. Menus on the
 * Podcast_1591395846_eed3258cc5 list and its Episode screen send requests to AudioCacheService,
 * whose downloader fetches from localhost:8765, writes into the cache directory and reports status
 * back to rows and status text. setUp clears the static registry for both map files and starts
 * host with a MediaInfoProvider that records every data source the player opens. It also installs
 * a ResponseCache whose get blocks on a per-path latch, so hold and release keep a download
 * running for as long as a step needs. Later tests drive AudioCacheMap, the saver and updater
 * services, SetRingtoneService and HttpUtils directly, and listen() captures their local broadcast
 * replies.
 */
package com.valvoria.school;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static com.valvoria.school.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Episode download, cancel and delete, ringtones, and the audio cache's rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String EP = "http://localhost:8765/podcast/episode";
	private static final String EP3 = EP + "3.mp3", EP2 = EP + "2.mp3"; // rows 0 and 1 of the feed
	/**
	 * Name of the map file the service saves. The first test waits for it to appear and later
	 * reloads it after clearing its registry entry.
	 */
	private static final String MAP_FILE = "audio_cache.dat";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both lists are read by the test thread while callbacks add to them. Copy-on-write lists let
	 * a read iterate without failing on a concurrent add.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<>();
	private final List<Intent> replies = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by URL path such as /podcast/episode3.mp3. Every access takes the map's lock because
	 * ResponseCache.get runs on the downloader's thread.
	 */
	private final Map<String, CountDownLatch> gates = new HashMap<>();
	private Host host;

	@Before
	public void setUp() throws Exception {
		// A new app process: no cache map of an earlier test is still registered (the registry is static).
		AudioCacheService.registerCache(MAP_FILE, null);
		AudioCacheService.registerCache("Podcast_1591395846_eed3258cc5_cache.dat", null);
		startHost();
		// Holds the stand-in's answer for a gated path on the downloader's thread: a slow response.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
				CountDownLatch gate;
				synchronized (gates) {
					// The latch is looked up under the lock but awaited outside it, so release can
					// take the lock and count down while the downloader waits.
					gate = gates.get(uri.getPath());
				}
				try {
					if (gate != null)
						gate.await();
				} catch (InterruptedException e) {
					// An interrupt while waiting becomes an IOException, the only checked
					// exception get may throw.
					throw new IOException(e);
				}
				// Null means no cached answer, so the connection goes on to the server once the
				// gate opens.
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				// Null stores nothing, so every request in every test reaches the server.
				return null;
			}
		});
	}

	@After
	public void tearDown() {
		// Removing the default and opening every latch frees any downloader thread still blocked,
		// so none stays waiting after the test.
		ResponseCache.setDefault(null);
		synchronized (gates) {
			for (CountDownLatch gate : gates.values())
				gate.countDown();
		}
	}

	private void startHost() throws Exception {
		host = new Host();
		// Each source the player opens is recorded and reports a 60000 ms duration with a 10 ms
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played.add(source);
				return new ShadowMediaPlayer.MediaInfo(60000, 10);
			}
		});
	}

	private void hold(String path) {
		synchronized (gates) {
			gates.put(path, new CountDownLatch(1));
		}
	}

	private void release(String path) {
		synchronized (gates) {
			// Throws NullPointerException for a path never held, so every release must follow a
			// hold of the same path.
			gates.get(path).countDown();
		}
	}

	/**
	 * Each call adds another receiver feeding the same replies list. If two filters match one
	 * action, that intent is recorded twice.
	 */
	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, filter);
	}

	private ActivityController<Podcast_1591395846_eed3258cc5> openList() throws Exception {
		// setup() creates, starts and resumes the screen. The feed then loads on its own, so
		// host.until polls until three row views exist.
		ActivityController<Podcast_1591395846_eed3258cc5> controller = Robolectric.buildActivity(Podcast_1591395846_eed3258cc5.class,
				new Intent(app, Podcast_1591395846_eed3258cc5.class)).setup();
		final RecyclerView list = controller.get().findViewById(R.id.recycler);
		host.until("the feed's 3 rows", () -> list.getAdapter() != null && list.getChildCount() == 3);
		return controller;
	}

	private static String row(Podcast_1591395846_eed3258cc5 screen, int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		TextView status = list.getChildAt(index).findViewById(R.id.row_subtitle);
		// A hidden subtitle reads as "", which is what a row with no cache status shows.
		return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
	}

	private void waitRow(final Podcast_1591395846_eed3258cc5 screen, final int index, final String status) throws Exception {
		host.until("row " + index + " says " + status, () -> status.equals(row(screen, index)));
	}

	/** Long-presses a row and returns the titles of the context menu it shows. */
	private static List<String> longPress(Podcast_1591395846_eed3258cc5 screen, int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertTrue(list.getChildAt(index).performLongClick());
		// The context menu appears as the latest AlertDialog, with MenuItems as its list adapter's
		// items.
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		return titles;
	}

	/** Long-presses a row and taps the context menu item with this title. */
	private void choose(Podcast_1591395846_eed3258cc5 screen, int index, String title) {
		List<String> titles = longPress(screen, index);
		assertTrue(title + " in " + titles, titles.contains(title));
		// The click goes by position, so the index is taken from the same title list. host.run()
		// then handles what the click queued.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(titles.indexOf(title));
		host.run();
	}

	private static byte[] episode(int n) throws IOException {
		// Read relative to the working directory from the files the server sends. Comparing
		// against them proves a cached file holds the full episode.
		return Files.readAllBytes(new File("stubs/server/www/podcast/episode" + n + ".mp3").toPath());
	}

	private File cached(String url) {
		// The path comes from the running AudioCacheService, so it follows that instance's cache
		// directory. The file need not exist.
		return new File(host.service(AudioCacheService.class).getFilePath(url));
	}

	/** Runs the saver's queue to its end: it answers requests in order, this one last. */
	private void drainSaver() throws Exception {
		listen("com.valvoria.school.AudioCacheSaver.broadcast.ERROR");
		// Only ERROR is listened for, so this request for a file named drain is expected to fail.
		// Because the queue runs in order, its reply means every earlier save has finished.
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra("com.valvoria.school.extra.FILENAME", "drain"));
		host.until("the saver's queue", () -> !replies.isEmpty());
	}

	@Test
	public void downloadFromListIsSavedLoadedAndPlays() throws Exception {
		ActivityController<Podcast_1591395846_eed3258cc5> controller = openList();
		Podcast_1591395846_eed3258cc5 screen = controller.get();
		// Holding episode 3 keeps its download in progress, so the Downloading row and the missing
		// cache file can be seen.
		hold("/podcast/episode3.mp3");
		choose(screen, 0, "Download");
		waitRow(screen, 0, "Downloading");
		assertFalse(cached(EP3).exists());
		release("/podcast/episode3.mp3");
		waitRow(screen, 0, "Downloaded");
		File file = cached(EP3);
		assertEquals(host.service(AudioCacheService.class).getCacheDirectory(), file.getParent());
		assertArrayEquals(episode(3), Files.readAllBytes(file.toPath()));
		// Waiting for the map file ensures the reload later in this test has something to read.
		host.until("the saved cache map", () -> app.getFileStreamPath(MAP_FILE).exists());
		// Asked again, the cache answers at once, with no download notification left behind;
		// asked to overwrite, it fetches the file again.
		AudioCacheService cache = host.service(AudioCacheService.class);
		// For a URL already cached, with overwrite false, the call returns true and no foreground
		// download is left.
		assertTrue(cache.downloadFile(EP3, false));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Cutting the file to one byte makes the overwrite visible: only a new fetch brings back
		// episode 3's bytes.
		Files.write(file.toPath(), new byte[]{0});
		app.startService(new Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra("com.valvoria.school.extra.FROM_URI", EP3).putExtra("com.valvoria.school.extra.OVERWRITE", true));
		host.until("episode 3 fetched again", () -> Arrays.equals(episode(3), Files.readAllBytes(file.toPath())) && shadowOf(cache).isForegroundStopped());

		// The next start, in a new process: the map comes back from the file through AudioCacheLoader.
		AudioCacheService before = host.service(AudioCacheService.class);
		// The screen and service are torn down and the saver drained, so the map file is complete
		// before its registry entry is cleared and a fresh host starts.
		controller.pause().stop().destroy();
		before.onDestroy();
		host.run();
		drainSaver();
		AudioCacheService.registerCache(MAP_FILE, null);
		startHost();
		screen = openList().get();
		waitRow(screen, 0, "Downloaded");
		// A new service instance still reports EP3 available, so that fact came from the saved
		// file.
		assertNotSame(before, host.service(AudioCacheService.class));
		assertTrue(host.service(AudioCacheService.class).isAvailable(EP3));

		// Download and play: the player starts on the downloaded file, not on the stand-in's URL.
		choose(screen, 1, "Download and play");
		final AudioService player = host.service(AudioService.class);
		host.until("playing episode 2", () -> player.isPlaying());
		assertEquals(EP2, player.getCurrentItem().uri);
		assertArrayEquals(episode(2), Files.readAllBytes(cached(EP2).toPath()));
		assertTrue(player.isPlayingCached());
		// The recorded sources show the player opened the cached file path and never the http URL.
		assertTrue(played.contains(DataSource.toDataSource(cached(EP2).getPath())));
		assertFalse(played.contains(DataSource.toDataSource(EP2)));
	}

	@Test
	public void cancelRunningDownloadThenDeleteFromList() throws Exception {
		Podcast_1591395846_eed3258cc5 screen = openList().get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// With both paths held, episode 3 blocks mid-download and episode 2 waits queued behind
		// it.
		hold("/podcast/episode3.mp3");
		hold("/podcast/episode2.mp3");
		choose(screen, 0, "Download");
		waitRow(screen, 0, "Downloading");
		choose(screen, 1, "Download");
		waitRow(screen, 1, "Queued");
		choose(screen, 0, "Cancel download");
		waitRow(screen, 0, "Cancelled");
		// Releasing after the cancel lets the blocked thread return. Neither the file nor its
		// .part may be left for the cancelled episode.
		release("/podcast/episode3.mp3");
		// The download queued behind the cancelled one still runs, under the download notification.
		waitRow(screen, 1, "Downloading");
		// The foreground notification stays while the queued download runs, and stops only once
		// the queue is empty.
		assertFalse(shadowOf(cache).isForegroundStopped());
		release("/podcast/episode2.mp3");
		waitRow(screen, 1, "Downloaded");
		assertEquals("Cancelled", row(screen, 0));
		assertFalse(cached(EP3).exists());
		assertFalse(new File(cached(EP3) + ".part").exists());
		assertArrayEquals(episode(2), Files.readAllBytes(cached(EP2).toPath()));
		assertTrue(shadowOf(cache).isForegroundStopped());

		// offline: a downloaded file is still deleted
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		choose(screen, 1, "Delete");
		host.until("episode 2's file deleted", () -> !cached(EP2).exists());
		host.until("row 1 no longer downloaded", () -> !cache.isAvailable(EP2) && !row(screen, 1).contains("Downloaded"));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		// After the delete the row's menu offers Download again.
		assertTrue(longPress(screen, 1).contains("Download"));
	}

	private static Menu menu(Podcast_1591395846_eed3258cc5_Episode episode) {
		// Create and then prepare, as the framework does, so item visibility matches the screen's
		// current cache status.
		Menu menu = new RoboMenu(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean shown(Menu menu, int id) {
		return menu.findItem(id).isVisible();
	}

	@Test
	public void episodeScreenDownloadsCancelsQueuedAndDeletes() throws Exception {
		Podcast_1591395846_eed3258cc5 screen = openList().get();
		// Episode 2 downloads slowly from the list, so episode 3 waits in the downloader's queue.
		hold("/podcast/episode2.mp3");
		choose(screen, 1, "Download");
		waitRow(screen, 1, "Downloading");
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		// Built from the intent the row 0 click started, so this screen shows episode 3.
		final Podcast_1591395846_eed3258cc5_Episode episode = Robolectric.buildActivity(Podcast_1591395846_eed3258cc5_Episode.class, open).setup().get();
		host.run();
		final TextView status = episode.findViewById(R.id.status_text);
		Menu menu = menu(episode);
		assertTrue(shown(menu, R.id.download));
		assertFalse(shown(menu, R.id.cancel_download) || shown(menu, R.id.delete));

		episode.onOptionsItemSelected(menu.findItem(R.id.download));
		host.run();
		// Episode 2 still holds the downloader, so episode 3 is only Queued and the menu swaps
		// Download for Cancel download.
		assertEquals("Queued", status.getText().toString());
		menu = menu(episode);
		assertFalse(shown(menu, R.id.download));
		assertTrue(shown(menu, R.id.cancel_download));
		episode.onOptionsItemSelected(menu.findItem(R.id.cancel_download));
		host.run();
		release("/podcast/episode2.mp3");
		waitRow(screen, 1, "Downloaded");
		// The queued cancel shows once the downloader reaches episode 3, after episode 2 is
		// released and finishes.
		host.until("episode 3 cancelled", () -> "Cancelled".equals(status.getText().toString()));
		host.run();
		assertEquals(CacheItem.CacheStatus.CANCELLED, host.service(AudioCacheService.class).getStatus(EP3));
		assertFalse(cached(EP3).exists());

		menu = menu(episode);
		assertTrue(shown(menu, R.id.download));
		episode.onOptionsItemSelected(menu.findItem(R.id.download));
		host.until("episode 3 downloaded", () -> "Downloaded".equals(status.getText().toString()));
		// The progress bar is hidden once the download completes.
		assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
		assertArrayEquals(episode(3), Files.readAllBytes(cached(EP3).toPath()));

		menu = menu(episode);
		assertFalse(shown(menu, R.id.download) || shown(menu, R.id.cancel_download));
		assertTrue(shown(menu, R.id.delete));
		episode.onOptionsItemSelected(menu.findItem(R.id.delete));
		host.until("episode 3's file deleted", () -> !cached(EP3).exists());
		host.until("the status says deleted", () -> app.getString(R.string.status_deleted).equals(status.getText().toString()));
		assertFalse(host.service(AudioCacheService.class).isAvailable(EP3));
		assertTrue(shown(menu(episode), R.id.download));
	}

	/**
	 * Requests are sent in this order, so reply i answers TYPES[i].
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

	@Test
	public void setRingtoneServiceSetsEachSoundOrReportsError() throws Exception {
		listen(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
		File sound = new File(app.getFilesDir(), "bell.mp3");
		Files.write(sound.toPath(), episode(1));
		for (int i = 0; i < TYPES.length; i++) {
			// Copy of the loop index usable in the lambda. One reply arrives per request, so the
			// wait is for count replies in all.
			final int count = i + 1;
			app.startService(new Intent(app, SetRingtoneService.class)
					.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(sound.getPath(), "Bell " + i, "", AudioItem.Type.FILE))
					.putExtra(SetRingtoneService.RINGTONE_TYPE, TYPES[i]));
			host.until("reply " + count, () -> replies.size() == count);
			Intent reply = replies.get(i);
			assertEquals(SetRingtoneService.RINGTONE_SET, reply.getAction());
			assertEquals(TYPES[i], reply.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
			Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]);
			// The URI in the reply must equal what RingtoneManager now returns for that type.
			assertEquals(reply.getStringExtra(SetRingtoneService.RINGTONE_URI), String.valueOf(set));
		}
		// A bad item (a file that is not there) changes nothing and answers ERROR.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(app.getFilesDir() + "/none.mp3", "None", "", AudioItem.Type.FILE))
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		host.until("error reply", () -> replies.size() == 4);
		assertEquals(SetRingtoneService.ERROR, replies.get(3).getAction());
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void cacheMapKeepsEntriesAcrossSaveLoadAndMerge() throws Exception {
		final String ep1 = EP + "1.mp3";
		AudioCacheMap map = new AudioCacheMap();
		final List<String> events = new ArrayList<>();
		// Only status changes raise events. The repeated DOWNLOADED, setCached and setProgress
		// raise none, so three events are expected, in call order.
		map.eventListener = new CacheEventListener() {
			@Override
			public void onStatusChanged(String key, CacheItem.CacheStatus status) {
				events.add(key + " " + status);
			}
		};
		map.setCached(EP3, true);
		map.setStatus(EP3, DOWNLOADED);
		map.setStatus(EP3, DOWNLOADED);
		map.setProgress(EP3, 42000);
		map.setProgressAndStatus(EP2, 7000, PAUSED);
		map.setStatus(ep1, ERROR);
		assertEquals(Arrays.asList(EP3 + " DOWNLOADED", EP2 + " PAUSED", ep1 + " ERROR"), events);

		// A save followed by a load into a fresh map must reproduce cached flag, status, progress
		// and file path for all three keys.
		map.save(app, "rules.dat", new CancelSignal());
		AudioCacheMap loaded = new AudioCacheMap();
		loaded.load(app, "rules.dat", new CancelSignal());
		for (String key : new String[]{EP3, EP2, ep1}) {
			assertEquals(map.isCached(key), loaded.isCached(key));
			assertEquals(map.getStatus(key), loaded.getStatus(key));
			assertEquals(map.getProgress(key), loaded.getProgress(key));
			assertEquals(map.getFilePath(key), loaded.getFilePath(key));
		}
		assertTrue(loaded.isCached(EP3));
		// A missing file throws FileNotFoundException instead of producing an empty map.
		try {
			new AudioCacheMap().load(app, "missing.dat", new CancelSignal());
			fail("loaded a missing file");
		} catch (FileNotFoundException expected) {
			// AudioCacheLoader answers FILE_NOT_FOUND
		}

		// Changes made in memory while the file loaded win; the file's download facts stay.
		AudioCacheMap memory = new AudioCacheMap();
		memory.setProgress(EP3, 50000);
		memory.setStatus(EP2, QUEUED);
		// Values set in memory override the loaded ones, and fields memory never set are kept. EP3
		// stays cached and DOWNLOADED with progress 50000, EP2 becomes QUEUED but keeps 7000, and
		// ep1 stays ERROR.
		loaded.mergeFrom(memory);
		assertTrue(loaded.isCached(EP3));
		assertEquals(DOWNLOADED, loaded.getStatus(EP3));
		assertEquals(50000, loaded.getProgress(EP3));
		assertEquals(QUEUED, loaded.getStatus(EP2));
		assertEquals(7000, loaded.getProgress(EP2));
		assertEquals(ERROR, loaded.getStatus(ep1));
	}

	/** A saver whose service is destroyed, as a CANCEL's stopSelf does, when its save opens the file. */
	public static class DestroyedSaver extends AudioCacheSaver {
		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			// onDestroy runs before the real open, so the save is mid-run when its service ends.
			onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	/** An updater whose service is destroyed when its load, or else its save, opens the file. */
	public static class DestroyedUpdater extends AudioCacheUpdater {
		/**
		 * true ends the service while it loads the map through openFileInput; false ends it while
		 * it saves through openFileOutput.
		 */
		boolean whileLoading;

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			if (whileLoading)
				onDestroy();
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			if (!whileLoading)
				onDestroy();
			return super.openFileOutput(name, mode);
		}
	}

	@Test
	public void aSaveOrUpdateCancelledWhileItRunsAnswersCancelled() throws Exception {
		listen("com.valvoria.school.AudioCacheSaver.broadcast.CANCELLED", "com.valvoria.school.AudioCacheUpdater.broadcast.CANCELLED");
		AudioCacheMap map = new AudioCacheMap();
		map.setProgressAndStatus(EP2, 7000, PAUSED);
		AudioCacheService.registerCache("cancelled.dat", map);
		// onHandleIntent is called directly on a created service, so the work runs on the test
		// thread and is done when the call returns.
		Robolectric.buildService(DestroyedSaver.class).create().get()
				.onHandleIntent(new Intent().putExtra("com.valvoria.school.extra.FILENAME", "cancelled.dat"));
		for (boolean whileLoading : new boolean[]{true, false}) {
			DestroyedUpdater updater = Robolectric.buildService(DestroyedUpdater.class).create().get();
			updater.whileLoading = whileLoading;
			updater.onHandleIntent(new Intent("com.valvoria.school.AudioCacheUpdater.action.SET_DOWNLOADED")
					.putExtra("com.valvoria.school.extra.AUDIO_CACHE_FILENAME", "cancelled.dat")
					.putExtra("com.valvoria.school.extra.KEY", EP3).putExtra("com.valvoria.school.extra.PATH", "/sdcard/episode3.mp3"));
			// a load cut short writes nothing back: the file keeps its other entries
			AudioCacheMap saved = new AudioCacheMap();
			saved.load(app, "cancelled.dat", new CancelSignal());
			// Each run reloads the file and requires EP2's progress of 7000 to still be there.
			assertEquals(7000, saved.getProgress(EP2));
		}
		host.run();
		// Three CANCELLED replies are expected: one from the saver and one from each updater run.
		assertEquals(3, replies.size());
	}

	@Test
	public void downloaderRefusesPagesAndMissingFiles() throws Exception {
		openList();
		final AudioCacheService cache = host.service(AudioCacheService.class);
		listen("com.valvoria.school.FileDownloader.broadcast.ERROR");
		String page = "http://localhost:8765/radio/7.html";
		// An HTML page and a missing episode 9 must both end in ERROR, with no file or .part left
		// behind.
		for (final String url : new String[]{page, EP + "9.mp3"}) {
			ShadowToast.reset();
			// The request is accepted at once with true; the failure arrives later as status
			// ERROR.
			assertTrue(cache.downloadFile(url, false));
			host.until(url + " failed", () -> cache.getStatus(url) == ERROR);
			// the list shows the downloader's message
			host.until("its message", () -> !replies.isEmpty() && replies.get(replies.size() - 1)
					.getStringExtra("com.valvoria.school.extra.ERROR_MESSAGE").equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(cache.isAvailable(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
			assertFalse(new File(cache.getFilePath(url) + ".part").exists());
		}
		HttpURLConnection connection = HttpUtils.openConnection(page, "audio/*", null, 30000, 60000);
		// The content type comparison ignores case: TEXT/HTML in the list still rejects the page.
		// The mp3's type passes a list holding only text/html.
		assertTrue(HttpUtils.hasUnacceptableContentType(connection, Arrays.asList("TEXT/HTML")));
		connection.disconnect();
		connection = HttpUtils.openConnection(EP3, "audio/*", null, 30000, 60000);
		assertFalse(HttpUtils.hasUnacceptableContentType(connection, Arrays.asList("text/html")));
		connection.disconnect();
	}
}
