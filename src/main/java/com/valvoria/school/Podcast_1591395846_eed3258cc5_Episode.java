/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays tracks and a cache service that
 * downloads files, stores them and keeps a status and position for each URI. onStart loads the
 * playlist and track, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds and unregisters them, so service references can be null between those
 * calls and most methods check for that. Once bound, the connections reconcile this activity's
 * playlist with the service's, and the receivers keep the buttons, seek bar, status text and
 * download menu items in step. The shown episode is the playlist item at trackIndex, and its URI
 * is the key for every cache lookup.
 */
package com.valvoria.school;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvoria.school.AudioService.PlayerState;
import com.valvoria.school.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1591395846_eed3258cc5_Episode extends AndromoActivity
{

   /**
    * Position of this podcast activity in the activity class array, or -1 until onCreate finds it;
    * loadTrack passes it to ActivityUtils.getActivityName.
    */
   int classIndex = -1;

   /**
    * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
    * the item from the menu.
    */
   private boolean showShareAction = true;
   private AudioService audioService;
   /**
    * True only after onServiceConnected received a live AudioService instance; cleared on
    * disconnect and in onStop.
    */
   private boolean serviceBound;
   /**
    * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
    * time while a bind is pending or the service has dropped.
    */
   private boolean serviceBinding;
   private AudioCacheService cacheService;
   /**
    * Unlike serviceBound, this is set in onServiceConnected even when the binder yields no service
    * instance.
    */
   private boolean cacheBound;
   private boolean cacheBinding;
   /**
    * Playlist index of the episode on screen, -1 for none; saved under "Track" and restored in
    * onCreate.
    */
   private int trackIndex = -1;
   /**
    * The four menu items are captured in onCreateOptionsMenu and stay null until the options menu
    * exists, so every visibility update checks them first.
    */
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private View buttonsView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Shared instances, so updateControls can swap the buttons area's click target between play and
    * pause without allocating.
    */
   private Podcast_1591395846_eed3258cc5_Episode.PlayClickListener playClickListener = new Podcast_1591395846_eed3258cc5_Episode.PlayClickListener();
   private Podcast_1591395846_eed3258cc5_Episode.PauseClickListener pauseClickListener = new Podcast_1591395846_eed3258cc5_Episode.PauseClickListener();
   /**
    * Blink phase for the current-time text; the blink timer flips it on each tick.
    */
   private boolean textVisible;
   private SeekBar seekBar;
   private TextView statusView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ProgressBar downloadProgress;
   private Playlist playlist;
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Decides what playTrack does with a remote episode that is not cached: stream it or download
    * it. onStart reloads it from PodcastPreferences.
    */
   private PlaybackMode playbackMode = PlaybackMode.STREAM;
   private int swatchColor;
   /**
    * Posts the delayed status restore that follows a deleted-file broadcast.
    */
   private final Handler uiHandler = new Handler();
   /**
    * applyToolbarColor replaces this whenever it gets an explicit color or the toolbar theme
    * resolves; it is the tint for the play and pause icons and the header texts.
    */
   private int toolbarTextColor = -1 & ~(1 << 29); // Default text color until the toolbar theme is resolved
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so every instance of this activity shares one reachability checker.
    */
   private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
   /**
    * Gates the download entries in the context menu and the options menu; nothing in this class
    * changes it.
    */
   private static boolean canDownload = true;

   /** Defines callbacks for service binding, passed to bindService()
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      // Connects this screen to the audio service, then settles which playlist the service plays
      // and whose playlist this screen shows.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // Cast the IBinder and get the AudioService instance
         ServiceBinder binder = (ServiceBinder)service;
         // If the binder's reference yields no service, the connection is ignored and serviceBound
         // stays false.
         audioService = (AudioService)binder.serviceRef.get();
         if (audioService == null)
            return;
         serviceBound = true;
         // Done before the playlist is reconciled, so the seek bar and buttons show the service
         // position as soon as the bind completes.
         syncSeekBar();

         // With a playlist of our own there are three cases: the service has none, it already has
         // the same one, or it has a different one.
         if (playlist != null) // Did we already set a playlist?
         {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // An empty service takes our playlist and is marked as the podcast episode player
            // (type 2), the same pairing playTrack and startAudioService use.
            if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
            {  // Hand our playlist to the AudioService
               audioService.setPlaylist(playlist);
               audioService.playerType = 2; // Podcast episode player
            }
            else if (playlist.isSameAs(audioServicePlaylist))
            {  // The same playlist is already active in the audio service
               // use the active playlist instead
               playlist = audioServicePlaylist;
            }
            else
            {
               // A different playlist is replaced only when it is not preparing, playing or
               // paused, so opening this screen does not take over another playlist's playback. If
               // it is active, the service keeps it until the user presses play here.
               if ((audioServicePlaylist.playerState != PlayerState.Preparing) && (audioServicePlaylist.playerState != PlayerState.Playing) &&
                   (audioServicePlaylist.playerState != PlayerState.Paused))
               {
                  // Old playlist isn't active. Replace it with our new playlist.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2; // Podcast episode player
               }
            }

            supportInvalidateOptionsMenu(); // call onPrepareOptionsMenu()
            // When the service is paused on this track, startBlinking makes the current-time text
            // blink to show the pause.
            if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playerState == PlayerState.Paused))
            {
               // Comparing indices alone is not enough when the service kept a different playlist,
               // so the service's current item must also match this playlist's current item before
               // the paused blink starts.
               AudioItem currentItem = playlist.getCurrentItem();
               if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
                  startBlinking();
            }
         }
         else
         {  // If we didn't specify a playlist, get the playlist from the service
            // Without a playlist of our own, the service's playlist is adopted only if it is
            // non-empty, belongs to the podcast episode player and was started from this activity.
            // That is shown by a class-name match or by the class name containing the playlist's
            // activity key.
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
            {
               String currentActivityClass = getClass().getName();
               if (currentActivityClass.equals(audioServicePlaylist.activityClassName) || currentActivityClass.contains(audioServicePlaylist.activityKey))
               {
                  playlist = audioServicePlaylist;
                  // Shows the track the service is on, which also sets trackIndex.
                  loadTrack(playlist.getCurrentIndex());
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // serviceBinding stays true here, so onStart will not bind again until onStop clears both
         // flags.
         serviceBound = false;
         audioService = null;
      }
   };

   /** Defines callbacks for service binding, passed to bindService()
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Connects to the cache service, selects and merges the cache files, then shows the cached
      // status and saved position of the shown episode.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // Cast the IBinder and get the AudioCacheService instance
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         if (cacheService != null)
         {
            // The shared cache file is selected first and this podcast's cache file is merged into
            // it; onStart repeats the same pair when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast_1591395846_eed3258cc5_cache.dat");
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null)
               {
                  refreshStatus(item.uri);
                  // The saved position is restored unless the audio service is on this same
                  // playlist and track, because then syncSeekBar already shows the live position.
                  boolean needsRestore = true;
                  if (audioService != null)
                  {
                     if (playlist.isSameAs(audioService.getPlaylist()))
                     {
                        if (audioService.currentTrackIndex == trackIndex)
                           needsRestore = false;
                     }
                  }
                  if (needsRestore)
                     restoreProgress(item.uri);
               }
               // The download, cancel and delete items depend on cache status, which is only known
               // once this service is bound.
               updateCacheMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheService = null;
      }
   };

   // Toggles the current time text while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      // Each tick swaps the current-time text between visible and invisible; it does nothing
      // before that view has been looked up.
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
            textVisible = !textVisible;
         }
      }
   });

   /**
    * Plays the shown episode in the playback mode taken from preferences.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         playTrack(playbackMode);
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Pauses only when the audio service is on this playlist and track (see pausePlayback).
    */
   final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         pausePlayback();
      }
   }

   /**
    * Builds the screen and wires its controls; the playlist and services are not available yet and
    * are set up in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast_1591395846_eed3258cc5_activity_title);

      // The layout must be set on the stub before inflate. View.NO_ID leaves the inflated
      // root's own id in place.
      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.episode_controls);
         stub.setInflatedId(View.NO_ID);
         View v = stub.inflate();
         // A stub that inflates nothing is hidden, so no empty control bar is left on screen.
         if (v == null)
            stub.setVisibility(View.GONE);
      }

      // Views are looked up only when their field is still null; the same lazy pattern is used
      // throughout this class.
      if (playButton == null)
         playButton = findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setOnClickListener(playClickListener);
         // A long press on the play button, the pause button or the buttons area opens the
         // playback context menu built in onCreateContextMenu.
         registerForContextMenu(playButton);
      }

      if (pauseButton == null)
         pauseButton = findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }

      if (buttonsView == null)
         buttonsView = findViewById(R.id.buttons);
      if (buttonsView != null)
         registerForContextMenu(buttonsView);

      // Scans the class array for this podcast activity. For example, with package
      // "com.valvoria.school", the entry that matches after prefixing "com.valvoria.school." gives
      // classIndex; the labeled break stops at the first match, and classIndex stays -1 when none
      // matches.
      if (classIndex == -1)
      {
         // Find the position of the podcast activity in the activity class arrays
         int[] classArrays = { R.array.activity_000_classes };
         classIndex = -1;
         search:
         for (int arrayId : classArrays)
         {
            String[] classNames = getResources().getStringArray(arrayId);
            String prefix = getPackageName() + ".";
            for (int index = 0; index < classNames.length; ++index)
            {
               if ("com.valvoria.school.Podcast_1591395846_eed3258cc5".equals(prefix + classNames[index]))
               {
                  classIndex = index;
                  break search;
               }
            }
         }
      }

      if (savedInstanceState != null)
      {
         // Restores the track saved by onSaveInstanceState; onStart loads it once the playlist has
         // been fetched.
         trackIndex = savedInstanceState.getInt("Track");

         if ((playlist != null) && (trackIndex != -1))
            loadTrack(trackIndex);
      }

      if ((playlist != null) && (trackIndex == -1))
      {
         Intent intent = getIntent();
         if (intent != null)
         {
            int bundleTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast_1591395846_eed3258cc5_PlaylistManager.getLoadedPlaylist();
            loadTrack(bundleTrackIndex);
         }
      }

      findViewById(R.id.contentAdLayout);
      AdLoader.load();
      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 makes applyToolbarColor take the text color from the toolbar theme.
      applyToolbarColor(-1);

   }

   /**
    * Inflates the episode menu and keeps references to the items whose visibility later changes
    * with playback and cache state.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      // The share action is forced into the action bar with its share icon.
      if (showShareAction)
      {
         final MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The parent overload takes the inflater and a flag; its result is returned as the menu's.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * -1 means the text color comes from the toolbar theme. If no theme attribute resolves, the
    * default in toolbarTextColor is kept. The resulting color tints the play and pause icons and all
    * header texts.
    */
   private void applyToolbarColor(int textColor)
   {
      if (textColor == -1)
      {
         // Resolve the text color from the toolbar theme
         final int theme = DeviceUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (theme != 0)
         {
            textColor = DeviceUtils.getTextColor(DeviceUtils.getThemedContext(this, theme));
            toolbarTextColor = textColor;
         }
      }
      else
         toolbarTextColor = textColor;
      {
         // Each block looks up one view and skips it if the layout lacks it, so a layout without
         // some of these ids still works.
         final ImageView playView = findViewById(R.id.play);
         if (playView != null)
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      {
         final ImageView pauseView = findViewById(R.id.pause);
         if (pauseView != null)
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
      }

      {
         TextView timeText = findViewById(R.id.time_current);
         if (timeText != null)
            timeText.setTextColor(toolbarTextColor);
      }
      {
         final TextView statusText = findViewById(R.id.status_text);
         if (statusText != null)
            statusText.setTextColor(toolbarTextColor);
      }
      {
         TextView timeText = findViewById(R.id.time_total);
         if (timeText != null)
            timeText.setTextColor(toolbarTextColor);
      }

      {
         TextView titleText = findViewById(R.id.track_text);
         if (titleText != null)
            titleText.setTextColor(toolbarTextColor);
      }
      {
         TextView dateText = findViewById(R.id.date_text);
         if (dateText != null)
            dateText.setTextColor(toolbarTextColor);
      }

   }

   /**
    * Uses a color from the toolbar artwork, when one is available, for the control and header
    * backgrounds.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor)
   {
      // -1 means no swatch: the backgrounds are left unchanged, but the text color is still
      // applied. If swatchTextColor is also -1, applyToolbarColor falls back to the theme color.
      if (swatchRgb != -1)
      {
         swatchColor = swatchRgb;

         LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
         if (musicControlsLayout != null)
            musicControlsLayout.setBackgroundColor(swatchColor);
         LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
         if (episodeHeaderLayout != null)
            episodeHeaderLayout.setBackgroundColor(swatchColor);
      }

      applyToolbarColor(swatchTextColor);
   }

   /**
    * Returning false leaves window color handling out of this activity.
    */
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Marks this as a detail screen for the base activity.
    */
   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }

   /**
    * The activity title is the name reported for analytics.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast_1591395846_eed3258cc5_activity_title);
   }


   /**
    * A fixed type label for analytics.
    */
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }


   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      findViewById(R.id.contentAdLayout);
      AdLoader.load();
   }

   /**
    * Ids of the context menu items that onCreateContextMenu adds and onContextItemSelected
    * dispatches on.
    */
   private final static int DownloadAndPlayId = 11;
   private final static int DownloadId = 12;
   private final static int CancelDownloadId = 13;
   private final static int StreamId = 14;
   private final static int PlaybackId = 15;
   private final static int PauseId = 16;
   private final static int StopId = 17;
   private final static int RewindId = 18;
   private final static int DeleteId = 19;

   /**
    * Adds the item only if its id is not already in the menu, so items added for several
    * conditions, or by a second build, appear once.
    */
   private static void addMenuItem(ContextMenu menu, int menuId, int titleId)
   {
      if (menu.findItem(menuId) == null)
         menu.add(0, menuId, 0, titleId);
   }

   /**
    * Builds the long-press menu from cache and playback state; nothing beyond the header is added
    * until the cache service is bound and a playlist is loaded.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu == null)
         return;
      // Note: When adding items to the context menu, use addMenuItem()
      // instead of menu.add() so the same menu item won't be added twice.
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if ((cacheService != null) && (playlist != null))
      {
         AudioItem item = playlist.getItem(trackIndex);
         // A remote episode not yet in the cache gets download, cancel and stream options; a
         // cached or local one gets plain play controls.
         if ((item != null) && item.isRemote() && !cacheService.isAvailable(getCurrentFile()))
         {
            if (canDownload)
            {
               // Download and download-and-play are offered only when the file is not queued,
               // downloading, downloaded or playing (see canStartDownload).
               if (canStartDownload(getCurrentFile()))
               {
                  addMenuItem(menu, DownloadAndPlayId, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, DownloadId, R.string.audio_context_menu_download);
               }
            }
            if (isQueuedOrDownloading(getCurrentFile()))
            {
               addMenuItem(menu, CancelDownloadId, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the file is in none of the streaming, downloading,
            // downloaded, playing or paused states.
            boolean isDownloadedOrStreaming = false;
            if (cacheService != null)
            {
               CacheStatus status = cacheService.getStatus(getCurrentFile());
               isDownloadedOrStreaming = ((status == CacheStatus.STREAMING) ||  (status == CacheStatus.DOWNLOADING) ||
                  (status == CacheStatus.DOWNLOADED) || (status == CacheStatus.PLAYING) ||
                  (status == CacheStatus.PAUSED));
            }

            if (!isDownloadedOrStreaming)
            {
               addMenuItem(menu, StreamId, R.string.audio_context_menu_stream);
            }
            // isCurrentTrackPlaying is checked first; it is false without an audio service, so the
            // service calls after it are reached only when the service is bound.
            if (isCurrentTrackPlaying() && audioService.isPlaying())
            {
               addMenuItem(menu, PauseId, R.string.audio_context_menu_pause);
            }
            // Stop is offered while this track is playing or paused in the service.
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
               addMenuItem(menu, StopId, R.string.audio_context_menu_stop);
            }
         }
         else if (audioService == null)
         {
            // With no audio service, isCurrentTrackPlaying is false, so this branch adds the play
            // item every time.
            if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
            {
               addMenuItem(menu, PlaybackId, R.string.audio_context_menu_play);
            }
         }
         else
         {
            // Play is offered unless this exact track is already playing.
            if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
            {
               addMenuItem(menu, PlaybackId, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying())
            {
               addMenuItem(menu, PauseId, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
               addMenuItem(menu, StopId, R.string.audio_context_menu_stop);
            }
         }
         // Rewind appears only once the seek bar has moved past zero.
         if ((seekBar != null) && (seekBar.getProgress() > 0))
         {
            addMenuItem(menu, RewindId, R.string.audio_context_menu_rewind);
         }
         // Delete appears whenever the cache holds the file, whichever branch ran above.
         if (cacheService.isAvailable(getCurrentFile()))
         {
            addMenuItem(menu, DeleteId, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Acts on a context menu choice. The download and delete actions use the bound cache service
    * when there is one, and otherwise start the service with an intent that carries the URI.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
      case PlaybackId:
         {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            return true;
         }

      // Downloads the episode and then plays it: a pending intent that plays this track is created
      // with a fresh request code from RequestCodes.next and handed to the download, to fire when
      // the download finishes.
      case DownloadAndPlayId:
         {
            if (playlist != null)
            {
               AudioItem playlistItem = playlist.getItem(trackIndex);
               if (playlistItem != null)
               {
                  int autoplayRequestCode = RequestCodes.next();
                  PendingIntent autoPlayIntent = Podcast_1591395846_eed3258cc5.createPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, autoplayRequestCode);
                  if (cacheService != null)
                     cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                  else
                  {
                     Intent serviceIntent = new Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.valvoria.school.extra.FROM_URI", getCurrentFile());
                     serviceIntent.putExtra("com.valvoria.school.extra.AUTOPLAY", true);
                     serviceIntent.putExtra("com.valvoria.school.extra.AUTOPLAY_INTENT", autoPlayIntent);
                     startService(serviceIntent);
                  }
                  getActivityTitleForAnalytics();
               }
            }
            return true;
         }
      // Download only; the false flag and the AUTOPLAY extra of false mean no playback is queued.
      case DownloadId:
         {
            if (cacheService != null)
               cacheService.downloadFile(getCurrentFile(), false);
            else
            {
               Intent serviceIntent = new Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               serviceIntent.putExtra("com.valvoria.school.extra.FROM_URI", getCurrentFile());
               serviceIntent.putExtra("com.valvoria.school.extra.AUTOPLAY", false);
               startService(serviceIntent);
            }
            return true;
         }
      // Cancel needs the bound service; there is no intent fallback for it.
      case CancelDownloadId:
         {
            if (cacheService != null)
               cacheService.cancelDownload(getCurrentFile());
            return true;
         }
      // Streams even when the preference is set to download first.
      case StreamId:
         {
            playTrack(PlaybackMode.STREAM);
            getActivityTitleForAnalytics();
            return true;
         }
      case PauseId:
         {
            if (isCurrentTrackPlaying())
            {
               pausePlayback();
            }
            return true;
         }
      // Stop goes to the service as a STOP intent, and only when the service is on this playlist.
      case StopId:
         {
            if (isPlaylistPlaying())
            {
               Intent serviceIntent = new Intent("com.valvoria.school.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(serviceIntent);
            }
            return true;
         }
      // Seeks the service to zero and stores zero as the position of the playlist's current item.
      // The seek bar is reset only when that current item is the track on screen.
      case RewindId:
         {
            if (isPlaylistPlaying())
            {
               audioService.seekTo(0);
               if (cacheService != null)
               {
                  if (playlist != null)
                  {
                     AudioItem playlistItem = playlist.getCurrentItem();
                     if (playlistItem != null)
                        cacheService.setProgress(playlistItem.uri, 0);
                  }
               }
               if (getSeekBar() != null)
               {
                  if (isCurrentTrackPlaying())
                  {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
            }
            return true;
         }
      // Removes the cached copy; the DELETED broadcast then updates the status text and menu.
      case DeleteId:
         {
            if (cacheService != null)
            {
               cacheService.deleteCachedFile(getCurrentFile());
            }
            else
            {
               Intent serviceIntent = new Intent("com.valvoria.school.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               serviceIntent.putExtra("com.valvoria.school.extra.FROM_URI", getCurrentFile());
               startService(serviceIntent);
            }
            return true;
         }
      }
      return super.onContextItemSelected(item);
   }

   /**
    * A new intent for this already-running activity takes the manager's currently loaded playlist
    * and shows the track named by TRACK_INDEX; without that extra the shown track stays the same.
    */
   @Override
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         setIntent(intent);
         Playlist newPlaylist = Podcast_1591395846_eed3258cc5_PlaylistManager.getLoadedPlaylist();
         if (newPlaylist != null)
            playlist = newPlaylist;
         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1)
            loadTrack(trackIndex);
      }
   }

   /**
    * Lazily finds the seek bar; onStop clears the field so it is looked up again after a restart.
    */
   private SeekBar getSeekBar()
   {
      if (seekBar == null)
         seekBar = findViewById(R.id.seekbar);
      return seekBar;
   }

   /**
    * Returns the cache status of the file, or the fallback when the cache service is not bound or
    * reports NONE. For example, a streamed file with no cache entry and a fallback of PLAYING
    * gives PLAYING.
    */
   private CacheStatus resolveStatus(String file, CacheStatus fallbackStatus)
   {
      CacheStatus status = (cacheService != null) ? cacheService.getStatus(file) : CacheStatus.NONE;
      if (status == CacheStatus.NONE)
         status = fallbackStatus;
      return status;
   }

   /**
    * True only when the service is bound, plays this same playlist and is on the shown track,
    * whether it is playing, paused or stopped.
    */
   private boolean isCurrentTrackPlaying()
   {
      if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
          (audioService.currentTrackIndex == trackIndex))
         return true;
      return false;
   }

   /**
    * True when the service is bound to this same playlist, on any track.
    */
   private boolean isPlaylistPlaying()
   {
      if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
         return true;
      return false;
   }

   /**
    * Checks this playlist's own current index, without consulting the service.
    */
   private boolean isCurrentTrack()
   {
      if ((playlist != null) && (playlist.getCurrentIndex() == trackIndex))
         return true;
      return false;
   }

   /**
    * Null or empty names never match, so broadcasts without a file name are ignored.
    */
   private boolean isCurrentFile(String file)
   {
      return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile())));
   }

   /**
    * Only DOWNLOADING counts here; a queued file gives false.
    */
   private boolean isDownloading(String file)
   {
      if (cacheService == null)
         return false;
      CacheStatus status = cacheService.getStatus(file);
      if (status == CacheStatus.DOWNLOADING)
         return true;
      return false;
   }

   /**
    * Unlike isDownloading, a queued file also counts.
    */
   private boolean isQueuedOrDownloading(String file)
   {
      if (cacheService == null)
         return false;
      CacheStatus status = cacheService.getStatus(file);
      if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
         return true;
      return false;
   }

   /**
    * A position of -1 means no audio service, or one on another file; then only the status is
    * stored and the saved position is left as is.
    */
   private void updateCacheStatus(String file, CacheStatus status)
   {
      if ((file == null) || (cacheService == null) || (playlist == null))
         return;
      int progress = -1;
      // The player position is stored only when the service's current item is this same file;
      // otherwise progress stays -1 and just the status is written.
      if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri))
         progress = audioService.getCurrentPosition();
      if (progress != -1)
         cacheService.setProgressAndStatus(file, progress, status);
      else
      {
         cacheService.setStatus(file, status);
      }
   }

   /**
    * Refuses when the cache service is not bound or the file is queued, downloading, downloaded or
    * playing; any other status allows a new download.
    */
   private boolean canStartDownload(String filename)
   {
      if (cacheService == null)
         return false;
      CacheStatus status = cacheService.getStatus(filename);
      if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING) || // If in download queue
          (status == CacheStatus.DOWNLOADED) ||
          (status == CacheStatus.PLAYING))
         return false;
      return true;
   }

   /**
    * Plays the shown track. Local files and content play at once; a remote file plays from the
    * cache when cached, otherwise streams or starts a download depending on the mode. Invalid
    * indices and a missing playlist do nothing.
    */
   private void playTrack(PlaybackMode mode)
   {
      if ((playlist == null) || !playlist.isValidIndex(trackIndex))
         return;
      // The service is given this playlist and made active before the PLAY intent, so the
      // TRACK_INDEX extra refers to this playlist.
      if (audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2; // Podcast episode player
         audioService.setActive(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
         // Local files and content URIs play at once, starting at the seek bar position; 0 when
         // the seek bar is not found.
         if (item.isFile() || item.isContent())
         {
            Intent serviceIntent = new Intent("com.valvoria.school.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.valvoria.school.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 2);
            int progress = getSeekProgress();
            serviceIntent.putExtra("com.valvoria.school.extra.SEEK_TO", progress);
            // Even if we are playing local file, save sync progress with cache service
            if (cacheService != null)
               cacheService.setProgress(item.uri, progress);
            // The status is set before the service starts, so "playing" shows at once rather than
            // after the state broadcast.
            setStatusText(CacheStatus.PLAYING);
            startAudioService(serviceIntent);
         }
         else
         {
            // A remote, non-stream episode needs the cache service to choose between the cached
            // copy, streaming and downloading; without the service an error toast is shown.
            if (!item.isStream() && item.isRemote())
            {
               if (cacheService != null)
               {
                  boolean isAvailable = cacheService.isAvailable(item.uri);
                  if (isAvailable) // Cache file exists
                  {
                     Intent serviceIntent = new Intent("com.valvoria.school.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     serviceIntent.putExtra("com.valvoria.school.extra.TRACK_INDEX", trackIndex);
                     serviceIntent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 2);
                     int progress = getSeekProgress();
                     serviceIntent.putExtra("com.valvoria.school.extra.SEEK_TO", progress);
                     cacheService.setProgress(item.uri, progress);
                     // A cached file shows PLAYING unless the service is already on this file and
                     // streaming it, which then shows STREAMING.
                     CacheStatus status = CacheStatus.PLAYING;
                     if (audioService != null)
                     {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (isCurrentFile(currentItem.uri))
                           if (audioService.isStreaming())
                              status = CacheStatus.STREAMING;
                     }
                     setStatusText(status);
                     startAudioService(serviceIntent);
                  }
                  else
                  if (mode == PlaybackMode.STREAM)
                  {
                     Intent serviceIntent = new Intent("com.valvoria.school.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     serviceIntent.putExtra("com.valvoria.school.extra.TRACK_INDEX", trackIndex);
                     serviceIntent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 2);
                     int progress = getSeekProgress();
                     serviceIntent.putExtra("com.valvoria.school.extra.SEEK_TO", progress);
                     cacheService.setProgress(item.uri, progress);
                     CacheStatus status = CacheStatus.STREAMING;
                     if (audioService != null)
                     {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (isCurrentFile(currentItem.uri))
                           if (audioService.isPlayingCached())
                              status = CacheStatus.PLAYING;
                     }
                     setStatusText(status);
                     startAudioService(serviceIntent);
                  }
                  else if (canStartDownload(item.uri))
                  {
                     final String uri = item.uri;
                     if ((uri != null) && (uri.length() > 0))
                     {
                        if (ConnectivityUtils.isCacheAvailable())
                        {
                           cacheService.setProgress(item.uri, getSeekProgress());
                           // Start the download
                           boolean downloadStarted = cacheService.downloadFile(uri, true);
                           if (!downloadStarted)
                              Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        else
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               else
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * Parent navigation uses the same class array that onCreate searches for classIndex.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Parent reachability is checked against the "material" key by the shared checker.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public void onBackPressed()
   {
      super.finish();
      super.onBackPressed();
   }

   /**
    * Starts the service so playback continues past this screen, then binds if needed; an already
    * bound service only needs the seek bar resynced, since a new bind resyncs in
    * onServiceConnected.
    */
   private void startAudioService(Intent serviceIntent)
   {
      startService(serviceIntent);
      if (!serviceBound)
      {
         serviceBinding = true;
         bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
         syncSeekBar();
   }

   /**
    * Shows exactly one of play or pause and points the buttons area's click at the matching
    * action, so a tap on the area toggles playback.
    */
   private void updateControls(boolean isPlaying)
   {
      if (playButton == null)
         playButton = findViewById(R.id.play);
      if (pauseButton == null)
         pauseButton = findViewById(R.id.pause);
      if (buttonsView == null)
         buttonsView = findViewById(R.id.buttons);
      if (buttonsView != null)
         buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
      if (playButton != null)
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      if (pauseButton != null)
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
   }

   /**
    * Sets the controls and status from the service's current state; the mapping is the same as in
    * onPlayerStateChanged but reads the state directly instead of from a broadcast.
    */
   private void refreshPlaybackState()
   {
      if (audioService == null)
         return;
      updateControls(audioService.isPlaying());
      PlayerState state = audioService.getState();
      if (state == PlayerState.Playing)
      {
         syncSeekBar();
         stopBlinking();
         setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
      }
      else if (state == PlayerState.Paused)
      {
         startBlinking();
         setStatusText(CacheStatus.PAUSED);
      }
      else if (state == PlayerState.Stopped)
      {
         resetSeekBar();
         stopBlinking();
         setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
      }
      else if (state == PlayerState.Preparing)
      {
         stopBlinking();
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(trackIndex);
            // The buffering message appears only for a remote episode with no cached copy; local
            // or cached files prepare without it.
            if ((item != null) && item.isRemote())
            {
               if ((cacheService == null) || !cacheService.isAvailable(item.uri))
                  setStatusMessage(getString(R.string.buffering));
            }
         }
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   /** Called when returning to the activity */
   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Supplies the layout that the base activity inflates.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * Starts the blinking of the current time, which marks a paused track.
    */
   private void startBlinking()
   {
      if (blinkTimer != null)
         blinkTimer.start();
   }

   /**
    * Stopping also forces the time text visible, so a blink stopped in its hidden phase does not
    * leave the time hidden. Nothing happens before the time view has been looked up.
    */
   private void stopBlinking()
   {
      if ((blinkTimer != null) && (currentTimeView != null))
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Puts the seek bar and the current-time text back to the start.
    */
   private void resetSeekBar()
   {
      // Reset seek bar progress
      if (seekBar == null)
         seekBar = findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   /**
    * Refreshes the seek bar once per second. It reposts itself only while the service is playing,
    * so a pause or stop ends the loop after at most one more tick.
    */
   private Runnable seekUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (seekBar != null)
         {
            if (audioService  != null)
            {
               if (audioService.isPlaying() || audioService.isPaused())
               {
                  boolean isCurrentTrack = false;
                  if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
                  {
                     if (audioService.currentTrackIndex == trackIndex)
                        isCurrentTrack = true;
                  }
                  // Position updates apply only when the service is on this playlist and track, so
                  // another episode's progress never moves this bar.
                  if (isCurrentTrack)
                  {
                     int currentTrackProgress = audioService.getCurrentPosition();
                     if (currentTrackProgress > 0)
                     {
                        seekBar.setProgress(currentTrackProgress);
                        setCurrentTime(Formats.formatTime(currentTrackProgress));
                     }
                     else
                     {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                     }
                  }
                  if (audioService.isPlaying())
                     seekBar.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   /**
    * Returns the URI of the shown item, or an empty string when there is no playlist or no item at
    * trackIndex; isCurrentFile never matches the empty string.
    */
   private String getCurrentFile()
   {
      String startingUri = "";
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
            startingUri = item.uri;
      }
      return startingUri;
   }

   /**
    * Used as the start position for playback and as the saved position before a download.
    */
   private int getSeekProgress()
   {
      int progress = 0;
      if (getSeekBar() != null)
         progress = seekBar.getProgress();
      return progress;
   }

   /**
    * Brings the seek bar, times and buttons in line with the service. For the live track it takes
    * the duration and position from the service and starts the once-a-second updater; otherwise it
    * shows the position saved in the cache. The whole update is skipped without a bound audio
    * service.
    */
   private void syncSeekBar()
   {
      boolean isCurrentTrack = false;
      // The seek bar is looked up again each time instead of reusing the cached field.
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null)
         {
            if  ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())))
            {  // Update time for current track playing
               if (audioService.currentTrackIndex == trackIndex)
                  isCurrentTrack = true;
            }
            // isPrepared must be true before getDuration is read; an unprepared player falls
            // through to the saved position.
            if (audioService.isPrepared() && (isCurrentTrack))
            {
               seekBar.setMax(audioService.getDuration());

               int currentTrackProgress = audioService.getCurrentPosition();
               if (currentTrackProgress > 0)
               {
                  seekBar.setProgress(currentTrackProgress);
                  setCurrentTime(Formats.formatTime(currentTrackProgress));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               final int duration = audioService.getDuration();
               // A non-positive duration shows "0:00" as the total time.
               setTotalTime(duration > 0 ? Formats.formatTime(duration) : "0:00");
               if (audioService.isPlaying())
                  seekBar.postDelayed(seekUpdater, 1000);
            }
            else
            {
               AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
               if ((cacheService != null) && (audioItem != null))
               {
                  int progress = cacheService.getProgress(audioItem.uri);
                  if (progress > 0)
                  {
                     seekBar.setProgress(progress);
                     setCurrentTime(Formats.formatTime(progress));
                  }
                  else
                  {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
               else
                  seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onStopTrackingTouch(SeekBar seekbar)
               {
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekbar)
               {
               }

               @Override
               public void onProgressChanged(SeekBar seekbar, int progress, boolean isFromUser)
               {
                  // Only drags by the user count. The service seeks only when it is on this track,
                  // but the new position is always saved to the cache, so a later play starts
                  // there via getSeekProgress.
                  if (isFromUser)
                  {
                     if (audioService != null)
                     {
                        if (isCurrentTrackPlaying())
                           audioService.seekTo(progress);
                        // Time to display
                        setCurrentTime(Formats.formatTime(progress));
                        if (cacheService != null)
                           cacheService.setProgress(getCurrentFile(), progress);
                     }
                  }
               }
            });
            // Shows pause only when the service is playing this exact track.
            updateControls(audioService.isPlaying() && (isCurrentTrack));
         }
      }
   }

   /**
    * Shows the cached status of the given URI; nothing changes while the cache service is not
    * bound.
    */
   private void refreshStatus(String uriString)
   {
      if (cacheService != null)
      {
         CacheStatus status = cacheService.getStatus(uriString);
         setStatusText(status);
      }
   }

   /**
    * Moves the seek bar to the saved position; a saved position of zero or less leaves the bar as
    * it is.
    */
   private void restoreProgress(String uriString)
   {
      if (cacheService != null)
      {
         int progress = cacheService.getProgress(uriString);
         if (progress > 0)
         {
            if (getSeekBar() != null)
            {
               seekBar.setProgress(progress);
               setCurrentTime(Formats.formatTime(progress));
            }
         }
      }
   }

   /**
    * Runs in this order: load the playlist and track, read the playback preference, bind both
    * services, register the receivers, then sync the seek bar.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // Get playlist from playlist manager
      if (playlist == null)
         playlist = Podcast_1591395846_eed3258cc5_PlaylistManager.getLoadedPlaylist();

      if (playlist != null)
      {
         // A restored track index wins; otherwise the TRACK_INDEX extra of the launching intent is
         // used, if it is present.
         if (trackIndex != -1)
            loadTrack(trackIndex);
         else
         {
            Intent intent = getIntent();
            if (intent != null)
            {
               int bundleTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (bundleTrackIndex != -1)
                  loadTrack(bundleTrackIndex);
            }
         }
      }

      // Cache user preferences
      playbackMode = PodcastPreferences.getPlaybackMode(this);

      // The audio service is only bound here, with the START action and player type 2; it is
      // started only when playback begins in startAudioService.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent serviceIntent = new Intent("com.valvoria.school.audio.action.START", null, getApplicationContext(), AudioService.class);
         serviceIntent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 2);
         // Bind to the AudioService
         bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is started and bound, with BIND_IMPORTANT raising its priority while
      // this screen is bound.
      if (!cacheBound && !cacheBinding)
      {
         cacheBinding = true;
         Intent serviceIntent = new Intent("com.valvoria.school.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(serviceIntent);
         // Bind to the AudioCacheService
         bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound && (cacheService != null))
      {
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeCacheFile("Podcast_1591395846_eed3258cc5_cache.dat");
      }

      // The player's state, text, position, track and error broadcasts are registered once per
      // start; onStop unregisters them and nulls the field so the next start registers again.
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
      // File downloader broadcasts drive the download progress bar and status text.
      if (fileDownloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.valvoria.school.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.valvoria.school.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.valvoria.school.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.valvoria.school.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null)
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }

      // Cache service broadcasts cover finished, deleted, cancelled and failed downloads, status
      // changes and cache file loads.
      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.valvoria.school.AudioCache.broadcast.DOWNLOADED"); // Audio completed
         filter.addAction("com.valvoria.school.AudioCache.broadcast.STATUS_CHANGE"); // Status update
         filter.addAction("com.valvoria.school.AudioCache.broadcast.ALREADY_IN_CACHE"); // Audio in cache already
         filter.addAction("com.valvoria.school.AudioCache.broadcast.DELETED");
         filter.addAction("com.valvoria.school.AudioCache.broadcast.CANCELLED"); // Failure
         filter.addAction("com.valvoria.school.AudioCache.broadcast.ERROR"); // Failure
         filter.addAction("com.valvoria.school.AudioCache.broadcast.LOADED");
         filter.addAction("com.valvoria.school.AudioCache.broadcast.DOWNLOADING");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null)
            broadcastManager.registerReceiver(cacheReceiver, filter);
      }

      // Resyncs the seek bar; services bound just now resync again when they connect.
      syncSeekBar();
   }

   /**
    * Tears down in reverse: the cache is saved while cacheService is still set, then both services
    * are unbound and the receivers unregistered.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      AudioCacheService.requestSave(this, cacheService);
      // A bind still pending is undone too, so the next start binds again.
      if (serviceBound || serviceBinding)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
         audioService = null;
      }
      // As with the audio service, a pending cache bind is undone so the next start binds again.
      if (cacheBound || cacheBinding)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBinding = false;
         cacheService = null;
      }
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (fileDownloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      if (cacheReceiver != null)
      {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // These cached views are dropped so they are looked up again after a restart; the time and
      // progress views are kept.
      statusView = null;
      seekBar = null;
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      // Read back under the same key in onCreate.
      savedInstanceState.putInt("Track", trackIndex);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Turns audio service broadcasts into screen updates for the shown track.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.valvoria.school.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.valvoria.school.extra.STATE");
            int playerType = intent.getIntExtra("com.valvoria.school.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.valvoria.school.extra.CURRENT_ITEM");
            // A state change is applied only when it comes from the podcast episode player and
            // carries an item. For example, with trackIndex 3 and the playlist's current index 3,
            // a Playing broadcast for that item shows pause and starts the seek updater; for any
            // other track or player the controls reset to idle.
            if ((playerType == 2) && (playlist != null) && (currentItem != null))
            {
               //Podcast playlists play one track at a time
               if ((playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()))
               {
                  onPlayerStateChanged(PlayerState.valueOf(state));
                  if (PlayerState.valueOf(state) == PlayerState.Playing)
                     updateGotoItem();
               }
               else
               {
                  resetSeekBar();
                  updateControls(false);
                  stopBlinking();
               }
            }
            else
            {
               resetSeekBar();
               updateControls(false);
               stopBlinking();
            }
         }
         else if ("com.valvoria.school.broadcast.POSITION_CHANGED".equals(action))
         {
            String filename = intent.getStringExtra("com.valvoria.school.extra.FILE");
            // Positions for other files are ignored; a matching one moves the bar and is saved to
            // the cache, so the episode resumes there next time.
            if (isCurrentFile(filename))
            {
               int progress = intent.getIntExtra("com.valvoria.school.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null)
               {
                  seekBar.setProgress(progress);
                  setCurrentTime(Formats.formatTime(progress));
               }
               if (cacheService != null)
                    cacheService.setProgress(filename, progress); // Keep player position for next startup
            }
         }
         else if ("com.valvoria.school.broadcast.TRACK_CHANGED".equals(action))
         {
            int track = intent.getIntExtra("com.valvoria.school.extra.TRACK_INDEX", -1);
            // Follows the service to its new track; the same index is not reloaded.
            if (track != trackIndex)
               loadTrack(track);
         }
         else if ("com.valvoria.school.broadcast.ERROR".equals(action))
         {
            // The error status is shown only while the audio service is bound.
            if (audioService != null)
            {
               setStatusText(CacheStatus.ERROR);
            }
         }
      }
   }

   /**
    * Turns file downloader broadcasts for the shown episode's URI into status text, a progress bar
    * and menu updates; broadcasts for other URIs are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.valvoria.school.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               final long progressBytes = intent.getLongExtra("com.valvoria.school.extra.PROGRESS_BYTES", 0);
               final long totalBytes = intent.getLongExtra("com.valvoria.school.extra.TOTAL_BYTES", 0);
               // With a known total, the status reads as "x of y" and the bar is sized to it; with
               // an unknown total (zero), only the downloaded bytes are shown and the bar is left
               // unchanged.
               if (totalBytes > 0)
               {
                  setStatusMessage(Formats.formatBytesProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                  setDownloadProgress(Formats.toProgressValue(progressBytes), Formats.toProgressValue(totalBytes));
               }
               else
               {
                  setStatusMessage(Formats.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
               }
               updateCacheMenuItems();
            }
         }
         else if ("com.valvoria.school.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               setStatusText(CacheStatus.CANCELLED);
               hideDownloadProgress();
               updateCacheMenuItems();
            }
         }
         else if ("com.valvoria.school.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               final String errorMessage = intent.getStringExtra("com.valvoria.school.extra.ERROR_MESSAGE");
               if ((errorMessage != null) && (errorMessage.length() > 0))
                  setStatusMessage(context.getString(R.string.error_message, errorMessage));
               else
                  setStatusText(CacheStatus.ERROR);

               hideDownloadProgress();
               updateCacheMenuItems();
            }
         }
      }
   }

   /**
    * Handles cache service broadcasts; apart from LOADED, each one is applied only when its URI is
    * the shown episode's.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.valvoria.school.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.valvoria.school.extra.FILENAME");
            // Either of the two cache files that this screen selects and merges can change the
            // download menu once loaded.
            boolean isMainCacheFile = ((filename != null) && (filename.equals("audio_cache.dat")));
            boolean isPlaylistCacheFile = ((filename != null) && (filename.equals("Podcast_1591395846_eed3258cc5_cache.dat")));
            if (isMainCacheFile || isPlaylistCacheFile)
            {
               updateCacheMenuItems();
            }
         }
         else if ("com.valvoria.school.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               updateCacheMenuItems();
            }
         }
         else if ("com.valvoria.school.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.valvoria.school.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               hideDownloadProgress();
               updateCacheMenuItems();

               // The DOWNLOADED text is set after the menu update, and updateCacheStatus then
               // stores the status, with the player position when the service is on this file.
               setStatusText(CacheStatus.DOWNLOADED); // Override actual progress with downloaded

               updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
            }
         }
         else if ("com.valvoria.school.AudioCache.broadcast.DELETED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               // "Deleted" shows for 4.5 seconds; after that the status returns to playing or
               // paused from the service, or otherwise to the file's cache status.
               setStatusMessage(context.getString(R.string.status_deleted));

               if (uiHandler != null)
               {
                  uiHandler.postDelayed(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        if (audioService != null)
                        {
                           if (audioService.isPlaying())
                           {
                              setStatusText(CacheStatus.PLAYING);
                           }
                           else if (audioService.isPaused())
                           {
                              setStatusText(CacheStatus.PAUSED);
                           }
                           else
                           {
                              if (cacheService != null)
                                 setStatusText(cacheService.getStatus(getCurrentFile()));
                           }
                        }
                        else
                        {
                           if (cacheService != null)
                              setStatusText(cacheService.getStatus(getCurrentFile()));
                        }
                        updateCacheMenuItems();
                     }
                  }, 4500);
               }
               Toast.makeText(Podcast_1591395846_eed3258cc5_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         }
         else if ("com.valvoria.school.AudioCache.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               setStatusText(CacheStatus.CANCELLED);
               updateCacheMenuItems();
            }
         }
         else if ("com.valvoria.school.AudioCache.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.valvoria.school.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFile())))
            {
               final String errorMessage = intent.getStringExtra("com.valvoria.school.extra.ERROR_MESSAGE");
               if ((errorMessage != null) && (errorMessage.length() > 0))
                  setStatusMessage(context.getString(R.string.error_message, errorMessage));
               else
                  setStatusText(CacheStatus.ERROR);

               updateCacheMenuItems();
            }
         }
         else if ("com.valvoria.school.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            String filename = intent.getStringExtra("com.valvoria.school.extra.FILE");
            if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFile())))
            {
               String status = intent.getStringExtra("com.valvoria.school.extra.STATUS");
               if (status != null)
               {
                  // The status extra is a CacheStatus constant name, turned back into the enum
                  // with valueOf.
                  CacheStatus cacheStatus = CacheStatus.valueOf(status);
                  setStatusText(cacheStatus);
                  updateCacheMenuItems();
               }
            }
         }
      }
   }

   /**
    * Lazily finds the current-time text; the blink timer toggles the same view.
    */
   private void setCurrentTime(String currentTime)
   {
      if (currentTimeView == null)
         currentTimeView = findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(currentTime);
   }


   private void setTotalTime(String totalTime)
   {
      if (totalTimeView == null)
         totalTimeView = findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(totalTime);
   }

   /**
    * Handle changes in the playback state.
    * 
    * @param playbackState
    *           The new state of the audio player.
    */
   private void onPlayerStateChanged(PlayerState playbackState)
   {
      // Playing shows pause, syncs the seek bar and stops the blink. Paused blinks the time.
      // Stopped resets the bar. Preparing may show buffering. Any other state only updates the
      // buttons.
      boolean isPlaying = (playbackState == PlayerState.Playing);
      updateControls(isPlaying);
      if (isPlaying)
      {
         syncSeekBar();
         stopBlinking();
         // A cache status wins over the PLAYING fallback, so a streaming file shows STREAMING
         // rather than PLAYING.
         setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
      }
      else if (playbackState == PlayerState.Paused)
      {
         startBlinking();
         setStatusText(CacheStatus.PAUSED);
      }
      else if (playbackState == PlayerState.Stopped)
      {
         resetSeekBar();
         stopBlinking();
         setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
      }
      else if (playbackState == PlayerState.Preparing)
      {
         stopBlinking();
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isRemote())
            {
               if ((cacheService == null) || !cacheService.isAvailable(item.uri))
                  setStatusMessage(getString(R.string.buffering));
            }
         }
      }
   }

   /**
    * The bar stays visible while progress is below max, so 50 of 100 shows it and 100 of 100 hides
    * it.
    */
   private void setDownloadProgress(int progress, int max)
   {
      if (downloadProgress == null)
         downloadProgress = findViewById(R.id.download_progress);
      if (downloadProgress != null)
      {
         downloadProgress.setMax(max);
         downloadProgress.setProgress(progress);
         downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
      }
   }

   private void hideDownloadProgress()
   {
      if (downloadProgress == null)
         downloadProgress = findViewById(R.id.download_progress);
      if (downloadProgress != null)
         downloadProgress.setVisibility(View.GONE);
   }

   /**
    * Shows the given track: sets trackIndex and fills the title, position, date, description,
    * status, duration and saved position, then refreshes the menu and playback state. An index
    * with no item changes nothing.
    */
   private void loadTrack(int track)
   {
      if (playlist == null)
         return;
      AudioItem item = playlist.getItem(track);
      if (item != null)
      {
         trackIndex = track;
         String title = item.title;
         String description = item.description;
         String date = "";
         // A parseable date shows relative to now with abbreviations, at a resolution of minutes;
         // an unparseable one shows the raw string, and an empty one hides the date.
         if ((item.year != null) && (item.year.length() > 0))
         {
            Date parsedDate = DateParser.parse(item.year);
            Date currentDate = new Date();
            if (parsedDate != null)
               date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
               date = item.year; // Use original date string as a fall-back option
         }

         {
            TextView titleText = findViewById(R.id.title_text);
            if (titleText != null)
               titleText.setText(title);
         }

         {
            TextView trackText = findViewById(R.id.track_text);
            if ((trackIndex != -1) && (playlist != null))
            {
               // Positions are shown one-based: index 0 in a playlist of 5 reads as 1 of 5.
               String trackDescription = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (trackText != null)
               {
                  trackText.setText(trackDescription);
                  trackText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackText != null)
                  trackText.setVisibility(View.GONE);
            }
         }

         {
            TextView dateText = findViewById(R.id.date_text);
            if ((date != null) && (date.length() > 0))
            {
               if (dateText != null)
               {
                  dateText.setText(date);
                  dateText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (dateText != null)
                  dateText.setVisibility(View.GONE);
            }
         }
         {
            TextView descriptionText = findViewById(R.id.description_text);
            if (descriptionText != null)
               descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
         }
         {
            TextView artistHeadingText = findViewById(R.id.artist_heading);
            View artistLayout = findViewById(R.id.artist_line);
            TextView artistText = findViewById(R.id.artist_text);
            if ("".length() > 0)
            {
               if (artistHeadingText != null)
                  artistHeadingText.setVisibility(View.VISIBLE);
               if (artistLayout != null)
                  artistLayout.setVisibility(View.VISIBLE);
               if (artistText != null)
               {
                  artistText.setText("");
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeadingText != null)
                  artistHeadingText.setVisibility(View.GONE);
               if (artistLayout != null)
                  artistLayout.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }
         }

         refreshStatus(item.uri);
         CacheStatus cacheStatus = getCacheStatus(item.uri);
         // The progress bar is hidden unless the file is downloading at the moment; without a
         // cache service the status is NONE, so it is hidden.
         if (cacheStatus != CacheStatus.DOWNLOADING)
            hideDownloadProgress(); // Hide download progress

         // The total time uses item.duration, and the seek bar range is item.duration × 1000, so
         // 90 gives a range of 90000. A duration of zero or less leaves both unchanged.
         if (item.duration > 0)
         {
            setTotalTime(Formats.formatDuration(item.duration));
            if (getSeekBar() != null)
            {
               int duration = item.duration * 1000;
               seekBar.setMax(duration);
            }
         }
         // After the new max, which would otherwise cap the saved position at the last track's.
         restoreProgress(item.uri);
         updateGotoItem();
         updateCacheMenuItems();

         // The buttons and status then follow whatever state the service is in.
         refreshPlaybackState();
         getActivityTitleForAnalytics();
         new StringBuilder("Podcast (").append(ActivityUtils.getActivityName(this, classIndex)).append(")");
      }
   }

   /**
    * Shows the go-to-current-track item while the service plays this playlist on a track other
    * than the one on screen, and invalidates the menu only when the visibility actually changes.
    */
   private void updateGotoItem()
   {
      if (gotoCurrentTrackItem != null)
      {
         boolean shouldBeVisible = false;
         boolean isVisible = gotoCurrentTrackItem.isVisible();
         if ((audioService != null) && (trackIndex != -1))
         {
            if (isPlaylistPlaying() && !isCurrentTrack())
               shouldBeVisible = true;
         }
         if (isVisible != shouldBeVisible)
         {
            gotoCurrentTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Sets visibility each time the menu is prepared. The go-to item needs the service on this
    * playlist with a current track other than the shown one; the download items need the cache
    * service, a playlist and the canDownload flag.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (gotoCurrentTrackItem != null)
      {
         if (playlist != null)
         {
            if (audioService != null)
            {
               boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
               int currentIndex = playlist.getCurrentIndex();
               gotoCurrentTrackItem.setVisible(isPlaylistPlaying && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else
               gotoCurrentTrackItem.setVisible(false);
         }
         else
            gotoCurrentTrackItem.setVisible(false);
      }
      if (canDownload && (cacheService != null) && (playlist != null))
      {
         String filename = getCurrentFile();
         AudioItem item = playlist.getItem(trackIndex);
         // Download and cancel apply only to a remote file not yet cached; delete applies only to
         // a remote file that is cached.
         boolean isDownloadable = ((item != null) && item.isRemote() && !cacheService.isAvailable(filename));
         if (downloadItem != null)
            downloadItem.setVisible(isDownloadable && canStartDownload(filename));
         if (cancelDownloadItem != null)
            cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
         if (deleteItem != null)
            deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isAvailable(getCurrentFile()));
      }
      else
      {  // No playlist item
         if (downloadItem != null)
            downloadItem.setVisible(false);
         if (cancelDownloadItem != null)
            cancelDownloadItem.setVisible(false);
         if (deleteItem != null)
            deleteItem.setVisible(false);
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the options menu. Cases that return at once act in place; preferences and share break
    * out of the switch to start the activity they built.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      Intent intent;

      switch (item.getItemId())
      {
      case R.id.goto_current_track:
         {
            // The go-to item jumps to the playlist's current track; with no current track or no
            // playlist, a toast explains why.
            int currentIndex = -1;
            int errorResId = 0;
            if (playlist != null)
            {
               currentIndex = playlist.getCurrentIndex();
               if (currentIndex != -1)
               {
                  loadTrack(currentIndex);
                  return true;
               }
               else
                  errorResId = R.string.no_current_track;
            }
            else
               errorResId = R.string.error_no_playlist;
            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            return true;
         }

      // Same rewind as the context menu: service and saved position to zero, seek bar reset only
      // when the shown track is the live one.
      case R.id.rewind:
         if (isPlaylistPlaying())
         {
            audioService.seekTo(0);
            if (cacheService != null)
            {
               if (playlist != null)
               {
                  AudioItem playlistItem = playlist.getCurrentItem();
                  if (playlistItem != null)
                     cacheService.setProgress(playlistItem.uri, 0);
               }
            }
            if (getSeekBar() != null)
            {
               if (isCurrentTrackPlaying())
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
         }
         return true;

      case R.id.delete:
         if (cacheService != null)
         {
            cacheService.deleteCachedFile(getCurrentFile());
         }
         else
         {
            Intent serviceIntent = new Intent("com.valvoria.school.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.valvoria.school.extra.FROM_URI", getCurrentFile());
            startService(serviceIntent);
         }
         return true;

      case R.id.download:
         if (cacheService != null)
         {
            cacheService.downloadFile(getCurrentFile(), false);
         }
         else
         {
            Intent serviceIntent = new Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.valvoria.school.extra.FROM_URI", getCurrentFile());
            serviceIntent.putExtra("com.valvoria.school.extra.AUTOPLAY", false);
            startService(serviceIntent);
         }
         return true;

      case R.id.cancel_download:
         if (cacheService != null)
            cacheService.cancelDownload(getCurrentFile());
         return true;

      case R.id.preferences:
         intent = new Intent(this, PodcastPreferences.class);
         break;

      // Builds the share text as title, optional details in parentheses, then the URI. For
      // example, artist A, album B and a parseable date give "Title (A, B, date) uri"; artist only
      // gives "Title (A) uri".
      case R.id.share:
         {
            String text = "";
            String title = getTitle().toString();
            if (playlist != null)
            {
               AudioItem playlistItem = playlist.getItem(trackIndex);
               if (playlistItem != null)
               {
                  String itemTitle = playlistItem.title;
                  String artist = playlistItem.artist;
                  String album = playlistItem.album;
                  String date = playlistItem.year;
                  boolean hasArtistName = ((artist != null) && (artist.length() > 0)),
                  hasAlbumName = ((album != null) && (album.length() > 0)),
                  hasDate = ((date != null) && (date.length() > 0));
                  if (hasArtistName || hasAlbumName || hasDate)
                  {
                     itemTitle += " (";
                     if (hasArtistName)
                     {
                        itemTitle += artist;
                        if (hasAlbumName)
                           itemTitle += ", " + album;
                        if (hasDate)
                        {
                           Date parsedDate = DateParser.parse(date);
                           if (parsedDate != null)
                              itemTitle += ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(),
                                 android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                        }
                     }
                     else if (hasAlbumName)
                     {
                        itemTitle += album;
                        if (hasDate)
                        {
                           Date parsedDate = DateParser.parse(date);
                           if (parsedDate != null)
                              itemTitle += ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(),
                                 android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                        }
                     }
                     else if (hasDate)
                     {
                        Date parsedDate = DateParser.parse(date);
                        if (parsedDate != null)
                           itemTitle += android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                                                     android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                     }
                     itemTitle += ")";
                  }
                  itemTitle += " ";
                  itemTitle += playlistItem.uri;
                  text = itemTitle;
               }
               title = text;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The text is placed into the listening_to string and sent as plain text through
            // ACTION_SEND.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            sendIntent.setType("text/plain");
            intent = sendIntent;
         }
         break;

      case R.id.stop:
         if (isPlaylistPlaying())
         {
            Intent serviceIntent = new Intent("com.valvoria.school.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
         }
         return true;

      default:
         return super.onOptionsItemSelected(item);
      }
      startActivity(intent);
      return true;
   }

   /**
    * Brings the download, cancel and delete items in line with cache state. Each item is compared
    * before it is set, and the menu is invalidated only if at least one changed; with no cache
    * service or playlist, visible items are hidden.
    */
   private void updateCacheMenuItems()
   {
      boolean needsRefresh = false;
      if ((cacheService != null) && (playlist != null))
      {
         String filename = getCurrentFile();

         AudioItem item = playlist.getItem(trackIndex);
         boolean isDownloadable = ((item != null) && item.isRemote() && !cacheService.isAvailable(filename));
         if (downloadItem != null)
         {
            boolean shouldBeVisible = isDownloadable && canStartDownload(filename);
            boolean isVisible = downloadItem.isVisible();
            if (shouldBeVisible != isVisible)
            {
               downloadItem.setVisible(shouldBeVisible);
               needsRefresh = true;
            }
         }
         if (cancelDownloadItem != null)
         {
            // In this update, cancel follows isDownloading, so it needs an active download and a
            // queued file does not count.
            boolean shouldBeVisible = isDownloadable && isDownloading(filename);
            boolean isVisible = cancelDownloadItem.isVisible();
            if (shouldBeVisible != isVisible)
            {
               cancelDownloadItem.setVisible(shouldBeVisible);
               needsRefresh = true;
            }
         }
         if (deleteItem != null)
         {
            boolean shouldBeVisible = (item != null) && item.isRemote() && cacheService.isAvailable(getCurrentFile());
            boolean isVisible = deleteItem.isVisible();
            if (shouldBeVisible != isVisible)
            {
               deleteItem.setVisible(shouldBeVisible);
               needsRefresh = true;
            }
         }
      }
      else
      {
         if ((downloadItem != null) && downloadItem.isVisible())
         {
            downloadItem.setVisible(false);
            needsRefresh = true;
         }
         if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
         {
            cancelDownloadItem.setVisible(false);
            needsRefresh = true;
         }
         if ((deleteItem != null) && deleteItem.isVisible())
         {
            deleteItem.setVisible(false);
            needsRefresh = true;
         }
      }
      if (needsRefresh)
         supportInvalidateOptionsMenu();
   }

   /**
    * Reports NONE while the cache service is not bound.
    */
   private CacheStatus getCacheStatus(String uriString)
   {
      if (cacheService != null)
      {
         return cacheService.getStatus(uriString);
      }
      return CacheStatus.NONE;
   }

   /**
    * Pauses only when the service is on this playlist and track. The cache status is set to PAUSED
    * before the PAUSE intent goes to the service.
    */
   private void pausePlayback()
   {
      if ((audioService != null) && (playlist != null))
      {
         boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
         boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);
         if (isPlaylistPlaying && isCurrentTrack)
         {
            if (cacheService != null)
               cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            Intent serviceIntent = new Intent("com.valvoria.school.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
         }
      }
   }

   /**
    * STOPPED and READY clear the status text; any other status shows its label.
    */
   private void setStatusText(CacheStatus status)
   {
      if (statusView == null)
         statusView = findViewById(R.id.status_text);
      if (statusView != null)
      {
         if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
            statusView.setText("");
         else
            statusView.setText(status.getLabel(this));
      }
   }

   /**
    * Shows free text such as buffering, download progress or an error in the same view as the
    * status labels.
    */
   private void setStatusMessage(String message)
   {
      if (statusView == null)
         statusView = findViewById(R.id.status_text);
      if (statusView != null)
      {
         statusView.setText(message);
      }
   }
}
