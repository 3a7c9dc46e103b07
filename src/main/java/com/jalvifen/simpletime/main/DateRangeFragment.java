/*
 * Lets the user pick a start and end date, either freely or as the current payroll period, and
 * saves the chosen range to shared preferences. onCreate loads the initial dates and mode from the
 * fragment arguments, onCreateView wires the views and listeners, and onActivityCreated draws the
 * first state once both dates and views exist. The radio buttons, the date picker and updateViews
 * all read and write the same startDate, endDate and isCurrentPayroll fields. Confirm saves the
 * range under keys built from the stored jobID and pops the back stack; cancel pops it without
 * saving.
 */
package com.jalvifen.simpletime.main;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.utils.ScheduleHelper;

public class DateRangeFragment extends Fragment {

    private RadioButton customRangeRadio;
    private RadioButton payrollRadio;
    private TextView startDateText;
    private TextView endDateText;
    private ImageButton editStartButton;
    private ImageButton editEndButton;
    private DatePickerDialog datePickerDialog;
    private DateValue startDate;
    private DateValue endDate;
    private DateValue payrollStartDate;
    private DateValue payrollEndDate;
    private boolean isCurrentPayroll;
    private boolean enableCurrentPayroll;

    /**
     * Shows an alert with a single OK button whose callback does nothing, so the user only sees
     * the message.
     */
    private void showValidationError(String message) {
        AlertDialogFragment.newInstance(message, getString(R.string.ok), "", true, bundle -> {

        }).show(requireActivity().getSupportFragmentManager());
    }

