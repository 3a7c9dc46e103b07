/*
 * Builds the screen for creating a job: the name row opens a text dialog whose callback writes the
 * name into the shared SettingsViewModel, and the create button runs saveJob. saveJob reads the
 * values gathered in that activity-scoped view model and writes a Company record to the database.
 * It then stores per-job flags in shared preferences keyed by the serialized job reference, and
 * inserts pay rules and daily records through EmployeeViewModel before going back. Both view
 * models are looked up in onCreate, so onCreateView and the callback rely on them already
 * existing.
 */
package com.jalvifen.simpletime.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

/**
 * A fragment to insert a new job.
 */
public class AddJobFragment extends Fragment {
    private SettingsViewModel jobViewModel;
    private EmployeeViewModel rosterViewModel;
    private TextView nameTextView;

    private ValueCallback<Bundle> nameCallback = null;
    private String jobId = "";

    /**
     * Returns without saving or leaving the screen when the title is null, empty or longer than 20
     * characters, so pressing create then does nothing visible.
     */
    private void saveJob() {
        String name = jobViewModel.title;
        if (name == null || name.equals("")) {
            return;
        }
        // Names longer than 20 characters are not saved.
        if (name.length() > 20) {
            return;
        }

        long userId = rosterViewModel.getUserId();

        // jobId is the time zone ID copied in onResume; it is used both as a field and parsed into
        // a DateValue.
        Company company = new Company(jobViewModel.rateMode, userId, name, jobId, DateValue.parse(jobId), true,
                Company.CompanyStatus.OPEN, -1, new PersonName(), false);
        // The settings are derived from the company's own reference, so the company must be built
        // before this call.
        company.setSettings(jobViewModel.applyRate(company.toRef()));
        EntityQueries.addJobRecord(AppDatabase.getInstance(requireContext()), company);

        // Each key below is prefixed by the serialized job reference, giving keys such as
        // "<ref>-overtime", so each job keeps its own flags.
        SharedPreferences.Editor editor = ScheduleHelper.getPreferences(requireContext()).edit();
        if (jobViewModel.showDiscount) {
            // Only when showDiscount is set does this job replace the stored default job;
            // otherwise the previous default stays.
            editor.putString("defaultJob", Stamp.serialize(company.toRef()));
        }
        editor.putBoolean(String.format("%s-overtime", Stamp.serialize(company.toRef())), jobViewModel.showTotals);
        editor.putBoolean(String.format("%s-weekend-overtime", Stamp.serialize(company.toRef())), jobViewModel.showRates);
        editor.putString(String.format("%s-weekend-days", Stamp.serialize(company.toRef())), jobViewModel.dayNumbers.toString());
        boolean enableNotifications = jobViewModel.showNotes;
        String enableNotificationsTitle = String.format("%s-enable-remainder", Stamp.serialize(company.toRef()));
        editor.putBoolean(String.format("%s-remainder-mode", Stamp.serialize(company.toRef())), jobViewModel.roundAmounts);
        editor.putBoolean(enableNotificationsTitle, enableNotifications);
        editor.apply();
        // Shift notifications are scheduled only when the reminder flag just saved is true.
        if (enableNotifications) {
            ScheduleHelper.scheduleShiftNotifications(requireContext(), userId, company, jobViewModel.days);
        }

        rosterViewModel.saveClocks(jobViewModel.expenses);

        // A flat, daily, custom pay rule with a zero amount is added with every new job.
        PayRule emptyPayRule = new PayRule(1L, company.toRef().getId(), true, getString(R.string.custom),
                PayRule.PayType.CUSTOM, PayRule.PayPlan.FLAT, PayRule.PayPeriod.DAILY,
                true, 0.0F, true, "");
        rosterViewModel.insertObject(emptyPayRule);

        // Daily record IDs are consecutive from rateScale; for example, rateScale 5 with three
        // ranges gives IDs 5, 6 and 7.
        int id = jobViewModel.rateScale;

        for (Triple<DateValue, Float, Long> range: jobViewModel.ranges) {
            DailyRecord hourlyRate = new DailyRecord(id, company.getId(),
                    true, userId, range.first, range.second);
            rosterViewModel.insertObject(hourlyRate);
            id++;
        }
        for (PayRule rule: jobViewModel.rateList) {
            rosterViewModel.insertObject(rule);
        }

        // Leaves the screen only after every insert has been requested.
        requireActivity().onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume so a saved job takes the view model's current time zone.
        jobId = jobViewModel.timeZone.getID();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_new_job, container, false);

        nameTextView = root.findViewById(R.id.nameTextView);
        ImageButton nameButton = root.findViewById(R.id.editNameButton);
        TextView moreSettingsTextView = root.findViewById(R.id.moreSettingsTextView);
        Button createJobButton = root.findViewById(R.id.createJobButton);

        nameTextView.setText(jobViewModel.title);
        // Tapping the name text acts exactly like tapping the edit button.
        nameTextView.setOnClickListener((v) -> nameButton.performClick());
        nameButton.setOnClickListener((v) -> EditTextDialog.newInstance(getString(R.string.write_job_name),
                EditTextDialog.InputType.TEXT, jobViewModel.title, null, nameCallback)
                .show(requireActivity().getSupportFragmentManager(), EditTextDialog.class.getSimpleName()));

        moreSettingsTextView.setOnClickListener((v) -> ScheduleHelper.broadcastSwitchFragment(requireContext(),
                SettingsFragment2.class.getSimpleName(), null));

        createJobButton.setOnClickListener((v) -> saveJob());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the dialog but not its callback, so
            // the callback is reattached by the tag it was shown with.
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(EditTextDialog.class.getSimpleName());
            if (fragment != null) {
                ((EditTextDialog) fragment).setCallback(nameCallback);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jobViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        rosterViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        // A null bundle leaves the name unchanged, and titles over 20 characters are dropped,
        // matching the limit saveJob enforces.
        nameCallback = (bundle) -> {
            if (bundle == null) {
                return;
            }
            String title = bundle.getString("value", "");
            if (title.length() > 20) {
                return;
            }
            jobViewModel.title = title;
            nameTextView.setText(title);
        };
    }
}
