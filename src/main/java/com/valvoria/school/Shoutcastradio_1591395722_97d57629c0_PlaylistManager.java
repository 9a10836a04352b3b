/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences tagged with the process
 * id, so the static is* helpers can answer from any component in the same process. The current
 * playlist lives in a static field that load and expand results replace. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name rather than the playlist itself.
 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, so it can flag work the worker
 * is already doing.
 */
package com.valvoria.school;

import static com.valvoria.school.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1591395722_97d57629c0_PlaylistManager extends IntentService {

	public static final String BROADCAST_ERROR = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_LOAD = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.action.LOAD";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.school.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.valvoria.school.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.valvoria.school.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valvoria.school.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.valvoria.school.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.valvoria.school.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valvoria.school.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.school.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.school.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. Nothing resets it, so once set it stays true for this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last status passed to setStatus; sendErrorBroadcast and sendNotLoadedBroadcast copy its name
	 * into EXTRA_STATUS, and onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each expansion creates a new expander, and each load or save creates a new storage;
	 * cancellation from onStartCommand or onDestroy reaches only the most recent instance.
	 */
	private volatile Playlist.Expander expander = null;
	private volatile Playlist.Storage storage = null;
	/**
	 * Static, so it outlives the service instance and is shared by every caller in the process;
	 * ACTION_EXPAND and ACTION_SAVE work on whatever it holds when they run.
	 */
	private static Playlist loadedPlaylist = null;

	public static String getActionPrefix() {
		return "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent msgIntent = new Intent(context, Shoutcastradio_1591395722_97d57629c0_PlaylistManager.class);
		msgIntent.setAction(ACTION_LOAD);
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return msgIntent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EXPANDING;
	}

	/**
	 * EXPANDING counts as loading because an expansion ends by handing over a new loaded playlist.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving because an expansion can end in savePlaylist when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * True while a load or expansion runs, whose broadcast will hand over the playlist.
	 */
	static boolean hasPlaylist(ContextWrapper contextWrapper) {
		return isLoading(contextWrapper);
	}

	/**
	 * True while a load, expansion or save runs.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		return isLoading(contextWrapper) || isSaving(contextWrapper);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was stored or the stored PID is not this process's.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		String prefsName = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager";
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A status another (killed) process left tells of no work in flight here.
		if (prefs != null && prefs.contains("STATUS") && prefs.getInt("PID", 0) == android.os.Process.myPid()) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		return status;
	}

	public Shoutcastradio_1591395722_97d57629c0_PlaylistManager() {
		super("Shoutcastradio_1591395722_97d57629c0_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is underway is left to finish when the service is destroyed; loads and
		// expansions in progress are cancelled instead.
		if (this.status != SAVING) {
			if (this.storage != null) {
				if (this.storage.isRunning() || this.storage.isPending()) {
					this.storage.state = Playlist.Storage.State.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread before it queues the intent, so a cancel
		// reaches an operation the worker thread is already running instead of waiting behind it.
		// The cancel intent is still passed to super and later reaches onHandleIntent, where it
		// does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.storage != null) {
					this.storage.state = Playlist.Storage.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60000 = 86,400,000 ms is one day; buildLoadIntent
				// overrides it with 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over any result: a playlist that loadPlaylist
					// returned is discarded and an error broadcast is sent instead.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						sendLoadedBroadcast(filename, playlist);
					} else {
						// The broadcast carries the status loadPlaylist left behind, such as STALE
						// or NOT_FOUND, as EXTRA_STATUS.
						sendNotLoadedBroadcast(filename);
					}
				} else {
					setStatus(ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Expansion works on the static playlist set by an earlier load or by
				// setLoadedPlaylist; if none is set, it reports ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so the flag can still be read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							this.expander = new Playlist.Expander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the loaded playlist's id, title,
								// creator, info, annotation and image.
								this.expander.creator = playlist.creator;
								this.expander.info = playlist.info;
								this.expander.annotation = playlist.annotation;
								this.expander.image = playlist.image;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrives during addTracks or build
					// is reported even if expandedPlaylist was produced.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						// AudioService is told before the broadcast goes out, and the save, if
						// requested, runs last on the same worker thread.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							sendExpandedBroadcast(expandedPlaylist);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently loaded; a null playlist or an empty
				// filename becomes ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when it was read without error or cancel and is fresh enough;
	 * otherwise it returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.storage = new Playlist.Storage();
		if (this.storage != null) {
			try {
				long startTime = System.currentTimeMillis();
				this.storage.read(this, filename);
				if (!this.storage.isCancelled() && !this.storage.hasError()) {
					// Age is measured from when the read began. Example: a start of 1,000,000 and
					// a stored timestamp of 940,000 give an age of 60,000 ms, which passes a
					// one-day maxAge of 86,400,000. A timestamp later than the start gives a
					// negative age and counts as stale unless maxAge is 0 or less.
					long age = startTime - this.storage.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = this.storage.toPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException, its superclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(SAVING);
			// Replacing the storage means a later onDestroy during SAVING leaves this writer
			// running. ACTION_CANCEL still cancels it.
			this.storage = new Playlist.Storage(playlist);
			if (this.storage == null) {
				return;
			}
			try {
				this.storage.write(this, filename);
				setStatus(SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * Keeps the in-memory copy for broadcasts and onDestroy, and also persists it with this
	 * process's PID for the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent msgIntent = new Intent();
			msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before the broadcast, so receivers that call
			// getLoadedPlaylist get this one; the intent carries only the filename and id.
			loadedPlaylist = playlist;
			msgIntent.putExtra(EXTRA_FILENAME, filename);
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(msgIntent);
		}
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, this.status.name());
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(msgIntent);
	}

	/**
	 * A null identifier is left out of the intent, so receivers may get only EXTRA_STATUS.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(msgIntent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(msgIntent);
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As in sendLoadedBroadcast, the expanded playlist becomes the loaded one before receivers
		// hear of it.
		loadedPlaylist = playlist;
		msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(msgIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		String prefsName = "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.putInt("PID", android.os.Process.myPid());
				// commit writes synchronously, so the status is stored before the caller moves on
				// to its next step.
				editor.commit();
			}
		}
	}
}
