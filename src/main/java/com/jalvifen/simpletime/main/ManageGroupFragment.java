/*
 * Creates a new group or edits an existing group's name and manager. onAttach reads "id", "edit"
 * and, in edit mode, "name" from the arguments; onCreate gets the activity-scoped view models and
 * builds the name callback. The name is edited in an EditTextDialog. The manager is picked on
 * another screen, and the chosen ID is read from the shared SettingsViewModel's lastId both when
 * the manager label is built and on confirm. The manager label is rebuilt from the employee view
 * model's overview LiveData.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

/**
 * Creates a group, or edits its name and manager. Confirm sends an add or update request, then
 * calls requireActivity().getSupportFragmentManager().popBackStack(), the same as cancel.
 */
public class ManageGroupFragment extends Fragment {

    private EmployeeViewModel employeeViewModel;
    private SettingsViewModel groupViewModel;

    private TextView groupNameView;
    private TextView groupManagerView;
    private ImageButton editGroupNameButton;
    private ImageButton editGroupManagerButton;

    /**
     * Stays -1 when there are no arguments or no "id"; it is sent as "groupID" only in edit mode.
     */
    private long groupId = -1;
    /**
     * Created in onCreate, before onActivityCreated attaches it to a restored name dialog.
     */
    private ValueCallback<Bundle> nameCallback;

    private String groupName = "";
    private String managerName = "";
    private boolean editMode = false;

    private void setupNameCallback() {
        nameCallback = bundle -> {
            // The dialog returns the text under "value"; a missing key gives an empty name, which
            // confirm then rejects.
            groupName = bundle.getString("value", "");
            updateNameViews();
        };
    }

    private void updateNameViews() {
        groupNameView.setText(groupName);
        groupManagerView.setText(managerName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_group, container, false);

        groupNameView = view.findViewById(R.id.groupNameTextView);
        editGroupNameButton = view.findViewById(R.id.editGroupNameButton);
        groupManagerView = view.findViewById(R.id.groupManagerTextView);
        editGroupManagerButton = view.findViewById(R.id.editGroupManagerButton);

        Button confirmButton = view.findViewById(R.id.confirmButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        editGroupNameButton.setOnClickListener(v -> {
            String title = getString(R.string.set_group_name);
            EditTextDialog dlg = EditTextDialog.newInstance(title, EditTextDialog.InputType.TEXT, groupName, null, nameCallback);
            // Limits the group name to 45 characters.
            dlg.setMaxLength(45);
            // The "groupName" tag is the one onActivityCreated searches for after recreation.
            dlg.show(requireActivity().getSupportFragmentManager(), "groupName");
        });

        editGroupManagerButton.setOnClickListener(v -> {
            Bundle args = new Bundle();
            // Asks the activity to switch to SelectAbsentFragment2 and passes the current lastId
            // as the preselected entry.
            args.putLong("selected", groupViewModel.lastId);
            ScheduleHelper.broadcastSwitchFragment(requireContext(), SelectAbsentFragment2.class.getSimpleName(), args);
        });

        // Tapping either label does the same as its edit button.
        groupNameView.setOnClickListener(v -> editGroupNameButton.performClick());

        groupManagerView.setOnClickListener(v -> editGroupManagerButton.performClick());

        confirmButton.setOnClickListener(v -> {
            // Only a completely empty name is refused; a name of spaces passes.
            if (groupName.isEmpty()) {
                AlertDialogFragment.newInstance(getString(R.string.empty_absent_name_message), getString(R.string.ok), null, true, result -> {}).show(requireActivity().getSupportFragmentManager());
                return;
            }

            Company company = employeeViewModel.getCurrentEmployee();
            if (company == null) return;

            // The company owner as manager is sent as 0
            long manager = groupViewModel.lastId;
            // For example, with owner ID 7 and lastId 7, managerID is sent as 0; any other lastId
            // is sent unchanged.
            if (company.getOwnerId() == manager)
                manager = 0;

            if (editMode) {
                Intent intent = new Intent("simple_time.action.request_update_group");
                Bundle args = new Bundle();
                args.putString("jobID", Stamp.serialize(company.toRef()));
                args.putLong("groupID", groupId);
                args.putString("name", groupName);
                args.putLong("managerID", manager);

                intent.putExtra("args", args);
                // The broadcast is queued, and the screen is popped right after without waiting
                // for a reply.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            }
            else {
                Intent intent = new Intent("simple_time.action.request_add_group");
                Bundle args = new Bundle();
                // Add builds a new Stamp from company.toRef().getId() with false instead of sending
                // company.toRef(). It sends no manager, so a manager choice takes effect only in edit
                // mode.
                args.putString("jobID", Stamp.serialize(new Stamp(company.toRef().getId(), false)));
                args.putString("name", groupName);

                intent.putExtra("args", args);
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            }

            requireActivity().getSupportFragmentManager().popBackStack();
        });

        cancelButton.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The arguments are read here, so they are in place before onCreate and the view exist.
        Bundle args = getArguments();

        if (args != null) {
            groupId = args.getLong("id", -1);
            editMode = args.getBoolean("edit", false);
            // The name from the arguments is used only in edit mode. After recreation, the saved
            // name in onActivityCreated(Bundle) replaces it.
            if (editMode)
                groupName = args.getString("name", "");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // The saved name replaces the one from the arguments. A new group's name typed before
            // recreation is kept this way too.
            groupName = savedInstanceState.getString("name", "");

            Fragment dlg = requireActivity().getSupportFragmentManager().findFragmentByTag("groupName");
            if (dlg != null) {
                EditTextDialog foundDialog = (EditTextDialog) dlg;
                foundDialog.setCallback(nameCallback);
            }

            // A restored alert is found by AlertDialogFragment's simple class name and given an
            // empty callback.
            dlg = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (dlg != null) {
                AlertDialogFragment alert = (AlertDialogFragment) dlg;
                alert.setCallback(result -> {});
            }
        }

        employeeViewModel.getOverviewLive().observe(getViewLifecycleOwner(), jobs -> {
            Company company = employeeViewModel.getCurrentEmployee();
            if (company == null) return;
            // Starts from the company's manager first and last name joined by a space; with "A"
            // and "B" the label is "A B".
            managerName = String.format("%s %s", company.getManagerName(), company.getManagerLastName());

            for (Job job : jobs) {
                // A job whose user ID equals lastId replaces the label with its settings text. If
                // several match, the last one in the list wins.
                if (job.getUserId() == groupViewModel.lastId)
                    managerName = job.getSettings().toString();
            }

            updateNameViews();
        });

        // Fills the labels from the current fields right away, before the observer first delivers
        // data.
        updateNameViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models are scoped to the activity, so lastId is shared with the manager
        // picker.
        employeeViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        groupViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);

        // onActivityCreated(Bundle) attaches nameCallback to a restored dialog, so it has to be set before that.
        setupNameCallback();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the name is saved. groupId and editMode are read again from the arguments in
        // onAttach(Context).
        outState.putString("name", groupName);
    }
}
