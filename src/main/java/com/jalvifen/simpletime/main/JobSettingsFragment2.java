/*
 * Shows the settings of one employee, identified by the "id" argument read in onAttach, as a list
 * of rows plus a status button and a color button. onActivityCreated builds the rows, wires an
 * adapter whose click handler opens the screen for the tapped row, and observes UserTimeLiveData,
 * which passes the user and job record to bindJobAndEmployee on each change. Opening a row first
 * fetches the employee's period settings for the current company, copies them into the shared
 * SettingsViewModel, then broadcasts a fragment switch carrying the employee ID. The status button
 * asks for confirmation; on yes, updateEmployeeStatus re-fetches the status, broadcasts a
 * status-change request and goes back.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.FlipImageView;
import com.jalvifen.simpletime.adapters.SettingsAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.CheckRow;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.jalvifen.simpletime.viewmodel.UserTimeLiveData;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;

import java.util.ArrayList;

/**
 * A fragment with the settings of an employee in the current {@link Company}.
 */
public class JobSettingsFragment2 extends Fragment {
    /**
     * Label of the status action; its text follows the job record's status.
     */
    private TextView skipTextView;

    private SettingsViewModel jobViewModel;
    private EmployeeViewModel rosterViewModel;
    private RecyclerView rowsView;

    private User job;
    private Job employee;
    /**
     * Stays -1 until set from the arguments; updateEmployeeStatus and confirmStatusChange do
     * nothing while it is below 1.
     */
    private long employeeId = -1;
    private SettingsAdapter rowAdapter;
    /**
     * Created in onCreate and filled by buildRows; index 0 is always the name row.
     */
    private ArrayList<CheckRow> rows;

    /**
     * Both records are stored before any early return, so confirmStatusChange can use them once
     * they are non-null.
     */
    private void bindJobAndEmployee(User job, Job jobRecord) {
        this.job = job;
        this.employee = jobRecord;
        if (rosterViewModel.getCurrentEmployee() == null) {
            return;
        }
        if (job == null || jobRecord == null) {
            return;
        }
        // Only the first row is relabelled, and only when its label differs from the full name, to
        // avoid needless redraws.
        if (rows != null && !rows.isEmpty() && !rows.get(0).getLabel().equals(job.getFullName())) {
            rows.get(0).setLabel(job.getFullName());
            rowAdapter.notifyItemChanged(0);
        }
        // OPEN shows "fire", NEW is overridden to "cancel invitation", and any other status shows
        // "re-invite".
        String skipText = getString(jobRecord.getStatus()
                == Company.CompanyStatus.OPEN ? R.string.fire : R.string.re_invite);
        if (jobRecord.getStatus() ==  Company.CompanyStatus.NEW) {
            skipText = getString(R.string.cancel_invitation);
        }
        skipTextView.setText(skipText);

        // Keep the employee's color in sync with the selected color and broadcast the change.
        if (jobRecord.getColor() != jobViewModel.color) {
            jobRecord.setColor(jobViewModel.color);
            Intent intent = ScheduleHelper.createEmployeeUpdateIntent(jobRecord);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
        }
    }

    /**
     * Ordinals double as row IDs in buildRows and as the index openRowScreen decodes, so their
     * order must stay the same in both places.
     */
    private enum SettingRow {
        NAME,
        PAY,
        PAY_PERIOD,
        OVERTIME,
        GENERAL
    }

    /**
     * Nothing opens when there is no current company or it is archived.
     */
    private void openRowScreen(Integer row) {
        Company rosterRow = rosterViewModel.getCurrentEmployee();
        if (rosterRow == null || rosterRow.isArchived()) {
            return;
        }
        // Settings are applied to the shared view model before navigating, so the next screen
        // reads them from there; a null result stops navigation.
        rosterViewModel.fetchPeriod(rosterRow.toRef().getId(), employeeId, (settings) -> {
            if (settings == null) {
                return;
            }
            jobViewModel.applySettings(settings);
            Bundle bundle = new Bundle();
            bundle.putLong("employeeID", employeeId);

            Class<?> selectedItem;
            // row must be a valid ordinal of SettingRow; NAME falls to the default branch and
            // opens nothing.
            switch (SettingRow.values()[row]) {
                case PAY:
                    // Pay needs a second fetch: ranges are cleared and brackets replaced by the
                    // fetched rules, and the early return skips the common navigation below.
                    rosterViewModel.fetchByJob(rosterRow.toRef(), employeeId, (rules) -> {
                        jobViewModel.ranges.clear();
                        jobViewModel.brackets.clear();
                        jobViewModel.brackets.addAll(rules);
                        navigateTo(PayEditFragment.class.getSimpleName(), bundle);
                    });
                    return;
                case PAY_PERIOD:
                    selectedItem = EditPeriodSalaryFragment.class;
                    break;
                case OVERTIME:
                    selectedItem = EditOverTimeFragment.class;
                    break;
                case GENERAL:
                    selectedItem = EmployeeProfileFragment.class;
                    break;
                default: return;
            }
            navigateTo(selectedItem.getSimpleName(), bundle);
        });
    }

    private void navigateTo(String tag, Bundle bundle) {
        ScheduleHelper.broadcastSwitchFragment(requireContext(), tag, bundle);
    }

