/*
 * Keeps one MediaPlayer at a time for the playlist's current track and drives it from start
 * commands and MediaPlayer callbacks on the main thread. onStartCommand turns each action into
 * play(Intent), pause, stop, playPrevious or next. play(int) releases the old player, builds a new
 * one and prepares it asynchronously; onPrepared, onCompletion and onError carry on from there.
 * Every state change goes through setState, which mirrors it into the held playlist and broadcasts
 * it. Playlist managers on other threads reach the running instance through the static hooks,
 * which post the new playlist to the main thread before it replaces the held one.
 */
package com.mivevo.lagubugiselektonoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivevo.lagubugiselektonoffline.Playlist.AdvanceReason;
import com.mivevo.lagubugiselektonoffline.Playlist.RepeatMode;
import com.mivevo.lagubugiselektonoffline.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets from the playlist's assets folder,
 * remote files and live streams by address. The screen binds it and sends it PLAY, PAUSE, STOP,
 * PREV and NEXT; it reports through local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). At a track's end it moves on by the playlist's
 * repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from play(int) until onPrepared; only Playing and Paused have a prepared
	 * player whose position and duration can be read.
	 */
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_BASE = "com.mivevo.lagubugiselektonoffline.audio.action.";
	private static final String BROADCAST_BASE = "com.mivevo.lagubugiselektonoffline.broadcast.";
	private static final String EXTRA_BASE = "com.mivevo.lagubugiselektonoffline.extra.";

	/** The running service, which onPlaylistLoaded and onPlaylistExpanded reach. */
	private static volatile AudioService instance;

	/**
	 * The track that a PLAY whose TRACK_INDEX names no track of the playlist starts (so the play
	 * button starts the first track when none is chosen), and that an auto-start plays. The screen
	 * sets it to 0 whenever it hands a playlist over.
	 */
	public int startIndex;

	/**
	 * The playlist that commands act on, held by reference, so advancing moves its own cursor and
	 * setState writes its playbackState.
	 */
	private Playlist playlist;
	/**
	 * Null before the first play and after a release; callbacks from any other player are ignored
	 * by comparing against it.
	 */
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * The playlist currentItem was played from: a track is the same only within it.
	 */
	private Playlist currentPlaylist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from PLAYER_TYPE on each command that carries it, kept otherwise, and echoed in every
	 * STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * An auto-start waits for the next non-empty playlist that a manager hands over (through
	 * onPlaylistLoaded or onPlaylistExpanded), then plays startIndex in it, or the track titled
	 * autoStartTitle if the reload moved it.
	 */
	private boolean autoStart;
	/**
	 * The TITLE extra of the PLAY that armed the auto-start, used when startIndex no longer names
	 * that track.
	 */
	private String autoStartTitle;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Lets the running service follow a playlist that its manager reloaded.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		follow(playlist);
	}

	/**
	 * Lets the running service follow a playlist that its manager expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
		follow(playlist);
	}

	/**
	 * Called on the managers' worker threads; the service takes the playlist on the main thread.
	 */
	private static void follow(final Playlist loaded)
	{
		// Read once, so the null check and the posted call use the same service.
		final AudioService service = instance;
		if (service != null && loaded != null)
		{
			// takePlaylist thus runs on the main thread, as the start commands do, so the two
			// never interleave.
			new Handler(Looper.getMainLooper()).post(() -> service.takePlaylist(loaded));
		}
	}

	/**
	 * Takes the playlist an auto-start waits for and plays it, or takes a new copy of the playlist
	 * it holds (same id), staying on the current track (found by uri). An empty playlist is not
	 * taken.
	 */
	private void takePlaylist(Playlist loaded)
	{
		// The same object is already held, and an empty playlist leaves nothing to play or follow.
		if (loaded.size() == 0 || loaded == playlist)
		{
			return;
		}
		if (autoStart)
		{
			autoStart = false;
			playlist = loaded;
			int index = startIndex;
			AudioItem item = loaded.getItem(index);
			// The title wins when startIndex is out of range or names another title; with no match
			// index stays startIndex, and play(int) ignores it if invalid.
			if (autoStartTitle != null && (item == null || !autoStartTitle.equals(item.title)))
			{
				// Walking down and keeping the last hit picks the lowest matching index: titles
				// matching at 2 and 5 give 2.
				for (int i = loaded.size() - 1; i >= 0; i--)
				{
					if (autoStartTitle.equals(loaded.getItem(i).title))
					{
						index = i;
					}
				}
			}
			play(index);
		}
		else if (loaded.isSameAs(playlist))
		{
			// The reloaded copy takes over the cursor, modes and state of the copy it replaces, so
			// the next advance continues from the playing track; the cursor is -1 if that track's
			// uri is gone.
			loaded.setCurrentIndex((currentItem != null) ? loaded.indexOf(currentItem.uri) : -1);
			loaded.repeatMode = playlist.repeatMode;
			loaded.shuffleMode = playlist.shuffleMode;
			loaded.playbackState = state;
			playlist = loaded;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published last, once the broadcast manager exists, since follow may post to this
		// instance as soon as it is visible.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Cleared only while it still points here, so a newer instance created meanwhile stays
		// reachable.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioServiceBinder<>(this);
	}

	/**
	 * START only starts the service; the other actions are the player's controls.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action, so it changes nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (intent != null)
		{
			playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
		}
		if (getPlayAction().equals(action))
		{
			play(intent);
		}
		else if (getPauseAction().equals(action) && state == PlaybackState.Playing)
		{
			// Pausing is honoured only while Playing; a PAUSE during Preparing is dropped, and the
			// track still starts once prepared.
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPrevAction().equals(action) && playlist != null)
		{
			// playPrevious wraps, so it returns -1 only for an empty playlist, which play(int)
			// ignores.
			play(playlist.playPrevious());
		}
		else if (getNextAction().equals(action))
		{
			// next stops the service when there is no playlist or advance returns -1.
			next(AdvanceReason.MANUAL);
		}
		// Not sticky: a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the track at TRACK_INDEX if it is paused, leaves it if it is already playing, and
	 * plays it otherwise. A PLAY that names the owner (PLAYLIST_ID) of a playlist the service does
	 * not hold (sent after a download) has that playlist reloaded through PLAYLIST_LOAD_INTENT and
	 * plays the track once it arrives.
	 */
	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
		String owner = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
		// A PLAY for another screen's playlist, or any PLAY naming an owner before a playlist is
		// held, arms the auto-start instead of playing; takePlaylist finishes it.
		if (owner != null && (playlist == null || !owner.equals(playlist.ownerName)))
		{
			startIndex = index;
			autoStartTitle = intent.getStringExtra(EXTRA_BASE + "TITLE");
			autoStart = true;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null)
			{
				try
				{
					// A cancelled PendingIntent is ignored, and the auto-start then stays armed
					// until a later playlist arrives or setAutoStart(false).
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException ignore)
				{
				}
			}
			return;
		}
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// For example, with TRACK_INDEX absent (-1) and startIndex 0, the first track is
			// chosen.
			index = startIndex;
		}
		// The same track needs the same cursor, the same playlist id and the same item; a reloaded
		// copy with another track at that index counts as a new track.
		boolean sameTrack = index == playlist.getCurrentIndex() && playlist.isSameAs(currentPlaylist)
			&& AudioItem.isSame(currentItem, playlist.getItem(index));
		if (sameTrack && state == PlaybackState.Paused)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else if (!sameTrack || state == PlaybackState.Stopped)
		{
			// Reached for a different track or a stopped one; the same track while Playing or
			// Preparing falls through both branches and is left running.
			play(index);
		}
	}

	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		// The old player goes first, so its late callbacks fail the mp == player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Recorded so play(Intent) can tell whether the playlist now held is the one this track
		// came from.
		currentPlaylist = playlist;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing is broadcast before TRACK_CHANGED and the title, so listeners see the new
		// state first.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_BASE + "TRACK_CHANGED").putExtra(EXTRA_BASE + "TRACK_INDEX", index));
		broadcast(new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", currentItem.title));
		try
		{
			if (currentItem.isAsset())
			{
				// Asset uris are file names inside the playlist's folder: folder music and uri
				// a.mp3 open music/a.mp3.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				// Offset and length pick the asset out of the packaged file that openFd's
				// descriptor refers to.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			// Asynchronous, so a remote source doesn't block the main thread; onPrepared or
			// onError follows.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail();
		}
	}

	private void next(AdvanceReason reason)
	{
		// With no playlist the index is -1, so the service stops just as it does at the end of a
		// non-repeating playlist.
		int index = (playlist != null) ? playlist.advance(reason) : -1;
		if (index < 0)
		{
			stop();
		}
		else
		{
			play(index);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service; it keeps running while a client stays bound.
		stopSelf();
	}

	/**
	 * The error follows the Stopped state, so the screen keeps showing it.
	 */
	private void fail()
	{
		stop();
		broadcast(new Intent(BROADCAST_BASE + "ERROR").putExtra(EXTRA_BASE + "ERROR_MESSAGE",
			getString(R.string.playback_error, getCurrentTitle())));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		// The playlist carries the state too, so the screen reading the playlist and a copy taken
		// by takePlaylist agree with the service.
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
		// STATE carries the enum's name, such as Playing, not its ordinal.
		broadcast(new Intent(BROADCAST_BASE + "STATE_CHANGED").putExtra(EXTRA_BASE + "STATE", state.name())
			.putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent)
	{
		// Every category of an intent must be listed by a receiver's filter, so filters for these
		// broadcasts must include CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// A prepare that finishes for a released player is ignored.
		if (mp == player)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp == player)
		{
			// At a track's end the playlist's repeat mode decides; with OFF, the end of the last
			// track stops the service.
			next(AdvanceReason.TRACK_ENDED);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
		{
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public String getPlayAction()
	{
		return ACTION_BASE + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_BASE + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_BASE + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION_BASE + "PREV";
	}

	public String getNextAction()
	{
		return ACTION_BASE + "NEXT";
	}

	public String getCurrentTitle()
	{
		// Empty before any track, so the error message still formats.
		return (currentItem != null) ? currentItem.title : "";
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		// Swaps the playlist without touching the player; the current track plays on until the
		// next command or its end.
		this.playlist = playlist;
	}

	/**
	 * False drops a pending auto-start (the screen does so whenever it hands a playlist over).
	 */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	/**
	 * The track being played, or last played (null before the first).
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void setRepeatMode(RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
	}

	public ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * True while a prepared track is playing or paused.
	 */
	public boolean hasTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * In ms; -1 when unknown.
	 */
	public int getDuration()
	{
		// Only with a prepared player, since Playing or Paused are the states in which a prepared
		// player is assumed.
		return hasTrack() ? player.getDuration() : -1;
	}

	/**
	 * In ms; -1 when unknown.
	 */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/**
	 * True while a track is being prepared or played.
	 */
	public boolean isActive()
	{
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	public boolean isStreaming()
	{
		return hasTrack() && currentItem.source.isLiveStream();
	}

	public void seekTo(int msecs)
	{
		if (hasTrack())
		{
			player.seekTo(msecs);
			// The requested position is broadcast at once, so the screen can move its display
			// without reading it back.
			broadcast(new Intent(BROADCAST_BASE + "POSITION_CHANGED").putExtra(EXTRA_BASE + "SEEK_POSITION", msecs));
		}
	}
}
