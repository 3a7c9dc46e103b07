/*
 * Lists PayRule entries grouped under header rows. Each row is a TrackItem that is either a header
 * with a title or a rule shown by its name. Rule rows reuse the absence-day layout with the
 * duration cell blank, and keep a position-keyed SparseBooleanArray selection. In single mode a
 * tap moves one radio choice, and in multi mode rows toggle after a long press. Each change
 * reports a Bundle with "size", plus "selected" in single mode, to listener. A plain tap outside
 * an active multi-selection also sends it to totalsListener. getSelectedIds turns the marked
 * positions back into PayRule ids.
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
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ValueCallback<Bundle> listener, totalsListener;
    private ArrayList<TrackItem> items;
    private Context context;
    /**
     * Keys are positions into items, including header positions, so the map and items must change
     * together.
     */
    private SparseBooleanArray selectedRows;
    private boolean multiSelect = false;

    public TrackAdapter(Context context, boolean multiSelect, ArrayList<TrackItem> items,
                        ValueCallback<Bundle> listener, ValueCallback<Bundle> totalsListener) {
        this.context = context;
        this.multiSelect = multiSelect;
        this.items = items;
        this.listener = listener;
        this.totalsListener = totalsListener;
        this.selectedRows = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Marks positions only in multi mode, without checking for headers and without a notify.
     * getSelectedIds later skips any header positions.
     */
    public void setSelectedIds(ArrayList<Integer> ids) {
        if (multiSelect) {
            for (int id : ids)
                selectedRows.put(id, true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 2 and rule rows 0. onCreateViewHolder treats anything but 2 as a rule
        // row.
        return items.get(position).isHeader()? 2 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType != 2) {
            if (multiSelect)
                view =LayoutInflater.from(parent.getContext()).inflate(R.layout.row_absent_day,
                        parent, false);
            else
                view =LayoutInflater.from(parent.getContext()).inflate(R.layout.row_absent_day,
                        parent, false);
            return new TrackHolder(view);
        }

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track_header,
                parent, false);
        return new TrackHeaderHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        TrackItem item = items.get(pos);

        if (holder instanceof TrackHeaderHolder) {
            ((TrackHeaderHolder) holder).headerView.setText(items.get(pos).title);
        }

        if (holder instanceof TrackHolder) {
            TrackHolder trackHolder = (TrackHolder) holder;
            trackHolder.nameView.setText(item.title);
            // The shared layout's duration cell is blanked, since a rule row has no duration to
            // show.
            trackHolder.durationView.setText("");

            // All three properties are reset in both branches, because recycled holders keep the
            // previous row's state.
            boolean selected = selectedRows.get(pos, false);
            if (selected) {
                trackHolder.container.setBackground(ContextCompat.getDrawable(context, R.color.selected_row));
                trackHolder.container.setSelected(true);
                trackHolder.radioButton.setChecked(true);
            } else {
                trackHolder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.track_row_style));
                trackHolder.container.setSelected(false);
                trackHolder.radioButton.setChecked(false);
            }
        }
    }

    public void clearSelection() {
        selectedRows.clear();
        // Rebinds every row so all highlights and radio checks drop, then reports size 0 to
        // listener only.
        notifyDataSetChanged();

        Bundle bundle = new Bundle();
        bundle.putInt("size", selectedRows.size());
        listener.onValue(bundle);
    }

    /**
     * Unlike the positions returned by the other adapters, this returns PayRule ids. Header
     * positions are skipped because a header item carries no PayRule. For example, marks at 0 (a
     * header) and 3 give a list holding only item 3's rule id.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> list = new ArrayList<>();
        for (int i = 0; i < selectedRows.size(); i++) {
            int key = selectedRows.keyAt(i);
            if (selectedRows.get(key) && !items.get(key).header)
                list.add(items.get(key).track.getId());
        }
        return list;
    }

    class TrackHolder extends RecyclerView.ViewHolder implements OnClickListener, OnLongClickListener,
            OnCheckedChangeListener {
        ConstraintLayout container;
        TextView nameView, durationView;
        RadioButton radioButton;

        private TrackHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            radioButton = itemView.findViewById(R.id.radioButton);
            nameView = itemView.findViewById(R.id.nameTextView);
            durationView = itemView.findViewById(R.id.durationTextView);

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            // The radio button appears only in single mode; multi mode relies on the row
            // background.
            radioButton.setVisibility(multiSelect? View.GONE : View.VISIBLE);
            radioButton.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            // while multi-selecting a click only toggles; otherwise the totals listener is told too
            if (multiSelect && selectedRows.size() > 0)
                toggleSelection(false);
            else
                toggleSelection(true);
        }

        @Override
        public boolean onLongClick(View view) {
            toggleSelection(false);
            return true;
        }

        /**
         * showAmount decides whether totalsListener also receives the Bundle. Long presses and
         * radio touches pass false.
         */
        private void toggleSelection(boolean showAmount) {
            int position = getAdapterPosition();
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

                // Repaints the earlier choice so it loses its highlight. Tapping the chosen row
                // again keeps it selected rather than clearing it.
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

            if (showAmount)
                totalsListener.onValue(bundle);

            notifyItemChanged(position);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // isPressed ignores the change caused by setChecked during binding. Only a real touch
            // on the radio reaches toggleSelection.
            if (button.isPressed())
                toggleSelection(false);
        }
    }

    /**
     * Header rows get no click listeners, so taps never select them.
     */
    static class TrackHeaderHolder extends RecyclerView.ViewHolder {
        TextView headerView;

        private TrackHeaderHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.headerView);
        }
    }

    /**
     * Either a rule row, with track set and title taken from the rule's name, or a header row,
     * which has no PayRule.
     */
    public static class TrackItem {
        private PayRule track;
        private String title;
        private boolean header;

        public TrackItem(PayRule track) {
            this.track = track;
            // The name is copied once. Renaming the PayRule later does not change the shown text
            // until a new TrackItem is built.
            this.title = track.getName();
            this.header = false;
        }

        public TrackItem(boolean isHeader, String title) {
            this.header = isHeader;
            // Leaves track null, so this form suits header rows whose title is shown exactly as
            // given.
            this.title = title;
        }

        public boolean isHeader() {
            return header;
        }
    }
}
