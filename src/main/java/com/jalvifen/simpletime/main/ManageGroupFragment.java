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

import b.o.a.a_2;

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
 * calls l0().h().y(), the same as cancel.
 */
public class ManageGroupFragment extends Fragment {

    private EmployeeViewModel employeeViewModel;
    private SettingsViewModel groupViewModel;

    private TextView groupNameView;
    private TextView groupManagerView;
    private ImageButton editGroupNameButton;
    private ImageButton editGroupManagerButton;

    /**
     * Stays -1 without an "id" argument. Only the update request sends it.
     */
    private long groupId = -1;
    private ValueCallback<Bundle> nameCallback;

    private String groupName = "";
    private String managerName = "";
    private boolean editMode = false;

    /**
     * The dialog updates only the group name. The manager name comes from the jobs observer.
     */
    private void setupNameCallback() {
        nameCallback = bundle -> {
            groupName = bundle.getString("value", "");
            updateNameViews();
        };
    }

    private void updateNameViews() {
        groupNameView.setText(groupName);
        groupManagerView.setText(managerName);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_group, container, false);

        groupNameView = view.findViewById(R.id.groupNameTextView);
        editGroupNameButton = view.findViewById(R.id.editGroupNameButton);
        groupManagerView = view.findViewById(R.id.groupManagerTextView);
        editGroupManagerButton = view.findViewById(R.id.editGroupManagerButton);

        Button confirmButton = view.findViewById(R.id.confirmButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);

        editGroupNameButton.setOnClickListener(v -> {
            String title = b(R.string.set_group_name);
            EditTextDialog dlg = EditTextDialog.newInstance(title, EditTextDialog.InputType.TEXT, groupName, null, nameCallback);
            // Group names are limited to 45 characters.
            dlg.setMaxLength(45);
            dlg.show(l0().h(), "groupName");
        });

        // The manager is chosen on SelectAbsentFragment2. The choice is read back from
        // groupViewModel.lastId.
        editGroupManagerButton.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putLong("selected", groupViewModel.lastId);
            ScheduleHelper.broadcastSwitchFragment(m0(), SelectAbsentFragment2.class.getSimpleName(), args);
        });

        groupNameView.setOnClickListener(v -> editGroupNameButton.performClick());

        groupManagerView.setOnClickListener(v -> editGroupManagerButton.performClick());

        confirmButton.setOnClickListener(v -> {
            if (groupName.isEmpty()) {
                AlertDialogFragment.newInstance(b(R.string.empty_absent_name_message), b(R.string.ok), null, true, result -> {}).show(l0().h());
                return;
            }

            Company company = employeeViewModel.w();
            if (company == null) return;

            // The company owner as manager is sent as 0
            long manager = groupViewModel.lastId;
            if (company.g() == manager)
                manager = 0;

            if (editMode) {
                Intent intent = new Intent("simple_time.action.request_update_group");
                Bundle args = new Bundle();
                args.putString("jobID", Stamp.serialize(company.f()));
                args.putLong("groupID", groupId);
                args.putString("name", groupName);
                args.putLong("managerID", manager);

                intent.putExtra("args", args);
                a_2.a(m0()).a(intent);
            }
            else {
                Intent intent = new Intent("simple_time.action.request_add_group");
                Bundle args = new Bundle();
                // Add builds a new Stamp from company.f().a() with false instead of sending
                // company.f(). It sends no manager, so a manager choice takes effect only in edit
                // mode.
                args.putString("jobID", Stamp.serialize(new Stamp(company.f().a(), false)));
                args.putString("name", groupName);

                intent.putExtra("args", args);
                a_2.a(m0()).a(intent);
            }

            // Closes right after sending; no server result is awaited.
            l0().h().y();
        });

        cancelButton.setOnClickListener(v -> l0().h().y());

        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        Bundle args = n();

        if (args != null) {
            groupId = args.getLong("id", -1);
            editMode = args.getBoolean("edit", false);
            // The name from the arguments is used only in edit mode. After recreation, the saved
            // name in b(Bundle) replaces it.
            if (editMode)
                groupName = args.getString("name", "");
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        if (savedInstanceState != null) {
            groupName = savedInstanceState.getString("name", "");

            Fragment dlg = l0().h().b("groupName");
            if (dlg != null) {
                EditTextDialog foundDialog = (EditTextDialog) dlg;
                foundDialog.setCallback(nameCallback);
            }

            dlg = l0().h().b(AlertDialogFragment.class.getSimpleName());
            if (dlg != null) {
                AlertDialogFragment alert = (AlertDialogFragment) dlg;
                alert.setCallback(result -> {});
            }
        }

        // Defaults to the company's two name fields, then takes the name of any job matching
        // lastId.
        employeeViewModel.p().a(I(), jobs -> {
            Company company = employeeViewModel.w();
            managerName = String.format("%s %s", company.i(), company.h());

            for (Job job : jobs) {
                if (job.A() == groupViewModel.lastId)
                    managerName = job.n().toString();
            }

            updateNameViews();
        });

        // Shows the current names at once, before any jobs arrive.
        updateNameViews();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        employeeViewModel = new ViewModelProvider(l0()).get(EmployeeViewModel.class);
        groupViewModel = new ViewModelProvider(l0()).get(SettingsViewModel.class);

        // b(Bundle) attaches nameCallback to a restored dialog, so it has to be set before that.
        setupNameCallback();
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        // Only the name is saved. groupId and editMode are read again from the arguments in
        // a(Context).
        outState.putString("name", groupName);
    }
}
