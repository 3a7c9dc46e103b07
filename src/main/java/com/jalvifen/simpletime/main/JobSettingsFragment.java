/*
 * Shows the settings of the current job as a list of rows, and routes a tap on each row to a
 * dialog, a data fetch or a screen switch. Which rows appear depends on whether the job is
 * archived and whether the user can manage it. Rows are built from EmployeeViewModel and
 * SettingsViewModel in onActivityCreated, and each row's id is a JobSettingType ordinal that
 * onSettingSelected turns back into the setting. Screen switches go out as broadcasts through
 * ScheduleHelper. Renames come back through a listener made in onCreate, and a JobLiveData
 * observer keeps the name row current.
 */
package com.jalvifen.simpletime.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.CustomControls.FlipImageView;
import com.jalvifen.simpletime.CustomControls.TimeZoneListFragment;
import com.jalvifen.simpletime.adapters.SettingsAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.CheckRow;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.JobLiveData;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;

public class JobSettingsFragment extends Fragment implements Activatable {
	
	/**
	 * Ordinals serve as row ids and are mapped back with values(), so reordering these constants
	 * changes which setting a row opens.
	 */
	private enum JobSettingType {
		JOB_NAME,
		REMAINDERS,
		ABSENT_DAYS,
		GROUPS,
		ADJUSTMENTS,
		ROLES,
		PAY,
		PAY_PERIOD,
		OVERTIME,
		TIMEZONE,
		GENERAL,
		DEFAULT_JOB
	}
	
	private RecyclerView settingsList;
	private SettingsAdapter settingsAdapter;
	/**
	 * The name row is always added first, and updateJobName relies on finding it at position 0.
	 */
	private ArrayList<CheckRow> settingRows;

	private SettingsViewModel jobEditViewModel;
	private EmployeeViewModel employeeViewModel;
	private ValueCallback<Bundle> jobNameListener;

	@Override
	public boolean isActive() {
		return false;
	}

	private void updateJobName(Company company) {
    	// Does nothing until the rows exist. The row and the adapter are only touched when the
    	// name actually differs.
    	if (company == null || settingRows == null || settingRows.isEmpty()) {
    		return;
		}
		if (!settingRows.get(0).getLabel().equals(company.getName())) {
			settingRows.get(0).setLabel(company.getName());
			settingsAdapter.notifyItemChanged(0);
		}
	}

