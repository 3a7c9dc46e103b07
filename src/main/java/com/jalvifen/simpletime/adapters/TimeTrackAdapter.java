/*
 * Renders a day's time entries, with each ValueItem's getIndex choosing the row: 11 for an
 * absence, 12 for an adjustment and anything else for a shift row, though only index 3 is treated
 * as a shift by the click handlers and getSelectedEntries. Taps route through three callbacks:
 * pending shifts go to pendingListener, arrive and exit taps on other closed shifts go to
 * arriveExitListener, and absence and adjustment rows go to rowClickListener. Approved, closed
 * shifts can be multi-selected by long press, kept as positions in selectedItems, with each change
 * sent to selectionListener as a Bundle holding the count. Binding reads that map to highlight
 * selected rows.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.ValueItem;

import java.util.ArrayList;

public class TimeTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<ValueItem> items;
    private ValueCallback<Bundle> selectionListener;
    private ValueCallback<ValueItem> rowClickListener;
    private ValueCallback<Pair2<Shift, Boolean>> arriveExitListener;
    private ValueCallback<Shift> pendingListener;
    /**
     * Keys are list positions; only true values are kept, because toggleSelection deletes a key
     * instead of storing false.
     */
    private SparseBooleanArray selectedItems;
    /**
     * When false, toggleSelection returns at once, so long presses and taps leave the selection
     * unchanged.
     */
    private Boolean selectionEnabled;

    public TimeTrackAdapter(Context context, ArrayList<ValueItem> items,  ValueCallback<Bundle> selectionListener,
                            ValueCallback<Pair2<Shift, Boolean>> arriveExitListener, ValueCallback<Shift> pendingListener, ValueCallback<ValueItem> rowClickListener) {
        this.context = context;
        selectionEnabled = true;
        this.items = items;
        this.selectionListener = selectionListener;
        this.arriveExitListener = arriveExitListener;
        this.pendingListener = pendingListener;
        this.rowClickListener = rowClickListener;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the map, for example to restore a selection, and rebinds every row;
     * selectionListener is not called.
     */
    public void setSelectedItems(SparseBooleanArray selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    class TrackInfoViewHolder extends RecyclerView.ViewHolder {
        View arriveContainer, exitContainer, rootView;
        TextView arriveTimeText, arriveDateText, exitDateText, exitTimeText;

        private TrackInfoViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            arriveContainer = rootView.findViewById(R.id.arriveContainer);
            exitContainer = rootView.findViewById(R.id.exitContainer);
            arriveTimeText = rootView.findViewById(R.id.arriveTimeText);
            exitTimeText = rootView.findViewById(R.id.exitTimeText);
            arriveDateText = rootView.findViewById(R.id.arriveDateText);
            exitDateText = rootView.findViewById(R.id.exitDateText);
            // A shift with no end is still running, so taps on it do nothing; waiting and
            // delete_waiting shifts open the pending flow instead, and true in the pair marks the
            // arrive side.
            arriveContainer.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ValueItem item = items.get(position);
                // items of type 3 hold a Shift
                if(item.getIndex() == 3) {
                    Shift shift = (Shift) item.getValue();
                    if(shift.getEnd() == null)
                        return;
                    if(shift.getStatus() == Shift.ShiftStatus.waiting || shift.getStatus() == Shift.ShiftStatus.delete_waiting) {
                        pendingListener.onValue(shift);
                        return;
                    }
                    arriveExitListener.onValue(new Pair2<>(shift, true));
                }
            });
            // Same rules as the arrive side, with false marking the exit side.
            exitContainer.setOnClickListener(view -> {
                int position = getAdapterPosition();
                ValueItem item = items.get(position);
                if(item.getIndex() == 3) {
                    Shift shift = (Shift) item.getValue();
                    if(shift.getEnd() == null)
                        return;
                    if(shift.getStatus() == Shift.ShiftStatus.waiting || shift.getStatus() == Shift.ShiftStatus.delete_waiting) {
                        pendingListener.onValue(shift);
                        return;
                    }
                    arriveExitListener.onValue(new Pair2<>(shift, false));
                }
            });
            // The long press is set on both containers as well as the root because the clickable
            // containers take touches on their own area; returning true consumes the press even
            // when nothing toggles, so no click follows.
            View[] views = {rootView, arriveContainer, exitContainer};
            for(var v : views) {
                v.setOnLongClickListener(view -> {
                    int position = getAdapterPosition();
                    ValueItem item = items.get(position);
                    if (item.getIndex() == 3) {
                        Shift shift = (Shift) item.getValue();
                        if (shift.getEnd() != null && shift.getStatus() == Shift.ShiftStatus.approved) {
                            toggleSelection(getAdapterPosition());
                        }
                    }
                    return true;
                });
            }
            rootView.setOnClickListener(view -> {
                // Unlike the container listeners, this path ignores delete_waiting shifts and
                // treats a waiting shift as pending only while nothing is selected.
                ValueItem item = items.get(getAdapterPosition());
                if (item.getIndex() == 3) {
                    Shift shift = (Shift) item.getValue();
                    if (shift.getEnd() == null)
                        return;
                    // While anything is selected, a tap toggles an approved row; with nothing
                    // selected only a waiting shift opens the pending flow.
                    if (selectedItems.size() > 0) {
                        if (shift.getStatus() == Shift.ShiftStatus.approved)
                            toggleSelection(getAdapterPosition());
                    }
                    else if(shift.getStatus() == Shift.ShiftStatus.waiting)
                        pendingListener.onValue(shift);
                }
            });
        }

        /**
         * Stores pos as true or removes it, so the map size equals the number of selected rows:
         * with two selected, toggling a third sends size 3, and toggling one of them again sends
         * 1. The full rebind refreshes the highlight on every row.
         */
        private void toggleSelection(int pos) {
            if(!selectionEnabled) return;
            if (!selectedItems.get(pos, false))
                selectedItems.put(pos, true);
            else
                selectedItems.delete(pos);
            notifyDataSetChanged();
            Bundle bundle = new Bundle();
            bundle.putInt("size", selectedItems.size());
            selectionListener.onValue(bundle);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getIndex();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // 11: day-off row, 12: adjustment row, anything else: a shift row
      if(viewType == 11) {
          var convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_time_off, parent, false);
          return new TimeOffViewHolder(convertView);
      }
      if(viewType == 12) {
          var convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_adjustment, parent, false);
          return new AdjustmentViewHolder(convertView);
      }
      var convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_track_info, parent, false);
      return new TrackInfoViewHolder(convertView);
    }

    class TimeOffViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;

        TimeOffViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the whole ValueItem rather than the AbsentDay inside it.
            rowClickListener.onValue( items.get(getAdapterPosition()));
        }
    }

    class AdjustmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView totalAdjustmentsText;
        androidx.constraintlayout.widget.ConstraintLayout adjustmentContainer;

        AdjustmentViewHolder(View view) {
            super(view);
            adjustmentContainer = view.findViewById(R.id.adjustmentContainer);
            totalAdjustmentsText = view.findViewById(R.id.totalAdjustmentsTextView);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Shares rowClickListener with absence rows and likewise passes the whole ValueItem.
            rowClickListener.onValue( items.get(getAdapterPosition()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        var item = items.get(position);
        if(holder instanceof TrackInfoViewHolder) {
            var infoViewHolder = (TrackInfoViewHolder) holder;
            var track = (Shift) item.getValue();
            // The date pattern comes from DateValue for this context; the time keeps seconds in
            // 24-hour form or in 12-hour form with an AM/PM marker, such as 14:05:09 versus
            // 02:05:09 PM.
            String date = DateValue.getDatePattern(context);
            String time = DateValue.is24HourFormat(context) ? "HH:mm:ss" : "hh:mm:ss aa";
            infoViewHolder.arriveTimeText.setText(track.getStart().format(time));
            infoViewHolder.arriveDateText.setText(track.getStart().format(date));
            var end = track.getEnd();
            // A running shift shows the emptyTime string and a blank date on the exit side.
            String endTimeText = end == null ? context.getString(R.string.emptyTime) : end.format(time);
            String endDateText = end == null ? "" : end.format(date);
            infoViewHolder.exitTimeText.setText(endTimeText);
            infoViewHolder.exitDateText.setText(endDateText);
            // Strike-through is cleared first because holders are reused; a row last bound to a
            // delete_waiting shift would otherwise keep crossed-out text.
            infoViewHolder.arriveTimeText.setPaintFlags(infoViewHolder.arriveTimeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            infoViewHolder.arriveDateText.setPaintFlags(infoViewHolder.arriveDateText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            infoViewHolder.exitTimeText.setPaintFlags(infoViewHolder.exitTimeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            infoViewHolder.exitDateText.setPaintFlags(infoViewHolder.exitDateText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // Pending shifts get the pending background on both containers and never show the
            // selected highlight, even if their position is in selectedItems.
            if(track.getStatus() == Shift.ShiftStatus.waiting || track.getStatus() == Shift.ShiftStatus.delete_waiting) {
                infoViewHolder.arriveContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.pending_shift_bg));
                infoViewHolder.exitContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.pending_shift_bg));
                infoViewHolder.rootView.setBackgroundColor(Color.TRANSPARENT);
                // A pending deletion is shown by striking through all four texts.
                if( track.getStatus() == Shift.ShiftStatus.delete_waiting) {
                    infoViewHolder.arriveTimeText.setPaintFlags(infoViewHolder.arriveTimeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    infoViewHolder.arriveDateText.setPaintFlags(infoViewHolder.arriveDateText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    infoViewHolder.exitTimeText.setPaintFlags(infoViewHolder.exitTimeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    infoViewHolder.exitDateText.setPaintFlags(infoViewHolder.exitDateText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
            else {
                // Both branches set all three backgrounds, so a recycled row never keeps the
                // colours of its earlier state.
                if (selectedItems.get(position, false) != true) {
                    infoViewHolder.rootView.setBackgroundColor(Color.TRANSPARENT);
                    infoViewHolder.arriveContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.arrived_time_bg));
                    infoViewHolder.exitContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.exit_time_bg));
                } else {
                    infoViewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.selected_row, null));
                    infoViewHolder.arriveContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.arrived_time_selected_bg));
                    infoViewHolder.exitContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.exit_time_selected_bg));
                }
            }
        }
        else if(holder instanceof TimeOffViewHolder) {
            var day = (AbsentDay) item.getValue();
            var offViewHolder = (TimeOffViewHolder) holder;
            offViewHolder.textView.setText(day.getName());
        }
        else if(holder instanceof AdjustmentViewHolder) {
            var labelItem = (LabelItem) item.getValue();
            var adjHolder = (AdjustmentViewHolder) holder;
            adjHolder.totalAdjustmentsText.setText(labelItem.getLabel());
            // Enabled adjustments use adjustment_bg; others reuse the pending-shift background.
            int bgResId = labelItem.isEnabled() ? R.drawable.adjustment_bg : R.drawable.pending_shift_bg;
            adjHolder.adjustmentContainer.setBackground(ContextCompat.getDrawable(context, bgResId));
        }
    }

    /**
     * Empties the selection and rebinds every row; unlike toggleSelection, selectionListener is
     * not told.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Walks keys in ascending position order and keeps only items of index 3, so the shifts come
     * back in list order.
     */
    public ArrayList<Shift> getSelectedEntries() {
        var selectedShifts = new ArrayList<Shift>();
        for (int i = 0; i < selectedItems.size(); i++) {
            int position = selectedItems.keyAt(i);
            if (selectedItems.get(position, false)) {
                ValueItem item = items.get(position);
                if (item.getIndex() == 3) {
                    var shift = (Shift) item.getValue();
                    selectedShifts.add(shift);
                }
            }
        }
        return selectedShifts;
    }
}
