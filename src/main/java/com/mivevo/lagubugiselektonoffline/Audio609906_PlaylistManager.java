/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each result is published through the static currentPlaylist and announced with local broadcasts.
 * Every status change is also persisted in SharedPreferences, so the static helpers can report
 * progress without a service instance. A CANCEL intent is caught in onStartCommand on the main
 * thread, which sets flags that the worker checks between steps. Loaded and expanded playlists are
 * also passed to AudioService.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609906_PlaylistManager
extends IntentService {
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it as their input playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread. Nothing here
     * resets it, so once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Error and not-loaded broadcasts take
     * their STATUS extra from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these from the main thread to cancel work
     * started on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio609906_PlaylistManager() {
        super("Audio609906_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. If the extra were left out,
     * onHandleIntent would fall back to a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.action.LOAD", null,
                context, Audio609906_PlaylistManager.class);
        intent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error. Example:
     * maxAgeMillis 86400000 and a saved timestamp 90000000 ms before now gives age 90000000, which
     * is over the limit, so STALE is set and null is returned. On cancel or failure the status is
     * left as LOADING, set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.isFailed())) return playlist;
                // A negative age means the timestamp lies in the future. With a positive max age,
                // that case is treated as stale too.
                long age = now - this.playlistLoader.timestamp;
                // a max age of zero or less accepts a playlist of any age
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before the caller checks the cancel flags
                // or assigns currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any context can query it while the service is idle. Returns
     * UNKNOWN when no status was ever stored. Enum.valueOf throws if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    public static String getActionPrefix() {
        return "com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Bad input (null playlist, null or empty filename) and IO errors both end at the ERROR_SAVING
     * path below. Only a successful save returns early, with SAVED and a PLAYLIST_SAVED broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) return;
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStoredStatus call made after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from this.status, so callers must call setStatus before this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Compares the persisted status only, not what the running worker is doing right now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus storedStatus = getStoredStatus(wrapper);
        return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every outcome path broadcasts through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not marked cancelled, so a write already in progress
        // is allowed to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action that matches none of the four, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (!"com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.action.LOAD".equals(action)) {
              if (!"com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.action.EXPAND".equals(action)) {
                if (!"com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.action.SAVE".equals(action)) {
                  if (!"com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.action.CANCEL".equals(action)) {
                  } else {
                    // cancelling is handled in onStartCommand
                  }
                } else {
                  // savePlaylist sets SAVING again itself. Setting it here makes the stored status
                  // change before the filename is even checked.
                  setStatus(PlaylistStatus.SAVING);
                  String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME");
                  // Saves whatever currentPlaylist holds at this moment. If it is null,
                  // savePlaylist reports ERROR_SAVING.
                  Playlist playlist = currentPlaylist;
                  savePlaylist(playlist, filename);
                }
              } else {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Expanding requires a current playlist; without one the outer else reports
                // ERROR_EXPANDING with neither a filename nor an id.
                if (playlist != null) {
                  String playlistId = playlist.id;
                  // All four ids must name string-array resources. The default 0 names no
                  // resource, so getStringArray would throw.
                  int filesResId = intent.getIntExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME");
                  // A null filename passes this check because only the empty string is excluded.
                  // savePlaylist then rejects null with ERROR_SAVING.
                  boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  // The flag is checked only once, before building. A cancel that arrives during
                  // the build is detected through the expander's own state below.
                  boolean wasCancelled = this.cancelled;
                  Playlist expanded = null;
                  if (wasCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                  } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                      this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                      if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the id, title and metadata of the current
                        // one. Its tracks come only from the four resource arrays.
                        this.playlistExpander.author = playlist.author;
                        this.playlistExpander.artwork = playlist.artwork;
                        this.playlistExpander.category = playlist.category;
                        this.playlistExpander.language = playlist.language;
                        expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                      }
                    }
                  }
                  // The cancel check comes before the null check, so a cancelled build is reported
                  // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                  if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                  } else {
                    if (expanded == null) {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                      return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, ahead of the currentPlaylist swap.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                      Intent broadcast = new Intent();
                      broadcast.setAction("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                      // Assigned before the broadcast, so receivers calling getCurrentPlaylist see
                      // the expanded playlist.
                      currentPlaylist = expanded;
                      broadcast.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                      this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saves the expanded object directly instead of re-reading the static field.
                    if (saveAfterExpanding) savePlaylist(expanded, filename);
                  }
                } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
                }
              }
            } else {
              setStatus(PlaylistStatus.LOADING);

              String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME");
              // The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
              long maxAgeMillis = intent.getLongExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
              if ((filename != null) && (!"".equals(filename))) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag takes precedence, even if a playlist was loaded. In that case
                // currentPlaylist is left unchanged.
                if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))  {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                }
                else if (playlist != null) {
                  if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before sending, so receivers of PLAYLIST_LOADED can read the new
                    // playlist at once.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                  }
                } else {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Lets receivers tell apart the reason left by loadPlaylist, such as STALE,
                  // NOT_FOUND or ERROR_LOADING, or LOADING when the loader stopped without an
                  // error.
                  broadcast.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(broadcast);
                }
              } else {
                // A null or empty filename is reported as an error without any attempt to load.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
              }
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker
     * is still busy with an earlier intent. The CANCEL intent is still queued through super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.mivevo.lagubugiselektonoffline.Audio609906.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null)
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();
            // Stopping the service triggers onDestroy, which repeats the loader and expander
            // cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
