/*
 * Lets the user choose how salary periods are counted (monthly, weekly or every two weeks) and the
 * day they start, then saves that choice. The working values live in the activity-scoped
 * SettingsViewModel as period and interval: interval is a day of month for MONTH, a Calendar
 * day-of-week constant for WEEK and a start date in millis for TWO_WEEK. Button clicks and the
 * date picker change those values, and refreshUi and updatePeriodType redraw the buttons and info
 * texts from them. savePeriod writes the values either into an archived company's settings or,
 * through an asynchronous fetch, into the employee's job record, which is then broadcast.
 */
package com.jalvifen.simpletime.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnClickListener for the seven day buttons only; the three period buttons and the next
 * button use lambdas.
 */
public class EditPeriodSalaryFragment extends Fragment implements View.OnClickListener {
    private Button monthlyButton;
    private Button weeklyButton;
    private Button twoWeeksButton;
    /**
     * Sunday-to-Saturday buttons in that order, so index + 1 equals the Calendar constant for that
     * day; index 0 also serves as the date button for monthly and two-week periods.
     */
    private ArrayList<Button> dayButtons;
    private TextView periodTypeInfoTextView;
    private TextView datePeriodInfoTextView;

    private DatePickerDialog datePickerDialog;
    private EmployeeViewModel employeeViewModel;
    /**
     * Shared with other fragments of the same activity; its period, interval and timeZone hold the
     * state being edited.
     */
    private SettingsViewModel periodViewModel = null;

    /**
     * Set from the "employeeID" argument and -1 when that is missing; savePeriod treats any value
     * below 1 as no employee.
     */
    private long employeeId;
    private boolean selectionEnabled = true;

    /**
     * Highlights the period button for pos (0 month, 1 week, 2 two weeks) and rewrites the day
     * buttons and info texts. Choosing a different period first resets interval to 1, so a value
     * meant for another kind is not reused; for example a WEEK interval of 4 (Wednesday) becomes 1
     * when MONTH is chosen, which then shows as the 1st.
     */
    private void updatePeriodType(int pos, boolean animate) {
        monthlyButton.setSelected(pos==0);
        weeklyButton.setSelected(pos==1);
        twoWeeksButton.setSelected(pos==2);

        int primaryColor = getResources().getColor(R.color.colorPrimary, null);
        int lightColor = getResources().getColor(R.color.light_text, null);
        monthlyButton.setTextColor((pos == 0) ? lightColor : primaryColor);
        weeklyButton.setTextColor((pos == 1) ? lightColor : primaryColor);
        twoWeeksButton.setTextColor((pos == 2) ? lightColor : primaryColor);

        // period changes - set interval to 1
        if ((periodViewModel.period== Settings2.PeriodType.WEEK && pos!=1) ||
            (periodViewModel.period== Settings2.PeriodType.MONTH && pos!=0) ||
            (periodViewModel.period== Settings2.PeriodType.TWO_WEEK && pos!=2))
            periodViewModel.interval = 1;

        // Weekly day index to highlight again; it only matters when staying on WEEK, because a
        // change away has just set interval to 1, which gives index 0.
        int len=0;
        if (periodViewModel.period== Settings2.PeriodType.WEEK)
            len = (int) periodViewModel.interval-1;

        // pos indexes the enum's declaration order, which matches the 0/1/2 pairs tested above.
        periodViewModel.period = Settings2.PeriodType.values()[pos];

        // A two-week period whose interval is still 1 after a reset gets day 1 of the month from a
        // DateValue built for the view model's time zone, stored as millis.
        if (periodViewModel.period== Settings2.PeriodType.TWO_WEEK && periodViewModel.interval==1) {
            DateValue dV =DateValue.parse(periodViewModel.timeZone.getID());
            dV.setDay(1);
            periodViewModel.interval=dV.getMillis();
        }

        // For WEEK this also writes interval back as len + 1.
        selectDay(len);
        setDayButtonsVisible(pos==1);

        switch (periodViewModel.period) {
            case MONTH:
                // Example: an interval of 15 shows as 15 followed by the ordinal suffix from
                // CommonUtils.
                String suffix = CommonUtils.ordinalSuffix((int)periodViewModel.interval);
                dayButtons.get(0).setText(String.format("%s%s", periodViewModel.interval, suffix));
                break;
            case WEEK:
                dayButtons.get(0).setText(getString(R.string.sun));
                break;
            case TWO_WEEK:
                // The label shows the start day with its suffix and the abbreviated month on a
                // second line.
                DateValue dV = new DateValue(periodViewModel.interval);
                String number = CommonUtils.ordinalSuffix(dV.getDay());
                dayButtons.get(0).setText(String.format("%s%s\n%s", dV.getDay(), number, dV.format("MMM")));
                break;
            default:
                dayButtons.get(0).setText(String.format("%s", "?"));
                break;
        }

        int textId = R.string.start_salary_period;

        // The monthly text is built first as the default and is replaced below for the other two
        // kinds.
        String curDaySuffix = String.format("%s%s",periodViewModel.interval, CommonUtils.ordinalSuffix((int)periodViewModel.interval));
        String text = String.format(getString(R.string.month_period_info), curDaySuffix);

        if (pos==1) {
            // Interval values 1 to 7 match Calendar.SUNDAY to Calendar.SATURDAY; for example 4
            // gives Wednesday.
            String weekDay = getDayName((int) periodViewModel.interval);
            text = String.format(getString(R.string.week_period_info), weekDay);
        }

        if (pos==2){
            textId=R.string.example_of_payroll_start;
            DateValue dV = new DateValue(periodViewModel.interval);
            String weekDay = getDayName(dV.getDayOfWeek());
            text = String.format(getString(R.string.two_week_period_info), weekDay);
        }

        periodTypeInfoTextView.setText(textId);
        datePeriodInfoTextView.setText(text);
    }

