/*
 * Edits a single pay rule, also called an adjustment: its name, type, plan, value and brackets,
 * plus the auto-confirm and active flags. The values live in fields rather than in a PayRule. They
 * are seeded from the fragment arguments in onAttach and overwritten from saved state in
 * onActivityCreated. updateViews shows them, and popup menus and EditTextDialog callbacks change
 * them. The callbacks are built in onCreate, so they exist before onActivityCreated hands them to
 * any re-created dialog. On confirm, saveAdjustment validates, then either stores a PayRule
 * through a view model or broadcasts the fields as a local intent, and finally pops the back
 * stack.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.adapters.BracketAdapter;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Quadruple;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddAdjustmentFragment extends Fragment {

    //region Properties
    private EmployeeViewModel adjustmentViewModel;
    /**
     * Activity-scoped settings model; its rateMode and rateList stand in for the job when isNewJob
     * is set.
     */
    private SettingsViewModel newJobViewModel;
    /**
     * Read from the "newJob" argument. It decides whether rules are read from and written to
     * rateList or go through the employee view model.
     */
    private boolean isNewJob = false;
    /**
     * Rules of the current job. This list is created in onCreate and filled in onActivityCreated,
     * and only nextAdjustmentId reads it.
     */
    private ArrayList<PayRule> jobAdjustments;

    /**
     * Returns the highest id plus one. Because the scan starts from 0, an empty list gives 1 and
     * non-positive ids are ignored; for ids 3 and 7 the result is 8.
     */
    private long nextAdjustmentId() {
        long simpleNextId = 0;
        for(PayRule adjustment: jobAdjustments) {
            if (adjustment.getId() > simpleNextId)
                simpleNextId = adjustment.getId();
        }
        return simpleNextId + 1;
    }

    /**
     * Returns null when an existing job has no current employee, and saveAdjustment then saves
     * nothing. A new job gets a Stamp built from the settings model's rateMode.
     */
    private Stamp currentJob() {
        if (isNewJob) {
            return new Stamp(newJobViewModel.rateMode, true);
        }
        else {
            Company employee = adjustmentViewModel.getCurrentEmployee();

            if (employee == null)
                return null;

            return employee.toRef();
        }
    }

    /**
     * Zero means a new rule and a positive value means an edit. The confirm button text and the
     * broadcast action both depend on this.
     */
    private long adjustmentId = 0;
    private String adjustmentName = "";
    private PayRule.PayType adjustmentType = PayRule.PayType.PER_UNIT;
    private PayRule.PayPeriod adjustmentPeriod = PayRule.PayPeriod.DAILY;
    private PayRule.PayPlan adjustmentPlan = PayRule.PayPlan.FLAT;
    private float adjustmentValue = 0;
    /**
     * Serialized bracket ranges. saveAdjustment rebuilds it from bracketList and empties it for a
     * FLAT plan.
     */
    private String bracketInfo = "";
    private boolean isActive = true;
    private boolean autoConfirm = false;

    private TextView nameTextView;

    private TextView typeTextView;

    private TextView planTextView;
    private TextView valueTextView;
    private TextView valueHeaderView;
    private View headerView;
    private RecyclerView bracketRecyclerView;

    private ImageButton editNameButton;
    private ImageButton editTypeButton;
    private ImageButton editPlanButton;
    private ImageButton editValueButton;

    private CheckBox autoConfirmCheckBox;
    private CheckBox activeCheckBox;

    private Button confirmButton;
    private Button cancelButton;

    /**
     * Kept as fields so that onActivityCreated can attach them to name and value dialogs the
     * FragmentManager restored after recreation.
     */
    ValueCallback<Bundle> nameCallback;
    ValueCallback<Bundle> valueCallback;


    /**
     * The alert in saveAdjustment assumes these are the only two failures: an empty name picks the
     * name message, and any other failure picks the value message.
     */
    private boolean validate() {
        if(adjustmentName.isEmpty()) {
            // The adjustment's name cannot be empty.
            return false;
        }
        // A zero value is rejected only for a FLAT plan that is not CUSTOM, because a bracket plan
        // carries its amounts in the brackets and a CUSTOM type has no editable value.
        if (adjustmentValue == 0) {
            if (adjustmentPlan == PayRule.PayPlan.FLAT && adjustmentType != PayRule.PayType.CUSTOM) {
                return false;
            }
        }
        return true;
    }

    private void saveAdjustment() {
        Stamp stamp = currentJob();

        // With no job to attach the rule to, the method returns without any alert and the fragment
        // stays open.
        if (stamp == null)
            return;

        if(!validate()) {
            AlertDialogFragment
                    .newInstance(
                            (adjustmentName.isEmpty() ? getString(R.string.empty_absent_name_message) : getString(R.string.empty_adjustment_value_message)),
                            getString(R.string.ok), null, true,null)
                    .show(requireActivity().getSupportFragmentManager());
            return;
        }

        // Only a BRACKET plan keeps its ranges; clearing them otherwise means a FLAT rule never
        // carries leftover brackets.
        if (adjustmentPlan == PayRule.PayPlan.BRACKET) {
            bracketInfo = PayRule.toJson(bracketList);
        }
        else {
            bracketInfo = "";
        }

        // In this branch the PayRule is built here, and auto-confirm and active are forced to true
        // whatever the checkboxes showed.
        if (stamp.isLocal()) {
            // Captured before the next line can assign a fresh positive id, which would otherwise
            // make every save look like an update.
            boolean isUpdate = adjustmentId > 0;

            if (adjustmentId <= 0)
                adjustmentId = nextAdjustmentId();
            autoConfirm = true;
            isActive = true;

            PayRule rule = new PayRule(
                    adjustmentId, stamp.getId(), true, adjustmentName,
                    adjustmentType, adjustmentPlan, adjustmentPeriod,
                    autoConfirm, adjustmentValue, isActive,
                    bracketInfo);

            if (isNewJob) {
                if (isUpdate) {
                    // Replaces the old entry with the same id. The loop breaks right after remove,
                    // so iteration does not continue over the changed list.
                    for(PayRule adjustment: newJobViewModel.rateList) {
                        if (adjustment.getId() == adjustmentId) {
                            newJobViewModel.rateList.remove(adjustment);
                            break;
                        }
                    }
                }
                newJobViewModel.rateList.add(rule);
            }
            else {
                // Both the new and the updated rule are handed to insertObject on the employee
                // view model.
                if (isUpdate)
                    adjustmentViewModel.insertObject(rule);
                else
                    adjustmentViewModel.insertObject(rule);
            }
        }
        else {
            // For other jobs the work is left to whatever receives these actions, which reads the
            // fields from the "args" bundle.
            String action = (adjustmentId > 0 ? "simple_time.action.request_update_adjustment" : "simple_time.action.request_add_adjustment");

            Intent intent = new Intent(action);
            Bundle extras = new Bundle();

            // Type, plan and period travel as enum ordinals, so the receiver must use the same
            // enum order; "id" is only present for an update.
            extras.putString("jobID", Stamp.serialize(stamp));
            if (adjustmentId > 0) {
                extras.putLong("id", adjustmentId);
            }
            extras.putString("name", adjustmentName);
            extras.putInt("type", adjustmentType.ordinal());
            extras.putInt("plan", adjustmentPlan.ordinal());
            extras.putInt("period", adjustmentPeriod.ordinal());
            extras.putFloat("value", adjustmentValue);
            extras.putString("info", bracketInfo);
            extras.putBoolean("autoConfirm", autoConfirm);
            extras.putBoolean("active", isActive);

            intent.putExtra("args", extras);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        }
        // Reached after either branch; a failed validation or a missing job returns earlier and
        // keeps the editor open.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Each pair is (upper bound, amount); rebuildBracketRows reads the first value as the last
     * unit of its bracket.
     */
    private ArrayList<Pair2<Integer, Float>> bracketList;
    /**
     * Display rows for BracketAdapter, as (editable flag, from, to, amount) strings, always
     * derived from bracketList.
     */
    private ArrayList<Quadruple<Boolean, String, String, String>> bracketRows;
    private BracketAdapter bracketAdapter;
    /**
     * Receives (row index, column), where column 0 edits the bound and any other column edits the
     * amount. The add/remove callback receives true to add.
     */
    private ValueCallback<Pair2<Integer, Integer>> bracketEditCallback;
    private ValueCallback<Boolean> bracketAddRemoveCallback;

    /**
     * Clears and refills the same list object the adapter holds, so callers only need
     * notifyDataSetChanged afterwards. For [(10, 1.5), (20, 2.0)] the rows are (1, 10, 1.5), (11,
     * ∞, 2.0) and then an empty row. The guard on Integer.MAX_VALUE keeps the next start from
     * overflowing.
     */
    private void rebuildBracketRows() {
        bracketRows.clear();

        int current = 1;
        for (Pair2<Integer, Float> row : bracketList) {
            bracketRows.add(new Quadruple<Boolean, String, String, String> (true, ("" + current), ("" + row.first), ("" + row.second)));
            if (row.first < Integer.MAX_VALUE)
                current = row.first + 1;
        }
        if (!bracketRows.isEmpty()) {
            // The last bracket has no upper bound.
            bracketRows.get(bracketRows.size() - 1).third = "\u221e";
        }
        // A trailing row with a false flag and empty text is always added, so the row list is
        // never empty, even with no brackets.
        bracketRows.add(new Quadruple<Boolean, String, String, String>(false, "", "", ""));
    }

    private void updateViews() {
        Company employee = adjustmentViewModel.getCurrentEmployee();

        // Stops before any view is touched when an existing job has no employee loaded yet.
        if ((employee == null) && !isNewJob)
            return;

        boolean canView = isNewJob || employee.isArchived();
        String name = adjustmentName;

        if (name.isEmpty())
            name = getString(R.string.undefined);

        nameTextView.setText(name);
        autoConfirmCheckBox.setChecked(autoConfirm);
        activeCheckBox.setChecked(isActive);

        boolean isBracketed = (adjustmentPlan == PayRule.PayPlan.BRACKET);
        boolean isCustom = (adjustmentType == PayRule.PayType.CUSTOM);
        // Management rights are checked only for an existing job whose employee is not archived,
        // using the signed-in user's id.
        boolean canManage = !canView && employee.canManage(adjustmentViewModel.getUserId());
        boolean canEdit = canView || canManage;
        boolean canCustomDate = !canView && canManage;

        autoConfirmCheckBox.setVisibility(canView ? View.GONE : View.VISIBLE);
        autoConfirmCheckBox.setEnabled(canManage);
        // The active checkbox is shown only to a manager of an existing, non-archived job.
        activeCheckBox.setVisibility(canCustomDate ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        confirmButton.setText(adjustmentId > 0 ? R.string.save : R.string.add);
        editNameButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        editTypeButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        editPlanButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        valueHeaderView.setVisibility(isCustom ? View.GONE : View.VISIBLE);
        // A bracket plan edits its amounts in the table and a CUSTOM type has no value, so the
        // value editor is hidden in both cases.
        editValueButton.setVisibility(canEdit && !isBracketed && !isCustom ? View.VISIBLE : View.GONE);
        editNameButton.setEnabled(canEdit);
        editTypeButton.setEnabled(canEdit);
        editPlanButton.setEnabled(canEdit);
        editValueButton.setEnabled(canEdit);
        nameTextView.setEnabled(canEdit);
        typeTextView.setEnabled(canEdit);
        planTextView.setEnabled(canEdit);
        valueTextView.setEnabled(canEdit);

        String typeText;
        switch (adjustmentType) {
            case PER_UNIT:
                typeText = getString(R.string.per_unit);
                break;
            case PERCENTAGE:
                typeText = getString(R.string.percentage);
                break;
            case CUSTOM:
                typeText = getString(R.string.custom);
                break;
            default:
                typeText = "";
                break;
        }
        typeTextView.setText(typeText);
        String planText = "";
        switch (adjustmentPlan) {
            case FLAT:
                planText = getString(R.string.flat);
                break;
            case BRACKET:
                planText = getString(R.string.bracket);
                break;
        }
        planTextView.setText(planText);

        String valueText;

        // A percentage gets a trailing sign, so 12.5 shows as "12.5%"; the "%s" format prints the
        // float as Float.toString does.
        valueText = (adjustmentType == PayRule.PayType.PERCENTAGE ? String.format("%s%s", adjustmentValue, "%") : String.format("%s", adjustmentValue));
        valueTextView.setText(valueText);
        headerView.setVisibility(isBracketed ? View.VISIBLE : View.GONE);
        bracketRecyclerView.setVisibility(isBracketed ? View.VISIBLE : View.GONE);
        valueTextView.setVisibility((isBracketed || isCustom) ? View.GONE : View.VISIBLE);

        bracketAdapter.setEditable(canEdit);
    }
    //endregion

    //region Lifecycle Methods
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds views and wires listeners only; the fields are shown later by updateViews in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_add_adjustment, container, false);

        nameTextView = (TextView) view.findViewById(R.id.adjustmentNameTextView);
        typeTextView = (TextView) view.findViewById(R.id.typeTextView);
        planTextView = (TextView) view.findViewById(R.id.planTextView);
        valueHeaderView = (TextView) view.findViewById(R.id.valueHeader);
        valueTextView = (TextView) view.findViewById(R.id.dateTextView);

        headerView = view.findViewById(R.id.headerView);
        bracketRecyclerView = (RecyclerView) view.findViewById(R.id.bracketRecyclerView);

        editNameButton = (ImageButton) view.findViewById(R.id.editNameButton);
        editTypeButton = (ImageButton) view.findViewById(R.id.editTypeButton);
        editPlanButton = (ImageButton) view.findViewById(R.id.editPlanButton);
        editValueButton = (ImageButton) view.findViewById(R.id.editValueButton);

        autoConfirmCheckBox = (CheckBox) view.findViewById(R.id.autoConfirmCheckBox);
        activeCheckBox = (CheckBox) view.findViewById(R.id.activeCheckBox);

        // Menu item ids 1 to 3 select the type.
        editTypeButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(requireContext(), editTypeButton);

            popup.getMenu().add(Menu.FIRST, 1, Menu.FIRST, R.string.per_unit);
            popup.getMenu().add(Menu.FIRST, 2, Menu.FIRST, R.string.percentage);
            popup.getMenu().add(Menu.FIRST, 3, Menu.FIRST, R.string.custom);

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId())
                {
                    case 1:
                        adjustmentType = PayRule.PayType.PER_UNIT;
                        break;
                    case 2:
                        adjustmentType = PayRule.PayType.PERCENTAGE;
                        break;
                    case 3:
                        adjustmentType = PayRule.PayType.CUSTOM;
                        // CUSTOM has no brackets, so choosing it also resets the plan to FLAT.
                        adjustmentPlan = PayRule.PayPlan.FLAT;
                        break;
                }
                updateViews();
                return true;
            });
            popup.show();
        });

        editPlanButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(requireContext(), editPlanButton);

            popup.getMenu().add(1, 1, 1, R.string.flat);
            popup.getMenu().add(1, 2, 1, R.string.bracket);

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId())
                {
                    case 1:
                        adjustmentPlan = PayRule.PayPlan.FLAT;
                        break;
                    case 2:
                        adjustmentPlan = PayRule.PayPlan.BRACKET;
                        // The reverse rule of the type menu keeps CUSTOM and BRACKET from ever
                        // being set together.
                        if (adjustmentType == PayRule.PayType.CUSTOM)
                            adjustmentType = PayRule.PayType.PER_UNIT;
                        break;
                }
                // Seeds one bracket of (1, 0) so that a new bracket plan starts with an editable
                // row.
                if ((adjustmentPlan == PayRule.PayPlan.BRACKET) && bracketList.isEmpty()) {
                    bracketList.add(new Pair2<>(1, 0f));
                    rebuildBracketRows();
                    bracketAdapter.notifyDataSetChanged();
                }
                updateViews();
                return true;
            });
            popup.show();
        });

        editNameButton.setOnClickListener(v -> {
            EditTextDialog dialog = EditTextDialog
                    .newInstance(getString(R.string.set_name),
                            EditTextDialog.InputType.TEXT,
                            adjustmentName, null,
                            nameCallback);
            dialog.setAllowEmptyString(false);
            dialog.show(requireActivity().getSupportFragmentManager(), "name");
        });

        editValueButton.setOnClickListener(v -> {
            // The "%.0f" prefill shows a whole number, so 12.4 appears as "12". The dialog rejects
            // values below 0.
            EditTextDialog dialog = EditTextDialog
                    .newInstance(getString(R.string.set_value),
                            EditTextDialog.InputType.NUMBER,
                            String.format(Locale.getDefault(), "%.0f", adjustmentValue), null,
                            valueCallback);
            dialog.setMinValue(0);
            dialog.show(requireActivity().getSupportFragmentManager(), "value");
        });

        // isPressed keeps the setChecked calls in updateViews from writing back into the fields;
        // only a user tap changes them.
        autoConfirmCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed())
                autoConfirm = isChecked;
        });

        activeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isPressed())
                isActive = isChecked;
        });

        confirmButton = (Button) view.findViewById(R.id.confirmButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);

        // Tapping a label opens the same menu or dialog as its edit button.
        nameTextView.setOnClickListener(v -> editNameButton.performClick());
        typeTextView.setOnClickListener(v -> editTypeButton.performClick());
        planTextView.setOnClickListener(v -> editPlanButton.performClick());
        valueTextView.setOnClickListener(v -> editValueButton.performClick());
        cancelButton.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStack());
        confirmButton.setOnClickListener(v -> saveAdjustment());

        return view;
    }

    /**
     * Runs before onCreate and onCreateView. Both bracket lists are created here, so they are
     * non-null even without arguments.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        bracketRows = new ArrayList<Quadruple<Boolean, String, String, String>>();

        bracketList = new ArrayList<Pair2<Integer, Float>>();

        Bundle args = getArguments();
        if (args != null) {

            isNewJob = args.getBoolean("newJob", false);
            adjustmentId = args.getLong("id", 0);
            adjustmentName = args.getString("name", "");
            // The stored ordinals index the enum arrays directly, so the arguments must carry
            // values within range.
            adjustmentType = PayRule.PayType.values()[args.getInt("type", 0)];
            adjustmentPlan = PayRule.PayPlan.values()[args.getInt("plan", 0)];
            adjustmentPeriod = PayRule.PayPeriod.values()[args.getInt("period", 0)];
            adjustmentValue = args.getFloat("value", 0);
            isActive = args.getBoolean("active", true);
            // Missing from the arguments, auto-confirm defaults to false, unlike the saved-state
            // default of true.
            autoConfirm = args.getBoolean("autoConfirm");

            bracketInfo = args.getString("info", "");
            bracketList = PayRule.parseRanges(bracketInfo);

            rebuildBracketRows();
        }
    }

    /**
     * Saved state, when present, overrides the argument values read in onAttach. The id and period
     * are not saved, so they keep their argument values.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            adjustmentName = savedInstanceState.getString("name", "");
            adjustmentType = PayRule.PayType.values()[savedInstanceState.getInt("type", 0)];
            adjustmentPlan = PayRule.PayPlan.values()[savedInstanceState.getInt("plan", 0)];
            adjustmentValue =  savedInstanceState.getFloat("value", 0);
            isActive = savedInstanceState.getBoolean("isActive", true);
            autoConfirm = savedInstanceState.getBoolean("autoConfirm", true);
            bracketInfo = savedInstanceState.getString("info", "");
            bracketList = PayRule.parseRanges(bracketInfo);

            // The last bracket is shown as unbounded, so its stored bound is reset to one past its
            // predecessor. Bounds 10 and 50 become 10 and 11.
            if (bracketList.size() > 1) {
                int previous = bracketList.get(bracketList.size() - 2).first;
                if (previous < Integer.MAX_VALUE)
                    bracketList.get(bracketList.size() - 1).first = (previous + 1);
            }

            rebuildBracketRows();

            // Dialogs the FragmentManager re-created do not keep their callbacks, so they are
            // found by tag and given the current ones again.
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("name");
            if (fragment != null) {
                ((EditTextDialog) fragment).setCallback(nameCallback);
            }
            fragment = requireActivity().getSupportFragmentManager().findFragmentByTag("value");
            if (fragment != null) {
                ((EditTextDialog) fragment).setCallback(valueCallback);
            }
        }

        // A new job copies rateList once. An existing job observes the stored entries for as long
        // as the view lives, so the ids used by nextAdjustmentId stay current.
        if (isNewJob) {
            jobAdjustments.clear();
            jobAdjustments.addAll(newJobViewModel.rateList);
        }
        else {
            LiveData<List<PayRule>> data = adjustmentViewModel.getJobEntries();
            Observer<List<PayRule>> listObserver = (jobs) -> {
                jobAdjustments.clear();
                jobAdjustments.addAll(jobs);
            };
            data.observe(getViewLifecycleOwner(), listObserver);
        }

        Context context = requireContext();

        // The adapter gets the same bracketRows object that rebuildBracketRows refills. This must
        // run before updateViews, which calls setEditable on it.
        bracketAdapter = new BracketAdapter(bracketRows, bracketEditCallback, bracketAddRemoveCallback);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        bracketRecyclerView.setLayoutManager(layoutManager);
        bracketRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bracketRecyclerView.setAdapter(bracketAdapter);
        bracketRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        updateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        // Both models are scoped to the activity, so this fragment shares their state with other
        // screens of that activity.
        newJobViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        adjustmentViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        nameCallback = bundle -> {
            adjustmentName = bundle.getString("value", "");
            updateViews();
        };
        valueCallback = bundle -> {
            try {
                // Input that does not parse is dropped, and the previous value stays shown.
                adjustmentValue = (Float.parseFloat(bundle.getString("value", "")));
                updateViews();
            } catch (Exception e) {}
        };

        bracketEditCallback = editing -> {
            // editing.first indexes bracketList directly, which matches row order because
            // rebuildBracketRows adds one row per entry in sequence.
            Pair2<Integer, Float> editedRule = bracketList.get(editing.first);
            // The prefill shows the bound as an integer or the amount rounded to a whole number,
            // depending on the column.
            String editedValue = ((editing.second == 0) ? String.format(Locale.getDefault(), "%d", editedRule.first) :
                    String.format(Locale.getDefault(), "%.0f", editedRule.second));
            ValueCallback<Bundle> callback = bundle -> {
                // Input that doesn't parse is ignored, and the old bracket value is kept.
                try {
                    if (editing.second == 0) {
                        editedRule.first = (Integer.parseInt(bundle.getString("value", "")));
                    }
                    else {
                        editedRule.second = (Float.parseFloat(bundle.getString("value", "")));
                    }
                } catch (NumberFormatException e) {
                    return;
                }
                rebuildBracketRows();
                bracketAdapter.notifyDataSetChanged();
            };
            EditTextDialog dialog = EditTextDialog
                    .newInstance(getString(R.string.set_value), EditTextDialog.InputType.NUMBER, editedValue, null, callback);

            dialog.setMinValue(0);
            dialog.show(requireActivity().getSupportFragmentManager(), "bracket");
        };
        // A new bracket starts one past the last bound and copies its amount, so after (20, 2.0)
        // it adds (21, 2.0); with no brackets it adds (1, 0). Removing drops the last entry.
        bracketAddRemoveCallback = adding -> {
            int index = 1;
            float value = 0f;
            if (!bracketList.isEmpty()) {
                index = bracketList.get(bracketList.size() - 1).first;
                index = (index < Integer.MAX_VALUE ? index + 1 : index);
                value = bracketList.get(bracketList.size() - 1).second;
            }
            if (adding) {
                bracketList.add(new Pair2<>(index, value));
            }
            else {
                bracketList.remove(bracketList.size() - 1);
            }
            rebuildBracketRows();
            bracketAdapter.notifyDataSetChanged();
        };


        // Created here so that onActivityCreated, which runs later, can fill it.
        jobAdjustments = new ArrayList<PayRule>();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The keys mirror those read in onActivityCreated; the active flag is saved as "isActive",
        // not the argument key "active".
        super.onSaveInstanceState(outState);

        outState.putString("name", adjustmentName);
        outState.putInt("type", adjustmentType.ordinal());
        outState.putInt("plan", adjustmentPlan.ordinal());
        outState.putFloat("value", adjustmentValue);
        outState.putBoolean("isActive", isActive);
        outState.putBoolean("autoConfirm", autoConfirm);
        // Brackets are saved only for a BRACKET plan, so a FLAT rule restores with an empty
        // bracket list.
        outState.putString(
                "info",
                (adjustmentPlan == PayRule.PayPlan.BRACKET)
                        ? PayRule.toJson(bracketList) : "");
    }
    //endregion
}
