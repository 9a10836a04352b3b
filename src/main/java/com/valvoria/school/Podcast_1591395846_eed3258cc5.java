/*
 * Shows the podcast episode list in a RecyclerView and controls playback and downloads through two
 * bound services: an AudioService that plays a Playlist and an AudioCacheService that tracks
 * downloaded files and saved positions. The playlist is built from resource arrays, or loaded or
 * expanded from a JSON file by a PlaylistManager service that reports back through local
 * broadcasts; the receivers then swap in the new list, hand it to the player and redraw the rows.
 * onStart binds both services and registers four receivers, and onStop saves state, unbinds and
 * unregisters them, so service references are only usable between those two calls. A
 * CacheRefreshTask reconciles cache entries with the files on disk and with the player's state
 * after the services connect and after cache files load.
 */
package com.valvoria.school;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so each adapter built in refreshList
 * receives this instance three times.
 */
public class Podcast_1591395846_eed3258cc5 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener, AdEvents.AdLoadListener, AdEvents.AdCloseListener
{
	/**
	 * Dialog ids for the showDialog/onCreateDialog mechanism: showing DIALOG_GETTING_TRACK_INFO
	 * makes onPrepareDialog start the background fetch, and the fetch callbacks replace it with
	 * DIALOG_SHOW_TRACK_INFO.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Gates the download entries in the context menu; it is not reassigned anywhere in this class.
	 */
	private static boolean canDownload = true;
	/**
	 * Static, so every instance of this screen shares one helper for the isParentReachable check.
	 */
	private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheServiceBinding is set when bindService is called and stays set after the connection
	 * arrives; onStop unbinds when either flag is set, so a bind still in progress is released
	 * too.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * The track info fields hold what the info dialog shows; they are kept in fields and in the
	 * saved-instance bundle so onPrepareDialog can rebuild the dialog after a configuration
	 * change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track information is being fetched; it is saved as a parcelable, and a
	 * restored value makes onCreate treat a dialog as pending.
	 */
	AudioItem pendingTrack;
	TrackInfoTask currentTask;
	/**
	 * Compared with a stream's uri by isNewHtml; when they match, onPrepareDialog skips the
	 * network fetch and shows the dialog with empty stream info.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, the first track is started once both the playlist and the player service are
	 * available; onServiceConnected and refreshList clear it after use.
	 */
	private boolean needsPlaybackSync;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * showRefreshProgress records a spinner request made before the refresh menu item existed;
	 * onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh item stays in
	 * the menu.
	 */
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;
	/**
	 * Stays -1 until onCreate asks ActivityUtils; the share actions use it to get this screen's
	 * name when no track text is available.
	 */
	int classIndex = -1;
	/**
	 * The pending ringtone request: pendingRequestCode is 1 (ringtone), 2 (notification) or 3
	 * (alarm), and pendingTrackIndex is the track; both are -1 when nothing is pending. They
	 * survive the permission dialog, the system permission prompt and the write-settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	private int lastSeekPosition = -536870913;
	private int lastSeekTrack = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; the track info
	 * callbacks use it to touch dialogs from background task threads.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * by whichever of onServiceConnected or refreshList first runs with both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles this screen's playlist with the one the player already holds. If the service
	 * holds a non-empty list that isSameAs ours, we adopt the service's instance so the current
	 * index and player state are shared. If the service holds nothing, we give it ours. If it
	 * holds a different non-empty list, it keeps playing that list untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			isVerboseLogging();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Switching to the service's object rather than copying it means later index
					// changes made by the service show up in the rows the adapter draws.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.prepareForPlayback(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service holds no list or an empty one, so it takes ours and is prepared
					// for playback with the cache.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.prepareForPlayback(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				// Runs after the playlist handover, so the refresh task compares cache statuses
				// with the list the service now holds.
				startCacheRefresh();
				// A pending autoplay request wins over the generic sync; both are cleared so
				// refreshList does not start the track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaybackSync = false;
				}
				else if (needsPlaybackSync)
				{
					playTrack(0);
					needsPlaybackSync = false;
				}
			}
			supportInvalidateOptionsMenu(); // may want the Go to current Track option
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared cache file is selected first and this screen's own cache file is
	 * merged into it, so entries from both are visible. If the player already holds our list it is
	 * prepared again now that the cache is reachable, and the adapter gets the service so rows can
	 * show download state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast_1591395846_eed3258cc5_cache.dat");
			isCacheSyncEnabled();
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				audioService.prepareForPlayback(true);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheControl(cacheService);
			startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The adapter stops querying the lost service right away; onStart binds it again on
			// the next start.
			cacheServiceBound = false;
			cacheControl = null;
			isCacheSyncEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheControl(null);
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, which makes the time
	 * label blink.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player position: -1 means there is no position yet, so the bar is set to -1 and
	 * the label shows "0:00". It posts itself again after 1000 ms only while the player is
	 * playing, so the polling stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				isVerboseLogging();
			}
		}
	};

	/**
	 * Callers pass a fresh request code; PendingIntents that differ only in their extras are
	 * treated as the same one, so the distinct code keeps one track's play intent from replacing
	 * another's.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the service PLAY intent with the track index, the playlist id when there is one, and
	 * an optional title. It also nests a PendingIntent that asks the playlist manager to load this
	 * screen's JSON playlist file, which lets whoever fires the play intent reload the list.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("com.valvoria.school.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.valvoria.school.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.valvoria.school.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.valvoria.school.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1591395846_eed3258cc5_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("com.valvoria.school.extra.TITLE", title);
		Intent loadIntent = Podcast_1591395846_eed3258cc5_PlaylistManager.buildLoadIntent(context, "Podcast_1591395846_eed3258cc5_playlist.json");
		intent.putExtra("com.valvoria.school.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text from a track's fields. With title "Ep 1", artist "Ann", no album and
	 * no year, and uri "ep1.mp3", the text is "Ep 1 (Ann) ep1.mp3". With an empty title, only the
	 * uri is used. A year is parsed by DateParser and shown as an abbreviated date. The result is
	 * always wrapped in the listening_to string, even when the text is empty.
	 */
	private String describeTrack(AudioItem track)
	{
		String text = "";
		if (track != null)
		{
			String title = track.title;
			if (title == null || title.length() == 0)
			{
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					text = track.uri;
			}
			else
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parenthesised details are added only when at least one field exists; the album
				// comes first, then the artist, then the date, each separated by ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else if (hasYear)
						details += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					title = details + ")";
				}
				text = (title.length() > 0 ? title + " " : title) + track.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending pair is stored before anything else, because the permission prompt answers
	 * asynchronously through onRequestPermissionsResult, which reads it back. With the permission
	 * already granted, the code is mapped straight to a RingtoneManager type and the pair is
	 * cleared.
	 */
	private void setRingtone(int pendingCode, int trackIndex)
	{
		pendingRequestCode = pendingCode;
		pendingTrackIndex = trackIndex;
		// writing the audio file needs external storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the explanation dialog is shown first, and
			// the system prompt is requested only from its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								// The ringtone kind is used as the permission request code, so
								// onRequestPermissionsResult can tell which type to set.
								ActivityCompat.requestPermissions(Podcast_1591395846_eed3258cc5.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								// next step happens when we get the permission result
								return;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingCode);
			// next step happens when we get the permission result
			return;
		}
		// if we get here, we have permission
		switch (pendingCode)
		{
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
			// does nothing but still clears the pending pair.
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called from the stream info callback, which may run off the main thread. It clears the task
	 * state at once, then posts the dialog swap, the filling of the fields and the reset of the
	 * scroll position to the main thread.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo info)
	{
		currentTask = null;
		pendingTrack = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(track.uri);
				}
			});
	}

	/**
	 * Applies the mode to the service and to our playlist, then stores its enum name under
	 * "REPEAT_MODE" in the named preferences file. A single Toast is reused and its text replaced,
	 * so quick repeated taps update one message instead of queuing several.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		// save the repeat mode in preferences for next run
		SharedPreferences preferences = getSharedPreferences("com.valvoria.school.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(statusMessage);
				toast.show();
			}
		}
	}

	/**
	 * With real stream info, the title becomes the item title, a blank line, then the stream
	 * title, and the stream block lists status, current/unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are always cleared here; the file-info
	 * callback writes them after calling this. StreamInfo.empty() is compared by identity.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		if (info != null && info != StreamInfo.empty())
		{
			String lineEnd = System.getProperty("line.separator");
			trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getTitle() : item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant it receives;
	 * the cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isVerboseLogging()
	{
		return false;
	}

	/**
	 * Resolving the path needs the bound cache service, so this returns false while the service is
	 * not connected, as it does for a null or empty file name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String formatTime(int position)
	{
		return Formats.formatTime(position);
	}

	/**
	 * The OK button opens the system screen that lets this package change system settings, using
	 * request code 50; onActivityResult checks canWriteSettings and resumes setRingtone with the
	 * stored pair.
	 */
	private void requestWriteSettings(int pendingCode, int trackIndex)
	{
		pendingRequestCode = pendingCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.valvoria.school"));
						startActivityForResult(intent, 50);
						return;
					}

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Brings newList to the player while keeping its position. If the service holds no list,
	 * newList is handed over directly. If the service's list equals ours, only the player state is
	 * copied. If it differs and is not the same list as newList, nothing happens. Otherwise the
	 * index is carried over: the service's current index is kept when its item is still the one
	 * playing, and failing that the playing item is looked up in newList by identity and then by
	 * uri. For example, a playing item that moved from 3 to 4 after a refresh gets index 4.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newList))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = newList.indexOf(playingItem);
							if (index == -1)
								index = newList.indexOfUri(playingItem.uri);
						}
						else
							index = -1;
					}
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is also kept in statusText so onSaveInstanceState can restore it; the view lookup
	 * is cached and redone whenever the cache has been cleared.
	 */
	private void setStatusText(String title)
	{
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private static boolean isNowPlayingTextShown()
	{
		return false;
	}

	/**
	 * Selects the track, takes the item from the adapter, hands our playlist to the service and
	 * sends it a play intent. When the cache service is bound, the track's stored progress is
	 * attached as the start offset. The service is started before it is bound, so playback keeps
	 * going after this screen unbinds in onStop.
	 */
	private void playTrack(int track)
	{
		if (playlist != null)
			playlist.setCurrentIndex(track);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.prepareForPlayback(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.valvoria.school.extra.TRACK_INDEX", track);
			if (cacheService != null)
			{
				// The value from getProgress is passed as the seek offset. A negative value
				// sends no SEEK_TO.
				int seekTo = cacheService.getProgress(item.uri);
				if (seekTo >= 0)
					intent.putExtra("com.valvoria.school.extra.SEEK_TO", seekTo);
			}
			startService(intent);
			// Drop the cached title view so the next setStatusText looks it up again.
			trackTitleView = null;
			// Binding uses the same play intent; serviceBinding is set first so that onStart does
			// not bind a second time while this bind is pending.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, that there is a playlist and a
	 * valid item, that the item is not a live stream, and, for the ringtone type only, that the
	 * device has telephony. The work itself is done by SetRingtoneService, which receives the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// set the specified track as the ringtone, notification sound or alarm sound
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.valvoria.school.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.valvoria.school.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.valvoria.school.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private static boolean isCacheSyncEnabled()
	{
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three RingtoneManager constants passed by setAsRingtone are valid; any other value
	 * throws.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isLoadProgressShown()
	{
		return false;
	}

	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the playlist manager with an empty list that carries the path, modes and owner class,
	 * then asks it to build the list from the four resource arrays, save it to the JSON file and
	 * broadcast PLAYLIST_EXPANDED or ERROR; the refresh spinner runs until one of those arrives.
	 */
	private void requestPlaylistExpand()
	{
		Intent intent = new Intent("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1591395846_eed3258cc5_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Podcast_1591395846_eed3258cc5/podcast_playlist_1";
		builder.advanceMode = Playlist.AdvanceMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.valvoria.school.Podcast_1591395846_eed3258cc5_Episode";
		Podcast_1591395846_eed3258cc5_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1591395846_eed3258cc5_track_files);
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1591395846_eed3258cc5_track_titles);
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1591395846_eed3258cc5_track_descriptions);
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1591395846_eed3258cc5_track_types);
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.FILENAME", "Podcast_1591395846_eed3258cc5_playlist.json");
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created the first time; after that it only receives the new playlist and
	 * cache control, which keeps the RecyclerView's scroll state. The saved scroll position is
	 * restored next.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// if adapter is empty, populate it
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheControl(cacheService);
			}
		}

		// restore the scroll position if possible
		this.restoreScrollPosition();

		// A pending autoplay starts the track only if the service is still preparing, or is paused
		// on a list that is not ours; otherwise the request is dropped. For example, with
		// autoPlayTrack 2 and the service paused on another podcast's list, track 2 starts.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean synced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !synced))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (needsPlaybackSync)
			{
				boolean synced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !synced))
					playTrack(0);
			}
			needsPlaybackSync = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * getPreferences uses a file private to this activity; index 0 is the default when nothing was
	 * saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int firstVisible = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(firstVisible);
		}
	}

	private void setTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0. The player state and current track are written to the same file.
	 */
	private void saveScrollPosition()
	{
		// save the current top-most track position so we can jump back to it next time
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only while the service holds a playlist that isSameAs ours, which decides whether the
	 * transport buttons and broadcasts apply to this screen.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so there is nothing to
	 * check.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A new task is made on each call; only the most recent one is held in cacheTask, which is the
	 * one onStop cancels.
	 */
	private void startCacheRefresh()
	{
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null)
			cacheTask.execute();
	}

	/**
	 * A missing TelephonyManager counts as telephony being available; only PHONE_TYPE_NONE blocks
	 * setting a ringtone.
	 */
	private boolean isTelephonyAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu has not been created yet, the request is kept in showRefreshProgress and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void startRefreshProgress()
	{
		// show the progress if we can, otherwise record we want to show it when we get the chance
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		else
			pending = true;
		showRefreshProgress = pending;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		showRefreshProgress = false;
	}

	/**
	 * The intent carries only the file name; the playlist object is handed over through the
	 * manager's static holder, which therefore has to be set before the service runs.
	 */
	private void savePlaylist()
	{
		// save playlist to JSON file
		Intent intent = new Intent("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.action.SAVE", null, this, Podcast_1591395846_eed3258cc5_PlaylistManager.class);
		intent.putExtra("com.valvoria.school.PlaylistManager.extra.FILENAME", "Podcast_1591395846_eed3258cc5_playlist.json");
		Podcast_1591395846_eed3258cc5_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after the interstitial ad step. The playlist
	 * goes through the manager's static holder, and CLEAR_TOP reuses an episode screen already on
	 * the stack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		Intent intent = new Intent(this, Podcast_1591395846_eed3258cc5_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1591395846_eed3258cc5_PlaylistManager.setLoadedPlaylist(playlist);
		AdManager.showInterstitial(this, new EpisodeLaunchAction(this, intent));
	}

	/**
	 * Each entry uses the track index as its item id and a group id that selects the action in
	 * onContextItemSelected: 11 download and play, 12 download, 13 cancel download, 14 stream, 15
	 * play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Download entries appear only with a
	 * bound cache service.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
				menu.setHeaderTitle(track.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null)
			{
				boolean isCurrentTrack = true;
				// This branch covers downloadable tracks that are not offline and not yet
				// available in the cache; the other branch covers tracks that can already be
				// played locally or are not downloadable.
				if (track != null && track.isDownloadable() && !track.isOffline() && !cacheService.isAvailable(track.uri))
				{
					if (canDownload)
					{
						CacheItem.CacheStatus downloadStatus;
						// Download entries are offered only when the track is not queued,
						// downloading, downloaded or playing; "download and play" is also hidden
						// while the track streams.
						boolean canAutoPlayDownload = cacheService != null
								&& (downloadStatus = cacheService.getStatus(track.uri)) != CacheItem.CacheStatus.QUEUED
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
								&& downloadStatus != CacheItem.CacheStatus.PLAYING;
						if (canAutoPlayDownload)
						{
							if (cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
							menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					boolean canCancelDownload = cacheService != null && cacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (canCancelDownload)
						menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheStatus streamStatus;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null
							&& (streamStatus = cacheService.getStatus(track.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream)
						menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
					// A track counts as current only when the service plays our list and the track
					// is that list's current index; pause, stop and rewind depend on this.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index))
						isCurrentTrack = false;
					if (isCurrentTrack && audioService.isPlaying())
						menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(track.uri) > 0)
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				else
				{
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index))
						isCurrentTrack = false;
					// For local tracks the state comes from the playlist, which holds the
					// service's state once the lists are shared. Play is hidden only when this
					// track is current and playing.
					AudioService.PlayerState state = playlist.playerState;
					if (!isCurrentTrack || state != AudioService.PlayerState.Playing)
						menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
					if (isCurrentTrack)
					{
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
							menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
						if (state != AudioService.PlayerState.Stopped)
							menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(track.uri) > 0)
						menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
					// Delete is offered only when the cache has the file, so this entry can appear
					// only on this branch.
					if (track != null && cacheService.isAvailable(track.uri))
						menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
			if (shareEnabled)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1591395846_eed3258cc5_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If permission
	 * was granted and a ringtone request is pending, setRingtone continues with the storage
	 * permission step; otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// result of the write settings permission screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Pause and stop go to the service only when it is connected.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valvoria.school.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays our list it moves the track itself; otherwise only our
			// playlist's index moves and the rows are redrawn, and nothing plays.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
				return;
			}
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			getString(R.string.audio_shuffle_is_off);
		}
		else if (id == R.id.indicator_repeat)
		{
			// The next mode follows the current one: this list's, else that of the service's list.
			Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
					: servicePlaylist != null ? servicePlaylist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap moves the mode one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back
			// to OFF, showing the matching message.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the track index set in onCreateContextMenu, and the group id picks the
	 * action. An id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int track = item.getItemId();
		if (track == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Group 6 only shows the progress dialog; onPrepareDialog sees pendingTrack and starts the
		// fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(track);
				if (selectedItem != null)
				{
					pendingTrack = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// For groups 1 to 3, the write-settings permission is needed first; setRingtone then
			// handles the storage permission before the ringtone is set.
			case 1:
				if (canSetRingtone)
				{
					if (canWriteSettings())
						setRingtone(1, track);
					else
						requestWriteSettings(1, track);
				}
				break;

			case 2:
				if (canSetNotification)
				{
					if (canWriteSettings())
						setRingtone(2, track);
					else
						requestWriteSettings(2, track);
				}
				break;

			case 3:
				if (canSetAlarm)
				{
					if (canWriteSettings())
						setRingtone(3, track);
					else
						requestWriteSettings(3, track);
				}
				break;

			// The share text comes from describeTrack, with the screen's name as a fallback; any
			// app that handles ACTION_SEND with text/plain can receive it.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(track);
						if (selectedItem != null)
						{
							String description = describeTrack(selectedItem);
							String listeningTo = description.length() == 0
									? getString(R.string.listening_to, ActivityUtils.getActivityName(this, classIndex)) : description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Download and play: a fresh request code keeps this track's play intent separate from
			// others, and the cache service fires it when the download finishes. When the cache
			// service is not bound, the same request is sent to it as a DOWNLOAD intent, which
			// also starts it.
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayPendingIntent(this, playlist, track, selectedItem.title, requestCode);
						if (playIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(selectedItem.uri, false, true, playIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.valvoria.school.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.valvoria.school.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.valvoria.school.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Plain download with autoplay off, sent directly or, without a bound service, as a
			// DOWNLOAD intent.
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.valvoria.school.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.valvoria.school.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							cacheService.downloadFile(selectedItem.uri, false);
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
				break;

			// Stream (14) and play (15) both go through playTrack, which resumes from the cached
			// progress when the cache service is bound.
			case 14:
			case 15:
				playTrack(track);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen track is the current one of the list the
			// service plays; otherwise the menu tap does nothing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.playerType = 2;
					audioService.prepareForPlayback(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.playerType = 2;
					audioService.prepareForPlayback(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// For the current track the player seeks to 0 and the stored progress is reset; for
			// any other track only the stored progress is reset, which needs the cache service.
			// The rows are redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean progressReset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 2;
						audioService.prepareForPlayback(true);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(track), 0);
						progressReset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(track), 0);
						progressReset = true;
					}
					if (progressReset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Delete is sent directly when the cache service is bound, otherwise as a DELETE
			// intent.
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(track);
					if (selectedItem != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.valvoria.school.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.valvoria.school.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
						else
							cacheService.deleteCachedFile(selectedItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The RecyclerView and its layout manager are set up before any playlist exists; refreshList
	 * fills them in later. Saved state restores the dialog fields, the refresh flags and the
	 * status text.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1591395846_eed3258cc5_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (classIndex == -1)
			classIndex = ActivityUtils.getClassIndex(this);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// A restored pendingTrack means a fetch was interrupted, so it counts as a pending
			// dialog even if ShowingTrackInfo was false.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaybackSync = false;

		// If the manager is not already loading, an expandable playlist is requested from the JSON
		// file and the list stays empty until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives; a
		// fixed playlist is built at once from the resource arrays and shown.
		if (!Podcast_1591395846_eed3258cc5_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1591395846_eed3258cc5_track_types, R.array.Podcast_1591395846_eed3258cc5_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// a saved playlist may be reused for a day unless a dialog is being restored
				long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				Intent loadIntent = new Intent("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.action.LOAD", null, this, Podcast_1591395846_eed3258cc5_PlaylistManager.class);
				loadIntent.putExtra("com.valvoria.school.PlaylistManager.extra.FILENAME", "Podcast_1591395846_eed3258cc5_playlist.json");
				loadIntent.putExtra("com.valvoria.school.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Podcast_1591395846_eed3258cc5/podcast_playlist_1";
				Playlist.Builder loaded = builder.fromResources(
						this,
						R.array.Podcast_1591395846_eed3258cc5_track_files,
						R.array.Podcast_1591395846_eed3258cc5_track_titles,
						R.array.Podcast_1591395846_eed3258cc5_track_descriptions,
						R.array.Podcast_1591395846_eed3258cc5_track_types
				);
				loaded.advanceMode = Playlist.AdvanceMode.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = "com.valvoria.school.Podcast_1591395846_eed3258cc5_Episode";
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// A load is already running, for instance after a rotation, so we only wait for its
			// broadcast. Expandability is recomputed only on a fresh start, because a restart took
			// it from the bundle, and the spinner is shown again if an expansion is in progress.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1591395846_eed3258cc5_track_types, R.array.Podcast_1591395846_eed3258cc5_track_files);
			if (Podcast_1591395846_eed3258cc5_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * The info view is kept in trackInfoView, because onPrepareDialog and onSaveInstanceState read
	 * its fields and scroll position; closing the dialog in either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so its
				// callback does not open the info dialog later.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// cancel the background task
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar when enabled. The refresh item is kept only for
	 * expandable playlists, and a spinner requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				startRefreshProgress();
		}
		else
		{
			// refresh feature is not supported
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/**
	 * The info fetch is cancelled, so its callback does not post dialogs to a destroyed activity;
	 * the service reference is cleared, because onStop has already unbound.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// Opens the episode screen only when the service plays our list and there is a current
			// index; otherwise a toast says there is no current track.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (playing && index != -1)
					{
						intent = new Intent(this, Podcast_1591395846_eed3258cc5_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast_1591395846_eed3258cc5_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList returns the new
				// list to the same rows.
				saveScrollPosition();
				requestPlaylistExpand();
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			case R.id.share:
			{
				String listeningTo = "";
				// While the service is active, the share text is its now-playing text, unless
				// empty or the no-track placeholder, followed by the current uri; otherwise it is
				// our current track's description; the screen name is used last.
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, nowPlaying);
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningTo = describeTrack(playlist.getCurrentItem());
				}
				String shareText = listeningTo.length() == 0
						? getString(R.string.listening_to, ActivityUtils.getActivityName(this, classIndex)) : listeningTo;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the scroll position even when the activity is destroyed without stopping
	 * normally.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when the field
	 * has text, and hidden with GONE otherwise. The description scroll is restored in a posted
	 * runnable because the ScrollView has no content height until it is laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// Shoutcast data
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// restore the scroll position once laid out
							scroll.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Picks how to fetch information for pendingTrack: live streams use the stream-info
			// task, assets are read from a file descriptor, and everything else is fetched over
			// HTTP. Every path ends by posting the info dialog to the main thread.
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					// A stream uri equal to lastBadHtml skips the fetch and goes straight to the
					// dialog with empty stream info.
					if (isNewHtml(track.uri))
					{
						pendingTrack = track;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoListener()
						{
							@Override
							public void onTrackInfoReady(StreamInfo info)
							{
								showTrackInfo(track, info);
							}
						});
						currentTask = streamTask;
						streamTask.execute(track.uri);
						return;
					}
					showTrackInfo(track, StreamInfo.empty());
					return;
				}
				pendingTrack = track;
				// Shared by the asset and HTTP tasks: it clears the task state, fills the fields
				// from the playlist item, then overwrites title (only if non-empty), album, artist
				// and year from the loaded info.
				TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
				{
					@Override
					public void onTrackInfoLoaded(final TrackInfo info)
					{
						currentTask = null;
						pendingTrack = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(track, null);
									if (info != null)
									{
										if (info.title != null && info.title.length() > 0)
											trackInfoTitle = info.title;
										trackInfoAlbum = info.album;
										trackInfoArtist = info.artist;
										trackInfoYear = info.year;
									}
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							});
					}
				};
				if (track.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
					currentTask = assetTask;
					try
					{
						String uri = track.uri;
						String folder = playlist.folder;
						// The asset path is the playlist folder joined with the uri when the
						// folder is set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException ioe)
					{
						// When the asset cannot be opened, the dialog still appears, filled with
						// the playlist item's own title and description.
						ioe.printStackTrace();
						currentTask = null;
						pendingTrack = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(track, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							});
						return;
					}
				}
				HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
				currentTask = httpTask;
				httpTask.execute(track.uri);
				return;
			}
			// With no pending track, for instance a dialog restored after its fetch had finished,
			// the progress dialog is just removed.
			if (uiHandler != null)
				uiHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
		}
	}

	/**
	 * The "go to current track" item is visible only under the same condition that its handler in
	 * onOptionsItemSelected checks.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playing && index != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code here is the ringtone kind chosen in setRingtone (1 ringtone, 2
	 * notification, 3 alarm), and pendingTrackIndex holds the track index. An empty
	 * grantResults means the request was interrupted and is treated as a denial. The pending pair
	 * is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ads are resumed on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
			AdManager.resume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while the info dialog is showing; the keys must
	 * match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The player is bound with a START intent only when neither bound nor binding. The cache
	 * service is started before it is bound, so it keeps running after onStop unbinds. All
	 * receivers use the LocalBroadcastManager, so only broadcasts sent inside the app arrive.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The playback mode preference is read again on every start, so changes made on the
		// preferences screen apply when returning.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// bind audio service so we can use it
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startServiceIntent = new Intent("com.valvoria.school.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// start cache service if needed and bind it so we can use it
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent intent = new Intent("com.valvoria.school.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound && cacheService != null)
		{
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast_1591395846_eed3258cc5_cache.dat");
		}

		// prepare broadcast receivers
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.valvoria.school.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.valvoria.school.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.valvoria.school.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.valvoria.school.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.valvoria.school.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.valvoria.school.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.valvoria.school.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valvoria.school.broadcast.STATE_CHANGED");
			filter.addAction("com.valvoria.school.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valvoria.school.broadcast.POSITION_CHANGED");
			filter.addAction("com.valvoria.school.broadcast.TRACK_CHANGED");
			filter.addAction("com.valvoria.school.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valvoria.school.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valvoria.school.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * The expandable playlist is saved unless a save is already running. The refresh task is
	 * cancelled and both services are unbound. The adapter loses cache control and the cache is
	 * asked to save before the service reference is cleared, and all four receivers are
	 * unregistered so no broadcast reaches a stopped screen.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast_1591395846_eed3258cc5_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbind from the audio service if bound, or if a bind is still pending
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheControl(null);
		// Called while cacheService is still set, because the next block clears it.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// release control references
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A swatch of -1 is ignored, which keeps the previous colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int alternate)
	{
		if (swatch != -1)
			toolbarSwatch = swatch;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.valvoria.school.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.valvoria.school.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED adopt the new list with the default
	 * repeat mode and the current shuffle mode, sync it to the player and redraw; only LOADED
	 * writes the list back, since an expansion was already asked to save. NOT_LOADED falls back to
	 * expanding from resources, and an ERROR whose status is ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service keeps playing our list if it has none or the same one
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Podcast_1591395846_eed3258cc5_PlaylistManager.getLoadedPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isLoadProgressShown();
					isVerboseLogging();
					isCacheSyncEnabled();
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				requestPlaylistExpand();
				return;
			}
			if ("com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Podcast_1591395846_eed3258cc5_PlaylistManager.getLoadedPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheSyncEnabled();
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.valvoria.school.Podcast_1591395846_eed3258cc5.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.valvoria.school.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf needs the extra to be an exact PlaylistStatus constant name; any
					// other text throws IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the rows in step with the cache service. Status changes redraw the rows; a load of
	 * either cache file used by this screen starts a new refresh task and redraws; a deletion
	 * shows a toast only if the uri belongs to our list; an error shows its message when there is
	 * one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String STATUS_CHANGE = "com.valvoria.school.AudioCache.broadcast.STATUS_CHANGE";
			final String DOWNLOADED = "com.valvoria.school.AudioCache.broadcast.DOWNLOADED";
			final String ALREADY_IN_CACHE = "com.valvoria.school.AudioCache.broadcast.ALREADY_IN_CACHE";
			final String DELETED = "com.valvoria.school.AudioCache.broadcast.DELETED";
			final String LOADED = "com.valvoria.school.AudioCache.broadcast.LOADED";
			final String CANCELLED = "com.valvoria.school.AudioCache.broadcast.CANCELLED";
			final String ERROR = "com.valvoria.school.AudioCache.broadcast.ERROR";
			isCacheSyncEnabled();
			String action = intent.getAction();
			if (STATUS_CHANGE.equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if (DOWNLOADED.equals(action) || ALREADY_IN_CACHE.equals(action))
			{
				String uri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
				return;
			}
			if (DELETED.equals(action))
			{
				String uri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
					Toast.makeText(Podcast_1591395846_eed3258cc5.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				return;
			}
			if (LOADED.equals(action))
			{
				String filename = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1591395846_eed3258cc5_cache.dat")))
				{
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				return;
			}
			if (!CANCELLED.equals(action) && ERROR.equals(action))
			{
				String message = intent.getStringExtra("com.valvoria.school.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast_1591395846_eed3258cc5.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays our list. State changes redraw the rows,
	 * position changes move the seek bar and the time label, and errors replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return; // we aren't playing our track list, so don't manage UI
			if ("com.valvoria.school.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.valvoria.school.extra.STATE");
				intent.getIntExtra("com.valvoria.school.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.valvoria.school.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when missing and is formatted the same way
					// as in progressUpdater.
					int position = intent.getIntExtra("com.valvoria.school.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}
				isVerboseLogging();
				return;
			}
			if ("com.valvoria.school.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextShown();
				return;
			}
			if (!"com.valvoria.school.broadcast.TRACK_CHANGED".equals(action)
					&& "com.valvoria.school.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.valvoria.school.extra.ERROR_MESSAGE");
				if (errorText != null)
					setStatusText(errorText);
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the player. The result says whether
	 * any entry changed, and only then does onPostExecute redraw the rows.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// onStop nulls the field while this loop may still run, so the service is read once.
			AudioCacheService cacheService = Podcast_1591395846_eed3258cc5.this.cacheService;
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null)
			{
				boolean cacheAvailable = ConnectivityUtils.isCacheAvailable();
				boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, isPlayingList is false, and that alone
					// stops every track from counting as the playing one; the value chosen here
					// does not change that.
					AudioItem playingTrack = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// For each track with a cache entry: a cached flag whose file is missing, or
					// whose storage is unavailable, is cleared; a DOWNLOADED entry without the
					// flag is flagged if its file exists and reset to NONE if not; QUEUED entries
					// start downloading when downloads are allowed; PLAYING or STREAMING entries
					// that are not the playing track become STOPPED.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean sameTrack = track.isSameAs(playingTrack);
							if (cacheService.hasEntry(uri))
							{
								CacheItem item = cacheService.getCacheItem(uri);
								if (item.cached)
								{
									// clear the cached flag if the file is gone
									if (!(cacheAvailable && cachedFileExists(item.fileName)))
									{
										cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (cacheAvailable && cachedFileExists(item.fileName))
										cacheService.setCached(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									changed = true;
								}
								CacheItem.CacheStatus status = item.status;
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
								{
									// start downloading queued files
									if (track.isDownloadable() && !track.type.isLiveStream())
										cacheService.downloadFile(track.uri, false);
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlayingList || !sameTrack))
								{
									// we are no longer playing this track
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The playing track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isPlayingList && sameTrack)
							{
								CacheItem.CacheStatus status;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										status = CacheItem.CacheStatus.STREAMING;
									else
										status = CacheItem.CacheStatus.PLAYING;
								}
								else
								{
									if (!audioService.isPaused())
										continue;
									status = CacheItem.CacheStatus.PAUSED;
								}
								cacheService.setStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player connection, only the cached flag and the DOWNLOADED status
					// are reconciled; play states are left alone.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (cacheService.hasEntry(uri))
							{
								CacheItem item = cacheService.getCacheItem(uri);
								if (item.cached)
								{
									if (cacheAvailable && cachedFileExists(item.fileName))
										continue;
									cacheService.setCached(uri, false);
								}
								else
								{
									if (item.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (cacheAvailable && cachedFileExists(item.fileName))
										cacheService.setCached(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// A cancelled task does not redraw, which covers a task that finishes after onStop
			// cancelled it.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
