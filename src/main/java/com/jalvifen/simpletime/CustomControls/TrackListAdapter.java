/*
 * Adapter that shows a mixed list of Indexed items in a RecyclerView. Each item's getIndex() is
 * its view type: 1 inflates a header row, 5 a search-item row, and any other value an empty-track
 * row. Binding picks the cast from the holder class, so header items must be LabelItem and all
 * others TimeZoneEntry. Row taps report the adapter position to the ItemClickListener.
 */
package com.jalvifen.simpletime.CustomControls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.model.TimeZoneEntry;

import java.util.ArrayList;

/**
 * Shows headers and time zone entries in one list. getIndex() of each item is the value returned
 * from getItemViewType(int).
 */
class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Indexed> items;
    private ItemClickListener listener;

    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerView;

        HeaderViewHolder(View itemView) {
            super(itemView);

            headerView = (TextView) itemView.findViewById(R.id.headerView);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;

        ItemViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.nameTextView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The listener gets the row position, not the item's getIndex(); getAdapterPosition()
            // returns RecyclerView.NO_POSITION (-1) if the holder is no longer bound to a
            // position.
            listener.onItemClick(getAdapterPosition());
        }
    }

    /**
     * The list is kept by reference and read on every call, so the caller's later changes show
     * after the matching notify call.
     */
    TrackListAdapter(ItemClickListener listener, ArrayList<Indexed> items) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getIndex();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else if (viewType == 5) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_item, parent, false);
            return new ItemViewHolder(itemView);

        }
        else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_empty_track, parent, false);
            // The fallback also uses ItemViewHolder, so these rows are clickable too and are bound
            // as TimeZoneEntry.
            return new ItemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Indexed item = items.get(position);
        if (holder instanceof ItemViewHolder) {
            // Any item whose type is not 1 reaches this cast, and a non-TimeZoneEntry here throws
            // ClassCastException.
            String name = ((TimeZoneEntry) item).getLabel();
            ((ItemViewHolder) holder).nameView.setText(name);
        }

        // Only items of type 1 get a HeaderViewHolder, so they must be LabelItem instances.
        if (holder instanceof HeaderViewHolder)
            ((HeaderViewHolder) holder).headerView.setText(((LabelItem) item).getLabel());
    }
}
