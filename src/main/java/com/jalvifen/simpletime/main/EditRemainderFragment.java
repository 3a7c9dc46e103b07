/*
 * Lets the user set a start and end time for chosen weekdays and saves them as the shift entries
 * plus two per-employee flags that drive shift notifications. The lifecycle order matters:
 * onAttach creates the shifts list, onCreate fills it with copies of the view model's days and
 * creates selectedDays, onCreateView builds the views and dayButtons, and onActivityCreated fills
 * the first state from the saved Bundle or from preferences and those copies. A mode checkbox
 * switches between editing one day and editing several days that share one time pair. All edits
 * stay on the copies until confirm writes them back, stores the flags and reschedules
 * notifications.
 */
package com.jalvifen.simpletime.main;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dialogs.NotificationPermissionDialog;
import com.jalvifen.simpletime.interfaces.NotificationHelper;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.DayEntry;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;

public class EditRemainderFragment extends Fragment implements View.OnClickListener {

    private Switch remainderSwitch;

    private CheckBox modeCheckBox;
    private TextView startShiftTextView;
    private TextView endShiftTextView;

    private ImageButton clearStartButton, clearEndButton, editStartShiftButton, editEndShiftButton;
    /**
     * Filled in onCreateView in Sunday-to-Saturday order; the button at index i carries tag i + 1,
     * so a day number d maps to dayButtons.get(d - 1) and shifts.get(d - 1).
     */
    private ArrayList<Button> dayButtons;

    private SharedPreferences prefs;

    /**
     * The times shown in the two labels; they change only through setShift, which stores a copy,
     * and null means the time is undefined.
     */
    private DateValue startShift, endShift;
    private SettingsViewModel shiftViewModel;
    private EmployeeViewModel employeeViewModel;
    /**
     * When true only one day can be selected and the time editors show that day's times; when
     * false several days can be toggled and they share one start and end time.
     */
    private boolean remainderMode;
    /**
     * Keys are day numbers 1 to 7; a false value and a missing key both mean not selected.
     */
    private SparseBooleanArray selectedDays;


