/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Load reads a
 * saved file and rejects it if too old; expand builds a new playlist from string-array resources,
 * starting from the current playlist's settings; save writes the current playlist. Every step
 * records a PlaylistStatus in SharedPreferences through setStatus, so the static helpers such as
 * isLoading can read progress from other components. The static currentPlaylist is shared by all
 * calls and replaced after a successful load or expand, while ACTION_CANCEL is intercepted in
 * onStartCommand.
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

/**
 * onHandleIntent runs queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread; the fields both sides touch are volatile for that reason.
 */
public class Audio609913_PlaylistManager extends IntentService {
    /**
     * Extra key for the load age limit, read with getLongExtra and defaulting to
     * DEFAULT_MAX_AGE_MILLIS when the intent lacks it.
     */
    private static final String KEY_MAX_AGE_MILLIS = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String KEY_DESCRIPTIONS_RES_ID = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_FILES_RES_ID = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_FILENAME = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME";
    private static final String KEY_PLAYLIST_ID = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.STATUS";
    private static final String KEY_TITLES_RES_ID = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = "com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * SharedPreferences file holding the last status; setStatus writes it and getStatus reads it,
     * so the value outlives this service instance.
     */
    private static final String PREFS_NAME = "com.mivevo.lagubugiselektonoffline.Audio609913.PlaylistManager";
    /**
     * getActionPrefix is a static method with a constant result, so calling it from these static
     * initializers yields the same strings any caller gets from it.
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int is widened to long where it serves as
     * the getLongExtra default.
     */
    public static final int DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Static and unsynchronized, so it stays set after this service is destroyed, for as long as
     * the process lives; load and expand overwrite it and save reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only by onStartCommand on ACTION_CANCEL and never reset within this instance, so any
     * later intent handled before destruction also sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader or saver currently in use so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio609913_PlaylistManager() {
        super("Audio609913_PlaylistManager");
    }

    /**
     * Creates a playlist load intent without an age limit
     *
     * @param context  the application context
     * @param filename the file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age check entirely, so any existing file is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio609913_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        intent.putExtra(KEY_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the last status saved to SharedPreferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing is stored; the stored string is always written with
        // name(), which keeps valueOf able to resolve it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Is a playlist currently expanding?
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently loading?
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so during an expansion
        // both helpers return true.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a playlist currently saving?
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the action prefix for playlist intents for this package
     */
    public static String getActionPrefix() {
        return "com.mivevo.lagubugiselektonoffline.Audio609913.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio609913_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Loads a saved playlist file, if it exists and is not too old
     *
     * @param filename   filename of the saved playlist object
     * @param maxAgeMillis maximum age in milliseconds, or 0 for unlimited
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Example: with maxAgeMillis 86,400,000 and a file timestamp two days before now,
                // age is 172,800,000, which exceeds the limit, so status becomes STALE and null is
                // returned; a negative age (timestamp after now) is rejected too.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // If the loader reports cancelled or failed without throwing, no status is set
                // here, so it stays LOADING and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // get the age of the deserialized file so that the load does
                    // not count against its age
                    long age = now - playlistFile.timestamp;
                    // do not load the file if it's too old
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file
     *
     * @param playlist A pointer to the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(intentBroadcast);
                // Returning here is what keeps a successful save from reaching the error path
                // below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Reached either on invalid input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets status and saves state to SharedPreferences
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is already readable through
                // getStatus when setStatus returns; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts error
     *
     * @param filename   the filename or null
     * @param playlistId the expanding playlist's ID or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field, so callers must call setStatus with the failure status before
        // broadcastError for receivers to see the reason.
        intentBroadcast.putExtra(KEY_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be ready before any intent is handled; onCreate runs before onStartCommand and
        // onHandleIntent, so it always is.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Lifecycle event; cancels async operations
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; a pending or running
        // load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile
                .isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander
                .isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lifecycle event; IntentService implementation; does the actual processing
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load
            if (ACTION_LOAD.equals(action)) {
                // Status is LOADING from here until loadPlaylist sets STALE, FRESH, NOT_FOUND or
                // ERROR_LOADING, or a later branch replaces it.
                setStatus(PlaylistStatus.LOADING);

                // get the file and its maximum age
                String filename = intent.getStringExtra(KEY_FILENAME);
                // Intents built by createLoadIntent pass 0, meaning no limit; an intent without
                // the extra gets the one-day default.
                long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLIS,
                        DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation counts if the service flag or either worker reports it, even
                    // when loadPlaylist returned a playlist.
                    if (!cancelled
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander
                            .isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist that
                                // later expand and save intents work from.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(KEY_FILENAME, filename);
                                intentBroadcast.putExtra(KEY_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                            return;
                        } else {
                            // Sent when loadPlaylist returned null; its status extra tells
                            // receivers why, for example STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING if the loader failed silently.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(KEY_STATUS, status.name());
                            intentBroadcast.putExtra(KEY_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is treated as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                // Expand
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get playlist ID
                Playlist sourcePlaylist = currentPlaylist;
                // Expansion needs a current playlist, so a load must have succeeded first;
                // otherwise ERROR_EXPANDING is broadcast with no playlist ID.
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;

                    // get file, description, title and track type resource IDs
                    int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(KEY_FILENAME);

                    Playlist playlist = null;
                    // A null filename still passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING,
                            false);

                    // build playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Copies the source's timing and skip settings so the expanded
                                // playlist keeps them alongside the new tracks.
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.startTime = sourcePlaylist.startTime;
                                expander.metersPerSecond = sourcePlaylist.metersPerSecond;
                                expander.skip = sourcePlaylist.skip;
                                expander.skipStaleAudioSuggestion = sourcePlaylist.skipStaleAudioSuggestion;
                                playlist = expander
                                        .addTracks(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder takes priority over any playlist it produced, so a
                    // partly built result is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later ACTION_SAVE writes the
                            // expanded version, not the loaded one.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }

                        // Saving happens after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error, and the stored
                        // status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                // Save
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(KEY_FILENAME));

                // Cancel
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing--this is handled in onStartCommand
            }
        }
    }

    /**
     * Lifecycle event; handles ACTION_CANCEL
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel intent arrives, rather than after the
        // worker's current job, which lets it interrupt a load or expansion in progress; stopSelf
        // then leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
