/*
 * Lists permission labels with either single or multi selection, keeping the selected adapter
 * positions in a SparseBooleanArray shared between binding and the holders' handlers. In
 * single-select mode a tap, long tap or radio press replaces the choice; in multi-select mode the
 * radio is hidden, a long press starts a selection and later taps or long presses flip rows. Each
 * toggle reports to selectionListener a Bundle with "size", plus "selected" in single mode, and
 * redraws the affected rows. selectPosition lets the caller set the single choice without a
 * report.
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
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

public class SingleSelectDayAdapter extends RecyclerView.Adapter<SingleSelectDayAdapter.DayViewHolder> {

    /**
     * Only the label in second is shown; the Permission in first is not read by this adapter.
     */
    private ArrayList<Pair<Job.Permission, String>> items;
    private Context context;
    private ValueCallback<Bundle> selectionListener;
    private SparseBooleanArray selectedPositions;

    private boolean multiSelect;

    public SingleSelectDayAdapter(Context context, boolean isMultiSelect, ArrayList<Pair<Job.Permission, String>> items,
                                  ValueCallback<Bundle> selectionListener) {
        this.context = context;
        this.multiSelect = isMultiSelect;
        this.items = items;
        this.selectionListener = selectionListener;
        selectedPositions = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {

        Pair<Job.Permission, String> pair = items.get(position);

        holder.nameView.setText(pair.second);
        // The duration text is always blanked, so recycled holders show nothing there.
        holder.durationView.setText("");

        // Positions absent from the array count as unselected, which resets recycled holders.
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

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both modes use the same layout; only the radio visibility differs.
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
            radioButton.setVisibility(multiSelect ? View.GONE : View.VISIBLE);
            radioButton.setOnCheckedChangeListener(this);
        }

        private void toggleSelection() {
            int pos = getAdapterPosition();

            Bundle b = new Bundle();

            // Keeps at most one key. The earlier selection is found, cleared and redrawn
            // before the new position is stored.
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

                selectedPositions.clear();
                // The earlier row is redrawn only if it differs from pos, which is redrawn at the
                // end anyway.
                if (prevPos > -1 && prevPos != pos) {
                    SingleSelectDayAdapter.this.notifyItemChanged(prevPos);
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

            // In single mode size is always 1; in multi mode it is the count after the flip, e.g.
            // 0 after deselecting the last row.
            b.putInt("size", selectedPositions.size());
            selectionListener.onValue(b);

            SingleSelectDayAdapter.this.notifyItemChanged(pos);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores checked changes from setChecked during binding; only the user's press
            // toggles.
            if (buttonView.isPressed()) {
                toggleSelection();
            }
        }

        @Override
        public void onClick(View v) {

            // In multi-select mode a tap with nothing selected is ignored, so a long press must
            // start the selection. Example: long press row 2, then tap row 5 and both 2 and 5 are
            // selected.
            if (!multiSelect || selectedPositions.size() > 0) {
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
     * Only in single-select mode; replaces the choice and redraws every row without calling
     * selectionListener.
     */
    public void selectPosition(int pos) {
        if (!multiSelect) {
            selectedPositions.clear();
            selectedPositions.put(pos, true);
            notifyDataSetChanged();
        }
    }
}
