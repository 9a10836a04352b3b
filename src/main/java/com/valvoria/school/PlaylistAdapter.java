/*
 * Binds each entry of a Playlist to a row with a title and a status line, built from the
 * audio_track_row layout. onBindViewHolder reads the item, the playlist's current index and player
 * state, and, when an AudioCacheControl is attached, that cache's status label and saved progress.
 * setPlaylist and setCacheControl swap these sources and rebind every row. Each view holder passes
 * taps and context-menu requests to the listeners given at construction, along with the adapter
 * position. With no playlist the list has no rows.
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
 * The podcast screen's rows: one per episode, its title and its cache status with the saved
 * position (from the AudioCacheControl, when one is attached). The current episode is shown in
 * bold while it plays or is paused. A tap opens the episode, a long press its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.EpisodeViewHolder> {

    /**
     * Receives the adapter position of a tapped row, and is called only while the holder still has
     * a position.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Receives the menu to fill and the adapter position of the long-pressed row.
     */
    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** Row selection as the radio screen declares it for both kinds of list. */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /** Row context menu as the radio screen declares it for both kinds of list. */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Kept so onBindViewHolder can resolve cache status labels.
     */
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Either listener may be null, and the view holder then ignores that tap or menu request.
     */
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * May be null, in which case getItemCount gives 0 and no rows are shown.
     */
    private Playlist playlist;
    /**
     * While this is null, every row's status line is hidden.
     */
    private AudioCacheControl cacheControl;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist,
                           AudioCacheControl cacheControl) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheControl = cacheControl;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the size and any item may differ.
        notifyDataSetChanged();
    }

    /**
     * Attaches the cache the status lines come from; null detaches it.
     */
    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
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
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so that the RecyclerView, not the inflater, adds the
        // row to its parent.
        return new EpisodeViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(position) : null;
        // A missing item still resets the views, because holders are recycled and would otherwise
        // keep another episode's text.
        if (item == null) {
            holder.title.setText("");
            holder.status.setVisibility(View.GONE);
            return;
        }
        // Falls back to the URI when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Bold only when this index is current and the player is not Stopped, so a paused current
        // episode stays highlighted.
        boolean current = this.playlist.isCurrentIndex(position)
                && this.playlist.playerState != AudioService.PlayerState.Stopped;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activated state follows the bold title, so state-dependent drawables on the row can
        // reflect the current episode.
        holder.itemView.setActivated(current);
        // Built from up to two parts, the status label and the saved position, joined by a middle
        // dot.
        String statusText = "";
        if (this.cacheControl != null && item.uri != null) {
            CacheItem.CacheStatus status = this.cacheControl.getStatus(item.uri);
            if (status != null) {
                statusText = status.getLabel(this.context);
            }
            int progress = this.cacheControl.getProgress(item.uri);
            // A progress of 0 or less counts as no saved position. For example, a label L and a
            // formatted time T give "L · T", and with no label the text is T alone.
            if (progress > 0) {
                String time = Formats.formatTime(progress);
                statusText = statusText.length() > 0 ? statusText + " \u00b7 " + time : time;
            }
        }
        // The line is hidden, not left blank, when neither part exists, so the row collapses to
        // the title.
        if (statusText.length() > 0) {
            holder.status.setText(statusText);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    /**
     * An inner, non-static class, so it can reach the adapter's listener fields.
     */
    class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.row_title);
            this.status = itemView.findViewById(R.id.row_subtitle);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the event happens, not at bind time, so it reflects
            // inserts and removals since binding. NO_POSITION means the row is being removed or an
            // update is pending layout.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same check as onClick, and leaves the menu empty when there is no position
            // or no listener.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
