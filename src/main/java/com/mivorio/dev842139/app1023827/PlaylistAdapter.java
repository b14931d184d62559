/*
 * Shows a Playlist in a RecyclerView by reading the count, the tracks and the current index
 * straight from the Playlist instance it holds, with no copy of its own. Rows change only when a
 * notify method runs, for example through setPlaylist. So a new current index or player state
 * appears only after the screen notifies the adapter. Each row inflates the caller's layout, which
 * must hold TextViews with the ids row_title, row_description and row_status.
 */
package com.mivorio.dev842139.app1023827;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each track's title and description, and the player state on the current
 * track. A tap and a long press go to the two listeners with the row's position, which may be
 * RecyclerView.NO_POSITION.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final TrackContextMenuListener trackContextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist swaps it. Null gives an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
            TrackContextMenuListener trackContextMenuListener, Playlist playlist, int rowLayoutResId) {
        inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.trackContextMenuListener = trackContextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Null without a playlist or for an index outside it.
     */
    public AudioItem getItem(int index) {
        return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the track count and the current track may both differ from the
        // old list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Null only when the position is out of the playlist's range. The row then keeps whatever
        // its recycled view last showed.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A track without a title shows its uri.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.description.setText(item.description);
        // GONE also takes away the row's space for the description, so a track with only a title
        // shows a shorter row.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Only the current row shows playerState, by its enum name. For example, with current
        // index 2 and state Playing, row 2 shows "Playing" and the status is hidden on every other
        // row.
        boolean current = (position == playlist.getCurrentIndex());
        holder.status.setText(current ? playlist.playerState.name() : "");
        holder.status.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The layout must hold all three ids. A missing one leaves its field null, and the
            // first bind then throws.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            // Setting a context menu listener also makes the row long-clickable, so a long press
            // opens the menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener must check for NO_POSITION before it uses the index.
            trackClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            trackContextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
