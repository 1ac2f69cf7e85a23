/*
 * Keeps the download state of audio files for one active cache file in memory, and tracks how
 * those files are saved, loaded and merged. Downloads, cache saves and cache loads are each handed
 * to a separate service through an intent. Their outcomes come back as local broadcasts to four
 * inner receivers, which update the current map, the pending-key set and the download counter,
 * then rebroadcast AudioCache events. The static map registry hands map objects between this
 * service and the saver and loader by file name. The four filename fields keep a save or load from
 * being requested twice. A save is triggered once no download is still running.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivevo.lagubugiselektonoffline.AudioCacheMap.DeleteListener;
import com.mivevo.lagubugiselektonoffline.CacheItem.CacheState;
import com.mivevo.lagubugiselektonoffline.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the BackgroundLoader methods directly, while onStartCommand maps start
 * intents to the same download, delete, save and load paths.
 */
public class AudioCacheService extends Service implements BackgroundLoader
{
	// Receivers
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set in onCreate and used both to register the receivers and to send every outgoing
	 * broadcast, so it must exist before any broadcast helper runs.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Notifications
	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and then reused, so each progress update only changes
	 * the text and bar on the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

	// Cache
	private String currentFilename = "";
	/**
	 * Name of the cache file the saver is writing. startSaving skips a repeat request for this
	 * name, and the saver receiver ignores results for any other name, then resets it to empty.
	 */
	private String savingFilename;
	/**
	 * Name of the cache file the loader is reading. loadCache refuses a second request for it, and
	 * the CANCELLED, FILE_NOT_FOUND and ERROR loader results are handled only when they match it.
	 */
	private String loadingFilename;
	/**
	 * A cache file to load once the save in progress ends. The saver receiver loads it on SAVED,
	 * CANCELLED or ERROR and then clears it.
	 */
	private String queuedFilename = "";
	/**
	 * Static, so maps outlive one service instance. The saver intent carries only the file name,
	 * so startSaving stores the map here first, and the loader receiver looks up the loaded map
	 * here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null or empty name does nothing; a null map removes the entry. For example
	 * putCacheMap("a", null) drops "a", while putCacheMap("", m) is ignored. The registry is
	 * created on the first valid call.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Gives null for a null or empty name, and before any map has been stored.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return ((filename != null && filename.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(filename) : null;
	}
	/**
	 * Saves the current file only when a status change is newer than the last confirmed save.
	 */
	private void saveIfChanged() {
		if (isCacheChanged()) saveCache(currentFilename);
	}
	/**
	 * Records the file under "notfound_" + name in this service's private preferences, so
	 * mergeAndDelete will not ask the loader for it again.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences appPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (appPrefs != null) {
				SharedPreferences.Editor editor = appPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// General
	private int activeDownloads;
	/**
	 * Keys whose download this service started or saw begin. It is null rather than empty, so
	 * every reader goes through isPending or a null check.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Stamped on every status change and after a load or merge, and compared with lastSaveTime by
	 * isCacheChanged.
	 */
	private long lastChangeTime;
	/**
	 * The timestamp that startSaving put on the save request, copied in only when the saver
	 * confirms that save.
	 */
	private long lastSaveTime;

