/*
 * Shows the settings of a new job as RecyclerView rows, one per SettingType, under a colored
 * FlipImageView with color and skip buttons. The SettingsViewModel is scoped to the activity, so
 * title, color, brackets and selectedDays are shared with the screens opened from here. Tapping a
 * row marks it as selected, then either opens an EditTextDialog for the job name or broadcasts a
 * fragment switch through ScheduleHelper. Call order matters: onCreate sets up the view model, the
 * list and the text callback; onCreateView reads viewModel.color; onActivityCreated fills the rows
 * and builds the adapter that the text callback later updates.
 */
package com.jalvifen.simpletime.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.FlipImageView;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.CustomControls.TimeZoneListFragment;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.adapters.SettingsAdapter;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.CheckRow;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;

public class SettingsFragment2 extends Fragment {

    private SettingsViewModel viewModel;
    private RecyclerView recyclerView;
    private ArrayList<CheckRow> items;
    private SettingsAdapter adapter;
    private ValueCallback<Bundle> textResultListener;

    /**
     * Row keys are these ordinals. populateItems adds rows in this order, and onItemSelected maps
     * a key back with values()[key], so reordering or inserting constants changes which stored
     * selection belongs to which row. JOB_NAME must also stay first, because the title callback
     * edits items.get(0).
     */
    private enum SettingType {
        JOB_NAME,
        PAY,
        PAY_PERIOD,
        ADJUSTMENTS,
        REMAINDERS,
        OVERTIME,
        ABSENT_DAYS,
        TIMEZONE
    }

    /**
     * A setting that was never tapped defaults to false and shows as UNCHECKED. For example, after
     * PAY (ordinal 1) is tapped, selectedDays holds 1 -> true, and the next populateItems shows
     * PAY as CHECKED.
     */
    private CheckRow.CheckState getCheckState(SettingType type) {
        boolean selected = viewModel.selectedDays.get(type.ordinal(), false);
        return (selected) ? CheckRow.CheckState.CHECKED : CheckRow.CheckState.UNCHECKED;
    }

    /**
     * key is a row ordinal from the adapter, and values()[key] throws for a key outside 0..7. The
     * row is marked selected before navigating, so the rebuilt list shows it as checked when the
     * user comes back.
     */
    private void onItemSelected(Integer key) {
        viewModel.selectedDays.put(key, true);
        Class<?> fragment = null;
        Bundle args = new Bundle();
        switch (SettingType.values()[key]) {
            case JOB_NAME:
                // The dialog is tagged with the class simple name, which is the tag that
                // onActivityCreated looks up to reattach the callback after recreation.
                EditTextDialog.newInstance(getString(R.string.write_job_name),
                                EditTextDialog.InputType.TEXT,
                                viewModel.title, null,
                                textResultListener)
                        .show(requireActivity().getSupportFragmentManager(), EditTextDialog.class.getSimpleName());

                break;
            case PAY:
                //clear the temporary brackets
                viewModel.brackets.clear();

                fragment = PayEditFragment.class;
                break;
            case PAY_PERIOD:
                fragment = EditPeriodSalaryFragment.class;
                break;
            case ADJUSTMENTS:
                // Only ADJUSTMENTS puts a value in args; every other target receives an empty
                // bundle.
                args.putBoolean("newJob", true);
                fragment = EditSpecialDaysFragment.class;
                break;
            case REMAINDERS:
                fragment = EditRemainderFragment.class;
                break;
            case OVERTIME:
                fragment = EditOverTimeFragment.class;
                break;
            case ABSENT_DAYS:
                fragment = EditSpecialDaysFragment2.class;
                break;
            case TIMEZONE:
                fragment = TimeZoneListFragment.class;
                break;
        }

        // JOB_NAME leaves fragment null, so opening the dialog never also triggers navigation.
        if(fragment != null)
            navigateTo(fragment.getSimpleName(), args);
    }

