/*
 * A pick list of currencies or time zones, grouped under first-letter section headers, with a side
 * list of letters that jumps to each section. onAttach gets the activity-scoped SettingsViewModel,
 * creates the empty row list and section map, reads the list type from the "type" argument, and
 * builds the row click listener. onCreateView binds the two recycler views, and onActivityCreated
 * fills the rows, builds the side list and attaches the main adapter. Picking a selectable row
 * stores it in viewModel.settings and pops the back stack.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.model.LabelItem;
import com.jalvifen.simpletime.model.SortableValue;
import com.jalvifen.simpletime.model.TimeZoneEntry;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class SearchListFragment extends Fragment {

	/**
	 * The "type" argument must hold one of these names exactly; Enum.valueOf throws
	 * IllegalArgumentException for any other string, including "".
	 */
	public enum ListType {
		CURRENCY, TIMEZONE
	}

	private ListType listType;

	private RecyclerView recyclerView = null;
	private RecyclerView sideRecyclerView = null;
	private SearchAdapter.SearchItemListener itemClickListener;
	private LinearLayoutManager layoutManager = null;
	private SettingsViewModel viewModel;
	private ArrayList<Indexed> items = null;
	/**
	 * Maps each section letter to the adapter position of its header. Because LinkedHashMap keeps
	 * insertion order and letters are inserted during a pass over sorted items, the side list
	 * shows them in sorted order.
	 */
	private Map<String, Integer> sectionIndex = null;

	private void populateItems () {
		// Clearing first means a repeated call rebuilds the rows instead of appending duplicates.
		sectionIndex.clear ();
		items.clear ();

		switch (listType) {
		case CURRENCY:
			ArrayList<SortableValue> tempList = new ArrayList<>();
			for (Currency currency : Currency.getAvailableCurrencies ()) {
				String label = String.format ("%s - %s", currency.getSymbol (), currency.getDisplayName ());
				tempList.add (new SortableValue (currency.getCurrencyCode (), label, currency.getDisplayName ()));
			}

			Collections.sort (tempList);
			int skipCount = 0;
			for (int i = 0; i < tempList.size (); i++) {
				SortableValue item = tempList.get (i);
				// The section is the first character of the sort key, which is the display name;
				// substring(0, 1) throws on an empty key.
				String key = item.getSortKey ().substring (0, 1);
				if (sectionIndex.get (key) == null) {
					// Each earlier header shifts positions by one. For example, with sorted items
					// A1, A2, B1: A's header goes at 0, and at i=2 B's header goes at 2+1=3,
					// giving [A, A1, A2, B, B1].
					sectionIndex.put (key, i + skipCount); // adjust index by adding previous skipCount
					items.add (new LabelItem (key, 1));
					skipCount++;
				}
				items.add (item);
			}

			break;
		case TIMEZONE:
			ArrayList<TimeZoneEntry> timeZones = new ArrayList<>();
			String[] ids = TimeZone.getAvailableIDs ();
			ArrayList<String> titles = new ArrayList<>();

			// Zones are kept only by distinct display name, so the first id seen for each name
			// wins.
			for (String id : ids) {
				TimeZone timeZone = TimeZone.getTimeZone (id);
				String item = timeZone.getDisplayName ();
				if (titles.contains (item)) {
					continue;
				}
				titles.add (item);
				timeZones.add (new TimeZoneEntry (timeZone));
			}

			Collections.sort (timeZones);

			skipCount = 0;
			for (int i = 0; i < timeZones.size (); i++) {
				TimeZoneEntry timeZone = timeZones.get (i);
				String section = timeZone.getLabel ().substring (0, 1);

				if (sectionIndex.get (section) == null) {
					sectionIndex.put (section, i + skipCount);
					items.add (new LabelItem (section, 1));
					skipCount++;
				}

				items.add (timeZone);
			}
			break;
		}
	}

	private void setupSideList () {
		ArrayList<String> sections = new ArrayList<>(sectionIndex.keySet ());

		// Tapping a letter scrolls the main list so that section's header sits at the top.
		// layoutManager is read when the tap happens, after onActivityCreated has assigned it.
		CenteredTextAdapter.OnItemSelectListener sideListener = item -> layoutManager.scrollToPositionWithOffset (sectionIndex.get (item), 0);
		CenteredTextAdapter adapter = new CenteredTextAdapter (sideListener, sections);

		LinearLayoutManager llm = new LinearLayoutManager (getContext ());
		sideRecyclerView.setLayoutManager (llm);

		DefaultItemAnimator itemAnimator = new DefaultItemAnimator ();
		sideRecyclerView.setItemAnimator (itemAnimator);
		sideRecyclerView.setAdapter (adapter);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate (R.layout.search_list_view, container, false);
		recyclerView = view.findViewById (R.id.recyclerView);
		sideRecyclerView = view.findViewById (R.id.sideRecyclerView);

		return view;
	}

	@Override
	public void onAttach (Context context) {
		super.onAttach (context);

		FragmentActivity activity = requireActivity ();
		viewModel = new androidx.lifecycle.ViewModelProvider (activity).get (SettingsViewModel.class);
		items = new ArrayList<>();
		sectionIndex = new LinkedHashMap<>();
		Bundle bundle = getArguments ();
		if (bundle != null) {
			// listType stays null when there are no arguments.
			listType = ListType.valueOf (bundle.getString ("type", ""));
		}

		itemClickListener = position -> {
			Indexed item = items.get (position);
			// Only index-7 SortableValue rows are selectable; taps on headers are ignored.
			if (item instanceof SortableValue && item.getIndex () == 7) {
				viewModel.settings = (SortableValue) item;
				requireActivity ().getSupportFragmentManager ().popBackStack ();
			}
		};
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		// Rows must be populated first, because setupSideList copies the section keys at the
		// moment it runs.
		populateItems ();
		setupSideList ();
		SearchAdapter adapter = new SearchAdapter (items, itemClickListener);
		layoutManager = new LinearLayoutManager (getContext ());
		recyclerView.setLayoutManager (layoutManager);

		DefaultItemAnimator itemAnimator = new DefaultItemAnimator ();
		recyclerView.setItemAnimator (itemAnimator);
		recyclerView.setAdapter (adapter);

		// Orientation 1 is DividerItemDecoration.VERTICAL.
		recyclerView.addItemDecoration (new DividerItemDecoration (requireContext (), 1));
	}
}
