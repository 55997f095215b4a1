/*
 * Binds each playlist entry to one row inflated from audio_track_row, where the row view itself is
 * the TextView. setPlaylist swaps the list and re-binds every row through notifyDataSetChanged.
 * Each holder keeps the row's default text colour from when it was made, so that a recycled row
 * can lose the highlight. Clicks and context-menu requests go out to the listeners as adapter
 * positions.
 */
package com.garnevia.lagudidikempotoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row for each track of the playlist, showing its title; the current track is in bold and the
 * theme's primary colour. A tap reports the row to the ItemClickListener, and a long press opens a
 * context menu that the ContextMenuListener fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Package-visible and may be null; a null playlist gives zero rows.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change is known, so every visible row re-binds.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // onBindViewHolder reads playlist without a null check and relies on a null playlist
        // giving zero rows here.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A track with a null or empty title shows its uri instead.
        holder.titleView.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.titleView.setTextColor(ThemeUtils.resolveColor(context, R.attr.colorPrimary));
        } else {
            // A recycled holder may have been the current row, so its colour is reset on each
            // bind, not only set when the row is current.
            holder.titleView.setTextColor(holder.normalColor);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final int normalColor;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView;
            // Read before any bind changes the colour, so it is the layout's own colour.
            normalColor = titleView.getCurrentTextColor();
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and the listener gets it as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
