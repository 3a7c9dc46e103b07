/*
 * Renders a list of level rows, showing from, to and amount strings, followed by one trailing
 * action row with add and remove buttons. A tap on a level's to or amount cell reports (position,
 * column) through levelClickListener. The action buttons report true for add and false for remove,
 * leaving changes to rows and any refresh to the caller. An editable flag, on from construction,
 * gates every callback and the buttons' visibility.
 */
package com.jalvifen.simpletime.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quadruple;

import java.util.ArrayList;

public class BracketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean editable;
    /**
     * Only the second, third and fourth elements are read, filling the from, to and amount cells.
     * The last entry's values never appear, because its position is drawn as the action row.
     */
    private ArrayList<Quadruple<Boolean, String, String, String>> rows;
    private ValueCallback<Pair2<Integer, Integer>> levelClickListener;
    private ValueCallback<Boolean> actionListener;

    public BracketAdapter(ArrayList<Quadruple<Boolean, String, String, String>> rows,
                          ValueCallback<Pair2<Integer, Integer>> levelClickListener,
                          ValueCallback<Boolean> actionListener) {
        this.rows = rows;
        this.levelClickListener = levelClickListener;
        this.actionListener = actionListener;
        this.editable = true;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position becomes the type 1 action row. With a single entry, that entry
        // is the action row and no levels show.
        return position != rows.size() - 1? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType != 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bracket_level,
                    parent, false);
            return new BracketLevelHolder(view);
        }

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bracket_action,
                parent, false);
        return new BracketActionHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        Quadruple<Boolean, String, String, String> row = rows.get(pos);

        if (holder instanceof BracketLevelHolder) {
            BracketLevelHolder levelHolder = (BracketLevelHolder) holder;
            levelHolder.fromView.setText(row.second);
            levelHolder.toView.setText(row.third);
            levelHolder.amountView.setText(row.fourth);
        }

        if (holder instanceof BracketActionHolder) {
            // The counts include the action row. Add shows while there are at most five rows (up
            // to four levels), and remove while there are at least two (one level plus the action
            // row). For example, six rows show only remove, and one row shows only add.
            boolean canAdd = editable && rows.size() <= 5;
            boolean canRemove = editable && rows.size() >= 2;

            BracketActionHolder actionHolder = (BracketActionHolder) holder;
            actionHolder.addButton.setVisibility(canAdd ? View.VISIBLE : View.GONE);
            actionHolder.removeButton.setVisibility(canRemove? View.VISIBLE : View.GONE);
        }
    }

    class BracketLevelHolder extends RecyclerView.ViewHolder {
        TextView fromView, toView, amountView;

        private BracketLevelHolder(View itemView) {
            super(itemView);

            fromView = itemView.findViewById(R.id.fromTextView);
            toView = itemView.findViewById(R.id.toTextView);
            amountView = itemView.findViewById(R.id.amountTextView);

            // Column 0 means the to cell and 1 the amount cell. The from cell has no listener and
            // cannot be edited by tapping.
            toView.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                if (editable)
                    levelClickListener.onValue(new Pair2<>(pos, 0));
            });

            amountView.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                if (editable)
                    levelClickListener.onValue(new Pair2<>(pos, 1));
            });
        }
    }

    class BracketActionHolder extends RecyclerView.ViewHolder {
        Button addButton;
        ImageButton removeButton;

        private BracketActionHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.addButton);
            removeButton = itemView.findViewById(R.id.removeRowImageButton);

            // listeners stay attached but clicks are ignored while not editable
            addButton.setOnClickListener(view -> {
                if (editable)
                    actionListener.onValue(true);
            });
            removeButton.setOnClickListener(view -> {
                if (editable)
                    actionListener.onValue(false);
            });
        }
    }

    /**
     * Skips the rebind when the flag is unchanged. Otherwise it rebinds every row, so the action
     * row re-evaluates which buttons to show.
     */
    public void setEditable(boolean editable) {
        if (this.editable == editable)
            return;

        this.editable = editable;
        notifyDataSetChanged();
    }
}
