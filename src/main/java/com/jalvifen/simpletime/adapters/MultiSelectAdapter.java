/*
 * Shows Role names as selectable rows and tracks selected adapter positions in a
 * SparseBooleanArray keyed by position. The singleChoice flag picks the mode: when true, rows
 * toggle independently with the radio button hidden, and a plain tap only acts once something is
 * already selected, so a long press starts the selection; when false, the radio button shows and
 * any tap or press makes that row the only selected one. Each change from a row reports a Bundle
 * with the new count under "size" to the listener, then asks RecyclerView to redraw the affected
 * rows.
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
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

/**
 * MultiSelectAdapter: Works for select either one or multiple rows
 */
public class MultiSelectAdapter extends RecyclerView.Adapter<MultiSelectAdapter.RowHolder> {

    private boolean singleChoice;
    private Context context;
    private ArrayList<Role> items;
    /**
     * Holds only true values; unselected positions are deleted or cleared rather than stored as
     * false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedPositions;
    private ValueCallback<Bundle> listener;

    public MultiSelectAdapter(Context context, boolean singleChoice, ArrayList<Role> items, ValueCallback<Bundle> listener) {

        this.context = context;
        this.singleChoice = singleChoice;
        this.items = items;
        this.listener = listener;
        this.selectedPositions = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RowHolder viewHolder, int position) {

        Role item = items.get(position);

        viewHolder.nameView.setText(item.getName());
        viewHolder.durationView.setText("");

        // State comes only from selectedPositions, so a recycled holder is fully reset here;
        // setChecked on the radio button does not feed back into the selection because
        // onCheckedChanged ignores changes not pressed by the user.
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
    public RowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        int layoutId = singleChoice ? R.layout.row_absent_day : R.layout.row_absent_day;

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_absent_day, viewGroup, false);
        RowHolder viewHolder = new RowHolder(v);

        return viewHolder;
    }

    /**
     * Replaces any selection with newSelect and redraws every row, but does nothing when
     * singleChoice is true; unlike onRowSelected it does not call the listener.
     */
    public void selectSingle(int newSelect) {
        if (!singleChoice) {
            selectedPositions.clear();
            selectedPositions.put(newSelect, true);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the selection, redraws every row and reports size 0 to the listener.
     */
    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
        Bundle hash = new Bundle();
        hash.putInt("size", selectedPositions.size());
        listener.onValue(hash);
    }

    /**
     * Returns the selected positions in ascending order, since SparseBooleanArray keeps its keys
     * sorted; the get check skips any key mapped to false.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> list = new ArrayList<>();
        int pos;
        for (int i = 0; i < selectedPositions.size(); i++) {
            pos = selectedPositions.keyAt(i);
            if (selectedPositions.get(pos)) list.add(pos);
        }
        return list;
    }

    /**
     * Marks each listed position selected, only when singleChoice is true; it adds to the current
     * selection and neither redraws nor notifies, so rows already on screen keep their old look
     * until rebound.
     */
    public void restoreSelection(ArrayList<Integer> list) {
        if (singleChoice)
            for (int pos: list)
                selectedPositions.put(pos, true);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        ConstraintLayout container;
        TextView nameView, durationView;
        RadioButton radioButton;

        private RowHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            radioButton = view.findViewById(R.id.radioButton);
            nameView = view.findViewById(R.id.nameTextView);
            durationView = view.findViewById(R.id.durationTextView);

            view.setOnLongClickListener(this);
            view.setOnClickListener(this);

            // The radio button is shown only in the mode where selecting a row clears the others.
            radioButton.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
            radioButton.setOnCheckedChangeListener(this);
        }

        /**
         * Applies a tap or press to the row at its current adapter position, then reports and
         * redraws; in toggle mode the Bundle carries only "size", in single mode it also carries
         * "selected".
         */
        private void onRowSelected() {
            int pos = getAdapterPosition();
            Bundle hash = new Bundle();
            int previous;
            // Find previous selected
            if (singleChoice) {
                // toggle this row only
                if (!selectedPositions.get(pos, false)) selectedPositions.put(pos, true);
                else selectedPositions.delete(pos);

            } else {
                // Example: with row 3 selected and row 5 tapped, previous becomes 3, the array is
                // cleared, row 3 is redrawn unselected, and row 5 is stored and reported as
                // selected=5, size=1. Tapping the row that is already selected keeps it selected.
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
            listener.onValue(hash);
            notifyItemChanged(pos);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // isPressed is true only for a change made by the user's touch, so the setChecked
            // calls in onBindViewHolder do not re-enter onRowSelected.
            if (button.isPressed()) {
                onRowSelected();
            }
        }

        @Override
        public void onClick(View view) {

            // In toggle mode a plain tap does nothing until at least one row is selected; in
            // single mode every tap selects.
            if (!singleChoice || selectedPositions.size() > 0) {
                onRowSelected();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press always applies the selection, which is how the first row gets selected
            // in toggle mode.
            onRowSelected();
            return true; // consumes the click
        }
    }
}
