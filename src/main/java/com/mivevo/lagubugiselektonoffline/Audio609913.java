package com.mivevo.lagubugiselektonoffline;

import android.content.Intent;

/**
 * The third audio screen: its own tracks, playlist manager, files and title, and its own
 * track-info lookup through Audio609913$16..$19.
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
	@Override String getPlaylistFilename() { return "Audio609913_playlist.json"; }
	@Override String getCacheFilename() { return "Audio609913_cache.dat"; }
	@Override String getPlaylistName() { return PLAYLIST_NAME; }
	@Override int getTitleId() { return R.string.Audio609913_activity_title; }

	@Override
	boolean lookUpTrackInfo(AudioItem item)
	{
		lookUpTrackInfo(item, new Audio609913$16(this, item), new Audio609913$17(this, item), new Audio609913$18(this, item), new Audio609913$19(this));
		return true;
	}

	/**
	 * The lookup has ended: nothing is pending any more.
	 */
	static void stopProgressBlink(Audio609913 activity)
	{
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTask = null;
	}

	/**
	 * The next track info opens at its top.
	 */
	static void resetTrackInfoState(Audio609913 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Drops the last track info dialog, so the new one is laid out for the new fields.
	 */
	static void updateTrackInfoViews(Audio609913 activity)
	{
		activity.removeDialog(2);
	}
}
