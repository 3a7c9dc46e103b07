/*
 * Edits one pay configuration held in an activity-scoped SettingsViewModel: the rate type, wage,
 * currency, pay period and its start, and regular and weekend overtime thresholds and multipliers.
 * The view model's fields are the working state. Widgets only display them, and each edit writes
 * the field, refreshes its label and, when a session company is present, rebuilds a Settings2
 * record and passes it to EmployeeViewModel.saveJobRecord. Per-company overtime switches and
 * weekend days live in SharedPreferences under keys built from the serialized company reference.
 * The lifecycle sets the order: onCreate fetches the view models and builds the dialog callback
 * map, onCreateView binds widgets, and onActivityCreated subscribes to the session, whose updates
 * reload preferences and redraw every widget.
 */
package com.jalvifen.simpletime.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditDurationDialog;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.CustomControls.SearchListFragment;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.dialogs.BaseDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements onClick only for the seven day buttons; every other widget gets a lambda listener in
 * onCreateView.
 */
public class SalaryEditFragment extends Fragment implements View.OnClickListener {

    /**
     * One constant per editable numeric setting. The constant's name is both the dialog's fragment
     * tag and the key into fieldListeners, so showEditDialog and createListener must handle the
     * same constants.
     */
    private enum SalaryField {
        HOURLY_WAGE,
        PERCENTAGE_RATE1,
        PERCENTAGE_RATE2,
        BASE_HOURS,
        OVERTIME,
        WEEKEND_BASE_HOURS_PERCENTAGE,
        WEEKEND_PERCENTAGE_RATE1,
        WEEKEND_PERCENTAGE_RATE2,
        WEEKEND_BASE_HOURS,
        WEEKEND_OVERTIME,
    }

    /**
     * Working copy of the pay settings, shared with other fragments of the same activity; every
     * setter here writes into it before any save.
     */
    private SettingsViewModel salary = null;
    /**
     * Supplies the current session company and performs the saves.
     */
    private EmployeeViewModel salaryViewModel;
    /**
     * Company from the latest session update; null means edits stay in the view model and
     * per-company preferences are neither read nor written.
     */
    private Company job;
    private SharedPreferences preferences;
    private DatePickerDialog datePickerDialog;
    /**
     * Weekend days keyed by Calendar constants (FRIDAY, SATURDAY, SUNDAY); absent keys read as
     * unselected.
     */
    private SparseBooleanArray selectedDays;
    /**
     * Set during restore when the date picker was open, so onResume can reopen it once the
     * fragment is visible again.
     */
    private boolean showDatePickerOnResume = false;
    /**
     * One callback per SalaryField name, built once in onCreate so that dialogs restored after
     * recreation can be re-attached by tag.
     */
    private HashMap<String, com.jalvifen.simpletime.interfaces.ValueCallback<Bundle>> fieldListeners;
    /**
     * False while a session company exists and its isArchived() returns false; gates the edit
     * dialogs, period buttons, day buttons and currency picker.
     */
    private boolean editable = true;

    private ArrayList<TextView> regularSalaryTextViews;
    /**
     * Ordered Sunday to Saturday, so the index equals the Calendar day minus one; index 0 also
     * serves as the date button for monthly and two-week periods.
     */
    private ArrayList<Button> dayButtons;
    private ArrayList<ImageButton> regularSalaryEditButtons;
    private ArrayList<TextView> weekendTextViews;
    private ArrayList<ImageButton> weekendEditButtons;
    private ArrayList<Button> weekendDayButtons;

    // Widgets
    private TextView salaryTypeTextView;
    private ImageButton editIntervalButton, editHourlyWagesButton, editCurrencyButton;
    private Button monthlyButton, weeklyButton, twoWeeksButton;
    private TextView hourlyWagesTextView, symbolTextView;
    private TextView periodTypeInfoTextView, datePeriodInfoTextView;
    private Switch extraTimeSwitch, weekendExtraTimeSwitch;
    private TextView percentageRate1TextView, baseSalaryHoursTextView, percentageRate2TextView, appliesAfterTextView;
    private ImageButton editPercentageRate1Button, editBaseSalaryHoursButton, editPercentageRate2Button, editAppliesAfterButton;
    private TextView weekendBaseHoursTextView, weekendPercentageRate1TextView, weekendPercentageRate2TextView, weekendBaseSalaryHoursTextView, appliesWeekendAfterTextView;
    private ImageButton editWeekendBaseHoursButton, weekendPercentageRate1EditButton, weekendBaseSalaryHoursEditButton, weekendPercentageRate2EditButton, weekendAppliesAfterEditButton;
    private Button weekendFriButton, weekendSatButton, weekendSunButton;

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so a later resume does not open a second picker.
        if(showDatePickerOnResume) {
            showDatePickerOnResume = false;
            showDatePicker();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_salary, container, false);

        salaryTypeTextView = view.findViewById(R.id.salaryTypeTextView);
        editIntervalButton = view.findViewById(R.id.editIntervalButton);

        hourlyWagesTextView = view.findViewById(R.id.hourlyWagesTextView);
        editHourlyWagesButton = view.findViewById(R.id.editHourlyWagesButton);

        symbolTextView = view.findViewById(R.id.symbolTextView);
        editCurrencyButton = view.findViewById(R.id.editCurrencyButton);

        monthlyButton = view.findViewById(R.id.monthlyButton);
        weeklyButton = view.findViewById(R.id.weeklyButton);
        twoWeeksButton = view.findViewById(R.id.twoWeeksButton);

        periodTypeInfoTextView = view.findViewById(R.id.periodTypeInfoTextView);
        datePeriodInfoTextView = view.findViewById(R.id.datePeriodInfoTextView);

        extraTimeSwitch = view.findViewById(R.id.extraTimeSwitch);

        percentageRate1TextView = view.findViewById(R.id.percentageRate1TextView);
        percentageRate2TextView = view.findViewById(R.id.percentageRate2TextView);
        baseSalaryHoursTextView = view.findViewById(R.id.baseSalaryHoursTextView);
        appliesAfterTextView = view.findViewById(R.id.appliesAfterTextView);

