/*
 * Owns one MediaPlayer at a time and drives it from start commands (play, pause, stop, previous,
 * next, auto-start) and from player callbacks. play picks the data source in this order: an asset,
 * then a downloaded file in the audio cache, then the network URL. It prepares asynchronously, so
 * playback begins in onPrepared. Every state or track change is announced through
 * LocalBroadcastManager, and the static instance lets the playlist manager swap in a reloaded
 * playlist. When a PLAY names another playlist, the service fires that playlist's load intent and
 * waits for handOver to deliver it.
 */
package com.ellador.lagudianpiesesha;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: asset tracks from the playlist's folder, downloaded
 * tracks from the shared audio cache, the others from their URL. Started with the actions its
 * get*Action methods name, and bound by the screen, which hands it the playlist. It tells of its
 * state, track and position in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state after a
     * failure.
     */
    enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION = "com.ellador.lagudianpiesesha.audio.action.";
    private static final String EXTRA = "com.ellador.lagudianpiesesha.extra.";
    /**
     * The running instance, to which the playlist manager hands a reloaded or re-expanded playlist.
     */
    private static AudioService instance;

    /**
     * Bound to the main looper, so the work handOver posts from another thread runs where commands
     * and player callbacks run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because handOver assigns it from the playlist manager's thread while commands read
     * it on the main thread.
     */
    private volatile Playlist playlist;
    /**
     * The track played when playback starts by itself (autoStart) or PLAY names no track.
     */
    int startIndex;
    private boolean autoStart;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while the current source is the network URL; play sets it for each track.
     */
    private boolean streaming;
    /**
     * A PLAY for a playlist this service does not hold waits here until that playlist is loaded.
     */
    private String pendingPlaylistId;
    /**
     * Stored together with pendingPlaylistId and passed unchanged to play when that playlist
     * arrives.
     */
    private int pendingIndex;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the playlist manager's thread. A playlist matching the one the service holds is
     * taken at once, so before the manager's broadcast reaches the screen; one that a PLAY waits for
     * is played on the main thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null)
            return;
        // For a matching playlist, the current track is found in the new list through equals, so a
        // reordered list keeps the same track current.
        if (newPlaylist.matches(service.playlist)) {
            // With nothing played yet, a loaded playlist keeps its saved current track.
            if (service.currentItem != null)
                newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(service.currentItem));
            service.playlist = newPlaylist;
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The id check runs on the main thread, so a wait that has since been replaced or
                // cleared does not start playback.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = newPlaylist;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared only by this same instance in onDestroy, so handOver reaches the
        // live service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens for it.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load is requested only when the PLAY names a playlist other than the one held,
            // e.g. id "b" while "a" is held; the track then plays when handOver brings "b".
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later playlist with that id is
                    // not played.
                    pendingPlaylistId = null;
                }
            } else if (state == PlayerState.Paused && currentItem != null && playlist != null
                    && (index == -1 || currentItem.equals(playlist.getItem(index)))) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // An index outside the playlist, including -1, falls back to startIndex.
                play(playlist != null && playlist.isValidIndex(index) ? index : startIndex);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // play runs only when previous returns true, and then plays the index that previous
            // left current.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        } else if ((ACTION + "START").equals(action) && autoStart && state == PlayerState.Stopped) {
            play(startIndex);
        }
        // START_NOT_STICKY means a killed service is not recreated until the next command arrives.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // An index that isPlayable rejects leaves the current player and track untouched.
        if (playlist == null || !playlist.isPlayable(index))
            return;
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cache is looked up under the file name "audio_cache.dat". With no map registered, or
        // with the track not downloaded, cachedPath is "", which names no existing file, so the
        // URL is streamed.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String cachedPath = cache != null && cache.isDownloaded(currentItem.url) ? cache.getPath(currentItem.url) : "";
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder, e.g. folder "music" and url
                // "a.mp3" open "music/a.mp3"; openFd needs the asset stored uncompressed.
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                descriptor.close();
            } else if (new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(currentItem.url);
            }
            // TRACK_CHANGED goes out before Preparing, so receivers already know the new track
            // when the state change arrives.
            broadcast(new Intent("com.ellador.lagudianpiesesha.broadcast.TRACK_CHANGED"));
            setState(PlayerState.Preparing);
            broadcast(new Intent("com.ellador.lagudianpiesesha.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getString(R.string.listening_to, getTrackTitle())));
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source ends in fail, which releases this half-built
            // player.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /**
     * The track cannot be played: playback stops and ERROR tells why.
     */
    private void fail() {
        String message = getString(R.string.unable_to_play, getTrackTitle());
        stop();
        // ERROR is sent after the Stopped state change that stop broadcasts.
        broadcast(new Intent("com.ellador.lagudianpiesesha.broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist's repeat mode decides: the same track, the next one (the first
     * after the last with ALL_TRACKS) or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED lets the playlist apply its repeat mode, unlike the MANUAL reason used for
        // NEXT.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Every call broadcasts, even when the state does not change, such as a stop while already
        // stopped.
        broadcast(new Intent("com.ellador.lagudianpiesesha.broadcast.STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Receivers' intent filters must include the default category, because every category on
        // an intent has to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * A track is loaded once it is prepared, while it plays or is paused.
     */
    boolean isLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isLoadingTrack() {
        return state == PlayerState.Preparing;
    }

    boolean isStreaming() {
        // streaming keeps its last value after the player is released, so the player check makes
        // this false once stopped.
        return player != null && streaming;
    }

    /**
     * The position in milliseconds, or -1 with no track loaded.
     */
    int getPosition() {
        // Preparing also returns -1, because the position is read only from a prepared player.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    /**
     * Seeks are ignored while preparing or stopped, and POSITION_CHANGED carries the requested
     * position rather than one read back from the player.
     */
    void seekTo(int position) {
        if (isLoaded()) {
            player.seekTo(position);
            broadcast(new Intent("com.ellador.lagudianpiesesha.broadcast.POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    String getTrackTitle() {
        if (currentItem == null)
            return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF here and SEQUENTIAL below are the values reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The actions are built from ACTION, e.g. "com.ellador.lagudianpiesesha.audio.action.PLAY",
     * and senders must use these exact strings for onStartCommand to match them.
     */
    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPrevAction() {
        return ACTION + "PREV";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
