/*
 * Shows absence-day rows, each with a name and an hours:minutes duration, and records which rows
 * are chosen in a SparseBooleanArray keyed by adapter position. In single mode a tap moves one
 * radio-style choice from row to row. In multi mode a long press starts a selection that later
 * taps grow or shrink. Each change sends the listener a Bundle with the selection "size", plus
 * "selected" holding the position in single mode. It then asks RecyclerView to rebind the rows it
 * touched, so onBindViewHolder repaints them from the shared selection map.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

public class AbsentDayAdapter extends RecyclerView.Adapter<AbsentDayAdapter.AbsentDayHolder> {
    private ValueCallback<Bundle> listener;
    private ArrayList<AbsentDay> items;
    private Context context;
    /**
     * Keys are row positions, not AbsentDay ids. If items is reordered or resized, the marks must
     * be cleared or rebuilt to stay on the intended rows.
     */
    private SparseBooleanArray selectedRows;
    private boolean multiSelect = false;

    public AbsentDayAdapter(Context context, boolean multiSelect, ArrayList<AbsentDay> items,
                             ValueCallback<Bundle> listener) {
        this.context = context;
        this.multiSelect = multiSelect;
        this.items = items;
        this.listener = listener;
        this.selectedRows = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AbsentDayHolder holder, int pos) {
        AbsentDay item = items.get(pos);

        holder.nameView.setText(item.getName());

        // Splits the duration value into whole hours and a two-digit remainder. For example, 135
        // becomes "2:15" followed by the hour_sign string. Hours get no padding because the
        // quotient goes through %s.
        String duration = String.format("%s:%02d %s", item.getDuration() / 60, item.getDuration() % 60,
                context.getString(R.string.hour_sign));
        holder.durationView.setText(duration);

        // Both branches set the background, the selected state and the radio check. A recycled
        // holder otherwise keeps whatever the previous row left on it.
        boolean selected = selectedRows.get(pos, false);
        if (selected) {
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
     * Marks positions only in multi mode and never unmarks any. No notify is sent, so call it
     * before rows are bound, or refresh afterwards.
     */
    public void setSelectedIds(ArrayList<Integer> ids) {
        if (multiSelect) {
            for (int id : ids)
                selectedRows.put(id, true);
        }
    }

    @Override
    public AbsentDayHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        if (multiSelect)
            view =LayoutInflater.from(parent.getContext()).inflate(R.layout.row_absent_day,
                    parent, false);
        else
            view =LayoutInflater.from(parent.getContext()).inflate(R.layout.row_absent_day,
                    parent, false);
        return new AbsentDayHolder(view);
    }

    public void selectSingle(int id) {
        if (!multiSelect) {
            selectedRows.clear();
            selectedRows.put(id, true);
            notifyDataSetChanged();
        }
    }

    /**
     * Wipes every mark, rebinds all rows, then reports size 0 to the listener.
     */
    public void clearSelection() {
        selectedRows.clear();
        notifyDataSetChanged();

        Bundle bundle = new Bundle();
        bundle.putInt("size", selectedRows.size());
        listener.onValue(bundle);
    }

    /**
     * Keys come back in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < selectedRows.size(); i++) {
            int key = selectedRows.keyAt(i);
            if (selectedRows.get(key))
                list.add(key);
        }
        return list;
    }

    class AbsentDayHolder extends RecyclerView.ViewHolder implements OnClickListener, OnLongClickListener,
            OnCheckedChangeListener {
        ConstraintLayout container;
        TextView nameView, durationView;
        RadioButton radioButton;

        private AbsentDayHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            radioButton = itemView.findViewById(R.id.radioButton);
            nameView = itemView.findViewById(R.id.nameTextView);
            durationView = itemView.findViewById(R.id.durationTextView);

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            // The radio button appears only in single mode. Multi mode shows selection through the
            // row background alone.
            radioButton.setVisibility(multiSelect? View.GONE : View.VISIBLE);
            radioButton.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            // in multi-select mode a plain click only works once a selection has started
            if (!multiSelect || selectedRows.size() > 0)
                toggleSelection();
        }

        /**
         * A long press always toggles. This is the only way to start a multi-selection, since
         * onClick ignores taps while nothing is selected.
         */
        @Override
        public boolean onLongClick(View view) {
            toggleSelection();
            return true;
        }

        private void toggleSelection() {
            int position = getAdapterPosition();
            // Stays -1 when no earlier row is marked, so no old row needs refreshing.
            int selected = -1;
            Bundle bundle = new Bundle();

            if (!multiSelect) {
                // single mode: find and refresh the previously selected row
                for (int i = 0; i < selectedRows.size(); i++) {
                    int key = selectedRows.keyAt(i);
                    if (selectedRows.get(key)) {
                        selected = key;
                        break;
                    }
                }

                selectedRows.clear();

                // Rebinds the previously chosen row so it loses its highlight. A second tap on the
                // same row skips this and leaves the row selected instead of toggling it off. For
                // example, with row 2 chosen, tapping row 5 refreshes 2 and then 5, while tapping
                // 2 again refreshes only 2.
                if (selected > -1 && selected != position)
                    notifyItemChanged(selected);

                selectedRows.put(position, true);

                bundle.putInt("selected", position);
            } else {
                if (!selectedRows.get(position, false))
                    selectedRows.put(position, true);
                else
                    selectedRows.delete(position);
            }

            bundle.putInt("size", selectedRows.size());
            listener.onValue(bundle);

            notifyItemChanged(position);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // isPressed filters out the callback fired when onBindViewHolder calls setChecked, so
            // only a real touch on the radio toggles. Without it, every bind would feed back into
            // a selection change.
            if (button.isPressed())
                toggleSelection();
        }
    }
}