    /**
     * Maps a Calendar day-of-week constant to its string resource; any other value yields "??".
     */
    private String getDayName(int dayOfWeek) {
        int resId;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                resId=R.string.sunday;
                break;

            case Calendar.MONDAY:
                resId=R.string.monday;
                break;

            case Calendar.TUESDAY:
                resId=R.string.tuesday;
                break;

            case Calendar.WEDNESDAY:
                resId=R.string.wednesday;
                break;

            case Calendar.THURSDAY:
                resId=R.string.thursday;
                break;

            case Calendar.FRIDAY:
                resId=R.string.friday;
                break;

            case Calendar.SATURDAY:
                resId=R.string.saturday;
                break;
            default:
                return "??";
        }

        return getString(resId);
    }

    /**
     * Highlights exactly one day button and, for WEEK only, stores pos + 1 as the interval.
     * Indices above 6 fall back to 0 (Sunday).
     */
    private void selectDay(int pos) {
        if (pos>6)
            pos=0;

        int primaryColor = getResources().getColor(R.color.colorPrimary, null);
        int lightColor = getResources().getColor(R.color.light_text, null);

        for (Button b : dayButtons) {
            b.setSelected(false);
            b.setTextColor(primaryColor);
        }

        Button b = dayButtons.get(pos);
        b.setSelected(true);
        b.setTextColor(lightColor);

        if (periodViewModel.period== Settings2.PeriodType.WEEK)
            periodViewModel.interval=pos+1;
    }

    // all day buttons for weekly periods, otherwise only the first one
    private void setDayButtonsVisible(boolean visible) {
        Button firstButton = dayButtons.get(0);
        for (Button b : dayButtons) {
            // INVISIBLE rather than GONE keeps the hidden buttons' space in the layout.
            int vis=visible || b==firstButton ? View.VISIBLE : View.INVISIBLE;
            b.setVisibility(vis);
        }
    }

    /**
     * Stores period and interval by one of two paths, depending on the current company. With no
     * company, the screen closes only when there is also no employee id; otherwise it stays open.
     */
    private void savePeriod(){
        Company company = employeeViewModel.getCurrentEmployee();
        if (company==null){
            if (employeeId<1)
                requireActivity().onBackPressed();
            return;
        }

        // An archived company keeps the values in its own Settings2 record and the screen closes
        // at once, even when settings is null and nothing is saved.
        if (company.isArchived()) {
            Settings2 settings =company.getSettings();

            if (settings!=null) {
                settings.setPeriodLength(periodViewModel.interval);
                settings.setPeriodType(periodViewModel.period);
                employeeViewModel.saveJobRecord(company.toRef(), settings);
            }

            requireActivity().onBackPressed();
        }
        else {
            // A company that is not archived needs an employee id; without one the screen closes
            // without saving.
            if (employeeId<1) {
                requireActivity().onBackPressed();
                return;
            }

            long companyId = company.toRef().getId();

            // Asynchronous: the screen stays until the callback runs, and a null job leaves it
            // open without saving.
            employeeViewModel.fetchPeriod(companyId, employeeId, employeeJob -> {
                if (employeeJob==null)
                    return;

                employeeJob.setStartPeriod(periodViewModel.interval);
                employeeJob.setPeriodType(periodViewModel.period);

                Intent intent = ScheduleHelper.createEmployeeUpdateIntent(employeeJob);
                // sendBroadcastSync delivers to receivers before popBackStack runs, so they handle
                // the update while this screen is still present.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
                requireActivity().getSupportFragmentManager().popBackStack();
            });
        }
    }

    /**
     * Opens a date picker for the start day. MONTH keeps only the chosen day of month; any other
     * period keeps the whole chosen date as millis.
     */
    private void showDatePicker(){
        DateValue cur = DateValue.parse(periodViewModel.timeZone.getID());
        if (periodViewModel.period== Settings2.PeriodType.TWO_WEEK){
            DateValue start = new DateValue(periodViewModel.interval);

            // Steps back one month at a time until the month is long enough for the target day, so
            // the picker's first day exists; for example day 31 in a 30-day month moves to the
            // month before.
            while (cur.getDaysInMonth()<start.getDay())
                cur.addMonths(-1);
        } else
            while (cur.getDaysInMonth()<periodViewModel.interval)
                cur.addMonths(-1);

        DatePickerDialog.OnDateSetListener selectedListener = (view, year, monthOfYear, dayOfMonth) -> {
            // DatePickerDialog reports months from 0, while DateValue is given them from 1.
            monthOfYear+=1;

            if (periodViewModel.period== Settings2.PeriodType.MONTH)
                periodViewModel.interval=dayOfMonth;
            else {
                DateValue d = new DateValue(periodViewModel.timeZone.getID(), year, monthOfYear, dayOfMonth);
                periodViewModel.interval = d.getMillis();
            }

            // Moves the highlight back to the first day button, then redraws from the new
            // interval.
            selectDay(0);
            refreshUi();
        };

        int day = (int) periodViewModel.interval;
        int year = cur.getYear();
        int month = cur.getMonth();

        // Two-week periods open on their stored start date rather than on the walked-back month.
        if (periodViewModel.period== Settings2.PeriodType.TWO_WEEK) {
            DateValue start = new DateValue(periodViewModel.interval);

            day = start.getDay();
            year = start.getYear();
            month = start.getMonth();
        }

        // The month is lowered by one for the picker's zero-based months, the reverse of the +1 in
        // the listener.
        datePickerDialog = new DatePickerDialog(requireContext(),  R.style.DatePickerTheme, selectedListener, year, month-1, day);
        datePickerDialog.show();
    }

    /**
     * Redraws all controls from the view model. Passing the current period's own code to
     * updatePeriodType keeps interval, because the reset there only fires on a change of period.
     */
    private void refreshUi(){
        int pos=0;
        if (periodViewModel.period == Settings2.PeriodType.WEEK)
            pos=(int)periodViewModel.interval-1;

        selectDay(pos);
        updatePeriodType(periodViewModel.period.getCode(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fragment_edit_period_salary, container, false);

        monthlyButton = v.findViewById(R.id.monthlyButton);
        weeklyButton = v.findViewById(R.id.weeklyButton);
        twoWeeksButton = v.findViewById(R.id.twoWeeksButton);
        periodTypeInfoTextView = v.findViewById(R.id.periodTypeInfoTextView);
        datePeriodInfoTextView = v.findViewById(R.id.datePeriodInfoTextView);

        Button nextButton = v.findViewById(R.id.nextButton);
        // The order Sunday to Saturday fixes each button's index in dayButtons.
        int[] ids = { R.id.sunButton, R.id.monButton, R.id.tueButton, R.id.wedButton, R.id.thuButton, R.id.friButton, R.id.satButton };
        dayButtons = new ArrayList<>();

        for (int id : ids) {
            Button button = v.findViewById(id);
            dayButtons.add(button);
            button.setOnClickListener(this);
        }

        monthlyButton.setOnClickListener(x-> {
            if (!selectionEnabled)
                return;
            updatePeriodType(0, true);
        });
        weeklyButton.setOnClickListener(x-> {
            if (!selectionEnabled)
                return;
            updatePeriodType(1, true);
        });
        twoWeeksButton.setOnClickListener(x-> {
            if (!selectionEnabled)
                return;
            updatePeriodType(2, true);
        });
        // The label is "save" when there is a current job that is local or when an employee id is
        // set, and "next" otherwise; both run savePeriod.
        int buttonLabelId=R.string.next;
        // employeeViewModel is already set here because onCreate runs before onCreateView.
        Stamp company = employeeViewModel.getCurrentJob();

        if (company!=null && (company.isLocal() || employeeId>0)) {
            buttonLabelId = R.string.save;
        }

        nextButton.setText(getString(buttonLabelId));
        nextButton.setOnClickListener(x-> savePeriod());

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            employeeId = args.getLong("employeeID", -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, once the buttons exist, so the stored period can be shown.
        refreshUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity scope shares these view models with other fragments of the same activity.
        employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        periodViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
    }

    @Override
    public void onClick(View v) {
        if (!selectionEnabled)
            return;

        // sunButton, and any id not matched below, give index 0.
        int pos=0;
        switch (v.getId()) {
            case R.id.monButton:
                pos=1;
                break;

            case R.id.tueButton:
                pos=2;
                break;

            case R.id.wedButton:
                pos=3;
                break;

            case R.id.thuButton:
                pos=4;
                break;

            case R.id.friButton:
                pos=5;
                break;

            case R.id.satButton:
                pos=6;
                break;
        }

        selectDay(pos);
        // For monthly and two-week periods only the first button is visible, and tapping it opens
        // the date picker.
        if (pos==0 && periodViewModel.period!= Settings2.PeriodType.WEEK)
            showDatePicker();
    }
}
