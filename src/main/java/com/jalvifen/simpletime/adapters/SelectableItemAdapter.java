/*
 * Shows Job entries as selectable rows, labelled by the text of each job's settings, and keeps
 * selected positions in a SparseBooleanArray. With singleChoice true, rows toggle independently
 * and the radio button is hidden; with it false, the radio button shows and a selection replaces
 * the previous one. Toggles and replacements go through toggleRow, which reports the selection
 * size to changeListener and redraws the rows involved. A plain tap in toggle mode with nothing
 * selected goes to selectIfNoneSelected instead, which marks the row and tells firstSelectListener
 * without calling changeListener.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

/**
 * SelectableItemAdapter: Works for select either one or multiple rows
 */
public class SelectableItemAdapter extends RecyclerView.Adapter<SelectableItemAdapter.ItemHolder> {
    private boolean singleChoice;
    private Context context;
    private ArrayList<Job> items;
    /**
     * Stores only true entries; clear and delete remove positions, so size() is the selected
     * count.
     */
    private SparseBooleanArray selectedPositions;
    /**
     * changeListener is called on every toggleRow; firstSelectListener may be null, which turns
     * selectIfNoneSelected into a no-op.
     */
    private ValueCallback<Bundle> changeListener, firstSelectListener;

    public SelectableItemAdapter(Context context, boolean singleChoice, ArrayList<Job> items, ValueCallback<Bundle> changeListener, ValueCallback<Bundle> firstSelectListener) {

        this.context = context;
        this.singleChoice = singleChoice;
        this.items = items;
        this.changeListener = changeListener;
        this.firstSelectListener = firstSelectListener;
        this.selectedPositions = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder viewHolder, int position) {

        Job item = items.get(position);

        viewHolder.nameView.setText(item.getSettings().toString());
        viewHolder.durationView.setText("");

        // Background, selected state and radio check come from selectedPositions alone, so
        // recycled holders are reset; the radio's listener ignores these programmatic setChecked
        // calls.
        if (selectedPositions.get(position, false)) {
            // selected
            viewHolder.container.setBackground(ContextCompat.getDrawable(context, R.color.selected_row));
            viewHolder.container.setSelected(true);
            viewHolder.radioButton.setChecked(true);
        } else {
            // not selected
            viewHolder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.track_row_style));
            viewHolder.container.setSelected(false);
            viewHolder.radioButton.setChecked(false);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        int layoutId = singleChoice ? R.layout.row_absent_day : R.layout.row_absent_day;
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_absent_day, viewGroup, false);
        ItemHolder viewHolder = new ItemHolder(v);
        return viewHolder;
    }

    /**
     * Makes newSelect the only selected row and redraws all rows, but only when singleChoice is
     * false; changeListener is not called.
     */
    public void selectSingle(int newSelect) {
        if (!singleChoice) {
            selectedPositions.clear();
            selectedPositions.put(newSelect, true);
            notifyDataSetChanged();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        ConstraintLayout container;
        TextView nameView, durationView;
        RadioButton radioButton;

        private ItemHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            radioButton = view.findViewById(R.id.radioButton);
            nameView = view.findViewById(R.id.nameTextView);
            durationView = view.findViewById(R.id.durationTextView);

            view.setOnLongClickListener(this);
            view.setOnClickListener(this);

            // Hidden in toggle mode, where rows are selected by taps and long presses alone.
            radioButton.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
            radioButton.setOnCheckedChangeListener(this);
        }

        /**
         * Marks the row only when nothing is selected and a firstSelectListener exists, then fires
         * that listener with an empty Bundle; it calls neither changeListener nor any notify
         * method.
         */
        private void selectIfNoneSelected() {
            int pos = getAdapterPosition();
            if (firstSelectListener == null) return;
            if (selectedPositions.size() == 0) {
                selectedPositions.put(pos, true);
                Bundle hash = new Bundle();
                firstSelectListener.onValue(hash);
            }
        }

        /**
         * In toggle mode flips this row; otherwise finds the first selected key, clears all,
         * redraws that old row if it differs, and selects this one, adding "selected" to the
         * Bundle. Example: row 2 selected and row 4 tapped gives previous 2, row 2 redrawn, and a
         * Bundle of selected=4, size=1.
         */
        private void toggleRow() {
            int pos = getAdapterPosition();
            Bundle hash = new Bundle();
            int previous;
            // Find previous selected
            if (singleChoice) {
                // toggle this row only
                if (!selectedPositions.get(pos, false)) selectedPositions.put(pos, true);
                else selectedPositions.delete(pos);

            } else {
                previous = -1;
                for (int i = 0; i < selectedPositions.size(); i++) {
                    int key = selectedPositions.keyAt(i);
                    if (selectedPositions.get(key)) {
                        previous = key;
                        break;
                    }
                }
                selectedPositions.clear();
                if (previous > -1 && previous != pos) {
                    notifyItemChanged(previous);
                }
                selectedPositions.put(pos, true); // add the new one
                hash.putInt("selected", pos);
            }
            hash.putInt("size", selectedPositions.size());
            changeListener.onValue(hash);
            notifyItemChanged(pos);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // isPressed is true only for a user touch, so binding's setChecked calls never reach
            // toggleRow.
            if (button.isPressed()) {
                toggleRow();
            }
        }

        @Override
        public void onClick(View view) {
            // In toggle mode the first plain tap goes to selectIfNoneSelected rather than
            // toggleRow; once something is selected, taps toggle.
            if (!singleChoice || selectedPositions.size() > 0) {
                toggleRow();
            } else {
                selectIfNoneSelected();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press toggles in either mode, even with nothing selected.
            toggleRow();
            return true; // consumes the click
        }
    }

}
