/*
 * Mixes three kinds of Indexed rows in one list, using each item's getIndex value as its view
 * type. Type 1 is a column header, 3 is a calendar event preview, and any other value is a job log
 * entry with avatar, role, duration and income. onBindViewHolder casts each item to LabelItem,
 * CalendarEvent or LogEntry according to its holder, so an item's index must match its class or
 * the cast throws. Tapping an event preview hands that event's date to selectionListener.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.RoundImageView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.CalendarEvent;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.model.LogEntry;
import com.jalvifen.simpletime.utils.PayCalculator;

import java.util.ArrayList;
import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Indexed> items;
    private Context context;
    private ValueCallback<DateValue> selectionListener;

    public DashboardAdapter(Context context, ArrayList<Indexed> items, ValueCallback<DateValue> selectionListener) {
        this.context = context;
        this.items = items;
        this.selectionListener = selectionListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The index is returned unchanged, so RecyclerView only recycles holders between items
        // that share an index.
        return items.get(position).getIndex();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        if (type == 1)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracks_list_headers,
                    parent, false);
        else if (type == 3)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_track_preview,
                    parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_dashboard,
                    parent, false);

        // Any type other than 1 or 3, such as 0 or 2, gets the employee layout and holder,
        // matching the layout chosen above.
        return type == 1? new TracksHeaderHolder(view) : ((type == 3)?
                new TrackPreviewHolder(view) : new EmployeeHolder(view));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        Indexed row = items.get(pos);

        if (holder instanceof TracksHeaderHolder) {
            LabelItem labelItem = (LabelItem) row;
            // Only the exact label "shifts" titles the first column with the date string. Any
            // other label uses the name string.
            boolean isShifts = labelItem.getLabel().equals("shifts");
            ((TracksHeaderHolder) holder).titleView.setText(isShifts ? R.string.date : R.string.name);
        } else if (holder instanceof TrackPreviewHolder) {
            TrackPreviewHolder previewHolder = (TrackPreviewHolder) holder;
            CalendarEvent event = (CalendarEvent) row;

            // Highlighted events hide the edit sign; all other events show it.
            previewHolder.signButton.setVisibility(event.isHighlighted()? View.GONE : View.VISIBLE);
            previewHolder.dateView.setText(event.getDate().format("dd/MM"));
            previewHolder.nameView.setText(event.getDescription());
            previewHolder.amountView.setText(event.getTitle());
        } else if (holder instanceof EmployeeHolder) {
            EmployeeHolder employeeHolder = (EmployeeHolder) holder;
            LogEntry item = (LogEntry) row;
            Job category = item.getCategory();

            // The avatar's initial and circle colour both come from the log entry's Job, so
            // entries of the same job look alike.
            employeeHolder.avatarView.setText(category.getSettings().getInitial());
            employeeHolder.avatarView.setCircleColor(category.getColor());

            employeeHolder.nameView.setText(category.getSettings().toString());

            // Role 0 shows the generic string. Any other role shows the job's comment text in its
            // place.
            String jobTitle = category.getRole() == 0 ? context.getString(R.string.general) :
                    category.getComment();

            employeeHolder.roleView.setText(jobTitle);

            String duration = String.format("%s %s", DateValue.formatDuration(item.getTimestamp()),
                    context.getString(R.string.hour_sign));
            employeeHolder.durationView.setText(duration);

            // Uses each job's own currency, so rows from different jobs can show different
            // currencies side by side.
            String inc = PayCalculator.formatCurrencyCompact(context, category.getCurrency(),
                    item.getAmount(), false, true);
            employeeHolder.incomeView.setText(inc);
        }
    }

    static class EmployeeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        RoundImageView avatarView;
        TextView nameView, roleView, durationView, incomeView;

        private EmployeeHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.employeeImageView);
            nameView = itemView.findViewById(R.id.employeeName);
            roleView = itemView.findViewById(R.id.employeeRoleView);
            durationView = itemView.findViewById(R.id.durationTextView);
            incomeView = itemView.findViewById(R.id.incomeTextView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
        }
    }

    /**
     * Kept non-static so onClick can read the adapter's items and selectionListener.
     */
    public class TrackPreviewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View signButton;
        TextView dateView;
        TextView nameView;
        TextView amountView;

        TrackPreviewHolder(@NonNull View itemView) {
            super(itemView);
            signButton = itemView.findViewById(R.id.editSignView);
            dateView = itemView.findViewById(R.id.col1View);
            nameView = itemView.findViewById(R.id.col2View);
            amountView = itemView.findViewById(R.id.col3View);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects the item's current place after
            // any moves.
            int pos = getAdapterPosition();
            Indexed item = items.get(pos);
            CalendarEvent event = (CalendarEvent) item;
            selectionListener.onValue(event.getDate());
        }
    }


    public class TracksHeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        TracksHeaderHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.col1View);

            TextView nameView = itemView.findViewById(R.id.col2View);
            TextView amountView = itemView.findViewById(R.id.col3View);
        }
    }

}
