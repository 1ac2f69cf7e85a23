/*
 * Feeds the third audio screen's resources and playlist-manager hooks to Audio609891, and runs
 * track-info lookups through four callbacks bound to this screen. lookUpTrackInfo passes them to
 * the base class's five-argument lookup. A stream's statistics go to showTrackInfo. Tags, or their
 * absence, fill the trackInfo fields and open DIALOG_TRACK_INFO, and a failure shows a toast. The
 * shared steps (clear the pending lookup, reset the scroll, drop the old dialog) are static
 * methods that take the screen, so each nested callback calls them with its owner.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The third audio screen: its own tracks, playlist manager, files and title, and its own
 * track-info lookup through its StatisticsListener, TagsListener, BlankTrackInfo and FailureToast.
 */
public class Audio609913 extends Audio609891
{
	private static final String PLAYLIST_NAME = "Audio609913/playlist_1050384_898768_609913";

	@Override Class<?> getPlaylistManagerClass() { return Audio609913_PlaylistManager.class; }
	@Override String getPlaylistManagerPrefix() { return Audio609913_PlaylistManager.getActionPrefix(); }
	@Override Playlist getManagerPlaylist() { return Audio609913_PlaylistManager.getCurrentPlaylist(); }
	@Override void setManagerPlaylist(Playlist playlist) { Audio609913_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override PlaylistStatus readManagerStatus() { return Audio609913_PlaylistManager.getStatus(this); }
	@Override boolean isManagerLoading() { return Audio609913_PlaylistManager.isLoading(this); }
	@Override boolean isManagerExpanding() { return Audio609913_PlaylistManager.isExpanding(this); }
	@Override boolean isManagerSaving() { return Audio609913_PlaylistManager.isSaving(this); }
	@Override Intent createManagerLoadIntent(String filename) { return Audio609913_PlaylistManager.createLoadIntent(this, filename); }
	@Override int getTrackFilesId() { return R.array.Audio609913_track_files; }
	@Override int getTrackTitlesId() { return R.array.Audio609913_track_titles; }
	@Override int getTrackDescriptionsId() { return R.array.Audio609913_track_descriptions; }
	@Override int getTrackTypesId() { return R.array.Audio609913_track_types; }
	/**
	 * Distinct playlist and cache file names keep this screen's saved state apart from the other
	 * audio screens'.
	 */
	@Override String getPlaylistFilename() { return "Audio609913_playlist.json"; }
	@Override String getCacheFilename() { return "Audio609913_cache.dat"; }
	@Override String getPlaylistName() { return PLAYLIST_NAME; }
	@Override int getTitleId() { return R.string.Audio609913_activity_title; }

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
	static void clearPendingTrackInfo(Audio609913 activity)
	{
		// Both fields are cleared together, so no finished task or item stays referenced.
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTask = null;
	}

	/**
	 * The next track info opens at its top.
	 */
	static void resetTrackInfoScroll(Audio609913 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Drops the last track info dialog, so the new one is laid out for the new fields.
	 */
	static void updateTrackInfoViews(Audio609913 activity)
	{
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Keeps its screen and item, so a late statistics result still fills the dialog for the item
	 * it was asked about.
	 */
	static final class StatisticsListener implements StreamMetadataTask.Listener
	{
		final Audio609913 owner;
		final AudioItem item;

		StatisticsListener(Audio609913 activity, AudioItem item)
		{
			this.owner = activity;
			this.item = item;
		}

		@Override
		public final void onMetadata(StreamMetadata metadata)
		{
			// Statistics results go through showTrackInfo rather than setting the fields here, as
			// the tag path does.
			this.owner.showTrackInfo(this.item, metadata);
		}

		@Override
		public final void onError(String uri, int code)
		{
			// Only ERROR_NOT_STATISTICS and ERROR_HTTP keep the failing stream address. Other
			// codes are ignored.
			if ((code == StreamMetadataTask.ERROR_NOT_STATISTICS) || (code == StreamMetadataTask.ERROR_HTTP))
				this.owner.lastBadHtml = uri;
		}
	}

	static final class TagsListener implements TrackMetadataListener
	{
		final Audio609913 owner;
		final AudioItem item;

		TagsListener(Audio609913 activity, AudioItem item)
		{
			this.owner = activity;
			this.item = item;
		}

		/**
		 * The wait dialog is closed before the info dialog opens. Null tags blank artist, album
		 * and year so values from an earlier track never show. The Shoutcast field is always
		 * cleared here.
		 */
		@Override
		public final void onTrackMetadata(TrackMetadata tags)
		{
			this.owner.removeDialog(DIALOG_WAIT_TRACK_INFO);
			// The lookup is marked as ended before the fields change and the dialog opens.
			Audio609913.clearPendingTrackInfo(this.owner);
			this.owner.trackInfoTitle = this.item.title;
			if (tags != null)
			{
				this.owner.trackInfoArtist = tags.artist;
				this.owner.trackInfoAlbum = tags.album;
				this.owner.trackInfoYear = tags.year;
			}
			else
			{
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			// Removing the old dialog before showDialog makes onCreateDialog build a new one for
			// these fields instead of reusing the previous track's.
			Audio609913.updateTrackInfoViews(this.owner);
			this.owner.showingTrackInfo = true;
			// The scroll is reset after showingTrackInfo and before showDialog, so the new dialog
			// opens at its top.
			Audio609913.resetTrackInfoScroll(this.owner);
			this.owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Opens the info dialog with the item's own title and description and every tag field blank.
	 */
	static final class BlankTrackInfo implements Runnable
	{
		final Audio609913 owner;
		final AudioItem item;

		BlankTrackInfo(Audio609913 activity, AudioItem item)
		{
			this.owner = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			this.owner.removeDialog(DIALOG_WAIT_TRACK_INFO);
			// Unlike the tag path, this path resets the scroll before the fields are set; both
			// paths reset it before showDialog.
			Audio609913.clearPendingTrackInfo(this.owner);
			Audio609913.resetTrackInfoScroll(this.owner);
			this.owner.trackInfoTitle = this.item.title;
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			Audio609913.updateTrackInfoViews(this.owner);
			this.owner.showingTrackInfo = true;
			this.owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Ends a failed lookup without touching the info fields or the pending item and task.
	 */
	static final class FailureToast implements Runnable
	{
		final Audio609913 owner;

		FailureToast(Audio609913 activity)
		{
			this.owner = activity;
		}

		@Override
		public final void run()
		{
			// The wait dialog is closed first.
			this.owner.removeDialog(DIALOG_WAIT_TRACK_INFO);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