    /**
     * Opens a date picker on the start or end date and writes the picked day back into that same
     * DateValue object. DateValue months run from 1 to 12 and DatePickerDialog months from 0 to
     * 11, so March (3) opens the picker at 2, and a picked 2 is turned back into 3.
     */
    private void showDatePicker(boolean isStartPicker) {
        DateValue dateValue = isStartPicker ? startDate : endDate;
        int year = dateValue.getYear();
        int month = dateValue.getMonth() - 1;
        int day = dateValue.getDay();
        DatePickerDialog.OnDateSetListener listener = (view, year1, month1, dayOfMonth) -> {
            month1++;
            // Picking the day that is already set changes nothing and skips the redraw.
            if (dateValue.getYear() == year1 && dateValue.getMonth() == month1 && dateValue.getDay() == dayOfMonth) {
                return;
            }
            dateValue.setYear(year1);
            dateValue.setMonth(month1);
            dateValue.setDay(dayOfMonth);
            updateViews();
        };

        datePickerDialog = new DatePickerDialog(requireContext(), R.style.StartDatePickerTheme, listener, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Redraws everything from the fields. In payroll mode the dates are fixed, so the edit buttons
     * are disabled and the dates and icons turn grey; in custom mode they are enabled and dark.
     * Calling setChecked here also fires the radio listeners, which ignore it because the button
     * is not pressed.
     */
    private void updateViews() {
        customRangeRadio.setChecked(!isCurrentPayroll);
        payrollRadio.setChecked(isCurrentPayroll);
        payrollRadio.setEnabled(enableCurrentPayroll);
        String pattern = DateValue.getDatePattern(requireContext());
        startDateText.setText(startDate.format(pattern));
        endDateText.setText(endDate.format(pattern));
        boolean enable = !isCurrentPayroll;
        int tintColor = enable ? ContextCompat.getColor(requireContext(), R.color.dark_text) :
                ContextCompat.getColor(requireContext(), R.color.disabled_color);
        int iconID = enable ? R.drawable.ic_edit_black : R.drawable.ic_edit_disabled;
        editStartButton.setEnabled(enable);
        editEndButton.setEnabled(enable);
        editStartButton.setImageResource(iconID);
        editEndButton.setImageResource(iconID);
        startDateText.setTextColor(tintColor);
        endDateText.setTextColor(tintColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_date_range, container, false);
        customRangeRadio = view.findViewById(R.id.customRangeButton);
        payrollRadio = view.findViewById(R.id.currentPayrollButton);
        startDateText = view.findViewById(R.id.startDateTextView);
        endDateText = view.findViewById(R.id.endDateTextView);
        editStartButton = view.findViewById(R.id.editStartDateButton);
        editEndButton = view.findViewById(R.id.editEndDateButton);
        Button confirmButton = view.findViewById(R.id.confirmButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);


        customRangeRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Only taps by the user count; the setChecked calls made by updateViews pass through
            // here without changing the mode.
            if (!compoundButton.isPressed())
                return;
            isCurrentPayroll = false;
            updateViews();
        });
        payrollRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!compoundButton.isPressed())
                return;
            isCurrentPayroll = true;
            // The range is replaced by the payroll dates only when both were supplied; otherwise
            // the current dates stay but become read-only.
            if (payrollStartDate != null && payrollEndDate != null) {
                startDate = new DateValue(payrollStartDate);
                endDate = new DateValue(payrollEndDate);
            }
            updateViews();
        });
        editStartButton.setOnClickListener(b -> {
            showDatePicker(true);
        });
        editEndButton.setOnClickListener(b -> {
            showDatePicker(false);
        });
        // Tapping a date's text acts like tapping its edit button.
        startDateText.setOnClickListener(b -> {
            editStartButton.performClick();
        });
        endDateText.setOnClickListener(b -> {
            editEndButton.performClick();
        });
        cancelButton.setOnClickListener(b -> {
            requireActivity().getSupportFragmentManager().popBackStack();
        });
        confirmButton.setOnClickListener(b -> {
            // Saving requires both dates to be set and startDate to be before endDate; otherwise an
            // alert is shown and nothing is stored.
            boolean validTimeRangeEdit = startDate != null && endDate != null && startDate.isBefore(endDate);
            if (!validTimeRangeEdit) {
                showValidationError(getString(R.string.time_validation_message));
                return;
            }
            SharedPreferences prefs = ScheduleHelper.getPreferences(requireContext());
            SharedPreferences.Editor editor = prefs.edit();
            // Keys are prefixed with the current job, so jobID "42" saves to "42-start-range" and
            // "42-end-range", in the same pattern the arguments are read with.
            String jobID = prefs.getString("jobID", "");
            editor.putString(String.format("%s-start-range", jobID), startDate.format("yyyy-MM-dd HH:mm:ss"));
            editor.putString(String.format("%s-end-range", jobID), endDate.format("yyyy-MM-dd HH:mm:ss"));
            editor.apply();
            requireActivity().getSupportFragmentManager().popBackStack();
        });
        return view;
    }

    /**
     * Runs after onCreateView, so the views are bound and the dates from onCreate are set before
     * the first redraw.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            startDate = new DateValue(arguments.getString("start"), "yyyy-MM-dd HH:mm:ss");
            endDate = new DateValue(arguments.getString("end"), "yyyy-MM-dd HH:mm:ss");
            isCurrentPayroll = arguments.getBoolean("isCurrentPayroll");
            enableCurrentPayroll = arguments.getBoolean("enableCurrentPayroll");
            // The payroll dates are read only when both keys are present; with one or none they
            // stay null and the payroll radio keeps the current dates.
            if (arguments.containsKey("startCurrentPayroll") && arguments.containsKey("endCurrentPayroll")) {
                payrollStartDate = new DateValue(arguments.getString("startCurrentPayroll"), "yyyy-MM-dd HH:mm:ss");
                payrollEndDate = new DateValue(arguments.getString("endCurrentPayroll"), "yyyy-MM-dd HH:mm:ss");
            }
        } else {
            // With no arguments the fragment starts in custom mode with the payroll option
            // enabled.
            startDate = new DateValue();
            endDate = new DateValue();
            isCurrentPayroll = false;
            enableCurrentPayroll = true;
        }
    }
}
