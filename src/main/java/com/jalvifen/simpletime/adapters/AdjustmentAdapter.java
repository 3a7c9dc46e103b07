/*
 * Lists Expense adjustment rows, each with a title, a unit count and a currency-formatted total.
 * The total is coloured by approval state and struck through while deletion is pending. Selection
 * lives in a position-keyed SparseBooleanArray: single mode moves one choice, and multi mode
 * toggles rows once a long press has started. Every change sends a Bundle with "size", and
 * "selected" in single mode, to listener. A plain tap outside an active multi-selection also
 * passes that same Bundle to totalsListener. One currency string, held by the adapter, formats
 * every row.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.utils.PayCalculator;

import java.util.ArrayList;

public class AdjustmentAdapter extends RecyclerView.Adapter<AdjustmentAdapter.AdjustmentHolder> {
    /**
     * Always replaced by the constructor argument.
     */
    private String currency = "USD";
    private ValueCallback<Bundle> listener, totalsListener;
    private ArrayList<Expense> items;
    private Context context;
    private SparseBooleanArray selectedRows;
    private boolean multiSelect;

    public AdjustmentAdapter(Context context, String currency, boolean multiSelect,
                             ArrayList<Expense> items, ValueCallback<Bundle> listener, ValueCallback<Bundle> totalsListener) {
        this.context = context;
        this.currency = currency;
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

    @Override
    public void onBindViewHolder(AdjustmentHolder holder, int pos) {
        Expense item = items.get(pos);

        holder.nameView.setText(String.format("%s", item.getTitle()));

        // The cast truncates the rate toward zero, so 7.9 shows as "7" followed by the units
        // string.
        String amount = String.format("%s %s", (int)item.getRate(), context.getString(R.string.units));
        holder.amountView.setText(amount);

        // Uses the adapter-wide currency, so every row shows the same currency, and setCurrency
        // changes them all together.
        String total = PayCalculator.formatCurrencyCompact(context, currency, item.getTotal(), false, false);
        holder.totalView.setText(total);

        int style = item.isApproved() ? R.drawable.total_adjustment_background :
                R.drawable.total_pending_background;
        holder.totalView.setBackground(ContextCompat.getDrawable(context, style));

        // Both branches are needed. The strike flag is OR-ed into, or masked out of, the view's
        // existing flags, so a recycled view that was struck through gets cleared and its other
        // paint flags survive.
        if (item.isPendingDeletion()) {
            holder.totalView.setPaintFlags(holder.totalView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else
            holder.totalView.setPaintFlags(holder.totalView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);


        // This row layout has no radio button. Selection shows only through the container
        // background and selected state.
        boolean selected = selectedRows.get(pos, false);
        if (selected) {
            holder.container.setBackground(ContextCompat.getDrawable(context, R.color.selected_row));
            holder.container.setSelected(true);
        }
        else {
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.track_row_style));
            holder.container.setSelected(false);
        }
    }

    public void setCurrency(String currency) {
        // currency must be non-null because equals is called on it. An unchanged value returns
        // early to avoid rebinding every row.
        if (currency.equals(this.currency))
            return;

        this.currency = currency;
        notifyDataSetChanged();
    }

    /**
     * Marks positions only in multi mode, never unmarks, and sends no notify. Rows already on
     * screen keep their look until rebound.
     */
    public void setSelectedIds(ArrayList<Integer> ids) {
        if (multiSelect) {
            for (int id : ids)
                selectedRows.put(id, true);
        }
    }

    @Override
    public AdjustmentHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_adjustment_request,
                parent, false);
        return new AdjustmentHolder(view);
    }

    /**
     * Only listener hears the reset to size 0; totalsListener is not called here.
     */
    public void clearSelection() {
        selectedRows.clear();
        notifyDataSetChanged();

        Bundle bundle = new Bundle();
        bundle.putInt("size", selectedRows.size());
        listener.onValue(bundle);
    }

    /**
     * Returns marked positions in ascending order, not Expense ids.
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

    class AdjustmentHolder extends RecyclerView.ViewHolder implements OnClickListener, OnLongClickListener,
            OnCheckedChangeListener {
        ConstraintLayout container;
        TextView nameView, totalView, amountView;

        private AdjustmentHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            nameView = itemView.findViewById(R.id.nameTextView);
            totalView = itemView.findViewById(R.id.totalTextView);
            amountView = itemView.findViewById(R.id.amountTextView);

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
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
         * showAmount decides whether totalsListener also gets the Bundle. Long presses pass false,
         * so they never reach it.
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

                // Repaints the old choice so it loses its highlight. Tapping the chosen row again
                // leaves it selected; it does not clear it.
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

            // The same Bundle instance goes to both callbacks, so anything listener puts into it
            // is also seen by totalsListener.
            if (showAmount)
                totalsListener.onValue(bundle);

            notifyItemChanged(position);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.isPressed())
                toggleSelection(false);
        }
    }
}
