/*
 * Plays a list of audio tracks on one screen. The screen shows a RecyclerView of rows plus play,
 * pause, previous, next, shuffle and repeat controls, while playback itself is done by a bound
 * AudioService. The activity drives that service with start-service intents and learns its state
 * through local broadcasts handled by AudioServiceReceiver. The list is either built straight from
 * resource arrays in onCreate or, when it is expandable, obtained from a playlist manager service
 * whose load, expand and save results arrive at PlaylistManagerReceiver. onStart binds the player
 * and cache services and registers the receivers, and onStop saves, unbinds and unregisters in
 * turn. Shuffle and repeat modes live in shared preferences and are copied into both this screen's
 * playlist and the service's, while CacheSyncTask reconciles cache entries with the list in the
 * background.
 */
package com.mivevo.lagubugiselektonoffline;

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

import com.mivevo.lagubugiselektonoffline.Playlist.AdvanceReason;
import com.mivevo.lagubugiselektonoffline.Playlist.PlaylistSource;
import com.mivevo.lagubugiselektonoffline.Playlist.RepeatMode;
import com.mivevo.lagubugiselektonoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context listener for PlaylistAdapter, which refreshAdapter creates with this passed in;
 * onTrackClick and onCreateTrackContextMenu are therefore the entry points for row taps and long
 * presses.
 */
public class Audio609891 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{

	private static boolean enabled = true;

	/**
	 * Static, so every instance shares one helper; in this class it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	// Broadcast receiving
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the bound service holds a playlist that isSameAs
			// this screen's, so progress, titles and errors from a different list never reach
			// these controls; before the service connects audioService is null and everything is
			// dropped too.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivevo.lagubugiselektonoffline.broadcast.STATE_CHANGED".equals(action))
			{
				// Player state changed
				String stringState = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.STATE");
				int playerType = intent.getIntExtra("com.mivevo.lagubugiselektonoffline.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState constant name: a missing
				// extra throws NullPointerException and an unknown name throws
				// IllegalArgumentException, so this action must always carry the state extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stringState);
				switch (playbackState)
				{
					// A new track is starting: the title comes from the service, the pause button
					// is shown, and progress is reset to zero because the new track has no
					// position yet.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						showControls();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// updateUi reads duration and position from the service and, while playing,
					// starts the one-second progressUpdater loop.
					case Playing:
						updateUi();
						updatePlayPauseButtons(true);
						showControls();
						break;

					// A paused player is shown by the current time blinking; showControls in the
					// other states stops the blinking again.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// On stop the title is blanked, but when the title shows the no-track text it
					// is kept; a null statusText also leaves the title alone.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showControls();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}

				// Every row is rebound after any state change so the list is redrawn together with
				// the controls; recyclerView is set in onCreate, before onStart registers this
				// receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivevo.lagubugiselektonoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The extra and the bar share one unit: updateUi sets the bar's maximum from
					// getDuration, and the same value feeds TimeFormatter for the text.
					int msecs = intent.getIntExtra("com.mivevo.lagubugiselektonoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msecs);
					setCurrentTime(TimeFormatter.formatTime(msecs));
				}
			}
			else if ("com.mivevo.lagubugiselektonoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Just update the track title text
				String text = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no-track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While the player is stopped a new title is shown only when the view
					// currently says no track; otherwise it is blanked, which keeps this path in
					// step with the Stopped case above.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivevo.lagubugiselektonoffline.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.extra.ERROR_MESSAGE");
				// A broadcast without the message extra is ignored; otherwise the error text takes
				// the title's place until the next title update.
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivevo.lagubugiselektonoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivevo.lagubugiselektonoffline.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Routes the playlist manager's answers: a loaded or expanded playlist replaces this screen's
	 * one, a missing local copy starts an expansion, and an expansion error stops the refresh
	 * spinner. Actions are built from getPlaylistManagerPrefix, so the filter in onStart and these
	 * comparisons must use the same prefix.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				// Worked out before the playlist field is replaced, because isSameAs must compare
				// the service's list with the previous playlist; the player is updated only when
				// it has no list or holds the previous version of this one, so a different list
				// playing in the service is left alone.
				boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// The stored modes are read first and forced onto the loaded list, so the user's
				// current shuffle and repeat choice wins over whatever the loaded copy held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list comes from the manager's getCurrentPlaylist rather than from the
				// intent; a null result leaves the screen as it was.
				Playlist loadedPlaylist = getManagerPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the adapter is refreshed so the new list already
					// carries the service's current index and playback state when its rows are
					// drawn.
					syncPlaylist(playlist);
					refreshAdapter();
					applyPlaybackModes();
					// A loaded list is written back so the stored copy holds the modes just
					// applied; the expanded path below skips this step because expandPlaylist
					// already passes SAVE_AFTER_EXPANDING to the manager.
					savePlaylist();
					if (updatePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateUi();
					// A paused player of this list goes back to the blinking time, as the Paused
					// broadcast does.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// No local copy available, expand the playlist
				expandPlaylist();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				boolean updatePlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = getManagerPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					applyPlaybackModes();
					if (updatePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to give.
				stopRefreshAnimation();
			}
			else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action))
			{
				String msg = intent.getStringExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.STATUS");
				if (msg != null)
				{
					// Same valueOf rule as for the player state: the status extra must be an exact
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status)
					{
						// Only an expansion error changes the screen, by ending the spinner
						// started in expandPlaylist; load and save errors are absorbed here.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True between the cache service's connection and its loss; onStop unbinds when this or
	 * bindRequested is set.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private BackgroundLoader cacheService;
	private View trackInfoView;
	/**
	 * The options menu's refresh item, or null before the menu is built or when the menu has no
	 * refresh entry; startRefreshAnimation falls back to refreshAnimating while it is null.
	 */
	private MenuItem refreshItem;

