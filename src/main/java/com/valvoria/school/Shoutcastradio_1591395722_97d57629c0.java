/*
 * Shows a radio playlist in a RecyclerView and acts as the front end of a bound AudioService: it
 * hands the service its playlist, sends play, pause, stop, previous and next as service intents,
 * and redraws the control bar from the service's local broadcasts. The playlist is either built at
 * once from resource arrays or requested from the playlist manager service, whose LOADED and
 * EXPANDED broadcasts replace it, reconcile it with the service's playlist and may start
 * auto-play. onStart binds the service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them. onServiceConnected and updateAdapter both consult
 * freshStart and autoPlayTrack, so a track starts in whichever of the two runs second. A
 * long-press menu encodes the action as the menu group and the track index as the item id, and
 * drives the track info dialogs, sharing, cache downloads and the two-step permission flow for
 * setting ringtone, notification and alarm sounds.
 */
package com.valvoria.school;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the track-tap and long-press
 * listener for both adapter types; updateAdapter passes this same instance three times to
 * TrackAdapter. State shared between lifecycle callbacks, service callbacks, receivers and dialogs
 * lives in the fields below.
 */
public class Shoutcastradio_1591395722_97d57629c0 extends AndromoActivity
    implements android.view.View.OnClickListener,
                      PlaylistAdapter.OnTrackSelectedListener,
                      PlaylistAdapter.OnTrackContextMenuListener,
                      TrackAdapter.OnTrackSelectedListener,
                      TrackAdapter.OnTrackContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // int to hold ID
    int classIndex = -1;

    // Requests for lifecycle
    private static final int REQUEST_ALARM_SOUND        = 3;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_RINGTONE           = 1;
    /**
     * Used only as the startActivityForResult code for the system write-settings page. It lies
     * outside 1 to 3, so onActivityResult cannot confuse it with the sound requests, whose codes
     * double as context-menu group ids and runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS     = 50;

    // Pending actions on permission
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound to set for which track while the
     * write-settings page or a permission prompt is open. -1 in either field means nothing is
     * pending, and each path that finishes or abandons the request puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    // Audio objects
    private PlaybackMode playerMode = PlaybackMode.STREAM; // gets set in onStart

    // Broadcast receivers
    private Shoutcastradio_1591395722_97d57629c0.AudioServiceReceiver audioReceiver;
    /**
     * The three receivers are null whenever they are not registered: onStart creates and registers
     * each one only when it is null, and onStop unregisters it and sets it back to null, so a
     * register never runs twice without an unregister in between.
     */
    private Shoutcastradio_1591395722_97d57629c0.PlaylistManagerReceiver playlistReceiver;
    private Shoutcastradio_1591395722_97d57629c0.SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Color/theme-related
    private Toast toast = null;
    private int controlColor = 0xDFFFFFFF;
    private int controlActiveColor = 0xDFFFFFFF;
    /**
     * controlColor tints the play, pause and stop icons and the title and time text.
     * applyThemeColor replaces the initial value from the toolbar theme or from the swatch's title
     * color; toolbarColor holds the last swatch color painted behind the controls.
     */
    private int toolbarColor;

    // Handling UI
    private String statusText;

    // Service bindings
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, so a second onStart before
     * onServiceConnected arrives does not bind again; serviceBound becomes true only in
     * onServiceConnected. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService cacheService;

    /**
     * cacheService and cacheBound are filled by cacheConnection. Every use of cacheService checks
     * it for null, and the download and delete actions fall back to starting AudioCacheService
     * with an intent when it is not bound.
     */
    private boolean cacheBound;

    // Used to make sure user sees ringtone management button
    private boolean ringtoneEnabled = false;

    // Used to make sure user sees notification sound management button
    private boolean notificationEnabled = false;

    // Used to make sure user sees alarm sound management button
    private boolean alarmEnabled = false;

    // Used to make sure user see share button
    private boolean shareEnabled = true;

    // Used to make sure user see share action button
    private boolean shareActionEnabled = true;

    // Clock blinker
    private boolean timeVisible = false;
    /**
     * Each tick applies the stored visibility and then flips it, so the time text alternates
     * between hidden and shown while paused. Starting from timeVisible false, the first tick hides
     * the text and the second shows it again; stopTimeBlink ends the cycle and forces the text
     * visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Shoutcastradio_1591395722_97d57629c0.this.timeCurrent != null) {
                Shoutcastradio_1591395722_97d57629c0.this.timeCurrent.setVisibility(Shoutcastradio_1591395722_97d57629c0.this.timeVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                Shoutcastradio_1591395722_97d57629c0.this.timeVisible = !Shoutcastradio_1591395722_97d57629c0.this.timeVisible;
            }
        }
    });

    // Handler for timer and tasks
    private final android.os.Handler handler = new android.os.Handler();

    // Cache setup
    private Shoutcastradio_1591395722_97d57629c0.CacheStatusTask cacheTask;
    private AudioCacheControl cacheRef;

    // Track info
    private android.view.View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays: applyTrackInfo fills them, onPrepareDialog
     * copies them into the dialog's views, and onSaveInstanceState and onCreate carry them across
     * recreation. trackInfoScrollY is the dialog's scroll offset, reset to 0 each time
     * showTrackInfo shows a track.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the track whose info is being fetched and trackInfoTask is the fetch. Both
     * are set while progress dialog 3 is up and are cleared by showTrackInfo, by cancelling the
     * dialog or in onDestroy; a non-null pendingItem is saved across recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats any non-null uri different from this value as new, which decides whether a
     * live stream's status is fetched again. It is saved and restored with the instance state.
     */
    volatile String lastHtml;

    /**
     * True when the playlist is obtained through the playlist manager service rather than built
     * directly from the resource arrays; onStop then saves the playlist and onRestart reloads ads.
     */
    private boolean playlistExpandable;
    private boolean freshStart;   // If true, play the first track once the service and playlist are ready
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // List-related
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu
     * drops that item.
     */
    private android.view.MenuItem refreshItem;
    /**
     * progressWhenReady records that the refresh spinner was asked for before the options menu
     * existed, so onCreateOptionsMenu can show it later; refreshAction decides whether the menu
     * keeps the refresh item at all. Both are saved in the instance state.
     */
    private boolean progressWhenReady;
    private boolean refreshAction;
    /**
     * True while dialog 2 is on screen: showTrackInfo sets it just before showing, and the
     * dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen lists. It can be replaced by the service's own instance when both
     * are the same playlist, or by the manager's loaded playlist, and the adapter is pointed at
     * each new instance.
     */
    private Playlist playlist;
    private android.widget.SeekBar seekBar;
    /**
     * seekBar and timeCurrent are looked up lazily by resetProgress and setTimeText; onStop sets
     * seekBar back to null so it is looked up again after a restart.
     */
    private android.widget.TextView timeCurrent;

    // UI elements
    private android.widget.TextView trackTitleView;

    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private android.widget.ImageButton stopButton;

    // Rotation tracking
    private int lastRotation = -1;

    // Track to start playing when the activity was opened with one
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService. On connect it refreshes the control bar, resumes blinking
     * for a paused track of this playlist, reconciles the two playlists and then starts at most
     * one track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; the null checks that
            // follow allow for get() returning null.
            Shoutcastradio_1591395722_97d57629c0.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Shoutcastradio_1591395722_97d57629c0.this.serviceBound = true;
            usesTimeText();
            Shoutcastradio_1591395722_97d57629c0.this.updateNowPlaying();
            if (Shoutcastradio_1591395722_97d57629c0.this.audioService != null && Shoutcastradio_1591395722_97d57629c0.this.isCurrentPlaylistPlaying()
                    && Shoutcastradio_1591395722_97d57629c0.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Shoutcastradio_1591395722_97d57629c0.this.startTimeBlink();
            }
            // When the service already holds a non-empty playlist that isSameAs ours, its instance
            // is adopted so its current index and state are the ones shown; when it holds none or
            // an empty one, ours is handed over. A different non-empty playlist is left in place,
            // so playback started elsewhere keeps running.
            if (Shoutcastradio_1591395722_97d57629c0.this.playlist != null
                    && Shoutcastradio_1591395722_97d57629c0.this.audioService != null) {
                Playlist servicePlaylist = Shoutcastradio_1591395722_97d57629c0.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Shoutcastradio_1591395722_97d57629c0.this.playlist.isSameAs(servicePlaylist)) {
                        Shoutcastradio_1591395722_97d57629c0.this.playlist = servicePlaylist;
                        Shoutcastradio_1591395722_97d57629c0.this.audioService.playerType = 3;
                        Shoutcastradio_1591395722_97d57629c0.this.audioService.prepareForPlayback(usesAudioCache());
                        usesAudioCache();
                        // The adapter still holds the old instance and is told about the adopted
                        // one; recyclerView exists because onCreate runs before onStart binds.
                        TrackAdapter adapter = (TrackAdapter) Shoutcastradio_1591395722_97d57629c0.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Shoutcastradio_1591395722_97d57629c0.this.audioService.setPlaylist(Shoutcastradio_1591395722_97d57629c0.this.playlist);
                    Shoutcastradio_1591395722_97d57629c0.this.audioService.playerType = 3;
                    Shoutcastradio_1591395722_97d57629c0.this.audioService.prepareForPlayback(usesAudioCache());
                }
                usesAudioCache();
                // An AutoPlayTrack index from the launching intent wins over freshStart, and the
                // return keeps the fresh-start branch from also starting track 0. Both flags are
                // cleared, so a later updateAdapter does not start playback a second time.
                if (Shoutcastradio_1591395722_97d57629c0.this.autoPlayTrack >= 0) {
                    Shoutcastradio_1591395722_97d57629c0.this.playTrackAt(Shoutcastradio_1591395722_97d57629c0.this.autoPlayTrack);
                    Shoutcastradio_1591395722_97d57629c0.this.autoPlayTrack = -1;
                    Shoutcastradio_1591395722_97d57629c0.this.freshStart = false;
                    return;
                }
                if (Shoutcastradio_1591395722_97d57629c0.this.freshStart) {
                    Shoutcastradio_1591395722_97d57629c0.this.playTrackAt(0);
                    Shoutcastradio_1591395722_97d57629c0.this.freshStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Shoutcastradio_1591395722_97d57629c0.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Shoutcastradio_1591395722_97d57629c0.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Shoutcastradio_1591395722_97d57629c0.this.cacheBound = true;
            // Selects the shared cache index file and then merges this screen's own cache file
            // into it.
            Shoutcastradio_1591395722_97d57629c0.this.cacheService.selectFile("audio_cache.dat");
            Shoutcastradio_1591395722_97d57629c0.this.cacheService.mergeCacheFile("Shoutcastradio_1591395722_97d57629c0_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Shoutcastradio_1591395722_97d57629c0.this.cacheBound = false;
            Shoutcastradio_1591395722_97d57629c0.this.cacheRef = null;
            usesAudioCache();
        }
    };

    // Updates the position display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports playing, so the
            // loop ends by itself on pause or stop and updateNowPlaying starts it again. A
            // position of -1 means none is available and is shown as 0:00. With a seek bar the
            // loop is posted on it, otherwise on timeCurrent.
            if (Shoutcastradio_1591395722_97d57629c0.this.audioService != null) {
                if (Shoutcastradio_1591395722_97d57629c0.this.seekBar != null) {
                    int position = Shoutcastradio_1591395722_97d57629c0.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Shoutcastradio_1591395722_97d57629c0.this.seekBar.setProgress(position);
                        Shoutcastradio_1591395722_97d57629c0.this.setTimeText(formatPosition(position));
                    } else {
                        Shoutcastradio_1591395722_97d57629c0.this.seekBar.setProgress(position);
                        Shoutcastradio_1591395722_97d57629c0.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1591395722_97d57629c0.this.audioService.isPlaying()) {
                        Shoutcastradio_1591395722_97d57629c0.this.seekBar.postDelayed(Shoutcastradio_1591395722_97d57629c0.this.progressUpdater, 1000L);
                    }
                    return;
                }
                usesTimeText();
                int position = Shoutcastradio_1591395722_97d57629c0.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Shoutcastradio_1591395722_97d57629c0.this.setTimeText(formatPosition(position));
                } else {
                    Shoutcastradio_1591395722_97d57629c0.this.setTimeText("0:00");
                }
                if (Shoutcastradio_1591395722_97d57629c0.this.audioService.isPlaying()) {
                    Shoutcastradio_1591395722_97d57629c0.this.timeCurrent.postDelayed(Shoutcastradio_1591395722_97d57629c0.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Despite the name this tests identity, not playback: true when a service reference exists and
     * its playlist isSameAs this screen's, whether that playlist is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the share text. With a title, artist, album and year go in parentheses in that order,
     * comma-separated: title Song, artist A and year 1999 give Song (A, 1999); album B alone gives
     * Song (B); none of them leaves Song. Web-url items add a space and the uri. Without a title
     * the uri alone is used, and the result is always wrapped by the listening_to format string,
     * even when empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistValid = (null != artist && artist.length() > 0) ? true : false;
                boolean albumValid = (null != album && album.length() > 0) ? true : false;
                boolean yearValid = (null != year && year.length() > 0) ? true : false;
                if (artistValid || albumValid || yearValid) {
                    String line1 = title + " (";
                    if (artistValid) {
                        line1 += artist;
                        if (albumValid) {
                            line1 += ", " + album;
                        }
                        if (yearValid) {
                            line1 += ", " + year;
                        }
                    } else if (!albumValid) {
                        if (yearValid) {
                            line1 += year;
                        }
                    } else {
                        line1 += album;
                        if (yearValid) {
                            line1 += ", " + year;
                        }
                    }
                    title = line1 + ")";
                }
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Writing system settings needs a runtime grant from API 23 (M) on; earlier versions have no
     * such runtime check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * "phone" is the telephony service name. With no
     * TelephonyManager the device is assumed to have a phone.
     */
    private boolean hasCellularPhone() {
        boolean hasCellular = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService("phone");
        if (telMgr != null) {
            hasCellular = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }

    /**
     * True for a non-null string that differs from lastHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Accepts only the RingtoneManager types for ringtone, notification and alarm; anything else
     * throws. The parameter is reused to hold the string resource id.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneType);
    }

    private static String formatPosition(int position) {
        return Formats.formatTime(position);
    }

    /**
     * These static switches fix this screen's configuration: no seek bar, time text shown,
     * now-playing text shown, no audio cache, and repeat OFF, which the playlist receiver applies
     * to every playlist it adopts. prepareForPlayback receives usesAudioCache's false.
     */
    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean usesTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Forcing VISIBLE keeps the time from staying hidden when blinking stops during an off phase.
     * While timeCurrent has not been found yet, the blinker is not stopped.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.timeCurrent != null) {
            this.timeBlinker.stop();
            this.timeCurrent.setVisibility(android.view.View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar if the layout has one and shows 0:00; the Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The index work runs only when the service's playlist differs from this screen's yet
        // isSameAs the new one; a service playlist unrelated to the new one makes the method
        // return without handing anything over. When the service's playlist equals ours, only the
        // player state is copied before the handover.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item there is the
                    // service's current item; otherwise that item is searched in the new playlist,
                    // first as an item and then by uri. For example, if index 2 no longer points
                    // at the playing track and that track sits at 5 in the new list, indexOf
                    // returns 5 and it becomes the current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects, such as -1 when the track was not found,
                    // is not applied, so the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a playlist, before the new one replaces it in
                // the service.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1591395722_97d57629c0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Always yields radio_event: the two pieces are joined and lower-cased.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Radio");
        sb.append("_event");
        return sb.toString().toLowerCase();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play hands this screen's playlist to the service and sends PLAY;
     * pause and stop go straight to the service; previous and next go through the service only
     * when it holds this playlist, otherwise they move the local current index and redraw the
     * list; the two indicators toggle shuffle and cycle repeat. Nothing happens for a null view,
     * an unknown id, or service actions without a service reference.
     */
    @Override
    public void onClick(android.view.View v) {
        if (v != null) {
            int id = v.getId();
            if (id != R.id.play) {
                if (id != R.id.pause) {
                    if (id != R.id.stop) {
                        if (id != R.id.prev) {
                            if (id != R.id.next) {
                                if (id == R.id.indicator_shuffle) {
                                    // Flips shuffle: from SEQUENTIAL to SHUFFLE, and from anything
                                    // else back to SEQUENTIAL, with a toast naming the new state.
                                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                    if (getShuffleMode() == shuffleMode) {
                                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                        savePlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                        savePlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else if (id == R.id.indicator_repeat) {
                                    // Repeat is read from this screen's playlist first, then from
                                    // the service's, else OFF, and advanced one step: OFF to
                                    // ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                                    // OFF, each with its own toast.
                                    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
                                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode
                                            : servicePlaylist != null ? servicePlaylist.repeatMode : Playlist.RepeatMode.OFF;
                                    switch (repeatMode) {
                                        case OFF:
                                            saveRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;
                                        case ONE_TRACK:
                                            saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;
                                        case ALL_TRACKS:
                                            saveRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (isCurrentPlaylistPlaying()) {
                                // Commands use the action strings the service reports and its
                                // runtime class, so startService delivers them to the same service
                                // class that is bound.
                                android.content.Intent intent = new android.content.Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                                startService(intent);
                            } else if (playlist != null) {
                                // Only the local cursor moves here; nothing plays until play is
                                // pressed, which then starts at this index.
                                playlist.next(Playlist.AdvanceMode.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (isCurrentPlaylistPlaying()) {
                            android.content.Intent intent = new android.content.Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        } else if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (this.audioService != null) {
                        android.content.Intent intent = new android.content.Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                } else if (this.audioService != null) {
                    android.content.Intent intent = new android.content.Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (this.audioService != null) {
                // The playlist is handed over before PLAY so the track index refers to this
                // screen's list. TRACK_INDEX is the current index, or 0 without a playlist, and
                // PLAYER_TYPE carries the same 3 assigned to playerType.
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 3;
                android.content.Intent intent = new android.content.Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.valvoria.school.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Each entry's item id is the track index and its group id the action: 6 track info, 1 to 3
     * ringtone, notification and alarm sound, 4 share, 11 download and play, 12 download, 13
     * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart and 19 delete the cached
     * copy. Handled groups return true; id -1 and other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(index);
                if (infoItem != null) {
                    this.pendingItem = infoItem;
                    // Only remembers the item and shows the progress dialog; onPrepareDialog for
                    // id 3 starts the actual fetch.
                    showDialog(3);
                }
            }
            return true;
        }
        android.content.Intent intent;
        switch (groupId) {
            case 1:
                // The group number doubles as the request code for the next steps. Without the
                // write-settings grant, requestWriteSettings asks first and onActivityResult
                // resumes the request; with it, setSoundWithPermission moves on to the storage
                // permission.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    android.content.Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = buildListeningText(shareItem);
                            // buildListeningText always goes through the listening_to string, so
                            // this fallback to the activity name applies only when that formatting
                            // comes out empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityUtils.getActivityName(this, this.classIndex));
                            }
                            shareIntent = new android.content.Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Non-cacheable items and live streams are skipped without a message. The
            // PendingIntent handed to the cache service carries PLAY for this index with the
            // playlist id, the manager's action prefix and a second PendingIntent that loads the
            // saved playlist file. PendingIntents whose intents differ only in extras are matched
            // by request code, so each gets a fresh code from RequestCodes.next() to keep its own
            // extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        android.content.Intent playIntent = new android.content.Intent("com.valvoria.school.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valvoria.school.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valvoria.school.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.valvoria.school.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1591395722_97d57629c0_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvoria.school.extra.TITLE", title);
                        }
                        android.content.Intent loadIntent = Shoutcastradio_1591395722_97d57629c0_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1591395722_97d57629c0_playlist.json");
                        playIntent.putExtra("com.valvoria.school.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (this.cacheService != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with the uri,
                                // autoplay flag and autoplay PendingIntent.
                                this.cacheService.startDownload(downloadItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new android.content.Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvoria.school.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.valvoria.school.extra.AUTOPLAY", true);
                                intent.putExtra("com.valvoria.school.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download follows the same rules without autoplay: non-cacheable items and
            // live streams are skipped, and an unbound cache service gets a DOWNLOAD intent
            // instead.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(downloadItem.uri, false);
                        } else {
                            intent = new android.content.Intent("com.valvoria.school.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvoria.school.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.valvoria.school.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null) {
                        this.cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service holds this playlist and the index is its
            // current track; choosing them on any other row does nothing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.prepareForPlayback(false);
                    intent = new android.content.Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.prepareForPlayback(false);
                    intent = new android.content.Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart rewinds the current track to 0 and clears its saved cache progress; for any
            // other track only the saved progress is cleared, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.prepareForPlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem cachedItem = this.playlist.getItem(index);
                    if (cachedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(cachedItem.uri);
                        } else {
                            intent = new android.content.Intent("com.valvoria.school.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvoria.school.extra.FROM_URI", cachedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls are inflated before the buttons are looked up, the recycler and
     * its layout manager exist before any playlist reaches updateAdapter, and saved flags are
     * restored before the playlist decision that reads showingTrackInfo and playlistExpandable.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1591395722_97d57629c0_activity_title);
        // The stub is replaced by the radio_controls layout before the play, pause and stop
        // buttons are looked up.
        android.view.ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // View.NO_ID lets the inflated controls keep the id declared in
            // radio_controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since later code uses recyclerView without null
        // checks. Fixed size tells RecyclerView that adapter changes never resize the list view
        // itself.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.classIndex == -1) {
            this.classIndex = ActivityUtils.getClassIndex(this);
        }
        boolean showTrackInfoLater = false;
        // A restored pendingItem means a track-info fetch was in flight when the activity went
        // away; it forces a zero max age for the playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showTrackInfoLater = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved now-playing text is put back at once so the bar is not blank until the
            // service reports again.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        android.content.Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is a track index to start once both the playlist and the service are
            // ready, or -1 for none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a brand-new launch counts: recreation after rotation brings a saved state and a
        // notification tap brings fromNotification, and neither starts track 0.
        this.freshStart = savedInstanceState == null && !fromNotification;
        // Without a stored playlist, the expandable case asks the manager service to LOAD the JSON
        // file and waits for its broadcast, while the plain case builds the playlist from the four
        // resource arrays right away and shows it.
        if (!Shoutcastradio_1591395722_97d57629c0_PlaylistManager.hasPlaylist(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1591395722_97d57629c0_track_types, R.array.Shoutcastradio_1591395722_97d57629c0_track_files);
            if (this.playlistExpandable) {
                this.refreshAction = true;
                // MAX_AGE is a day normally, and 0 while track info is showing
                // or pending.
                long maxAge = 0;
                if (!(this.showingTrackInfo || showTrackInfoLater)) {
                    maxAge = android.text.format.DateUtils.DAY_IN_MILLIS;
                }
                android.content.Intent loadIntent = new android.content.Intent("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1591395722_97d57629c0_PlaylistManager.class);
                loadIntent.putExtra("com.valvoria.school.PlaylistManager.extra.FILENAME", "Shoutcastradio_1591395722_97d57629c0_playlist.json");
                loadIntent.putExtra("com.valvoria.school.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Shoutcastradio_1591395722_97d57629c0/radio_playlist_0";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1591395722_97d57629c0_track_files, R.array.Shoutcastradio_1591395722_97d57629c0_track_titles, R.array.Shoutcastradio_1591395722_97d57629c0_track_descriptions, R.array.Shoutcastradio_1591395722_97d57629c0_track_types);
                // The resource playlist advances automatically, keeps the current shuffle mode,
                // starts with repeat OFF and records this activity's class name as its owner.
                resourceBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // With a stored playlist, a fresh launch recomputes the expandable and refresh flags
            // from the arrays, while recreation keeps the restored values. A running expansion
            // asks for the refresh spinner, which is deferred through progressWhenReady because
            // the menu is not built yet.
            if (savedInstanceState == null) {
                this.refreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1591395722_97d57629c0_track_types, R.array.Shoutcastradio_1591395722_97d57629c0_track_files);
            }
            if (Shoutcastradio_1591395722_97d57629c0_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd();
        // "window" is the window service name; the current rotation goes into lastRotation.
        android.view.Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the control color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd();
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * to fill; its OK button and cancelling both clear showingTrackInfo so it is not saved as
     * showing. Dialog 3 is an indeterminate progress dialog; cancelling it while a fetch runs
     * cancels the task and removes the dialog, so the next showDialog(3) creates a new one.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialogReturned;
        switch (id) {
            case 2:
                this.trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialogReturned = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        Shoutcastradio_1591395722_97d57629c0.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener( new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        Shoutcastradio_1591395722_97d57629c0.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                android.app.ProgressDialog dialog = new android.app.ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        if (Shoutcastradio_1591395722_97d57629c0.this.trackInfoTask != null) {
                            Shoutcastradio_1591395722_97d57629c0.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1591395722_97d57629c0.this.trackInfoTask = null;
                            Shoutcastradio_1591395722_97d57629c0.this.pendingItem = null;
                            Shoutcastradio_1591395722_97d57629c0.this.removeDialog(3);
                        }
                    }
                });
                dialogReturned = dialog;
                break;
            default:
                dialogReturned = super.onCreateDialog(id);
                break;
        }
        return dialogReturned;
    }

    /**
     * Share becomes an always-shown action with a share icon when shareActionEnabled is set and is
     * removed otherwise. The refresh item is kept only when refreshAction is set, and a spinner
     * asked for before the menu existed is shown now. The base class's three-argument overload
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The fetch is cancelled and pendingItem dropped only at destruction; the service reference is
     * merely forgotten here because onStop already unbound it.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave returnVal false, so the base class also receives them; the repeat
     * items return true only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean returnVal = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and player state are saved before the expansion replaces the
                // playlist.
                savePlayerState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                returnVal = true;
                break;
            case R.id.share:
                String listeningTo = "";
                // With no active service, the share text comes from this playlist's current item.
                // Otherwise it is the service's now-playing text, skipped when empty or equal to
                // no_track, followed by the uri for web items. An empty result falls back to the
                // activity's name.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        listeningTo = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (!(nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityUtils.getActivityName(this, this.classIndex));
                }
                android.content.Intent sharingIntent = new android.content.Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(sharingIntent);
                returnVal = true;
                break;
            case R.id.shuffle_mode_on:
                savePlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                savePlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    saveRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnVal = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    saveRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnVal = true;
                }
                break;
            case R.id.goto_current_track:
                // Always a toast: this screen does not jump to the playing row.
                android.widget.Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnVal = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    android.content.Intent intent = new android.content.Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                returnVal = true;
                break;
            default:
                break;
        }
        if (returnVal) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position and, with a playlist, its player state and current index each
     * time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled only while showingTrackInfo is true, and showTrackInfo sets it just
     * before showDialog(2). The dialog is reused for other tracks, so each section's heading,
     * divider and text hide together when the value is empty and show again otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled from the trackInfo fields set by applyTrackInfo; a missing or
            // empty title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackTitle);
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                tv = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                tv = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                tv = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                tv = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the pending layout of the new
                        // text; the offset is the restored value or the 0 that showTrackInfo sets.
                        final ScrollView sv = this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, Shoutcastradio_1591395722_97d57629c0.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Without one the dialog is removed and an
            // error toast shown, both posted so they run after the current showDialog call
            // returns.
            final AudioItem item = this.pendingItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Shoutcastradio_1591395722_97d57629c0.this.removeDialog(3);
                            android.widget.Toast.makeText(Shoutcastradio_1591395722_97d57629c0.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            } else if (!item.type.isLiveStream()) {
                this.pendingItem = item;
                TrackInfoTask.Callback taskDelegate = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo trackInfo) {
                        Shoutcastradio_1591395722_97d57629c0.this.showTrackInfo(item, StreamInfo.empty()); // radio items show no tags
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskDelegate);
                    this.trackInfoTask = assetTask;
                    try {
                        // Bundled assets live under the playlist's folder when it has one: folder
                        // tracks and uri a.mp3 open tracks/a.mp3. this.playlist must be non-null
                        // here.
                        String assetFilename = item.uri;
                        String bundleFolder = this.playlist.folder;
                        if (bundleFolder != null && !"".equals(bundleFolder)) {
                            assetFilename = bundleFolder + "/" + assetFilename;
                        }
                        // The opened descriptor goes to the task, and the return keeps the HTTP
                        // path below from also starting.
                        assetTask.execute(new android.content.res.AssetFileDescriptor[]{ getAssets().openFd(assetFilename) });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the progress dialog is removed and the
                        // info dialog still opens with the item's own title and description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Shoutcastradio_1591395722_97d57629c0.this.removeDialog(3);
                                    Shoutcastradio_1591395722_97d57629c0.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Reached only for non-asset items, because the asset branch returns in both
                // outcomes.
                HttpTrackInfoTask urlTask = new HttpTrackInfoTask(taskDelegate);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{ item.uri });
                return;
            } else if (isNewHtml(item.uri)) {
                this.pendingItem = item;
                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReady(StreamInfo streamInfo) {
                        Shoutcastradio_1591395722_97d57629c0.this.showTrackInfo(item, streamInfo);
                    }
                });
                this.trackInfoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{ item.uri });
                return;
            } else {
                showTrackInfo(item, StreamInfo.empty());
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps request codes 1 to 3 back to the ringtone, notification and alarm types and continues
     * only on a grant. Every outcome, including unknown codes passed to the base class, clears the
     * pending fields afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An empty result array, as from an interrupted request,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change; the flag stays true
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The dialog's scroll offset is captured only
     * while it is showing, and pendingItem only while a fetch is in flight, so its absence tells
     * onCreate that no fetch was pending.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            android.view.View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Each start refreshes the playback mode, binds the service unless it is already bound or a
     * bind is pending, registers the three local receivers and refreshes the control bar from any
     * service reference still held.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            android.content.Intent intent = new android.content.Intent("com.valvoria.school.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvoria.school.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE makes binding create AudioService if it is not running.
            // The result arrives in audioConnection.
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts, all delivered through the local broadcast manager.
            android.content.IntentFilter audioFilter = new android.content.IntentFilter("com.valvoria.school.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.valvoria.school.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valvoria.school.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valvoria.school.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valvoria.school.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            android.content.IntentFilter ringtoneFilter = new android.content.IntentFilter("com.valvoria.school.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valvoria.school.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Listens for this screen's playlist manager results: loaded, not loaded, saved,
            // expanded and error.
            android.content.IntentFilter playlistFilter = new android.content.IntentFilter("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is still busy, cancels cache reconciliation,
     * unbinds and unregisters. Dropping trackTitleView and seekBar makes the next updateNowPlaying
     * look the views up again and rewrite the title from the service.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1591395722_97d57629c0_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * Builds the long-press menu with the track index as item id and the action as group id,
     * matching onContextItemSelected. Track info is offered only for a real item, the ringtone
     * entry only on devices with a phone, the sound entries follow their flags, which start false,
     * and share follows shareEnabled. An invalid index leaves the menu empty.
     */
    @Override
    public void onTrackContextMenu(android.view.ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A -1 swatch leaves the control bar background alone; the title color then goes to
     * applyThemeColor, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            android.widget.LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    /**
     * An empty override without a super call, so the base class's handling for leaving via the
     * home key is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each track's cache entry with the files on disk and, when the service is bound,
     * with what it is playing. It reads the activity's playlist and services from the background
     * thread through its activity field, and reports whether anything changed so onPostExecute
     * redraws the list only then.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
        Shoutcastradio_1591395722_97d57629c0 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both connectivity checks are made once per run, not once per track.
                boolean cacheAvailable = ConnectivityUtils.isCacheAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isOurPlaylistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // The result of comparing against AudioItem.empty() only counts together with
                    // isOurPlaylistPlaying, which every use of isFileForCurrentTrack also tests,
                    // so what the empty item matches does not change the outcome.
                    AudioItem playingFile = isOurPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String filepath = item.uri;
                            boolean isFileForCurrentTrack = item.isSameAs(playingFile);
                            // Only tracks with a cache entry are reconciled: an entry marked
                            // cached whose file is gone, or whose cache storage is unavailable, is
                            // unmarked; a DOWNLOADED entry not yet marked becomes cached when its
                            // file exists and falls back to NONE otherwise.
                            if (this.activity.cacheService.hasEntry(filepath)) {
                                CacheItem ci = this.activity.cacheService.getCacheItem(filepath);
                                if (ci.cached) {
                                    if (!(cacheAvailable && this.activity.cachedFileExists(ci.fileName))) {
                                        this.activity.cacheService.setCached(filepath, false);
                                        updated = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cachedFileExists(ci.fileName)) {
                                        this.activity.cacheService.setCached(filepath, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filepath, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = ci.status;
                                // A QUEUED entry is downloaded when downloads are allowed, except
                                // for non-cacheable items and live streams. A PLAYING or STREAMING
                                // entry that is not the service's current track of this playlist
                                // is marked STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isOurPlaylistPlaying || !isFileForCurrentTrack)) {
                                    this.activity.cacheService.setStatus(filepath, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track takes its live status: STREAMING or
                            // PLAYING while playing and PAUSED when paused; when it is neither,
                            // continue leaves the status untouched.
                            if (isOurPlaylistPlaying && isFileForCurrentTrack) {
                                CacheItem.CacheStatus currentStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        currentStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        currentStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.cacheService.setStatus(filepath, currentStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, so statuses tied to playback
                    // stay as they are.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String filepath = item.uri;
                            if (this.activity.cacheService.hasEntry(filepath)) {
                                CacheItem ci = this.activity.cacheService.getCacheItem(filepath);
                                if (ci.cached) {
                                    if (cacheAvailable && this.activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(filepath, false);
                                } else {
                                    if (ci.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.cachedFileExists(ci.fileName)) {
                                        this.activity.cacheService.setCached(filepath, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filepath, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updateNeeded) {
            // Nothing is redrawn after cancellation, which onStop performs, or when no entry
            // changed.
            if (!isCancelled() && updateNeeded && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Chooses controlColor: -1 reads the text color of the toolbar theme when that attribute
     * resolves and keeps the previous color when it does not; any other value is used as is.
     * controlActiveColor starts as that color and is replaced by the theme's active text color
     * when a theme exists. Only controlColor is applied here: SRC_IN tints each icon's opaque
     * pixels, and the title and time texts take it directly.
     */
    private void applyThemeColor(int requestedColor) {
        int themeId;
        if (requestedColor == -1) {
            themeId = DeviceUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                requestedColor = DeviceUtils.getTextColor(DeviceUtils.getThemedContext(this, themeId));
                this.controlColor = requestedColor;
            }
        } else {
            this.controlColor = requestedColor;
        }
        this.controlActiveColor = this.controlColor;
        themeId = DeviceUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlActiveColor = DeviceUtils.getActiveTextColor(DeviceUtils.getThemedContext(this, themeId), this.controlColor);
        }
        requestedColor = this.controlColor;
        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(requestedColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(requestedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(requestedColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(requestedColor);
        }
        v = findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(requestedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Selects the index in this screen's playlist, then starts playback only when the adapter has
     * an item there and a service reference exists; otherwise the selection alone changes.
     * Clearing trackTitleView makes updateNowPlaying rewrite the title for the new track.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.prepareForPlayback(false);
            android.content.Intent intent = new android.content.Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valvoria.school.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            // After a disconnect, the same PLAY intent is used to bind again, and
            // onServiceConnected refreshes the bar instead of updateNowPlaying here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity class. The
        // position defaults to 0.
        android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
     * empty list, and that is stored as 0. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void savePlayerState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the menu built, the refresh item shows a progress view; without it, progressWhenReady
     * makes onCreateOptionsMenu show the spinner later. For example, onCreate finding an expansion
     * running before the menu exists leaves progressWhenReady true.
     */
    private void showRefreshAction() {
        boolean ready = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            ready = false;
        }
        this.progressWhenReady = ready;
    }

    /**
     * Clears both the visible spinner and any deferred request for one.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * pendingItem and trackInfoTask are cleared first, so a save after this point no longer
     * records a fetch in flight. The posted block swaps the progress dialog for the info dialog,
     * and showingTrackInfo must be set before showDialog(2) because onPrepareDialog fills the
     * views only when it is true.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Shoutcastradio_1591395722_97d57629c0.this.removeDialog(3);
                    Shoutcastradio_1591395722_97d57629c0.this.applyTrackInfo(item, streamInfo);
                    Shoutcastradio_1591395722_97d57629c0.this.trackInfoScrollY = 0;
                    Shoutcastradio_1591395722_97d57629c0.this.showingTrackInfo = true;
                    Shoutcastradio_1591395722_97d57629c0.this.showDialog(2);
                    Shoutcastradio_1591395722_97d57629c0.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A StreamInfo other than the instance returned by StreamInfo.empty(), compared by reference,
     * adds the stream title under the item title after a blank line and builds a five-line status
     * block: online or offline from a non-zero status, current and unique listeners, peak, maximum
     * and bitrate. Artist, album and year are always blanked, so onPrepareDialog hides those
     * sections; the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getTitle().length() > 0) {
                this.trackTitle = item.title + lineSeparator + lineSeparator + streamInfo.getTitle();
            } else {
                this.trackTitle = item.title;
            }
            int resourceId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastText = getString(resourceId) + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            this.trackTitle = item.title;
            shoutcastText = "";
        }
        this.trackShoutcast = shoutcastText;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The manager is first
     * given a playlist with this screen's path and modes, built without fromResources; the result
     * arrives as a PLAYLIST_EXPANDED broadcast and is saved because SAVE_AFTER_EXPANDING is true.
     * The spinner shows until that broadcast or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        android.content.Intent intent = new android.content.Intent("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1591395722_97d57629c0_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Shoutcastradio_1591395722_97d57629c0/radio_playlist_0";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1591395722_97d57629c0_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.valvoria.school.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1591395722_97d57629c0_track_files);
        intent.putExtra("com.valvoria.school.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1591395722_97d57629c0_track_titles);
        intent.putExtra("com.valvoria.school.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1591395722_97d57629c0_track_descriptions);
        intent.putExtra("com.valvoria.school.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1591395722_97d57629c0_track_types);
        intent.putExtra("com.valvoria.school.PlaylistManager.extra.FILENAME", "Shoutcastradio_1591395722_97d57629c0_playlist.json");
        intent.putExtra("com.valvoria.school.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Runs only when the service holds this playlist. The title is rewritten only while
     * trackTitleView is null, as on the first call after onStop or playTrackAt, because
     * setTrackTitle keeps the view it finds. While playing, progressUpdater is scheduled a second
     * later; an inactive service shows 0:00.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                setTimeText(position != -1 ? Formats.formatTime(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrent != null) {
                    this.timeCurrent.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState and the Stopped
     * handling see the last text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Pause is shown only while the service plays this screen's playlist; in every other case,
     * including another playlist playing, play is shown instead.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing;
        if (!isPlaying || !isCurrentPlaylistPlaying()) {
            playing = false;
        } else {
            playing = true;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(android.view.View.GONE);
            } else {
                this.playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type, the device has a phone; each failure
     * shows its own toast. When all pass, SetRingtoneService gets the item, the playlist folder
     * and the type, and answers with the broadcasts SetRingtoneReceiver listens for.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        android.widget.Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        android.content.Intent intent = new android.content.Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valvoria.school.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valvoria.school.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.valvoria.school.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            android.widget.Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is handed to the manager through setLoadedPlaylist before the SAVE intent goes
     * out, so the manager holds it when it handles the request.
     */
    private void savePlaylist() {
        android.content.Intent intent = new android.content.Intent("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1591395722_97d57629c0_PlaylistManager.class);
        intent.putExtra("com.valvoria.school.PlaylistManager.extra.FILENAME", "Shoutcastradio_1591395722_97d57629c0_playlist.json");
        Shoutcastradio_1591395722_97d57629c0_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The pending fields are set before the prompt so onActivityResult can finish the job. The
     * negative and positive buttons share one listener. Positive
     * opens the system page for this package's write-settings permission.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Shoutcastradio_1591395722_97d57629c0.this.pendingRequestCode = -1;
                        Shoutcastradio_1591395722_97d57629c0.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        android.content.Intent intent = new android.content.Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(android.net.Uri.parse("package:com.valvoria.school"));
                        Shoutcastradio_1591395722_97d57629c0.this.startActivityForResult(intent, Shoutcastradio_1591395722_97d57629c0.REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        Shoutcastradio_1591395722_97d57629c0.this.pendingRequestCode = -1;
                        Shoutcastradio_1591395722_97d57629c0.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                Shoutcastradio_1591395722_97d57629c0.this.pendingRequestCode = -1;
                Shoutcastradio_1591395722_97d57629c0.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The grant is re-read with canWriteSettings instead of being taken from resultCode. With the
     * grant and a pending request the flow continues to the storage permission step; without the
     * grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE.
     * requestCode 1, 2 or 3 is reused as the permission request code, so
     * onRequestPermissionsResult can map the grant back to ringtone types 1, 2 and 4. For example,
     * alarm group 3 ends as type 4. The pending fields are set first because the grant may arrive
     * only after a dialog.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1591395722_97d57629c0.this.pendingRequestCode = -1;
                                Shoutcastradio_1591395722_97d57629c0.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode as it stands
                                // when the button is pressed.
                                android.support.v4.app.ActivityCompat.requestPermissions(Shoutcastradio_1591395722_97d57629c0.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1591395722_97d57629c0.this.pendingRequestCode);
                                return;
                            default:
                                Shoutcastradio_1591395722_97d57629c0.this.pendingRequestCode = -1;
                                Shoutcastradio_1591395722_97d57629c0.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        Shoutcastradio_1591395722_97d57629c0.this.pendingRequestCode = -1;
                        Shoutcastradio_1591395722_97d57629c0.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Permission already granted: the sound is set at once and the pending fields are cleared.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, which may be different
     * objects, and stores it under PLAYLIST_MODE; a null or empty message shows no toast.
     */
    private void savePlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        android.content.SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through setRepeatMode, this playlist gets it directly, and
     * it is stored under REPEAT_MODE. Playlists adopted from the manager are still set to
     * getRepeatMode's OFF.
     */
    private void saveRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        android.content.SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence: this screen's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (!"com.valvoria.school.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvoria.school.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            usesAudioCache();
        }
    }

    /**
     * Updates the control bar from the service's broadcasts, which the local broadcast manager
     * delivers on the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Shoutcastradio_1591395722_97d57629c0.this.isCurrentPlaylistPlaying()) {
                // messages for a different playlist are ignored
                return;
            }
            if ("com.valvoria.school.broadcast.STATE_CHANGED".equals(action))
            {
                String sState = intent.getStringExtra("com.valvoria.school.extra.STATE");
                intent.getIntExtra("com.valvoria.school.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown state name. Preparing shows the
                // now-playing text, the pause button and 0:00; Stopped resets progress and shows
                // play; Playing refreshes the bar; Paused shows play and starts the time blinking.
                // The list is then redrawn so its rows reflect the new state.
                switch (AudioService.PlayerState.valueOf(sState))
                {
                    case Preparing:
                        if (Shoutcastradio_1591395722_97d57629c0.this.audioService != null) {
                            Shoutcastradio_1591395722_97d57629c0.this.setTrackTitle(Shoutcastradio_1591395722_97d57629c0.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1591395722_97d57629c0.this.updatePlayButtons(true);
                        Shoutcastradio_1591395722_97d57629c0.this.stopTimeBlink();
                        if (Shoutcastradio_1591395722_97d57629c0.this.seekBar != null) {
                            Shoutcastradio_1591395722_97d57629c0.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1591395722_97d57629c0.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Shoutcastradio_1591395722_97d57629c0.this.resetProgress();
                        Shoutcastradio_1591395722_97d57629c0.this.updatePlayButtons(false);
                        Shoutcastradio_1591395722_97d57629c0.this.stopTimeBlink();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which is left in place.
                        if (Shoutcastradio_1591395722_97d57629c0.this.statusText != null
                                && !Shoutcastradio_1591395722_97d57629c0.this.statusText.equals(Shoutcastradio_1591395722_97d57629c0.this.getString(R.string.no_track))) {
                            Shoutcastradio_1591395722_97d57629c0.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        usesSeekBar();
                        usesTimeText();
                        Shoutcastradio_1591395722_97d57629c0.this.updateNowPlaying();
                        Shoutcastradio_1591395722_97d57629c0.this.updatePlayButtons(true);
                        Shoutcastradio_1591395722_97d57629c0.this.stopTimeBlink();
                        break;
                    case Paused:
                        Shoutcastradio_1591395722_97d57629c0.this.updatePlayButtons(false);
                        Shoutcastradio_1591395722_97d57629c0.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Shoutcastradio_1591395722_97d57629c0.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valvoria.school.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and is shown through formatPosition in both
                // branches.
                int seekPosition;
                if (Shoutcastradio_1591395722_97d57629c0.this.seekBar != null) {
                    seekPosition = intent.getIntExtra("com.valvoria.school.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1591395722_97d57629c0.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1591395722_97d57629c0.this.setTimeText(formatPosition(seekPosition));
                } else {
                    usesTimeText();
                    seekPosition = intent.getIntExtra("com.valvoria.school.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1591395722_97d57629c0.this.setTimeText(formatPosition(seekPosition));
                }
            }
            else if ("com.valvoria.school.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.valvoria.school.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked when the title shows something other than no_track: title
                // Song with a stopped service gives an empty title, while a null statusText lets
                // the text through.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Shoutcastradio_1591395722_97d57629c0.this.getString(R.string.no_track);
                }
                else if (Shoutcastradio_1591395722_97d57629c0.this.audioService != null) {
                    if (Shoutcastradio_1591395722_97d57629c0.this.audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (Shoutcastradio_1591395722_97d57629c0.this.statusText != null) {
                            if (!Shoutcastradio_1591395722_97d57629c0.this.statusText.equals(Shoutcastradio_1591395722_97d57629c0.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                Shoutcastradio_1591395722_97d57629c0.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.valvoria.school.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title; null is ignored.
                String errorMessage = intent.getStringExtra("com.valvoria.school.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1591395722_97d57629c0.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
     * starts an expansion instead, ERROR with ERROR_EXPANDING hides the spinner, and SAVED needs
     * nothing.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            boolean updatePlayer = true;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            if ("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||: the service is not updated when there is none, or when
                // it holds a non-null playlist unrelated to ours. A service with no playlist is
                // updated.
                if (Shoutcastradio_1591395722_97d57629c0.this.audioService == null
                        || Shoutcastradio_1591395722_97d57629c0.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1591395722_97d57629c0.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1591395722_97d57629c0.this.playlist)) {
                    updatePlayer = false;
                }
                // The shuffle mode is read before the playlist is replaced, so the current setting
                // carries over; repeat is always set to getRepeatMode's OFF.
                repeat = getRepeatMode();
                shuffle = Shoutcastradio_1591395722_97d57629c0.this.getShuffleMode();
                Playlist loaded = Shoutcastradio_1591395722_97d57629c0_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Shoutcastradio_1591395722_97d57629c0.this.playlist = loaded;
                    Shoutcastradio_1591395722_97d57629c0.this.playlist.repeatMode = repeat;
                    Shoutcastradio_1591395722_97d57629c0.this.playlist.shuffleMode = shuffle;
                    Shoutcastradio_1591395722_97d57629c0.this.syncServicePlaylist(Shoutcastradio_1591395722_97d57629c0.this.playlist);
                    Shoutcastradio_1591395722_97d57629c0.this.updateAdapter();
                    // A loaded playlist is written back through the manager right away.
                    Shoutcastradio_1591395722_97d57629c0.this.savePlaylist();
                    if (updatePlayer) {
                        Shoutcastradio_1591395722_97d57629c0.this.audioService.setPlaylist(Shoutcastradio_1591395722_97d57629c0.this.playlist);
                        Shoutcastradio_1591395722_97d57629c0.this.audioService.playerType = 3;
                    }
                    usesSeekBar();
                    usesTimeText();
                    Shoutcastradio_1591395722_97d57629c0.this.updateNowPlaying();
                    if (Shoutcastradio_1591395722_97d57629c0.this.audioService != null && Shoutcastradio_1591395722_97d57629c0.this.isCurrentPlaylistPlaying() && Shoutcastradio_1591395722_97d57629c0.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Shoutcastradio_1591395722_97d57629c0.this.startTimeBlink();
                    }
                    usesAudioCache();
                }
            } else if ("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Shoutcastradio_1591395722_97d57629c0.this.startPlaylistExpand();
            } else if ("com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Shoutcastradio_1591395722_97d57629c0.this.audioService == null
                        || Shoutcastradio_1591395722_97d57629c0.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1591395722_97d57629c0.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1591395722_97d57629c0.this.playlist)) {
                    updatePlayer = false;
                }
                repeat = getRepeatMode();
                shuffle = Shoutcastradio_1591395722_97d57629c0.this.getShuffleMode();
                Playlist loaded = Shoutcastradio_1591395722_97d57629c0_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Shoutcastradio_1591395722_97d57629c0.this.playlist = loaded;
                    Shoutcastradio_1591395722_97d57629c0.this.playlist.repeatMode = repeat;
                    Shoutcastradio_1591395722_97d57629c0.this.playlist.shuffleMode = shuffle;
                    Shoutcastradio_1591395722_97d57629c0.this.syncServicePlaylist(Shoutcastradio_1591395722_97d57629c0.this.playlist);
                    Shoutcastradio_1591395722_97d57629c0.this.updateAdapter();
                    if (updatePlayer) {
                        Shoutcastradio_1591395722_97d57629c0.this.audioService.setPlaylist(Shoutcastradio_1591395722_97d57629c0.this.playlist);
                        Shoutcastradio_1591395722_97d57629c0.this.audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                // The spinner is hidden even when no playlist came back.
                Shoutcastradio_1591395722_97d57629c0.this.hideRefreshAction();
            } else if (!"com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvoria.school.Shoutcastradio_1591395722_97d57629c0.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.valvoria.school.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1591395722_97d57629c0.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the TrackAdapter on first use with this activity as its three listeners, otherwise
     * points the existing one at the current playlist, then restores the saved scroll position.
     * With a service reference it may start playback: an AutoPlayTrack index first, else track 0
     * on a fresh start.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.playlist));
        } else {
            TrackAdapter trackAdapter = (TrackAdapter) this.recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||: the track plays only when the service is stopped, or
                // paused on a different playlist, so a playing service or one paused on this
                // playlist is not interrupted. The index is consumed either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.freshStart) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Same test for the fresh start: launching while another screen's playlist is
                // paused starts track 0 here, while a service playing anything is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            // freshStart is cleared once a decision was possible, so a later playlist broadcast
            // does not start track 0 again.
            this.freshStart = false;
        }
    }

    /**
     * A named preferences file, unlike the per-activity file getPreferences uses for the scroll
     * position; the shuffle and repeat modes are stored here.
     */
    private android.content.SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.valvoria.school.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(android.os.Environment.getExternalStorageState());
    }
}