        editPercentageRate1Button = view.findViewById(R.id.editPercentageRate1Button);
        editBaseSalaryHoursButton = view.findViewById(R.id.editBaseSalaryHoursButton);
        editPercentageRate2Button = view.findViewById(R.id.editPercentageRate2Button);
        editAppliesAfterButton = view.findViewById(R.id.editAppliesAfterButton);

        weekendExtraTimeSwitch = view.findViewById(R.id.weekendExtraTimeSwitch);

        weekendBaseHoursTextView = view.findViewById(R.id.weekendBaseHoursTextView);
        weekendPercentageRate1TextView = view.findViewById(R.id.weekendPercentageRate1TextView);
        weekendPercentageRate2TextView = view.findViewById(R.id.weekendPercentageRate2TextView);
        weekendBaseSalaryHoursTextView = view.findViewById(R.id.weekendBaseSalaryHoursTextView);
        appliesWeekendAfterTextView = view.findViewById(R.id.appliesWeekendAfterTextView);

        editWeekendBaseHoursButton = view.findViewById(R.id.editWeekendBaseHoursButton);
        weekendPercentageRate1EditButton = view.findViewById(R.id.editWeekendPercentageRate1Button);
        weekendBaseSalaryHoursEditButton = view.findViewById(R.id.editWeekendBaseSalaryHoursButton);
        weekendPercentageRate2EditButton = view.findViewById(R.id.editWeekendPercentageRate2Button);
        weekendAppliesAfterEditButton = view.findViewById(R.id.editAppliesWeekendAfterButton);

        weekendFriButton = view.findViewById(R.id.weekendFriButton);
        weekendSatButton = view.findViewById(R.id.weekendSatButton);
        weekendSunButton = view.findViewById(R.id.weekendSunButton);


        // Position in this array is the day index used by selectDay and by the weekly interval
        // (index + 1).
        int[] buttonIds = new int[]{R.id.sunButton, R.id.monButton, R.id.tueButton, R.id.wedButton,
                R.id.thuButton, R.id.friButton, R.id.satButton};
        dayButtons = new ArrayList<>();
        for(int buttonId : buttonIds){
            final Button btn = view.findViewById(buttonId);
            dayButtons.add(btn);
            btn.setOnClickListener(this);
        }

        TextView[] textViews = new TextView[]{percentageRate1TextView, baseSalaryHoursTextView, percentageRate2TextView, appliesAfterTextView};
        regularSalaryTextViews = new ArrayList<>(Arrays.asList(textViews));

        ImageButton[] imageButtons = new ImageButton[]{editPercentageRate1Button, editBaseSalaryHoursButton, editPercentageRate2Button, editAppliesAfterButton};
        regularSalaryEditButtons = new ArrayList<>(Arrays.asList(imageButtons));

        TextView[] weekendTextViewsArray = new TextView[]{weekendBaseHoursTextView, weekendPercentageRate1TextView, weekendPercentageRate2TextView, weekendBaseSalaryHoursTextView, appliesWeekendAfterTextView};
        weekendTextViews = new ArrayList<>(Arrays.asList(weekendTextViewsArray));

        // The order differs from weekendTextViews; setExtraTimeEnabled only walks each list as a
        // group, so the order has no effect there.
        ImageButton[] weekendImageButtonsArray = new ImageButton[]{editWeekendBaseHoursButton, weekendBaseSalaryHoursEditButton, weekendPercentageRate1EditButton, weekendPercentageRate2EditButton, weekendAppliesAfterEditButton};
        weekendEditButtons = new ArrayList<>(Arrays.asList(weekendImageButtonsArray));

        Button[] weekendButtonsArray = new Button[]{weekendFriButton, weekendSatButton, weekendSunButton};
        weekendDayButtons = new ArrayList<>(Arrays.asList(weekendButtonsArray));

        editCurrencyButton.setOnClickListener((View v) -> {
            if(!editable) return;

            Bundle fragmentData = new Bundle();
            fragmentData.putString("type", SearchListFragment.ListType.CURRENCY.name());
            ScheduleHelper.broadcastSwitchFragment(requireContext(), SearchListFragment.class.getSimpleName(), fragmentData);
        });