	private void onSettingSelected(Integer index) {
    	Company employee = employeeViewModel.getCurrentEmployee();
    	if (employee == null) {
    		return;
		}

		Bundle bundle = new Bundle();
		String fragmentName;
		// The index is taken as a JobSettingType ordinal, the id each row carries. Cases that
		// handle the tap themselves return, and the rest break to the shared navigation at the
		// end.
		switch (JobSettingType.values()[index]) {
			case JOB_NAME: {
				// Only archived jobs or jobs owned by the user open the rename dialog; otherwise
				// the tap does nothing.
				if (employee.isArchived() || employee.getOwnerId() == employeeViewModel.getUserId()) {
					EditTextDialog editDialog = EditTextDialog.newInstance(getString(R.string.write_job_name),
							EditTextDialog.InputType.TEXT,
							jobEditViewModel.title,
							null,
							jobNameListener);
					editDialog.show(requireActivity().getSupportFragmentManager(), EditTextDialog.class.getSimpleName());
				}
				return;
			}
			case PAY: {
				long ofEmployeeID = employeeViewModel.getUserId();

				// For a job the user cannot manage, the pay screen gets the user's id and opens
				// read-only.
				if (!employee.isArchived() && !employee.canManage(ofEmployeeID)) {
					bundle.putLong("employeeID", ofEmployeeID);
					bundle.putBoolean("editable", false);
				}

				// Navigation waits for the brackets to load. The shared ranges are cleared and the
				// brackets replaced before the pay screen reads them.
				employeeViewModel.fetchByJob(employeeViewModel.getCurrentJob(), ofEmployeeID, brackets -> {
					jobEditViewModel.ranges.clear();
					jobEditViewModel.brackets.clear();
					jobEditViewModel.brackets.addAll(brackets);

					navigateTo(PayEditFragment.class.getSimpleName(), bundle);
				});
				return;
			}
			case TIMEZONE: {
				fragmentName = TimeZoneListFragment.class.getSimpleName();
				break;
			}
			case ROLES:{
				fragmentName = EditRolesFragment.class.getSimpleName();
				break;
			}
			case ADJUSTMENTS:{
				fragmentName = EditSpecialDaysFragment.class.getSimpleName();
				break;
			}
			case GROUPS:{
				fragmentName = SpecialDaysFragment.class.getSimpleName();
				break;
			}
			case REMAINDERS:{
				fragmentName = EditRemainderFragment.class.getSimpleName();
				break;
			}
			case PAY_PERIOD:{
				fragmentName = EditPeriodSalaryFragment.class.getSimpleName();
				break;
			}
			case OVERTIME: {
				fragmentName = EditOverTimeFragment.class.getSimpleName();

				// Fixed-rate pay has no overtime to edit, so an alert is shown instead of the
				// screen.
				if (jobEditViewModel.unit == Settings2.RateType.FIX) {
					AlertDialogFragment
							.newInstance(getString(R.string.alert_edit_overtime_fix_type), getString(R.string.ok), null, true, null, null)
							.show(requireActivity().getSupportFragmentManager(), AlertDialogFragment.class.getSimpleName());
					return;
				} else if (employee.isArchived()) {
					jobEditViewModel.restoreFromSettings(employee.getSettings());
					jobEditViewModel.dayNumbers.clear();
					jobEditViewModel.dayNumbers.addAll(employeeViewModel.getWeekendDays());
				} else {
					final long ofEmployeeID = employeeViewModel.getUserId();
					// For a job the user cannot manage, the screen opens read-only once the period
					// fetch returns. A null period leaves the current settings in place but still
					// navigates.
					if (!employee.canManage(ofEmployeeID)) {
						String FragmentName = fragmentName;
						employeeViewModel.fetchPeriod(employee.getId(), ofEmployeeID, period -> {
							if (period != null) {
								jobEditViewModel.applySettings(period);
							}
							bundle.putBoolean("editable", false);
							bundle.putLong("employeeID", ofEmployeeID);
							navigateTo(FragmentName, bundle);
						});
						return;
					}
				}
				break;
			}
			case GENERAL:{
				long jobID = employee.toRef().getId();
				final long employeeID = employeeViewModel.getUserId();

				// Nothing happens if no period comes back. Otherwise its settings are applied and
				// the profile screen opens for the user.
				employeeViewModel.fetchPeriod(jobID, employeeID, period -> {
					if (period == null) {
						return;
					}
					jobEditViewModel.applySettings(period);
					Bundle args = new Bundle();
					args.putLong("employeeID", employeeViewModel.getUserId());
					navigateTo(EmployeeProfileFragment.class.getSimpleName(), args);
				});
				return;
			}
			case ABSENT_DAYS: {
				fragmentName = EditSpecialDaysFragment2.class.getSimpleName();
				break;
			}
			case DEFAULT_JOB:{
				boolean isChecked = false;

				// The tap toggles the row. If it was not checked, this job becomes the default; if
				// it was, null is passed to clear the default.
				for (CheckRow row : settingRows) {
					if (row.getId() == JobSettingType.DEFAULT_JOB.ordinal()) {
						isChecked = row.getState() != CheckRow.CheckState.CHECKED;
						break;
					}
				}

				Stamp job = null;

				if (isChecked) {
					job = employee.toRef();
				}

				employeeViewModel.setDefaultJob(job);

				return;
			}
			default:{
				return;
			}
		}

		navigateTo(fragmentName, bundle);
	}

