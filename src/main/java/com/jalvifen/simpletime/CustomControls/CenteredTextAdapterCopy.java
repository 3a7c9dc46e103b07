/*
 * Turns a list of strings into tappable, centered text rows for a RecyclerView. Each row passes
 * its text to a listener when tapped. onCreateViewHolder inflates a row whose holder handles its
 * own clicks, and onBindViewHolder copies one string into the row's text view. The string the
 * listener receives is read back from that view, so it always matches what the user saw.
 */
package com.jalvifen.simpletime.CustomControls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;

import java.util.ArrayList;

class CenteredTextAdapterCopy extends RecyclerView.Adapter<CenteredTextAdapterCopy.ViewHolder> {

    private ArrayList<String> items;
    /**
     * Used without a null check in onClick, so passing null makes the first tap throw.
     */
    private OnItemSelectListener listener;

    CenteredTextAdapterCopy( OnItemSelectListener listener, ArrayList<String> items) {
        this.items = items;
        this.listener=listener;
    }

    @Override
    public int getItemCount() {
        // A row exists for each list element; an empty list shows nothing.
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String item = items.get(position);
        holder.nameView.setText(item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_single_text_center_item, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.nameTextView);
            // The click handler is set when the holder is created, not on each bind, so a recycled
            // holder reuses it.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The text is read from the view rather than looked up by position.
            listener.onItemSelected(nameView.getText().toString());
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(String item);
    }
}
