/*
 * Binds a Playlist to a RecyclerView. Each row shows an item's title and description, and only the
 * row at the playlist's current index also shows an icon for the playlist's playback state. Row
 * holders pass taps and context-menu requests to the two listener interfaces as adapter positions,
 * and the host maps those back to playlist items. setPlaylist can swap the playlist at any time
 * and redraws every row; while it is null the list is empty and getItem returns null.
 */
package com.aldemex.freeonlinemusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A station's tracks as rows: a tap plays one, a long press opens its context menu, and the
 * current row shows whether the player plays or pauses it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the tapped row's adapter position, which is also its playlist index because rows
     * are bound one-to-one from the playlist.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The host receives the raw adapter position and checks it against its playlist itself.
     */
    public interface AudioContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final AudioContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, AudioContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length, order and current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder, which reads playlist without a
        // null check, is only called while one is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params resolve against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every row except the current index gets null, so at most one row shows a state icon.
        final AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
        // Paused shows the pause drawable and Playing or Preparing the play drawable; any other
        // state, or null, passes resource 0, which leaves the icon empty.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause
                : state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing
                ? android.R.drawable.ic_media_play : 0);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row that is being removed or rebound has NO_POSITION, so the tap is dropped rather
            // than reported as -1.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
