/*
 * Binds a Playlist to RecyclerView rows. The adapter holds only a reference to the playlist and
 * reads it at every bind, so changes to the list show after a notify call; setPlaylist swaps the
 * reference and redraws all rows. Listeners are attached once per view holder and ask the holder
 * for its adapter position when they fire, so they stay correct after rows move or are reused. The
 * current-row marker reads playlist.getCurrentIndex() and playlist.playbackState at bind time.
 */
package com.valronex.anggacandracovermusikmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of the audio screens: one row per playlist item with its title and
 * description. The playlist's current row is marked (activated) and shows the playback state.
 * A tap reports the row to the click listener, a long press builds the row's context menu
 * through the menu listener. The row layout must hold R.id.row_title, R.id.row_description and
 * R.id.row_state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /**
     * The index is taken from getAdapterPosition and passed on unchecked, so it can be
     * RecyclerView.NO_POSITION (-1) while the data is changing.
     */
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * playlist may be null; the list is then empty until setPlaylist.
     */
    public AudioListAdapter(Context context, TrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item of a row, null without a playlist or for an index outside it.
     */
    public AudioItem getItem(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return null;
        }
        return playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, and false leaves adding the view
        // to RecyclerView.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, because holders
                // are reused for other rows.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The same late lookup as for clicks, so the menu is built for the row currently
                // shown.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = "";
        String description = "";
        if (item != null) {
            // An untitled item shows its url instead; for example one with url "songs/a.mp3" shows
            // that path.
            title = (item.title != null && item.title.length() > 0) ? item.title : item.url;
            description = item.description;
        }
        holder.title.setText(title);
        // GONE collapses an empty description. The state icon below uses INVISIBLE instead, which
        // keeps its space so rows line up whether or not they are current.
        if (description != null && description.length() > 0) {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Activation and the icon are set for every row, because a reused holder may still carry
        // the marker of another row.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        if (current) {
            holder.state.setImageResource(stateIcon(playlist.playbackState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null state and Stopped both show the stop icon.
     */
    private static int stateIcon(AudioService.PlaybackState state) {
        if (state == null) {
            return R.drawable.ic_stop_black_24dp;
        }
        switch (state) {
            case Playing:
                return R.drawable.ic_play_arrow_black_24dp;
            case Paused:
                return R.drawable.ic_pause_black_24dp;
            case Preparing:
                return R.drawable.ic_hourglass_black_24dp;
            default:
                return R.drawable.ic_stop_black_24dp;
        }
    }
}