	private void navigateTo(String name, Bundle bundle) {
    	ScheduleHelper.broadcastSwitchFragment(requireContext(), name, bundle);
	}

	private void buildSettingRows() {
		// With no current employee nothing is built, and the list is left as it was.
		Company employee = employeeViewModel.getCurrentEmployee();
    	long employeeUID = employeeViewModel.getUserId();

    	if (employee == null) {
    		return;
		}

    	boolean isArchived = employee.isArchived();
    	boolean isEmployer = employee.canManage(employeeUID);

		// Cleared first because onActivityCreated calls this again each time the view is
		// recreated, while the list made in onCreate lives on.
		settingRows.clear();
		// The name row is editable for archived jobs or for users who can manage the job.
		settingRows.add(new CheckRow(JobSettingType.JOB_NAME.ordinal(), getString(R.string.name),
				jobEditViewModel.title, isArchived || isEmployer));
		// Archived jobs get pay, pay period and overtime. Managers get groups and roles. Other
		// users get pay and overtime here, and general further down.
		if (isArchived) {
			settingRows.add(new CheckRow(JobSettingType.PAY.ordinal(), getString(R.string.pay),
					true, CheckRow.CheckState.HIDDEN));
			settingRows.add(new CheckRow(JobSettingType.PAY_PERIOD.ordinal(), getString(R.string.pay_period),
					true, CheckRow.CheckState.HIDDEN));
			settingRows.add(new CheckRow(JobSettingType.OVERTIME.ordinal(), getString(R.string.overtime),
					true, CheckRow.CheckState.HIDDEN));
		} else {
			if (isEmployer) {
				settingRows.add(new CheckRow(JobSettingType.GROUPS.ordinal(), getString(R.string.groups),
						true, CheckRow.CheckState.HIDDEN));
				settingRows.add(new CheckRow(JobSettingType.ROLES.ordinal(), getString(R.string.roles),
						true, CheckRow.CheckState.HIDDEN));
			} else {
				settingRows.add(new CheckRow(JobSettingType.PAY.ordinal(), getString(R.string.pay),
						true, CheckRow.CheckState.HIDDEN));
				settingRows.add(new CheckRow(JobSettingType.OVERTIME.ordinal(), getString(R.string.overtime),
						true, CheckRow.CheckState.HIDDEN));
			}
		}
    	settingRows.add(new CheckRow(JobSettingType.REMAINDERS.ordinal(), getString(R.string.shift_remainders),
				true, CheckRow.CheckState.HIDDEN));
		// Absent days are listed only for archived jobs.
		if (isArchived) {
			settingRows.add(new CheckRow(JobSettingType.ABSENT_DAYS.ordinal(), getString(R.string.absent_day),
					true, CheckRow.CheckState.HIDDEN));
		}
    	settingRows.add(new CheckRow(JobSettingType.ADJUSTMENTS.ordinal(), getString(R.string.adjustments),
				true, CheckRow.CheckState.HIDDEN));
		if (!isArchived && !isEmployer) {
			settingRows.add(new CheckRow(JobSettingType.GENERAL.ordinal(), getString(R.string.general),
					true, CheckRow.CheckState.HIDDEN));
		}
    	settingRows.add(new CheckRow(JobSettingType.TIMEZONE.ordinal(), getString(R.string.timezone),
				employee.getTimeZone(), false, CheckRow.CheckState.HIDDEN));

		// The default-job row starts checked when this job's reference matches the stored default.
		Stamp defaultJob = employeeViewModel.getDefaultJob();
		CheckRow.CheckState checkState;
		if (employee.toRef().matches(defaultJob)) {
			checkState = CheckRow.CheckState.CHECKED;
		} else {
			checkState = CheckRow.CheckState.UNCHECKED;
		}

		CheckRow defaultJobRow = new CheckRow(JobSettingType.DEFAULT_JOB.ordinal(),
				getString(R.string.set_default_job_info), getString(R.string.set_default_job), true, checkState);
		defaultJobRow.withFlag(true);
		settingRows.add(defaultJobRow);
	}
	
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_job_settings, container, false);
        
        FlipImageView flipImageView = root.findViewById(R.id.flipImageView);
        ImageButton editColorButton = root.findViewById(R.id.editColorButton);
        settingsList = root.findViewById(R.id.recyclerView);
    	TextView skipTextView = root.findViewById(R.id.skipTextView);

    	skipTextView.setVisibility(View.GONE);
    	flipImageView.setSelectable(false);
    	// The image shows the color held in the shared SettingsViewModel and cannot be selected.
    	flipImageView.setColor(jobEditViewModel.color);

    	editColorButton.setOnClickListener(v -> navigateTo(ColorPickerFragment.class.getSimpleName(), null));
    	
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

    	buildSettingRows();

		// A color picked for a local job is stored with its settings, as JobSettingsFragment2 does
		// for an employee.
		Company job = employeeViewModel.getCurrentEmployee();
		// Written only when the stored color differs, so an unchanged color causes no save.
		if (job != null && job.isArchived() && job.getSettings() != null && job.getSettings().getColor() != jobEditViewModel.color) {
			job.getSettings().setColor(jobEditViewModel.color);
			employeeViewModel.saveJobRecord(job.toRef(), job.getSettings());
		}

		Configuration config = getResources().getConfiguration();
		// The adapter is told whether the layout runs right to left.
		boolean RTL = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    	settingsAdapter = new SettingsAdapter(requireContext(), settingRows, RTL, this::onSettingSelected);
		LinearLayoutManager lm = new LinearLayoutManager(requireContext());
		settingsList.setLayoutManager(lm);
		settingsList.setItemAnimator(new DefaultItemAnimator());
		settingsList.setAdapter(settingsAdapter);
		settingsList.addItemDecoration(new DividerItemDecoration(requireContext(), RecyclerView.VERTICAL));

		if (savedInstanceState != null) {
    		// After recreation, a rename dialog that is still shown gets the listener that onCreate just
    		// rebuilt.
    		Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(EditTextDialog.class.getSimpleName());
    		if (fragment != null) {
				((EditTextDialog) fragment).setCallback(jobNameListener);
			}
		}

		// The observer is bound to the view's lifecycle, so it stops with the view. Each job it
		// receives goes to updateJobName.
		new JobLiveData(requireContext()).observe(getViewLifecycleOwner(), this::updateJobName);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// The row list outlives the view; buildSettingRows refills it each time the view is
    	// created.
    	settingRows = new ArrayList<>();
		employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
		jobEditViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);

		// Before applying anything, rejects, in this order: a missing result, a name over 20
		// characters, an unchanged name, and the absence of a current employee.
		jobNameListener = bundle -> {
			if (bundle == null) {
				return;
			}
			String title = bundle.getString("value", "");
			if (title.length() > 20) {
				return;
			}
			if (jobEditViewModel.title.equals(title)) {
				return;
			}
			Company employee = employeeViewModel.getCurrentEmployee();
			if (employee == null) {
				return;
			}
			// The view model title and the employee name are set first, so both the save path and
			// the broadcast path see the new name.
			jobEditViewModel.title = title;
			employee.setName(title);
			if (employee.isArchived()) {
				employeeViewModel.updateJob(employee);
			} else {
				Intent intent = new Intent("simple_time.action.request_rename_job");
				Bundle args = new Bundle();
				args.putString("jobID",
						Stamp.serialize(employee.toRef()));
				args.putString("name", title);
				intent.putExtra("args", args);
				// sendBroadcastSync runs any matching receivers before returning, so the rename
				// request is handled before the name row is refreshed below.
				LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
			}
			updateJobName(employee);
		};
	}
}
