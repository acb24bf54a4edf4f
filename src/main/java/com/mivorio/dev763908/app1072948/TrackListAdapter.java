package com.mivorio.dev763908.app1072948;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Track list adapter
 */
public final class TrackListAdapter extends RecyclerView.Adapter {

    private Playlist playlist; // track list
    private LayoutInflater inflater; // inflater
    private final int layoutId; // track item layout id
    private boolean htmlDescription; // treat description as html
    /**
     * Expects a single integer placeholder, filled with the 1-based position.
     */
    private String trackNumberFormat; // track number format string (titles not available)

    private TrackListAdapter.ItemClickListener itemClickListener; // click listener
    private TrackListAdapter.ContextMenuListener contextMenuListener; // context menu listener

    /**
     * Constructor - context needed for inflater, click listener for OnClick events, context menu listener for
     * context menu events, playlist and layout id
     * @param context context
     * @param itemClick click listener
     * @param contextMenu context menu listener
     * @param items playlist
     * @param layout track item layout id
     */
    public TrackListAdapter(Context context, ItemClickListener itemClick, ContextMenuListener contextMenu, Playlist items, int layout) {

        inflater = LayoutInflater.from(context);
        playlist = items;
        layoutId = layout;

        // Descriptions are shown as plain text
        htmlDescription = false;

        // Get resources
        Resources resources = context.getResources();
        trackNumberFormat = resources.getString(R.string.track_n);

        itemClickListener = itemClick;
        contextMenuListener = contextMenu;
    }

    /**
     * Get item at specified position
     * @param position recyclerview position
     * @return audio item or null
     */
    public final Object getItem(int position) {
        // Returns null when no playlist is set.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    /**
     * Replace playlist
     * @param p playlist
     */
    public final void setPlaylist(Playlist p) {
        playlist = p;
        // Rebinds every row, since the new list may differ in size and contents.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // A null playlist shows as an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they are not stable across reordering.
        return position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Check if the playlist is not null; there is a holder object for the requested item
        // position; and the playlist contains an item for the specified position
        TrackViewHolder vh = (TrackViewHolder)holder;

        if (playlist == null || vh == null) {
            return;
        }

        // Fetch the audio item
        AudioItem item = playlist.getItem(position);

        if (item == null) {
            if (vh.titleView != null) {
                // Visible placeholder so a missing item is noticed rather than showing a stale
                // recycled title.
                vh.titleView.setText("Error: item " + position + " is null");
            }
            if (vh.descriptionView != null) {
                // Cleared so a recycled holder does not keep the previous row's description.
                vh.descriptionView.setText("");
            }
            // Skips the play marker, so it keeps whatever state the recycled view had.
            return;
        }

        if (vh.titleView != null) {
            String track = item.title;
            if (track == null || track.length() <= 0) {
                // Untitled tracks are numbered only in multi-track lists; e.g. position 2 becomes
                // "Track 3".
                if (getItemCount() > 1) {
                    // Fallback format when the resource string is missing.
                    String n = trackNumberFormat != null ? trackNumberFormat : "Track %d";
                    track = String.format(n, (position + 1));
                } else {
                    track = vh.titleView.getResources().getString(R.string.single_track_default_title);
                }
            }
            vh.titleView.setText(track);
        }

        if (vh.descriptionView != null) {
            if (htmlDescription) {
                if (item.description != null && item.description.length() > 0) {
                    // Markup is stripped to plain text; styling is not kept.
                    vh.descriptionView.setText(Html.fromHtml(item.description).toString());
                    vh.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    vh.descriptionView.setText("");
                    // GONE removes the empty description from the layout so the title is not
                    // offset.
                    vh.descriptionView.setVisibility(View.GONE);
                }
            } else {
                if (item.description != null && item.description.length() > 0) {
                    vh.descriptionView.setText(item.description);
                    vh.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    vh.descriptionView.setText("");
                    vh.descriptionView.setVisibility(View.GONE);
                }
            }
        }

        if (vh.playMarkerView != null) {
            // Only the current track shows a marker whose icon reflects the playlist state.
            if (playlist.isCurrent(position)) {
                if (playlist.playerState == AudioService.PlayerState.Stopped) {
                    vh.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                } else if (playlist.playerState == AudioService.PlayerState.Paused) {
                    vh.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                } else {
                    // Any state other than Stopped or Paused shows the play icon.
                    vh.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                }
                vh.playMarkerView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps row layout the same for every item.
                vh.playMarkerView.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Create a new view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        // Return a new view holder that holds the prepared view
        return new TrackViewHolder(rootView);
    }

    /**
     * Click listener (not OnClickListener)
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Context menu listener
     */
    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * View holder class for track items
     */
    public final class TrackViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnCreateContextMenuListener {

        /** Text view: title */
        TextView titleView = null;

        /** Text view: description */
        TextView descriptionView = null;

        /** Image view: play/pause marker */
        ImageView playMarkerView = null;

        /**
         * Constructor
         * @param view root view
         */
        public TrackViewHolder(View view) {
            super(view);

            // The holder handles its own clicks and menus and forwards the adapter position.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);

            // Look up views
            titleView = view.findViewById(R.id.title);
            descriptionView = view.findViewById(R.id.description);
            playMarkerView = view.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View view) {
            // May be RecyclerView.NO_POSITION while the list is changing; the listener receives it
            // unchecked.
            int p = getAdapterPosition();
            // Requires a non-null click listener, as none is checked here.
            itemClickListener.onItemClick(p);
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            int p = getAdapterPosition();
            // Requires a non-null context menu listener, as none is checked here.
            contextMenuListener.onItemContextMenu(menu, p);
        }
    }

}
