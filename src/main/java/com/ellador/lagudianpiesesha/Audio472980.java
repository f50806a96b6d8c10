/*
 * Shows a playlist of audio tracks with playback controls and drives the AudioService and
 * AudioCacheService through bindings, started intents and local broadcasts. At start the playlist
 * is either built from resource arrays or, when a persisted copy exists, loaded or expanded by
 * Audio472980_PlaylistManager, whose result comes back as a broadcast to PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters. Once the audio service connects, the playlist field and the service's playlist
 * are brought into line. AudioServiceReceiver then keeps the seek bar, times, title and play/pause
 * buttons current. Context-menu actions set tracks as ringtone, notification or alarm sounds,
 * share text, manage cached downloads and open a track-info dialog whose metadata is loaded by a
 * background task.
 */
package com.ellador.lagudianpiesesha;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons, and as the row-click and context-menu
 * listener for the PlaylistAdapter created in refreshList.
 */
public class Audio472980 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Intent extra holding a track index to start playing once the service and playlist are ready.
     * It is read in onCreate, and -1 or a missing extra means no auto play.
     */
    protected static final String KEY_AUTO_PLAY = "AutoPlayTrack";
    /**
     * Category reported to the analytics hooks of the base activity through
     * getActivityTypeForAnalytics.
     */
    private static final String EVENT_CATEGORY = "Audio";

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when the class is not listed, and it is passed to ActivityTitles for the share fallback
     * text.
     */
    int classIndex = -1;

    /**
     * Playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance when the two match, and PlaylistManagerReceiver can replace it with a loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * service updates may overwrite the title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set from the binder when the audio service connects and cleared in onDestroy. Most methods
     * check it for null, because the binding is asynchronous.
     */
    private AudioService service;
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciles cache state with the playlist after the cache service connects; onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheObserver cacheObserver;

    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is saved in the instance
     * state so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's description. It is captured in
     * onSaveInstanceState and re-applied in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The track* strings are filled by applyTrackInfo, saved and restored through the Bundle, and
     * read by onPrepareDialog to fill or hide each row of the info dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info the progress dialog (id 3) is loading. It is saved in the Bundle, so a
     * recreated activity starts the lookup again when the dialog is restored.
     */
    AudioItem pendingItem;
    /**
     * Metadata task currently running for pendingItem. Cancelling the progress dialog and
     * onDestroy both cancel it.
     */
    TrackLoadTask loadTask;
    /**
     * A live-stream URL that dialog 3 will not look up, as tested by isNotLastBad. It is volatile
     * so writes are visible across threads, and it is kept in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when a persisted playlist exists. In that case the playlist is loaded, expanded and
     * saved through the playlist manager in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Refresh entry of the options menu. It is null until onCreateOptionsMenu runs, or when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should appear, for the case where it was requested before
     * the menu existed. onCreateOptionsMenu starts it once the item is available.
     */
    private boolean showProgress;
    /**
     * Whether the options menu keeps its refresh item. It is true for persisted playlists and
     * survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * pendingRequest holds the sound request type (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrack holds the row index. Together they carry the request across the settings screen
     * and the permission dialogs, and -1 means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which replaces its text for each message.
     */
    private Toast toast = null;
    /**
     * Colours for enabled and disabled controls. applyToolbarColor recomputes both, and the
     * indicator methods use them for their tints.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound means connected. serviceBinding means a bind was requested. Both are reset in
     * onStop, which unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu sound and share actions. shareInToolbar pins the share action
     * to the toolbar instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick. While the player is paused, this makes the current-time text
     * alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from KEY_AUTO_PLAY. It is consumed once, either in onServiceConnected or in
     * refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Requests playing the first track once ready. onCreate sets it to false and the autoplay
     * branches clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Handles the audio service binding. It stores the service, syncs the playlists, performs any
     * pending auto play and refreshes the UI.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder; the service is read from its
            // serviceRef, and that read may give null, which later checks handle.
            service = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Run before the playlist sync so the controls reflect the service as soon as it is
            // reachable.
            refreshPlaybackUi();
            // A track paused on this playlist is shown by blinking the current time.
            if (service != null && isServiceOnPlaylist() &&
                    service.getState() == AudioService.PlayerState.Paused)
                startBlink();

            // Make sure the service plays the playlist this activity shows.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service without tracks is handed this playlist, with start index 0 and auto
                // start turned off, so nothing plays until a track is chosen.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track index takes precedence over playing the first track. Both
                // requests are cleared, so auto play happens at most once per connection. When
                // playlist is still null, refreshList handles them later instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators come from the saved modes, which may differ from the service's
            // current state.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; onStop still unbinds while serviceBinding is
            // set.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Handles the cache service binding. It selects the shared cache file, merges this activity's
     * cache file into it, and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            AudioCacheService cache = cacheService;

            // Select the shared audio cache, saving the previously selected one first.
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                // When a cache is already loaded under another name, that cache is registered and
                // saved under its old name before switching. A loaded cache with no name is
                // switched directly with true as the second argument.
                if (cache.cacheMap != null) {
                    if (!cacheName.equals(cache.currentFilename)) {
                        String filename = cache.currentFilename;
                        if (filename == null || filename.length() <= 0) {
                            cache.selectCache(cacheName, true);
                        } else {
                            AudioCacheService.registerCache(filename, cache.cacheMap);
                            cache.saveCache(filename);
                            cache.selectCache(cacheName, false);
                        }
                    }
                } else {
                    // With no cache map loaded yet, the shared cache is selected directly.
                    cache.selectCache(cacheName, false);
                }
            }

            // Merge in the cache file of this activity.
            String activityCacheName = "Audio472980_cache.dat";
            // The per-activity cache file is merged through AudioCacheLoader with MERGE_AND_DELETE
            // set. This is skipped when an earlier attempt recorded the file as not found, or when
            // that file is already the current cache.
            if (activityCacheName.length() > 0 &&
                    !AudioCacheService.wasNotFound(cache, activityCacheName) &&
                    !activityCacheName.equals(cache.currentFilename)) {
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("com.ellador.lagudianpiesesha.extra.FILENAME", activityCacheName);
                intent.putExtra("com.ellador.lagudianpiesesha.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }

            // Runs only after the cache service is connected, because the task reads cacheService
            // on its worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio472980.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * The runnable toggles the visibility of the current-time text. startBlink and stopBlink
     * schedule it through BlinkTimer's handler, interval and running flag.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing before the time view has been looked up.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current time in step with the service. It reposts itself every 1000
     * ms while the service reports playing, and the chain stops at the first run after playback
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null && seekBar != null) {
                int time = service.getPosition();
                // A position of -1 is shown as 0:00.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setTimeCurrent(TimeFormat.format(time));
                } else {
                    seekBar.setProgress(time);
                    setTimeCurrent("0:00");
                }
                if (service.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text for an item, such as "Song (Artist, Album, 1999)". Empty parts are dropped
     * with their commas, so only a title and year give "Song (1999)", and a title alone gives
     * "Song". An item without a title falls back to its URL. When the item's showUrl is set, the
     * URL is appended after a space. The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artistName = currentItem.artist;
                String albumTitle = currentItem.album;
                String date = currentItem.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artistName;
                        if (hasAlbum) {
                            text += ", ";
                            text += albumTitle;
                        }
                        if (hasDate) {
                            text += ", ";
                            text += date;
                        }
                    } else if (hasAlbum) {
                        text += albumTitle;
                        if (hasDate) {
                            text += ", ";
                            text += date;
                        }
                    } else if (hasDate) {
                        text += date;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The URL is added only on the titled path; untitled items already show the URL
                // alone.
                if (currentItem.showUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.url;
                }
            } else {
                String url = currentItem.url;
                if (url != null && url.length() > 0)
                    text = currentItem.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, run after the write-settings check. It records the pending
     * request, then asks for external storage write permission if needed. The request type is used
     * as the permission request code, so onRequestPermissionsResult can finish the job. When the
     * permission is already granted, the sound is set at once.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingRequest = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequest as the request code; it was set at the top
                                // of this method and holds the same type.
                                ActivityCompat.requestPermissions(Audio472980.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };
                // Cancel, a negative answer or dismissing the dialog all clear the pending
                // request, so a later result cannot act on stale values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  clickListener,
                                  cancelListener);
            } else {
                // Asks without a rationale; the answer arrives in onRequestPermissionsResult with
                // the type as its code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            // Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once the sound has been handed to setAsSound.
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the persisted JSON playlist, passing the age limit
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.LOAD",
                null, this, Audio472980_PlaylistManager.class);
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME",
                "Audio472980_playlist.json");
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        this.startService(intent);
    }

    /**
     * Fills the fields read by the info dialog. The title is joined to the info description with a
     * blank line, so title "Live" and description "Jazz" become "Live", an empty line, then
     * "Jazz". Stream status, listeners and bitrate go into trackShoutcast. Artist, album and year
     * are cleared, so the dialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        String description;
        // The instance returned by TrackInfo.empty() is treated like null; only the title and the
        // item's description are kept then.
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getDescription().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            } else {
                trackTitle = item.title;
            }

            // A non-zero onlineStatus picks the online text; zero picks the offline text.
            description = getString(info.onlineStatus != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.listenerLimit) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            description = "";
        }
        trackShoutcast = description;

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by the metadata callbacks when info is ready. loadTask and pendingItem are cleared
     * first, so a later save does not restart the lookup. The dialog switch is posted to the
     * handler, which was created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        loadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog is shown. onPrepareDialog
                    // fills the info dialog from the fields set by applyTrackInfo.
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    // New info starts scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Shuffle is tinted with the active colour. Sequential and any other mode get the base icon in
     * the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist and reshuffles where
     * needed. It then updates the indicator, stores the mode name under PLAYLIST_MODE for
     * getSavedPlaylistMode, and shows the toast unless it is null or empty.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toast) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse this activity's shuffle order if it fits the service playlist.
                boolean shuffleOrderIsOK = false;
                if (playlist != null) {
                    // This playlist's shuffle order is copied when it exists and the service has
                    // no items or the same item count. For example, an order of 10 entries is
                    // reused for 10 service items, while 12 service items get their own shuffle.
                    // Copying into a new list keeps the two orders independent.
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                             servicePlaylist.items.size() == 0 ||
                             playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffleOrderIsOK = true;
                    }
                }
                if (!shuffleOrderIsOK)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the indicators and menus read the new value
                // right away.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour. OFF and any other mode show the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, updates the indicator and stores
     * the name under REPEAT_MODE. The menu handlers pass a null toast, so those changes make no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (service != null)
            service.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialog =
                new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        confirmDialog.setNegativeButton(android.R.string.cancel, clickListener);
        confirmDialog.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while playing on this activity's playlist; otherwise play is shown. This
     * means playback of another playlist leaves the play button visible. The buttons are looked up
     * lazily, because onStop does not clear them.
     */
    private void updatePlayButtons(boolean playing) {
        boolean pauseShown = playing && isServiceOnPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pauseShown)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pauseShown)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks whether a cache file exists in the cache map's directory. It returns false without a
     * connected cache service or for a null or empty name. CacheSyncTask calls it from its worker
     * thread.
     */
    private boolean isCachedFile(String file) {
        boolean result = false;
        if (cacheService != null) {
            if (file != null && file.length() > 0) {
                File f = new File(cacheService.cacheMap.getDirectory(), file);
                result = f.exists();
            }
        }
        return result;
    }

    /**
     * A null URL returns false, so live items without a URL skip the metadata lookup.
     */
    private boolean isNotLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Takes RingtoneManager's sound types, not request types 1 to 3. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * First step for setting a sound when the app may not change system settings. A confirm dialog
     * leads to the system's write-settings screen for this package with request code 50.
     * onActivityResult then resumes with pendingRequest and pendingTrack.
     */
    private void requestWriteSettings(final int setType, int index) {
        pendingRequest = setType;
        pendingTrack = index;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ellador.lagudianpiesesha"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          clickListener,
                          cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * this.playlist differs in any compared field, and the service's playlist matches the new one,
     * the new list's current index is moved to the service's track. Afterwards the service's
     * player state is copied over. The service then gets the new playlist with start index 0.
     */
    private void mergePlaylist(Playlist playlist) {
        if (service != null && playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetStatics();

                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // When this.playlist is null, the lists count as different.
                    if (current != null) {
                        if (!ObjectsUtil.equal(servicePlaylist.source, current.source) ||
                                !ObjectsUtil.equal(servicePlaylist.id, current.id) ||
                                !ObjectsUtil.equal(servicePlaylist.defaultRepeat, current.defaultRepeat) ||
                                !ObjectsUtil.equal(servicePlaylist.folder, current.folder) ||
                                !ObjectsUtil.equal(servicePlaylist.mode, current.mode) ||
                                !ObjectsUtil.equal(servicePlaylist.name, current.name) ||
                                !ObjectsUtil.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                                !ObjectsUtil.equal(servicePlaylist.startIndex, current.startIndex) ||
                                !ObjectsUtil.equal(servicePlaylist.items, current.items) ||
                                !ObjectsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // Returns without handing the playlist over when the service plays an
                    // unrelated list, so its playback is left alone.
                    if (!servicePlaylist.matches(playlist))
                        return;
                    // The service's own index is kept when it already points at the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(
                            servicePlaylist.getItem(index),
                            service.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem serviceTrack = service.getCurrentItem();
                        index = -1;
                        if (serviceTrack != null) {
                            if (playlist.items != null) {
                                int itemCount = playlist.items.size();
                                for (int i = 0; i < itemCount; i++) {
                                    if (serviceTrack.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = serviceTrack.url;
                                if (playlist.items != null && url != null) {
                                    int itemCount = playlist.items.size();
                                    for (int i = 0; i < itemCount; i++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, because no match was found, leaves the current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The player state is copied so saveListState can record it.
                playlist.playerState = service.getState();
            }
            // Also reached when the service has no playlist, which then receives this one.
            service.setPlaylist(playlist);
            service.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Opaque white (0xffffffff) means no colour was given; the toolbar theme's primary colour is
     * then used when a theme resolves. The inactive colour is derived from the active one through
     * the theme. Transport buttons, title and times get the active colour, while the shuffle and
     * repeat indicators get the inactive colour until their update methods run.
     */
    private void applyToolbarColor(int color) {
        if (color == 0xffffffff) {
            int themeId = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtil.primaryColor(ThemeUtil.themeContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme, both colours are the same.
        inactiveColor = activeColor;
        int themeId = ThemeUtil.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtil.adjustColor(ThemeUtil.themeContext(this, themeId), activeColor);
        }
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text =  (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones a phone radio. Each failure shows its own toast and
     * stops. The work itself is done by SetRingtoneService.
     */
    private void setAsSound(int playlistIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony reports true when no TelephonyManager is available, so only a
                    // device that reports no phone type is refused.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ellador.lagudianpiesesha.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ellador.lagudianpiesesha.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ellador.lagudianpiesesha.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is found lazily and cached; onStop does not reset it.
     */
    private void setTimeTotal(String total) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(total);
    }

    /**
     * Makes the row current, hands this playlist to the service, and sends a play intent with
     * TRACK_INDEX through startService, so the service keeps running beyond the binding. The item
     * is read from the adapter's playlist, and nothing happens when that item or the service is
     * missing. When the binding has dropped, it binds again with the same intent, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null)
            item = adapter.playlist.getItem(index);
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoStart(false);

            Intent intent =
                    new Intent(service.getPlayAction(), null, this,
                            service.getClass());
            intent.putExtra("com.ellador.lagudianpiesesha.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi fetch the title from the
            // service again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Looked up lazily; the blink timer and stopBlink use the same cached view.
     */
    private void setTimeCurrent(String current) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(current);
    }

    // If the menu item isn't there yet, the spinner is started once the menu is created.
    private void startRefreshSpinner() {
        // When the menu item exists, its action view becomes the progress layout at once;
        // otherwise showProgress records the request for onCreateOptionsMenu.
        boolean startSpinner = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startSpinner = false;
        }
        showProgress = startSpinner;
    }

    /**
     * Used when playback stops; it puts the bar at 0 and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Removing the action view brings back the item's normal icon.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        showProgress = false;
    }

    /**
     * Brings the controls in line with the service. When the service is on this playlist, the bar
     * is enabled and, once a track is loaded, takes its range, position, times and title from the
     * service. It also starts the progress updater while playing and lets user drags seek.
     * Otherwise everything is reset to zero and the title shows no_track.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isServiceOnPlaylist()) {
                seekBar.setEnabled(true);
                if (service.isLoaded()) {
                    seekBar.setMax(service.getDuration());

                    // The title is replaced only when the view was reset, there is no status, or
                    // the status shows no_track. This keeps, for example, an error message set by
                    // AudioServiceReceiver.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getTrackTitle());
                    }
                    int time = service.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int total = service.getDuration();
                    if (total != -1) {
                        setTimeTotal(TimeFormat.format(total));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. setProgress calls from this class report
                        // fromUser as false, so they do not feed back into the service.
                        if (fromUser) {
                            if (service != null) {
                                if (isServiceOnPlaylist()) {
                                    service.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so they drop any playing state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist to the JSON file through the manager service. The playlist is passed
     * through the manager's static current playlist, so it must be set before the service starts.
     * The PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.SAVE",
                null, this, Audio472980_PlaylistManager.class);
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME",
                "Audio472980_playlist.json");
        Audio472980_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A builder
     * template carries the store path, saved modes and class name, and the intent carries the ids
     * of the four track arrays. The manager saves after expanding, and its PLAYLIST_EXPANDED
     * broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472980_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storePath = "Audio472980/playlist_903041_636870_472980";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.defaultMode = getSavedPlaylistMode();
        builder.defaultRepeat = getSavedRepeatMode();
        builder.className = getClass().getName();
        // The template must be in place before the service starts, as the manager reads it as the
        // current playlist.
        Audio472980_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio472980_track_files);
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio472980_track_titles);
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio472980_track_descriptions);
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio472980_track_types);
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.FILENAME",
                "Audio472980_playlist.json");
        intent.putExtra("com.ellador.lagudianpiesesha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        startRefreshSpinner();
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE. This is a separate file from getPreferences, which
     * stores this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ellador.lagudianpiesesha.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (service != null)
                return service.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for the shuffle setting, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode;
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.mode;
            if (service != null)
                return service.getPlaylistMode();
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to. When a playlist exists, it also stores the player state and current track.
     * Nothing is stored before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used by most controls. It is true only when both objects exist and the service's
     * playlist matches this one.
     */
    private boolean isServiceOnPlaylist() {
        return (service != null &&
                playlist != null &&
                playlist.matches(service.getPlaylist()));
    }

    /**
     * Before API 23 (M) no runtime check exists, so settings count as writable.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag stops a second post, so repeated Paused broadcasts do not stack ticks. The
     * first tick comes after one interval.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Acts only after the time view has been found. It leaves the text visible whatever phase the
     * blink was in.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the service.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * statusText is recorded even when the view cannot be found, so saved state and later
     * comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the stored row. It then handles pending auto play when the service is known. The track is
     * started only while the service is loading a track, or is paused on a different playlist. In
     * other cases the request is dropped without playing.
     */
    private void refreshList() {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean onPlaylist = playlist.matches(service.getPlaylist());
                // For example, a service paused on another list gets autoPlayTrack 3 started,
                // while one already playing keeps its track and the request is discarded.
                if (service.isLoadingTrack() || (service.isPaused() && !onPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean onPlaylist = playlist.matches(service.getPlaylist());
                if (service.isLoadingTrack() || (service.isPaused() && !onPlaylist))
                    playTrack(0);
            } else {
                // With no auto-play request, the early return skips clearing autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row, as decoded by onContextItemSelected. The ringtone entry also
     * requires a phone radio. Invalid rows get no menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item =
                    playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio472980_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class list that onCreate searches to find classIndex.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettings. If writing is now allowed, the flow
        // continues with the storage-permission step for the saved request. Otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index (0 when there is no playlist) to the service, and
     * pause and stop send their actions. Previous and next go to the service when it is on this
     * playlist; otherwise they only move this playlist's cursor. The indicators toggle shuffle and
     * cycle repeat OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (service != null) {
                    // The service is handed this playlist before playing, so play switches it away
                    // from any other list.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent =
                            new Intent(service.getPlayAction(), null, this,
                                    service.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellador.lagudianpiesesha.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ellador.lagudianpiesesha.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent =
                            new Intent(service.getPauseAction(), null, this,
                                    service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent =
                            new Intent(service.getStopAction(), null, this,
                                    service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServiceOnPlaylist()) {
                    Intent intent =
                            new Intent(service.getPrevAction(), null, this,
                                    service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list, only the highlighted row moves; nothing
                    // starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio472980.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    Intent intent =
                            new Intent(service.getNextAction(), null, this,
                                    service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio472980.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist field, so it flips whatever
                // the indicator shows.
                Playlist.PlaylistMode mode = getSavedPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Decodes the menu built in onCreateContextMenu, where the group is the action and the item id
     * is the row. Groups 11 to 19 cover download, cancel, play, pause, stop, progress reset and
     * delete, and each check its own preconditions. Every handled group returns true, even when
     * its preconditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        // Set before showDialog(3), because onPrepareDialog reads it to pick the
                        // loader.
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // The write-settings check comes first; the storage permission follows in
                    // setRingtoneWithPermission.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String nowPlaying = getNowPlayingText(currentItem);
                            // Falls back to naming this activity's title.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, classIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio472980.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio472980.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads the track and then plays it. The play intent carries the row, player type
            // 0, the playlist id, the manager's action prefix, the title, and a pending intent
            // that reloads the playlist file. Fresh request codes from IdGenerator keep these
            // PendingIntents from being matched to and reusing an earlier one.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist current = playlist;
                        String title = currentItem.title;

                        // Intent that plays the track once its download has finished.
                        Intent startIntent = new Intent("com.ellador.lagudianpiesesha.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.ellador.lagudianpiesesha.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.ellador.lagudianpiesesha.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            startIntent.putExtra("com.ellador.lagudianpiesesha.extra.PLAYLIST_ID",
                                    current.id);
                        }
                        startIntent.putExtra("com.ellador.lagudianpiesesha.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio472980_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startIntent.putExtra("com.ellador.lagudianpiesesha.extra.TITLE", title);

                        Intent loadIntent =
                                Audio472980_PlaylistManager.loadIntent(this, "Audio472980_playlist.json");
                        startIntent.putExtra("com.ellador.lagudianpiesesha.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playTrackIntent =
                                PendingIntent.getService(this, requestCode, startIntent, 0);
                        // Without a pending intent the download is not started and a toast reports
                        // it.
                        if (playTrackIntent == null) {
                            Toast.makeText(Audio472980.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service is called directly; otherwise a DOWNLOAD
                        // intent reaches it through startService.
                        if (cacheService != null) {
                            cacheService.startDownload(currentItem.url, false,
                                    true, playTrackIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ellador.lagudianpiesesha.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI",
                                    currentItem.url);
                            downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY_INTENT",
                                    playTrackIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Download without auto play; the same two routes are used as in group 11.
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(currentItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.ellador.lagudianpiesesha.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI",
                                currentItem.url);
                        downloadIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancels only a queued or running download, and needs the connected cache service for
            // its state. The cancel intent names the URL, a timestamp and the current cache file.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        AudioCacheService cache = cacheService;
                        String url = currentItem.url;
                        if (cache.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.State state = cache.cacheMap.getStatus(url);
                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.ellador.lagudianpiesesha.FileDownloader.action.CANCEL",
                                        null, cache.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.ellador.lagudianpiesesha.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.ellador.lagudianpiesesha.extra.AUDIO_CACHE_FILENAME",
                                        cache.currentFilename);
                                cache.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(index);
                return true;
            // Pause and stop apply only when the service is on this playlist and the row is
            // playable; other rows are ignored.
            case 16:
                if (service != null && playlist != null &&
                        playlist.matches(service.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    Intent intent =
                            new Intent(service.getPauseAction(), null, this,
                                    service.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (service != null && playlist != null &&
                        playlist.matches(service.getPlaylist()) &&
                        playlist.isPlayable(index)) {
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    Intent intent =
                            new Intent(service.getStopAction(), null, this,
                                    service.getClass());
                    startService(intent);
                }
                return true;
            // Resets the stored position of the row to 0. When the service is on this list and the
            // row is playable, the player also seeks to 0. Either way the cache service's saved
            // progress is zeroed, and rows are redrawn only when something was reset.
            case 18:
                if (service != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(service.getPlaylist()) && playlist.isPlayable(index)) {
                        service.startIndex = 0;
                        service.setAutoStart(false);
                        service.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not connected.
            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(currentItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.ellador.lagudianpiesesha.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.ellador.lagudianpiesesha.extra.FROM_URI",
                                currentItem.url);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the view and the playlist. It inflates the control bar, wires buttons and the list,
     * restores saved state, and then chooses where the playlist comes from. A running expansion is
     * left to finish, a persisted playlist is loaded, and otherwise one is built from the resource
     * arrays and shown at once. It ends by routing volume keys, preparing the content ad and
     * applying the toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio472980_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, which lets RecyclerView skip remeasuring.
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (classIndex == -1) {
            // Position of this activity in the list of top-level activity classes.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int found = -1;
            // Entries are class names relative to the package, so each is prefixed with the
            // package name and a dot before comparing with the full name.
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    found = i;
                    break;
                }
            }
            classIndex = found;
        }

        // True when the info dialog was open or a lookup was in progress. This makes onCreate load
        // the playlist with a 0 age instead of the day limit.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            infoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            // Restores the last title before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            showProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY, -1);
        }

        // Only an explicit KEY_AUTO_PLAY index triggers auto play from this activity.
        autoPlayFirst = false;

        if (!Audio472980_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isPersisted(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist at most once per day, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(Audio472980.this);
                builder.storePath = "Audio472980/playlist_903041_636870_472980";
                builder.builderSource = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;

                Resources res = getResources();
                String[] urls =
                        res.getStringArray(R.array.Audio472980_track_files);
                String[] titles =
                        res.getStringArray(R.array.Audio472980_track_titles);
                String[] descriptions =
                        res.getStringArray(R.array.Audio472980_track_descriptions);
                String[] types =
                        res.getStringArray(R.array.Audio472980_track_types);
                // The four arrays are the same ones whose ids expandPlaylist passes to the
                // manager.
                builder.setTracks(urls, titles, descriptions, types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.defaultMode = getSavedPlaylistMode();
                builder.defaultRepeat = getSavedRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();
                // A playlist built from resources is shown at once, without waiting for a
                // broadcast.
                refreshList();
            }
        } else {
            // On recreation these flags came from the Bundle; on a fresh start they are derived
            // here. The spinner shows while the manager is still busy, and its broadcast finishes
            // the job.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isPersisted(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio472980_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.prepareContentAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Opaque white asks applyToolbarColor to take the colour from the toolbar theme;
        // onToolbarSwatchReady can override it later.
        applyToolbarColor(0xffffffff);
    }

    /**
     * Dialog 2 is the track-info dialog, with a view kept in infoView so onPrepareDialog and
     * onSaveInstanceState can reach it; both closing paths clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog shown during a metadata lookup, and cancelling it stops the
     * task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder =
                        new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                return dialogBuilder.setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The task is cancelled with interrupt, and the managed dialog is removed
                        // so it is not restored with a stale item.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share to the toolbar, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier through showProgress is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.prepareContentAd();
    }

    /**
     * Cancelling the task and dropping the service reference stop callbacks from touching this
     * instance after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow actions; anything left with result false goes to the base
     * class. Refresh stores the list position and then rebuilds the playlist from resources. The
     * repeat entries need a playlist and are silent, without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                result = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's loaded title, plus the URL when the item's
                // showUrl is set. It falls back to the playlist's current item, and then to the
                // activity title.
                String nowPlaying = "";
                if (service != null && service.isLoaded()) {
                    String title = service.getTrackTitle();
                    // The no_track placeholder is not worth sharing and is skipped.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, classIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (service != null) {
                    Intent intent =
                            new Intent(service.getStopAction(), null, this,
                                    service.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * The list position is stored each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each info row from the track fields. Each row has a heading, a separator line
     * and a text view, and the three are hidden together when the field is empty. Dialog 3 starts
     * the metadata task that suits pendingItem: URL lookup for live streams, asset or file lookup
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && infoView != null) {
                    TextView text = (TextView)infoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackTitle != null && trackTitle.length() > 0)
                            text.setText(trackTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View label = infoView.findViewById(R.id.artist_line);
                    text = (TextView)infoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    label = infoView.findViewById(R.id.album_line);
                    text = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    label = infoView.findViewById(R.id.year_line);
                    text = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    label = infoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    label = infoView.findViewById(R.id.description_line);
                    text = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (label != null)
                            label.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // Posted so the scroll happens after layout, when the description's
                            // height is known.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Start loading the track info for the pending item.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A URL matching lastBadHtml skips the lookup and shows the dialog with
                        // empty info.
                        if (isNotLastBad(item.url)) {
                            UrlTrackInfoCallback callback = new UrlTrackInfoCallback(this, item);
                            UrlMetadataTask task = new UrlMetadataTask(callback);
                            loadTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            loadTask = task;
                            try {
                                String url = item.url;
                                // A restored dialog can come before the saved playlist is loaded
                                // again; its folder is the store path the playlist is built with.
                                String folder = playlist != null ? playlist.folder : "Audio472980/playlist_903041_636870_472980";
                                // For example, folder "F" and url "a.mp3" give "F/a.mp3", while a
                                // null or empty folder uses the url alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetFailedRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            loadTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without a pending item, for example when a restored dialog had none saved, a
                    // not-found runnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoNotFoundRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getSavedPlaylistMode();
                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the same
     * as in setRingtoneWithPermission. A denial, or an empty result from an interrupted request, sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, including codes handled by the base class.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When a persisted playlist is used, returning to the activity re-expands or reloads it
        // according to the manager's last status. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio472980_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration-change recreation; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info scroll offset is taken from the live
     * view, and only while the dialog is shown. pendingItem is saved only when a lookup is in
     * progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is already in place or requested, using the START
     * action with player type 0. It binds the cache service on every start, since onStop unbinds
     * it each time. It then registers the three local receivers, with null fields marking which
     * are missing. The UI refresh at the end shows the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bind from being issued before the first connection
        // arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent =
                    new Intent("com.ellador.lagudianpiesesha.audio.action.START", null, this,
                            AudioService.class);
            serviceIntent.putExtra("com.ellador.lagudianpiesesha.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellador.lagudianpiesesha.broadcast.STATE_CHANGED");
            filter.addAction("com.ellador.lagudianpiesesha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellador.lagudianpiesesha.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellador.lagudianpiesesha.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellador.lagudianpiesesha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ellador.lagudianpiesesha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellador.lagudianpiesesha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Called before the connection callback, so the controls start disabled when the service
        // is not yet reachable.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves the playlist when it is persisted and the manager is idle, cancels
     * the cache sync, unbinds both services and unregisters the receivers. Cached views are
     * dropped, so the next start looks them up fresh, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // No save is started while the manager is saving or expanding, so writes of the same
            // file do not overlap.
            if (!Audio472980_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unconditional, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A primary colour other than opaque white tints the control bar; the title text colour
     * becomes the active colour for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout container =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the field, takes the
     * saved modes, is merged with the service's playing state and is shown. A load that found
     * nothing falls back to expanding from resources. Errors stop the spinner only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The match is checked before the field is replaced. A service without a playlist
                // counts as matching, while a missing service does not.
                boolean playlistsMatch = true;
                if (service == null ||
                        (service.getPlaylist() != null && !service.getPlaylist().matches(playlist))) {
                    playlistsMatch = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();

                Playlist loadedPlaylist = Audio472980_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    mergePlaylist(playlist);
                    refreshList();
                    refreshIndicators();

                    // A loaded playlist is written back straight away; the expanded branch below
                    // does not save, as the manager does that itself after expanding.
                    savePlaylist();

                    // When the service was on the old list, it is moved to the new instance so
                    // both share one object.
                    if (playlistsMatch) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (service != null && isServiceOnPlaylist() &&
                            service.getState() == AudioService.PlayerState.Paused)
                        startBlink();
                }
            } else if ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistsMatch = true;
                if (service == null ||
                        (service.getPlaylist() != null && !service.getPlaylist().matches(playlist))) {
                    playlistsMatch = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();

                Playlist loadedPlaylist = Audio472980_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;
                    mergePlaylist(playlist);
                    refreshList();
                    refreshIndicators();

                    if (playlistsMatch) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ellador.lagudianpiesesha.Audio472980.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.ellador.lagudianpiesesha.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts: state changes, position,
     * now-playing text and errors. Every broadcast is ignored while the service is on another
     * playlist, so that list's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnPlaylist())
                return;
            if ("com.ellador.lagudianpiesesha.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.STATE");
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button and a reset position before any audio
                    // plays.
                    case Preparing:
                        if (service != null)
                            setTrackTitle(service.getTrackTitle());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // A stopped player blanks the title, except when it already shows
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ellador.lagudianpiesesha.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.ellador.lagudianpiesesha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.ellador.lagudianpiesesha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.ellador.lagudianpiesesha.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped player with a real status keeps the title
                // blank, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (service != null && service.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ellador.lagudianpiesesha.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra("com.ellador.lagudianpiesesha.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Brings cache entries for this playlist in line with the files and with playback, on a worker
     * thread. A merged entry whose file is gone is unmerged, and a downloaded entry is merged or
     * reset to NONE depending on its file. With the service known, queued entries are downloaded
     * and the service's current track is marked. doInBackground returns true when anything
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio472980 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount is enough, since only the files' existence is checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean autoDownload = NetworkUtil.isAutoDownloadAllowed();

                if (activity.service != null) {
                    boolean onPlaylist = activity.playlist.matches(
                            activity.service.getPlaylist());
                    AudioItem serviceItem
                            = (onPlaylist ? activity.service.getCurrentItem() : AudioItem.createEmpty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;
                        // URLs are compared after normalizeUrl and ignoring case; a null URL on
                        // either side means no match.
                        boolean sameTrack =
                                (serviceItem != null && audioItem.url != null && serviceItem.url != null &&
                                        AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(
                                                AudioItem.normalizeUrl(serviceItem.url)));

                        if (activity.cacheService.isReady(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            // Keep the merged state in line with the file on storage.
                            if (item.merged) {
                                // For example, an entry merged with file "t.mp3" is unmerged when
                                // that file is missing or storage is unmounted.
                                if (!(storageAvailable && activity.isCachedFile(item.filename))) {
                                    activity.cacheService.setMerged(url, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.State.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFile(item.filename)) {
                                    activity.cacheService.setMerged(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                }
                                result = true;
                            }

                            CacheItem.State itemState = item.state;
                            // Queued entries start downloading only when auto download is allowed,
                            // and live or non-cacheable items are skipped.
                            if (autoDownload && itemState == CacheItem.State.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            } else if ((itemState == CacheItem.State.PLAYING ||
                                    itemState == CacheItem.State.STREAMING) &&
                                    (!onPlaylist || !sameTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.State.STOPPED);
                                result = true;
                            }
                        }

                        // Reflect the state of the track the service is on.
                        if (onPlaylist && sameTrack) {
                            if (activity.service.isPlaying()) {
                                if (activity.service.isStreaming())
                                    activity.cacheService.setStatus(url,
                                            CacheItem.State.STREAMING);
                                else
                                    activity.cacheService.setStatus(url,
                                            CacheItem.State.PLAYING);
                            } else {
                                // A player that is neither playing nor paused leaves the row's
                                // status as it is.
                                if (!activity.service.isPaused())
                                    continue;
                                activity.cacheService.setStatus(url, CacheItem.State.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without the service, only the merged and downloaded states are checked
                    // against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;
                        if (activity.cacheService.isReady(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.merged) {
                                if (storageAvailable && activity.isCachedFile(item.filename))
                                    continue;
                                activity.cacheService.setMerged(url, false);
                            } else {
                                if (item.state != CacheItem.State.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.isCachedFile(item.filename)) {
                                    activity.cacheService.setMerged(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground; a cancelled task leaves the list as it is.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
