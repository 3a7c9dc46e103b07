/*
 * Inflates a jobs-list layout with the floating action button hidden, and replaces the fragment in
 * R.id.container with ImageScaleFragment when the search button is tapped. While resumed, it
 * listens for the local "simple_time.action.refresh_jobs" broadcast and calls refreshJobs for each
 * one. The receiver is built in onCreateView and registered in onResume; the fragment lifecycle
 * keeps that order, because the view is always created before the fragment resumes.
 */
package com.jalvifen.simpletime.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.Activatable;

public class RefreshableJobsFragment extends Fragment implements Activatable {
    /**
     * Null until onCreateView runs. The same instance must be passed to both registerReceiver and
     * unregisterReceiver, or the call in onPause would not match the registration.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * Unregisters the receiver registered in onResume. Keep the two calls paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter action must equal the case label in onReceive, since only intents with this
        // action reach the receiver.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("simple_time.action.refresh_jobs"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_jobs_list, container, false);

        ListView jobsList = root.findViewById(R.id.jobsList);

        //Disable fab
        root.findViewById(R.id.fab).setVisibility(View.GONE);

        // Runs once when the view is built, before the receiver exists, so the first load does not
        // wait for a broadcast.
        refreshJobs();
        Button searchButton = root.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(v -> {
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            // There is no addToBackStack call, so Back does not return to this list after the
            // swap.
            fragmentTransaction.replace(R.id.container, new ImageScaleFragment());
            fragmentTransaction.commit();
        });

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Guards the switch, which would throw a NullPointerException when switching on a
                // null string.
                if (action == null)
                    return;
                switch (action) {
                    case "simple_time.action.refresh_jobs":
                        refreshJobs();
                        break;

                }
            }
        };
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void refreshJobs() {
    }

    @Override
    public boolean isActive() {
        return false;
    }

}
