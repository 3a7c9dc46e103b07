/*
 * Renders a settings list of CheckRow items in one of three row layouts and reports the id of a
 * row the user activates through onItemClick. getItemViewType maps each row to a RowType ordinal,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills whichever holder it
 * receives. Property rows show a label, a check icon and an arrow whose direction follows
 * showLeftArrow; header rows show tag and label and respond only when checked; toggle rows show a
 * Switch whose user flips are routed through the row's click. Every holder looks up the row by
 * adapter position and sends its id, not the position.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.model.CheckRow;
import com.jalvifen.simpletime.interfaces.ValueCallback;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CheckRow> items;
    private Context context;
    private ValueCallback<Integer> onItemClick;
    /**
     * Set once for the whole list; picks which arrow drawable every property row shows.
     */
    private boolean showLeftArrow;

    /**
     * View types are these ordinals, PROPERTY 0, HEADER_PROPERTY 1, TOGGLE_PROPERTY 2; both
     * getItemViewType and onCreateViewHolder use ordinal(), so they stay in step if the constants
     * are reordered.
     */
    private enum RowType {
        PROPERTY, HEADER_PROPERTY, TOGGLE_PROPERTY
    }

    public SettingsAdapter(Context context, ArrayList<CheckRow> items, boolean showLeftArrow,
                           ValueCallback<Integer> onItemClick) {
        this.context = context;
        this.items = items;
        this.showLeftArrow = showLeftArrow;
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        CheckRow row = items.get(position);
        // isFlagged is tested before hasTag, so a flagged row with a tag becomes a toggle row;
        // only an unflagged row with a tag becomes a header.
        if (row.isFlagged()) {
            return RowType.TOGGLE_PROPERTY.ordinal();
        } else {
            return (row.hasTag() ? RowType.HEADER_PROPERTY : RowType.PROPERTY).ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == RowType.PROPERTY.ordinal()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_job_settings_item, viewGroup, false);
            PropertyHolder viewHolder = new PropertyHolder(v);
            return viewHolder;
        } else if (viewType == RowType.TOGGLE_PROPERTY.ordinal()) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_settings_property_toggle, viewGroup, false);
            ToggleHolder viewHolder = new ToggleHolder(v);
            return viewHolder;
        } else {
            // Any other view type, which here can only be HEADER_PROPERTY, gets the header layout.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_settings_property_header, viewGroup, false);
            HeaderHolder viewHolder = new HeaderHolder(v);
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        CheckRow row = items.get(position);

        if (viewHolder instanceof PropertyHolder) {
            PropertyHolder propertyHolder = (PropertyHolder) viewHolder;
            propertyHolder.nameView.setText(row.getLabel());
            propertyHolder.arrowIcon.setImageResource(showLeftArrow ? R.drawable.ic_left_arrow : R.drawable.ic_right_arrow);
            // Resource 0 clears the image, so the icon area stays blank unless the state is
            // CHECKED; HIDDEN removes it from the layout entirely.
            int resId = row.getState() == CheckRow.CheckState.CHECKED ? R.drawable.ic_check_black_24dp : 0;
            propertyHolder.statusIcon.setImageResource(resId);
            propertyHolder.statusIcon.setVisibility(row.getState() == CheckRow.CheckState.HIDDEN ? View.GONE : View.VISIBLE);
        } else if (viewHolder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) viewHolder;
            headerHolder.headerView.setText(row.getTag());
            headerHolder.contentView.setText(row.getLabel());
            // For headers isChecked acts as the enabled flag: it sets clickability, focus and the
            // ripple background, and HeaderHolder.onClick checks it again.
            headerHolder.rowView.setClickable(row.isChecked());
            headerHolder.rowView.setFocusable(row.isChecked());
            int bkResId = 0;
            if (row.isChecked()) {
                // Resolves the theme's selectableItemBackground so an active header gets the
                // standard touch feedback; when inactive, bkResId stays 0 and
                // setBackgroundResource(0) removes any background.
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                bkResId = typedValue.resourceId;
            }
            headerHolder.rowView.setBackgroundResource(bkResId);
        } else if (viewHolder instanceof ToggleHolder) {
            ToggleHolder toggleHolder = (ToggleHolder) viewHolder;
            toggleHolder.titleView.setText(row.getTag());
            toggleHolder.toggleSwitch.setText(row.getLabel());
            // The switch mirrors the CHECKED state on each bind; this setChecked does not reach
            // onItemClick because the switch listener ignores changes the user did not press.
            toggleHolder.toggleSwitch.setChecked(row.getState() == CheckRow.CheckState.CHECKED ? true : false);
            // The toggle row is always clickable, while its focus follows isChecked.
            toggleHolder.rowView.setClickable(true);
            toggleHolder.rowView.setFocusable(row.isChecked());

        }
    }

    public class PropertyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView statusIcon;
        TextView nameView;
        ImageView arrowIcon;

        PropertyHolder(View view) {
            super(view);
            statusIcon = view.findViewById(R.id.statusView);
            nameView = view.findViewById(R.id.nameTextView);
            arrowIcon = view.findViewById(R.id.arrowImageView);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row is resolved through the adapter position at click time, so the id sent
            // belongs to the row currently shown.
            int pos = getAdapterPosition();
            CheckRow row = items.get(pos);
            onItemClick.onValue(row.getId());
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView headerView, contentView;
        View rowView;

        HeaderHolder(View view) {
            super(view);
            rowView = view;
            headerView = view.findViewById(R.id.headerView);
            contentView = view.findViewById(R.id.contentView);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            CheckRow row = items.get(pos);
            // Taps on an unchecked header are ignored even though the click listener is always
            // set.
            if (row.isChecked()) onItemClick.onValue(row.getId());
        }
    }

    public class ToggleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        Switch toggleSwitch;
        View rowView;

        ToggleHolder(View view) {
            super(view);
            rowView = view;
            titleView = view.findViewById(R.id.headerView);
            toggleSwitch = view.findViewById(R.id.rowSwitch);
            view.setOnClickListener(this);
            // A user flip of the switch is forwarded as a click on the whole row, so switch and
            // row both end in onClick and report the same id; isPressed filters out setChecked
            // calls made while binding.
            toggleSwitch.setOnCheckedChangeListener((button, isChecked) -> {
                if (!button.isPressed()) return;
                rowView.performClick();
            });
        }

        @Override
        public void onClick(View view) {
            // Tapping the row outside the switch reports the id without flipping the switch; its
            // state changes only from a user flip or a rebind.
            int pos = getAdapterPosition();
            CheckRow row = items.get(pos);
            onItemClick.onValue(row.getId());
        }
    }
}
