/*
 * Lists Adjustment entries as rows showing a date interval and a note, highlighting those whose
 * isSelected flag is set. onBindViewHolder builds the interval label from the row's place in the
 * list: the first row runs from its date to the current label, the last row from the inception
 * label to its fallback date, and rows between from date to fallback date. Taps and long presses
 * change no state here; each passes the row's adapter position to its own callback, leaving the
 * owner to update the list and rebind.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.model.Adjustment;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

public class SalaryRateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read directly on every bind, so changes the owner makes to these objects show once it
     * notifies the adapter.
     */
    private ArrayList<Adjustment> rates;
    private Context context;
    private ValueCallback<Integer> onItemClick;
    private ValueCallback<Integer> onItemLongClick;

    public SalaryRateAdapter(Context context, ArrayList<Adjustment> rates, ValueCallback<Integer> onItemClick, ValueCallback<Integer> onItemLongClick) {
        this.context = context;
        this.rates = rates;
        this.onItemClick = onItemClick;
        this.onItemLongClick = onItemLongClick;
    }

    @Override
    public int getItemCount() {
        return rates.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_salary_rate, viewGroup, false);
        RateHolder viewHolder = new RateHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        Adjustment rate = rates.get(position);

        if (viewHolder instanceof RateHolder) {
            // Fetched once per bind and used for every date shown on this row.
            String pattern = DateValue.getDatePattern(context);
            String str = "";
            // Position 0 is tested first, so a one-row list shows "date - current" and never the
            // inception form. Example with three rates: row 0 is "date0 - current", row 1 "date1 -
            // fallback1", row 2 "inception - fallback2". A missing start shows as "???" and a
            // missing end as "????".
            if (position == 0) {
                String fromStr = "???";
                if (rate.getDate() != null) {
                    fromStr = rate.getDate().format(pattern);
                }
                str = String.format("%s - %s", fromStr, context.getString(R.string.current));
            } else if (position == (rates.size() - 1)) {
                String inceptionStr = "????";
                if (rate.getFallbackDate() != null) {
                    inceptionStr = rate.getFallbackDate().format(pattern);
                }
                str = String.format("%s - %s", context.getString(R.string.inception), inceptionStr);
            } else {
                String fromStr = "???";
                if (rate.getDate() != null) {
                    fromStr = rate.getDate().format(pattern);
                }
                String toStr = "????";
                if (rate.getFallbackDate() != null) {
                    toStr = rate.getFallbackDate().format(pattern);
                }
                str = String.format("%s - %s", fromStr, toStr);
            }
            RateHolder rateHolder = (RateHolder) viewHolder;
            rateHolder.intervalView.setText(str);
            rateHolder.dateView.setText(rate.getNote());
            // Selected state and background both come from the Adjustment, so a recycled row
            // always takes the current item's look.
            rateHolder.container.setSelected(rate.isSelected());
            rateHolder.container.setBackground(ContextCompat.getDrawable(context, rate.isSelected() ? R.color.selected_row : R.drawable.track_row_style));
        }
    }

    class RateHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {

        ConstraintLayout container;
        TextView intervalView, dateView;

        private RateHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            intervalView = view.findViewById(R.id.intervalTextView);
            dateView = view.findViewById(R.id.dateTextView);

            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * Callbacks get the adapter position, not the Adjustment, so the owner indexes back into
         * the same list it passed in.
         */
        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            onItemClick.onValue(pos);
        }

        @Override
        public boolean onLongClick(View view) {
            int pos = getAdapterPosition();
            onItemLongClick.onValue(pos);
            return true; // consumes the click
        }
    }
}
