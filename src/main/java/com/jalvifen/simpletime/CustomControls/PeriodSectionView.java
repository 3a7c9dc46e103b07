/*
 * Shows one period as a header (date range, total time, total amount in the period's currency,
 * lock icon) above a list with a row for each day that has recorded data, newest day first.
 * setData stores the section index and the days to highlight, drops any earlier observer and
 * subscribes a new TimeSummaryLiveData for that index. Each value it emits rebuilds the rows list,
 * which the nested SectionAdapter holds by reference, and refreshes the header. Row taps, long
 * presses and lock clicks go to callbacks from setCallbacks, which can be set before or after data
 * arrives.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.CalendarEvent;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quintuple;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.TimeSummaryLiveData;

import java.util.ArrayList;
import java.util.HashMap;

public class PeriodSectionView extends androidx.constraintlayout.widget.ConstraintLayout {
    /**
     * Both are set by each emitted value; outside the observer, cursorDay holds the period's last
     * day, and that is the day passed to the lock callback.
     */
    private DateValue startDay, cursorDay;
    private ConstraintLayout headerContainer;
    private TextView centerHeaderView, headerView, sabHeaderView;
    private ImageButton lockButton;
    private PeriodSectionView.SectionAdapter adapter;
    private TimeSummaryLiveData trackSource;

    /**
     * Section index passed to TimeSummaryLiveData and copied into the adapter; stays -1 until
     * setData is called.
     */
    private int currentIndex = -1;
    /**
     * Worked out once in initViews from stored preferences, then applied to the lock button on
     * every data update.
     */
    private boolean lockHidden;
    /**
     * The same list instance is given to the adapter, so it must be changed in place (clear/add)
     * and followed by notifyDataSetChanged, never replaced.
     */
    private ArrayList<Indexed> rows;
    private ValueCallback<Pair2<Integer, DateValue>> onTrackLongClick;
    private ValueCallback<DateValue> onTrackClick;
    private Observer<Quintuple<DateValue, DateValue, String, HashMap<String, Triple<Integer, Float, Boolean>>, Boolean>> dataObserver;
    /**
     * Kept as "dd-MM-yyyy" strings so they can be compared directly with the keys of the data map.
     */
    private ArrayList<String> highlightedDays;
    private ValueCallback<DateValue> onLockClick;

    public PeriodSectionView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PeriodSectionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PeriodSectionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Builds the header label from the inclusive day count. For example, 28/02 to 06/03 is 7 days
     * and gives "28/02-06/03", while 01/03 to 07/03 shares a month and gives "01-07/03".
     */
    private String formatRange(DateValue start, DateValue cursor) {
        String s1;
        DateValue end = cursor.copy();
        // Adds one so both ends are counted: a start and end on the same day gives 1.
        long days = cursor.daysBetween(start) + 1;
        if (days == 7)
            s1 = String.format("%s-%s", start.format(start.getMonth() != end.getMonth() ? "dd/MM" : "dd"), end.format("dd/MM"));
        else if (days == 14)
            s1 = String.format("%s-%s", start.format(start.getMonth() != end.getMonth() ? "dd/MM" : "dd"), end.format("dd/MM"));
        else if (start.getYear() == 1)
            s1 = start.format("MMM yyyy");
        else
            s1 = String.format("%s-%s", start.format("dd/MM"), end.format("dd/MM"));

        return s1;
    }

    private void initViews(Context context) {
        // The layout is inflated straight into this ConstraintLayout, so the found views are its
        // children.
        View root = inflate(context, R.layout.period_section_view, this);
        headerContainer = root.findViewById(R.id.headerContainer);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        lockButton = root.findViewById(R.id.lockDateButton);
        headerView = root.findViewById(R.id.headerView);
        centerHeaderView = root.findViewById(R.id.centerHeaderView);
        sabHeaderView = root.findViewById(R.id.sabHeaderView);
        // Hidden until the first data value arrives and makes it visible, so an empty header is
        // never shown.
        headerContainer.setVisibility(INVISIBLE);
        Stamp stamp = Stamp.parse(ScheduleHelper.getPreferences(context).getString("jobID", ""));
        // The lock button stays hidden when no stamp parses from the stored "jobID" or when the
        // stamp is local.
        lockHidden = stamp == null || stamp.isLocal();

        rows = new ArrayList<>();
        highlightedDays = new ArrayList<>();
        // The lambdas read the callback fields on every call, not when the adapter is built, so
        // callbacks set later through setCallbacks still take effect, and an unset callback is
        // skipped.
        adapter = new PeriodSectionView.SectionAdapter(context, currentIndex, rows,
                pair -> {
                    if (onTrackLongClick != null)
                        onTrackLongClick.onValue(pair);
                },
                date -> {
                    if (onTrackClick != null)
                        onTrackClick.onValue(date);
                });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Passes the period's last day, which is null until the first data value has been
        // received.
        lockButton.setOnClickListener(e -> {
            if (onLockClick != null)
                onLockClick.onValue(cursorDay);
        });
    }

    /**
     * observeForever ties the observer to no lifecycle owner, so it stays registered until
     * unsubscribe removes it, whether from setData or from onDetachedFromWindow.
     */
    private void subscribe() {
        trackSource = new TimeSummaryLiveData(getContext(), currentIndex);
        dataObserver = triple -> {
            // cursorDay starts at the period end, is stepped back in place by the loop below and is
            // then set back to the period end.
            startDay = triple.first;
            cursorDay = triple.second;
            // Kept aside because the loop moves cursorDay back in place.
            DateValue periodEnd = cursorDay.copy();
            String currency = triple.third;
            HashMap<String, Triple<Integer, Float, Boolean>> data = triple.fourth;
            String header = formatRange(startDay, cursorDay);
            rows.clear();

            // The first row is a label whose index is its view type: 4 when the period has no
            // data, which the adapter shows with the empty-day layout, and 2 otherwise, which
            // shows the column headers.
            rows.add(new LabelItem("", data.isEmpty() ? 4 : 2));
            float sab = 0;
            long duration = 0;
            // Walk backwards day by day from the period end to its start
            while (!cursorDay.isBefore(startDay)) {
                String stamp = cursorDay.format("dd-MM-yyyy");
                // Days missing from the map get no row, so only days with recorded data appear.
                Triple<Integer, Float, Boolean> track = data.get(stamp);
                if (track != null) {
                    // Totals add up every listed day: track.first in seconds for the time and
                    // track.second for the amount.
                    sab += track.second;
                    duration += track.first;
                    String description = PayCalculator.formatCurrency(getContext(), currency, track.second, false);
                    String title = String.format("%s %s", DateValue.formatSeconds(track.first), getContext().getString(R.string.hour_sign));
                    // A copy is stored because cursorDay keeps changing as the loop goes on.
                    CalendarEvent event = new CalendarEvent(cursorDay.copy(), description, title, track.third, highlightedDays.contains(stamp));
                    rows.add(event);
                }
                cursorDay.addDays(-1);
            }
            cursorDay = periodEnd;
            adapter.notifyDataSetChanged();
            headerContainer.setVisibility(VISIBLE);
            headerView.setText(header);
            String sab1 = String.format("%s %s", DateValue.formatDuration(duration), getContext().getString(R.string.hour_sign));
            centerHeaderView.setText(sab1);
            String sab2 = PayCalculator.formatCurrency(getContext(), currency, sab, false);
            sabHeaderView.setText(sab2);
            // The fifth element of the emitted value chooses the locked or unlocked icon.
            int res = triple.fifth ? R.drawable.ic_lock_24dp : R.drawable.ic_unlock_24dp;
            lockButton.setImageResource(res);
            lockButton.setVisibility(lockHidden ? GONE : VISIBLE);
        };
        trackSource.observeForever(dataObserver);
    }

    private void unsubscribe() {
        // Only the observer is removed; trackSource is replaced on the next subscribe.
        if (trackSource != null && dataObserver != null) {
            trackSource.removeObserver(dataObserver);
        }
    }

    /**
     * Call this before expecting any content. Each call replaces the highlights, updates the
     * adapter's index so long-click pairs carry the new section, and resubscribes so only one
     * observer is active.
     */
    public void setData(int sectionIndex, ArrayList<DateValue> highlightDays) {
        highlightedDays.clear();
        if (highlightDays != null)
            for (DateValue highlighted : highlightDays)
                highlightedDays.add(highlighted.format("dd-MM-yyyy"));
        currentIndex = sectionIndex;
        adapter.sectionIndex = sectionIndex;
        unsubscribe();
        subscribe();
    }

    public void setCallbacks(ValueCallback<Pair2<Integer, DateValue>> onTrackLongClick,
                             ValueCallback<DateValue> onTrackClick,
                             ValueCallback<DateValue> onLockClick) {
        this.onTrackLongClick = onTrackLongClick;
        this.onTrackClick = onTrackClick;
        this.onLockClick = onLockClick;
    }

    /**
     * Unregistering here matters because observeForever would otherwise keep delivering to this
     * view after it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unsubscribe();
    }

    /**
     * Reads the view's rows list directly. Each row's getIndex value is its view type, which
     * chooses the layout and holder.
     */
    static class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int sectionIndex;
        private Context context;
        private ArrayList<Indexed> rows;
        private ValueCallback<Pair2<Integer, DateValue>> onTrackLongClick;
        private ValueCallback<DateValue> onTrackClick;

        SectionAdapter(Context context, int sectionIndex, ArrayList<Indexed> rows,
                       ValueCallback<Pair2<Integer, DateValue>> onTrackLongClick,
                       ValueCallback<DateValue> onTrackClick) {
            this.context = context;
            this.sectionIndex = sectionIndex;
            this.rows = rows;
            this.onTrackLongClick = onTrackLongClick;
            this.onTrackClick = onTrackClick;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getIndex();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // View types: 2 is column headers, 3 is a day row, 0 is a year label; any other value,
            // such as the 4 used for an empty period, falls through to the empty-day layout.
            switch (viewType) {
                case 2: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tracks_list_headers, viewGroup, false);
                    return new PeriodSectionView.SectionAdapter.HeaderViewHolder(view);
                }
                case 3: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_track_preview, viewGroup, false);
                    return new PeriodSectionView.SectionAdapter.TrackViewHolder(view);
                }
                case 0: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_year_header, viewGroup, false);
                    return new PeriodSectionView.SectionAdapter.YearViewHolder(view);
                }
            }
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_empty_track, viewGroup, false);
            return new PeriodSectionView.SectionAdapter.AbsentDayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            Indexed row = rows.get(position);

            // Rows with a TrackViewHolder are cast to CalendarEvent, and rows with a
            // YearViewHolder to LabelItem; header and empty-day rows have nothing to bind.
            if (viewHolder instanceof PeriodSectionView.SectionAdapter.TrackViewHolder) {
                CalendarEvent event = (CalendarEvent) row;
                TrackViewHolder holder = (TrackViewHolder) viewHolder;
                // The edit mark shows on every day except highlighted ones.
                holder.editSignView.setVisibility(event.isHighlighted() ? GONE : VISIBLE);
                holder.col1View.setText(event.getDate().format("dd/MM"));
                holder.col2View.setText(event.getDescription());
                holder.col3View.setText(event.getTitle());
                holder.rowView.setSelected(row.isSelected());
                // Set on each bind because holders are reused and could otherwise keep the
                // background of an earlier row.
                int bg = row.isSelected() ? R.color.selected_row : R.drawable.track_row_style;
                holder.rowView.setBackground(ContextCompat.getDrawable(context, bg));
            }
            if (viewHolder instanceof PeriodSectionView.SectionAdapter.YearViewHolder) {
                YearViewHolder holder = (YearViewHolder) viewHolder;
                holder.yearText.setText(((LabelItem) row).getLabel());
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        static class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(View view) {
                super(view);
            }
        }

        static class YearViewHolder extends RecyclerView.ViewHolder {
            TextView yearText;

            YearViewHolder(View view) {
                super(view);
                yearText = view.findViewById(R.id.yearTextView);
            }
        }

        static class AbsentDayViewHolder extends RecyclerView.ViewHolder {
            AbsentDayViewHolder(View view) {
                super(view);
                TextView absentTextView = view.findViewById(R.id.absentDayTextView);
            }
        }

        /**
         * A non-static inner class, so it can read the adapter's rows, sectionIndex and callbacks.
         */
        public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
            TextView col1View, col2View, col3View;
            View editSignView, rowView;

            TrackViewHolder(View row) {
                super(row);
                rowView = row;
                editSignView = row.findViewById(R.id.editSignView);
                col1View = row.findViewById(R.id.col1View);
                col2View = row.findViewById(R.id.col2View);
                col3View = row.findViewById(R.id.col3View);
                row.setOnLongClickListener(this);
                row.setOnClickListener(this);
            }

            /**
             * Sends the section index together with a copy of the row's date, so the receiver
             * cannot change the stored event.
             */
            private void notifyLongClick() {
                int dex = getAdapterPosition();
                Indexed item = rows.get(dex);
                if (item instanceof CalendarEvent) {
                    CalendarEvent event = (CalendarEvent) item;
                    onTrackLongClick.onValue(new Pair2<>(sectionIndex, event.getDate().copy()));
                }
            }

            @Override
            public void onClick(View v) {
                // While any row is selected, a tap acts like a long click
                boolean select = false;
                for (Indexed item : rows) {
                    if (item.isSelected()) {
                        select = true;
                        break;
                    }
                }
                if (select) {
                    notifyLongClick();
                    return;
                }

                // With nothing selected, a tap reports just the day of the row.
                int dex = getAdapterPosition();
                Indexed item = rows.get(dex);
                if (item instanceof CalendarEvent) {
                    CalendarEvent event = (CalendarEvent) item;
                    onTrackClick.onValue(event.getDate().copy());
                }
            }

            @Override
            public boolean onLongClick(View v) {
                notifyLongClick();
                // Returning true consumes the long press, so a click is not also fired for it.
                return true;
            }
        }
    }
}
