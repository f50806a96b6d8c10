/*
 * Shows a playlist in a RecyclerView with one TextView row per track. Taps and context-menu
 * requests are forwarded to listeners with the row's adapter position. For tracks that can be
 * cached and are not live, cache actions are appended to the context menu after the listener's own
 * items. setPlaylist swaps the data and rebinds every row, which also moves the bold mark to the
 * new current track.
 */
package com.ellador.lagudianpiesesha;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track with its title; the current track's title is bold. A tap and a row's context
 * menu reach the listeners with the row's position. A track that can be cached also gets the
 * cache actions in its context menu, with the group ids that Audio472980.onContextItemSelected reads.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Group 15 plays as 14 does and gets no item of its own.
    private static final int[] CACHE_GROUPS = {11, 12, 13, 14, 16, 17, 18, 19};
    /**
     * Parallel to CACHE_GROUPS and of the same length: the i-th title is added under the i-th
     * group.
     */
    private static final int[] CACHE_TITLES = {R.string.download_and_play, R.string.download,
            R.string.cancel_download, R.string.play, R.string.pause, R.string.stop, R.string.rewind,
            R.string.delete_download};

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null, in which case the adapter shows no rows and the menu gets no cache actions.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than at bind time, so it stays right
                // after rows move. It can be -1 (RecyclerView.NO_POSITION) while a row is being
                // removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // A position of -1 makes getItem return null, so no cache actions are added.
                int position = holder.getAdapterPosition();
                menuListener.onCreateContextMenu(menu, position);
                AudioItem item = playlist != null ? playlist.getItem(position) : null;
                if (item != null && item.isCacheable() && !item.type.isLive()) {
                    // Each cache action's item id is the row position, so the handler can tell
                    // which track was chosen from the group and id alone.
                    for (int i = 0; i < CACHE_GROUPS.length; i++)
                        menu.add(CACHE_GROUPS[i], position, 0, CACHE_TITLES[i]);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The inflated row's root view is itself the TextView.
        TextView title = (TextView) holder.itemView;
        // onBindViewHolder is reached only when getItemCount is above 0, so playlist is non-null
        // and position valid here.
        title.setText(playlist.getItem(position).title);
        // Only rows that are rebound change weight, so moving the current track needs a notify
        // call, such as the one in setPlaylist.
        title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }
}
