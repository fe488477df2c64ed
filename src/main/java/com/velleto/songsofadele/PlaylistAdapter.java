/*
 * Shows each track of a Playlist as a row and passes user actions back to two listeners given at
 * construction. onCreateViewHolder wires a click to TrackClickListener and the row's context menu
 * to TrackMenuListener, each with the row's position as read at that moment. onBindViewHolder
 * fills the title, hides an empty description and shows the indicator only on the playlist's
 * current index. setPlaylist swaps the shown list and redraws every row.
 */
package com.velleto.songsofadele;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and an indicator on the current track. A click plays
 * the track; a long press opens its context menu, built by the TrackMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /**
     * Receives the row's adapter position, which can be RecyclerView.NO_POSITION (-1) while a data
     * change is still waiting for layout.
     */
    public interface TrackClickListener
    {
        void onTrackClick(int index);
    }

    /**
     * Fills the menu that Android is building for the long-pressed row at index.
     */
    public interface TrackMenuListener
    {
        void buildTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Package-private so that code in the same package can read the list being shown; null gives
     * an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, so both the items and the current-track indicator are redrawn for
        // the new list.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent gives the inflated row its layout params; attachToRoot is false because
        // RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time rather than captured here, because a holder
                // is reused for other positions as the list scrolls.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // The menu is shown by the row's long click; its selection reaches the activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                menuListener.buildTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty description takes the row's space away (GONE) so that the title stands
        // alone.
        if (item.description == null || item.description.length() == 0)
        {
            holder.description.setVisibility(View.GONE);
        }
        else
        {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        }
        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up the same on
        // marked and unmarked rows.
        holder.indicator.setVisibility(position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives zero rows, so onBindViewHolder is never called to read from it.
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * Looks the row's views up once at creation so that binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView indicator;
        final TextView title;
        final TextView description;

        ViewHolder(View view)
        {
            super(view);
            indicator = view.findViewById(R.id.track_row_indicator);
            title = view.findViewById(R.id.track_row_title);
            description = view.findViewById(R.id.track_row_description);
        }
    }
}
