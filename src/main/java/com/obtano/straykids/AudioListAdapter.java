/*
 * Reads its rows straight from the Playlist, including the playbackState field that AudioService
 * writes into it, so row labels reflect that field as of the last bind. setPlaylist swaps the
 * source and rebinds every row. Each view holder reports taps and long presses by adapter
 * position. The screen's listener fills the context menu, then addTrackActions appends its
 * entries, each with the position as its item id, so the screen's selection handler can find the
 * track again.
 */
package com.obtano.straykids;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per track of the playlist, from the row layout the
 * screen gives. A tap selects the track; a long press opens the track's context menu, which the
 * screen fills first and this adapter completes with the playback and download entries (groups
 * 11-19, the track position as item id).
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null means no rows, and getItemCount and getItem both check for it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A track without a title shows its url instead.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.url : item.title);
        holder.description.setText(item.description);
        // Visibility is set on every bind, because a recycled row may still carry the previous
        // track's description.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // 0 stands for no label, and Preparing counts as playing.
        int state = 0;
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing
                    || playlist.playbackState == AudioService.PlaybackState.Preparing) {
                state = R.string.audio_row_playing;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state = R.string.audio_row_paused;
            }
        }
        // setText is skipped for 0, which is not a string resource.
        if (state != 0) {
            holder.state.setText(state);
        }
        // For example, the current track while Paused shows audio_row_paused. Any other row, and
        // the current one while Stopped, hides the label.
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the entries that onContextItemSelected of the screens handles as groups 11-19: the
     * download entries for a remote file, play (or resume for the paused current track), pause
     * and stop for the current track, and back to the start for anything but a live stream.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean live = item.source.isLiveStream();
        boolean downloadable = item.isCacheable();
        boolean current = playlist.isCurrentIndex(position);
        // Only the current track can count as paused, so every other row offers play (group 14).
        boolean paused = current && playlist.playbackState == AudioService.PlaybackState.Paused;
        // For example, a paused current remote file gets groups 11, 12, 13, 15, 17, 18 and 19, and
        // a playing current live stream gets 14, 16 and 17.
        if (downloadable) {
            // Every entry uses order 0, so the menu keeps the order of these add calls.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            if (!paused) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (!live) {
            menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
        }
        if (downloadable) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * An inner class, so its menu callback can reach addTrackActions and the adapter's playlist.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            state = (TextView) row.findViewById(R.id.audio_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, even after changes to the list
            // have shifted it.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION appears while the adapter's data is changing before the next layout
            // pass, and no menu is built then.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            menuListener.onCreateTrackContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