	// Callbacks
	private StatusListener statusListener;
	/**
	 * Attached to every map this service makes current, so map-driven deletions become DELETED or
	 * ERROR broadcasts.
	 */
	private DeleteListener deleteCallback = new DeleteListener() {
		@Override public void onDeleteResult(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The map for currentFilename. This initializer needs deleteCallback to be declared above it;
	 * its status listener is attached in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	/**
	 * Every status change marks the cache as changed, so a later saveIfChanged will write it, and
	 * is rebroadcast and forwarded to statusListener when one is set.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override public void onStatusChanged(String key, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts
	 * for both the current cache and other caches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started for the cache that is current now. Otherwise
			// an event is acted on only if its key already exists in the current map.
			boolean sameFilename = cacheFilename != null && cacheFilename.equals(currentFilename);
			boolean downloading = "com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.DOWNLOADING".equals(action);
			// This branch has no return, but the action checks below cannot match it, so falling
			// through is harmless.
			if (downloading) {
				String fromUri = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Ignores a download for another cache whose key is unknown here.
					if (!sameFilename && !cacheMap.contains(fromUri)) return;
					String toPath = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
					// Marks the key pending, so a later result for it counts against
					// activeDownloads even if the cache changes meanwhile.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			boolean done = "com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.DOWNLOADED".equals(action);
			if (done) {
				String fromUri = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFilename || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH");
						// Sets the map's keep flag for the key before the status goes to
						// DOWNLOADED.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
						// The pending intent supplied at download time is fired once the file
						// exists; a cancelled intent is ignored.
						if (intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}
						// Must be computed before the key leaves pendingDownloads, because
						// isPending would return false afterwards.
						boolean updateActive = sameFilename || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (updateActive) {
							// With two downloads started the count is 2. The first result lowers
							// it to 1 and the notification stays; the second lowers it to 0, saves
							// if anything changed and leaves the foreground, removing the
							// notification. Clamping at 0 keeps extra results from driving the
							// count negative.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download that belongs to another cache, AudioCacheUpdater records it
					// in that cache file. This runs even when the key also matched the current map
					// above.
					if (!sameFilename) {
						// Not current cache, so we just update the file and leave the cache
						// objects alone.
						String toPath = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH");
						// The updater needs the cache name, the key and the target path, so a
						// missing one drops the update.
						if (cacheFilename == null || cacheFilename.length() == 0 ||
							fromUri == null || fromUri.length() == 0 ||
							toPath == null  || toPath.length() == 0) {
							return;
						}
						Intent cacheIntent = new Intent("com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
															 getApplicationContext(), AudioCacheUpdater.class);
						// Copies every downloader extra, such as the autoplay ones, then sets the
						// cache name, KEY and PATH explicitly.
						if (intent != null) cacheIntent.putExtras(intent.getExtras());
						cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
						cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.KEY", fromUri);
						cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
					}
				}
				// Returns for every DOWNLOADED broadcast, whether or not it was handled.
				return;
			}
			boolean progress = "com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.PROGRESS".equals(action);
			if (progress) {
				String fromUri = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFilename || cacheMap.contains(fromUri)) {
						// Both values default to 0 when the extra is missing.
						long bytes = intent.getLongExtra("com.mivevo.lagubugiselektonoffline.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.mivevo.lagubugiselektonoffline.extra.TOTAL_BYTES", 0L);
						String filename = "";
						String toPath = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH");
						// Shows only the last path segment. "/x/y/song.mp3" gives "song.mp3"; a
						// path with no separator is shown whole.
						if (toPath != null) {
							filename = toPath;
							int pos = toPath.lastIndexOf('/');
							if (pos < 0) pos = toPath.lastIndexOf('\\');
							if (pos >= 0) filename = toPath.substring(pos + 1);
						}
						// Progress and maximum are cast to int, so 2,000,000 of 5,000,000 bytes
						// shows as 40% of the bar.
						Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) total, (int) bytes, false)
							.build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			boolean cancelled = "com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.CANCELLED".equals(action);
			if (cancelled) {
				String fromUri = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFilename || cacheMap.contains(fromUri)) {
						// The map status changes whenever the key is known, but the counter only
						// moves for the current cache or a pending key.
						cacheMap.setStatus(fromUri, CacheState.CANCELLED);
						if (sameFilename || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			boolean error = "com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.ERROR".equals(action);
			if (error) {
				String fromUri = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFilename || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheState.ERROR);
						// A supplied message is forwarded in the FILE extra of the ERROR
						// broadcast; without one, broadcastError sends an empty FILE.
						String errorMessage = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (sameFilename || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives AudioCacheUpdater results for downloads that finished for another cache. Only keys
	 * still pending change the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean saved = "com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.broadcast.SAVED".equals(action);
			if (saved) {
				String key = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.PATH");
					if (intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// The DOWNLOADED broadcast goes out in both branches; only a pending key also
					// lowers activeDownloads and may end the foreground state.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			boolean cancelled = "com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action);
			if (cancelled) {
				String key = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			boolean error = "com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.broadcast.ERROR".equals(action);
			if (error) {
				String key = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reports the saver's results for savingFilename, then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean saved = "com.mivevo.lagubugiselektonoffline.AudioCacheSaver.broadcast.SAVED".equals(action);
			if (saved) {
				String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a confirmed save moves lastSaveTime, and that is what clears
					// isCacheChanged(). It is the time the save was asked for, so a change made
					// while the save ran still counts as unsaved.
					lastSaveTime = intent.getLongExtra("com.mivevo.lagubugiselektonoffline.extra.TIMESTAMP", 0L);
					broadcastSaved(filename);
					savingFilename = "";
					// A queued load runs only after the save ends, so the file is not read while
					// it is being written.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			boolean cancelled = "com.mivevo.lagubugiselektonoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action);
			if (cancelled) {
				String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled save leaves lastSaveTime as it was, so the cache still counts as
					// changed.
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			boolean error = "com.mivevo.lagubugiselektonoffline.AudioCacheSaver.broadcast.ERROR".equals(action);
			if (error) {
				String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's results both for ordinary loads and for merge-and-delete loads, which
	 * the MERGE_AND_DELETE extra marks.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.LOADED".equals(action);
			if (loaded) {
				String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge path: the other file's map absorbs the current map through mergeFrom
					// and becomes current under currentFilename. The source file is then deleted
					// and marked not found, and its registry entry is removed.
					if (intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// Merge only if not the current cache
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null) {
								if (cacheMap != null) {
									cacheMap.deleteListener = deleteCallback;
									cacheMap.statusListener = statusCallback;
									if ((cacheMap != AudioCacheService.this.cacheMap) &&
										(AudioCacheService.this.cacheMap != null)) {
										// Merges only when the two objects differ, so a map is
										// never merged into itself.
										cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
									}
									AudioCacheService.this.cacheMap = cacheMap;
									// The merged map now holds the current cache's entries, so it
									// is registered under the current name, not the loaded one.
									putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
								}
								// Remove the merged cache file from storage
								File cacheFile = getFileStreamPath(filename);
								String cachePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleteTask(new DeleteCallback() {
										@Override public void onComplete(boolean result) {
										}
									}).execute(cachePath);
								}
								// Marked even if the delete later fails, so this file is not
								// merged again.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// Counts as a change, so the next saveIfChanged writes the merged
							// entries.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// With merge set, entries added to the placeholder map while loading are
						// merged in, provided the loader has stored a different object under the
						// name.
						switchCache(filename, true);
						if (filename.equals(queuedFilename)) queuedFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			boolean cancelled = "com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action);
			if (cancelled) {
				String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			boolean notFound = "com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action);
			if (notFound) {
				String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
				// A merge source that is missing is only marked, so later mergeAndDelete calls
				// skip it; no error is broadcast.
				if (intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			boolean error = "com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.ERROR".equals(action);
			if (error) {
				// A failed merge load is silent; only an ordinary load matching loadingFilename
				// reports an error.
				if (!intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.MERGE_AND_DELETE", false)) {
					String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Needs a non-empty name and a map, and skips the name already being saved. The map goes into
	 * the registry before the saver starts. A request for a different name replaces
	 * savingFilename, so results for the earlier save are then ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap) {
		if (!(filename == null || filename.length() == 0) && cacheMap != null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saveIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME", filename);
			// This timestamp returns in the SAVED broadcast and becomes lastSaveTime.
			saveIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TIMESTAMP", System.currentTimeMillis());
			savingFilename = filename;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Makes the named file current. If no map for it is in memory, an empty placeholder becomes
	 * current at once and a load starts. Otherwise the stored map is reused with this service's
	 * listeners, and when merge is set it absorbs the previous map. currentFilename is updated
	 * last in both cases.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap loadedCache = getCacheMap(filename);
		if (loadedCache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusCallback;
			putCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			loadedCache.deleteListener = deleteCallback;
			loadedCache.statusListener = statusCallback;
			if (merge && cacheMap != null && cacheMap != loadedCache) {
				loadedCache.mergeFrom(cacheMap);
			}
			cacheMap = loadedCache;
		}
		currentFilename = filename;
	}

	/**
	 * With a change at 1000 and a save requested at 900 and then confirmed, 1000 > 900 and the
	 * cache still counts as changed.
	 */
	private boolean isCacheChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later; the builder is
	 * made lazily on first use.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * Starts the loader as an ordinary service and refuses a second request for the file being
	 * loaded. A matching queued name is cleared because this request covers it.
	 */
	void loadCache(String filename) {
		if (!(filename == null || filename.length() == 0) && !filename.equals(loadingFilename)) {
			Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
			cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(cacheIntent);
			if (filename.equals(queuedFilename)) queuedFilename = "";
		}
	}

	/**
	 * Set semantics keep a key added by both download() and the DOWNLOADING broadcast from
	 * appearing twice.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * The broadcast helpers send local broadcasts only, with CATEGORY_DEFAULT to match the
	 * category this class adds to its own filters.
	 */
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A general error with an empty FILE, so listeners cannot tie it to one file.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * status must not be null, since its enum name is sent as the STATUS extra.
	 */
	void broadcastStatusChange(String fromUri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.STATUS", status.name());
		intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	// BackgroundLoader functions
	public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) return true;
		if (cacheMap != null && key != null && key.length() > 0) {
			if (!overwrite && cacheMap.isCached(key)) {
				String filepath = cacheMap.getFilePath(key);
				if (new File(filepath).exists()) {
					// A cached file that still exists is reported as ALREADY_IN_CACHE without
					// touching the network or the counter.
					cacheMap.setStatus(key, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivevo.lagubugiselektonoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", key);
					intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH", filepath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (PermissionUtils.hasStoragePermission()) {
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				// Each started download raises the count once and the service enters the
				// foreground; results lower the count in the receivers.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(key, CacheState.QUEUED);
				String cacheDir = cacheMap.getDirectory();
				File cacheFile = new File(cacheDir);
				// Creates the cache directory before the downloader writes into it; an existing
				// directory is fine.
				cacheFile.mkdirs();
				String filepath = cacheMap.generateFilePath(key);
				cacheMap.setFilePath(key, filepath);
				Intent cacheIntent = new Intent(this, FileDownloader.class);
				cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", key);
				cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TO_PATH", cacheMap.getFilePath(key));
				cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.ACCEPT_HEADER", "audio/*");
				cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY", autoplay);
				cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// Tells the downloader to reject text/html responses.
				unacceptableMimeTypes.add("text/html");
				cacheIntent.putStringArrayListExtra("com.mivevo.lagubugiselektonoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(cacheIntent);
				// Marked pending after the downloader starts, so a repeat call returns true
				// straight away.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean downloadItem(String key) {
		return download(key, false, false, null);
	}

	@Override
	public void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheState status = cacheMap.getStatus(key);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivevo.lagubugiselektonoffline.FileDownloader.action.CANCEL", null,
												getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", key);
				intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public boolean deleteItem(String key) {
		if ((cacheMap != null) && (key != null) && (key.length() > 0) && PermissionUtils.hasStoragePermission() && cacheMap.isCached(key)) {
			String path = cacheMap.getFilePath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new DeleteCallback() {
						@Override public void onComplete(boolean result) {
							if (result) {
								cacheMap.setFlag(key, false);
								cacheMap.setStatus(key, CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
					return true;
				}
				cacheMap.setFlag(key, false);
				cacheMap.setStatus(key, CacheState.READY);
			}
			return true;
		}
		return false;
	}

	@Override
	public CacheItem getItem(String key) {
		// Gives CacheItem.empty() instead of null when there is no map.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public void setItemProgress(String key, int progress) {
		if (cacheMap != null) cacheMap.setProgress(key, progress);
	}

	@Override
	public void setItemStatus(String key, CacheState status) {
		if (cacheMap != null) cacheMap.setStatus(key, status);
	}

	@Override
	public void setItemFlag(String key, boolean keep) {
		if (cacheMap != null) cacheMap.setFlag(key, keep);
	}

	@Override
	public boolean containsItem(String key) {
		return cacheMap != null && cacheMap.contains(key);
	}

	@Override
	public void setCurrentCache(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) return;
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				putCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	@Override
	public boolean isCached(String key) {
		return cacheMap != null && cacheMap.isCached(key);
	}

	@Override
	public String getFilePath(String key) {
		return cacheMap != null ? cacheMap.getFilePath(key) : "";
	}

	@Override
	public void mergeAndDelete(String filename) {
		if (filename.length() == 0) return;
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences appPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (appPrefs != null) {
				notFound = appPrefs.getBoolean("notfound_" + filename, false);
			}
		}
		if (notFound || filename.equals(currentFilename)) return;
		Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
		cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME", filename);
		cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.MERGE_AND_DELETE", true);
		startService(cacheIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Hands clients this service through AudioServiceBinder so they can call the
		// BackgroundLoader methods.
		return new AudioServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel
				= new NotificationChannel("audio_cache",
										  getString(R.string.audio_manager_notification_channel),
										  NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A null or EMPTY map is replaced with a fresh one before the status listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivevo.lagubugiselektonoffline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivevo.lagubugiselektonoffline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivevo.lagubugiselektonoffline.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.mivevo.lagubugiselektonoffline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless isCacheChanged is true.
			if (!intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivevo.lagubugiselektonoffline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals("com.mivevo.lagubugiselektonoffline.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivevo.lagubugiselektonoffline.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent
				= intent.getParcelableExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivevo.lagubugiselektonoffline.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI");
			deleteItem(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
}