    private void navigateTo(String fragmentName, Bundle args) {
        // The target is named only by its simple class name. The color button passes null args
        // here.
        ScheduleHelper.broadcastSwitchFragment(requireContext(), fragmentName, args);
    }

    private void populateItems() {
        // Clearing first lets the method run again without duplicating rows. Each row's list index
        // then equals its ordinal.
        items.clear();

        // The job-name row is always CHECKED and labelled with the current title, whatever
        // selectedDays holds.
        items.add(new CheckRow(SettingType.JOB_NAME.ordinal(), viewModel.title, true, CheckRow.CheckState.CHECKED));
        items.add(new CheckRow(SettingType.PAY.ordinal(), getString(R.string.pay), true, getCheckState(SettingType.PAY)));
        items.add(new CheckRow(SettingType.PAY_PERIOD.ordinal(), getString(R.string.pay_period), true, getCheckState(SettingType.PAY_PERIOD)));
        items.add(new CheckRow(SettingType.ADJUSTMENTS.ordinal(), getString(R.string.adjustments), true, getCheckState(SettingType.ADJUSTMENTS)));
        items.add(new CheckRow(SettingType.REMAINDERS.ordinal(), getString(R.string.shift_remainders), true, getCheckState(SettingType.REMAINDERS)));
        items.add(new CheckRow(SettingType.OVERTIME.ordinal(), getString(R.string.overtime), true, getCheckState(SettingType.OVERTIME)));
        items.add(new CheckRow(SettingType.ABSENT_DAYS.ordinal(), getString(R.string.absent_day), true, getCheckState(SettingType.ABSENT_DAYS)));
        items.add(new CheckRow(SettingType.TIMEZONE.ordinal(), getString(R.string.timezone), true, getCheckState(SettingType.TIMEZONE)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewModel is read here, so it must already be assigned in onCreate.
        View root = inflater.inflate(R.layout.fragment_new_job_settings, container, false);
        FlipImageView flipImageView = root.findViewById(R.id.flipImageView);
        ImageButton colorButton = root.findViewById(R.id.editColorButton);
        recyclerView = root.findViewById(R.id.recyclerView);
        TextView skipTextView = root.findViewById(R.id.skipTextView);

        flipImageView.setSelectable(false);
        flipImageView.setColor(viewModel.color);

        colorButton.setOnClickListener(e -> navigateTo(ColorPickerFragment.class.getSimpleName(), null));
        // Skip leaves the screen the same way the Back button does.
        skipTextView.setOnClickListener(e -> requireActivity().onBackPressed());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation, the fragment manager restores a dialog that was showing, but not its
        // callback, so the new listener is attached again through the same tag.
        if(savedInstanceState != null) {
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(EditTextDialog.class.getSimpleName());
            if(fragment != null)
                ((EditTextDialog)fragment).setCallback(textResultListener);
        }

        // Must run before the adapter is created, because the adapter receives this list.
        populateItems();

        Configuration config = getResources().getConfiguration();
        // The layout direction decides the RTL flag passed to the adapter, and onItemSelected
        // becomes the row click handler.
        adapter = new SettingsAdapter(requireContext(), items, config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL, this::onItemSelected);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // items is created here, before populateItems fills it in onActivityCreated.
        items = new ArrayList<>();

        // Uses the activity as owner, so every fragment of the same activity gets the same
        // SettingsViewModel.
        viewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        // A null bundle is ignored, and a missing "value" reads as "". A result longer than 20
        // characters is dropped without a message: 21 characters are rejected, 20 are accepted.
        // Accepted text updates the title, the label of row 0 and that adapter position. The
        // adapter is assigned in onActivityCreated, which runs before any row tap can open the
        // dialog.
        textResultListener = bundle -> {
            if(bundle == null)
                return;

            String result = bundle.getString("value", "");
            int maxSize = 20;

            if(result.length() > maxSize)
                return;

            viewModel.title = result;
            items.get(0).setLabel(result);
            adapter.notifyItemChanged(0);
        };
    }
}
