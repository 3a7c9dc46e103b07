/*
 * Lets the user view and edit overtime settings: regular base hours, an overtime threshold and two
 * rate percentages, plus a weekend section with its own percentages, hours and
 * Friday/Saturday/Sunday toggles. Every value lives in an activity-scoped SettingsViewModel; the
 * fragment only mirrors it into widgets through refreshViews. Each edit button opens a dialog
 * tagged with a RateField name, and that tag selects the matching callback. The callback converts
 * the text, calls a setter that writes the model, and redraws. saveSettings then copies the model
 * either into the company's Settings2 and shared preferences, or into a fetched job that is
 * broadcast.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditDurationDialog;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.dialogs.BaseDialog;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class EditOverTimeFragment extends Fragment
{

	/**
	 * Each constant picks the dialog, initial value and setter for one editable value; name() is
	 * both the dialog tag and the key into callbacks.
	 */
	private enum RateField
	{
		PERCENTAGE_RATE1,
		PERCENTAGE_RATE2,
		BASE_HOURS,
		OVERTIME,
		WEEKEND_BASE_HOURS_PERCENTAGE,
		WEEKEND_PERCENTAGE_RATE1,
		WEEKEND_PERCENTAGE_RATE2,
		WEEKEND_BASE_HOURS,
		WEEKEND_OVERTIME
	}

	private EmployeeViewModel dataViewModel;
	/**
	 * Shared model holding the edited values: tax and discount are regular base hours and
	 * threshold in minutes, factorOne/factorTwo the regular rates, factorThree the weekend base
	 * percentage, factorFour/factorFive the weekend rates, minimum and maximum the weekend hours
	 * and threshold in minutes, showTotals and showRates the regular and weekend switches.
	 */
	private SettingsViewModel overTimeSettings = null;
	/**
	 * From the "editable" argument; when false, editing widgets are hidden or disabled and
	 * showEditDialog returns early.
	 */
	private boolean editable = true;
	private ConstraintLayout weekendContainer;
	private TextView extraTimeSwitchText;
	private Switch extraTimeSwitch;
	private TextView baseSalaryHoursText;
	private TextView percentageRate1Text;
	private TextView percentageRate2Text;
	private TextView appliesAfterText;
	private TextView weekendBaseHoursText;
	private TextView weekendPercentageRate1Text;
	private TextView weekendPercentageRate2Text;
	private TextView weekendBaseSalaryHoursText;
	private TextView appliesWeekendAfterText;
	private ImageButton editPercentageRate1Button;
	private ImageButton editBaseSalaryHoursButton;
	private ImageButton editPercentageRate2Button;
	private ImageButton editAppliesAfterButton;
	private ImageButton editWeekendBaseHoursButton;
	private ImageButton editWeekendBaseSalaryHoursButton;
	private ImageButton editWeekendPercentageRate1Button;
	private ImageButton editWeekendPercentageRate2Button;
	private ImageButton editAppliesWeekendAfterButton;
	private Switch weekendExtraTimeSwitch;
	private ArrayList<TextView> weekendTextViews;
	private ArrayList<ImageButton> weekendRateButtons;
	private ArrayList<Button> weekendDayButtons;
	/**
	 * Keyed by Calendar day constant; only FRIDAY, SATURDAY and SUNDAY are ever put.
	 */
	private SparseBooleanArray selectedDays;
	/**
	 * From the "employeeID" argument, -1 when absent and 0 if there are no arguments; values below
	 * 1 are treated as no employee by saveSettings.
	 */
	private long employeeId;
	private ArrayList<TextView> rateTextViews;
	private ArrayList<ImageButton> rateButtons;
	/**
	 * Filled by initCallbacks with one listener per RateField, keyed by the same name string
	 * showEditDialog uses as the dialog tag.
	 */
	private HashMap<String, ValueCallback<Bundle>> callbacks;

	private ValueCallback<Bundle> createValueListener(final RateField rateField)
	{
		// Null results, such as a cancelled dialog, change nothing.
		return resultData -> {
			if (resultData == null) {
				return;
			}
			// Percentage fields divide by 100, so "150" becomes 1.5; hour fields pass the parsed
			// number to setters that multiply by 60, so the string is taken as hours, e.g. "7.5"
			// stores 450 minutes.
			String stringValue = resultData.getString("value", "");
			try {
				switch (rateField) {
					case PERCENTAGE_RATE1:
						setPercentageRate1(Float.parseFloat(stringValue) / 100.0F);
						break;
					case PERCENTAGE_RATE2:
						setPercentageRate2(Float.parseFloat(stringValue) / 100.0F);
						break;
					case BASE_HOURS:
						float value = Float.parseFloat(stringValue);
						setBaseHours(value);
						break;
					case OVERTIME:
						value = Float.parseFloat(stringValue);
						setOvertime(value);
						break;
					case WEEKEND_BASE_HOURS_PERCENTAGE:
						setWeekendBaseHoursPercentage(Float.parseFloat(stringValue) / 100);
						break;
					case WEEKEND_PERCENTAGE_RATE1:
						setWeekendPercentageRate1(Float.parseFloat(stringValue) / 100);
						break;
					case WEEKEND_PERCENTAGE_RATE2:
						setWeekendPercentageRate2(Float.parseFloat(stringValue) / 100);
						break;
					case WEEKEND_BASE_HOURS:
						value = Float.parseFloat(stringValue);
						setWeekendBaseHours(value);
						break;
					case WEEKEND_OVERTIME:
						value = Float.parseFloat(stringValue);
						setWeekendOvertime(value);
						break;
				}
			} catch (Exception e) {
				// A parse failure, including the empty default, is only logged and leaves the
				// model unchanged.
				CommonUtils.logError(e.getMessage());
			}
		};
	}

	/**
	 * Renders a minute count as h:mm plus the hour sign; 0 shows the undefined text instead.
	 */
	private String formatHours(float minutes)
	{
		if (minutes == 0) {
			return getString(R.string.undefined);
		}
		// The cast applies to minutes before the integer division, so 450 gives 7 hours and 450 %
		// 60 gives 30, shown as "7:30".
		int hours = (int) minutes / 60;
		minutes = minutes % 60;
		return String.format("%s:%02d %s", hours, (int) minutes, getString(R.string.hour_sign));
	}

	private void setDaySelected(boolean selected, int day)
	{
		selectedDays.put(day, selected);
		// The index follows the Fri, Sat, Sun order of weekendDayButtons; any other day falls back
		// to Sunday's button.
		int index = 2;
		switch (day) {
			case Calendar.FRIDAY:
				index = 0;
				break;
			case Calendar.SATURDAY:
				index = 1;
				break;
			case Calendar.SUNDAY:
				index = 2;
				break;
		}
		weekendDayButtons.get(index).setSelected(selected);
		// dayNumbers is rebuilt from selectedDays in Friday, Saturday, Sunday order, so repeated
		// toggles never add duplicates.
		overTimeSettings.dayNumbers.clear();
		if (selectedDays.get(Calendar.FRIDAY)) {
			overTimeSettings.dayNumbers.add(Calendar.FRIDAY);
		}
		if (selectedDays.get(Calendar.SATURDAY)) {
			overTimeSettings.dayNumbers.add(Calendar.SATURDAY);
		}
		if (selectedDays.get(Calendar.SUNDAY)) {
			overTimeSettings.dayNumbers.add(Calendar.SUNDAY);
		}
	}

	/**
	 * Recolours and enables or disables one section, and also writes the flag into the model via
	 * setOvertimeFlag, so toggling a switch persists its state.
	 */
	private void updateSectionEnabled(boolean weekend, boolean enabled)
	{
		Context context = requireContext();

		int newColor;
		int iconResource;
		if (enabled) {
			newColor = ContextCompat.getColor(context, R.color.dark_text);
			iconResource = R.drawable.ic_edit_black;
		} else {
			newColor = ContextCompat.getColor(context, R.color.disabled_color);
			iconResource = R.drawable.ic_edit_disabled;
		}
		setOvertimeFlag(weekend, enabled);
		ArrayList<TextView> views = (weekend ? weekendTextViews : rateTextViews);
		ArrayList<ImageButton> buttons = (weekend ? weekendRateButtons : rateButtons);
		for (TextView view : views) {
			view.setTextColor(newColor);
			view.setEnabled(enabled);
		}
		for (ImageButton button : buttons) {
			button.setImageResource(iconResource);
			button.setEnabled(enabled);
		}
		// Day buttons only belong to the weekend section.
		if (weekend) {
			for (Button button : weekendDayButtons) {
				button.setEnabled(enabled);
			}
		}
	}

	private void setBaseHours(float value)
	{
		// Stored in minutes, so 8 hours becomes 480.
		overTimeSettings.tax = value * 60;
		// without base hours there is no overtime threshold either
		if (value == 0) {
			overTimeSettings.discount = 0f;
		}
		refreshViews();
	}

	private void showEditDialog(final RateField rateField)
	{
		if (rateField == null || !editable) {
			return;
		}
		String text = "";
		String tag = rateField.name();
		// Passed only to the text dialog; duration dialogs ignore it.
		int minRate = 100;
		// Tag and callback share the enum name, so the dialog's result reaches the listener for
		// this same field.
		ValueCallback<Bundle> callback = callbacks.get(tag);
		EditTextDialog.InputType inputType = EditTextDialog.InputType.NUMBER;
		boolean durationDialog = false;
		int titleResource = R.string.set_overtime_rate;
		int value = 0;
		switch (rateField) {
			case PERCENTAGE_RATE1:
				// Percentages are shown as whole numbers, e.g. factorOne 1.5 gives "150".
				text = "" + Math.round(overTimeSettings.factorOne * 100);
				titleResource = R.string.set_percentage1;
				break;
			case PERCENTAGE_RATE2:
				text = "" + Math.round(overTimeSettings.factorTwo * 100);
				titleResource = R.string.set_percentage2;
				break;
			case BASE_HOURS:
				// Duration dialogs get the stored minutes truncated to an int, e.g. 450.0 becomes
				// 450.
				value = (int) overTimeSettings.tax;
				durationDialog = true;
				inputType = EditTextDialog.InputType.DECIMAL_NUMBER;
				titleResource = R.string.set_base_salary_hours;
				break;
			case OVERTIME:
				value = (int) overTimeSettings.discount;
				durationDialog = true;
				inputType = EditTextDialog.InputType.DECIMAL_NUMBER;
				// OVERTIME and WEEKEND_OVERTIME keep the default set_overtime_rate title.
				break;
			case WEEKEND_BASE_HOURS_PERCENTAGE:
				text = "" + Math.round(overTimeSettings.factorThree * 100);
				titleResource = R.string.set_weekend_base_hours;
				break;
			case WEEKEND_PERCENTAGE_RATE1:
				text = "" + Math.round(overTimeSettings.factorFour * 100);
				titleResource = R.string.set_percentage1;
				break;
			case WEEKEND_PERCENTAGE_RATE2:
				text = "" + Math.round(overTimeSettings.factorFive * 100);
				titleResource = R.string.set_percentage2;
				break;
			case WEEKEND_BASE_HOURS:
				value = (int) overTimeSettings.minimum;
				durationDialog = true;
				inputType = EditTextDialog.InputType.DECIMAL_NUMBER;
				titleResource = R.string.set_base_salary_hours;
				break;
			case WEEKEND_OVERTIME:
				value = (int) overTimeSettings.maximum;
				durationDialog = true;
				inputType = EditTextDialog.InputType.DECIMAL_NUMBER;
				break;
		}
		BaseDialog dlg;
		if (durationDialog) {
			dlg = EditDurationDialog.newInstance(getString(titleResource), value, callback);
		} else {
			EditTextDialog editDlg = EditTextDialog.newInstance(getString(titleResource), inputType, text, null, callback);
			editDlg.setMinValue(minRate);
			dlg = editDlg;
		}
		dlg.show(requireActivity().getSupportFragmentManager(), tag);
	}

	/**
	 * Shows a one-button alert whose result is ignored.
	 */
	private void showMessage(String message)
	{
		AlertDialogFragment dlg = AlertDialogFragment.newInstance(message, getString(R.string.ok), "", true, result -> {

		});
		dlg.show(requireActivity().getSupportFragmentManager());
	}

	/**
	 * Weekend uses showRates and regular uses showTotals; isOvertimeEnabled reads the same pair.
	 */
	private void setOvertimeFlag(boolean weekend, boolean value)
	{
		if (weekend) {
			overTimeSettings.showRates = value;
		} else {
			overTimeSettings.showTotals = value;
		}
	}

	private void setOvertime(float value)
	{
		overTimeSettings.discount = value * 60;
		refreshViews();
	}

	private void setPercentageRate1(float percentage)
	{
		overTimeSettings.factorOne = percentage;
		refreshViews();
	}

	private void setPercentageRate2(float percentage)
	{
		overTimeSettings.factorTwo = percentage;
		refreshViews();
	}

	private void setWeekendBaseHours(float value)
	{
		overTimeSettings.minimum = value * 60;
		refreshViews();
	}

	private void setWeekendBaseHoursPercentage(float percentage)
	{
		overTimeSettings.factorThree = percentage;
		refreshViews();
	}

	private void setWeekendOvertime(float value)
	{
		overTimeSettings.maximum = value * 60;
		refreshViews();
	}

	private void setWeekendPercentageRate1(float percentage)
	{
		overTimeSettings.factorFour = percentage;
		refreshViews();
	}

	private void setWeekendPercentageRate2(float percentage)
	{
		overTimeSettings.factorFive = percentage;
		refreshViews();
	}

	private boolean isOvertimeEnabled(boolean weekend)
	{
		return (weekend ? overTimeSettings.showRates : overTimeSettings.showTotals);
	}

	/**
	 * Has three outcomes. With no current employee it leaves only when employeeId < 1. For an
	 * archived company it writes preferences and Settings2 and leaves. Otherwise, with a valid
	 * employeeId, it updates a fetched job asynchronously.
	 */
	private void saveSettings()
	{
		Company company = dataViewModel.getCurrentEmployee();
		if (company == null) {
			if (employeeId < 1) {
				requireActivity().onBackPressed();
			}
			return;
		}
		// Switch flags and weekend days go to shared preferences keyed by the serialized company
		// reference plus a suffix; the numeric values go into Settings2.
		if (company.isArchived()) {
			com.jalvifen.simpletime.dal.model.Settings2 settings = company.getSettings();
			if (settings != null) {
				SharedPreferences.Editor editor = ScheduleHelper.getPreferences(requireContext()).edit();
				editor.putBoolean(String.format("%s-overtime", Stamp.serialize(company.toRef())),
					overTimeSettings.showTotals);
				editor.putBoolean(String.format("%s-weekend-overtime", Stamp.serialize(company.toRef())),
					overTimeSettings.showRates);
				// dayNumbers is stored in its toString form, so a reader must parse that text.
				editor.putString(String.format("%s-weekend-days", Stamp.serialize(company.toRef())),
					overTimeSettings.dayNumbers.toString());
				editor.apply();

				settings.setFixedRate(overTimeSettings.tax);
				settings.setMinRate(overTimeSettings.discount);
				settings.setFirstOvertimeMultiplier(overTimeSettings.factorOne);
				settings.setSecondOvertimeMultiplier(overTimeSettings.factorTwo);
				settings.setThirdOvertimeMultiplier(overTimeSettings.factorThree);
				settings.setMaxRate(overTimeSettings.minimum);
				settings.setRoundingStep(overTimeSettings.maximum);
				settings.setFourthOvertimeMultiplier(overTimeSettings.factorFour);
				settings.setFifthOvertimeMultiplier(overTimeSettings.factorFive);
				dataViewModel.saveJobRecord(company.toRef(), settings);
			}
			// Leaves the screen even when the company has no Settings2, in which case nothing is
			// written.
			requireActivity().onBackPressed();
			return;
		}
		if (employeeId < 1) {
			requireActivity().onBackPressed();
			return;
		}
		// Runs asynchronously and copies only the regular section into the job; the weekend values
		// are not sent on this path.
		dataViewModel.fetchPeriod(company.toRef().getId(), employeeId, job -> {
			// A null job leaves the user on this screen with nothing saved.
			if (job == null) {
				return;
			}
			job.setOvertimeEnabled(overTimeSettings.showTotals);
			job.setBaseHours(overTimeSettings.tax);
			job.setOvertime(overTimeSettings.discount);
			job.setRate1(overTimeSettings.factorOne);
			job.setRate2(overTimeSettings.factorTwo);
			Intent intent = ScheduleHelper.createEmployeeUpdateIntent(job);
			// Sent synchronously so receivers handle the update before the back stack is popped.
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
			requireActivity().getSupportFragmentManager().popBackStack();
		});
	}

	private void initCallbacks()
	{
		callbacks = new HashMap<>();
		for (RateField field : RateField.values()) {
			callbacks.put(field.name(), createValueListener(field));
		}
	}

	/**
	 * Pushes every model value into the widgets; all setters call it after writing.
	 */
	private void refreshViews()
	{
		boolean showOvertimeSettings = isOvertimeEnabled(false);
		// Setting the switch can fire its change listener, which calls updateSectionEnabled with
		// the same value, so the flag is left unchanged.
		extraTimeSwitch.setChecked(showOvertimeSettings);
		updateSectionEnabled(false, showOvertimeSettings);

		showOvertimeSettings = isOvertimeEnabled(true);
		weekendExtraTimeSwitch.setChecked(showOvertimeSettings);
		updateSectionEnabled(true, showOvertimeSettings);

		baseSalaryHoursText.setText(formatHours(overTimeSettings.tax));
		// Factors are shown as rounded percentages, so 1.5 becomes "150%".
		percentageRate1Text.setText(String.format(Locale.getDefault(),
			"%.0f%%", overTimeSettings.factorOne * 100));
		appliesAfterText.setText(formatHours(overTimeSettings.discount));
		percentageRate2Text.setText(String.format(Locale.getDefault(),
			"%.0f%%", overTimeSettings.factorTwo * 100));
		//weekend
		weekendBaseHoursText.setText(String.format(Locale.getDefault(),
			"%.0f%%", overTimeSettings.factorThree * 100));
		weekendPercentageRate1Text.setText(String.format(Locale.getDefault(),
			"%.0f%%", overTimeSettings.factorFour * 100));
		weekendPercentageRate2Text.setText(String.format(Locale.getDefault(),
			"%.0f%%", overTimeSettings.factorFive * 100));
		weekendBaseSalaryHoursText.setText(formatHours(overTimeSettings.minimum));
		appliesWeekendAfterText.setText(formatHours(overTimeSettings.maximum));
		//selected days
		refreshDaySelection();

		// The weekend section is shown only when no employee id was passed.
		weekendContainer.setVisibility(employeeId > 0 ? View.GONE : View.VISIBLE);
		// This runs after updateSectionEnabled, so day buttons end up following editable rather
		// than the weekend switch.
		for (View button : weekendDayButtons) {
			button.setEnabled(editable);
		}
		extraTimeSwitchText.setVisibility(editable ? View.VISIBLE : View.GONE);
		extraTimeSwitch.setVisibility(editable ? View.VISIBLE : View.GONE);

		// Only the regular section's edit buttons are hidden; the weekend buttons stay visible.
		for (View button : rateButtons) {
			button.setVisibility(editable ? View.VISIBLE : View.GONE);
		}
		if (!editable) {
			for (View view : rateTextViews) {
				view.setEnabled(false);
			}
		}
	}

	/**
	 * A missing key reads as false, so days never put in selectedDays show as unselected.
	 */
	private void refreshDaySelection()
	{
		weekendDayButtons.get(0).setSelected(selectedDays.get(Calendar.FRIDAY, false));
		weekendDayButtons.get(1).setSelected(selectedDays.get(Calendar.SATURDAY, false));
		weekendDayButtons.get(2).setSelected(selectedDays.get(Calendar.SUNDAY, false));
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_edit_over_time, container, false);
		extraTimeSwitchText = view.findViewById(R.id.extraTimeSwitchTextView);
		extraTimeSwitch = view.findViewById(R.id.extraTimeSwitch);
		percentageRate1Text = view.findViewById(R.id.percentageRate1TextView);
		percentageRate2Text = view.findViewById(R.id.percentageRate2TextView);
		baseSalaryHoursText = view.findViewById(R.id.baseSalaryHoursTextView);
		appliesAfterText = view.findViewById(R.id.appliesAfterTextView);
		editPercentageRate1Button = view.findViewById(R.id.editPercentageRate1Button);
		editBaseSalaryHoursButton = view.findViewById(R.id.editBaseSalaryHoursButton);
		editPercentageRate2Button = view.findViewById(R.id.editPercentageRate2Button);
		editAppliesAfterButton = view.findViewById(R.id.editAppliesAfterButton);
		weekendContainer = view.findViewById(R.id.weekendContainer);
		TextView weekendSwitchText = view.findViewById(R.id.weekendSwitchTextView);
		weekendExtraTimeSwitch = view.findViewById(R.id.weekendExtraTimeSwitch);
		weekendBaseHoursText = view.findViewById(R.id.weekendBaseHoursTextView);
		weekendPercentageRate1Text = view.findViewById(R.id.weekendPercentageRate1TextView);
		weekendPercentageRate2Text = view.findViewById(R.id.weekendPercentageRate2TextView);
		weekendBaseSalaryHoursText = view.findViewById(R.id.weekendBaseSalaryHoursTextView);
		appliesWeekendAfterText = view.findViewById(R.id.appliesWeekendAfterTextView);
		editWeekendBaseHoursButton = view.findViewById(R.id.editWeekendBaseHoursButton);
		editWeekendPercentageRate1Button = view.findViewById(R.id.editWeekendPercentageRate1Button);
		editWeekendBaseSalaryHoursButton = view.findViewById(R.id.editWeekendBaseSalaryHoursButton);
		editWeekendPercentageRate2Button = view.findViewById(R.id.editWeekendPercentageRate2Button);
		editAppliesWeekendAfterButton = view.findViewById(R.id.editAppliesWeekendAfterButton);
		Button weekendFriButton = view.findViewById(R.id.weekendFriButton);
		Button weekendSatButton = view.findViewById(R.id.weekendSatButton);
		Button weekendSunButton = view.findViewById(R.id.weekendSunButton);
		Button nextButton = view.findViewById(R.id.nextButton);

		// These lists drive updateSectionEnabled and refreshViews; each view must be in the list
		// of its own section.
		rateTextViews = new ArrayList<>(Arrays.asList(
			percentageRate1Text,
			baseSalaryHoursText,
			percentageRate2Text,
			appliesAfterText
		));
		rateButtons = new ArrayList<>(Arrays.asList(
			editPercentageRate1Button,
			editBaseSalaryHoursButton,
			editPercentageRate2Button,
			editAppliesAfterButton
		));

		weekendTextViews = new ArrayList<>(Arrays.asList(
			weekendBaseHoursText,
			weekendPercentageRate1Text,
			weekendPercentageRate2Text,
			weekendBaseSalaryHoursText,
			appliesWeekendAfterText
		));

		weekendRateButtons = new ArrayList<>(Arrays.asList(
			editWeekendBaseHoursButton,
			editWeekendBaseSalaryHoursButton,
			editWeekendPercentageRate1Button,
			editWeekendPercentageRate2Button,
			editAppliesWeekendAfterButton
		));
		// The order Fri, Sat, Sun must match the indices used in setDaySelected and
		// refreshDaySelection.
		weekendDayButtons = new ArrayList<>(Arrays.asList(
			weekendFriButton, weekendSatButton, weekendSunButton
		));

		// Toggling writes the flag into the model as well as recolouring the section.
		extraTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			updateSectionEnabled(false, isChecked);

		});
		// Labels forward clicks so tapping the text toggles the switch.
		extraTimeSwitchText.setOnClickListener(v -> extraTimeSwitch.performClick());
		weekendExtraTimeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			updateSectionEnabled(true, isChecked);
		});
		weekendSwitchText.setOnClickListener(v -> weekendExtraTimeSwitch.performClick());

		editPercentageRate1Button.setOnClickListener(v -> showEditDialog(RateField.PERCENTAGE_RATE1));
		editPercentageRate2Button.setOnClickListener(v -> showEditDialog(RateField.PERCENTAGE_RATE2));
		editBaseSalaryHoursButton.setOnClickListener(v -> showEditDialog(RateField.BASE_HOURS));
		editAppliesAfterButton.setOnClickListener(v -> {
			// The threshold can only be set once base hours are non-zero; setBaseHours also clears
			// the threshold when base hours return to 0.
			if (overTimeSettings.tax == 0) {//specify BaseHours before OverTime
				showMessage(getString(R.string.fill_base_hours_message));
				return;
			}
			showEditDialog(RateField.OVERTIME);
		});

		weekendFriButton.setOnClickListener(v -> {
			// Each tap flips the button's current selected state.
			setDaySelected(!v.isSelected(), Calendar.FRIDAY);
		});
		weekendSatButton.setOnClickListener(v -> {
			setDaySelected(!v.isSelected(), Calendar.SATURDAY);
		});
		weekendSunButton.setOnClickListener(v -> {
			setDaySelected(!v.isSelected(), Calendar.SUNDAY);
		});

		editWeekendBaseHoursButton.setOnClickListener(v -> showEditDialog(RateField.WEEKEND_BASE_HOURS_PERCENTAGE));
		editWeekendPercentageRate1Button.setOnClickListener(v -> showEditDialog(RateField.WEEKEND_PERCENTAGE_RATE1));
		editWeekendPercentageRate2Button.setOnClickListener(v -> showEditDialog(RateField.WEEKEND_PERCENTAGE_RATE2));
		editWeekendBaseSalaryHoursButton.setOnClickListener(v -> showEditDialog(RateField.WEEKEND_BASE_HOURS));
		editAppliesWeekendAfterButton.setOnClickListener(v -> {
			if (overTimeSettings.minimum == 0) {//specify BaseHours before OverTime
				showMessage(getString(R.string.fill_base_hours_message));
				return;
			}
			showEditDialog(RateField.WEEKEND_OVERTIME);
		});

		// Tapping a value text acts like its edit button, so the same checks apply.
		percentageRate1Text.setOnClickListener(v -> editPercentageRate1Button.performClick());
		baseSalaryHoursText.setOnClickListener(v -> editBaseSalaryHoursButton.performClick());
		percentageRate2Text.setOnClickListener(v -> editPercentageRate2Button.performClick());
		appliesAfterText.setOnClickListener(v -> editAppliesAfterButton.performClick());

		weekendBaseHoursText.setOnClickListener(v -> editWeekendBaseHoursButton.performClick());
		weekendPercentageRate1Text.setOnClickListener(v -> editWeekendPercentageRate1Button.performClick());
		weekendPercentageRate2Text.setOnClickListener(v -> editWeekendPercentageRate2Button.performClick());
		weekendBaseSalaryHoursText.setOnClickListener(v -> editWeekendBaseSalaryHoursButton.performClick());
		appliesWeekendAfterText.setOnClickListener(v -> editAppliesWeekendAfterButton.performClick());

		Stamp currentStamp = dataViewModel.getCurrentJob();
		// "Save" is shown when the current job is local or an employee id was passed, otherwise
		// "Next"; both run saveSettings.
		boolean saveNow = currentStamp != null && (currentStamp.isLocal() || employeeId > 0);
		nextButton.setText(getString(saveNow ? R.string.save : R.string.next));
		nextButton.setOnClickListener(v -> saveSettings());
		nextButton.setVisibility(editable ? View.VISIBLE : View.GONE);

		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Without arguments employeeId stays 0 and editable stays true.
		Bundle args = getArguments();
		if (args != null) {
			employeeId = args.getLong("employeeID", -1);
			editable = args.getBoolean("editable", true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Widgets are bound in onCreateView and the model in onCreate, so the first refresh has to
		// wait until both have run.
		refreshViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both view models are scoped to the activity, so other fragments of that activity see the
		// same instances and edits.
		dataViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
		overTimeSettings = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
		//set selected days
		selectedDays = new SparseBooleanArray();
		selectedDays.put(Calendar.FRIDAY, overTimeSettings.dayNumbers.contains(Calendar.FRIDAY));
		selectedDays.put(Calendar.SATURDAY, overTimeSettings.dayNumbers.contains(Calendar.SATURDAY));
		selectedDays.put(Calendar.SUNDAY, overTimeSettings.dayNumbers.contains(Calendar.SUNDAY));

		// Must run before any edit dialog opens, since showEditDialog looks its callback up in
		// this map.
		initCallbacks();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Collects the day constants whose flag is true, e.g. Friday and Sunday selected gives [6,
		// 1].
		ArrayList<Integer> intArray = new ArrayList<>();
		for (int i = 0; i < selectedDays.size(); i++) {
			int key = selectedDays.keyAt(i);
			if (selectedDays.get(key)) {
				intArray.add(key);
			}
		}
		outState.putIntegerArrayList("selectedDays", intArray);
	}
}
