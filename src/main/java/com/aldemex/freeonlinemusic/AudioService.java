/*
 * Plays a playlist's tracks with MediaPlayer, driven by start intents carrying the ACTION_*
 * strings and by direct calls from bound screens. It holds one Playlist and one MediaPlayer:
 * startCurrent builds a new player for the playlist's current item and prepares it asynchronously,
 * onPrepared starts it, and onCompletion advances the playlist or stops. Every state change is
 * written to the playlist and broadcast locally. A play request for a playlist it does not hold is
 * parked while that playlist loads through a PendingIntent, and onPlaylistLoaded, posted to the
 * main thread, carries it out.
 */
package com.aldemex.freeonlinemusic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the items of the playlist a station screen hands over, with MediaPlayer: an asset of the
 * playlist's folder, a file the audio cache downloaded, or a URL. Its state goes out as local
 * broadcasts, and a notification keeps it in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startCurrent until onPrepared; only Playing and Paused have a prepared
     * player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.aldemex.freeonlinemusic.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 2427;

    /** The running instance, for the PlaylistManagers' static calls; null when none runs. */
    private static volatile AudioService instance;

    /** Written by the screens before each control call and echoed in STATE_CHANGED. */
    public int playerType;

    /**
     * Set by screens or by the static playlist callbacks; previous and next do nothing while it is
     * null.
     */
    private Playlist playlist;
    /**
     * Released and set to null on every track change and stop; a new one is built for each track.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True when the current track is read from its URI rather than an asset or a cached file.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;
    /**
     * Tied to the main looper so the static callbacks do their work on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** A download-and-play request waiting for its playlist to load. */
    private String autoPlayPlaylistId;
    /**
     * -1 together with a null id means no request is pending.
     */
    private int autoPlayIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        // Notification channels exist only from Android O; on older versions the channel id is not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Published last, after the broadcaster is ready, so the static callbacks never see a
        // half-built service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so callbacks arriving during shutdown find no instance.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    /** Any bind intent, START or PLAY, gets the binder; the action is not run. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Service contract allows a null intent; it then matches no action.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous() returns nothing, so the track always restarts here.
                playlist.previous();
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false nothing changes and the current track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                changeTrack();
            }
        }
        // Not sticky: after the process is killed the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent) {
        // -1 means the playlist's current track, resolved in play().
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Also true when no playlist is held; a request without a playlist id always goes to
        // play().
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download and play for a playlist this service does not hold: load it first, and
            // play once the PlaylistManager reports it through onPlaylistLoaded.
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Stored before send(), so a load that finishes quickly still finds the pending
                // request.
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the request, so a later load does not start
                    // playback.
                    setAutoPlay(false);
                }
            }
            // Playback for this request can now only start from onPlaylistLoaded; without a load
            // intent the request is dropped.
            return;
        }
        play(index);
    }

    /** Plays the track at index, or the current one for -1; resumes it when it is paused. */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) return;
        // A negative current index is raised to 0, so a playlist with no current track starts at
        // its first item.
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // Resumes only when the same track is asked for; any other index, or no player, starts a
        // track from scratch.
        if (state == PlaybackState.Paused && player != null && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            // Repeated on resume because pause() left the foreground state.
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrent();
    }

    private void changeTrack() {
        // Screens hear of the new track before its Preparing state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        startCurrent();
    }

    private void startCurrent() {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            // Only remote FILE URLs are looked for in the cache, at the same SHA-1 path the cache
            // writes to.
            final File cached = currentItem.isDownloadable() ? new File(AudioCacheMap.getCachedPath(currentItem.uri)) : null;
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor descriptor = getAssets().openFd(
                        folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closed once setDataSource has taken the descriptor.
                descriptor.close();
            } else if (cached != null && cached.isFile()) {
                // A cached file on disk is played instead of the network copy.
                player.setDataSource(cached.getPath());
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // onPrepared or onError follows later on this service's callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure, including a missing asset, goes out as an error broadcast and stops the
            // service.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC advance decides through the playlist whether another track follows; otherwise
        // the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            changeTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
        // Sent before stop(), so receivers get the error before the Stopped state.
        stop();
    }

    private void pause() {
        // Does nothing in Preparing, Paused or Stopped.
        if (state != PlaybackState.Playing) return;
        player.pause();
        // Broadcast so screens can show where the track was paused.
        broadcastPosition(player.getCurrentPosition());
        setState(PlaybackState.Paused);
        // false leaves the foreground state but keeps the notification shown.
        stopForeground(false);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // The service ends itself on every stop, including errors and the end of a playlist.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The playlist's state is written before the broadcast, so redrawn rows see it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // Echoes whatever playerType the last screen wrote.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Tapping it opens the playlist's screen: a playlist's id is its screen's class name. */
    private android.app.Notification buildNotification() {
        // The class is set by name, so the playlist's id must name an activity in this package.
        final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), open, 0))
                .build();
    }

    public PlaybackState getPlaybackState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    /** Keeps the playlist for later control calls; playback does not start. */
    public void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }

    /** Only false is passed: a screen that takes control drops a pending download-and-play. */
    public void setAutoPlay(boolean autoPlay) {
        if (!autoPlay) {
            autoPlayPlaylistId = null;
            autoPlayIndex = -1;
        }
    }

    /** Milliseconds into the current track, or -1 when nothing is prepared. */
    public int getPosition() {
        // In Preparing the player is not ready, so -1 is returned.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /**
     * stop() clears currentItem, so both checks together mean a track was started and not stopped.
     */
    public boolean hasCurrentTrack() { return state != PlaybackState.Stopped && currentItem != null; }

    /** Played from the network, not from an asset or a cached file. */
    public boolean isStreaming() { return hasCurrentTrack() && streaming; }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() { return hasCurrentTrack() ? currentItem : null; }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Rewinds the current track; the state stays as it is. */
    public void resetTrack() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            // Works while paused too; the broadcast tells screens the position is back at 0.
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPrevAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    /** Called on a PlaylistManager's worker thread; plays a download-and-play request's track. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // Nothing to do when the service stopped before the load finished.
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the playlist of the pending request starts playback; other loads are
                // ignored.
                if (loaded.id != null && loaded.id.equals(service.autoPlayPlaylistId)) {
                    final int index = service.autoPlayIndex;
                    // Cleared before play, so a second report of the same playlist does not
                    // restart it.
                    service.setAutoPlay(false);
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /** Called on a PlaylistManager's worker thread; the service takes up its playlist's new tracks. */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a newer copy of the playlist already held replaces it; the player is not
                // restarted.
                if (service.playlist != null && expanded.id != null && expanded.id.equals(service.playlist.id)) {
                    service.setPlaylist(expanded);
                }
            }
        });
    }
}
