/*
 * Binds a Playlist's tracks to RecyclerView rows, showing each row's title, description and a
 * state text that reads paused or playing for the current track and downloaded for a cached one.
 * Taps and long presses report the row's adapter position to the two listeners given to the
 * constructor. setPlaylist swaps the list and redraws every row; a null playlist shows no rows.
 */
package com.mivorio.dev693396.app725108;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, description and whether it plays or is downloaded.
 * A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int itemPosition);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int itemPosition);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;
        final View stateIcon;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            state = row.findViewById(R.id.state);
            stateIcon = row.findViewById(R.id.state_icon);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and getItemCount then gives 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged redraws every row, because nothing is known about which rows changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here; RecyclerView adds it to the parent itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not when the row is built, so it
                // stays right after rows move; a row already removed gives
                // RecyclerView.NO_POSITION, which is -1.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Setting this listener makes a long press open the context menu, which the
                // listener fills for the row's current position.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows are bound only while getItemCount is above 0, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current track, and only while playback is not Stopped, shows as playing or
        // paused.
        boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
        // Always set, even to empty, because a recycled row would otherwise keep the previous
        // track's text.
        String state = "";
        if (current) {
            // Paused gives the paused text; any other state that is not Stopped gives the playing
            // text.
            state = context.getString(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? R.string.state_paused : R.string.state_playing);
        } else {
            // Looks up the cache map by its file name; a null map simply shows no downloaded
            // state.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null && cache.isCached(item.uri)) {
                state = context.getString(R.string.state_downloaded);
            }
        }
        holder.state.setText(state);
        // Activated only for the row that is playing or paused.
        holder.stateIcon.setActivated(current);
    }
}
