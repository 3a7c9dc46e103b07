/*
 * Shows the fragment_edit_employee_role layout and adds no behaviour beyond the standard lifecycle
 * calls. The framework creates it through the public no-argument constructor, so any input has to
 * arrive in the arguments Bundle.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalvifen.simpletime.R;

public class EditEmployeeRoleFragment extends Fragment {


    public EditEmployeeRoleFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_employee_role, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        if (args != null) {
            args.getLong("id", -1L);
        }
    }
}
