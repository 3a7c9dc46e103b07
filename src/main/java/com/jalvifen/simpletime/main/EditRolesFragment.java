/*
 * Lists the roles of the current job in a multi-select RecyclerView and lets the user add, rename
 * and delete them through dialogs and the options menu. The fragment changes no data itself: each
 * action sends a local broadcast ("request_add_role", "request_update_role" or
 * "request_delete_role") with an "args" Bundle, and the list is rebuilt whenever the
 * activity-scoped EmployeeViewModel's getJobs() LiveData emits. Selection indexes flow from the
 * adapter callback into selectedPositions, which drives menu visibility, edit and delete.
 * Callbacks are created in onCreate so that onActivityCreated can reattach them to dialogs the
 * fragment manager restored after recreation.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.adapters.MultiSelectAdapter;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.JobLiveData;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class EditRolesFragment extends Fragment implements Activatable {

    private RecyclerView recyclerView;
    /**
     * The same instance is handed to rolesAdapter in setupRecyclerView and is only ever cleared
     * and refilled, never reassigned, so the adapter and the selection indexes always refer to one
     * list.
     */
    private ArrayList<Role> roles;
    private EmployeeViewModel roleViewModel;
    private MultiSelectAdapter rolesAdapter;
    private ValueCallback<Bundle> addRoleCallback;
    private ValueCallback<Bundle> editRoleCallback;
    private ValueCallback deleteCallback;
    /**
     * Adapter positions of the selected rows, used as indexes into roles; replaced by the
     * adapter's list on each selection change and saved in onSaveInstanceState.
     */
    private ArrayList<Integer> selectedPositions;

    public EditRolesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_edit_special_days, container, false);
        // The layout is shared with the special days screen; its next button has no use here, so
        // it is hidden.
        recyclerView = root.findViewById(R.id.specialDaysRecyclerView);
        root.findViewById(R.id.nextButton).setVisibility(View.GONE);
        FloatingActionButton addButton = root.findViewById(R.id.fab);

        addButton.setOnClickListener((v) -> {
            // The new-role dialog starts empty and reports through addRoleCallback; the "addRole"
            // tag is how onActivityCreated finds it again after recreation.
            EditTextDialog dialog = EditTextDialog.newInstance(getString(R.string.set_role_name), EditTextDialog.InputType.TEXT,
                    "", null, addRoleCallback);
            // Names are capped at 45 characters, the same cap used for renaming in
            // editSelectedRole.
            dialog.setMaxLength(45);
            dialog.show(requireActivity().getSupportFragmentManager(), "addRole");
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Scoped to the activity, so this fragment gets the same EmployeeViewModel instance as any
        // other caller that requests it from that activity.
        roleViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        roles = new ArrayList<>();

        selectedPositions = new ArrayList<>();

        // The callbacks must exist before onActivityCreated, which hands them both to restored
        // dialogs and to newly shown ones.
        createCallbacks();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built first because the selection restore and the loadRoles observer both
        // call rolesAdapter.
        setupRecyclerView();

        // On recreation, shown dialogs come back through the fragment manager without their
        // callbacks, since lambdas are not kept in saved state; each one found by tag gets its
        // callback again. A dialog under the AlertDialogFragment class name gets one that does
        // nothing.
        if (null != savedInstanceState) {
            selectedPositions = savedInstanceState.getIntegerArrayList("selectedItems");
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("delete");
            if (null != fragment) {
                ((AlertDialogFragment) fragment).setCallback(deleteCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (null != fragment) {
                ((AlertDialogFragment) fragment).setCallback(data -> {
                });
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("addRole");
            if (null != fragment) {
                ((EditTextDialog) fragment).setCallback(addRoleCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("editRole");
            if (null != fragment) {
                ((EditTextDialog) fragment).setCallback(editRoleCallback);
            }
        }

        // Without a current job, roles are loaded only after JobLiveData delivers a non-null
        // value; with one they load at once. Passing savedInstanceState != null tells loadRoles to
        // reapply the saved selection.
        if (roleViewModel.getCurrentJob() == null) {
            JobLiveData companyLiveData = new JobLiveData(requireContext());
            companyLiveData.observe(getViewLifecycleOwner(), objects -> {
                if (objects != null)
                    loadRoles(savedInstanceState != null);
            });
        } else {
            loadRoles(savedInstanceState != null);
        }
    }

    /**
     * Each emission rebuilds roles from scratch. When getCurrentEmployee() returns a Company, a
     * placeholder "General" role with id 0 goes first, so a role that is at index 2 in the emitted
     * list sits at index 3 here. The id 0 is what editSelectedRole checks, and index 0 is what
     * deleteCallback protects.
     */
    private void loadRoles(boolean restoreSelection) {
        roleViewModel.getJobs().observe(getViewLifecycleOwner(), objects -> {
            roles.clear();
            Company jobInfo = roleViewModel.getCurrentEmployee();
            if (null != jobInfo) {
                Role role = new Role(0L, jobInfo.toRef().getId(), "General");
                roles.add(role);
            }
            roles.addAll(objects);
            if (restoreSelection) {
                // Saved positions are reapplied before the notify so the rebuilt rows draw as
                // selected; this repeats on every emission when the fragment was recreated.
                rolesAdapter.restoreSelection(selectedPositions);
            }
            rolesAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delete shows for one or more selected rows and edit only for exactly one; the
        // invalidateOptionsMenu call in the selection callback makes this run again after each
        // change.
        MenuItem deleteMenuItem = menu.findItem(R.id.delete_item);
        MenuItem editMenuItem = menu.findItem(R.id.edit_item);

        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(!selectedPositions.isEmpty());
        }

        if (editMenuItem != null) {
            editMenuItem.setVisible(selectedPositions.size() == 1);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                confirmDeleteRoles();
                break;
            case R.id.edit_item:
                editSelectedRole();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void confirmDeleteRoles() {
        // Tagged "delete" so that a restored copy gets deleteCallback back in onActivityCreated.
        AlertDialogFragment.newInstance(getString(R.string.delete_role_message),
                getString(R.string.yes), getString(R.string.no),
                true, deleteCallback)
                .show(requireActivity().getSupportFragmentManager(), "delete");
    }

    private void editSelectedRole() {
        if (selectedPositions.size() != 1) {
            return;
        }
        int index = selectedPositions.get(0);
        Role role = roles.get(index);
        // Skips the "General" placeholder, so it can never be renamed.
        if (role.getId() == 0L) {
            return;
        }
        EditTextDialog dialog = EditTextDialog.newInstance(getString(R.string.set_role_name), EditTextDialog.InputType.TEXT,
                role.getName(), null, editRoleCallback);
        dialog.setMaxLength(45);
        dialog.show(requireActivity().getSupportFragmentManager(), "editRole");
    }

    private void createCallbacks() {
        // Runs when the delete confirmation is accepted. Once any selected index is below 1,
        // allowDelete stays false for the rest of the loop: for selection [2, 0] it is true after
        // 2 and false after 0, so nothing is requested and a notice is shown instead.
        deleteCallback = data -> {
            ArrayList<Object> objects = new ArrayList<>();
            // the first entry ("General") is the default and must not be deleted
            boolean allowDelete = true;
            for (Integer index:
                    selectedPositions) {
                if (allowDelete && index >= 1) {
                    allowDelete = true;
                } else {
                    allowDelete = false;
                }
                Role role = roles.get(index);
                objects.add(role);
            }
            if (!allowDelete) {
                AlertDialogFragment.newInstance(getString(R.string.avoid_delete_default_message),
                        getString(R.string.ok), null,
                        true, data1 -> {
                        })
                        .show(requireActivity().getSupportFragmentManager());
                return;
            }
            // For an empty selection the loop never runs and allowDelete stays true, so this
            // return is what stops the request.
            if (selectedPositions.isEmpty()) {
                return;
            }
            // Without a current Company there is no job to name in the request, so nothing is
            // sent.
            Company jobInfo = roleViewModel.getCurrentEmployee();
            if (null == jobInfo) {
                return;
            }
            // Each selected role's id is sent in its own delete request.
            for (Object object : objects) {
                Role role = (Role) object;

                Intent intent = new Intent("simple_time.action.request_delete_role");
                Bundle data1 = new Bundle();
                // The job is named by the serialized toRef() of the current Company and paired
                // with the role id.
                data1.putString("jobID", Stamp.serialize(jobInfo.toRef()));
                data1.putLong("roleID", role.getId());
                intent.putExtra("args", data1);
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            }
            // The selection is cleared right after sending, without waiting for the list to
            // change.
            clearSelection();
        };

        // Receives the add dialog's result Bundle; a null Bundle or no current Company sends
        // nothing. The name is read from "value" and trimmed, so "  Cook " is sent as "Cook", and
        // the list updates only when getJobs() emits again.
        addRoleCallback = data -> {
            if (data == null) {
                return;
            }
            Company jobInfo = roleViewModel.getCurrentEmployee();
            if (null == jobInfo) {
                return;
            }
            // use an empty string if null
            String name = data.getString("value", "").trim();
            Intent intent = new Intent("simple_time.action.request_add_role");
            Bundle data1 = new Bundle();
            // Here the job is named by a new Stamp built from the Company's id and false, not by
            // toRef() as in deleteCallback.
            data1.putString("jobID", Stamp.serialize(new Stamp(jobInfo.toRef().getId(), false)));
            data1.putString("name", name);
            intent.putExtra("args", data1);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        };

        // Receives the rename dialog's result and acts only when exactly one row is selected; the
        // role is looked up by that position when the result arrives.
        editRoleCallback = data -> {
            if (data == null) {
                return;
            }
            Company jobInfo = roleViewModel.getCurrentEmployee();
            if (null == jobInfo) {
                return;
            }
            if (selectedPositions.size() != 1) {
                return;
            }
            // use an empty string if null
            String name = data.getString("value", "").trim();
            int pos = selectedPositions.get(0);
            Role roleToEdit = roles.get(pos);
            // A trimmed name equal to the current one sends nothing: renaming "Cook" to "Cook  "
            // is dropped.
            if (roleToEdit.getName().equals(name)) {
                return;
            }
            Intent intent = new Intent("simple_time.action.request_update_role");
            Bundle data1 = new Bundle();
            data1.putString("jobID", Stamp.serialize(new Stamp(jobInfo.toRef().getId(), false)));
            data1.putLong("roleID", roleToEdit.getId());
            data1.putString("name", name);
            intent.putExtra("args", data1);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        };
    }

    private void clearSelection() {
        rolesAdapter.clearSelection();
    }

    private void setupRecyclerView() {
        // The adapter reports selection changes here. A "size" of 0, which is also the default
        // when the key is missing, empties selectedPositions; any other value adopts the adapter's
        // list. The options menu is then rebuilt so delete and edit visibility follow.
        ValueCallback<Bundle> callback = data -> {
            int size = data.getInt("size", 0);
            if (size == 0) {
                selectedPositions.clear();
            } else {
                selectedPositions = rolesAdapter.getSelectedPositions();
            }

            requireActivity().invalidateOptionsMenu();
        };

        Context context = this.requireContext();
        // The adapter receives the same roles instance that loadRoles refills.
        rolesAdapter = new MultiSelectAdapter(requireContext(), true, roles, callback);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(rolesAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "selectedItems" in onActivityCreated and reapplied by loadRoles.
        outState.putIntegerArrayList("selectedItems", selectedPositions);
    }

    @Override
    public boolean isActive() {
        // With a non-empty selection, clears it and returns true; otherwise returns false and
        // changes nothing, so a caller can tell whether anything was cleared.
        if (selectedPositions != null && selectedPositions.size() > 0) {
            clearSelection();
            return true;
        }
        return false;
    }
}
