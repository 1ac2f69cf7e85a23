/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one request at a time, and reports each outcome as a local broadcast. Progress is kept in a
 * volatile status field and also saved to private SharedPreferences, so the static helpers can
 * read it from any context. A load reads a file, checks its age, passes the result to AudioService
 * and stores it in the static current playlist. An expand rebuilds that playlist with tracks from
 * four string-array resources and can then save it, and a save writes the current playlist to a
 * file. A cancel request arrives on the main thread through onStartCommand, flags the running
 * loader and builder, and stops the service.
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

public class Audio609891_PlaylistManager extends IntentService {
	/**
	 * Used both as the preferences file holding the "STATUS" key and as the prefix for every
	 * action and broadcast name.
	 */
	private static final String PREFS_NAME = "com.mivevo.lagubugiselektonoffline.Audio609891.PlaylistManager";
	private static final String ACTION_BASE = PREFS_NAME+".";
	/**
	 * Extra keys use their own prefix without the class-number segment, so they do not start with
	 * getActionPrefix().
	 */
	private static final String EXTRA_BASE = "com.mivevo.lagubugiselektonoffline.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE+"action.LOAD";
	public static final String ACTION_CANCEL = ACTION_BASE+"action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_BASE+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE+"action.SAVE";

	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
	 * this process get them.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BASE+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = ACTION_BASE+"broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_BASE+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE+"extra.PLAYLIST_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_BASE+"extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, so receivers can rebuild it with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_BASE+"extra.STATUS";

	/**
	 * Static, so it outlives each service instance. It is replaced after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so any later load or expand handled by this same instance also
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio609891_PlaylistManager() {
		super("Audio609891_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent uses 1000*60*60*24 = 86,400,000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio609891_PlaylistManager.class);
		intent.putExtra(Audio609891_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio609891_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. In those last two cases the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started and
				// not from when reading ended.
				long now = System.currentTimeMillis();
				loader.load(Audio609891_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with maxAgeMillis 3,600,000 and a timestamp two hours old, the
					// age is 7,200,000, so the result is STALE and null. A timestamp later than
					// now gives a negative age and is also stale.
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(Audio609891_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
	 * Reads the saved status so callers without the service instance can query it. It gives
	 * UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The new loader replaces the field, so a cancel or onDestroy that arrives during the save can
	 * reach it. Every path ends in either a saved broadcast or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio609891_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}

	/**
	 * Uses commit(), which writes synchronously, so a readStatus call made right after this one
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets the error status first and then calls
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (Audio609891_PlaylistManager.readStatus(contextWrapper)
			== PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio609891_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio609891_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while the status is SAVING, so a save that is already writing is
	 * left to finish. A load still running is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000*60*60*24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
			} else {
				// Cancellation is checked only after the load returns, because a cancel can arrive
				// on the main thread while it runs.
				Playlist loadedPlaylist = loadPlaylist(filename,maxAgeMillis);
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				} else  {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why no playlist came back, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String errorPlaylistId = null;
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			} else {
				errorPlaylistId = playlist.id;
				// All four ids must be supplied, because 0 is not a valid resource id for
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If the filename extra is absent (null), the empty-string test still passes and
				// the boolean extra decides. If the filename is "", saving is skipped.
				boolean saveAfterExpanding = !"".equals(saveFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the id and title, and the remaining metadata is
							// copied across, so the expanded playlist keeps the original identity.
							expander = new Playlist.PlaylistBuilder(playlist.id,playlist.title);
							if (expander != null) {
								String filenames[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expandedPlaylist = expander.addTracks(filenames,
									titles,descriptions,trackTypes).build();
							}
						}
					}
				}
				// An early cancel has returned above, so a cancelled request reports once.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,errorPlaylistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,errorPlaylistId);
				} else {
					// EXPANDED is set first. The save that follows moves the status on to SAVING
					// and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist,saveFilename);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// The save uses whatever playlist is current when the request runs, which may be the
			// result of an earlier expand.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist,filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker thread. That
			// is why it flags the objects in progress instead of waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
