/*
 * Shows a Playlist in a RecyclerView, one row per track. The adapter reads size, items, the
 * current index and the playback state straight from the Playlist it holds. After that playlist
 * changes, a caller must hand it in again through setPlaylist, or notify the adapter, for the rows
 * to redraw. Each row's holder passes a tap or a context-menu request, with the row's position, to
 * the two listeners given at construction.
 */
package com.mivevo.lagubugiselektonoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist: its title and description, the current track's row activated
 * and the playing one marked. A tap plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int index);
	}

	public interface OnTrackContextListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Finds its three views once and registers itself for taps and context menus on the whole row,
	 * so binding a row needs no listener setup.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final View playing;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.track_name);
			description = itemView.findViewById(R.id.track_description);
			playing = itemView.findViewById(R.id.track_playing);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// The position is read at tap time rather than kept from bind time, so it follows
			// moved rows. While the adapter is changing it can be RecyclerView.NO_POSITION (-1),
			// and the listener receives that as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	/**
	 * The row layout must contain track_name, track_description and track_playing, because the
	 * holder looks them up by those ids.
	 */
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, which also moves the activated and playing marks to the new current
		// track.
		notifyDataSetChanged();
	}

	/**
	 * Null for an index outside the playlist.
	 */
	public AudioItem getItem(int index)
	{
		return (playlist != null && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A null or empty description is GONE, so it takes no space in the row.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.getCurrentIndex() == position;
		holder.itemView.setActivated(current);
		// The current row stays activated while paused or stopped, and the marker shows only while
		// playing. INVISIBLE rather than GONE keeps the row's layout from shifting when the marker
		// toggles.
		holder.playing.setVisibility(current && playlist.playbackState == AudioService.PlaybackState.Playing ? View.VISIBLE : View.INVISIBLE);
	}
}
