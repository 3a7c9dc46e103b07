/*
 * Lets the user pick a color, starting from the color held in the shared SettingsViewModel. Picker
 * changes only update selectedColor; OK copies that value into the view model and pops the back
 * stack, while cancel pops without writing, so the view model changes only on OK.
 */
package com.jalvifen.simpletime.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.ColorPicker;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

public class ColorPickerFragment extends Fragment {

    private Button okButton;
    private Button cancelButton;
    private ColorPicker colorPicker = null;
    private SettingsViewModel viewModel;
    /**
     * Starts as the view model's color, so pressing OK without touching the picker writes back the
     * same color.
     */
    private int selectedColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_picker, container, false);
        colorPicker = view.findViewById(R.id.colorPicker);
        okButton = view.findViewById(R.id.okButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        viewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setColor(viewModel.color);
        selectedColor = viewModel.color;
        return view;
    }

    // Wires the picker and the OK and cancel buttons.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each picker change overwrites the pending color; nothing reaches the view model until
        // OK.
        colorPicker.setOnColorSelectedListener(color -> selectedColor = color);
        okButton.setOnClickListener(v -> {
            viewModel.color = selectedColor;
            requireActivity().getSupportFragmentManager().popBackStack();
        });
        cancelButton.setOnClickListener(v -> {
            requireActivity().getSupportFragmentManager().popBackStack();
        });
    }
}