    /**
     * Working copies of the view model's day entries, indexed by day number minus one; only
     * saveRemainder writes them back.
     */
    private ArrayList<DayEntry> shifts;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        prefs = ScheduleHelper.getPreferences(context);
        // This list must exist before onCreate adds the copied entries to it.
        shifts = new ArrayList<>();
    }

    /**
     * Runs after onCreateView, so the views, dayButtons, selectedDays and shifts all exist by now.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays true on the restore path and whenever there is no current employee, so the switch
        // then starts on.
        boolean checked = true;

        if (savedInstanceState != null) {
            remainderMode = savedInstanceState.getBoolean("mode", false);

            String startShiftString = savedInstanceState.getString("startShift", "");
            // An empty string means the value was null when saved, because onSaveInstanceState writes nothing for a
            // null time.
            if (!startShiftString.equals("")) {
                this.startShift = new DateValue(startShiftString, "yyyy-MM-dd HH:mm:ss");
            }

            String endShiftString = savedInstanceState.getString("endShift", "");
            if (!endShiftString.equals("")) {
                this.endShift = new DateValue(endShiftString, "yyyy-MM-dd HH:mm:ss");
            }

            // The saved list holds only the days that were selected, so every restored key is
            // true.
            ArrayList<Integer> list = savedInstanceState.getIntegerArrayList("selectedDays");

            if (list != null) {
                for (int i : list) {
                    selectedDays.append(i, true);
                }
            }

            restoreSelection();
        } else {

            if (employeeViewModel.getCurrentEmployee() != null) {
                // Both preference keys combine the serialized employee reference with a fixed
                // suffix; saveRemainder writes the same two keys.
                String modeKey = String.format("%s-remainder-mode", Stamp.serialize(employeeViewModel.getCurrentEmployee().toRef()));
                remainderMode = prefs.getBoolean(modeKey, false);

                String key = String.format("%s-enable-remainder", Stamp.serialize(employeeViewModel.getCurrentEmployee().toRef()));
                checked = prefs.getBoolean(key, false);
            }

            DateValue startShift = null;
            DateValue endShift = null;

            if (remainderMode) {
                // The current day of week is used as a button tag, so it is expected to fall in 1
                // to 7; in single-day mode the screen opens on today.
                int day = DateValue.parse(DateValue.getDefaultTimeZone().getID()).getDayOfWeek();
                selectedDays.append(day, true);

                DayEntry current = shifts.get(day - 1);
                dayButtons.get(day - 1).setSelected(true);

                if (current != null) {
                    startShift = current.getStart();
                    endShift = current.getEnd();
                }
            } else {
                // Every day with times is selected, and the displayed times come from the last day
                // with non-null values: with Monday 08:00–16:00 and Friday 09:00–17:00, the labels
                // show 09:00 and 17:00.
                for (int i = 0; i < dayButtons.size(); i++) {
                    DayEntry current = shifts.get(i);
                    if (current != null) {

                        dayButtons.get(i).setSelected(current.hasTimes());
                        selectedDays.append(i + 1, current.hasTimes());

                        if (current.getStart() != null)
                            startShift = current.getStart();
                        if (current.getEnd() != null)
                            endShift = current.getEnd();
                    }
                }
            }

            setShift(startShift, true);
            setShift(endShift, false);

            setControlsEnabled(checked);
        }

        // CompoundButton.setChecked calls the listener only when the state changes, so with the
        // mode on this also runs setRemainderMode(true), which keeps only the first selected day.
        remainderSwitch.setChecked(checked);
        modeCheckBox.setChecked(remainderMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shiftViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        // Both selectedDays and shifts are filled here, and onActivityCreated relies on them.
        selectedDays = new SparseBooleanArray();

        // Each entry is copied, so edits on this screen leave shiftViewModel.days untouched until
        // the user confirms.
        for (DayEntry day : shiftViewModel.days) {
            shifts.add(new DayEntry(day));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_remiander, container, false);

        remainderSwitch = view.findViewById(R.id.enableRemainderSwitch);
        modeCheckBox = view.findViewById(R.id.modeCheckBox);
        startShiftTextView = view.findViewById(R.id.startShiftTextView);
        endShiftTextView = view.findViewById(R.id.endShiftTextView);
        clearStartButton = view.findViewById(R.id.clearStartButton);
        clearEndButton = view.findViewById(R.id.clearEndButton);
        editStartShiftButton = view.findViewById(R.id.editStartShiftButton);
        editEndShiftButton = view.findViewById(R.id.editEndShiftButton);
        Button confirmButton = view.findViewById(R.id.confirmButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        Button nextButton = view.findViewById(R.id.nextButton);

        remainderSwitch.setOnCheckedChangeListener((v, checked) -> {
            setControlsEnabled(checked);
        });

        modeCheckBox.setOnCheckedChangeListener((v, checked) -> {
            if (v.isPressed()) {

            }
            setRemainderMode(checked);
        });

        // Listed Sunday first, which gives Sunday tag 1 and Saturday tag 7.
        int[] tags = {R.id.sunButton, R.id.monButton, R.id.tueButton, R.id.wedButton, R.id.thuButton, R.id.friButton, R.id.satButton };

        //assign tags to buttons
        dayButtons = new ArrayList<>();
        for (int i = 0; i < tags.length; i++) {
            Button btn = view.findViewById(tags[i]);
            btn.setTag(i + 1);

            dayButtons.add(btn);

            btn.setOnClickListener(this);
        }

        // Clearing a time and then calling applySelection writes null into the selected days at
        // once.
        clearStartButton.setOnClickListener(v -> {
            setShift(null, true);
            applySelection();
        });
        clearEndButton.setOnClickListener(v -> {
            setShift(null, false);
            applySelection();
        });
        editStartShiftButton.setOnClickListener(v -> showTimePicker(true));
        editEndShiftButton.setOnClickListener(v -> showTimePicker(false));

        // When notifications are off, the permission dialog opens and nothing is saved or closed,
        // so the user has to confirm again afterwards.
        confirmButton.setOnClickListener(v -> {
            if(!NotificationHelper.areNotificationsEnabled(requireContext())){
                NotificationPermissionDialog dialog = new NotificationPermissionDialog();
                dialog.show(requireActivity().getSupportFragmentManager(),"XXXXX");
            } else {
                saveRemainder();
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Without a current job the Next button replaces Confirm and Cancel; Next only forwards to
        // the confirm listener, because performClick runs a listener even on a hidden view.
        Stamp stamp = employeeViewModel.getCurrentJob();
        nextButton.setVisibility(stamp == null ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(stamp == null ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(stamp == null ? View.GONE : View.VISIBLE);

        nextButton.setOnClickListener(v -> {
            confirmButton.performClick();
        });
        cancelButton.setOnClickListener(v -> {
            requireActivity().getSupportFragmentManager().popBackStack();
        });

        startShiftTextView.setOnClickListener(v -> editStartShiftButton.performClick());
        endShiftTextView.setOnClickListener(v -> editEndShiftButton.performClick());

        return view;
    }

    /**
     * Only Buttons whose tag is an Integer count as day buttons, and any other view is ignored. In
     * single-day mode choosing a day loads its stored times into the editors without writing
     * anything; otherwise the current times are written to the new selection straight away.
     */
    @Override
    public void onClick(View view) {
        boolean isDayButton;

        if (view instanceof Button) {
            isDayButton = ((Button) view).getTag() instanceof Integer;
        } else {
            isDayButton = false;
        }

        if (!isDayButton) return;

        int tag = (Integer) view.getTag();
        Button button = (Button) view;

        toggleDay(button);

        if (remainderMode) {
            DayEntry day = shifts.get(tag - 1);
            setShift(day.getStart(), true);
            setShift(day.getEnd(), false);
        } else {
            applySelection();
        }

    }

    /**
     * In single-day mode this works like a radio group: the tapped day is selected and the other
     * six are set false in both the buttons and selectedDays, even if the tapped day was already
     * on. Otherwise only the tapped day flips.
     */
    private void toggleDay(Button button) {
        int tag = (Integer) button.getTag();

        if (remainderMode) {
            for (Button b : dayButtons) {
                int t = (Integer) b.getTag();

                boolean sel = t == tag;

                b.setSelected(sel);

                selectedDays.put(t, sel);
            }
        } else {
            boolean sel = !button.isSelected();

            button.setSelected(sel);
            selectedDays.put(tag, sel);
        }
    }

    /**
     * The copy stops the field from sharing an object with the DayEntry it came from. A null date
     * shows the undefined text and hides the clear button with INVISIBLE, so the layout keeps its
     * space.
     */
    private void setShift(DateValue date, boolean isStart) {
        if (date != null) date = date.copy();

        String pattern = DateValue.getTimePattern(requireContext());

        String str = date == null ? getString(R.string.undefined) : date.format(pattern);

        if (isStart) {
            startShiftTextView.setText(str);
            clearStartButton.setVisibility(date != null ? View.VISIBLE : View.INVISIBLE);

            startShift = date;
        } else {
            endShiftTextView.setText(str);
            clearEndButton.setVisibility(date != null ? View.VISIBLE : View.INVISIBLE);

            endShift = date;
        }
    }

    /**
     * Leaves remainderSwitch itself enabled so the controls can be turned back on; the day buttons
     * only change their enabled state, while labels and icons also swap colour and drawable.
     */
    private void setControlsEnabled(boolean enabled) {
        int textColor;
        int editIcon;
        int clearIcon;

        modeCheckBox.setEnabled(enabled);

        startShiftTextView.setEnabled(enabled);
        endShiftTextView.setEnabled(enabled);

        editStartShiftButton.setEnabled(enabled);
        editEndShiftButton.setEnabled(enabled);
        clearStartButton.setEnabled(enabled);
        clearEndButton.setEnabled(enabled);

        Context context = requireContext();

        if (enabled) {
            textColor = ContextCompat.getColor(context, R.color.dark_text);
            editIcon = R.drawable.ic_edit_black;
            clearIcon = R.drawable.ic_close;
        } else {
            textColor = ContextCompat.getColor(context, R.color.disabled_color);
            editIcon = R.drawable.ic_edit_disabled;
            clearIcon = R.drawable.ic_close_disabled;
        }

        for (Button button : dayButtons) {
            button.setEnabled(enabled);
        }

        startShiftTextView.setTextColor(textColor);
        endShiftTextView.setTextColor(textColor);
        editStartShiftButton.setImageResource(editIcon);
        editEndShiftButton.setImageResource(editIcon);
        clearStartButton.setImageResource(clearIcon);
        clearEndButton.setImageResource(clearIcon);
    }

    /**
     * Turning the mode on keeps the first selected button in tag order, loads that day's times and
     * deselects every other day; with no day selected all days end up deselected and the times
     * stay as they were.
     */
    private void setRemainderMode(boolean remainder) {
        remainderMode = remainder;

        if (remainder) {

            int selected = -1;

            for (Button button : dayButtons) {
                if(selected == -1 && button.isSelected()) {
                    selected = (Integer) button.getTag();

                    DayEntry day = shifts.get(selected - 1);
                    setShift(day.getStart(), true);
                    setShift(day.getEnd(), false);
                } else {
                    button.setSelected(false);
                    selectedDays.put((Integer) button.getTag(), false);
                }
            }

        } else {
            // Turning the mode off loads the selected day's times, or those of the first day with
            // times if it has none, and then selects exactly the days that have times. Example:
            // Tuesday selected but empty, with only Monday set to 08:00–16:00, gives labels 08:00
            // and 16:00 with Monday alone selected.
            int selectDay = -1;

            for (Button button : dayButtons) {
                if (button.isSelected()) {
                    selectDay = (Integer) button.getTag();
                }
            }

            if (selectDay != -1) {
                DayEntry day = shifts.get(selectDay - 1);

                if (day != null && day.hasTimes()) {
                    setShift(day.getStart(), true);
                    setShift(day.getEnd(), false);
                } else {
                    // fall back to the first enabled day; leave the shifts untouched if there is none
                    for (DayEntry e : shifts) {
                        if (e.hasTimes()) {
                            setShift(e.getStart(), true);
                            setShift(e.getEnd(), false);
                            break;
                        }
                    }
                }
            }

            // entry.getDay() picks the button, so each entry's day number must lie in 1 to 7.
            for (DayEntry entry : shifts) {
                dayButtons.get(entry.getDay()-1).setSelected(entry.hasTimes());
                selectedDays.put(entry.getDay(), entry.hasTimes());
            }
        }
    }

    /**
     * The picker opens at the current value, or at 08:00 for the start and 16:00 for the end when
     * that time is undefined. A chosen time becomes a new DateValue with hour and minute set,
     * which applySelection then writes to the selected days.
     */
    private void showTimePicker(boolean isStart) {
        TimePickerDialog.OnTimeSetListener timeListener = (timePicker, hourOfDay, minute) -> {
            DateValue date = new DateValue();
            date.setHour(hourOfDay);
            date.setMinute(minute);
            
            setShift(date, isStart);

            applySelection();
        };

        int hour = isStart ? 8 : 16;
        int minute = 0;

        if (isStart && startShift != null) {
            hour = startShift.getHour();
            minute = startShift.getMinute();
        } else if (!isStart && endShift != null) {
            hour = endShift.getHour();
            minute = endShift.getMinute();
        }

        new TimePickerDialog(requireContext(), R.style.DatePickerTheme,
                timeListener, hour, minute, DateValue.is24HourFormat(requireContext())).show();
    }

    /**
     * The working entries themselves, not further copies, replace the contents of
     * shiftViewModel.days.
     */
    private void saveRemainder() {
        Company company = employeeViewModel.getCurrentEmployee();
        shiftViewModel.days.clear();
        shiftViewModel.days.addAll(shifts);
        boolean enabled = remainderSwitch.isChecked();

        // Without a current employee the switch and mode flags are kept only in the view model's
        // showNotes and roundAmounts fields, and nothing is scheduled.
        if (company == null) {
            shiftViewModel.showNotes = enabled;
            shiftViewModel.roundAmounts = remainderMode;

        } else {
            // The flags are stored under the same keys that onActivityCreated reads.
            ScheduleHelper.rescheduleWeek(requireContext(), company.toRef());

            SharedPreferences.Editor editor = prefs.edit();

            String key = String.format("%s-enable-remainder", Stamp.serialize(company.toRef()));

            editor.putBoolean(String.format("%s-remainder-mode", Stamp.serialize(company.toRef())), remainderMode);
            editor.putBoolean(key, enabled);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();

            // The week is rescheduled in either case, but shift notifications are scheduled only
            // while the switch is on.
            if (enabled)
                ScheduleHelper.scheduleShiftNotifications(requireContext(), employeeViewModel.getUserId(), company, shifts);
        }
    }

    /**
     * In single-day mode only the selected days change, each getting its own copies of the times,
     * and the other days keep their values. Otherwise the buttons decide: every selected day gets
     * the current times and every unselected day is cleared.
     */
    private void applySelection() {
        if (remainderMode) {
            for (int i = 0; i < selectedDays.size(); i++) {
                int day = selectedDays.keyAt(i);

                boolean sel = selectedDays.get(day, false);

                if (sel) {
                    DateValue s = startShift == null ? null : startShift.copy();
                    DateValue e = endShift == null ? null : endShift.copy();

                    shifts.get(day - 1).setStart(s);
                    shifts.get(day - 1).setEnd(e);
                }
            }
        } else {
            for (int i = 0; i < dayButtons.size(); i++) {
                DayEntry day = shifts.get(i);
                if (dayButtons.get(i).isSelected()) {

                    // These are the fragment's own fields, so every selected day receives the same
                    // DateValue objects.
                    day.setStart(startShift);
                    day.setEnd(endShift);

                } else {
                    day.clear();
                }
            }
        }
    }

    /**
     * Used on the restore path; it marks a button selected for each key, since the saved list only
     * holds selected days.
     */
    private void restoreSelection() {
        setShift(startShift, true);
        setShift(endShift, false);

        for (int i = 0; i < selectedDays.size(); i++) {
            int day = selectedDays.keyAt(i);

            dayButtons.get(day - 1).setSelected(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null times are left out, so onActivityCreated restores them as null. The format must match the pattern onActivityCreated
        // parses.
        outState.putBoolean("mode", modeCheckBox.isChecked());

        if (startShift != null) outState.putString("startShift",
                startShift.format("yyyy-MM-dd HH:mm:ss"));

        if (endShift != null) outState.putString("endShift",
                endShift.format("yyyy-MM-dd HH:mm:ss"));

        // Only selected days are written, which is why the restore path can treat every key as
        // selected.
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < selectedDays.size(); i++) {
            int index = selectedDays.keyAt(i);
            if (selectedDays.get(index)) {
                list.add(index);
            }
        }

        outState.putIntegerArrayList("selectedDays", list);

    }
}
