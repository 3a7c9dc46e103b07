/*
 * Shows the app's notification settings as a divided vertical list and adds the items of
 * R.menu.empty_menu to the activity's options menu. The view is inflated in onCreateView, the list
 * is filled in onActivityCreated from AppConfig, and tapping a row shows a toast with the option's
 * name.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.AppConfig;
import com.jalvifen.simpletime.interfaces.RecyclerItemClickListener;
import com.jalvifen.simpletime.model.Option;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    private RecyclerView recyclerView = null;
    /**
     * The same list the adapter displays, kept so the click handler can look up the tapped option
     * by position.
     */
    private ArrayList<Option> settings = null;

    /*****************************************************************************************/
    /*************************** Fragment Life Cycle methods  ********************************/
    /*****************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Only the list view is kept here; its adapter, layout and click handling are set up in
        // onActivityCreated, after this view exists.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.setttingList);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.empty_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read from the AppConfig instance for this context each time onActivityCreated runs.
        settings = AppConfig.getInstance(requireContext()).getNotificationSettings();

        SettingsAdapter adapter = new SettingsAdapter(settings);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // A tap shows a toast naming the option at that position; a long press does nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(requireContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Option option = settings.get(position);
                CommonUtils.showToast(requireContext(), "click " + option.getName());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable fragment to link to the menu items in the activity
        setHasOptionsMenu(true);
    }
}
