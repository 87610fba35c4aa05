/*
 * Every read goes to the Playlist it holds: the row count from size, row content from getItem and
 * the marked row from isCurrentIndex. Each row asks getAdapterPosition at the moment of a tap or
 * long press, so the position given to the listeners matches the adapter's current data.
 * setPlaylist swaps the whole list and redraws every row. Nothing here notices when only the
 * current index changes, so the mark moves on screen only after the adapter is notified.
 */
package com.lorvaza.sfxclashroyale;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row of the screen's row layout per sound, and marks the row of
 * the playlist's current item. A tap goes to the screen's ItemClickListener, and a long press opens
 * a context menu that the screen's ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Told which row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row that was long-pressed. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The views of one row: R.id.row_title, R.id.row_description and R.id.row_now_playing. */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            nowPlaying = itemView.findViewById(R.id.row_now_playing);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION comes while a row is being removed or before a layout has placed
                    // it, and such a tap is ignored.
                    if (position != RecyclerView.NO_POSITION) itemClickListener.onItemClick(position);
                }
            });
            // Android shows a long-press menu only if the listener adds items to it.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            });
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the count is 0 and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item of a row, or null when there is none at that position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are reused for other positions, so every view of the row is set here in full.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // An empty or missing description hides the view with GONE so the title can take the
        // space; the text is still cleared so a reused row shows none of its old text.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row layout's drawables mark the current row.
        holder.itemView.setActivated(current);
        // INVISIBLE rather than GONE keeps the indicator's space, so rows do not shift as the
        // current item changes.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }
}
