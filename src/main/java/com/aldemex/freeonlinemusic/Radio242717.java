/*
 * Screen for one fixed radio playlist that drives a bound AudioService. It builds or loads the
 * playlist, lists it in a RecyclerView, sends play, pause, stop, prev and next intents, and
 * mirrors the service's broadcasts in its controls. The playlist comes either straight from
 * resource arrays or from Radio242717_PlaylistManager, which answers LOAD, EXPAND and SAVE intents
 * with local broadcasts that PlaylistManagerReceiver applies. The service connection and both
 * receivers exist only between onStart and onStop. A long press on a row offers sharing or track
 * info: dialog 3 starts a fetch in onPrepareDialog, and the fetch ends by showing dialog 2.
 */
package com.aldemex.freeonlinemusic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Radio242717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AudioContextMenuListener {
  /**
   * One checker is shared by every instance, and isParentReachable asks it whether the "material"
   * parent can be reached from this screen.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means not looked up yet; onCreate resolves it once.
   */
  int appNameResId = -1;
  /**
   * Last text given to setTrackTitle. It is saved as StatusText, and the Stopped and
   * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track placeholder to decide whether
   * to blank the title.
   */
  private String statusText;
  private Toast toast = null;
  /**
   * Tint for the play, pause and stop icons and for the title and time text. It keeps this
   * starting value until a swatch text colour or the toolbar theme replaces it.
   */
  private int controlColor = -536870913;
  /**
   * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds only while
   * it is false, and onStop unbinds when either this or serviceBinding is set.
   */
  private boolean serviceBound = false;
  /**
   * Set before bindService so that onStart does not bind a second time while a connection is
   * pending.
   */
  private boolean serviceBinding = false;
  /**
   * Gates the share entry in row menus and the share handling in onContextItemSelected.
   */
  private boolean shareAllowed = true;
  /**
   * Read in onCreateOptionsMenu: true pins the share item to the toolbar, and false removes the
   * item from the menu.
   */
  private boolean showShareAction = true;
  /**
   * Current phase of the pause blink. Each tick shows the time view when this is true and hides it
   * when false, then flips it, so the view alternates on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so Runnables posted to it run on
   * that thread, where dialogs can be removed and shown.
   */
  private final Handler handler = new Handler();
  private View trackInfoView;
  /**
   * Vertical offset of the scroll view in dialog 2. onSaveInstanceState captures it while the
   * dialog is open and onCreate restores it. onPrepareDialog reapplies it, and every new item
   * resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Text for the sections of dialog 2, filled by fillTrackInfo or the track info callback and read
   * by onPrepareDialog. A null or empty value hides its section. All six survive recreation
   * through the instance state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
   * lookup ends, fails or is cancelled. It is saved as GettingTrackInfo, so a recreated activity
   * knows a lookup was still pending.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata fetch, kept so that cancelling dialog 3 or onDestroy can cancel it. It is
   * null when no lookup is running.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Read from the AutoPlayTrack intent extra; -1 means none. It is used once and then reset.
   */
  private int autoPlayTrack = -1;
  /**
   * True when the track arrays describe a playlist that the manager must load or expand. Only then
   * does onCreate go through loadPlaylist, onRestart reload or expand, and onStop save.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once both the playlist and the service are present.
   * refreshPlaylistAdapter and onServiceConnected clear it after acting on it.
   */
  private boolean playFirstPending;

  /**
   * A value of -1 means no swatch text colour, so the toolbar theme's foreground is used. If there
   * is no theme either, controlColor keeps its previous value.
   */
  private void applyToolbarTheme(int swatchTextColor) {
    if (swatchTextColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        // The toolbar theme is wrapped around this context so that its primary text colour can be
        // resolved, and that colour becomes the tint.
        swatchTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
        this.controlColor = swatchTextColor;
      }
    } else {
      this.controlColor = swatchTextColor;
    }

    // Every control is looked up and null-checked, because the inflated layout may lack any of
    // them. SRC_IN keeps each icon's shape and replaces its colours with the tint.
    ImageView playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.controlColor);
    }

    TextView timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(this.controlColor);
    }

    ImageView stopButton = findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * False for a null uri. In onPrepareDialog a false result skips the stream metadata query.
   */
  private boolean differsFromLastBadUrl(String uri) {
    // With lastBadUrl null, any non-null uri counts as different, since equals(null) is false.
    // With lastBadUrl "u", only a uri other than "u" returns true.
    return uri != null && !uri.equals(this.lastBadUrl);
  }

  /**
   * The builder settings reach the manager through the static setPlaylist, while the intent
   * carries only resource ids and the file name. The result comes back as a PLAYLIST_EXPANDED or
   * ERROR broadcast, and both stop the refresh animation.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio242717_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    // Must equal the folder used in onCreate. Asset lookups in onPrepareDialog receive this
    // folder.
    playlistBuilder.folder = "Radio242717/radio_playlist_826616_266856_242717";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    // Shuffle follows the saved preference, while repeat always starts OFF, matching the list that
    // onCreate builds directly.
    playlistBuilder.shuffleMode = this.getShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    // onCreate uses the same id, so both ways of building the playlist give it the same identity.
    playlistBuilder.id = this.getClass().getName();
    // The playlist goes into the static slot before startService, so it is already there when the
    // EXPAND intent is handled.
    Radio242717_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
    expandIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242717_track_files);
    expandIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242717_track_titles);
    expandIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242717_track_descriptions);
    expandIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242717_track_types);
    expandIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242717_playlist.json");
    expandIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    this.startRefreshAnimation();
  }

  /**
   * onCreate passes 86400000 ms (24 × 60 × 60 × 1000, one day) and 0 while track info is pending;
   * onRestart passes the one-day value. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
   * the second one triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    // Uses the same file name as savePlaylist and expandPlaylist, so all three work on one saved
    // playlist.
    Intent loadIntent = new Intent("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.action.LOAD", null, this, Radio242717_PlaylistManager.class);
    loadIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242717_playlist.json");
    loadIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    this.startService(loadIntent);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio242717_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * This activity's list. onServiceConnected may swap in the service's matching instance, and
   * PlaylistManagerReceiver replaces it with each loaded or expanded list, so other objects should
   * not keep their own reference to it.
   */
  private Playlist playlist;
  /**
   * Set in onServiceConnected and cleared in onDestroy. Binding completes asynchronously, so most
   * paths check it for null before use.
   */
  private AudioService audioService;
  /**
   * Found only by the Stopped handler and dropped in onStop. While it is null, progressUpdater and
   * POSITION_CHANGED update just the time text.
   */
  private SeekBar seekBar;
  /**
   * Both receivers exist only between onStart and onStop. A null value means the receiver is not
   * registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private LocalBroadcastManager localBroadcastManager;

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * True only when the service holds this activity's playlist, whether or not audio is playing.
   * False until both the service and the playlist are present.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean playing = false;
    if (this.audioService != null && this.playlist != null) {
      playing = this.playlist.matches(this.audioService.getPlaylist());
    }

    return playing;
  }

  /**
   * A named file with mode 0 (MODE_PRIVATE). It holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.aldemex.freeonlinemusic.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Handed over through the static setter, like expandPlaylist. onStop calls this only when the
   * manager is not already saving.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.action.SAVE", null, this, Radio242717_PlaylistManager.class);
    saveIntent.putExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.FILENAME", "Radio242717_playlist.json");
    // This replaces whatever the static slot held, such as the builder's list left there by
    // expandPlaylist, so the file receives the list currently on screen.
    Radio242717_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  /**
   * Writes to this activity's private preferences. -1 means no row is fully visible, as with an
   * empty list, and is stored as 0. refreshPlaylistAdapter reads listIndex back.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == -1) {
        topIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          // Without a playlist only listIndex is written, and any earlier playerState and
          // currentTrack values stay in the file unchanged.
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }

  }

  /**
   * The activity's playlist and the service's playlist may be different objects, so both are
   * updated. The mode is also stored under PLAYLIST_MODE. The toast shows only for a non-empty
   * message, which is why menu items pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleMessage) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }

    Playlist audioPlaylist = null;
    if (this.audioService != null) {
      audioPlaylist = this.audioService.getPlaylist();
    }

    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name, which getShuffleMode turns back into a mode with valueOf.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (shuffleMessage != null && shuffleMessage.length() > 0) {
      this.showToast(shuffleMessage);
    }

  }

  /**
   * Chooses the shuffle mode in this order: the name saved under PLAYLIST_MODE, this playlist's
   * mode, the service's mode, then SEQUENTIAL. A saved name that matches no constant makes valueOf
   * throw IllegalArgumentException, so whatever writes the preference must keep using mode.name().
   */
  private Playlist.ShuffleMode getShuffleMode() {
    final String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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

  @Override
  public final void onItemClick(int index) {
    // A negative index, such as -1 for a row with no position, is ignored, so nothing is played
    // and the service is not touched.
    if (index >= 0) {
      this.playTrack(index);
      getEventName();
      this.getActivityTitleForAnalytics();
    }

  }

  /**
   * The group id encodes the action and the item id the playlist index, for onContextItemSelected
   * to decode: 6 track info, 4 share. Track info is added only when the item exists.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // An invalid index or a missing playlist adds nothing, which leaves the menu with no header
    // and no items.
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem track = this.playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        int groupId = 6;
        int itemId = index;
        int order = 0;
        int titleRes = R.string.audio_context_menu_track_info;
        menu.add(groupId, itemId, order, titleRes);
      } else {
        // A null item gets the generic header and no track info entry, but it may still get the
        // share entry below.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.shareAllowed) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * With title "S", artist "A" and year "Y" this gives "S (A, Y)", followed by a space and the uri
   * when the item has a shareable uri. Without a title, the uri alone is used. The result is
   * always wrapped in the listening_to string.
   */
  private String formatTrackText(AudioItem track) {
    // Starts empty and stays empty for a null track or for one with neither a title nor a uri.
    String trackText = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // With only album "B" and year "Y" the title becomes "S (B, Y)". With only an artist "A"
        // it becomes "S (A)". With none of the three it stays "S", without brackets.
        if (haveArtist || haveAlbum || haveYear) {
          String details = title + " (";
          if (haveArtist) {
            details = details + artist;
            if (haveAlbum) {
              details = details + ", " + album;
            }
            if (haveYear) {
              details = details + ", " + year;
            }
          } else if (haveAlbum) {
            details = details + album;
            if (haveYear) {
              details = details + ", " + year;
            }
          } else if (haveYear) {
            details = details + year;
          }

          title = details + ")";
        }

        if (track.hasShareableUri()) {
          trackText = (title.length() > 0 ? title + " " : title) + track.uri;
        } else {
          trackText = title;
        }
      } else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          trackText = track.uri;
        }
      }
    }

    // trackText may be empty here, and the listening_to format is applied to it either way.
    String listeningText = this.getString(R.string.listening_to, trackText);
    return listeningText;
  }

  /**
   * statusText is saved in onSaveInstanceState and restored in onCreate, so the title survives
   * recreation. The view is found lazily because playTrack and onStop clear the cached reference.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }

  }

  /**
   * Caches the time view on first use. If the layout has no such view, the call does nothing.
   */
  private void setCurrentTimeText(String text) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = this.findViewById(R.id.time_current);
    }

    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }

  }

  /**
   * Does nothing unless the service holds this playlist. The title is written only when
   * trackTitleView has been reset by playTrack or onStop; otherwise broadcasts keep it current.
   */
  private void updatePlaybackUi() {
    if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
      if (this.audioService.hasCurrentTrack()) {
        if (this.trackTitleView == null) {
          // getNowPlayingText is the service's text for its current track. Going through
          // setTrackTitle also stores it in statusText, so it is saved with the instance state.
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int pos = this.audioService.getPosition();
        // A position of -1 is shown as 0:00.
        if (pos != -1) {
          this.setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          this.setCurrentTimeText("0:00");
        }

        // The one-second progress updater is scheduled only while playing, and it reposts itself
        // from then on.
        boolean timing = this.audioService.isPlaying();
        if (timing && this.timeCurrentView != null) {
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }

      boolean isPlaying = this.audioService.isPlaying();
      this.updatePlayPauseVisibility(isPlaying);
    }

  }

  /**
   * The flag is forced to false when another playlist holds the service, so this screen shows
   * pause only for its own audio. Exactly one of play and pause is visible.
   */
  private void updatePlayPauseVisibility(boolean playing) {
    if (playing && this.isCurrentPlaylistPlaying()) {
      playing = true;
    } else {
      playing = false;
    }

    if (this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * The adapter is created the first time and only given the new playlist afterwards, which keeps
   * the RecyclerView's adapter instance. The saved top row from savePlaybackState is scrolled back
   * into view.
   */
  private void refreshPlaylistAdapter() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        int rowLayoutResId = R.layout.audio_list_row_radio242717;
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, rowLayoutResId);
        this.recyclerView.setAdapter(playlistAdapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        // 0 is used when nothing was saved, which scrolls to the first row.
        int startIndex = settings.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(startIndex);
        }
      }

      // Auto-play needs both the playlist and the service. It starts only when the service is
      // stopped, or paused on a different playlist, so it never interrupts audio that is playing
      // or paused on this list.
      if (this.playlist != null && this.audioService != null) {
        boolean autoPlay = false;
        boolean samePlaylist;
        // Example: with autoPlayTrack 2 and the service stopped, track 2 plays. If the service is
        // paused on another screen's list, track 2 also plays. If it is paused on this list, or
        // playing anything, the request is dropped without playing.
        if (this.autoPlayTrack >= 0) {
          samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped()) {
            autoPlay = true;
          } else if (this.audioService.isPaused()) {
            autoPlay = !samePlaylist;
          }

          if (autoPlay) {
            this.playTrack(this.autoPlayTrack);
          }

          // The requested track is consumed even when it was not played, so it cannot fire again
          // on a later refresh.
          this.autoPlayTrack = -1;
        } else if (this.playFirstPending) {
          samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
          if (this.audioService.isStopped()) {
            autoPlay = true;
          } else if (this.audioService.isPaused()) {
            autoPlay = !samePlaylist;
          }

          if (autoPlay) {
            this.playTrack(0);
          }
        } else {
          // With nothing pending, this returns before playFirstPending is touched.
          return;
        }

        // Reached after either request was handled, so a consumed autoPlayTrack also clears a
        // pending play-first request.
        this.playFirstPending = false;
      }

    }
  }

  /**
   * Selects the row, hands the service this playlist object and then sends the play intent, so
   * TRACK_INDEX refers to this list. With no adapter item or no bound service, only the local
   * current index changes. recyclerView must already exist, since it is used without a null check.
   */
  private void playTrack(int listIndex) {
    if (this.playlist != null) {
      // The local index moves even when the adapter has no item at that position or no service is
      // bound, so the list selection can change without playback.
      this.playlist.setCurrentIndex(listIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
      track = adapter.getItem(listIndex);
    }

    if (track != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      // The same player type that every other hand-off in this class gives the service.
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", listIndex);
      this.startService(playIntent);
      // Dropping the cached view makes updatePlaybackUi fetch it again and write the new
      // now-playing title.
      this.trackTitleView = null;
      // Not yet bound: binding with the play intent makes onServiceConnected refresh the UI once
      // the connection is up.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.updatePlaybackUi();
      }
    }

  }

  /**
   * When the refresh menu item does not exist yet, the flag defers the start to
   * onCreateOptionsMenu. The flag is also kept in the instance state.
   */
  private void startRefreshAnimation() {
    boolean deferIt = true;
    if (this.refreshMenuItem != null) {
      deferIt = false;
      // While the action view is set, the refresh_progress layout stands in for the menu item's
      // icon.
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
    }

    this.progressWhenReady = deferIt;
  }

  /**
   * Also clears the deferred start, so a menu built later does not begin the animation.
   */
  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }

    this.progressWhenReady = false;
  }

  /**
   * True while a refresh animation waits for the menu item to exist. It is saved as
   * StartProgressWhenActionReady, so a recreated activity still starts the animation once its menu
   * is built.
   */
  private boolean progressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
   * saved as NeedRefreshAction.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it,
   * onPrepareDialog fills the view only while it is set, and it is saved as ShowingTrackInfo.
   */
  boolean trackInfoShowing;

  /**
   * Evaluates to "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Stream uri that onPrepareDialog will not query again, kept through recreation under
   * LastBad7Html. It is declared volatile, so a value written from another thread is seen by the
   * main thread.
   */
  volatile String lastBadUrl;
  /**
   * Flashes the elapsed time while paused by flipping the time view's visibility on each tick. It
   * is started on Paused and stopped on Playing, Stopped and Preparing; the view is set VISIBLE
   * again each time it stops.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Until the time view has been looked up, a tick does nothing and the phase does not flip.
      if (Radio242717.this.timeCurrentView != null) {
        if (Radio242717.this.blinkVisible) {
          Radio242717.this.timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          Radio242717.this.timeCurrentView.setVisibility(View.INVISIBLE);
        }

        Radio242717.this.blinkVisible = !Radio242717.this.blinkVisible;
      }
    }
  });
  /**
   * Refreshes position every 1000 ms while the service is playing and stops rescheduling once it
   * is not. It posts on the seek bar when there is one and on the time view otherwise. An unknown
   * position (-1) shows as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Radio242717.this.audioService != null) {
        int pos;

        if (Radio242717.this.seekBar != null) {
          pos = Radio242717.this.audioService.getPosition();
          if (pos != -1) {
            Radio242717.this.seekBar.setProgress(pos);
            String ptText = TimeFormatter.format(pos);
            Radio242717.this.setCurrentTimeText(ptText);
          } else {
            // An unknown position of -1 is passed to the seek bar as it is, while the text shows
            // 0:00.
            Radio242717.this.seekBar.setProgress(pos);
            Radio242717.this.setCurrentTimeText("0:00");
          }

          // The loop ends on its own once the service stops playing, and updatePlaybackUi starts
          // it again when playback is seen.
          if (Radio242717.this.audioService.isPlaying()) {
            Radio242717.this.seekBar.postDelayed(Radio242717.this.progressUpdater, 1000L);
          }
        } else {
          pos = Radio242717.this.audioService.getPosition();
          if (pos != -1) {
            String ptText = TimeFormatter.format(pos);
            Radio242717.this.setCurrentTimeText(ptText);
          } else {
            Radio242717.this.setCurrentTimeText("0:00");
          }

          if (Radio242717.this.audioService.isPlaying()) {
            // setCurrentTimeText just above caches timeCurrentView, and this repost uses that
            // cached view.
            Radio242717.this.timeCurrentView.postDelayed(Radio242717.this.progressUpdater, 1000L);
          }
        }
      }

    }
  };
  /**
   * Once bound, the UI is refreshed and the blinker resumes if this playlist is paused. The
   * service's playlist is then reconciled with this one. An empty or null list receives ours. The
   * same playlist makes this activity adopt the service's instance, so both share one current
   * index and state. A different playlist is left alone.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to ServiceBinder and its serviceReference is read. If that yields null,
      // audioService stays null and the blocks below that need it do nothing.
      Radio242717.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      Radio242717.this.serviceBound = true;
      Radio242717.this.updatePlaybackUi();
      if (Radio242717.this.audioService != null && Radio242717.this.isCurrentPlaylistPlaying() && Radio242717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
          Radio242717.this.blinker != null) {
        Radio242717.this.blinker.start();
      }

      // Reconciling needs both sides, so when no playlist exists yet nothing below runs, including
      // a pending auto-play. refreshPlaylistAdapter handles that case once the playlist arrives.
      if (Radio242717.this.playlist != null && Radio242717.this.audioService != null) {
        Playlist currentPlaylist = Radio242717.this.audioService.getPlaylist();
        // Example: a freshly started service with an empty list receives this playlist with
        // auto-play off, so it holds the list without starting a track.
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          Radio242717.this.audioService.setPlaylist(Radio242717.this.playlist);
          Radio242717.this.audioService.playerType = 3;
          Radio242717.this.audioService.setAutoPlay(false);
        } else if (Radio242717.this.playlist.matches(currentPlaylist)) {
          // The adapter is given the adopted instance as well, so the rows and the service read
          // the same object.
          Radio242717.this.playlist = currentPlaylist;
          Radio242717.this.audioService.playerType = 3;
          Radio242717.this.audioService.setAutoPlay(false);
          PlaylistAdapter plAdapter = (PlaylistAdapter) Radio242717.this.recyclerView.getAdapter();
          if (plAdapter != null) {
            plAdapter.setPlaylist(currentPlaylist);
          }
        }

        // A pending auto-play runs here whatever the service's state. In refreshPlaylistAdapter it
        // runs only when the service is stopped or paused on another list.
        if (Radio242717.this.autoPlayTrack >= 0) {
          Radio242717.this.playTrack(Radio242717.this.autoPlayTrack);
          Radio242717.this.autoPlayTrack = -1;
          Radio242717.this.playFirstPending = false;
        } else if (Radio242717.this.playFirstPending) {
          Radio242717.this.playTrack(0);
          Radio242717.this.playFirstPending = false;
        }
      }

    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag changes. audioService keeps its reference until onDestroy.
      Radio242717.this.serviceBound = false;
    }
  };
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Records the top row and playback state in case the process is killed.
   */
  @Override
  protected void onPause() {
    super.onPause();

    this.savePlaybackState();
  }

  /**
   * The track-info helpers end a lookup with these three, in this order: the lookup's task is
   * done, the dialog shows the item from its top, and the item is no longer pending, so a saved
   * state does not start the lookup again.
   */
  void clearTrackInfoTask() {
    this.trackInfoTask = null;
  }

  void resetTrackInfoScroll() {
    this.trackInfoScrollY = 0;
  }

  void clearTrackInfoItem() {
    this.trackInfoItem = null;
  }

  /**
   * This may run from a fetch task's callback, so the dialog work is posted to the handler. The
   * task and item are cleared first so that a later onSaveInstanceState does not record a fetch as
   * still pending.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats info) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the fields are filled and dialog 2 is shown,
          // because onPrepareDialog(2) reads those fields.
          Radio242717.this.removeDialog(3);
          Radio242717.this.fillTrackInfo(item, info);
          Radio242717.this.trackInfoScrollY = 0;
          // onPrepareDialog fills dialog 2 only while trackInfoShowing is true, so the flag is
          // raised before showDialog(2).
          Radio242717.this.trackInfoShowing = true;
          Radio242717.this.showDialog(2);
          Radio242717.this.differsFromLastBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Only a non-null result that is not the ListenerStats.empty() instance, compared by reference,
   * counts as stream metadata. With a song title the heading becomes the item title, a blank line,
   * then the song title. Artist, album and year are always cleared, so those sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, ListenerStats info) {
    String shoutcastText;
    // ListenerStats.empty() is what onPrepareDialog passes for a uri that matches lastBadUrl, so
    // that case shows the item's own fields without stream metadata.
    if (info != null && info != ListenerStats.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // Example: item title "T" and song title "S" give "T", two line separators, then "S". An
      // empty song title leaves just "T".
      this.trackTitle = info.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // Builds five lines: online or offline status, current and unique listeners, peak listeners,
      // maximum listeners and bitrate. They are joined by the line separator, with none after the
      // last. Any non-zero online value shows the online status.
      shoutcastText = new StringBuilder()
          .append(this.getString(info.online != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(this.getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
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

  // Makes the service's playlist follow the newly loaded one, keeping the track it is on
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service already holds this activity's current copy, the index needs no repair
        // and only the playback state is copied.
        if (!servicePlaylist.equals(this.playlist)) {
          // The service is playing some other playlist, so it keeps it and is not handed the new
          // one.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The service's index no longer points at the item it is playing, so the item is looked
          // up in the new list, first as an item and then by uri. When the service has no current
          // item the index becomes -1.
          int plIndex = servicePlaylist.getCurrentIndex();
          if (plIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(plIndex), this.audioService.getCurrentItem())) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              // Example: the service plays item X, which was at index 3 of its old list. If X is
              // now at index 5, indexOf returns 5. Only when that search fails is X's uri looked
              // up instead.
              plIndex = newPlaylist.indexOf(current);
              if (plIndex == -1) {
                plIndex = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              plIndex = -1;
            }
          }

          // An index that was not found (-1) is not applied, so the new list keeps its own current
          // index.
          if (newPlaylist.isValidIndex(plIndex)) {
            newPlaylist.setCurrentIndex(plIndex);
          }
        }

        // Copying the service's state lets the new list draw the playing or paused row correctly
        // before the next broadcast arrives.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }

      // Also reached when the service has no playlist, which simply hands it the new one without
      // copying any state.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Play starts the playlist's current index, or 0 without a playlist. Prev and next go to the
   * service only when it holds this playlist; otherwise they move the local selection and redraw
   * the list.
   */
  @Override
  public void onClick(View clickedView) {
    if (clickedView != null) {
      int id = clickedView.getId();
      Intent startServiceIntent;
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play always hands this activity's playlist to the service first, even when another
          // screen's list was playing, so TRACK_INDEX is read against this list.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          startServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          // Without a playlist, index 0 is sent.
          startServiceIntent.putExtra("com.aldemex.freeonlinemusic.extra.TRACK_INDEX", trackIndex);
          startServiceIntent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
          this.startService(startServiceIntent);
          getEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          // Pause and stop need only the service, and they act on whatever it is playing, even
          // another screen's list.
          startServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(startServiceIntent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(startServiceIntent);
        }
      } else if (id == R.id.prev) {
        // isCurrentPlaylistPlaying is true only with a service, so audioService is non-null in
        // this branch.
        if (this.isCurrentPlaylistPlaying()) {
          startServiceIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
          this.startService(startServiceIntent);
        } else if (this.playlist != null) {
          // The local move only redraws the rows. Nothing is sent to the service, so playback does
          // not start.
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (this.isCurrentPlaylistPlaying()) {
          startServiceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(startServiceIntent);
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // The current mode is read through getShuffleMode, so the saved preference decides the
        // toggle even before a playlist or service exists. Each press also saves the new mode and
        // shows its toast.
        String shuffleMessage;
        // Toggles between SEQUENTIAL and SHUFFLE.
        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleMessage = this.getString(R.string.audio_shuffle_is_off);
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleMessage);
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the cycle
        // starts from OFF, so the first press always selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
        }
      }
    }

  }

  /**
   * The item id carries the playlist index and the group id carries the action, as set in
   * onCreateItemMenu. An id of -1 means the item did not come from a row menu, so the base class
   * handles it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int playlistIndex = item.getItemId();
    if (playlistIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    Intent shareIntent;
    switch (groupId) {
      // Group 4 is the share entry added by onCreateItemContextMenu. Missing data shows a toast
      // instead of a chooser.
      case 4:
        if (this.shareAllowed) {
          shareIntent = null;
          if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(playlistIndex);
            if (track != null) {
              String shareText = this.formatTrackText(track);
              // Falls back to a "listening to" text with the app name.
              if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        // Returns true even when sharing is disabled, so the base class never receives this group.
        return true;
      // Group 6 is the track info entry. Dialog 3 opens, and its prepare step starts the lookup
      // for trackInfoItem.
      case 6:
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(playlistIndex);
          if (track != null) {
            track.type.isStream();
            // trackInfoItem has to be set before showDialog(3), because onPrepareDialog(3) reads
            // it to start the fetch.
            this.trackInfoItem = track;
            this.showDialog(3);
          }
        }
        // Also true when the playlist or item is missing, in which case nothing happens at all.
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * The shuffle entries leave handled false, so the base class also receives them. Stop counts as
   * handled even without a service.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Always answers with the no_current_track toast, whatever the service is playing.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshPlaylistAdapter can restore it
        // on the rebuilt list.
        this.savePlaybackState();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      // The repeat entries count as handled only with a playlist. Without one they go to the base
      // class.
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        String shareText = "";
        // While a track is loaded, the service's now-playing text and current item are used in
        // preference to the playlist.
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title. A shareable uri is appended after a
          // space.
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, nowPlaying);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }

            shareText = shareText + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.formatTrackText(this.playlist.getCurrentItem());
        }

        // Used when neither source gave any text, so the chooser always receives something to
        // share.
        if (shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        this.startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        handled = true;
        break;
      default:
        break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * A single Toast is reused, so quick toggles replace its text instead of queueing more toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }

  }

  /**
   * Stored under REPEAT_MODE. A newly loaded or expanded playlist is still reset to OFF by
   * PlaylistManagerReceiver.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String repeatMessage) {
    if (this.audioService != null) {
      // The service call happens even without a playlist, so the service's mode can change while
      // this screen has no list.
      this.audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    SharedPreferences prefs = this.getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (repeatMessage != null && repeatMessage.length() > 0) {
      this.showToast(repeatMessage);
    }

  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The controls stub is inflated before the buttons are looked up, because play, pause and stop
   * live in radio_controls. setInflatedId(View.NO_ID) leaves the inflated root with its own
   * layout id.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fetched first, because onStart registers both receivers through it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio242717_activity_title);
    ViewStub controlsStub = this.findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = this.findViewById(R.id.stop);
    }

    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    // Used without a null check, so audio_main must contain the recycler view.
    this.recyclerView = this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getAppNameResId(this);
    }

    // true while the track info dialog is shown or still being fetched
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.trackInfoShowing = trackInfoPending;
      // The key "LastBad7Html" has to match onSaveInstanceState exactly.
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      // A saved item means a fetch was still running, so it is treated as pending.
      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        trackInfoPending = true;
      }

      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // Writing the saved title at once keeps it on screen before the service reports again.
        this.setTrackTitle(this.statusText);
      }

      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // AutoPlayTrack names a row to start once the playlist and service are ready.
      // refreshPlaylistAdapter or onServiceConnected consumes it.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.playFirstPending = false;
    // When the manager is not already running, an expandable playlist is loaded from its JSON file
    // and any other one is built directly from the resource arrays. With the manager active, its
    // result will arrive by broadcast.
    if (!Radio242717_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio242717_track_types, R.array.Radio242717_track_files);
      if (this.playlistExpandable) {
        // Set before the menu is built, so onCreateOptionsMenu keeps the refresh item.
        this.needRefreshAction = true;
        this.loadPlaylist(!this.trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio242717/radio_playlist_826616_266856_242717";
        Playlist.PlaylistBuilder filledBuilder = playlistBuilder.addTracks(this, R.array.Radio242717_track_files,
            R.array.Radio242717_track_titles, R.array.Radio242717_track_descriptions, R.array.Radio242717_track_types);
        filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        filledBuilder.shuffleMode = this.getShuffleMode();
        filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
        filledBuilder.id = this.getClass().getName();
        // A directly built list is not written to a file, since onStop saves only expandable
        // playlists.
        this.playlist = filledBuilder.build();
        // Auto-play happens here only if the service is already bound. Otherwise
        // onServiceConnected handles it.
        this.refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start the flags are worked out here; after recreation they come from the
        // bundle.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio242717_track_types,
            R.array.Radio242717_track_files);
      }

      // A refresh already running in the manager restarts the animation on this new instance.
      if (Radio242717_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // The volume keys adjust music volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));

    // -1 selects the theme fallback until onToolbarSwatchReady supplies a colour.
    this.applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 shows progress while fetching. trackInfoView is kept so
   * that onPrepareDialog and onSaveInstanceState can reach its views.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Both ways of closing clear trackInfoShowing, so onSaveInstanceState no longer
            // records the dialog as open.
            Radio242717.this.trackInfoShowing = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio242717.this.trackInfoShowing = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // removeDialog runs only inside the task check, so cancelling with no task running leaves
        // the dialog in place for the next showDialog(3).
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds it afresh.
            if (Radio242717.this.trackInfoTask != null) {
              Radio242717.this.trackInfoTask.cancel(true);
              Radio242717.this.trackInfoTask = null;
              Radio242717.this.trackInfoItem = null;
              Radio242717.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
  }

  /**
   * For dialog 2 each section is shown only when its text is non-empty, and the headings and lines
   * follow their text. For dialog 3 this is where the metadata fetch starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // trackInfoView comes from onCreateDialog(2). Without the flag, a cached dialog keeps the
      // text it already shows.
      if (this.trackInfoShowing && this.trackInfoView != null) {
        TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title text instead.
          titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
              : this.getString(R.string.track_has_no_title));
        }

        // Artist, album, year, shoutcast and description follow one pattern: the heading, divider
        // line and text are shown together when the text is non-empty and hidden together
        // otherwise.
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackArtist != null && this.trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackYear != null && this.trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackDescription != null && this.trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the restored description is laid out. It is
              // only restored when there is a description.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Radio242717.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem infoItem = this.trackInfoItem;
      if (infoItem != null) {
        // Streams get listener stats. Other items get tag info, through AssetInfoTask for assets
        // and StreamInfoTask for everything else.
        if (infoItem.type.isStream()) {
          // A stream uri equal to lastBadUrl is not queried again; the dialog opens with empty
          // stream info.
          if (this.differsFromLastBadUrl(infoItem.uri)) {
            this.trackInfoItem = infoItem;
            ListenerStatsTask.ItemCallback streamListener = new Radio242717ItemCallback(this, infoItem);
            ListenerStatsTask shoutcastTask = new ListenerStatsTask(streamListener);
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{infoItem.uri});
            return;
          }

          this.showTrackInfo(infoItem, ListenerStats.empty());
          return;
        }

        this.trackInfoItem = infoItem;
        TrackInfoCallback fileListener = new Radio242717TrackInfoCallback(this, infoItem);
        if (infoItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(fileListener);
          this.trackInfoTask = assetTask;
          try {
            String fileName = infoItem.uri;
            // The playlist's own folder is preferred. The literal folder shared with both builders
            // is used only before a playlist exists.
            String folder = this.playlist != null ? this.playlist.folder : "Radio242717/radio_playlist_826616_266856_242717";
            // With folder "f" and file "t.mp3" the asset path is "f/t.mp3". With a null or empty
            // folder it is the file name alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            // The asset is opened here, on the main thread, and only its descriptor goes to the
            // task. openFd throws IOException for a missing asset or for one stored compressed.
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            // On failure the lookup state is cleared and the item-only dialog is posted, rather
            // than shown during this prepare call.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Radio242717ShowInfoRunnable(this, infoItem));
            }
            return;
          }
        }

        // Items that are neither streams nor assets are read from their uri.
        StreamInfoTask urlTask = new StreamInfoTask(fileListener);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[]{infoItem.uri});
        return;
      }

      // With no item to look up, the progress dialog is removed, with a toast, in a later message
      // rather than during this prepare call.
      if (this.handler != null) {
        this.handler.post(new Radio242717ErrorRunnable(this));
      }
    }
  }

  /**
   * For expandable playlists, returning to the screen re-expands an EXPANDED playlist or reloads a
   * SAVED one with the one-day limit. Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio242717_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  /**
   * The keys must match those read in onCreate. The scroll offset is captured only while the info
   * dialog is open.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
    if (this.trackInfoShowing && this.trackInfoView != null) {
      View sv = this.trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        // The field is updated as well, so a later prepare in this same instance scrolls to the
        // same spot.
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
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds only when neither bound nor already binding. Each receiver is created and registered
   * once per start, and onStop unregisters and nulls it. updatePlaybackUi does nothing until the
   * service is bound.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // serviceBinding stays true until onStop, so only one bind is made per start, even before the
    // connection arrives.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent audioIntent = new Intent("com.aldemex.freeonlinemusic.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 3);
      this.bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter statusIntentFilter;
    if (this.audioServiceReceiver == null) {
      // Service broadcasts: state, now-playing text, position, track change and error.
      statusIntentFilter = new IntentFilter("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED");
      statusIntentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      statusIntentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED");
      statusIntentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.TRACK_CHANGED");
      statusIntentFilter.addAction("com.aldemex.freeonlinemusic.broadcast.ERROR");
      statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, statusIntentFilter);
      }
    }

    if (this.playlistReceiver == null) {
      statusIntentFilter = new IntentFilter(
          "com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.PLAYLIST_LOADED");
      statusIntentFilter
          .addAction("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      statusIntentFilter
          .addAction("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.PLAYLIST_SAVED");
      statusIntentFilter
          .addAction("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      statusIntentFilter.addAction("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.ERROR");
      statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, statusIntentFilter);
      }
    }

    this.updatePlaybackUi();
  }

  /**
   * The playlist is saved unless the manager is already saving. Cached view references are dropped
   * so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Radio242717_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    // A bind still in progress is released too, since serviceBinding counts as well as
    // serviceBound.
    if (this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Dropping trackTitleView makes the next updatePlaybackUi write the title again from the
    // service.
    this.trackTitleView = null;
    this.seekBar = null;
    // This also clears progressWhenReady, so a menu rebuilt later does not start the animation by
    // itself.
    this.stopRefreshAnimation();
  }

  /**
   * Share is pinned to the toolbar. The refresh item is kept only for
   * expandable playlists, and a deferred animation starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem share;
    if (this.showShareAction) {
      share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      // Keeping the item lets startRefreshAnimation swap in its progress view later.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * A swatch of -1 leaves the controls background unchanged, but the text colour is still applied,
   * and -1 there falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    if (swatchColor != -1) {
      LinearLayout controlsLayout = findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(swatchColor);
      }

    }

    this.applyToolbarTheme(swatchTextColor);
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Cancels any running track-info fetch before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    // The item is cleared even with no task, so nothing counts as pending afterwards.
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Every broadcast is ignored unless the service holds this activity's playlist, so another
   * screen's audio never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Radio242717.this.isCurrentPlaylistPlaying()) {
        String stateText;
        AudioService.PlaybackState state;
        if ("com.aldemex.freeonlinemusic.broadcast.STATE_CHANGED".equals(action)) {
          stateText = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.STATE");
          intent.getIntExtra("com.aldemex.freeonlinemusic.extra.PLAYER_TYPE", 0);
          // valueOf throws IllegalArgumentException for a state name that does not match the enum.
          state = AudioService.PlaybackState.valueOf(stateText);
          switch (state) {
            case Playing:
              // updatePlaybackUi also starts the one-second progress updater while the service is
              // playing.
              Radio242717.this.updatePlaybackUi();
              Radio242717.this.updatePlayPauseVisibility(true);
              // Leaving pause forces the time view back to VISIBLE, because the blinker may have
              // stopped it in its hidden phase.
              if (Radio242717.this.blinker != null && Radio242717.this.timeCurrentView != null) {
                Radio242717.this.blinker.stop();
                Radio242717.this.timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              Radio242717.this.updatePlayPauseVisibility(false);
              if (Radio242717.this.blinker != null) {
                Radio242717.this.blinker.start();
              }
              break;
            case Stopped:
              if (Radio242717.this.seekBar == null) {
                // The seek bar is only ever looked up here. Other paths use it only once it is
                // cached.
                Radio242717.this.seekBar = Radio242717.this.findViewById(R.id.seekbar);
              }

              if (Radio242717.this.seekBar != null) {
                Radio242717.this.seekBar.setProgress(0);
              }

              Radio242717.this.setCurrentTimeText("0:00");
              Radio242717.this.updatePlayPauseVisibility(false);
              if (Radio242717.this.blinker != null && Radio242717.this.timeCurrentView != null) {
                Radio242717.this.blinker.stop();
                Radio242717.this.timeCurrentView.setVisibility(View.VISIBLE);
              }

              // After a stop the title is blanked unless it already shows the no_track
              // placeholder.
              if (Radio242717.this.statusText != null &&
                  !Radio242717.this.statusText.equals(Radio242717.this.getString(R.string.no_track))) {
                // Example: statusText "Song" becomes "", while a statusText equal to the no_track
                // text is left as it is.
                Radio242717.this.setTrackTitle("");
              }
              break;
            case Preparing:
              if (Radio242717.this.audioService != null) {
                // Preparing shows the new track's title and the pause button, and resets progress
                // and time to zero.
                Radio242717.this.setTrackTitle(Radio242717.this.audioService.getNowPlayingText());
              }

              Radio242717.this.updatePlayPauseVisibility(true);
              if (Radio242717.this.blinker != null && Radio242717.this.timeCurrentView != null) {
                Radio242717.this.blinker.stop();
                Radio242717.this.timeCurrentView.setVisibility(View.VISIBLE);
              }

              if (Radio242717.this.seekBar != null) {
                Radio242717.this.seekBar.setProgress(0);
              }

              Radio242717.this.setCurrentTimeText("0:00");
              break;
            default:
              break;
          }

          // Every state change redraws all rows of the list.
          RecyclerView.Adapter adapter = Radio242717.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          int seekPos;
          if ("com.aldemex.freeonlinemusic.broadcast.POSITION_CHANGED".equals(action)) {
            if (Radio242717.this.seekBar != null) {
              // A missing extra counts as position 0.
              seekPos = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
              Radio242717.this.seekBar.setProgress(seekPos);
              stateText = TimeFormatter.format(seekPos);
              Radio242717.this.setCurrentTimeText(stateText);
            } else {
              seekPos = intent.getIntExtra("com.aldemex.freeonlinemusic.extra.SEEK_POSITION", 0);
              stateText = TimeFormatter.format(seekPos);
              Radio242717.this.setCurrentTimeText(stateText);
            }
          } else {
            String nowPlayingText;
            if ("com.aldemex.freeonlinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              nowPlayingText = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.NOW_PLAYING_TEXT");
              // Empty text becomes the no_track placeholder. Non-empty text that arrives while
              // stopped is blanked so a finished track's title does not come back.
              if (nowPlayingText != null && nowPlayingText.length() != 0) {
                // Example: with the service Stopped and statusText "Song", incoming text "Next"
                // becomes "". With statusText already the no_track text, "Next" is shown.
                if (Radio242717.this.audioService != null
                    && Radio242717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && Radio242717.this.statusText != null
                    && !Radio242717.this.statusText.equals(Radio242717.this.getString(R.string.no_track))) {
                  nowPlayingText = "";
                }
              } else {
                nowPlayingText = Radio242717.this.getString(R.string.no_track);
              }

              Radio242717.this.setTrackTitle(nowPlayingText);
            } else if ("com.aldemex.freeonlinemusic.broadcast.ERROR".equals(action)) {
              // The service's error text replaces the title, so the failure appears where the
              // track name was.
              nowPlayingText = intent.getStringExtra("com.aldemex.freeonlinemusic.extra.ERROR_MESSAGE");
              // A null error message leaves the title unchanged.
              if (nowPlayingText != null) {
                Radio242717.this.setTrackTitle(nowPlayingText);
              }
            }
          }
        }

      }
    }
  }

  /**
   * Applies results from Radio242717_PlaylistManager. A loaded or expanded playlist replaces
   * this.playlist, with repeat forced to OFF and the current shuffle mode applied.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Playlist libPlaylist;
      boolean serviceFollows;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      if ("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // serviceFollows is worked out before this.playlist is replaced, because it compares the
        // service's list with the old instance.
        serviceFollows = false;
        if (Radio242717.this.audioService != null &&
            (Radio242717.this.audioService.getPlaylist() == null || Radio242717.this.audioService.getPlaylist()
                .matches(Radio242717.this.playlist))) {
          serviceFollows = true;
        }

        repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = Radio242717.this.getShuffleMode();
        // Reads the playlist from the manager's static slot. A null result leaves the current list
        // and the service untouched.
        libPlaylist = Radio242717_PlaylistManager.getLoadedPlaylist();
        if (libPlaylist != null) {
          Radio242717.this.playlist = libPlaylist;
          Radio242717.this.playlist.repeatMode = repeatMode;
          Radio242717.this.playlist.shuffleMode = shuffleMode;
          // Called after this.playlist is replaced, so inside it the service's list is compared
          // with the new list.
          Radio242717.this.syncServicePlaylist(Radio242717.this.playlist);
          Radio242717.this.refreshPlaylistAdapter();
          // A loaded playlist is written straight back. The expanded path below skips this because
          // expandPlaylist asks the manager to save after expanding.
          Radio242717.this.savePlaylist();
          // Covers a service that had no list, and a service whose list matched the old playlist
          // but not the new one, which syncServicePlaylist leaves alone.
          if (serviceFollows) {
            Radio242717.this.audioService.setPlaylist(Radio242717.this.playlist);
            Radio242717.this.audioService.playerType = 3;
          }

          Radio242717.this.updatePlaybackUi();
          // If this list is paused in the service, the time blink resumes on the new list.
          if (Radio242717.this.audioService != null && Radio242717.this.isCurrentPlaylistPlaying() && Radio242717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
              Radio242717.this.blinker != null) {
            Radio242717.this.blinker.start();
          }
        }
      } else if ("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        Radio242717.this.expandPlaylist();
      } else if ("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, without the save and the playback UI refresh.
        serviceFollows = false;
        if (Radio242717.this.audioService != null &&
            (Radio242717.this.audioService.getPlaylist() == null || Radio242717.this.audioService.getPlaylist()
                .matches(Radio242717.this.playlist))) {
          serviceFollows = true;
        }

        repeatMode = Playlist.RepeatMode.OFF;
        shuffleMode = Radio242717.this.getShuffleMode();
        libPlaylist = Radio242717_PlaylistManager.getLoadedPlaylist();
        if (libPlaylist != null) {
          Radio242717.this.playlist = libPlaylist;
          Radio242717.this.playlist.repeatMode = repeatMode;
          Radio242717.this.playlist.shuffleMode = shuffleMode;
          Radio242717.this.syncServicePlaylist(Radio242717.this.playlist);
          Radio242717.this.refreshPlaylistAdapter();
          if (serviceFollows) {
            Radio242717.this.audioService.setPlaylist(Radio242717.this.playlist);
            Radio242717.this.audioService.playerType = 3;
          }
        }

        // The refresh animation stops even when the expanded playlist came back null.
        Radio242717.this.stopRefreshAnimation();
      } else if ("com.aldemex.freeonlinemusic.Radio242717.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The failing stage is named in the STATUS extra, and a missing extra is ignored.
        String statusName = intent.getStringExtra("com.aldemex.freeonlinemusic.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name that does not match the
          // enum. Only ERROR_EXPANDING has an effect here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              Radio242717.this.stopRefreshAnimation();
              return;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
          }
        }
      }

    }
  }
}
