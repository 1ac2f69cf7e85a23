package com.mivevo.lagubugiselektonoffline;

import android.content.Intent;

/**
 * The second audio screen: its own tracks, playlist manager, files and title, and its own
 * track-info lookup through Audio609906$16..$19.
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
	@Override String getPlaylistFilename() { return "Audio609906_playlist.json"; }
	@Override String getCacheFilename() { return "Audio609906_cache.dat"; }
	@Override String getPlaylistName() { return PLAYLIST_NAME; }
	@Override int getTitleId() { return R.string.Audio609906_activity_title; }

	@Override
	boolean lookUpTrackInfo(AudioItem item)
	{
		lookUpTrackInfo(item, new Audio609906$16(this, item), new Audio609906$17(this, item), new Audio609906$18(this, item), new Audio609906$19(this));
		return true;
	}

	/**
	 * The lookup has ended: nothing is pending any more.
	 */
	void raiseGetTrackInfoFlag()
	{
		pendingTrackInfoItem = null;
		trackInfoTask = null;
	}

	/**
	 * The next track info opens at its top.
	 */
	void showGetTrackInfoButton()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the last track info dialog, so the new one is laid out for the new fields.
	 */
	void updateTrackInfoLayout()
	{
		removeDialog(2);
	}
}
