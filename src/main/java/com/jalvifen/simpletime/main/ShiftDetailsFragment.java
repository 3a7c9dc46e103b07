/*
 * Shows the pay breakdown for one day. The date comes from the arguments in onAttach, and the
 * views are bound in onCreateView. onActivityCreated then observes three live sources: one for the
 * employee header, one that refills the absence list, and one for the day's shifts and entry. The
 * day source adds up approved seconds and takes one of two paths. If the current company is
 * archived, it goes through showShiftTotals with the company settings. Otherwise it uses the Job
 * through PayCalculator.computeDayBreakdown. Both paths end in showWages, setDetailsVisibility and
 * showOvertime. The observers share dayRecord, absences and lastDayUnits, so the absence observer
 * can redraw totals that an earlier day result drew.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.CustomControls.RoundImageView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Sextuple;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.TimesheetLiveData2;

import java.util.ArrayList;
import java.util.List;

public class ShiftDetailsFragment extends Fragment {

    /**
     * Taken from the activity in onCreate, so it is the same instance other fragments of that
     * activity get.
     */
    private EmployeeViewModel viewModel;

    private TextView employeeNameView;
    private RoundImageView filterIcon;
    private TextView employeeRoleView;
    private TextView hourlyWagesHeader;
    private TextView hourlyWagesView;
    private TextView dateView;
    private TextView totalView;
    private TextView bonusHeader;
    private TextView bonusView;
    private TextView noteHeader;
    private TextView noteView;
    private TextView absentDayHeader;
    private TextView absentDayView;
    private TextView overtimeHeader;
    private TextView overtimeView;
    private TextView overtime2Header;
    private TextView overtime2View;
    private ImageButton editAbsentDayButton;

    /**
     * Set from the arguments in onAttach; they stay 0 when no arguments were given.
     */
    private int day;
    private int month;
    private int year;

    /**
     * The day's entry from the last day result, possibly null. Its amount is added to totals, and
     * its units are looked up as an absence id.
     */
    private ShiftEntry dayRecord;
    /**
     * Created in onCreate before any observer runs. The timesheet observer clears and refills it.
     */
    private ArrayList<AbsentDay> absences;
    /**
     * Only set on the non-archived path, from the first pair of the day result.
     */
    private Job shift;
    /**
     * Approved seconds from the last archived-path computation. The absence observer reuses them
     * to redraw once absences arrive.
     */
    private int lastDayUnits;


    /**
     * Linear search by id that returns the first match. It returns null when nothing matches,
     * including while the list is still empty because absences have not loaded yet.
     */
    private AbsentDay findAbsence(long units) {
        AbsentDay result = null;
        for (AbsentDay item : absences) {
            if (item.getId() == units) {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * The header counts as admin only when the company exists, is not archived and canManage
     * accepts the view model's user id. For non-admins the icon, name and role views are hidden
     * and their text is left untouched. With one employee, it shows that user's initial and full
     * name, the job's comment and the job colour. With several, it shows the "all" string and
     * empty name and role.
     */
    private void updateShiftHeader(Company event, ArrayList<Pair2<User, Job>> currentEmployee) {
        boolean isAdmin = false;
        if (event != null && !event.isArchived() && event.canManage(viewModel.getUserId())) {
            isAdmin = true;
        }

        int emVisibility = View.GONE;
        if(isAdmin) {
            emVisibility = View.VISIBLE;
        }

        filterIcon.setVisibility(emVisibility);
        employeeNameView.setVisibility(emVisibility);
        employeeRoleView.setVisibility(emVisibility);
        filterIcon.setVisibility(emVisibility);

        String initial;
        String name = "";
        String position = "";
        if (isAdmin && currentEmployee != null && !currentEmployee.isEmpty()) {
            if (currentEmployee.size() == 1) {
                Job shift = currentEmployee.get(0).second;
                initial = currentEmployee.get(0).first.getInitial();
                name = currentEmployee.get(0).first.getFullName();
                position = shift != null ? shift.getComment() : "";
                if (shift != null) {
                    filterIcon.setCircleColor(shift.getColor());
                }
            }
            else {
                initial = getString(R.string.all);
            }

            filterIcon.setText(initial);
            employeeNameView.setText(name);
            employeeRoleView.setText(position);
        }
    }

    /**
     * Bonus and note fall back to the undefined string when there is no entry, a zero amount or an
     * empty comment. The hourly rows are hidden for fixed pay, and only non-fixed pay formats
     * them.
     */
    private void showWages(String currency, float baseFee, float units, float baseUnitFee, float total, boolean isFix)
    {
        String bonusStr = getString(R.string.undefined);
        String noteStr = getString(R.string.undefined);

        if(this.dayRecord != null && this.dayRecord.getAmount() > 0) {
            bonusStr = PayCalculator.formatCurrencyCompact(requireContext(), currency, dayRecord.getAmount(), false, false);
        }

        if(this.dayRecord != null && this.dayRecord.getComment() != null && !this.dayRecord.getComment().isEmpty()) {
            noteStr = this.dayRecord.getComment();
        }


        bonusView.setText(bonusStr);
        noteView.setText(noteStr);

        hourlyWagesHeader.setVisibility(isFix ? View.GONE:View.VISIBLE);
        hourlyWagesView.setVisibility(isFix ? View.GONE:View.VISIBLE);

        if(!isFix) {
            // The row is formatted in two passes. The first pass places the literal "%.2f" and
            // "%s" around the hour sign, and the second fills them with units and the unit fee. So
            // 8.0 units shows as "8.00", the hour sign, three tabs and the formatted fee.
            String hoursPattern = "%s %s\t\t\t%s";
            String hoursSalaryPattern = "%.2f";
            String hourPattern = getString(R.string.hour_sign);

            String baseWageText = hoursSalaryPattern;
            String baseSalaryCurrency = PayCalculator.formatCurrency(requireContext(), currency, baseFee, true);
            String baseWageCurrencyText = "%s";
            String salaryHoursFormat = getString(R.string.base_salary_hours);
            String baseHoursFormat = "%s (%s)";

            hourlyWagesHeader.setText(String.format(baseHoursFormat, salaryHoursFormat, baseSalaryCurrency));
            String workTimeText = String.format(hoursPattern, baseWageText, hourPattern, baseWageCurrencyText);
            String workCurrencyText = PayCalculator.formatCurrency(requireContext(), currency, baseUnitFee, true);
            hourlyWagesView.setText(String.format(workTimeText, units, workCurrencyText));
        }

        String totalStr;
        String fixStr = getString(R.string.fixed);
        // Fixed pay shows the fixed label alone, or "label + amount" when the total is above 0.
        // Otherwise the compact currency total is shown.
        if(isFix) {
            totalStr = fixStr;
            if (total > 0) {
                String plusStrPattern = "%s + %s";
                String totalCurrencyStr = PayCalculator.formatCurrencyCompact(requireContext(), currency, total, true, false);
                totalStr = String.format(plusStrPattern, fixStr, totalCurrencyStr);
            }
        }
        else {
            totalStr = PayCalculator.formatCurrencyCompact(requireContext(), currency, total, false, false);
        }

        totalView.setText(totalStr);
    }

    /**
     * Unit arguments are in seconds. Rates come from wage.fifth and wage.sixth and amounts from
     * wage.second and wage.third, so the Sextuple must use that layout.
     */
    private void showOvertime(String currency, float firstExtraFactor, float secondExtraFactor, float firstExtraUnits, float seconderExtraUnits, Sextuple<Float, Float, Float, Float, Float, Float> wage)
    {
        String hourPattern = getString(R.string.hour_sign);
        String overtime1HoursFormat = "%s %s";
        String overtime1CurrencyFormat = PayCalculator.formatCurrency(requireContext(), currency, wage.fifth, true);
        String overtime2HoursFormat = "%s %s";
        String overtime2CurrencyFormat = PayCalculator.formatCurrency(requireContext(), currency, wage.sixth, true);
        // The indexed pattern puts the label first, the percent second and the rate last. A factor
        // of 1.5 gives (int) 150, shown as the overtime label, "150%" and the rate in brackets.
        String pattern = "%2$s %1$s%% (%3$s)";
        String factorFormat = pattern;
        String overtimeHeader = getString(R.string.overtime);

        this.overtimeHeader.setText(String.format(factorFormat,
                (int) (firstExtraFactor * 100),
                overtimeHeader,
                overtime1CurrencyFormat));

        this.overtime2Header.setText(String.format(factorFormat,
                (int) (secondExtraFactor * 100),
                overtimeHeader,
                overtime2CurrencyFormat));

        String timeFormat1 = "%s:%s";
        String timeFormat2 = "%s:%s";
        // Hours and minutes come from whole divisions of the seconds, with unpadded minutes. 5400
        // s gives 1 hour and (5400/60) % 60 = 30, so "1:30", while 3900 s gives "1:5".
        String hours1 = String.format(timeFormat1, (int) firstExtraUnits / 3600, (int)(firstExtraUnits / 60f) % 60);
        String hours2 = String.format(timeFormat2, (int) seconderExtraUnits / 3600, (int)(seconderExtraUnits / 60f) % 60);
        String hours1Format = String.format(overtime1HoursFormat, hourPattern, hours1);
        String overtime1Currency = PayCalculator.formatCurrency(requireContext(), currency, wage.second, true);
        this.overtimeView.setText(String.format("%s %s", hours1Format, overtime1Currency));
        String hours2Format = String.format(overtime2HoursFormat, hourPattern, hours2);
        String overtime2Currency = PayCalculator.formatCurrency(requireContext(), currency, wage.third, true);
        this.overtime2View.setText(String.format("%s %s", hours2Format, overtime2Currency));
    }

    /**
     * Both overtime tiers share one switch, and the edit button follows the absence flag. Bonus
     * and note rows are hidden on every call, whatever showWages wrote into them.
     */
    private void setDetailsVisibility(boolean isOvertime, boolean isAbsent)
    {
        int visibility = isOvertime ? View.VISIBLE : View.GONE;
        overtimeHeader.setVisibility(visibility);
        overtime2Header.setVisibility(visibility);
        overtimeView.setVisibility(visibility);
        overtime2View.setVisibility(visibility);

        visibility = isAbsent ? View.VISIBLE : View.GONE;
        absentDayHeader.setVisibility(visibility);
        absentDayView.setVisibility(visibility);
        editAbsentDayButton.setVisibility(visibility);

        bonusHeader.setVisibility(View.GONE);
        bonusView.setVisibility(View.GONE);
        noteHeader.setVisibility(View.GONE);
        noteView.setVisibility(View.GONE);
    }

    /**
     * units is approved seconds for the day. It does nothing without a current company.
     * isOvertimeEnabled(true) serves as the holiday flag, and the weekend flag comes from the
     * fragment's own date, not the view model's selected date.
     */
    private void showShiftTotals(int units, boolean isFix)
    {
        Company event = viewModel.getCurrentEmployee();
        if (event == null) {
            return;
        }

        Settings2 settings = event.getSettings();
        boolean isHoliday = this.viewModel.isOvertimeEnabled(true);
        DateValue itemDate = new DateValue(this.year, this.month, this.day);
        int dayOfWeek = itemDate.getDayOfWeek();
        boolean isWeekend = this.viewModel.getWeekendDays().contains(dayOfWeek);
        Sextuple<Float, Float, Float, Float, Float, Float> wage = PayCalculator.computeBreakdown(
                settings,
                units,
                this.viewModel.isOvertimeEnabled(false),
                isWeekend,
                isHoliday
        );

        // The total adds the three wage parts, the entry amount and, for non-fixed pay, the
        // absence pay at the base rate per hour. An absence lasting 120 with a base rate of 10
        // adds 10 × 2 = 20.
        float total = wage.first + wage.second + wage.third;
        AbsentDay absentDay = null;

        if(this.dayRecord != null) {
            total += dayRecord.getAmount();
            absentDay = findAbsence(dayRecord.getUnits());
            if(!isFix) {
                if (absentDay != null && absentDay.getDuration() > 0) {
                    float hours = absentDay.getDuration() / 60f;
                    float baseFee = settings.getBaseRate();
                    float absentAmount = baseFee * hours;
                    total += absentAmount;
                }
            }
        }

        float newUnits = units;
        float baseUnitFee;
        float hoursFactor1 = settings.getFirstOvertimeMultiplier();
        float hoursFactor2 = settings.getSecondOvertimeMultiplier();

        boolean isOvertime = this.viewModel.isOvertimeEnabled(false);
        float baseFee = settings.getBaseRate();
        // These settings values are divided by 60 and then compared with hours worked, so extra1
        // and extra2 act as the first and second overtime thresholds in hours.
        float extra1 = settings.getFixedRate()  / 60f;
        float extra2 = settings.getMinRate() / 60f;
        // Only on a day that is both weekend and holiday, other settings thresholds apply, the
        // base fee is scaled by the third multiplier, and overtime is forced on.
        if (isWeekend && isHoliday)
        {
            extra1 = settings.getMaxRate() / 60f;
            extra2 = settings.getRoundingStep() / 60f;
            baseFee = settings.getThirdOvertimeMultiplier() * baseFee;
            isOvertime = true;
        }

        // A zero or negative first threshold turns the overtime split off, even when overtime is
        // enabled.
        boolean overTimeEnabled = isOvertime && extra1 > 0;

        float baseUnits = newUnits / 3600;
        float workHours = baseUnits;
        float firstExtraUnits = 0;
        float seconderExtraUnits = 0;

        // Hours above extra1 go to the first tier up to extra2, and the rest go to the second.
        // With 10 h, extra1 8 and extra2 9, base is 8, the value is 2, the first tier is min(1, 2)
        // = 1 and the second is 1. When extra2 equals extra1, the first tier takes all the extra
        // hours and the second takes none.
        baseUnits = overTimeEnabled && extra1 <= workHours ? extra1 : workHours;

        if (overTimeEnabled && extra1 < workHours)
        {
            float value = workHours - extra1;
            firstExtraUnits = extra2 - extra1;
            firstExtraUnits = firstExtraUnits > value ? value : firstExtraUnits;
            if(firstExtraUnits == 0)
            {
                firstExtraUnits = value;
            }

            seconderExtraUnits = value - firstExtraUnits;
            if(seconderExtraUnits < 0)
            {
                seconderExtraUnits = 0;
            }
        }

        String currency = settings.getCurrency();
        baseUnitFee = wage.first;
        // The tiers are held in hours here but showOvertime takes seconds, so they are multiplied
        // back by 3600.
        showOvertime(currency, hoursFactor1, hoursFactor2, firstExtraUnits * 3600, seconderExtraUnits * 3600, wage);
        String absentDayStr = getString(R.string.undefined);

        if(absentDay != null)
        {
            absentDayStr = absentDay.getName();
        }

        this.absentDayView.setText(absentDayStr);
        this.setDetailsVisibility(overTimeEnabled, absentDay != null);
        // Passes the base fee after any weekend-holiday scaling, and baseUnits in hours.
        this.showWages(currency, baseFee, baseUnits, baseUnitFee, total, isFix);
    }

    /**
     * Uses the view model's selected date, not this fragment's fields. Once the entry is fetched,
     * it sends its units (0 when there is no entry) and the dd-MM-yyyy date to
     * SelectAbsentFragment by a switch broadcast.
     */
    private void openDateDialog() {
        final DateValue selectedDate = viewModel.getSelectedDate();
        viewModel.fetchDayTotal(selectedDate, (shiftEntry1) -> {
            long units = 0;
            if(shiftEntry1 != null) {
                units = shiftEntry1.getUnits();
            }

            Bundle args = new Bundle();
            args.putLong("selected", units);
            args.putString("date", selectedDate.format("dd-MM-yyyy"));
            ScheduleHelper.broadcastSwitchFragment(requireContext(), SelectAbsentFragment.class.getSimpleName(), args);
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shift_details, container, false);

        filterIcon = (RoundImageView) view.findViewById(R.id.filter);
        employeeNameView = (TextView) view.findViewById(R.id.employeeNameView);
        employeeRoleView = (TextView) view.findViewById(R.id.employeeRoleView);
        dateView = (TextView) view.findViewById(R.id.dateTextView);
        bonusHeader = (TextView) view.findViewById(R.id.bonusHeader);
        bonusView = (TextView) view.findViewById(R.id.bonusView);
        editAbsentDayButton = (ImageButton) view.findViewById(R.id.editAbsentDayButton);
        noteHeader = (TextView) view.findViewById(R.id.noteHeader);
        noteView = (TextView) view.findViewById(R.id.noteView);
        absentDayHeader = (TextView) view.findViewById(R.id.absentDayHeader);
        absentDayView = (TextView) view.findViewById(R.id.absentDayView);
        hourlyWagesHeader = (TextView) view.findViewById(R.id.hourlyWagesHeader);
        hourlyWagesView = (TextView) view.findViewById(R.id.hourlyWagesView);
        overtimeHeader = (TextView) view.findViewById(R.id.overtimeHeader);
        overtimeView = (TextView) view.findViewById(R.id.overtimeView);
        overtime2Header = (TextView) view.findViewById(R.id.overtime2Header);
        overtime2View = (TextView) view.findViewById(R.id.overtime2View);
        totalView = (TextView) view.findViewById(R.id.totalView);

        // The header stays hidden until updateShiftHeader decides the viewer may manage the
        // company.
        filterIcon.setVisibility(View.GONE);
        employeeNameView.setVisibility(View.GONE);
        employeeRoleView.setVisibility(View.GONE);
        filterIcon.setOnClickListener((view1)->
        {
            Bundle args = new Bundle();
            ScheduleHelper.broadcastSwitchFragment(requireContext(), EmployeeFilterFragment.class.getSimpleName(), args);
        });

        editAbsentDayButton.setOnClickListener((seen) -> this.openDateDialog());
        // Tapping the absence text does the same thing as tapping the edit button.
        absentDayView.setOnClickListener((seen) -> editAbsentDayButton.performClick());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle b = this.getArguments();
        if (b != null) {
            this.day = b.getInt("day");
            this.month = b.getInt("month");
            this.year = b.getInt("year");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DateValue itemDate = new DateValue();
        itemDate.setYear(this.year);
        itemDate.setMonth(this.month);
        itemDate.setDay(this.day);
        dateView.setText(itemDate.format(DateValue.getDatePattern(requireContext())));

        new TimesheetLiveData2(requireContext()).observe(getViewLifecycleOwner(), (result) -> this.updateShiftHeader(result.first, result.second));
        // Refills the absence list used by findAbsence. If the day result arrives first, the
        // totals are drawn again once the list is filled.
        this.viewModel.getTimesheetData(this.year, this.month, this.day, false).observe(getViewLifecycleOwner(), (result) -> {
            absences.clear();
            absences.addAll(result.second);
            Company current = this.viewModel.getCurrentEmployee();
            // The redraw runs only on the archived path, because only that path sets lastDayUnits.
            // It also needs a day entry, since that entry's units are what get matched against the
            // absences.
            if (this.dayRecord != null && current != null && current.isArchived()) {
                this.showShiftTotals(this.lastDayUnits, current.getSettings().getRateType() == Settings2.RateType.FIX);
            }
        });

        // Nothing is drawn unless there is a current company and exactly one result entry. That
        // entry's second element is a Quadruple of the shift list and the day entry.
        new TimesheetLiveData(requireContext(), new DateValue(this.year, this.month, this.day), false).observe(getViewLifecycleOwner(), (result) -> {
            Company event = this.viewModel.getCurrentEmployee();
            if (event == null) {
                return;
            }

            if (result.size() != 1) {
                return;
            }

            List<Shift> dayTracks = (List) ((Quadruple) result.get(0).second).first;
            this.dayRecord = (ShiftEntry) ((Quadruple) result.get(0).second).second;

            int dayUnits = 0;

            // Counts only shifts that are not deleted, have an end time and are approved. Open or
            // pending shifts add nothing.
            for (Shift item : dayTracks) {
                if (!item.isDeleted()) {
                    if(item.getEnd() != null) {
                        if(item.getStatus() == Shift.ShiftStatus.approved) {
                            dayUnits += item.getDurationSeconds();
                        }
                    }
                }
            }

            if (event.isArchived()) {
                this.lastDayUnits = dayUnits;
                this.showShiftTotals(dayUnits, event.getSettings().getRateType() == Settings2.RateType.FIX);
            }
            else {
                this.shift = (Job) ((Pair2) result.get(0).first).second;
                Sextuple<Float, Float, Float, Float, Float, Float> wage = PayCalculator.computeDayBreakdown(shift, dayUnits);
                boolean isFix = shift.getSalaryType() == Settings2.RateType.FIX;

                float total = wage.first + wage.second + wage.third;
                if(this.dayRecord != null) {
                    total += dayRecord.getAmount();
                }

                // baseUnitFee starts as hours worked and is passed to showWages as the units
                // argument, with wage.first as the fee. With getBaseHours 480 and 36000 s, 28800 <
                // 36000, so hours become 8 and the extra is 7200 s, shown as "2:0".
                float baseUnits = dayUnits;
                float baseUnitFee = dayUnits / 3600f;
                float firstExtraUnits = 0;

                if(shift.getBaseHours() * 60 < dayUnits)
                {
                    baseUnitFee = shift.getBaseHours() / 60f;
                    baseUnits = shift.getBaseHours() * 60;
                    firstExtraUnits = dayUnits - baseUnits;

                }

                this.showWages(shift.getCurrency(), shift.getHourlyWage(), baseUnitFee, wage.first, total, isFix);
                this.setDetailsVisibility(shift.isOvertimeEnabled(), false);
                // This path fills only the first overtime tier. The second always shows zero time.
                this.showOvertime(shift.getCurrency(), shift.getRate1(), shift.getRate2(), firstExtraUnits, 0, wage);
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem deleteMenuItem = menu.findItem(R.id.delete_track);
        MenuItem editMenuItem = menu.findItem(R.id.edit_track);

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(false);
        }

        if (editMenuItem != null) {
            editMenuItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.job_settings) {
            Bundle args = new Bundle();
            ScheduleHelper.broadcastSwitchFragment(requireContext(), JobSettingsFragment.class.getSimpleName(), args);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        absences = new ArrayList<>();
    }
}
