/*
 * Playback service built around one MediaPlayer per track. onStartCommand turns the action intents
 * into play, pause, stop and changeTrack. play chooses the data source and calls prepareAsync;
 * onPrepared then starts the track, and onCompletion advances the playlist. Every state change
 * goes through setState, which mirrors it into the playlist, runs the once-a-second position
 * ticker while playing, and broadcasts it. A PLAY for a playlist the service does not hold waits
 * in pendingPlaylistId until a playlist manager hands over a playlist with that id.
 */
package com.miritix.akon;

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
 * Plays the tracks of one playlist with a MediaPlayer: assets from the playlist's asset folder,
 * remote items from their downloaded copy in the audio cache when there is one, else over the
 * network. Clients bind for a LocalBinder and send the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions with startService; the service reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing counts as neither prepared nor stopped: pause ignores it, seekTo stores the
     * position, getPosition gives -1, and changeTrack treats it as active.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.miritix.akon.audio.action.";

    private static final String BROADCAST_PREFIX = "com.miritix.akon.broadcast.";

    private static final String EXTRA_PREFIX = "com.miritix.akon.extra.";

    /**
     * The cache file the screen makes current in AudioCacheService; downloaded copies are looked
     * up in its map.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running instance, for the playlist managers' static hand-over calls.
     */
    private static AudioService instance;

    /**
     * Milliseconds the next prepared track starts at. It is reset to 0 once used.
     */
    public int resumePosition = 0;

    /**
     * When set, a PLAY of the paused current track continues where it paused instead of
     * starting it again.
     */
    private boolean autoResume = false;

    /**
     * Bound to the main looper, so the ticker and the hand-over runnables run on the main thread,
     * the same thread play is called from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager broadcastManager;

    private MediaPlayer player;

    private Playlist playlist;

    private AudioItem currentItem;

    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Set in play for each track: true only for a remote item with no local copy.
     */
    private boolean streaming;

    /**
     * The playlist a PLAY asked for that the service did not hold, and the track to play once a
     * playlist manager hands it over. Null when nothing waits.
     */
    private String pendingPlaylistId;

    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;

    /**
     * Broadcasts the position every second while playing.
     */
    private final Runnable positionTicker = new Runnable() {

        public void run() {

            AudioService.this.broadcastPosition();

            // Reposts itself, so it keeps firing until setState or releasePlayer removes it.
            AudioService.this.handler.postDelayed(this, 1000);
        }
    };

    /**
     * Clients must send exactly these strings to reach the branches in onStartCommand.
     */
    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    /**
     * A playlist manager loaded a playlist (called on its worker thread). If a PLAY waits for a
     * playlist with its id, the service takes it and plays the requested track.
     */
    static void onPlaylistLoaded(Playlist playlist) {

        handOver(playlist);
    }

    /**
     * A playlist manager expanded a playlist; handled as {@link #onPlaylistLoaded}.
     */
    static void onPlaylistExpanded(Playlist playlist) {

        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {

        // Posting moves the hand-over onto the main thread, so the pending fields and the player
        // are touched only there, even though managers call in from a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            public void run() {

                // Read when the runnable runs, not when it is posted, so a service destroyed in
                // between is skipped.
                AudioService service = instance;

                // Only an exact id match is taken; a playlist with another id, or one arriving
                // when nothing waits, is ignored.
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {

                    // Cleared first, so a second hand-over of the same id does not restart the
                    // track.
                    service.pendingPlaylistId = null;

                    service.setPlaylist(playlist);

                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Cleared in onDestroy only if it still points to this service, so an older instance never
        // unsets a newer one.
        instance = this;

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;

        if (this.getPlayAction().equals(action)) {

            // Defaults to the playlist's current index, raised to 0 when negative; for example, a
            // current index of -1 and no TRACK_INDEX extra plays track 0.
            int index = this.playlist != null ? Math.max(this.playlist.getCurrentIndex(), 0) : 0;

            index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", index);

            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");

            // A PLAY without PLAYLIST_ID, or for the playlist already held, plays at once.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {

                // Not our playlist: have its manager load it; handOver plays the track.
                this.pendingPlaylistId = playlistId;

                this.pendingTrackIndex = index;

                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

                try {

                    // Without a load intent the request still waits, and it is served if a manager
                    // later hands over a playlist with that id.
                    if (loadIntent != null) {

                        loadIntent.send();
                    }

                } catch (PendingIntent.CanceledException e) {

                    // The load intent can no longer be sent, so the request is dropped.
                    this.pendingPlaylistId = null;
                }

            } else {

                this.play(index);
            }

        } else if (this.getPauseAction().equals(action)) {

            this.pause();

        } else if (this.getStopAction().equals(action)) {

            this.stop();

        } else if (this.playlist != null && this.getPreviousAction().equals(action)) {

            // previous and next return whether the cursor moved; at a boundary nothing changes.
            if (this.playlist.previous()) {

                this.changeTrack();
            }

        } else if (this.playlist != null && this.getNextAction().equals(action)) {

            if (this.playlist.next(Playlist.AdvanceReason.MANUAL)) {

                this.changeTrack();
            }
        }

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Releases the player and stops the ticker before the instance is cleared.
        this.releasePlayer();

        if (instance == this) {

            instance = null;
        }

        super.onDestroy();
    }

    /**
     * Makes the track current and prepares it; it starts once prepared. Without a playlist or
     * with an index it does not hold, nothing happens.
     */
    private void play(int index) {

        if (this.playlist == null || !this.playlist.isValidIndex(index)) {

            return;
        }

        // The existing player continues from its paused position without preparing again, but only
        // when resume is enabled, the state is Paused, and the requested index and item are the
        // current ones.
        if (this.autoResume && this.state == PlaybackState.Paused && this.playlist.isCurrentIndex(index)
                && AudioItem.areSame(this.currentItem, this.playlist.getItem(index))) {

            this.player.start();

            this.setState(PlaybackState.Playing);

            return;
        }

        // Any previous player is released before a new one is made, so at most one exists.
        this.releasePlayer();

        this.playlist.setCurrentIndex(index);

        this.currentItem = this.playlist.getItem(index);

        this.player = new MediaPlayer();

        this.player.setOnPreparedListener(this);

        this.player.setOnCompletionListener(this);

        this.player.setOnErrorListener(this);

        this.player.setOnSeekCompleteListener(this);

        // Set before broadcastTrack because getNowPlayingText returns "" while Stopped and would
        // otherwise send an empty text.
        this.setState(PlaybackState.Preparing);

        this.broadcastTrack();

        try {

            if (this.currentItem.isAsset()) {

                AssetFileDescriptor fd = this.getAssets().openFd(this.currentItem.getAssetPath(this.playlist.assetFolder));

                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

                // MediaPlayer keeps its own duplicate of the descriptor once setDataSource
                // returns, so closing it here does not affect playback.
                fd.close();

                this.streaming = false;

            } else {

                String localCopy = this.getLocalCopy(this.currentItem);

                this.streaming = localCopy == null && this.currentItem.isRemote();

                // A local copy takes priority over the network URL; a path that is neither remote
                // nor an asset is passed as it is.
                this.player.setDataSource(localCopy != null ? localCopy : this.currentItem.mediaPath);
            }

            // Asynchronous: onPrepared starts playback later, and onError handles a failed
            // preparation.
            this.player.prepareAsync();

        } catch (IOException | RuntimeException e) {

            // Covers a missing asset, an unusable path and illegal player states; all of them end
            // in fail().
            this.fail();
        }
    }

    /**
     * @return the path of the item's downloaded copy in the audio cache, null when it has none
     */
    private String getLocalCopy(AudioItem item) {

        // Only the map registered under CACHE_FILENAME is consulted; when none is registered,
        // every remote item streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);

        if (cache != null && item.isRemote() && cache.hasEntry(item.mediaPath) && cache.getItem(item.mediaPath).downloaded) {

            String path = cache.getPath(item.mediaPath);

            // An entry marked downloaded whose file has gone is streamed instead of played from
            // disk.
            if (path != null && new File(path).exists()) {

                return path;
            }
        }

        return null;
    }

    private void pause() {

        // Only a playing track pauses; a PAUSE while preparing or stopped is ignored.
        if (this.state == PlaybackState.Playing) {

            this.player.pause();

            this.setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops and releases the player; the now-playing text becomes empty.
     */
    private void stop() {

        this.releasePlayer();

        this.setState(PlaybackState.Stopped);

        // Sent explicitly after STATE_CHANGED so listeners clear the now-playing text.
        this.broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", ""));
    }

    /**
     * The current track cannot be played: stops, then sends ERROR with a message.
     */
    private void fail() {

        // The player is released before the state changes, so no position tick runs against a
        // released player.
        this.releasePlayer();

        this.setState(PlaybackState.Stopped);

        this.broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", this.getString(R.string.error_unable_to_start_audio_service)));
    }

    private void releasePlayer() {

        // The ticker is removed even when there is no player.
        this.handler.removeCallbacks(this.positionTicker);

        if (this.player != null) {

            this.player.release();

            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Applied before start and then cleared, so a saved position affects only this one
        // preparation; seekTo(30000) while stopped makes the next prepared track start at 30 s.
        if (this.resumePosition > 0) {

            mediaPlayer.seekTo(this.resumePosition);
        }

        this.resumePosition = 0;

        mediaPlayer.start();

        this.setState(PlaybackState.Playing);
    }

    /**
     * Advances as the repeat and shuffle modes say, or stops at the end of the playlist.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // When next returns true, the playlist already points at the new track, which play then
        // prepares.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.COMPLETED)) {

            this.play(this.playlist.getCurrentIndex());

        } else {

            this.stop();
        }
    }

    /**
     * The player reports the new position once a seek is done, not before.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

        this.broadcastPosition();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        this.fail();

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Plays the playlist's new current track; while stopped the cursor moves and its item becomes
     * the current item, and the state broadcast lets the screen redraw its list.
     */
    private void changeTrack() {

        // While stopped nothing is prepared; only currentItem and a STATE_CHANGED broadcast
        // change.
        if (this.isStopped()) {

            this.currentItem = this.playlist.getCurrentItem();

            this.setState(PlaybackState.Stopped);

        } else {

            // A preparing, playing or paused track moves to the new one; a paused player resumes
            // in place only if play's resume test holds.
            this.play(this.playlist.getCurrentIndex());
        }
    }

    /**
     * Keeps the playlist's player state, runs the position ticker while playing and broadcasts
     * STATE_CHANGED with the state's name.
     */
    private void setState(PlaybackState state) {

        this.state = state;

        if (this.playlist != null) {

            // Keeps playlist.playerState in step with the service, so anything reading the
            // playlist sees the same state.
            this.playlist.playerState = state;
        }

        // Removing before reposting keeps at most one ticker pending; the first tick after Playing
        // comes 1000 ms later.
        this.handler.removeCallbacks(this.positionTicker);

        if (state == PlaybackState.Playing) {

            this.handler.postDelayed(this.positionTicker, 1000);
        }

        this.broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name()));
    }

    private void broadcastTrack() {

        // Carries the index play has just made current.
        this.broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
                .putExtra(EXTRA_PREFIX + "TRACK_INDEX", this.playlist.getCurrentIndex()));

        this.broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", this.getNowPlayingText()));
    }

    private void broadcastPosition() {

        // getPosition's -1 for an unprepared track is sent as 0.
        this.broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", Math.max(this.getPosition(), 0)));
    }

    private void broadcast(Intent intent) {

        // LocalBroadcastManager requires every category of the intent to be in a receiver's
        // filter, so receivers must list Intent.CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        this.broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() { return this.playlist; }

    /**
     * Takes the playlist as the one played from; the track now playing goes on. The playlist's
     * player state follows the service's.
     */
    public void setPlaylist(Playlist playlist) {

        // No track change or broadcast happens here; currentItem and the player keep going even if
        // the new playlist lacks that track.
        this.playlist = playlist;

        if (playlist != null) {

            // The new playlist takes the service's current state at once.
            playlist.playerState = this.state;
        }
    }

    /**
     * Read only by play's resume test.
     */
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    public Playlist.PlaylistMode getPlaylistMode() {

        // Without a playlist, sequential play and no repeat are reported.
        return this.playlist != null ? this.playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {

        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {

        // Ignored without a playlist; the mode is stored on the playlist, so it does not carry
        // over to a playlist set later.
        if (this.playlist != null) {

            this.playlist.repeatMode = repeatMode;
        }
    }

    /**
     * @return the position in ms, -1 when no track is prepared
     */
    public int getPosition() { return this.isPrepared() ? this.player.getCurrentPosition() : -1; }

    /**
     * @return the duration in ms, -1 when no track is prepared or it has none (a live stream)
     */
    public int getDuration() {

        int duration = this.isPrepared() ? this.player.getDuration() : -1;

        // A duration of 0 or less, as for a live stream, is reported as -1.
        return duration > 0 ? duration : -1;
    }

    public boolean isPlaying() { return this.state == PlaybackState.Playing; }

    /**
     * @return true once the current track is prepared: it is then playing or paused
     */
    public boolean isPrepared() { return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused; }

    public boolean isPaused() { return this.state == PlaybackState.Paused; }

    public boolean isStopped() { return this.state == PlaybackState.Stopped; }

    /**
     * @return true when the current track comes over the network rather than from a local copy
     */
    public boolean isStreaming() { return this.streaming; }

    public PlaybackState getState() { return this.state; }

    /**
     * @return the current track's title (its media path when untitled), "" when stopped
     */
    public String getNowPlayingText() {

        if (this.currentItem == null || this.state == PlaybackState.Stopped) {

            return "";
        }

        String title = this.currentItem.title;

        // A null or empty title falls back to the media path.
        return title != null && title.length() > 0 ? title : this.currentItem.mediaPath;
    }

    /**
     * @return the track last made current, null before the first
     */
    public AudioItem getCurrentItem() { return this.currentItem; }

    /**
     * Seeks the prepared track; before it is prepared the position is where it will start.
     */
    public void seekTo(int millisecs) {

        if (this.isPrepared()) {

            // The new position is broadcast from onSeekComplete, once the seek is done.
            this.player.seekTo(millisecs);

        } else {

            // While stopped or preparing, the value waits for onPrepared; seekTo(5000) during
            // preparation starts the track at 5 s.
            this.resumePosition = millisecs;
        }
    }
}
