/*
 * Lets the user set a name and a duration in minutes for an absent-day type. On confirm it either
 * saves the entry for the current employee's job through EmployeeViewModel or, when there is no
 * current employee, keeps it in the SettingsViewModel's expenses list, then pops back. Arguments
 * read in onAttach supply the id and, for an edit, the name, duration and color. The two edit
 * dialogs report back through listeners built in onCreate, and each result redraws the labels.
 * Name and duration survive recreation through saved state, and onActivityCreated hands the
 * rebuilt listeners to any dialogs still shown.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditDurationDialog;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

public class AddAbsentDayFragment extends Fragment {

	/**
	 * The constant names double as the tags passed with each dialog, so onActivityCreated can look the dialogs up
	 * again by the same names.
	 */
	private enum AbsentDialogKind {
		AbsentName,
		AbsentDuration,
	}

	private TextView absentNameView;
	private TextView durationView;
	private ImageButton editNameButton;
	private ImageButton editDurationButton;

	/**
	 * Stays -1 unless the arguments carry an id, and is passed unchanged into the AbsentDay built
	 * on confirm.
	 */
	private long absentId = -1;
	private String absentName = "";
	/**
	 * Held in minutes; zero or less is shown as undefined.
	 */
	private int absentDuration = 0;
	/**
	 * Opaque red unless the arguments of an edited entry carry its own color.
	 */
	private int absentColor = Color.argb(255, 255, 0, 0);
	private boolean isEditing = false;

	private EmployeeViewModel employeeViewModel;
	private SettingsViewModel absentViewModel = null;
	private ValueCallback<Bundle> nameResultListener;
	private ValueCallback<Bundle> durationResultListener;


	private void initResultListeners() {
		// The duration dialog returns hours as text, which are turned into whole minutes with any
		// fraction of a minute cut off, so "1.5" becomes 90. Text that does not parse is logged,
		// and the earlier duration stays.
		durationResultListener = bundle -> {
			try {
				float val = Float.parseFloat(bundle.getString("value", ""));
				absentDuration = (int) (val * 60.0f);
			} catch (Exception ignore) {
				CommonUtils.logError(ignore.getMessage());
			}
			updateLabels();
		};

		nameResultListener = bundle -> {
			absentName = bundle.getString("value", "");
			updateLabels();
		};
	}

	private void updateLabels() {
		String name = absentName.isEmpty() ? getString(R.string.undefined) : absentName;
		absentNameView.setText(name);
		String duration = getString(R.string.undefined);
		// Example: 90 minutes gives 90 / 60 = 1 and 90 % 60 = 30, shown as 1:30 followed by the
		// hour sign, with minutes padded to two digits.
		if (absentDuration > 0) {
			int hours = absentDuration / 60;
			int minutes = absentDuration % 60;
			duration = String.format("%s:%02d %s", hours, minutes, getString(R.string.hour_sign));
		}
		durationView.setText(duration);
	}

	@Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_absent_day, container, false);
        absentNameView = root.findViewById(R.id.absentNameTextView);
        editNameButton = root.findViewById(R.id.editAbsentNameButton);
        durationView = root.findViewById(R.id.durationTextView);
        editDurationButton = root.findViewById(R.id.editDurationButton);
        Button okButton = root.findViewById(R.id.confirmButton);
        Button cancelBtn = root.findViewById(R.id.cancelButton);

		editNameButton.setOnClickListener(v -> {
			EditTextDialog dialog = EditTextDialog.newInstance(getString(R.string.absent_day_type),
					EditTextDialog.InputType.TEXT,
					absentName,
					null,
					nameResultListener);
			// The dialog caps names at 25 characters.
			dialog.setMaxLength(25);
			dialog.show(requireActivity().getSupportFragmentManager(), AbsentDialogKind.AbsentName.name());
		});

		editDurationButton.setOnClickListener(v -> {
			EditDurationDialog dialog = EditDurationDialog.newInstance(getString(R.string.absent_duration),
					absentDuration,
					durationResultListener);
			dialog.show(requireActivity().getSupportFragmentManager(), AbsentDialogKind.AbsentDuration.name());
		});

		// Tapping either label acts like tapping its edit button.
		absentNameView.setOnClickListener(v -> editNameButton.performClick());
		durationView.setOnClickListener(v -> editDurationButton.performClick());

		okButton.setOnClickListener(v -> {
			// An empty name blocks saving: only an alert is shown and the screen stays open. A
			// zero duration is still accepted.
			if (absentName.isEmpty()) {
				AlertDialogFragment.newInstance(getString(R.string.empty_absent_name_message),
						getString(R.string.ok),
						null,
						true,
						bundle -> {}).show(requireActivity().getSupportFragmentManager());
				return;
			}

			Company employee = employeeViewModel.getCurrentEmployee();
			// Without a current employee, the entry goes into the SettingsViewModel's in-memory
			// list, tagged with its rateMode, instead of going to storage.
			if (employee == null) {
				AbsentDay absentDay = new AbsentDay(absentId, absentViewModel.rateMode, true, absentName, absentDuration, absentColor);
				if (isEditing) {
					// When editing, the first entry with the same id is removed before the new one
					// is added. Breaking right after the removal keeps the for-each iterator from
					// being used on the changed list.
					for (AbsentDay day : absentViewModel.expenses) {
						if (day.getId() == absentId) {
							absentViewModel.expenses.remove(day); // Remove the old absent day
							break;
						}
					}
				}
				absentViewModel.expenses.add(absentDay);
			} else {
				// With a current employee, the entry is tied to that job's reference id and local
				// flag. Edits go through saveClock and new entries through insertObject.
				Stamp jobReference = employee.toRef();
				AbsentDay absentDay = new AbsentDay(absentId, jobReference.getId(),
						jobReference.isLocal(), absentName, absentDuration, absentColor);
				if (isEditing) {
					employeeViewModel.saveClock(absentDay);
				} else {
					employeeViewModel.insertObject((Object) absentDay);
				}
			}

            // Both branches end by popping the back stack, which closes this screen.
            requireActivity().getSupportFragmentManager().popBackStack();
        });

        cancelBtn.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Bundle arguments = getArguments();
        if (arguments != null) {
        	// The id is read even when not editing, while name, duration and color are read only
        	// for an edit.
        	absentId = arguments.getLong("id", -1);
			isEditing = arguments.getBoolean("edit", false);
			if (isEditing) {
				absentName = arguments.getString("name", "");
				absentDuration = arguments.getInt("duration", 0);
				absentColor = arguments.getInt("color", Color.argb(255, 255, 0, 0));
			}
		}
    }

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The name and duration are restored from saved state. The listeners reattached here must already
		// exist, because they are built by initResultListeners, which onCreate calls.
		if (savedInstanceState != null) {
			absentName = savedInstanceState.getString("name", "");
			// If the saved state has no duration, the value already taken from the arguments is
			// kept.
			absentDuration = savedInstanceState.getInt("duration", absentDuration);

			Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AbsentDialogKind.AbsentName.name());
			if (fragment != null) {
				((EditTextDialog) fragment).setCallback(nameResultListener);
			}

			fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AbsentDialogKind.AbsentDuration.name());
			if (fragment != null) {
				((EditDurationDialog) fragment).setCallback(durationResultListener);
			}

			fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
			if (fragment != null) {
				((AlertDialogFragment) fragment).setCallback(bundle -> { });
			}
		}

		// Runs whether or not state was restored, so the first display shows the argument or
		// default values.
		updateLabels();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both view models are scoped to the activity, so they are shared with the other screens
		// hosted by that activity.
		absentViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
		employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

		initResultListeners();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// The name and duration are saved here. The other fields are read again from the arguments.
		outState.putString("name", absentName);
		outState.putInt("duration", absentDuration);
	}
}