	private boolean configChanging;

	/**
	 * These views are looked up on first use by the setter helpers; onStop clears seekBar and
	 * trackTitleView so that the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable and survives
	 * recreation through the saved state.
	 */
	private boolean needRefresh;
	/**
	 * A spinner request that could not be shown yet because refreshItem was null;
	 * onCreateOptionsMenu honours it once the item exists, and it is saved with the instance
	 * state.
	 */
	private boolean refreshAnimating;
	/**
	 * True when the resource arrays describe a list that must go through the playlist manager; it
	 * decides between loading and building in onCreate, and gates saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * This screen's list; after onServiceConnected it can be the very object the service plays, so
	 * index and state changes are then shared by both.
	 */
	private Playlist playlist;
	/**
	 * -1 means no accent colour yet; onCreate replaces it with the app default, and sharing uses
	 * its name as a fallback text.
	 */
	int accentColor = -1;
	/**
	 * The text last given to setTrackTitle, kept even when no view exists; several paths compare
	 * it with the no-track string to decide whether a new title may overwrite it.
	 */
	private String statusText;

	// Dialog tracking
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it, and onCreate uses
	 * it to load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; it is saved as a parcelable, so a recreated activity
	 * knows a fetch was under way, and showTrackInfo clears it once results are ready.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata lookup; the wait dialog's cancel handler and onDestroy cancel it.
	 */
	PlaylistRunnable trackInfoTask;
	/**
	 * Compared with a stream's uri by isTrackChanged: a live stream whose uri equals it is shown
	 * without a new metadata fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Builds the share text for one item: the title followed by whichever of artist, album and
	 * year are non-empty in parentheses, then the uri when the item is shareable. For example
	 * title "Song", artist "A", album "Best" and no year give "Song (A, Best)". An item without a
	 * title is represented by its uri alone, or by an empty string.
	 */
	private String getListeningText(AudioItem item)
	{
		// Get the "listening to" text
		String target = "";
		if (item != null)
		{
			String track = item.title;
			if (track != null && track.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parentheses appear only when at least one part is present, so a bare title
				// stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					track += " (";
					if (hasArtist)
					{
						track += artist;
						if (hasAlbum)
						{
							track += ", " + album;
						}
						if (hasYear)
						{
							track += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							track += album;
							if (hasYear)
							{
								track += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								track += year;
							}
						}
					}
					track += ")";
				}
				target = track;

				// The uri follows after a single space; "Song (A, Best)" with uri u becomes "Song
				// (A, Best) u".
				if (item.isShareable())
				{
					if (target.length() > 0)
					{
						target = target + " ";
					}
					target = target + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					target = item.uri;
				}
				else
				{
					target = "";
				}
			}
		}
		// The result is always wrapped in the listening_to format, even around an empty target.
		return getString(R.string.listening_to, target);
	}

	/**
	 * Each tick flips the current time's visibility; progressVisible holds the state to apply
	 * next, so consecutive runs alternate visible and invisible. Runs are started by startBlinking
	 * and stopped by showControls, which also makes the time visible again.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});


	/**
	 * Starting colours only; applyThemeColors replaces both from the theme or the toolbar swatch.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int activeIconColor = 0xdfffffff;

	private int toolbarColor;


	// Service interface
	private boolean serviceBound = false;
	/**
	 * serviceBound is true from connection until loss; bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop still unbinds a bind that has not
	 * connected yet.
	 */
	private boolean bindRequested = false;

	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Reconciles the two playlists once both exist: the service's non-empty list is
			// adopted only when it is the same playlist, an empty or missing service list is
			// replaced by ours, and a different list is left in the service untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Sharing the service's object means later index and state changes made by
						// either side are seen by both, and the adapter is pointed at it as well.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist, so set ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A track requested through the launching intent's AutoPlayTrack extra is played
				// once the service is ready and then cleared, so a later reconnect does not play
				// it again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed from the stored modes whether or not a playlist was
			// reconciled.
			applyPlaybackModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; bindRequested stays set so onStop still calls
			// unbindService for this connection.
			serviceBound = false;
		}
	};

	// Background cache for audio caching
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service returns the same binder type as the player. Once it is set up,
			// CacheSyncTask is started with this activity so cache entries are checked against the
			// list in the background; onStop cancels it.
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(getCacheFilename());
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio609891.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	private AudioService audioService;

	/**
	 * Entry point for setting a ringtone, notification or alarm sound once write-settings access
	 * is known: it stores the request code and track index for onRequestPermissionsResult, then
	 * either acts at once when storage permission is held, explains and asks again when the system
	 * wants a rationale, or asks directly.
	 */
	private void requestRingtonePermission(int permissionRequestCode, int trackIndex)
	{
		// Save the request code
		pendingRequestCode = permissionRequestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation asynchronously
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// pendingRequestCode is read here rather than the parameter because
							// the dialog answers later; the result arrives in
							// onRequestPermissionsResult under that code.
							case DialogInterface.BUTTON_POSITIVE:
								// We can try again
								ActivityCompat.requestPermissions(
										Audio609891.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							// Declining, or any other button, drops the pending request so a later
							// result cannot act on a stale index.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// We don't want to try again, just dismiss the dialog and reset
								// the pending request data
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Reset the pending request data
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
			}
			else
			{
				ActivityCompat.requestPermissions(
						Audio609891.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		}
		else
		{
			// We have permission
			switch (permissionRequestCode)
			{
				case PERMISSION_RINGTONE_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_NOTIFICATION_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_ALARM_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Always reset the pending request data since we are going to exit the method here
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved copy named by getPlaylistFilename; onCreate passes 0
	 * while track info is shown or fetched and one day otherwise. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistManagerIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", getPlaylistFilename());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManagerIntent);
	}

	/**
	 * Fills the dialog fields from an item and optional stream metadata. Only a metadata object
	 * other than the shared empty one adds the stream name under the title, separated by a blank
	 * line, and a five-line status text of online state, listeners, peak, maximum and bitrate.
	 * Artist, album and year are always set empty, so onPrepareDialog hides those three sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Fill in the track info fields
		String shoutcast = "";
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			if (metadata.getName().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + metadata.getName();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// online is treated as a flag: any non-zero value selects the online text.
			shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) +
					separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = shoutcast;
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// This can be called from a background thread
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAIT_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon in the active colour; SHUFFLE keeps whatever icon is
	 * set and tints it with the default colour, so the two modes differ by tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		// Shuffle indicator
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The screen's list and the service's list both receive the mode. The service's list is
	 * shuffled only when it lacks the same tracks as ours, so a list that is the same object as
	 * ours is not shuffled a second time. The choice is committed to preferences, where
	 * getShuffleMode reads it back, and a non-empty announcement is shown as a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String announcement)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// If we have a service, we should change its playlist also
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the mode is stored before getShuffleMode is next
				// asked.
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	/**
	 * Shows the repeat mode by icon and tint: OFF uses the repeat icon in the active colour,
	 * ALL_TRACKS the same icon in the default colour, and ONE_TRACK the repeat-one icon in the
	 * default colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{

		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{

			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to this screen's list, updates the indicator, commits
	 * the mode under PREF_REPEAT_MODE and shows a non-empty announcement. With no service or
	 * playlist the preference alone carries the choice to later readers.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String announcement)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when the caller says playing and the service holds this list;
	 * otherwise the play button shows, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reports false without a bound cache service, or for a null or empty path, even when the file
	 * is on disk.
	 */
	private boolean isCacheFileExisting(String filename)
	{
		boolean fileExists = false;
		if (audioCacheService != null && filename != null && filename.length() > 0)
		{
			File file = new File(filename);
			fileExists = file.exists();
		}
		return fileExists;
	}

	/**
	 * True for any non-null uri other than lastBadHtml; while lastBadHtml is null every non-null
	 * uri counts as changed, and a null uri never does.
	 */
	private boolean isTrackChanged(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	// Ask for the permission to modify system settings
	private void requestWriteSettingsPermission(final int type, int trackIndex)
	{
		// Stores the pending request, then explains why system settings access is needed.
		// Accepting opens the system page for this package; onActivityResult receives
		// REQUEST_MANAGE_WRITE_SETTINGS and, if access was granted, resumes through
		// requestRingtonePermission with the stored values.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivevo.lagubugiselektonoffline"));
								startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Makes the service use newPlaylist while keeping its position. If the service's list differs in
	 * content but is the same playlist, the current track index is carried over. If it is a
	 * different playlist, nothing is changed and the service keeps its own.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();

				// When the service's list equals this screen's current one, no index is carried
				// over and only the playback state is copied below.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// Playlists are not compatible; abort
						return;
					}
					// Example: the service's index 3 still holds the playing item, so newPlaylist
					// gets index 3; if the service's index is -1 and the playing item sits at 5 in
					// newPlaylist, the lookup gives 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is only trusted when it still points at the item
					// being played. Otherwise the playing item is looked up in newPlaylist, first as
					// an item and then by uri.
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOf(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index that is not found (-1) or is out of range leaves the current index
					// of newPlaylist as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// newPlaylist carries the service's playback state along with the index.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist at all. In that case newPlaylist is
			// handed over with no index or state copied.
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset after every handover, as in the other places that call
			// setPlaylist.
			audioService.startIndex = 0;
		}
	}

	/**
	 * One toast is kept and its text replaced, so quick repeated announcements update a single
	 * toast.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive it from the toolbar theme; any other value is used as the
	 * default icon colour. The active colour is the theme's contrast colour for the default one,
	 * or the default itself when there is no toolbar theme. Playback buttons, title and times take
	 * the default colour; shuffle and repeat indicators take the active one until their update
	 * methods tint them by mode.
	 */
	private void applyThemeColors(int color)
	{
		// Now configure the controls based on our current accent color
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
			// With no toolbar theme and color -1, defaultIconColor keeps its previous value.
			if (themeId != 0)
			{
				int themeResId = ThemeUtils.resolveTheme(this, themeId);
				color = ThemeUtils.getThemeColor(themeResId);
				defaultIconColor = color;
			}
		}
		else
		{
			defaultIconColor = color;
		}
		activeIconColor = defaultIconColor;
		int themeId = ThemeUtils.getAttrValue(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			int themeResId = ThemeUtils.resolveTheme(this, themeId);
			activeIconColor = ThemeUtils.getContrastColor(themeResId, defaultIconColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(defaultIconColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(defaultIconColor);
		}
		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Sets the list's current index first, then, when the adapter has an item at index and the
	 * service exists, hands the list to the service and sends a play intent carrying TRACK_INDEX.
	 * An unbound service is bound with the same intent and the method returns, leaving the UI to
	 * onServiceConnected; without a service only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateUi fetch it again and, by its null check,
			// take the title from the service.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateUi();
		}
	}

	private static String getAnalyticsEventName()
	{
		// Yields "audio_event" from the fixed text.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores an empty playlist shell in the manager, carrying this screen's id, source, modes and
	 * owner, then asks the manager to fill it from the four resource arrays and save it under
	 * getPlaylistFilename. The answer arrives as PLAYLIST_EXPANDED or ERROR at
	 * PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent playlistManagerIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = getPlaylistName();
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.owner = getClass().getName();
		setManagerPlaylist(playlistBuilder.build());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILES_RES_ID", getTrackFilesId());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesId());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsId());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesId());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", getPlaylistFilename());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context listener and this
	 * screen's row layout, or points the existing one at the current playlist. It then scrolls to
	 * the row saved by savePlaylistState and handles a pending auto-play request.
	 */
	private void refreshAdapter()
	{

		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609891));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null)
		{
			// The saved first visible row, 0 when none was saved.
			int listIndex = appPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A pending track is played when the service is active, or when it is paused on a
				// different list; a paused service on this same list is left paused. In every case
				// the request is cleared, so it is acted on at most once.
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					// Change the current track
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
				{
					// Play the first track
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}


	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Enum valueOf either returns a constant or throws, so the
	 * fallbacks to the playlist, the service and OFF run only when getAudioPreferences gives null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			// A stored value that is not a RepeatMode name throws IllegalArgumentException.
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default stored value and last fallback.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Records the first fully visible row, storing -1 (no fully visible row) as 0, together with
	 * the list's play state and current index, in the activity's own preferences. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}

			// Save the list position in preferences
			SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
			if (appPrefs != null)
			{
				SharedPreferences.Editor prefsEditor = appPrefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this screen's list, whatever its playback state; paused and
	 * stopped players count too.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Write-settings access is a runtime check from Android 6.0 on; before that this returns
		// true without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for the ringtone type, that the device has
	 * telephony; each failure shows its own toast. On success SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{

				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent in = new Intent(this, SetRingtoneService.class);
							in.putExtra("com.mivevo.lagubugiselektonoffline.SetRingtoneService.AUDIO_ITEM", item);
							in.putExtra("com.mivevo.lagubugiselektonoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							in.putExtra("com.mivevo.lagubugiselektonoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(in);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts as telephony when no TelephonyManager is returned or its phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * With the menu item present, a ProgressBar replaces it as its action view and the pending
	 * flag is cleared; without it the flag asks onCreateOptionsMenu to start the spinner later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	/**
	 * Puts the bar and the current-time text back to zero, looking the bar up if it is not cached.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Restores the refresh item's normal look and drops any pending spinner request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}

	/**
	 * Acts only once both the handler and the time view exist; the time is left visible so a blink
	 * does not leave it hidden.
	 */
	private void showControls()
	{
		// Stop the blinking and show the current time
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkHandler != null)
		{
			blinkHandler.start();
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist fields.
	 */
	private void applyPlaybackModes()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The list is handed to the manager through setManagerPlaylist before the save intent is sent,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent playlistManagerIntent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
		playlistManagerIntent.putExtra("com.mivevo.lagubugiselektonoffline.PlaylistManager.extra.FILENAME", getPlaylistFilename());
		setManagerPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	/**
	 * Refreshes the controls from the service. Without a service holding this list the bar is
	 * disabled and everything shows zero and the no-track title. Otherwise the bar's maximum is
	 * the track duration, position and total time are shown (-1 from the service shows as 0:00),
	 * and while playing progressUpdater is posted to poll each second. The seek listener is
	 * installed again on each call.
	 */
	private void updateUi()
	{
		// seekBar is looked up on every call rather than taken from the cache, since onStop clears
		// it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showControls();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// A title set by a broadcast, such as an error, is kept; the service's title
					// is used only when no view is cached, there is no status text, or the status
					// is the no-track text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getCurrentTitle());
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					String time = "0:00";
					if (duration != -1)
					{
						time = TimeFormatter.formatTime(duration);
					}
					setTotalTime(time);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar s, int progress, boolean byUser)
					{
						// Only drags by the user seek, and only the player of this list; the time
						// text follows the thumb either way.
						if (byUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar s)
					{
						// Nothing needed
					}

					public void onStopTrackingTouch(SeekBar s)
					{
						// Nothing needed
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers may pass only the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so later comparisons see the
		// intended title.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Flags gating both the context menu entries and their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;


	/**
	 * Used as the request code for ActivityCompat.requestPermissions and as pendingRequestCode, so
	 * onRequestPermissionsResult and requestRingtonePermission switch on the same values.
	 */
	private static final int PERMISSION_RINGTONE_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_RINGTONE = 2;
	private static final int PERMISSION_ALARM_RINGTONE = 3;

	/**
	 * The context menu's groups; onContextItemSelected switches on them, and the item id carries
	 * the track index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;

	/**
	 * Request code for the system write-settings page, matched in onActivityResult.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog of each.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT_TRACK_INFO = 3;

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long TIME_ONE_DAY = 86400000L;
	private static final String PLAYLIST_NAME = "Audio609891/playlist_1050384_898768_609891";

	/**
	 * Track index from the launching intent, or -1 for none; consumed once by onServiceConnected
	 * or refreshAdapter.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * The ringtone request waiting for a permission answer; -1 in both means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Preferences file holding the shuffle and repeat modes, separate from the activity
	 * preferences used for the list position.
	 */
	private static final String PREFS_NAME = "com.mivevo.lagubugiselektonoffline.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there
	 * and may touch views.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Visibility the next blink tick applies to the current time.
	 */
	private boolean progressVisible = false;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Polls the service's position into the bar and time text and reposts itself after 1000 ms
	 * while the service plays, so the loop ends by itself once playback stops or pauses. A
	 * position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles the cache entries of every item in the activity's list with the files on disk
	 * and, when the player exists, with what it is playing. doInBackground runs off the main
	 * thread and reads the activity's fields directly; onPostExecute then rebinds the rows if any
	 * entry changed. onStop cancels the task, and each item checks for cancellation first.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio609891 activity;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean dataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// A cached file counts as valid only when Wi-Fi is reported and the file exists,
				// and queued downloads start only while connected.
				boolean onWiFi = NetworkUtils.isWifi();
				boolean online = NetworkUtils.isConnected();

				if (activity.audioService != null)
				{
					// Determine which item is currently playing
					boolean thisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is the empty item, so
					// no row matches and nothing is marked as playing.
					AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Go through the playlist and adjust the state of cache entries depending on the network status

					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry marked to keep loses that mark once its file does not
								// count as valid.
								if (cacheItem.keep)
								{
									boolean validFile = onWiFi && activity.isCacheFileExisting(cacheItem.path);
									if (!validFile)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										dataChanged = true;
									}
								}
								else
								{
									// A downloaded entry that is not yet kept gains the keep mark
									// when its file counts as valid and falls back to NONE when it
									// does not.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean validFile = onWiFi && activity.isCacheFileExisting(cacheItem.path);
										if (validFile)
										{
											activity.audioCacheService.setItemFlag(uri, true);
										}
										else
										{
											// If the file is missing, mark it as none
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										dataChanged = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading only while online, and never
								// for live streams or items that are not downloadable.
								if (online && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLiveStream())
									{
										// Start downloading this item
										activity.audioCacheService.downloadItem(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) ||
										(status == CacheItem.CacheState.STREAMING))
								{
									// A playing or streaming state left on an entry that is not
									// the current item of this list becomes STOPPED.
									if (!thisPlaylist || (thisPlaylist && !isCurrentItem))
									{
										// If this is not the current playlist or current item is not playing, mark it as stopped
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The current item's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other player state leaves it
							// unchanged.
							if (thisPlaylist && isCurrentItem)
							{
								CacheItem.CacheState status = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									status = CacheItem.CacheState.PAUSED;
								}
								if (status != null)
								{
									activity.audioCacheService.setItemStatus(uri, status);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the cached files are checked
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean validFile = onWiFi && activity.isCacheFileExisting(cacheItem.path);
								// Kept entries with a valid file, and unkept entries not in
								// DOWNLOADED state, are skipped with continue so they do not count
								// as changes.
								if (cacheItem.keep)
								{
									if (validFile)
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (validFile)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}
			// The result is boxed so onPostExecute can cast it back to Boolean.
			return new Boolean(dataChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Rows are rebound only when an entry changed and the task was not cancelled; this
			// runs on the main thread, so the adapter can be notified directly.
			if (!isCancelled() && ((Boolean) result))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the screen's title string from getTitleId.
		return getString(getTitleId());
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the return from the write-settings page is handled here: with access now granted a
		// stored ringtone request resumes, otherwise it is dropped. Every result is also passed to
		// the superclass.
		switch (requestCode)
		{
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						// Resume the requesting of permission
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{

		// Buttons route by id. Play hands this list to the service and sends play with the list's
		// current index, or 0 without a list; pause and stop send the matching actions. Previous
		// and next go to the service only when it holds this list; otherwise they just move this
		// list's index and redraw rows.
		if (v != null)
		{

			int clickedId = v.getId();

			if (clickedId == R.id.play)
			{

				if (audioService != null)
				{

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio609891.this, audioService.getClass());
					intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivevo.lagubugiselektonoffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			}
			else if (clickedId == R.id.pause)
			{

				if (audioService != null)
				{

					Intent intent = new Intent(audioService.getPauseAction(), null, Audio609891.this, audioService.getClass());
					startService(intent);
				}

			}
			else if (clickedId == R.id.stop)
			{

				if (audioService != null)
				{

					Intent intent = new Intent(audioService.getStopAction(), null, Audio609891.this, audioService.getClass());
					startService(intent);
				}

			}
			else if (clickedId == R.id.prev)
			{
				// With another list in the service, previous only moves this list's own index, so
				// a later play starts from there.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio609891.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.playPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if (clickedId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Audio609891.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if (clickedId == R.id.indicator_shuffle)
			{

				// Toggles between the two modes using the stored value rather than the playlist
				// field.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			}
			else if (clickedId == R.id.indicator_repeat)
			{

				// Each tap moves one step along OFF → ONE_TRACK → ALL_TRACKS → OFF, with the
				// matching toast.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}

			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		// The menu item id carries the track index and the group id the action, as set up by
		// onCreateTrackContextMenu. Every recognised group ends by returning true, whether or not
		// it acted, while unknown groups and id -1 go to the superclass.
		int contextItemIndex = item.getItemId();
		if (contextItemIndex != -1)
		{

			int groupId = item.getGroupId();
			switch (groupId)
			{
				case MENU_GROUP_RINGTONE:
					if (ringtoneAllowed)
					{
						// Without write-settings access the system settings detour runs first; its
						// result in onActivityResult continues with requestRingtonePermission.
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_RINGTONE_RINGTONE, contextItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_RINGTONE_RINGTONE, contextItemIndex);
						}
						return true;
					}

					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_NOTIFICATION_RINGTONE, contextItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION_RINGTONE, contextItemIndex);
						}
						return true;
					}

					break;
				case MENU_GROUP_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(PERMISSION_ALARM_RINGTONE, contextItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_ALARM_RINGTONE, contextItemIndex);
						}
						return true;
					}

					break;
				case MENU_GROUP_SHARE:
					if (shareAllowed)
					{

						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(contextItemIndex);
							if (audioItem != null)
							{
								String target = getListeningText(audioItem);
								// A fallback text naming the accent colour is used when the built
								// text is empty.
								if (target.length() == 0)
								{
									target = getString(R.string.listening_to, AppColors.getColorName(Audio609891.this, accentColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, target);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
							return true;
						}
					}
					break;

				case 18:
					// Restarts a track from the beginning: when this list is in the service and
					// the item is playable the player seeks to 0, and the cached progress for the
					// item is reset to 0 whenever the cache service is bound.
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean handled = false;
						if (samePlaylist && playlist.isPlayable(contextItemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(contextItemIndex), 0);
							}
							handled = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUri(contextItemIndex), 0);
								handled = true;
							}
						}
						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case 13:
					// Cancels a cache download for the item; nothing happens without a bound cache
					// service.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				case 17:
					// Stop acts on the player only when it holds this list and the index is
					// playable; the pause case below follows the same rule.
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(contextItemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio609891.this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;

				case 16:
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isPlayable(contextItemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio609891.this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;

				case MENU_GROUP_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							// Opening the wait dialog is what starts the lookup: onPrepareDialog
							// for DIALOG_WAIT_TRACK_INFO reads pendingTrackInfoItem.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_WAIT_TRACK_INFO);
						}
					}
					break;

				case 14:
				case 15:
					// Both groups play the chosen track through playTrack.
					playTrack(contextItemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 19:
					// Removes the item from the cache, directly through the bound service or by a
					// DELETE intent when it is not bound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivevo.lagubugiselektonoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;

				case 11:
					// Downloads the item and plays it when done. The play intent targets this
					// index and carries the owner name, the manager prefix, the title and a nested
					// pending intent that reloads this list. Both pending intents get fresh
					// request codes from IdGenerator, since Android returns an existing
					// PendingIntent when request code and intent match apart from extras, which
					// would lose this track's extras.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							int requestCode = IdGenerator.nextId();

							// First, create a pending intent to set an auto-play track
							Playlist autoPlaylist = playlist;
							String autoTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivevo.lagubugiselektonoffline.audio.action.PLAY", null, Audio609891.this, AudioService.class);
							playIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TRACK_INDEX", contextItemIndex);
							playIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.PLAYER_TYPE", 0);
							if (autoPlaylist != null)
							{
								playIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.PLAYLIST_ID", autoPlaylist.ownerName);
							}
							playIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());
							if (autoTitle != null && !autoTitle.isEmpty())
							{
								playIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.TITLE", autoTitle);
							}

							// Create a pending intent to reload the audio list as well to handle the case of a switch to online/offline mode
							Intent loadIntent = createManagerLoadIntent(getPlaylistFilename());
							PendingIntent pendingPlaylistIntent = PendingIntent.getService(Audio609891.this, IdGenerator.nextId(), loadIntent, 0);
							playIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

							PendingIntent pendingIntent = PendingIntent.getService(Audio609891.this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.mivevo.lagubugiselektonoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Audio609891.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}

							return true;
						}
					}
					break;

				case 12:
					// Same download, but with no play afterwards.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivevo.lagubugiselektonoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Sets up the controls, restores saved dialog and menu state, then picks the playlist
		// source: while the manager is loading, no new request is sent and only the spinner is
		// resumed; an expandable list is loaded through the manager; any other list is built at
		// once from the four resource arrays.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleId());

		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout itself declares instead of giving it a
			// new one.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();

			if (inflated == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		// Row changes do not resize the RecyclerView, so layout passes can skip measuring it
		// again.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppColors.getDefaultColor(this);
		}

		boolean fetchingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Keys here must match those written by onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				fetchingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// A spinner that was running comes back once the options menu exists.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading no second request is sent; its answer is left to
		// PlaylistManagerReceiver.
		if (isManagerLoading())
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());
				needRefresh = playlistExpandable;
			}
			if (isManagerExpanding())
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(), getTrackFilesId());
			if (playlistExpandable)
			{
				// With the info dialog open or fetching, 0 is passed; otherwise TIME_ONE_DAY,
				// 86,400,000 ms.
				long maxAge = (showingTrackInfo || fetchingTrackInfo) ? 0 : TIME_ONE_DAY;
				needRefresh = true;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = getPlaylistName();
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withTracks(this, getTrackFilesId(), getTrackTitlesId(), getTrackDescriptionsId(), getTrackTypesId());
				tracksBuilder.source = PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.owner = getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}

		// Volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add banner ad
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Theme colours first; onToolbarSwatchReady paints again when the swatch arrives.
		applyThemeColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position. Closing it by OK or cancel clears
		// showingTrackInfo. Cancelling the wait dialog cancels a running lookup and discards the
		// pending item.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_WAIT_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_WAIT_TRACK_INFO);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the bar when visible; otherwise it is removed.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is remembered for startRefreshAnimation, and a spinner requested before the
		// menu existed is started now; without needRefresh the item is removed and refreshItem
		// cleared.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Add the banner
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running when the activity is destroyed is cancelled, and audioService is
		// dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{

		// goto_current_track, share, refresh and stop are always handled here, repeat items only
		// with a playlist. Anything not handled goes to the superclass, whose true is returned;
		// otherwise handled is returned.
		boolean handled = false;

		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(Audio609891.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				handled = true;
				String targetText = "";
				// The share text prefers the service's current title, plus the uri when shareable;
				// without a loaded track it falls back to this list's current item and then to the
				// accent colour's name.
				if (audioService != null && audioService.hasTrack())
				{
					String track = audioService.getCurrentTitle();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
					{
						targetText = getString(R.string.listening_to, track);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (targetText.length() > 0)
						{
							targetText = targetText + " ";
						}
						targetText = targetText + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					targetText = getListeningText(playlist.getCurrentItem());
				}
				if (targetText.length() == 0)
				{
					targetText = getString(R.string.listening_to, AppColors.getColorName(Audio609891.this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, targetText);
				startActivity(sendIntent);
				break;

			case R.id.refresh:
				handled = true;
				// The scroll position is saved before expanding, so refreshAdapter can restore it
				// when the expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio609891.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
		}

		return handled;

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// List position and state are saved each time the screen leaves the front.
		savePlaylistState();
		configChanging = false;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills the info dialog's five sections from the trackInfo fields, showing heading, line
		// and text for a non-empty value and hiding all three otherwise. For the wait dialog it
		// starts a lookup: the subclass hook first, then live stream statistics, then tags from an
		// asset file or a remote file. Each failure path after the hook still ends in
		// showTrackInfo with empty metadata.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					// Fill in the track info fields
					TextView title = trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting waits for the dialog's layout, so the saved offset
								// applies to measured content.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}

				}
				break;

			case DIALOG_WAIT_TRACK_INFO:
				// A subclass that starts its own lookup returns true and skips everything below.
				if (pendingTrackInfoItem != null && lookUpTrackInfo(pendingTrackInfoItem))
				{
					break;
				}
				if (pendingTrackInfoItem != null)
				{
					// Start the task
					final AudioItem file = pendingTrackInfoItem;
					if (file.source.isLiveStream())
					{
						// An unchanged stream skips the network and shows the empty statistics at
						// once.
						boolean changed = isTrackChanged(file.uri);
						if (changed)
						{
							pendingTrackInfoItem = file;
							StreamMetadataTask.Callback callback = new StreamMetadataTask.Callback()
							{
								@Override
								public void onMetadata(AudioItem fetchedItem, StreamMetadata metadata)
								{
									if (metadata != null)
									{
										showTrackInfo(file, metadata);
									}
									else
									{
										showTrackInfo(file, StreamMetadata.empty());
									}
								}

								@Override
								public void onError()
								{
									showTrackInfo(file, StreamMetadata.empty());
								}
							};
							StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(file.uri);
						}
						else
						{
							showTrackInfo(file, StreamMetadata.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = file;
						AudioAssetMetadataTask.Callback callback = new AudioAssetMetadataTask.Callback()
						{
							@Override
							public void onMetadata(AudioItem fetchedItem, StreamMetadata metadata)
							{
								if (metadata != null)
								{
									showTrackInfo(file, metadata);
								}
								else
								{
									showTrackInfo(file, StreamMetadata.empty());
								}
							}

							@Override
							public void onError()
							{
								showTrackInfo(file, StreamMetadata.empty());
							}
						};
						if (file.isAsset())
						{
							AudioAssetMetadataTask assetTask = new AudioAssetMetadataTask(callback);
							trackInfoTask = assetTask;
							AssetFileDescriptor asset = null;
							try
							{
								String target = file.uri;
								// Assets live under the playlist's folder when one is set: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									target = folder + "/" + target;
								}
								asset = getAssets().openFd(target);
								assetTask.execute(asset);
							}
							catch (IOException exception)
							{
								// An asset that cannot be opened still ends in the info dialog,
								// with empty metadata.
								exception.printStackTrace();
								asset = null;
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_WAIT_TRACK_INFO);
											showTrackInfo(file, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(file.uri);
						}
					}
				}
				else
				{
					// With nothing pending an empty info dialog replaces the wait dialog.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_WAIT_TRACK_INFO);
								showTrackInfo(AudioItem.empty(), StreamMetadata.empty());
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// Check shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Ticks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleOption = shuffleMenu.findItem(menuItemId);
				if (shuffleOption != null)
				{
					shuffleOption.setChecked(true);
				}
			}
		}

		// Check repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatOption = repeatMenu.findItem(menuItemId);
				if (repeatOption != null)
				{
					repeatOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * pendingTrackIndex holds the track index saved by requestRingtonePermission. Both pending
	 * fields are cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_RINGTONE_RINGTONE:
				// An interrupted permission request returns empty arrays, which counts as refused
				// here.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, retry setting ringtone
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				}
				break;

			case PERMISSION_NOTIFICATION_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, retry setting notification sound
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;

			case PERMISSION_ALARM_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, retry setting alarm sound
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cancel any pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back to an expandable list, the manager's saved status decides: EXPANDED expands
		// again and SAVED reloads a copy up to a day old; other statuses change nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = readManagerStatus();
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				if (playlistStatus == PlaylistStatus.SAVED)
				{
					loadPlaylist(TIME_ONE_DAY);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the dialog, title and refresh state read back in onCreate. The info dialog's
		// scroll offset is read from the live view and written only while the dialog is shown.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// Remember the scroll position of the track info dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds the player and cache services once, guarded by bindRequested, and registers the
		// three receivers on the local broadcast manager, each only if not already registered.
		// updateUi then shows the controls for whatever service state is known.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The player is bound with its START action and the cache service with its own; both
			// bindings share the one bindRequested flag.
			Intent startIntent = new Intent("com.mivevo.lagubugiselektonoffline.audio.action.START", null, Audio609891.this, AudioService.class);
			startIntent.putExtra("com.mivevo.lagubugiselektonoffline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivevo.lagubugiselektonoffline.AudioCache.action.START", null, Audio609891.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter playerFilter = new IntentFilter("com.mivevo.lagubugiselektonoffline.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivevo.lagubugiselektonoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivevo.lagubugiselektonoffline.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivevo.lagubugiselektonoffline.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivevo.lagubugiselektonoffline.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivevo.lagubugiselektonoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivevo.lagubugiselektonoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateUi();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable list unless the manager is already saving, cancels the cache sync,
		// releases both bindings, unregisters the receivers and clears cached views.
		super.onStop();

		// Save playlist if necessary
		if (playlistExpandable && !isManagerSaving())
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A requested bind is released too, before it connects or after its service was lost.
		if (serviceBound || bindRequested)
		{
			unbindService(playerServiceConnection);
			serviceBound = false;
		}
		if (cacheBound || bindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		bindRequested = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int textColor)
	{
		// -1 means no background colour came with the swatch; the text colour is applied either
		// way.
		if (background != -1)
		{
			toolbarColor = background;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry's item id is the row index and its group the action, which
		// onContextItemSelected reads back; the info entry appears only for a loaded item and the
		// ringtone entry only with telephony.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// What a screen that extends this one supplies as its own
	Class<?> getPlaylistManagerClass() { return Audio609891_PlaylistManager.class; }
	/**
	 * Every manager action and broadcast name starts with this prefix, so the actions sent and the
	 * filter in onStart stay in step.
	 */
	String getPlaylistManagerPrefix() { return Audio609891_PlaylistManager.getActionPrefix(); }
	Playlist getManagerPlaylist() { return Audio609891_PlaylistManager.getCurrentPlaylist(); }
	void setManagerPlaylist(Playlist playlist) { Audio609891_PlaylistManager.setCurrentPlaylist(playlist); }
	PlaylistStatus readManagerStatus() { return Audio609891_PlaylistManager.readStatus(this); }
	boolean isManagerLoading() { return Audio609891_PlaylistManager.isLoading(this); }
	boolean isManagerExpanding() { return Audio609891_PlaylistManager.isExpanding(this); }
	boolean isManagerSaving() { return Audio609891_PlaylistManager.isSaving(this); }
	Intent createManagerLoadIntent(String filename) { return Audio609891_PlaylistManager.createLoadIntent(this, filename); }
	int getTrackFilesId() { return R.array.Audio609891_track_files; }
	int getTrackTitlesId() { return R.array.Audio609891_track_titles; }
	int getTrackDescriptionsId() { return R.array.Audio609891_track_descriptions; }
	int getTrackTypesId() { return R.array.Audio609891_track_types; }
	String getPlaylistFilename() { return "Audio609891_playlist.json"; }
	String getCacheFilename() { return "Audio609891_cache.dat"; }
	String getPlaylistName() { return PLAYLIST_NAME; }
	int getTitleId() { return R.string.Audio609891_activity_title; }

	/**
	 * A screen with its own track-info lookup starts it here and returns true.
	 */
	boolean lookUpTrackInfo(AudioItem item) { return false; }

	/**
	 * The track-info lookup of a screen that answers through its own listeners: a stream's
	 * statistics through statisticsListener (a stream whose statistics page failed before is not
	 * fetched again), a file's tags through tagsListener, blank when the lookup cannot start and
	 * failure when it fails.
	 */
	void lookUpTrackInfo(AudioItem item, StreamMetadataTask.Listener statisticsListener, TrackMetadataListener tagsListener, Runnable blank, Runnable failure)
	{
		if (item.source.isLiveStream())
		{
			// An unchanged stream is answered with blank without a fetch.
			if (!isTrackChanged(item.uri))
			{
				handler.post(blank);
				return;
			}
			StreamMetadataTask task = new StreamMetadataTask(statisticsListener, failure);
			// trackInfoTask holds the running lookup so the wait dialog and onDestroy can cancel
			// it.
			trackInfoTask = task;
			task.execute(item.uri);
		}
		else if (item.isAsset())
		{
			try
			{
				String folder = playlist.folder;
				AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				AudioAssetMetadataTask task = new AudioAssetMetadataTask(tagsListener, failure);
				trackInfoTask = task;
				task.execute(asset);
			}
			catch (IOException exception)
			{
				// An asset that cannot be opened is answered with blank, on the main handler.
				handler.post(blank);
			}
		}
		else
		{
			RemoteMetadataTask task = new RemoteMetadataTask(tagsListener, failure);
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

}
