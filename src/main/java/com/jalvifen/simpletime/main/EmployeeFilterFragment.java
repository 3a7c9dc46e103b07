/*
 * Lets the user pick which employees to filter by, choosing individual members, roles or groups
 * from a searchable checklist. Jobs arrive from the shared EmployeeViewModel's overview LiveData
 * into allMembers. A search narrows them into filteredMembers, and rebuildItems turns that into
 * listItems, the header and row list the adapter shows, pre-checking rows whose users are in the
 * view model's current selection. On confirm, checked list positions are mapped back to user ids,
 * with roles and groups expanded to every job holding them. The ids and the chosen type are
 * written to the view model before the fragment pops itself off the back stack.
 */
package com.jalvifen.simpletime.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.EmployeeFilterAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.JobLiveData;

import java.util.ArrayList;
import java.util.List;

public class EmployeeFilterFragment extends Fragment {

    private EmployeeViewModel viewModel;
    /**
     * Decides what the list shows: for MEMBER the rows are jobs, for ROLE and GROUP one label per
     * distinct role or group id. It is taken from the view model in onCreate and from saved state
     * in onActivityCreated.
     */
    private CommonUtils.MemberType filterType;
    private RecyclerView recyclerView;
    private EmployeeFilterAdapter adapter;
    /**
     * Rows backing the adapter, mixing LabelItem headers and Job rows; confirm matches the
     * adapter's checked positions against indexes in this list.
     */
    private ArrayList<Indexed> listItems;
    /**
     * Every job last received from the overview LiveData; each search filters from this list.
     */
    private ArrayList<Job> allMembers;
    /**
     * Subset of allMembers matching the current search; for ROLE and GROUP searches it holds only
     * the first matching job of each id.
     */
    private ArrayList<Job> filteredMembers;
    /**
     * User ids already selected in the view model, used to pre-check rows whenever the list is
     * rebuilt.
     */
    private ArrayList<Integer> selectedIds;
    private ImageButton clearButton;
    private RadioButton membersRadioButton;
    private RadioButton rolesRadioButton;
    private RadioButton groupsRadioButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_employee_filter, container, false);

        final EditText searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        clearButton = (ImageButton) view.findViewById(R.id.clearButton);
        membersRadioButton = (RadioButton) view.findViewById(R.id.membersRadioButton);
        rolesRadioButton = (RadioButton) view.findViewById(R.id.rolesRadioButton);
        groupsRadioButton = (RadioButton) view.findViewById(R.id.groupsRadioButton);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleListView);
        Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);

        // Every edit re-filters the list, and the clear button is visible only while the field
        // holds text.
        searchEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                filterMembers(s.toString());
                clearButton.setVisibility(s.toString().length() == 0 ? View.GONE : View.VISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(v -> {
            // Setting empty text also fires afterTextChanged, so filterMembers runs there as well
            // as on the next line, both times with an empty query that restores the full list.
            searchEditText.setText("");
            filterMembers("");
        });

        // setChecked calls in updateFilterSelection also fire these listeners; the isPressed check
        // means only a user tap changes the filter type and no programmatic check re-enters
        // setFilterType.
        membersRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                setFilterType(CommonUtils.MemberType.MEMBER);
            }
        });
        groupsRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                setFilterType(CommonUtils.MemberType.GROUP);
            }
        });
        rolesRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                setFilterType(CommonUtils.MemberType.ROLE);
            }
        });

        confirmButton.setOnClickListener(view1 -> {
            ArrayList<Integer> checkedList = adapter.getCheckedEmployeeIds();
            // Confirming with nothing checked shows an alert whose callback does nothing, and
            // returns before the view model is touched, so the fragment stays open.
            if (checkedList.size() == 0) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.select_at_least_one_message),
                        getString(R.string.ok), null, true,
                        which -> {
                        });
                dialog.show(requireActivity().getSupportFragmentManager());
                return;
            }

            ArrayList<Integer> filteredUsers = new ArrayList<>();
            ArrayList<Integer> ids;
            switch (filterType) {
                case MEMBER:
                    // checkedList is compared against list positions, so each checked Job row
                    // yields its user id; header rows fail the instanceof test and are skipped.
                    for (int i = 0; i < listItems.size(); i++) {
                        if (checkedList.contains(i) && listItems.get(i) instanceof Job) {
                            filteredUsers.add(((Job) listItems.get(i)).getUserId());
                        }
                    }
                    break;
                case ROLE:
                    ids = new ArrayList<>();
                    for (int i = 0; i < listItems.size(); i++) {
                        if (checkedList.contains(i)) {
                            Indexed item = listItems.get(i);
                            // index 10 marks a selectable role row
                            if (item instanceof LabelItem && item.getIndex() == 10) {
                                ids.add(((LabelItem) item).getId());
                            }
                        }
                    }
                    // Users are mapped back from allMembers, so every job holding a checked role
                    // contributes its id, even while the list is searched.
                    for (Job job : allMembers) {
                        if (ids.contains(job.getRole())) {
                            filteredUsers.add(job.getUserId());
                        }
                    }
                    break;
                case GROUP:
                    ids = new ArrayList<>();
                    for (int i = 0; i < listItems.size(); i++) {
                        if (checkedList.contains(i)) {
                            Indexed item = listItems.get(i);
                            // index 10 marks a selectable group row
                            if (item instanceof LabelItem && item.getIndex() == 10) {
                                ids.add(((LabelItem) item).getId());
                            }
                        }
                    }
                    // Same expansion as for roles: checking group 4, for example, adds the user id
                    // of each job in allMembers whose group is 4.
                    for (Job job : allMembers) {
                        if (ids.contains(job.getGroup())) {
                            filteredUsers.add(job.getUserId());
                        }
                    }
                    break;
            }
            // The view model is scoped to the activity, so the selection and type outlive this
            // fragment once it is popped.
            viewModel.setFilteredEmployees(filteredUsers);
            viewModel.setFilterType(filterType);
            requireActivity().getSupportFragmentManager().popBackStack();
        });

        cancelButton.setOnClickListener(view12 -> requireActivity().getSupportFragmentManager().popBackStack());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before jobs arrive, because updateMembers ends in rebuildItems,
        // which hands checked states to it.
        setupRecyclerView();
        updateFilterSelection();

        if (savedInstanceState != null) {
            // A restored alert is found by its tag and given a no-op callback again, like the one
            // set when confirm created it.
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
            if (fragment != null) {
                ((AlertDialogFragment) fragment).setCallback(result -> {});
            }
            // The saved ordinal indexes MemberType.values(), so it depends on the enum's
            // declaration order; a missing key falls back to the first constant.
            filterType = CommonUtils.MemberType.values()[savedInstanceState.getInt("filterType", 0)];
        }

        // With no current job, the overview is observed only after JobLiveData emits a non-null
        // value; otherwise it is observed at once.
        if (viewModel.getCurrentJob() == null) {
            JobLiveData liveData = new JobLiveData(requireContext());
            liveData.observe(getViewLifecycleOwner(), company -> {
                if (company != null) {
                    viewModel.getOverviewLive().observe(getViewLifecycleOwner(), jobs -> updateMembers(jobs));
                }
            });
        } else {
            viewModel.getOverviewLive().observe(getViewLifecycleOwner(), this::updateMembers);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained from the activity's ViewModelProvider, so the selection and filter type are
        // shared with whatever else uses that activity's view model.
        this.viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        this.allMembers = new ArrayList<>();
        this.filteredMembers = new ArrayList<>();
        this.listItems = new ArrayList<>();
        this.selectedIds = viewModel.getFilteredEmployees();
        this.filterType = viewModel.getFilterType();

        ScheduleHelper.broadcastUpdateCurrentDay(requireContext() , false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an ordinal; onActivityCreated turns it back into the enum.
        outState.putInt("filterType", filterType.ordinal());
    }

    /**
     * Syncs the radio buttons and rebuilds the list for the new type, then clears the search
     * through the clear button, which re-runs the filter with an empty query and rebuilds again.
     */
    private void setFilterType(CommonUtils.MemberType filterType) {
        this.filterType = filterType;
        updateFilterSelection();
        rebuildItems();
        clearButton.performClick();
    }

    /**
     * Replaces both lists with the new jobs. A job with role 0 gets the general string as its
     * comment, and one with group 0 gets it as its note, because rebuildItems and the search use
     * comment and note as the role and group names.
     */
    private void updateMembers(List<Job> jobs) {
        allMembers.clear();
        allMembers.addAll(jobs);
        filteredMembers.clear();
        filteredMembers.addAll(jobs);
        for (Job job : filteredMembers) {
            if (job.getRole() == 0) {
                job.setComment(getString(R.string.general));
            }
            if (job.getGroup() == 0) {
                job.setNote(getString(R.string.general));
            }
        }
        rebuildItems();
        // Radio buttons are refreshed here, while filteredMembers still equals the full job list.
        updateRadioButtons();
    }

    /**
     * Matching is a case-insensitive substring test: members by their settings' text, groups by
     * note, roles by comment. For ROLE and GROUP only the first matching job per id is kept; two
     * jobs with role 2 both match "cash", but only the first is added, giving one label per role.
     */
    private void filterMembers(String query) {
        filteredMembers.clear();
        if (query.isEmpty()) {
            filteredMembers.addAll(allMembers);
            rebuildItems();
            return;
        }
        switch (filterType) {
            case MEMBER:
                for (Job job : allMembers) {
                    String searchText = job.getSettings().toString().toLowerCase();
                    if (searchText.contains(query.toLowerCase())) {
                        filteredMembers.add(job);
                    }
                }
                break;
            case GROUP:
                ArrayList<Integer> groupIds = new ArrayList<>();
                for (Job job : allMembers) {
                    if (!groupIds.contains(job.getGroup())) {
                        String searchText = job.getNote().toLowerCase();
                        if (searchText.contains(query.toLowerCase())) {
                            groupIds.add(job.getGroup());
                            filteredMembers.add(job);
                        }
                    }
                }
                break;
            case ROLE:
                ArrayList<Integer> roleIds = new ArrayList<>();
                for (Job job : allMembers) {
                    if (!roleIds.contains(job.getRole())) {
                        String searchText = job.getComment().toLowerCase();
                        if (searchText.contains(query.toLowerCase())) {
                            roleIds.add(job.getRole());
                            filteredMembers.add(job);
                        }
                    }
                }
                break;
        }
        rebuildItems();
    }

    private void setupRecyclerView() {
        adapter = new EmployeeFilterAdapter(listItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Roles or groups can be chosen only if some job has a nonzero id; if every job has role 0,
     * the only role is the general one and the roles button is disabled.
     */
    private void updateRadioButtons() {
        boolean hasRoles = false;
        boolean hasGroups = false;
        for (Job job : filteredMembers) {
            if (job.getRole() > 0) {
                hasRoles = true;
            }
            if (job.getGroup() > 0) {
                hasGroups = true;
            }
        }
        groupsRadioButton.setEnabled(hasGroups);
        rolesRadioButton.setEnabled(hasRoles);
    }

    private void updateFilterSelection() {
        // Exactly one button is checked, matching filterType; the isPressed guard keeps these
        // calls from triggering setFilterType.
        membersRadioButton.setChecked(filterType == CommonUtils.MemberType.MEMBER);
        rolesRadioButton.setChecked(filterType == CommonUtils.MemberType.ROLE);
        groupsRadioButton.setChecked(filterType == CommonUtils.MemberType.GROUP);
    }

    private void rebuildItems() {
        if (filteredMembers == null) {
            return;
        }
        listItems.clear();
        SparseBooleanArray checkedStates = new SparseBooleanArray();

        // header rows are only shown while the list is not narrowed by a search
        boolean displayHeaders = filteredMembers.size() != allMembers.size();
        // The flag is true while a search narrows the list, so each header below is added only
        // under !displayHeaders.
        switch (filterType) {
            case MEMBER:
                ArrayList<Job> activeMembers = new ArrayList<>();
                ArrayList<Job> notActiveMembers = new ArrayList<>();
                // Jobs whose status is neither OPEN nor FIRED are left out of the list.
                for (Job job : filteredMembers) {
                    if (job.getStatus() == Company.CompanyStatus.OPEN) {
                        activeMembers.add(job);
                    } else if (job.getStatus() == Company.CompanyStatus.FIRED) {
                        notActiveMembers.add(job);
                    }
                }

                int activeCount = 0;
                int fireCount = 0;

                if (!displayHeaders) {
                    LabelItem label = new LabelItem(getString(R.string.active_members), 1);
                    listItems.add(label);
                }
                listItems.addAll(activeMembers);

                if (notActiveMembers.size() > 0) {
                    if (!displayHeaders) {
                        LabelItem label = new LabelItem(getString(R.string.not_active_members), 1);
                        listItems.add(label);
                    }
                    listItems.addAll(notActiveMembers);
                }

                // Checked states are keyed by list position; selected jobs are counted per status
                // to decide the headers below.
                for (int i = 0; i < listItems.size(); i++) {
                    Indexed item = listItems.get(i);
                    if (item instanceof Job) {
                        Job job = (Job) item;
                        if (selectedIds.contains(job.getUserId())) {
                            checkedStates.put(i, true);
                            if (job.getStatus() == Company.CompanyStatus.OPEN) {
                                activeCount++;
                            } else if (job.getStatus() == Company.CompanyStatus.FIRED) {
                                fireCount++;
                            }
                        }
                    }
                }

                // A header is checked when every job under it is selected. With 3 active and 2
                // fired jobs and no search, rows are header 0, active 1 to 3, header 4, fired 5
                // and 6, so the fired header is at activeMembers.size() + 1 = 4.
                if (!displayHeaders && activeCount == activeMembers.size()) {
                    checkedStates.put(0, true);
                }
                if (!displayHeaders && notActiveMembers.size() > 0 && fireCount == notActiveMembers.size()) {
                    checkedStates.put(activeMembers.size() + 1, true);
                }
                break;
            case ROLE:
                if (!displayHeaders) {
                    LabelItem label = new LabelItem(getString(R.string.all_roles), 1);
                    listItems.add(label);
                }

                // One label per distinct role id, in filteredMembers order; a role counts as
                // checked only if the first job seen with it belongs to a selected user.
                ArrayList<Integer> roleIds = new ArrayList<>();
                ArrayList<Integer> checkedRoleIds = new ArrayList<>();
                for (Job job : filteredMembers) {
                    if (!roleIds.contains(job.getRole())) {
                        roleIds.add(job.getRole());
                        LabelItem label = new LabelItem(job.getRole(), job.getComment(), 10);
                        listItems.add(label);
                        if (selectedIds.contains(job.getUserId())) {
                            checkedRoleIds.add(job.getRole());
                        }
                    }
                }
                // Starts past the all-roles header when it is present, so only role labels are
                // tested; every row from there is a LabelItem, which keeps the cast valid.
                for (int i = (displayHeaders ? 0 : 1); i < listItems.size(); i++) {
                    LabelItem item = (LabelItem) listItems.get(i);
                    if (checkedRoleIds.contains(item.getId())) {
                        checkedStates.put(i, true);
                    }
                }
                break;
            case GROUP:
                if (!displayHeaders) {
                    LabelItem label = new LabelItem(getString(R.string.all_groups), 1);
                    listItems.add(label);
                }

                ArrayList<Integer> groupIds = new ArrayList<>();
                ArrayList<Integer> checkedGroupIds = new ArrayList<>();
                for (Job job : filteredMembers) {
                    if (!groupIds.contains(job.getGroup())) {
                        groupIds.add(job.getGroup());
                        LabelItem label = new LabelItem(job.getGroup(), job.getNote(), 10);
                        listItems.add(label);
                        if (selectedIds.contains(job.getUserId())) {
                            checkedGroupIds.add(job.getGroup());
                        }
                    }
                }
                // Same scan as for roles, skipping the all-groups header when shown.
                for (int i = (displayHeaders ? 0 : 1); i < listItems.size(); i++) {
                    LabelItem item = (LabelItem) listItems.get(i);
                    if (checkedGroupIds.contains(item.getId())) {
                        checkedStates.put(i, true);
                    }
                }
                break;
            default:
                // Any other type leaves listItems cleared and does not update the adapter's
                // checked states.
                return;
        }
        // The adapter was built over this same listItems object, so the list is refilled in place
        // and only the checked states are passed over.
        adapter.setCheckedStates(checkedStates);
    }
}
