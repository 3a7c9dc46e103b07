/*
 * Lists groups with a duration text and tracks the chosen rows in a SparseBooleanArray keyed by
 * adapter position, which binding, the holders' tap handlers and the public selection methods all
 * share. In single-select mode a tap, long tap or radio press replaces the choice. In multi-select
 * mode the radio is hidden; a plain tap with nothing selected goes to selectIfNoneSelected, and
 * later taps and long taps flip rows. Changes from toggling or clearing are reported to
 * selectionListener as a Bundle with "size", plus "selected" in single mode. Bound rows show
 * selection through background, selected state and radio.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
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
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

public class MultiSelectDayAdapter extends RecyclerView.Adapter<MultiSelectDayAdapter.DayViewHolder> {

    private ArrayList<Pair<Group, String>> days;
    private Context context;
    private ValueCallback<Bundle> selectionListener;
    /**
     * Keys are adapter positions; a key is only ever stored with true, and deselected positions
     * are deleted, so size() is the number of selected rows.
     */
    private SparseBooleanArray selectedPositions;

    /**
     * May be null; then a plain tap with nothing selected in multi-select mode does nothing at
     * all.
     */
    private ValueCallback<Bundle> firstSelectListener;
    private boolean multiSelect;

    public MultiSelectDayAdapter(Context context, boolean isMultiSelect, ArrayList<Pair<Group, String>> days,
                                 ValueCallback<Bundle> selectionListener, ValueCallback<Bundle> firstSelectListener) {
        this.context = context;
        this.multiSelect = isMultiSelect;
        this.days = days;
        this.selectionListener = selectionListener;
        this.firstSelectListener = firstSelectListener;
        selectedPositions = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {

        Pair<Group, String> pair = days.get(position);

        Group group = pair.first;

        holder.nameView.setText(group.getName());
        holder.durationView.setText(pair.second);

        // Positions absent from the array count as unselected, so every bind resets the
        // background, selected state and radio of a recycled holder.
        if (selectedPositions.get(position, false)) {
            holder.container.setBackground(ContextCompat.getDrawable(context, R.color.selected_row));
            holder.container.setSelected(true);
            holder.radioButton.setChecked(true);
        } else {
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.track_row_style));

            holder.container.setSelected(false);
            holder.radioButton.setChecked(false);
        }
    }

    /**
     * Only multi-select mode restores; positions are added to any current ones, and nothing is
     * redrawn or reported, so the caller must refresh the list.
     */
    public void restoreSelection(ArrayList<Integer> positions) {

        if (multiSelect) {
            for (Integer pos : positions) {
                selectedPositions.put(pos, true);
            }
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both modes use the same row layout; the modes differ only in the radio visibility set in
        // the holder.
        int layoutId = multiSelect ? R.layout.row_absent_day : R.layout.row_absent_day;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new DayViewHolder(view);
    }

    class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        TextView nameView;
        TextView durationView;
        ConstraintLayout container;
        RadioButton radioButton;

        private DayViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.container);
            radioButton = view.findViewById(R.id.radioButton);
            nameView = view.findViewById(R.id.nameTextView);
            durationView = view.findViewById(R.id.durationTextView);

            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
            // The radio is shown only in single-select mode.
            radioButton.setVisibility(multiSelect ? View.GONE : View.VISIBLE);
            radioButton.setOnCheckedChangeListener(this);
        }


        /**
         * Starts a multi-select by marking the tapped row and sending an empty Bundle to
         * firstSelectListener; selectionListener is not called on this path.
         */
        private void selectIfNoneSelected() {
            int position = getAdapterPosition();

            if (firstSelectListener == null)
                return;

            if (selectedPositions.size() == 0) {
                selectedPositions.put(position, true);
                MultiSelectDayAdapter.this.notifyItemChanged(position);

                Bundle b = new Bundle();
                firstSelectListener.onValue(b);
            }
        }

        /**
         * Single-select replaces any earlier choice and reports it under "selected". Multi-select
         * flips the row. Both report the new count under "size" before notifyItemChanged(pos) runs.
         */
        private void toggleSelection() {
            int pos = getAdapterPosition();

            Bundle b = new Bundle();

            if (!multiSelect) {
                // first key that is still marked selected, -1 when there is none
                int prevPos = -1;

                for (int i = 0; i < selectedPositions.size(); i++) {
                    int key = selectedPositions.keyAt(i);

                    if (selectedPositions.get(key)) {
                        prevPos = key;
                        break;
                    }
                }

                // Cleared before notifyItemChanged(prevPos), so the earlier row no longer counts as selected.
                selectedPositions.clear();
                // prevPos is redrawn only when it differs from pos, which is redrawn at the end
                // anyway.
                if (prevPos > -1 && prevPos != pos) {
                    MultiSelectDayAdapter.this.notifyItemChanged(prevPos);
                }

                selectedPositions.put(pos, true);
                b.putInt("selected", pos);

            } else {
                if (!selectedPositions.get(pos, false)) {
                    selectedPositions.put(pos, true);
                } else {
                    selectedPositions.delete(pos);
                }
            }

            b.putInt("size", selectedPositions.size());
            selectionListener.onValue(b);

            MultiSelectDayAdapter.this.notifyItemChanged(pos);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setChecked during binding also fires this listener, so only a change made by the
            // user's press toggles the selection.
            if (buttonView.isPressed()) {
                toggleSelection();
            }
        }

        @Override
        public void onClick(View v) {

            // Multi-select with nothing selected starts a selection instead of toggling. Example:
            // tap row 3 on an empty selection and the array becomes {3: true} and only
            // firstSelectListener is called; a second tap on row 3 toggles it off and reports size
            // 0.
            if (multiSelect && selectedPositions.size() <= 0) {
                selectIfNoneSelected();
            } else {
                toggleSelection();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            toggleSelection();
            return true;
        }
    }

    /**
     * Only in single-select mode; replaces the choice and redraws every row without calling any
     * listener.
     */
    public void selectPosition(int pos) {
        if (!multiSelect) {
            selectedPositions.clear();
            selectedPositions.put(pos, true);
            notifyDataSetChanged();
        }
    }

    /**
     * Works in both modes and always reports size 0 to selectionListener after redrawing.
     */
    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();

        Bundle b = new Bundle();
        b.putInt("size", selectedPositions.size());

        selectionListener.onValue(b);
    }

    /**
     * Returns the selected positions in ascending key order, as SparseBooleanArray keeps its keys
     * sorted.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            int pos = selectedPositions.keyAt(i);

            if (selectedPositions.get(pos)) {
                positions.add(pos);
            }
        }

        return positions;
    }
}
