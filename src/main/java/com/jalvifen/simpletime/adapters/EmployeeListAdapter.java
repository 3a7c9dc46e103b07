/*
 * Shows a list that mixes title rows and employee rows. Each EmployeeRow holds either a title or a
 * nested pair of (user, job) and (shift, stored seconds). getItemViewType picks the header or
 * employee layout for each row. onBindViewHolder fills the avatar, name and role, and runs the
 * timer from the open shift's start, measured against the date parsed from key. Tapping an
 * employee row sends the user id and the job color to the click listener, looking the row up in
 * the same items list by adapter position.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.RoundImageView;
import com.jalvifen.simpletime.CustomControls.TimerView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;

public class EmployeeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder checks only for HEADER_VIEW,
     * so any other value gets the employee layout.
     */
    private static final int NORMAL_VIEW = 0;
    private static final int HEADER_VIEW = 2;
    /**
     * The list passed to the constructor is kept as given, and an adapter position indexes it both
     * when binding and when a row is clicked.
     */
    private ArrayList<EmployeeRow> items;
    private ValueCallback<Pair<Integer, Integer>> clickListener;
    /**
     * Parsed by DateValue.parse as the current moment and also passed to the DateValue that reads
     * the shift start; the timer's elapsed time is measured against it.
     */
    private String key;
    private Context context;

    public EmployeeListAdapter(Context context, String key, ArrayList<EmployeeRow> items,
                               ValueCallback<Pair<Integer, Integer>> clickListener) {
        this.context = context;
        this.key = key;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // Header rows are created with no data, so they must map to HEADER_VIEW, or the employee
        // branch of onBindViewHolder would read null data.
        return items.get(pos).isHeader() ? HEADER_VIEW : NORMAL_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != HEADER_VIEW) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_employee, parent, false);
            return new EmployeeViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_track_header, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header rows only get their title; the employee branch below is skipped because the
        // holder types differ.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleView.setText(items.get(position).title);
        }

        if (holder instanceof EmployeeViewHolder) {
            EmployeeViewHolder viewHolder = (EmployeeViewHolder) holder;

            Pair<Pair<User, Job>, Pair<Shift, Integer>> data = items.get(position).getData();
            Pair<User, Job> jobPair = data.first;
            User user = jobPair.first;

            // Rows missing the user or the job have their texts cleared and the timer stopped and
            // hidden, so a recycled holder shows nothing of the row it showed before.
            if (user == null || jobPair.second == null) {
                viewHolder.avatarView.setText("");
                viewHolder.nameView.setText("");
                viewHolder.roleView.setText("");
                viewHolder.timerView.stop();
                viewHolder.timerView.setVisibility(View.GONE);
                return;
            }

            // Only an OPEN job shows the timer (applied at the end of the bind); the rest of the
            // row is filled either way.
            boolean isActiveJob = jobPair.second.getStatus() == Company.CompanyStatus.OPEN;

            viewHolder.avatarView.setText(user.getInitial());
            viewHolder.avatarView.setCircleColor(data.first.second.getColor());
            viewHolder.nameView.setText(user.getFullName());

            String roleName = data.first.second.getComment();
            // Role 0 shows the localized "general" text instead of the job comment.
            if (data.first.second.getRole() == 0) {
                roleName = context.getString(R.string.general);
            }

            viewHolder.roleView.setText(roleName);

            Shift currentShift = data.second.first;
            // The stored Integer is unboxed here, so it must not be null for a data row.
            long pastTime = data.second.second;

            // With no current shift the timer shows only the stored seconds and is kept stopped.
            if (currentShift == null) {
                viewHolder.timerView.setSecondPast(pastTime);
                viewHolder.timerView.stop();

            } else {

                // Both dates are switched to the default zone before they are compared, so they are
                // compared in the same zone.
                DateValue currentDate = DateValue.parse(key);
                currentDate.useDefaultZone();

                DateValue shiftDate = new DateValue(key,
                        currentShift.getStart().format("yyyy-MM-dd HH:mm:ss"),
                        "yyyy-MM-dd HH:mm:ss");
                shiftDate.useDefaultZone();

                // The seconds since the shift started are added to the stored value. One minute
                // after the start with a stored 3600, the timer starts at 3660.
                String dayDiff = String.valueOf((currentDate.getMillis() - shiftDate.getMillis()) / 1000);
                pastTime = Long.parseLong(dayDiff) + pastTime;

                viewHolder.timerView.setSecondPast(pastTime);
                viewHolder.timerView.start();
            }

            // Visibility is set after the timer branch, so a stopped timer with its stored seconds
            // still shows when the job is open.
            viewHolder.timerView.setVisibility(isActiveJob ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A list entry that is either a data row (header false, title unset) or a header row (data
     * null).
     */
    public static class EmployeeRow {
        private Pair<Pair<User, Job>, Pair<Shift, Integer>> data;
        private boolean header;
        private String title;

        public EmployeeRow(Pair<Pair<User, Job>, Pair<Shift, Integer>> data) {
            this.data = data;
            this.header = false;
        }

        public EmployeeRow(boolean isHeader, String headerTitle) {
            this.header = isHeader;
            this.title = headerTitle;
        }

        public Pair<Pair<User, Job>, Pair<Shift, Integer>> getData() {
            return data;
        }

        public boolean isHeader() {
            return header;
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.headerView);
        }
    }

    /**
     * Holds the employee row views and forwards taps, using the adapter position to find the row's
     * data.
     */
    class EmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RoundImageView avatarView;
        TextView nameView;
        TextView roleView;
        TimerView timerView;

        private EmployeeViewHolder(View view) {
            super(view);

            avatarView = view.findViewById(R.id.employeeImageView);
            timerView = view.findViewById(R.id.currentShiftTimer);
            nameView = view.findViewById(R.id.employeeName);
            roleView = view.findViewById(R.id.employeeRoleView);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // getAdapterPosition can return -1 while the list is changing; the resulting
                // exception, like one from a row with a missing user or job, is caught and printed
                // and the tap is dropped.
                int pos = getAdapterPosition();
                Pair<Pair<User, Job>, Pair<Shift, Integer>> data = items.get(pos).getData();
                Pair<User, Job> jobPair = data.first;

                // The listener receives the user id first and the job color second, for example
                // (42, color) for user 42.
                clickListener.onValue(new Pair<>(jobPair.first.getId(), jobPair.second.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
