/*
 * Feeds the second audio screen's resources and playlist-manager hooks to Audio609891, and runs
 * track-info lookups through four callbacks bound to this screen. lookUpTrackInfo passes them to
 * the base class's five-argument lookup. A stream's statistics go to showTrackInfo. Tags, or their
 * absence, fill the trackInfo fields and open DIALOG_TRACK_INFO. A failure only closes the wait
 * dialog and shows a toast. Every callback that ends a lookup first removes DIALOG_WAIT_TRACK_INFO
 * and clears the pending item and task.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second audio screen: its own tracks, playlist manager, files and title, and its own
 * track-info lookup through its StatisticsListener, TagsListener, BlankTrackInfo and FailureToast.
 */
public class Audio609906 extends Audio609891
{
	private static final String PLAYLIST_NAME = "Audio609906/playlist_1050384_898768_609906";

	@Override Class<?> getPlaylistManagerClass() { return Audio609906_PlaylistManager.class; }
	@Override String getPlaylistManagerPrefix() { return Audio609906_PlaylistManager.getActionPrefix(); }
	@Override Playlist getManagerPlaylist() { return Audio609906_PlaylistManager.getCurrentPlaylist(); }
	@Override void setManagerPlaylist(Playlist playlist) { Audio609906_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override PlaylistStatus readManagerStatus() { return Audio609906_PlaylistManager.getStoredStatus(this); }
	@Override boolean isManagerLoading() { return Audio609906_PlaylistManager.isLoadingOrExpanding(this); }
	@Override boolean isManagerExpanding() { return Audio609906_PlaylistManager.isExpanding(this); }
	@Override boolean isManagerSaving() { return Audio609906_PlaylistManager.isSavingOrExpanding(this); }
	@Override Intent createManagerLoadIntent(String filename) { return Audio609906_PlaylistManager.createLoadIntent(this, filename); }
	@Override int getTrackFilesId() { return R.array.Audio609906_track_files; }
	@Override int getTrackTitlesId() { return R.array.Audio609906_track_titles; }
	@Override int getTrackDescriptionsId() { return R.array.Audio609906_track_descriptions; }
	@Override int getTrackTypesId() { return R.array.Audio609906_track_types; }
	/**
	 * Distinct playlist and cache file names keep this screen's saved state apart from the other
	 * audio screens'.
	 */
	@Override String getPlaylistFilename() { return "Audio609906_playlist.json"; }
	@Override String getCacheFilename() { return "Audio609906_cache.dat"; }
	@Override String getPlaylistName() { return PLAYLIST_NAME; }
	@Override int getTitleId() { return R.string.Audio609906_activity_title; }

	@Override
	boolean lookUpTrackInfo(AudioItem item)
	{
		lookUpTrackInfo(item, new StatisticsListener(this, item), new TagsListener(this, item), new BlankTrackInfo(this, item), new FailureToast(this));
		// Always reports true, whatever the five-argument lookup does with the callbacks.
		return true;
	}

	/**
	 * The lookup has ended: nothing is pending any more.
	 */
	void clearPendingTrackInfo()
	{
		// Both fields are dropped together, so the screen keeps no reference to a finished task or
		// its item.
		pendingTrackInfoItem = null;
		trackInfoTask = null;
	}

	/**
	 * The next track info opens at its top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the last track info dialog, so the new one is laid out for the new fields.
	 */
	void updateTrackInfoLayout()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Holds the screen and the item it was made for, so a late result still fills the dialog for
	 * that item.
	 */
	static final class StatisticsListener implements StreamMetadataTask.Listener
	{
		final Audio609906 owner;
		final AudioItem audioItem;

		StatisticsListener(Audio609906 owner, AudioItem audioItem)
		{
			this.owner = owner;
			this.audioItem = audioItem;
		}

		@Override
		public final void onMetadata(StreamMetadata result)
		{
			// Only this path goes through showTrackInfo; the tag and blank paths set the fields
			// themselves.
			owner.showTrackInfo(audioItem, result);
		}

		/**
		 * Keeps the failing stream address only for ERROR_NOT_STATISTICS and ERROR_HTTP. Other
		 * codes are ignored.
		 */
		@Override
		public final void onError(String uri, int code)
		{
			if (code == StreamMetadataTask.ERROR_NOT_STATISTICS || code == StreamMetadataTask.ERROR_HTTP)
			{
				owner.lastBadHtml = uri;
			}
		}
	}

	static final class TagsListener implements TrackMetadataListener
	{
		final Audio609906 owner;
		final AudioItem item;

		TagsListener(Audio609906 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackMetadata(TrackMetadata tags)
		{
			// The wait dialog goes first, so it never sits over the info dialog opened below.
			owner.removeDialog(DIALOG_WAIT_TRACK_INFO);
			owner.clearPendingTrackInfo();
			// Title and description always come from the playlist item, never from the tags.
			owner.trackInfoTitle = item.title;
			if (tags != null)
			{
				owner.trackInfoArtist = tags.artist;
				owner.trackInfoAlbum = tags.album;
				owner.trackInfoYear = tags.year;
			}
			else
			{
				// Blanked rather than left as they were, so an earlier track's artist, album or
				// year never shows here.
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Tags carry no Shoutcast field, so it is blanked on this path.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The old dialog must go before showDialog, so that onCreateDialog builds a new one
			// with these fields instead of reusing the previous track's.
			owner.updateTrackInfoLayout();
			owner.showingTrackInfo = true;
			// Here the scroll is reset after showingTrackInfo is set; BlankTrackInfo resets it
			// earlier. Both paths reset it before showDialog.
			owner.resetTrackInfoScroll();
			owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Opens the info dialog with the item's title and description and every tag field blank.
	 */
	static final class BlankTrackInfo implements Runnable
	{
		final Audio609906 owner;
		final AudioItem item;

		BlankTrackInfo(Audio609906 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(DIALOG_WAIT_TRACK_INFO);
			owner.clearPendingTrackInfo();
			owner.resetTrackInfoScroll();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoLayout();
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Ends a failed lookup with a long toast. It clears neither the pending item and task nor any
	 * info field.
	 */
	static final class FailureToast implements Runnable
	{
		final Audio609906 owner;

		FailureToast(Audio609906 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(DIALOG_WAIT_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
}
