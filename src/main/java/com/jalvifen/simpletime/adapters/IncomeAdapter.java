/*
 * Lists income rows as title and content text pairs and reports taps back to the caller as the
 * row's adapter position through a ValueCallback. Rows are bound straight from the list kept by
 * reference, first string as title and second as content, so changes to it need a notify call from
 * the caller.
 */
package com.jalvifen.simpletime.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Pair2;

import java.util.ArrayList;

public class IncomeAdapter extends RecyclerView.Adapter<IncomeAdapter.IncomeViewHolder> {

    /**
     * first is the title text, second the content text.
     */
    private ArrayList<Pair2<String, String>> rows;
    private ValueCallback<Integer> clickListener;

    public IncomeAdapter( ArrayList<Pair2<String, String>> rows, ValueCallback<Integer> clickListener) {
        this.rows = rows;
        this.clickListener = clickListener;
    }

    class IncomeViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, contentText;

        private IncomeViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.titleTextView);
            contentText = view.findViewById(R.id.contentTextView);
            // Only the view with id container reacts to taps; the listener gets the int from getAdapterPosition().
            view.findViewById(R.id.container).setOnClickListener(view1 -> {
                // RecyclerView returns NO_POSITION (-1) while a data change is still waiting for
                // layout, and that value is passed to the callback as is.
                int pos = getAdapterPosition();
                clickListener.onValue(pos);
            });

        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onBindViewHolder(IncomeViewHolder holder, int position) {
        var labels = rows.get(position);
        holder.titleText.setText(labels.first);
        holder.contentText.setText(labels.second);
    }

    @Override
    public IncomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_income, parent, false);
        IncomeViewHolder holder = new IncomeViewHolder(convertView);
        return holder;
    }
}