        // Switch listeners fire on every state change, including setChecked calls from
        // updateViews, and each change persists the flag through setExtraTimeEnabled.
        extraTimeSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            setExtraTimeEnabled(false, checked);
        });

        weekendExtraTimeSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
            setExtraTimeEnabled(true, checked);
        });

        // Menu item ids 1 and 2 map to the two rate types; the unit changes at once and
        // updatePeriodLabel saves it.
        editIntervalButton.setOnClickListener((View v) -> {
            PopupMenu popup = new PopupMenu(requireContext(), editIntervalButton);

            popup.getMenu().add(Menu.FIRST, 1, 1, R.string.hourly);
            popup.getMenu().add(Menu.FIRST, 2, 1, R.string.fixed);

            popup.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                switch(id){
                    case 1:
                        salary.unit = Settings2.RateType.HOURLY;
                        break;
                    case 2:
                        salary.unit = Settings2.RateType.FIX;
                        break;
                    default:
                }
                updatePeriodLabel();
                return true;
            });
            popup.show();
        });

        editHourlyWagesButton.setOnClickListener((View v) -> {
            showEditDialog(SalaryField.HOURLY_WAGE);
        });

        editPercentageRate1Button.setOnClickListener((View view1) -> {
            showEditDialog(SalaryField.PERCENTAGE_RATE1);
        });

        editPercentageRate2Button.setOnClickListener((View view1) -> {
            showEditDialog(SalaryField.PERCENTAGE_RATE2);
        });

        editBaseSalaryHoursButton.setOnClickListener((View view1) -> {
            showEditDialog(SalaryField.BASE_HOURS);
        });

        // The threshold for the second rate needs base hours first, so with salary.tax at 0 the
        // dialog is refused with a message.
        editAppliesAfterButton.setOnClickListener((View view1) -> {
            if(salary.tax == 0){
                showErrorMessage(getString(R.string.fill_base_hours_message));
                return;
            }
            showEditDialog(SalaryField.OVERTIME);
        });

        editWeekendBaseHoursButton.setOnClickListener((View view1) -> {
            showEditDialog(SalaryField.WEEKEND_BASE_HOURS_PERCENTAGE);
        });

        weekendPercentageRate1EditButton.setOnClickListener((View view1) -> {
            showEditDialog(SalaryField.WEEKEND_PERCENTAGE_RATE1);
        });

        weekendPercentageRate2EditButton.setOnClickListener((View view1) -> {
            showEditDialog(SalaryField.WEEKEND_PERCENTAGE_RATE2);
        });

        weekendBaseSalaryHoursEditButton.setOnClickListener((View view1) -> {
            showEditDialog(SalaryField.WEEKEND_BASE_HOURS);
        });

        // Same guard for the weekend pair, keyed on salary.minimum.
        weekendAppliesAfterEditButton.setOnClickListener((View view1) -> {
            if(salary.minimum == 0){
                showErrorMessage(getString(R.string.fill_base_hours_message));
                return;
            }
            showEditDialog(SalaryField.WEEKEND_OVERTIME);
        });

        // Codes 0, 1 and 2 are month, week and two weeks; isSelected true makes selectPeriodType
        // save the change.
        monthlyButton.setOnClickListener((View view1) -> {
            if(!editable) return;
            selectPeriodType(0, true);
        });

        weeklyButton.setOnClickListener((View view1) -> {
            if(!editable) return;
            selectPeriodType(1, true);
        });

        twoWeeksButton.setOnClickListener((View view1) -> {
            if(!editable) return;
            selectPeriodType(2, true);
        });

        // Each tap toggles the day, starting from the button's current selected state.
        weekendFriButton.setOnClickListener((View view1) -> setWeekendDaySelected(!view1.isSelected(), Calendar.FRIDAY));
        weekendSatButton.setOnClickListener((View view1) -> setWeekendDaySelected(!view1.isSelected(), Calendar.SATURDAY));
        weekendSunButton.setOnClickListener((View view1) -> setWeekendDaySelected(!view1.isSelected(), Calendar.SUNDAY));

        // Tapping a label acts as a tap on its edit button, so the same guards run.
        salaryTypeTextView.setOnClickListener((View view1) -> editIntervalButton.performClick());
        hourlyWagesTextView.setOnClickListener((View view1) -> editHourlyWagesButton.performClick());
        symbolTextView.setOnClickListener((View view1) -> editCurrencyButton.performClick());
        percentageRate1TextView.setOnClickListener((View view1) -> editPercentageRate1Button.performClick());
        baseSalaryHoursTextView.setOnClickListener((View view1) -> editBaseSalaryHoursButton.performClick());
        percentageRate2TextView.setOnClickListener((View view1) -> editPercentageRate2Button.performClick());
        appliesAfterTextView.setOnClickListener((View view1) -> editAppliesAfterButton.performClick());
        weekendBaseHoursTextView.setOnClickListener((View view1) -> editWeekendBaseHoursButton.performClick());
        weekendPercentageRate1TextView.setOnClickListener((View view1) -> weekendPercentageRate1EditButton.performClick());
        weekendPercentageRate2TextView.setOnClickListener((View view1) -> weekendPercentageRate2EditButton.performClick());
        weekendBaseSalaryHoursTextView.setOnClickListener((View view1) -> weekendBaseSalaryHoursEditButton.performClick());
        appliesWeekendAfterTextView.setOnClickListener((View view1) -> weekendAppliesAfterEditButton.performClick());

        return view;
    }

    /**
     * Redraws every widget from salary; the session observer calls it after loadWeekendDays on
     * each update.
     */
    private void updateViews(@Nullable Company company) {

        String type = getString(salary.unit == Settings2.RateType.HOURLY ? R.string.hourly : R.string.fixed);
        salaryTypeTextView.setText(type);

        NumberFormat formatter = NumberFormat.getNumberInstance(java.util.Locale.getDefault());

        String wage = formatter.format(salary.rate);
        hourlyWagesTextView.setText(wage);

        // Currency.getInstance throws for anything that is not a valid ISO 4217 code.
        Currency currency = Currency.getInstance(salary.currency);
        symbolTextView.setText(currency.getSymbol());

        // selectPeriodType indexes PeriodType.values() with this code, so codes must match the
        // enum order.
        int periodType = salary.period.getCode();
        // false means redraw only, without a save.
        selectPeriodType(periodType, false);

        boolean showRates = isOvertimeEnabled(false);
        // setChecked triggers the listener only when the state changes, so the explicit call
        // applies colors and enabled flags either way.
        extraTimeSwitch.setChecked(showRates);
        setExtraTimeEnabled(false, showRates);

        boolean weekendExtraTime = isOvertimeEnabled(true);
        weekendExtraTimeSwitch.setChecked(weekendExtraTime);
        setExtraTimeEnabled(true, weekendExtraTime);

        // Factors are fractions shown as percents: 1.5 is shown as "150%".
        percentageRate1TextView.setText(String.format(Locale.getDefault(), "%.0f%%", salary.factorOne * 100));
        baseSalaryHoursTextView.setText(formatDuration(salary.tax));
        percentageRate2TextView.setText(String.format(Locale.getDefault(), "%.0f%%", salary.factorTwo * 100));
        appliesAfterTextView.setText(formatDuration(salary.discount));

        weekendBaseHoursTextView.setText(String.format(Locale.getDefault(), "%.0f%%", salary.factorThree * 100));
        weekendPercentageRate1TextView.setText(String.format(Locale.getDefault(), "%.0f%%", salary.factorFour * 100));
        weekendPercentageRate2TextView.setText(String.format(Locale.getDefault(), "%.0f%%", salary.factorFive * 100));
        weekendBaseSalaryHoursTextView.setText(formatDuration(salary.minimum));
        appliesWeekendAfterTextView.setText(formatDuration(salary.maximum));

        // For weekly periods interval holds 1–7 with Sunday as 1, so 3 selects button index 2
        // (Tuesday); other periods select index 0.
        int day = salary.period == Settings2.PeriodType.WEEK ? (int) salary.interval - 1 : 0;
        selectDay(day);
        updateWeekendDaySelection();
        editHourlyWagesButton.setEnabled(editable);
        editCurrencyButton.setEnabled(editable);
        // GONE removes the wage and currency edit buttons from the layout when editing is off.
        editHourlyWagesButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        editCurrencyButton.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens a text or duration dialog for the field, seeded with the field's current value.
     */
    private void showEditDialog(SalaryField field) {

        if(field == null || !editable) return;

        String tag = field.name();
        com.jalvifen.simpletime.interfaces.ValueCallback<Bundle> listener = fieldListeners.get(tag);
        BaseDialog editDialog;
        // Percent fields keep 100 as the minimum passed to the dialog; the wage sets 0, which
        // skips setMinValue below.
        int minValue = 100;
        String defaultValue = "";
        EditTextDialog.InputType inputType = EditTextDialog.InputType.NUMBER;
        boolean useDurationDialog = false;
        int duration = 0;
        // Default title; only OVERTIME and WEEKEND_OVERTIME keep it.
        int title = R.string.set_overtime_rate;

        switch(field) {
            case HOURLY_WAGE:
                title = R.string.set_hourly_wages;
                defaultValue = String.valueOf(salary.rate);
                inputType = EditTextDialog.InputType.DECIMAL_NUMBER;
                minValue = 0;
                break;
            case PERCENTAGE_RATE1:
                title = R.string.set_percentage1;
                // Factors are stored as fractions and edited as whole percentages. The value is
                // rounded, so 1.25 becomes "125".
                defaultValue = "" + Math.round(salary.factorOne * 100);
                break;
            case PERCENTAGE_RATE2:
                title = R.string.set_percentage2;
                defaultValue = "" + Math.round(salary.factorTwo * 100);
                break;
            case BASE_HOURS:
                useDurationDialog = true;
                title = R.string.set_base_salary_hours;
                // Duration dialogs work in whole minutes: 7.5 hours becomes 450, and the cast
                // drops any fraction of a minute.
                duration = (int) (salary.tax * 60);
                break;
            case OVERTIME:
                useDurationDialog = true;
                duration = (int) (salary.discount * 60);
                break;
            case WEEKEND_BASE_HOURS_PERCENTAGE:
                title = R.string.set_weekend_base_hours;
                defaultValue = "" + Math.round(salary.factorThree * 100);
                break;
            case WEEKEND_PERCENTAGE_RATE1:
                title = R.string.set_percentage1;
                defaultValue = "" + Math.round(salary.factorFour * 100);
                break;
            case WEEKEND_PERCENTAGE_RATE2:
                title = R.string.set_percentage2;
                defaultValue = "" + Math.round(salary.factorFive * 100);
                break;
            case WEEKEND_BASE_HOURS:
                useDurationDialog = true;
                title = R.string.set_base_salary_hours;
                duration = (int) (salary.minimum * 60);
                break;
            case WEEKEND_OVERTIME:
                useDurationDialog = true;
                duration = (int) (salary.maximum * 60);
                break;
            default:
                return;
        }

        if (useDurationDialog) {

            // The listener receives the dialog's result; createListener reads its "value" as hours
            // for duration fields.
            editDialog = EditDurationDialog.newInstance(getString(title), duration, listener);

        } else {

            editDialog = EditTextDialog.newInstance(getString(title), inputType, defaultValue, null, listener);
            if (minValue > 0) {
                ((EditTextDialog) editDialog).setMinValue(minValue);
            }
        }

        // The tag is the field name, which onActivityCreated uses to find and re-wire the dialog
        // after recreation.
        editDialog.show(requireActivity().getSupportFragmentManager(), tag);
    }

    /**
     * Builds the callback that turns a dialog result into a setter call. The result's "value"
     * string is parsed as a float. Percent fields divide it by 100, so "125" stores 1.25, and
     * duration fields pass the number through as hours. A null bundle is ignored. An unparseable
     * value, such as the empty default, throws NumberFormatException, which is logged and leaves
     * the setting unchanged.
     */
    @NonNull
    private com.jalvifen.simpletime.interfaces.ValueCallback<Bundle> createListener(SalaryField field) {
        com.jalvifen.simpletime.interfaces.ValueCallback<Bundle> fieldListener = (Bundle bundle) -> {
            try {
                if (bundle == null)
                    return;
                String value = bundle.getString("value", "");
                switch (field) {
                    case HOURLY_WAGE:
                        setHourlyWage(Float.parseFloat(value));
                        break;
                    case PERCENTAGE_RATE1:
                        setPercentageRate1(Float.parseFloat(value) / 100);
                        break;
                    case PERCENTAGE_RATE2:
                        setPercentageRate2(Float.parseFloat(value) / 100);
                        break;
                    case BASE_HOURS:
                        setBaseSalaryHours(Float.parseFloat(value));
                        break;
                    case OVERTIME:
                        setAppliesAfter(Float.parseFloat(value));
                        break;
                    case WEEKEND_BASE_HOURS_PERCENTAGE:
                        setWeekendBaseHoursPercentage(Float.parseFloat(value) / 100);
                        break;
                    case WEEKEND_PERCENTAGE_RATE1:
                        setWeekendPercentageRate1(Float.parseFloat(value) / 100);
                        break;
                    case WEEKEND_PERCENTAGE_RATE2:
                        setWeekendPercentageRate2(Float.parseFloat(value) / 100);
                        break;
                    case WEEKEND_BASE_HOURS:
                        setWeekendBaseHours(Float.parseFloat(value));
                        break;
                    case WEEKEND_OVERTIME:
                        setWeekendAppliesAfter(Float.parseFloat(value));
                        break;
                }
            } catch (Exception e) {
                CommonUtils.logError(e.getMessage());
            }
        };
        return fieldListener;
    }

    /**
     * Renders hours as H:MM plus the hour sign, or the undefined label for 0. 7.5 gives "7:30".
     * Minutes come from the truncated total, so 1.999 hours shows "1:59".
     */
    private String formatDuration(float hours) {
        if (hours == 0) {
            return getString(R.string.undefined);
        } else {
            return String.format("%s:%02d %s", (int) hours, ((int) (hours * 60)) % 60, getString(R.string.hour_sign));
        }
    }

    /**
     * Applies period type 0 (month), 1 (week) or 2 (two weeks) to the buttons, salary.period and
     * salary.interval, then redraws the start-day button and the info text. It saves only when
     * isSelected is true. interval holds the day of month for months, the weekday 1–7 for weeks,
     * and a DateValue millisecond value for two-week periods.
     */
    private void selectPeriodType(int periodType, boolean isSelected) {

        monthlyButton.setSelected(periodType == 0);
        weeklyButton.setSelected(periodType == 1);
        twoWeeksButton.setSelected(periodType == 2);

        int primary_color = getResources().getColor(R.color.colorPrimary, null);
        int light_text_color = getResources().getColor(R.color.light_text, null);

        monthlyButton.setTextColor(periodType == 0 ? light_text_color : primary_color);
        weeklyButton.setTextColor(periodType == 1 ? light_text_color : primary_color);
        twoWeeksButton.setTextColor(periodType == 2 ? light_text_color : primary_color);

        // Moving to a different period makes the old interval meaningless, so it resets to 1.
        if (salary.period == Settings2.PeriodType.WEEK && periodType != 1 ||
            salary.period == Settings2.PeriodType.MONTH && periodType != 0 ||
            salary.period == Settings2.PeriodType.TWO_WEEK && periodType != 2) {
            salary.interval = 1;
        }

        // Read before the period is replaced. When switching into or out of weekly mode this gives
        // 0, so Sunday is selected and, for weekly, interval stays 1.
        int selectedDay = salary.period == Settings2.PeriodType.WEEK ? (int) salary.interval - 1 : 0;
        // Relies on the enum order matching codes 0, 1 and 2.
        salary.period = Settings2.PeriodType.values()[periodType];

        // A two-week period needs a real date. Interval 1 is the reset marker, and it is replaced
        // by day 1 of the month that DateValue.parse gives for the settings' time zone.
        if (salary.period == Settings2.PeriodType.TWO_WEEK && salary.interval == 1) {
            DateValue today = DateValue.parse(salary.timeZone.getID());
            today.setDay(1);
            salary.interval = today.getMillis();
        }
        // For a weekly period this also writes interval = selectedDay + 1.
        selectDay(selectedDay);
        // Outside weekly mode only button 0 stays visible, and it shows the start date rather than
        // a weekday.
        setDayButtonsVisible(periodType == 1);

        switch (salary.period) {
            case MONTH:
                // Example: interval 15 labels the button "15" followed by the suffix
                // CommonUtils.ordinalSuffix returns for 15.
                String ordinalSuffix = CommonUtils.ordinalSuffix((int) salary.interval);
                dayButtons.get(0).setText(String.format("%s%s", salary.interval, ordinalSuffix));
                break;
            case TWO_WEEK:
                DateValue date = new DateValue(salary.interval);
                String ordinalSuffix2 = CommonUtils.ordinalSuffix(date.getDay());
                // Two lines: the day with its suffix, then the abbreviated month name.
                dayButtons.get(0).setText(String.format("%s%s\n%s", date.getDay(), ordinalSuffix2, date.format("MMM")));
                break;
            case WEEK:
                dayButtons.get(0).setText(getString(R.string.sun));
                break;
            default:
                // Should not have gotten here!
                dayButtons.get(0).setText(String.format("%s", "?"));
        }

        int titleResId = R.string.start_salary_period;
        // Built for the monthly message; the other two period types replace the message.
        String dayInfo = String.format("%s%s", salary.interval, CommonUtils.ordinalSuffix((int) salary.interval));
        String message = String.format(getString(R.string.month_period_info), dayInfo);
        if(periodType == 1) {
            // Weekly interval 2 is Calendar.MONDAY, so the message names Monday.
            message = String.format(getString(R.string.week_period_info), getDayName((int)salary.interval));
        } else if(periodType == 2) {
            titleResId = R.string.example_of_payroll_start;
            DateValue currentPayrollCycle = new DateValue(salary.interval);
            // getDayName expects Calendar weekday constants; any other value yields "??".
            message = String.format(getString(R.string.two_week_period_info), getDayName(currentPayrollCycle.getDayOfWeek()));
        }

        periodTypeInfoTextView.setText(titleResId);
        datePeriodInfoTextView.setText(message);

        // Saving needs a company; redraws from updateViews and from the date picker pass false.
        if(job != null && isSelected){
            saveSalary(job.getSettings().getCurrency());
        }
    }

    /**
     * Maps a Calendar weekday constant (SUNDAY = 1 through SATURDAY = 7) to its localized name, or
     * "??" for any other value.
     */
    private String getDayName(int dayOfWeek){

        int dayId = -1;
        switch (dayOfWeek) {
            case Calendar.SUNDAY: dayId = R.string.sunday; break;
            case Calendar.MONDAY: dayId = R.string.monday; break;
            case Calendar.TUESDAY: dayId = R.string.tuesday; break;
            case Calendar.WEDNESDAY: dayId = R.string.wednesday; break;
            case Calendar.THURSDAY: dayId = R.string.thursday; break;
            case Calendar.FRIDAY: dayId = R.string.friday; break;
            case Calendar.SATURDAY: dayId = R.string.saturday; break;
        }

        if(dayId == -1) return "??";
        return getString(dayId);
    }

    /**
     * Refreshes the rate-type label after the popup changes salary.unit, and saves when a company
     * is present.
     */
    private void updatePeriodLabel() {

        String text = getString(salary.unit == Settings2.RateType.HOURLY ? R.string.hourly : R.string.fixed);
        salaryTypeTextView.setText(text);

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    /**
     * Greys out or restores the regular or weekend overtime rows and persists the switch state.
     * Both the switch listeners and updateViews call it. Weekend mode also toggles the
     * Friday–Sunday buttons.
     */
    private void setExtraTimeEnabled(boolean isWeekend, boolean enabled) {

        Context context = requireContext();
        int color = enabled ? ContextCompat.getColor(context, R.color.dark_text) : ContextCompat.getColor(context, R.color.disabled_color);
        int image = enabled ? R.drawable.ic_edit_black : R.drawable.ic_edit_disabled;

        // Saving here means even a redraw rewrites the stored flag with its current value.
        saveOvertimeEnabled(isWeekend, enabled);

        ArrayList<TextView> textViews = isWeekend ? weekendTextViews : regularSalaryTextViews;
        ArrayList<ImageButton> imageButtons = isWeekend ? weekendEditButtons : regularSalaryEditButtons;

        for (TextView textView : textViews) {
            textView.setTextColor(color);
            textView.setEnabled(enabled);
        }

        for (ImageButton imageButton : imageButtons) {
            imageButton.setImageResource(image);
            imageButton.setEnabled(enabled);
        }

        if(isWeekend) {
            for(Button button : weekendDayButtons) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Stores the currency code and shows its symbol. Unlike the other setters, it saves with the
     * new code instead of the company's stored one.
     */
    private void setCurrency(String currency) {
        salary.currency = currency;
        Currency myCurrency = Currency.getInstance(currency);
        symbolTextView.setText(myCurrency.getSymbol());

        if(job != null)
            saveSalary(currency);
    }


    /**
     * Highlights one day button by index (0 = Sunday) and clears the others. Only for weekly
     * periods does it also set interval to index + 1; for other periods button 0 is just the date
     * button.
     */
    private void selectDay(int dayOfWeek) {
        // An out-of-range weekly value, such as interval 8 giving index 7, falls back to Sunday.
        if (dayOfWeek > 6) dayOfWeek = 0;

        int primary_color = getResources().getColor(R.color.colorPrimary, null);
        int light_text_color = getResources().getColor(R.color.light_text, null);

        for (Button btn : dayButtons) {
            btn.setSelected(false);
            btn.setTextColor(primary_color);
        }

        Button day = dayButtons.get(dayOfWeek);
        day.setSelected(true);
        day.setTextColor(light_text_color);
        if (salary.period == Settings2.PeriodType.WEEK)
            salary.interval = dayOfWeek + 1;
    }

    /**
     * Handles the seven day buttons. The view id gives the index, and the day is selected and
     * saved; in monthly or two-week mode button 0 also opens the date picker.
     */
    @Override
    public void onClick(View v) {

        if(!editable) return;

        int day = 0;
        switch (v.getId()) {
            case R.id.sunButton:
                day = 0;
                break;
            case R.id.monButton:
                day = 1;
                break;
            case R.id.tueButton:
                day = 2;
                break;
            case R.id.wedButton:
                day = 3;
                break;
            case R.id.thuButton:
                day = 4;
                break;
            case R.id.friButton:
                day = 5;
                break;
            case R.id.satButton:
                day = 6;
                break;
        }
        selectDay(day);
        if(job != null)
            saveSalary(job.getSettings().getCurrency());

        // Outside weekly mode button 0 stands for the start date, so tapping it asks for a new
        // one.
        if (day == 0 && salary.period != Settings2.PeriodType.WEEK) {
            showDatePicker();
        }
    }

    /**
     * Opens a date picker seeded from the current interval; the chosen date becomes the new
     * interval and is saved.
     */
    private void showDatePicker() {
        DateValue yearMonth = DateValue.parse(salary.timeZone.getID());
        if(salary.period == Settings2.PeriodType.TWO_WEEK) {
            DateValue currentPayPeriodValue = new DateValue(salary.interval);
            // Steps back month by month until the month has enough days for the stored day, so a
            // start on the 31st opens in a 31-day month.
            while(yearMonth.getDaysInMonth() < currentPayPeriodValue.getDay()) {
                yearMonth.addMonths(-1);
            }
        } else {
            while (yearMonth.getDaysInMonth() < salary.interval) {
                yearMonth.addMonths(-1);
            }
        }

        DatePickerDialog.OnDateSetListener dateSetListener = (view, yearPicked, monthOfYear, dayOfMonth) -> {

            // DatePickerDialog months are zero-based, while DateValue months are handled as
            // one-based here, which matches the month - 1 below.
            monthOfYear++;

            // Monthly periods keep only the day of month; two-week periods keep the full date as a
            // DateValue millisecond value in the settings' time zone.
            if(salary.period == Settings2.PeriodType.MONTH)
                salary.interval = dayOfMonth;
            else {
                DateValue val = new DateValue(salary.timeZone.getID(), yearPicked, monthOfYear, dayOfMonth);
                salary.interval = val.getMillis();
            }

            // Redraws the labels with isSelected false, so the explicit save below is the only
            // one.
            selectPeriodType(salary.period.getCode(), false);

            if(job != null)
                saveSalary(job.getSettings().getCurrency());
        };

        int year = yearMonth.getYear();
        int month = yearMonth.getMonth();
        // In monthly mode interval is the day of month; two-week mode overrides year, month and
        // day from the stored date.
        int day = (int) salary.interval;
        if(salary.period == Settings2.PeriodType.TWO_WEEK) {
            DateValue val = new DateValue(salary.interval);
            year = val.getYear();
            month = val.getMonth();
            day = val.getDay();
        }

        datePickerDialog = new DatePickerDialog(requireContext(), R.style.DatePickerTheme,
                dateSetListener, year, month - 1, day);
        datePickerDialog.show();
    }

    /**
     * Button 0 is always visible; the others become INVISIBLE, keeping their layout space, unless
     * visible is true.
     */
    private void setDayButtonsVisible(boolean visible) {
        Button mainButton = dayButtons.get(0);
        for(Button btn : dayButtons) {
            boolean mainDay = btn == mainButton;
            boolean isVisible = mainDay || visible;
            btn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The label shows the float's default text, for example "12.5"; updateViews formats it with
     * the locale number formatter on the next redraw.
     */
    private void setHourlyWage(float wage) {
        salary.rate = wage;

        String text = String.format("%s", wage);
        hourlyWagesTextView.setText(text);

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    private void setPercentageRate1(float percentage) {
        salary.factorOne = percentage;
        percentageRate1TextView.setText(String.format(Locale.getDefault(), "%.0f%%", percentage * 100));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    /**
     * Stores the base hours in salary.tax. Setting 0 also clears the threshold in salary.discount
     * and its label, because that threshold can only be edited while salary.tax is non-zero.
     */
    private void setBaseSalaryHours(float hours) {

        salary.tax = hours;
        if(hours == 0) {
            salary.discount = 0;
            appliesAfterTextView.setText(formatDuration(0));
        }

        baseSalaryHoursTextView.setText(formatDuration(hours));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    private void setAppliesAfter(float hours) {

        salary.discount = hours;
        appliesAfterTextView.setText(formatDuration(hours));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    private void setPercentageRate2(float percentage) {
        salary.factorTwo = percentage;
        percentageRate2TextView.setText(String.format(Locale.getDefault(), "%.0f%%", percentage * 100));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    /**
     * Weekend factors follow the same fraction-as-percent rule; factorThree is shown in the
     * weekend base hours row.
     */
    private void setWeekendBaseHoursPercentage(float percentage) {
        salary.factorThree = percentage;
        weekendBaseHoursTextView.setText(String.format(Locale.getDefault(), "%.0f%%", percentage * 100));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    private void setWeekendPercentageRate1(float percentage) {
        salary.factorFour = percentage;
        weekendPercentageRate1TextView.setText(String.format(Locale.getDefault(), "%.0f%%", percentage * 100));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    private void setWeekendPercentageRate2(float percentage) {
        salary.factorFive = percentage;
        weekendPercentageRate2TextView.setText(String.format(Locale.getDefault(), "%.0f%%", percentage * 100));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    /**
     * Weekend counterpart of setBaseSalaryHours, stored in salary.minimum; unlike it, a 0 here
     * leaves salary.maximum untouched.
     */
    private void setWeekendBaseHours(float hours) {

        salary.minimum = hours;
        weekendBaseSalaryHoursTextView.setText(formatDuration(hours));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    private void setWeekendAppliesAfter(float hours) {

        salary.maximum = hours;
        appliesWeekendAfterTextView.setText(formatDuration(hours));

        if(job != null)
            saveSalary(job.getSettings().getCurrency());
    }

    /**
     * Without a company the flags live in the view model: showTotals for regular and showRates for
     * weekend. With a company they come from preferences keyed by the serialized company
     * reference, such as "<ref>-overtime", and default to true when absent.
     */
    private boolean isOvertimeEnabled(boolean isWeekend) {
        if (job == null) {
            return isWeekend ? salary.showRates : salary.showTotals;
        }
        String key = String.format(isWeekend ? "%s-weekend-overtime" : "%s-overtime", Stamp.serialize(job.toRef()));
        return preferences.getBoolean(key, true);
    }

    /**
     * Mirror of isOvertimeEnabled, writing to the same place it reads; apply() writes
     * asynchronously.
     */
    private void saveOvertimeEnabled(boolean isWeekend, boolean enabled) {
        if(job == null) {
            if(isWeekend) {
                salary.showRates = enabled;
            } else {
                salary.showTotals = enabled;
            }
        } else {
            String key = String.format(isWeekend ? "%s-weekend-overtime" : "%s-overtime", Stamp.serialize(job.toRef()));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, enabled);
            editor.apply();
        }
    }

    /**
     * Records one weekend day, then rebuilds salary.dayNumbers in Friday, Saturday, Sunday order
     * from selectedDays, so the list holds no duplicates. With a company, the list's text is
     * stored under "<ref>-weekend-days". loadWeekendDays parses that text as a JSON array, so its
     * toString must stay in that form.
     */
    private void setWeekendDaySelected(boolean selected, int day) {
        selectedDays.put(day, selected);

        // Friday is button 0, Saturday is 1 and any other day is 2.
        int index = day == Calendar.FRIDAY ? 0 : (day == Calendar.SATURDAY ? 1 : 2);
        weekendDayButtons.get(index).setSelected(selected);

        salary.dayNumbers.clear();
        if(selectedDays.get(Calendar.FRIDAY)) salary.dayNumbers.add(Calendar.FRIDAY);
        if(selectedDays.get(Calendar.SATURDAY)) salary.dayNumbers.add(Calendar.SATURDAY);
        if(selectedDays.get(Calendar.SUNDAY)) salary.dayNumbers.add(Calendar.SUNDAY);

        if(job == null) return;

        SharedPreferences.Editor editor = preferences.edit();
        String key = String.format("%s-weekend-days", Stamp.serialize(job.toRef()));
        editor.putString(key, salary.dayNumbers.toString());
        editor.apply();
    }

    /**
     * One listener per enum constant, keyed by the constant's name.
     */
    private void initListenerMap() {
        fieldListeners = new HashMap<>();
        for(SalaryField field : SalaryField.values()) {
            fieldListeners.put(field.name(), createListener(field));
        }
    }

    /**
     * Seeds per-company defaults, regular overtime on and weekend overtime off, then loads the
     * stored weekend days into salary.dayNumbers and selectedDays. Without a company nothing is
     * read. It runs before updateViews on each session update, so the seeded weekend value of
     * false wins over the true fallback in isOvertimeEnabled.
     */
    private void loadWeekendDays() {

        if(job == null) return;

        String overtimeKey = String.format("%s-overtime", Stamp.serialize(job.toRef()));
        if(!preferences.contains(overtimeKey)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(overtimeKey, true);
            editor.apply();
        }

        String enabledKey = String.format("%s-weekend-overtime", Stamp.serialize(job.toRef()));
        if(!preferences.contains(enabledKey)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(enabledKey, false);
            editor.apply();
        }

        String key = String.format("%s-weekend-days", Stamp.serialize(job.toRef()));
        // With no stored days, selectedDays and dayNumbers keep their current contents.
        if(!preferences.contains(key)) return;

        String json = preferences.getString(key, "");
        try {
            JSONArray jsonArray = new JSONArray(json);
            salary.dayNumbers.clear();
            for(int i=0; i<jsonArray.length(); i++) {
                // Each entry is read as a string and parsed, so "[6, 7]" yields Calendar.FRIDAY
                // and Calendar.SATURDAY.
                salary.dayNumbers.add(Integer.parseInt(jsonArray.getString(i)));
            }
            selectedDays.put(Calendar.FRIDAY, salary.dayNumbers.contains(Calendar.FRIDAY));
            selectedDays.put(Calendar.SATURDAY, salary.dayNumbers.contains(Calendar.SATURDAY));
            selectedDays.put(Calendar.SUNDAY, salary.dayNumbers.contains(Calendar.SUNDAY));

        } catch (Exception e) {
            // A malformed stored value is only logged; by then dayNumbers may already be cleared
            // or partly filled.
            CommonUtils.logError(e.getMessage());
        }
    }

    /**
     * Copies selectedDays onto the three weekend buttons, treating missing days as unselected.
     */
    private void updateWeekendDaySelection() {
        weekendDayButtons.get(0).setSelected(selectedDays.get(Calendar.FRIDAY, false));
        weekendDayButtons.get(1).setSelected(selectedDays.get(Calendar.SATURDAY, false));
        weekendDayButtons.get(2).setSelected(selectedDays.get(Calendar.SUNDAY, false));
    }

    /**
     * Shows a one-button alert whose result is ignored.
     */
    private void showErrorMessage(String message) {
        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(message, getString(R.string.ok), "", true, (Bundle result) -> {
            // Do nothing
        });
        newFragment.show(requireActivity().getSupportFragmentManager());
    }

    /**
     * Subscribes to the session and restores state after recreation. Each new session value
     * re-decides editable, reloads preferences and redraws.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        salaryViewModel.getSession().observe(getViewLifecycleOwner(), (Company session) -> {
            job = session;
            // Editing stays on when there is no company, and also when isArchived() is true;
            // saveSalary applies the same isArchived() check.
            editable = true;
            if (job != null && !job.isArchived()) {
                editable = false;
            }

            loadWeekendDays();
            updateViews(session);
        });

        // A value held in salary.settings takes precedence and is cast to String; setCurrency
        // saves it only when a company is already set.
        setCurrency(salary.settings == null ? salary.currency : (String) salary.settings.getValue());

        if (savedInstanceState != null) {

            // Dialog tags are field names. The loop stops at the first restored dialog it finds
            // and gives it that field's callback.
            for (Map.Entry<String, com.jalvifen.simpletime.interfaces.ValueCallback<Bundle>> entry : fieldListeners.entrySet()) {
                String tag = entry.getKey();
                Fragment dialogFragment = requireActivity().getSupportFragmentManager().findFragmentByTag(tag);
                if (dialogFragment != null) {
                    ((BaseDialog) dialogFragment).setCallback(entry.getValue());
                    break;
                }
            }

            // The picker is not reopened here but in onResume.
            if (savedInstanceState.getBoolean("showDatePickerDialog", false))
                showDatePickerOnResume = true;

            // Saved weekend days are merged into selectedDays; a later session update can
            // overwrite them from preferences.
            ArrayList<Integer> daysSelectedList = savedInstanceState.getIntegerArrayList("selectedDays");
            if(daysSelectedList != null) {
                for (int dayOfWeek : daysSelectedList) {
                    selectedDays.append(dayOfWeek, true);
                }
            }
        }
        updateWeekendDaySelection();
    }

    /**
     * Fetches the activity-scoped view models and preferences and builds the listener map before
     * any view or dialog callback needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.salary = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        this.salaryViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        this.preferences = ScheduleHelper.getPreferences(requireContext());
        this.selectedDays = new SparseBooleanArray();
        initListenerMap();
    }

    /**
     * Records whether the date picker is open and which weekend days are selected;
     * onActivityCreated reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (datePickerDialog != null && datePickerDialog.isShowing())
            outState.putBoolean("showDatePickerDialog", true);

        ArrayList<Integer> daysSelectedList = new ArrayList<>();
        for(int i=0; i<selectedDays.size(); i++) {
            int dayOfWeek = selectedDays.keyAt(i);
            if(selectedDays.get(dayOfWeek))
                daysSelectedList.add(dayOfWeek);
        }
        outState.putIntegerArrayList("selectedDays", daysSelectedList);
    }

    /**
     * Rebuilds the whole Settings2 record from salary and passes it to saveJobRecord. Callers
     * check job for null first. It returns without saving when the company has no settings or
     * isArchived() is false. Fields are paired as written below, for example salary.tax with
     * setFixedRate, salary.discount with setMinRate, salary.minimum with setMaxRate and
     * salary.maximum with setRoundingStep, so code reading the record must use the same pairing.
     */
    private void saveSalary(String currency) {
        Settings2 company = job.getSettings();
        if (company == null)
            return;

        if(!job.isArchived())
            return;

        Settings2 updatedCompany = new Settings2();

        updatedCompany.setCompanyId(job.toRef().getId());
        updatedCompany.setEnabled(job.isArchived());
        // The color is copied from the stored settings and the start day is always 0, so this
        // screen never changes either one.
        updatedCompany.setColor(company.getColor());
        updatedCompany.setStartDay(0);
        updatedCompany.setBaseRate(this.salary.rate);
        updatedCompany.setFixedRate(this.salary.tax);
        updatedCompany.setCurrency(currency);

        updatedCompany.setRateType(this.salary.unit);
        updatedCompany.setPeriodType(this.salary.period);
        // interval is stored as is, so its meaning depends on the period type saved beside it.
        updatedCompany.setPeriodLength(this.salary.interval);
        updatedCompany.setMinRate(this.salary.discount);


        updatedCompany.setFirstOvertimeMultiplier(this.salary.factorOne);
        updatedCompany.setSecondOvertimeMultiplier(this.salary.factorTwo);
        updatedCompany.setThirdOvertimeMultiplier(this.salary.factorThree);
        updatedCompany.setFourthOvertimeMultiplier(this.salary.factorFour);
        updatedCompany.setFifthOvertimeMultiplier(this.salary.factorFive);
        updatedCompany.setMaxRate(this.salary.minimum);
        updatedCompany.setRoundingStep(this.salary.maximum);

        salaryViewModel.saveJobRecord(this.job.toRef(), updatedCompany);
    }

}
