/*
 * Hosts a job's pages in a ViewPager with icon tabs, and picks which pages exist from whether the
 * job is local and whether the user manages it. onAttach reads the arguments that set the job, the
 * manager flag and a starting tab. onActivityCreated restores the last tab and calls initTabs,
 * which rebuilds the adapter and the tab listener. A live job observer calls initTabs again when
 * manager rights change, and a live count drives a badge on the notifications tab. Toggle events
 * and isActive are passed on to the selected child page.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.FragmentTabsAdapter;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.BooleanCallback;
import com.jalvifen.simpletime.interfaces.OnToggleListener;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.FadePageTransformer;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.JobLiveData;
import com.google.android.material.tabs.TabLayout;

public class JobTabsFragment extends Fragment implements Activatable, OnToggleListener {
	private TabLayout tabLayout = null;
	private ViewPager viewPager = null;
	private FragmentTabsAdapter pagerAdapter = null;
	private EmployeeViewModel jobViewModel;
	/**
	 * A value of -1 means there is no tab to restore; otherwise initTabs selects this index after
	 * building the tabs.
	 */
	private int selectedTab = -1;
	private Stamp jobId;
	private boolean isManager;
	private TabLayout.OnTabSelectedListener tabListener = null;

	private void setTabIcon(int pos, int resId) {
		TabLayout.Tab tab = tabLayout.getTabAt(pos);
		if(tab != null) {
			tab.setIcon(resId);
		}
	}

	private void selectTab(int pos) {
		TabLayout.Tab tab = tabLayout.getTabAt(pos);
		if(tab != null) {
			tab.select();
		}
	}

	private Fragment getCurrentFragment() {
		int currentTab = tabLayout.getSelectedTabPosition();
		if(currentTab < 0)
			return null;
		return pagerAdapter.getItem(currentTab);
	}

	private void hideNavigation() {
		ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
	}

	private void initTabs() {
		if(jobId == null) {
			CommonUtils.showToast(requireContext(), "InitTabs with no JobID");
			return;
		}

		// Page order must match the icon order set below: dashboard, month tracks, then
		// notifications for non-local jobs, employees only for a manager of a non-local job, and
		// overview last. For example, a non-local job for a manager gives five pages with overview
		// at index 4, while a local job gives three with overview at 2.
		pagerAdapter = new FragmentTabsAdapter(getChildFragmentManager());
		viewPager.setPageTransformer(false, new FadePageTransformer());
		pagerAdapter.addFragment(new DashboardFragment(), "");
		pagerAdapter.addFragment(new TracksMonthFragment(), "");
		if(!jobId.isLocal()) {
			pagerAdapter.addFragment(new NotificationFragment(), "");
			if(isManager) {
				pagerAdapter.addFragment(new EmployeesListFragment(), "");
			}
		}
		pagerAdapter.addFragment(new OverviewFragment(), "");
		// There are at most five pages, so a limit of five keeps every page alive as the user
		// swipes.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		setTabIcon(0, R.drawable.ic_dashboard);
		setTabIcon(1, R.drawable.ic_date_range_black_24dp);
		int pos = 2;
		if(!jobId.isLocal()) {
			setTabIcon(pos++, R.drawable.ic_notification);
			if(isManager) {
				setTabIcon(pos++, R.drawable.ic_employees);
			}
		}
		setTabIcon(pos, R.drawable.ic_overview);

		// initTabs can run more than once, so the previous listener is removed first. Otherwise
		// each rebuild would add another listener and the pages would get repeated callbacks.
		if(tabListener != null) {
			tabLayout.removeOnTabSelectedListener(tabListener);
		}
		tabListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				int position = tab.getPosition();
				Fragment fragment = pagerAdapter.getItem(position);
				if(fragment instanceof BooleanCallback) {
					((BooleanCallback) fragment).onResult(false);
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				selectedTab = tab.getPosition();
				Fragment fragment = pagerAdapter.getItem(selectedTab);
				// Index 1 is the month tracks page. Selecting any other tab broadcasts that the
				// current-day navigation should be hidden.
				if(selectedTab != 1) {
					hideNavigation();
				}
				if(fragment instanceof BooleanCallback) {
					((BooleanCallback) fragment).onResult(true);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		};
		tabLayout.addOnTabSelectedListener(tabListener);
		if(selectedTab >= 0) {
			selectTab(selectedTab);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_tracks_container, container, false);
		tabLayout = view.findViewById(R.id.tracksTabLayout);
		viewPager = view.findViewById(R.id.tracksPager);
		return view;
	}

	@Override
	public void onToggled(int position, boolean toggle) {
		Fragment current = getCurrentFragment();
		if(current instanceof OnToggleListener) {
			((OnToggleListener) current).onToggled(position, toggle);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle data = getArguments();
		if(data != null) {
			jobId = Stamp.parse(data.getString("jobID"));
			isManager = data.getBoolean("isManager", false);
			// Only the three names below set a start index; any other value leaves selectedTab at
			// -1. Index 3, the employee list, exists only for a manager of a non-local job.
			if(data.containsKey("selectedTab")) {
				String tab = data.getString("selectedTab", "");
				switch(tab) {
					case "dashboard":
						selectedTab = 0;
						break;
					case "notifications":
						selectedTab = 2;
						break;
					case "employeeList":
						selectedTab = 3;
						break;
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.job_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This is read before initTabs so the restored tab is selected when the tabs are built.
		if(savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt("lastTab", 0);
		}
		initTabs();

		if(jobId != null && !jobId.isLocal()) {
			jobViewModel.getCountLive(jobId.getId()).observe(getViewLifecycleOwner(), count -> {
				// Index 2 is the notifications tab here, because this observer is only set up for
				// non-local jobs. A count of 0 removes the badge; any other count is shown as its
				// number.
				TabLayout.Tab tab = tabLayout.getTabAt(2);
				if(tab == null) {
					return;
				}
				try {
					if(count == 0) {
						tab.removeBadge();
					} else {
						tab.getOrCreateBadge().setNumber(count);
					}
				} catch (Exception e) {
					CommonUtils.logError(e.getMessage());
				}
			});
		}
		new JobLiveData(requireContext()).observe(getViewLifecycleOwner(), job -> {
			if(job == null) {
				return;
			}
			// When the job's manage rights differ from the current flag, the flag is flipped and
			// the tabs are rebuilt, which adds or removes the employees page. selectedTab keeps
			// the last chosen index across the rebuild.
			if(isManager != job.canManage(jobViewModel.getUserId())) {
				isManager = !isManager;
				initTabs();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.job_settings:
				ScheduleHelper.broadcastSwitchFragment(requireContext(), JobSettingsFragment.class.getSimpleName(), new Bundle());
				ScheduleHelper.broadcastUpdateCurrentDay(requireContext(), false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		jobViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
	}

	@Override
	public boolean isActive() {
		// The selected page gets the first chance to handle this call; if it returns true, nothing
		// else happens. Otherwise the job is cleared from the shared view model and navigation is
		// hidden before returning false.
		Fragment fragment = getCurrentFragment();
		if(fragment instanceof Activatable) {
			if(((Activatable) fragment).isActive())
				return true;
		}
		jobViewModel.setJob((Stamp) null);
		hideNavigation();
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(tabLayout != null) {
			outState.putInt("lastTab", tabLayout.getSelectedTabPosition());
		}
	}
}
