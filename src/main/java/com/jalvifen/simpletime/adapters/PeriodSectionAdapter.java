/*
 * Shows one row per section index from 0 to count minus one, each drawn by a PeriodSectionView. A
 * row gets the DateValue list stored under its index in periodsByKey, plus the three callbacks for
 * selecting a section and for tapping or long-pressing a period. The row count is set on its own
 * and can be changed later with setCount, which redraws every row.
 */
package com.jalvifen.simpletime.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.PeriodSectionView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;

import java.util.ArrayList;
import java.util.HashMap;

public class PeriodSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ValueCallback<Pair2<Integer, DateValue>> onSectionSelected;
    private ValueCallback<DateValue> onPeriodClick, onPeriodLongClick;
    private HashMap<Integer, ArrayList<DateValue>> periodsByKey;
    /**
     * Row count, kept apart from the map's size; indexes with no map entry are still shown.
     */
    private int count;

    public PeriodSectionAdapter(int count, HashMap<Integer, ArrayList<DateValue>> periodsByKey,
                                ValueCallback<Pair2<Integer, DateValue>> onSectionSelected,
                                ValueCallback<DateValue> onPeriodClick,
                                ValueCallback<DateValue> onPeriodLongClick) {
        this.count = count;
        this.periodsByKey = periodsByKey;
        this.onSectionSelected = onSectionSelected;
        this.onPeriodClick = onPeriodClick;
        this.onPeriodLongClick = onPeriodLongClick;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_period_section, parent, false);

        return new PeriodSectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PeriodSectionViewHolder) {
            PeriodSectionViewHolder h = (PeriodSectionViewHolder) holder;

            // The adapter position is the map key; an index with no entry passes null to setData.
            h.sectionView.setData(position, periodsByKey.get(position));
            // Callbacks are set again on each bind, so a recycled holder always carries this
            // adapter's callbacks.
            h.sectionView.setCallbacks(onSectionSelected, onPeriodClick, onPeriodLongClick);
        }
    }

    /**
     * Changing the count redraws all rows; the map is not touched, so new indexes need matching
     * entries to show periods.
     */
    public void setCount(int count) {
        this.count = count;
        notifyDataSetChanged();
    }

    public static class PeriodSectionViewHolder extends RecyclerView.ViewHolder {
        PeriodSectionView sectionView;

        PeriodSectionViewHolder(View v) {
            super(v);

            sectionView = v.findViewById(R.id.periodSectionView);
        }
    }
}
