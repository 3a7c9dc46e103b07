/*
 * A pick list of time zones, grouped under first-letter section headers, with a side list of
 * letters that jumps to each section. onAttach gets the activity-scoped SettingsViewModel and
 * builds the rows, one per distinct display name, sorted and interleaved with LabelItem headers.
 * onActivityCreated then wires the main list through TrackListAdapter and the side letter list.
 * Picking a zone stores its TimeZone in viewModel.timeZone and pops the back stack.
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
import com.jalvifen.simpletime.model.TimeZoneEntry;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneListFragment extends Fragment {

	private RecyclerView recyclerView = null;
	private RecyclerView sideRecyclerView = null;
	private LinearLayoutManager layoutManager = null;
	/**
	 * Maps each section letter to its header position in items, in insertion order.
	 */
	private Map<String, Integer> sectionIndex = null;
	private SettingsViewModel viewModel;
	private ArrayList<Indexed> items = null;

	private void populateList () {
		// Only TimeZoneEntry rows react to taps; header rows are ignored.
		TrackListAdapter.ItemClickListener itemClickListener = position -> {
			Indexed indexed = items.get (position);

			if (indexed instanceof TimeZoneEntry) {
				TimeZoneEntry timeZone = (TimeZoneEntry) indexed;
				viewModel.timeZone = timeZone.getTimeZone ();
				requireActivity ().getSupportFragmentManager ().popBackStack ();
			}
		};

		TrackListAdapter adapter = new TrackListAdapter (itemClickListener, items);
		layoutManager = new LinearLayoutManager (getContext ());
		recyclerView.setLayoutManager (layoutManager);

		DefaultItemAnimator itemAnimator = new DefaultItemAnimator ();
		recyclerView.setItemAnimator (itemAnimator);
		recyclerView.setAdapter (adapter);
		recyclerView.addItemDecoration (new DividerItemDecoration (requireContext (), 1));
	}

	private void setupSideList () {
		ArrayList<String> sections = new ArrayList<>(sectionIndex.keySet ());

		// Reads layoutManager when a letter is tapped; populateList has already assigned it by
		// then.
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

		ArrayList<TimeZoneEntry> timeZones = new ArrayList<>();
		sectionIndex = new LinkedHashMap<>();
		String[] ids = TimeZone.getAvailableIDs ();
		ArrayList<String> titles = new ArrayList<>();

		// Ids that share a display name with an earlier id are skipped.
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
		items = new ArrayList<>();
		int skipCount = 0;
		for (int i = 0; i < timeZones.size (); i++) {
			TimeZoneEntry timeZone = timeZones.get (i);
			String section = timeZone.getLabel ().substring (0, 1);

			// Positions account for the headers already inserted. For example, with sorted labels
			// A.., A.., B..: headers land at 0 and 3, and the zones land at 1, 2 and 4.
			if (sectionIndex.get (section) == null) {
				sectionIndex.put (section, i + skipCount);
				items.add (new LabelItem (section, 1));
				skipCount++;
			}

			items.add (timeZone);
		}
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		// populateList runs first because it creates the layoutManager that the side list's
		// listener scrolls.
		populateList ();
		setupSideList ();
	}
}
