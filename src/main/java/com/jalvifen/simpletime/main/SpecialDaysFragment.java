/*
 * Lists the current company's groups with each group's manager name, and lets the user select
 * several rows to edit or delete. The list is rebuilt in place from the view model's lookup data,
 * with an extra "General" entry at index 0 that is never edited or deleted. Selection changes flow
 * from MultiSelectDayAdapter through two callbacks into selectedPositions, which decides which
 * menu items show and is saved across recreation. Adding and editing switch to ManageGroupFragment
 * by broadcast, and deletes go out as local broadcasts, one per group.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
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
import com.jalvifen.simpletime.adapters.MultiSelectDayAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.JobLiveData;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class SpecialDaysFragment extends Fragment implements Activatable {
	private RecyclerView recyclerView;
	private EmployeeViewModel viewModel = null;
	/**
	 * The adapter shares this list by reference, so it must be changed in place, not reassigned,
	 * for notifyDataSetChanged to show the new rows.
	 */
	private ArrayList<Pair<Group, String>> groups;
	private MultiSelectDayAdapter adapter;
	private ArrayList<Integer> selectedPositions;
	private ValueCallback deleteListener;
	private ValueCallback<Bundle> selectionListener;
	private FloatingActionButton addButton;

	private void loadGroups(boolean preserve) {
		viewModel.getLookupData().observe(getViewLifecycleOwner(), pair -> {
			Company company = viewModel.getCurrentEmployee();
			if(company == null)
				return;
			String defaultManager = String.format("%s %s", company.getManagerName(), company.getManagerLastName());
			groups.clear();
			// The General entry gets id 0 and the company manager's full name. deleteListener
			// refuses index 0 and editSelected refuses id 0.
			groups.add(new Pair<>(new Group(0L, company.toRef().getId(), getString(R.string.general), 0L), defaultManager));

			for(Group g : pair.first) {
				// The manager is looked up by the group's manager id narrowed to int. A null
				// result falls back to the company manager's name.
				User manager = pair.second.get((int)g.getManagerId());
				String name = manager == null ? defaultManager : manager.getName();
				groups.add(new Pair<>(g, name));
			}
			// Restoring before notifyDataSetChanged lets the rebuilt rows come back with the saved
			// selection.
			if(preserve) {
				adapter.restoreSelection(selectedPositions);
			}
			adapter.notifyDataSetChanged();
		});
	}

	private void clearSelection() {
		adapter.clearSelection();
	}

	private void confirmDelete() {
		AlertDialogFragment dlg = AlertDialogFragment.newInstance(getString(R.string.delete_group_message), getString(R.string.yes), getString(R.string.no), true, deleteListener);
		dlg.show(requireActivity().getSupportFragmentManager(), "delete");
	}

	private void editSelected() {
		// Only a single selection can be edited; with none or several selected, this does nothing.
		if(selectedPositions.size() != 1) {
			return;
		}
		Pair<Group, String> pair = groups.get(selectedPositions.get(0));
		Group grp = pair.first;
		// The "General" entry (id 0) is a placeholder, so like its delete its edit is not sent.
		if(grp.getId() == 0L) {
			return;
		}
		Bundle data = new Bundle();
		data.putBoolean("edit", true);
		data.putLong("id", grp.getId());
		data.putString("name", grp.getName());
		data.putLong("manager", grp.getManagerId());
		ScheduleHelper.broadcastSwitchFragment(requireContext(), ManageGroupFragment.class.getSimpleName(), data);
		clearSelection();
	}

	private void initListeners() {
		// Any selected index 0 blocks the whole delete. For example, a selection of 0 and 2 shows
		// the info dialog and sends nothing, while 1 and 2 send two requests.
		deleteListener = o -> {
			if(selectedPositions.isEmpty()) {
				return;
			}
			ArrayList<Pair<Group, String>> toDelete = new ArrayList<>();
			boolean containsDefault = false;
			for(Integer index : selectedPositions) {
				if(containsDefault || index == 0) {
					containsDefault = true;
				}
				toDelete.add(groups.get(index));
			}
			if(containsDefault) {
				AlertDialogFragment dlg = AlertDialogFragment.newInstance(
						getString(R.string.avoid_delete_default_message), getString(R.string.ok), null, true, o1 -> {
				});
				dlg.show(requireActivity().getSupportFragmentManager());
				return;
			}

			Company company = viewModel.getCurrentEmployee();
			if(company == null)
				return;

			// Each selected group goes into its own request.
			for(Pair<Group, String> entry : toDelete) {
				Group toDel = entry.first;

				// Each request carries the company's serialized ref as the job id and the entry's
				// id as the group id. The selection is cleared once all requests are sent.
				Intent intent = new Intent("simple_time.action.request_delete_group");
				Bundle b = new Bundle();
				b.putString("jobID", Stamp.serialize(company.toRef()));
				b.putLong("groupID", toDel.getId());
				intent.putExtra("args", b);
				LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
			}
			clearSelection();
		};
		// Handler for adding a group; it is not registered anywhere.
		ValueCallback<Bundle> addGroupListener = data -> {
			if(data == null)
				return;
			Company company = viewModel.getCurrentEmployee();
			if(company == null)
				return;
			// Reads the name under the "value" key, or an empty string if it is absent. It sends
			// the name with a job stamp rebuilt from the company id and a false flag, not the
			// serialized ref that delete uses.
			String name = data.getString("value", "");
			Intent intent = new Intent("simple_time.action.request_add_group");
			Bundle b = new Bundle();
			b.putString("jobID", Stamp.serialize(new Stamp(company.toRef().getId(), false)));
			b.putString("name", name);
			intent.putExtra("args", b);
			LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
		};
		// The adapter gets this alongside the selection callback. When exactly one row is selected
		// and a company is loaded, it opens that group for editing, except the General entry.
		selectionListener = data -> {
			if(data == null)
				return;
			selectedPositions = adapter.getSelectedPositions();
			Company company = viewModel.getCurrentEmployee();
			if(company != null && selectedPositions.size() == 1) {
				editSelected();
				clearSelection();
			}
		};
	}

	private void setupRecycler() {
		// A reported size of 0 clears the list; otherwise the positions are read again from the
		// adapter. The menu is invalidated so onPrepareOptionsMenu can show or hide delete and
		// edit.
		ValueCallback<Bundle> selectionCallback = data -> {
			int size = data.getInt("size", 0);
			if(size == 0) {
				selectedPositions.clear();
			} else {
				selectedPositions = adapter.getSelectedPositions();
			}
			requireActivity().invalidateOptionsMenu();
		};
		Context context = requireContext();
		adapter = new MultiSelectDayAdapter(requireContext(), true, groups, selectionCallback, selectionListener);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_edit_special_days, container, false);
		recyclerView = view.findViewById(R.id.specialDaysRecyclerView);
		view.findViewById(R.id.nextButton).setVisibility(View.GONE);

		addButton = view.findViewById(R.id.fab);
		// The add path passes an empty bundle, while editSelected sends edit, id, name and
		// manager.
		addButton.setOnClickListener(v -> ScheduleHelper.broadcastSwitchFragment(
			requireContext(), ManageGroupFragment.class.getSimpleName(), new Bundle()));
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actions_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before loadGroups, which fills it and may restore its selection.
		setupRecycler();
		if(savedInstanceState != null) {
			selectedPositions = savedInstanceState.getIntegerArrayList("selectedItems");
			// Dialogs still shown after recreation are found by tag and given their callbacks
			// again. The delete confirmation gets deleteListener, and the info dialog, found under
			// the class's simple name, gets a no-op.
			String TAG = "delete";
			AlertDialogFragment dlg = (AlertDialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag(TAG);
			if(dlg != null) {
				dlg.setCallback(deleteListener);
			}
			TAG = AlertDialogFragment.class.getSimpleName();
			dlg = (AlertDialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag(TAG);
			if(dlg != null) {
				dlg.setCallback(o -> {
				});
			}
		}

		// With no company yet, loading waits for the first non-null job from JobLiveData. The
		// preserve flag is true only when restoring from saved state.
		if(viewModel.getCurrentEmployee() == null) {
			new JobLiveData(requireContext()).observe(getViewLifecycleOwner(), company -> {
				if(company != null) {
					loadGroups(savedInstanceState != null);
				}
			});
		} else {
			loadGroups(savedInstanceState != null);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem deleteItem = menu.findItem(R.id.delete_item);
		MenuItem editItem = menu.findItem(R.id.edit_item);
		if(deleteItem != null) {
			// Delete shows when one or more rows are selected; edit shows only when exactly one
			// is.
			deleteItem.setVisible(!selectedPositions.isEmpty());
		}
		if(editItem != null) {
			editItem.setVisible(selectedPositions.size() == 1);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.delete_item:
				confirmDelete();
				return true;
			case R.id.edit_item:
				editSelected();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
		groups = new ArrayList<>();
		selectedPositions = new ArrayList<>();
		// This must run before setupRecycler, which hands selectionListener to the adapter.
		initListeners();
	}

	@Override
	public boolean isActive() {
		// A non-empty selection is cleared and the call returns true; with no selection it returns
		// false.
		if(selectedPositions == null || selectedPositions.size() <= 0)
			return false;
		clearSelection();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList("selectedItems", selectedPositions);

	}
}
