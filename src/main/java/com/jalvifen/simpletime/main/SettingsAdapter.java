/*
 * Shows a list of Option objects in a RecyclerView, one row per option with its name and a check
 * box. The adapter keeps the list it is given and reads it on every count and bind, so later
 * changes to that list appear only once the RecyclerView rebinds.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.model.Option;

import java.util.ArrayList;

class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {
    /**
     * The constructor's list, used as is; getItemCount reads its size, so it must not be null once
     * the adapter is attached.
     */
    private ArrayList<Option> items = null;

    public class SettingViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView = null;
        public CheckBox checkBox = null;

        public SettingViewHolder(View itemView) {
            super(itemView);

            // Both views are looked up once per inflated row, so binding does not search the view
            // tree again.
            nameView = itemView.findViewById(R.id.nameTextView);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    // Pass in the option list into the constructor
    public SettingsAdapter(ArrayList<Option> data) {
        this.items = data;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {
        Option item = items.get(position);
        holder.nameView.setText(item.getName());
        // Binding only copies state into the row; toggling the check box does not write back to
        // the Option.
        holder.checkBox.setChecked(item.isChecked());
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.row_setting_item, parent, false);
        SettingViewHolder viewHolder = new SettingViewHolder(view);
        return viewHolder;
    }
}