    private void updateEmployeeStatus(Bundle bundle) {
        if (bundle == null || employeeId < 1) {
            return;
        }
        // The company ID arrives in the bundle built by confirmStatusChange; -1 when it is
        // missing.
        long rosterId = bundle.getLong("jobID", -1);
        rosterViewModel.fetchPeriod(rosterId, employeeId, (settings) -> {
            if (settings == null) {
                return;
            }
            // Same mapping as the button text, but as action keys: OPEN gives "fire", NEW gives
            // "cancelInvitation", any other status gives "reInvite".
            String status = settings.getStatus()
                    == Company.CompanyStatus.OPEN ? "fire" : "reInvite";
            if (settings.getStatus() == Company.CompanyStatus.NEW) {
                status = "cancelInvitation";
            }
            Intent intent = new Intent("simple_time.action.request_update_employee_status");
            Bundle args = new Bundle();
            args.putString("jobID", Stamp.serialize(new Stamp(settings.getJobId(), false)));
            args.putInt("employeeID", settings.getUserId());
            args.putString("status", status);
            intent.putExtra("args", args);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
            // The broadcast is delivered synchronously, so receivers have run before the screen
            // closes.
            requireActivity().onBackPressed();
        });
    }

    /**
     * Clearing first keeps a repeated call on a recreated view from duplicating the rows.
     */
    private void buildRows() {
        rows.clear();
        rows.add(new CheckRow(SettingRow.NAME.ordinal(), getString(R.string.name), getString(R.string.role), false));
        rows.add(new CheckRow(SettingRow.PAY.ordinal(), getString(R.string.pay), true, CheckRow.CheckState.HIDDEN));
        rows.add(new CheckRow(SettingRow.PAY_PERIOD.ordinal(), getString(R.string.pay_period), true, CheckRow.CheckState.HIDDEN));
        rows.add(new CheckRow(SettingRow.OVERTIME.ordinal(), getString(R.string.overtime), true, CheckRow.CheckState.HIDDEN));
        rows.add(new CheckRow(SettingRow.GENERAL.ordinal(), getString(R.string.general), true, CheckRow.CheckState.HIDDEN));
    }

    /**
     * Requires a current company, a valid employee ID and both bound records; a status other than
     * OPEN, NEW or FIRED shows no dialog.
     */
    private void confirmStatusChange() {
        Company rosterRow = rosterViewModel.getCurrentEmployee();
        if (rosterRow == null || employeeId < 1 || job == null || employee == null) {
            return;
        }
        int messageStringId;
        switch (employee.getStatus()) {
            case OPEN: messageStringId = R.string.fire_message; break;
            case NEW: messageStringId = R.string.cancel_employee_invitation_message; break;
            case FIRED: messageStringId = R.string.re_invite_message; break;
            default: return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("jobID", rosterRow.toRef().getId());
        bundle.putLong("employeeID", employeeId);
        // The bundle travels with the dialog and returns to updateEmployeeStatus on yes; the tag
        // lets onActivityCreated find the dialog after recreation.
        AlertDialogFragment.newInstance(
                String.format(getString(messageStringId), job.getFullName()),
                getString(R.string.yes), getString(R.string.no), true,
                this::updateEmployeeStatus, bundle)
                .show(requireActivity().getSupportFragmentManager(), "updateEmployeeStatus");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_job_settings, container, false);

        FlipImageView flipImageView = root.findViewById(R.id.flipImageView);
        ImageButton editColorButton = root.findViewById(R.id.editColorButton);
        rowsView = root.findViewById(R.id.recyclerView);
        skipTextView = root.findViewById(R.id.skipTextView);

        // Default text until bindJobAndEmployee sets the status-based label.
        skipTextView.setText(R.string.fire);
        skipTextView.setOnClickListener((v) -> confirmStatusChange());
        flipImageView.setSelectable(false);
        flipImageView.setColor(jobViewModel.color);

        editColorButton.setOnClickListener((v) -> navigateTo(ColorPickerFragment.class.getSimpleName(), null));
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args != null) {
            employeeId = args.getLong("id", -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buildRows();

        Configuration configuration = getResources().getConfiguration();
        // The adapter is told whether the layout is right-to-left, and each row click is routed to
        // openRowScreen.
        rowAdapter = new SettingsAdapter(requireContext(), rows, configuration.getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL, this::openRowScreen);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());

        rowsView.setLayoutManager(layoutManager);
        rowsView.setItemAnimator(new DefaultItemAnimator());
        rowsView.setAdapter(rowAdapter);
        // An orientation of 1 is the vertical one, drawing dividers between stacked rows.
        rowsView.addItemDecoration(new DividerItemDecoration(requireContext(), 1));

        if (savedInstanceState != null) {
            // Restores the lost callback of a confirmation dialog that survived recreation.
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("updateEmployeeStatus");
            if (fragment != null) {
                ((AlertDialogFragment) fragment).setCallback(this::updateEmployeeStatus);
            }
        }
        // The employee ID is narrowed to int here; the observer is tied to the view's lifecycle,
        // so binding stops once the view is destroyed.
        new UserTimeLiveData(requireContext(), (int) employeeId).observe(getViewLifecycleOwner(), p -> bindJobAndEmployee(p.first, p.second));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before onActivityCreated calls buildRows and hands it to the
        // adapter.
        rows = new ArrayList<>();
        rosterViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        jobViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
    }
}
