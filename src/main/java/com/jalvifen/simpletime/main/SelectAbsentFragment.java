/*
 * Lets the user choose an absence type for one date and store it as that day's entry. The date
 * comes from the arguments or defaults to today, and can be changed through a date picker. The
 * list of absence types comes from the activity-scoped EmployeeViewModel, with a "none" item
 * always placed first. On confirm, the date's shifts are checked first, then the day's total entry
 * is written and the fragment pops itself. onActivityCreated relies on the list and view model
 * that onCreate sets up.
 */
package com.jalvifen.simpletime.main;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.adapters.AbsentDayAdapter;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;

import java.util.ArrayList;

public class SelectAbsentFragment extends Fragment {
	private AbsentDayAdapter absentAdapter;
	private DatePickerDialog datePickerDialog;
	
	private TextView dateText;
	private RecyclerView recyclerView;
	
	private ArrayList<AbsentDay> absentItems;
	/**
	 * A value of -1 or 0 means no preselection: the lookup in the list observer only runs for
	 * values above 0 and otherwise falls back to position 0.
	 */
	private long selectedId = -1;
	private AbsentDay selectedAbsent;
	private DateValue selectedDate;
	private EmployeeViewModel absentViewModel;
	
	private void saveAbsent()
	{
		// Nothing is selected until the list first loads or the user taps an item, so confirming
		// before that closes the screen without saving.
		if (selectedAbsent == null) {
			requireActivity().getSupportFragmentManager().popBackStack();
			return;
		}
		
		Company company = absentViewModel.getCurrentEmployee();
		if (company == null) {
			return;
		}
		
		final CompositeId id = new CompositeId((int)absentViewModel.getUserId(), company.toRef());
		
		absentViewModel.fetchEntries(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDay(), false, shifts -> {
			// Any shift that is neither deleted nor rejected blocks the absence. For example, one
			// deleted and one rejected shift let saving go on, while one pending shift shows the
			// alert.
			boolean noDuplicates = true;
			for (Shift shift:shifts) {
				if (!shift.isDeleted() && shift.getStatus() != Shift.ShiftStatus.reject) {
					noDuplicates = false;
				}
			}
			
			if (!noDuplicates) {
				AlertDialogFragment alert = AlertDialogFragment.newInstance(String.format(getString(R.string.avoid_absent_message), selectedDate.format(DateValue.getDatePattern(requireContext()))), getString(R.string.ok), getString(R.string.cancel_btn), true, bundle -> {
				});
				alert.show(requireActivity().getSupportFragmentManager(), AlertDialogFragment.class.getSimpleName());
				return;
			}
			
			// An existing day entry is reused so the day keeps a single entry. Otherwise a new one
			// is keyed by the user id and the company reference.
			absentViewModel.getDayTotal(selectedDate).observe(getViewLifecycleOwner(), entry -> {
				ShiftEntry shift = entry;
				if (shift == null) {
					shift = new ShiftEntry(id, selectedDate);
				}
				
				// Units hold the chosen absence id, so choosing the "none" item stores 0.
				shift.setUnits(selectedAbsent.getId());
				absentViewModel.insertObject(shift);
				requireActivity().getSupportFragmentManager().popBackStack();
			});
		});
	}
	
	private void setupRecyclerView() {
		ValueCallback<Bundle> selectedCallback = bundle ->{
			int pos = bundle.getInt("selected", -1);
			// A missing position of -1 is ignored and the previous selection stays.
			if (pos != -1) {
				selectedAbsent = absentItems.get(pos);
				selectedId = selectedAbsent.getId();
			}
		};
		
		absentAdapter = new AbsentDayAdapter(requireContext(), false, absentItems, selectedCallback);
		
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(absentAdapter);
	}
	
	private void showDatePicker()
	{
		Company company = absentViewModel.getCurrentEmployee();
		if (company == null) {
			return;
		}
		
		DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, day) -> {
			selectedDate.setYear(year);
			// DatePickerDialog months are zero-based and DateValue months are one-based, so
			// picking March gives 2 here, which is stored as 3.
			selectedDate.setMonth(month+1);
			selectedDate.setDay(day);
			updateDateText();
		};
		
		datePickerDialog = new DatePickerDialog(requireContext(), R.style.DatePickerTheme,
				dateSetListener, selectedDate.getYear(), selectedDate.getMonth()-1, selectedDate.getDay());
		datePickerDialog.show();
	}
	
	private void updateDateText()
	{
		dateText.setText(selectedDate.format(DateValue.getDatePattern(requireContext())));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_absent_list, container, false);
		
		//Find and cache views
		dateText = view.findViewById(R.id.dateTextView);
		final ImageButton editDate = view.findViewById(R.id.editDateButton);
		recyclerView = view.findViewById(R.id.recyclerView);
		
		final Button confirmButton = view.findViewById(R.id.confirmButton);
		final Button cancelButton = view.findViewById(R.id.cancelButton);
		
		//Initialize views
		editDate.setOnClickListener(v ->{
			showDatePicker();
		});
		dateText.setOnClickListener(v -> {
			// Tapping the date text acts like the edit button.
			editDate.performClick();
		});
		
		confirmButton.setOnClickListener(v -> {
			saveAbsent();
		});
		
		cancelButton.setOnClickListener(v -> {
			requireActivity().getSupportFragmentManager().popBackStack();
		});
		
		return view;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle args = getArguments();

		// Today in the default time zone is used unless arguments exist. In that case the "date"
		// argument must be in dd-MM-yyyy form.
		selectedDate = DateValue.parse(DateValue.getDefaultTimeZone().getID());
		if (args != null) {
			selectedId = args.getLong("selected", 0);
			selectedDate = new DateValue(args.getString("date"), "dd-MM-yyyy");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setupRecyclerView();
		if (savedInstanceState != null) {
			// The saved id is restored before the list observer runs, so the restored choice is
			// highlighted again.
			selectedId = savedInstanceState.getLong("selectedID", 0);
			//Try to rebind the value callback
			Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.getSimpleName());
			if (fragment != null) {
				AlertDialogFragment alert = (AlertDialogFragment)fragment;
				// The alert is recreated without its callback, so an empty one is attached again.
				alert.setCallback(bundle -> {
				});
			}
		}
		absentViewModel.getRecordsForJob().observe(getViewLifecycleOwner(), absentDays -> {
			absentItems.clear();
			// The placeholder has id 0 and is always at index 0. If selectedId is 7 and the item
			// at index 3 has that id, index 3 is selected; with no match, index 0 stays selected.
			absentItems.add(0, new AbsentDay(0, 0, false, getString(R.string.none), 0, -1));
			absentItems.addAll(absentDays);
			
			int selectedPos = 0;
			if (selectedId > 0) {
				for (int i = 0; i < absentItems.size(); i++) {
					if (absentItems.get(i).getId() == selectedId) {
						selectedPos = i;
						break;
					}
				}
			}
			
			absentAdapter.clearSelection();
			absentAdapter.selectSingle(selectedPos);
			// Keeps selectedAbsent in step with the highlighted row, so a confirm saves what is
			// shown.
			selectedAbsent = absentItems.get(selectedPos);
		});
		
		updateDateText();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		absentViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
		absentItems = new ArrayList<>();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "selectedID", which is a different key from the "selected" argument read in
		// onAttach.
		outState.putLong("selectedID", selectedId);
	}
}
