/*
 * Binds each row through getItem, which returns null when there is no playlist, so rows show empty
 * text rather than failing. setPlaylist swaps the whole playlist and redraws every row. Only the
 * row at the playlist's current index shows the player state; RowHolder passes taps and
 * context-menu creation to the listeners with the row's adapter position.
 */
package com.miritix.akon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title and description, and on the current row the
 * playlist's player state. A tap and a row's context menu go to the listeners with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {

        void onItemClick(int position);
    }

    public interface ContextMenuListener {

        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final ItemClickListener clickListener;

    private final ContextMenuListener menuListener;

    private final int layoutId;

    /**
     * May be null; the adapter then reports no rows.
     */
    private Playlist playlist;

    /**
     * layoutId is the row layout, with TextViews R.id.title, R.id.description and R.id.state.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int layoutId) {

        this.inflater = LayoutInflater.from(context);

        this.clickListener = clickListener;

        this.menuListener = menuListener;

        this.playlist = playlist;

        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {

        this.playlist = playlist;

        this.notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {

        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {

        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new RowHolder(this.inflater.inflate(this.layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {

        AudioItem item = this.getItem(position);

        holder.title.setText(item != null ? item.title : null);

        holder.description.setText(item != null ? item.description : null);

        // The playlist is not null here, since a null playlist gives a count of 0 and no row is
        // bound.
        if (this.playlist.isCurrentIndex(position) && this.playlist.playerState != null) {

            holder.state.setText(this.playlist.playerState.name());

            holder.state.setVisibility(View.VISIBLE);

        } else {

            // Hidden explicitly so that a recycled row does not keep a state shown on an earlier
            // current row.
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class, so its handlers reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        final TextView description;

        final TextView state;

        RowHolder(View row) {

            super(row);

            this.title = (TextView) row.findViewById(R.id.title);

            this.description = (TextView) row.findViewById(R.id.description);

            this.state = (TextView) row.findViewById(R.id.state);

            row.setOnClickListener(this);

            row.setOnCreateContextMenuListener(this);
        }

        public void onClick(View view) {

            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row has no
            // position, and the listener receives it as is.
            PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

            // Same position rule as onClick; the listener fills the menu.
            PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
        }
    }
}
