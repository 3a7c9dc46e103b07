/*
 * Adapter for a mixed list of Indexed rows, using each row's getIndex value as its view type. Type
 * 1 produces a header row bound from a LabelItem, and every other type produces a clickable search
 * row bound from a SortableValue. The list is kept by reference, so the caller must fill it before
 * the adapter is used. Clicks on search rows report the adapter position to SearchItemListener;
 * header rows have no click handler.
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
import com.jalvifen.simpletime.model.SortableValue;

import java.util.ArrayList;

class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Indexed> items;
	private SearchItemListener listener;

	public interface SearchItemListener {
		public void onItemClick (int position);
	}

	SearchAdapter (ArrayList<Indexed> items, SearchItemListener listener) {
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getItemCount () {
		return items.size ();
	}

	@Override
	public int getItemViewType (int position) {
		// The fragments build section headers as LabelItem with index 1, and selectable rows use
		// index 7.
		return items.get (position).getIndex ();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int index) {
		RecyclerView.ViewHolder viewHolder = null;

		// Case 7 and default share one branch, so any type other than 1 gets a search row. This
		// means every non-header item must be a SortableValue for the cast in onBindViewHolder to
		// succeed.
		switch (index) {
		case 1:
			LayoutInflater inflater = LayoutInflater.from (parent.getContext ());
			View view = inflater.inflate (R.layout.row_track_header, parent, false);
			viewHolder = new HeaderViewHolder (view);
			break;

		case 7:
		default:
			view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.row_search_item, parent, false);
			viewHolder = new ItemViewHolder (view);
			break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
		Indexed item = items.get (position);

		if (holder instanceof HeaderViewHolder) {
			((HeaderViewHolder) holder).headerView.setText (((LabelItem) item).getLabel ());
		}

		if (holder instanceof ItemViewHolder) {
			String label = ((SortableValue) item).getTitle ();
			((ItemViewHolder) holder).nameView.setText (label);
		}
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		public TextView headerView;
		HeaderViewHolder (View view) {
			super (view);

			headerView = view.findViewById (R.id.headerView);
		}
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView nameView;
		ItemViewHolder (View view) {
			super (view);

			nameView = view.findViewById (R.id.nameTextView);

			view.setOnClickListener (this);
		}

		@Override
		public void onClick (View v) {
			// The position indexes the same items list the owner holds; RecyclerView reports
			// NO_POSITION (-1) if the holder is no longer bound.
			listener.onItemClick (getAdapterPosition ());
		}
	}
}
