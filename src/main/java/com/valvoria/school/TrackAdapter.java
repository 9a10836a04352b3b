/*
 * Wraps a Playlist for a RecyclerView. getItemCount and onBindViewHolder read it on every bind, so
 * after the playlist, its current index or its player state changes, the owner must call
 * setPlaylist or a notify method for rows to update. Each TrackViewHolder turns clicks and context
 * menu creation into index callbacks on the listeners given to the constructor. A null playlist
 * shows as an empty list.
 */
package com.valvoria.school;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The radio screen's rows: one per station of the playlist, its title and description. The
 * current station is shown in bold while it plays or is paused. A tap selects the row, a long
 * press opens its context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist swaps it; null means no rows.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, OnTrackSelectedListener selectedListener,
                        OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size and current index.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null.
     */
    public Object getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null playlist or item clears the row, so a recycled row doesn't keep showing its
        // previous station.
        AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        if (item == null) {
            holder.title.setText("");
            holder.subtitle.setVisibility(View.GONE);
            return;
        }
        // Falls back to the uri when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // A row counts as current only at the current index while the player isn't Stopped.
        // setActivated exposes the same state to the row's drawables.
        boolean current = this.playlist.isCurrentIndex(position)
                && this.playlist.playerState != AudioService.PlayerState.Stopped;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
        // Both branches set visibility because holders are reused: a row without a description
        // must hide a subtitle shown by its previous binding.
        if (item.description != null && item.description.length() > 0) {
            holder.subtitle.setText(item.description);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class, so it can reach the adapter's listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView subtitle;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.row_title);
            this.subtitle = itemView.findViewById(R.id.row_subtitle);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at event time rather than stored at bind time, so the position stays correct
            // after inserts or removals. NO_POSITION, during a pending update or after removal,
            // drops the event.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && selectedListener != null) {
                selectedListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same check as onClick; the listener alone fills the menu.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onTrackContextMenu(menu, position);
            }
        }
    }
}
