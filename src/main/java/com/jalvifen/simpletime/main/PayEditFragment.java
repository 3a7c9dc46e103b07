/*
 * Edits pay for a job or an employee: the rate type, the current rate, the currency, and a dated
 * history of earlier rates, then saves them. The pay being edited lives in the activity-scoped
 * SettingsViewModel: unit, rate, currency, unsaved boundaries in ranges, and DailyRecord brackets.
 * refreshRows rebuilds the displayed rows from that state after every change, with the current
 * rate always in row 0. Dialog, tap and delete callbacks are created in onCreate; they change the
 * view model and then call refreshRows. Stored rates chosen for deletion are only collected until
 * savePay runs. savePay then writes records through EmployeeViewModel on one path, or sends
 * synchronous local broadcasts to add, delete and update an employee's rates on the other.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.CustomControls.SearchListFragment;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.interfaces.Activatable;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.adapters.SalaryRateAdapter;
import com.jalvifen.simpletime.model.Adjustment;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.PayCalculator;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.jalvifen.simpletime.dialogs.AlertDialogFragment;
import com.jalvifen.simpletime.dialogs.EditPayRateDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Activatable: isActive clears any row selection and reports whether there was one to
 * clear.
 */
public class PayEditFragment extends Fragment implements Activatable {

    /**
     * Scoped to the activity, so other fragments of the same activity see the same unit, rate,
     * currency, ranges and brackets.
     */
    private SettingsViewModel payViewModel;
    /**
     * Supplies the current company, the user id and the fetch, insert and delete calls that
     * savePay uses.
     */
    private EmployeeViewModel salaryViewModel;

    /**
     * Defaults to -1 when the arguments lack it, and savePay treats any value below 1 as no
     * employee.
     */
    private long employeeId;
    private RecyclerView historyRecyclerView;
    private SalaryRateAdapter rowAdapter;
    /**
     * The displayed list, rebuilt in place by refreshRows. Row 0 is the current rate with id 0,
     * bracket rows carry their DailyRecord id, and range rows carry negative ids that decode to
     * their index in ranges.
     */
    private ArrayList<Adjustment> rows;
    /**
     * These are positions in rows, not ids. refreshRows re-applies the enabled flag by position,
     * so anything that removes rows must clear this list first, as deleteCallback does.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Ids of stored brackets marked for deletion. refreshRows hides them, and only savePay
     * actually deletes them.
     */
    private ArrayList<Long> deletedRateIds;

    private TextView salaryTypeView;
    private ImageButton editIntervalButton;
    private TextView hourlyWagesView;
    private ImageButton editHourlyWagesButton;
    private TextView currencySymbolView;
    private ImageButton editCurrencyButton;

    /**
     * Set from the arguments in onAttach, which runs before onCreate and onCreateView, so the
     * listeners and visibility rules see the final value.
     */
    private boolean editable = true;

    /**
     * Created in onCreate and handed to dialogs and to the adapter. onActivityCreated reattaches
     * the two dialog callbacks to dialogs that the fragment manager restores.
     */
    private ValueCallback<Bundle> hourlyWageCallback;
    private ValueCallback<Bundle> rateEditCallback;
    private ValueCallback<Bundle> deleteCallback;
    private ValueCallback<Integer> itemClickCallback;
    private ValueCallback<Integer> itemLongClickCallback;


    /**
     * pos goes into the dialog arguments as index. hourlyWageCallback reads it back from the
     * result's data bundle: 0 changes payViewModel.rate, and any other value edits the row at that
     * position.
     */
    private void showHourlyWageDialog(float currentRate, int pos) {
        Bundle args = new Bundle();
        args.putInt("index", pos);
        // The prefilled text keeps its fractional digits, so 12.4 is shown as 12.4.
        String wagesString = String.valueOf(currentRate);
        EditTextDialog dialog = EditTextDialog.newInstance(getString(R.string.set_hourly_wages), EditTextDialog.InputType.DECIMAL_NUMBER,
                wagesString, args, hourlyWageCallback);
        dialog.show(requireActivity().getSupportFragmentManager(), "hourlyWage");
    }
    /**
     * Sets the rate of ranges[index] and the boundary date of ranges[indexEndDate]. Passing -1 for
     * either index skips that half, so one call can change just one field. Callers decode indices
     * from row ids by (id + 1) * -1, so id -3 gives index 2.
     */
    private void updateRateValues(int index, float rate, int indexEndDate, DateValue date) {
        if (index >= 0 && index < payViewModel.ranges.size()) {
            payViewModel.ranges.get(index).second = rate;
        }
        if (indexEndDate >= 0 && indexEndDate < payViewModel.ranges.size()) {
            payViewModel.ranges.get(indexEndDate).first = date;
        }
    }
    /**
     * index -1 asks for a new rate; any other value is the row position that rateEditCallback will
     * edit when the dialog returns.
     */
    private void showRateEditDialog(int index, long id, DateValue startDate, float rate, String currency) {
        EditPayRateDialog dialog = EditPayRateDialog.newInstance(index, id, startDate, rate, currency, rateEditCallback);
        dialog.show(requireActivity().getSupportFragmentManager(), EditPayRateDialog.class.getSimpleName());
    }

    /**
     * A single pass sets the wage of the record whose id is idFrom and the date of the record
     * whose id is idTo. Because of the else-if, a record matching both ids only gets the wage.
     * Callers pass -1 for the half they don't use.
     */
    private void updateRateById(long idFrom, float rate, long idTo, DateValue date) {
        for (DailyRecord record : payViewModel.brackets) {
            if (record.getId() == idFrom) {
                record.setHourlyWage( rate);
            } else if (record.getId() == idTo) {
                record.setDate(date);
            }
        }
    }

    /**
     * Each pos is an Integer, so remove(pos) removes by value rather than by index. Invalidating
     * the menu makes onPrepareOptionsMenu recompute whether edit and delete are visible.
     */
    private void deselectItems(Integer... positions) {
        for (Integer pos : positions) {
            rows.get(pos).setEnabled(false);
            selectedPositions.remove(pos);
            rowAdapter.notifyItemChanged(pos);
        }
        requireActivity().invalidateOptionsMenu();
    }


    /**
     * Takes one of two save paths, chosen by company.isArchived(). Both read the same view-model
     * state, and both leave the screen only once every write has been issued.
     */
    private void savePay() {
        Company company = salaryViewModel.getCurrentEmployee();
        // With no current company the method returns at once, and it leaves the screen only if
        // there is also no employee.
        if (company == null) {
            if (employeeId < 1) {
                requireActivity().onBackPressed();
            }
            return;
        }
        // On this path the data is written directly through salaryViewModel, with no broadcasts.
        if (company.isArchived()) {
            // save settings
            Settings2 jobSettings = company.getSettings();
            if (jobSettings != null) {
                jobSettings.setRateType(payViewModel.unit);
                jobSettings.setBaseRate(payViewModel.rate);
                jobSettings.setCurrency(payViewModel.currency);
                salaryViewModel.saveJobRecord(company.toRef(), jobSettings);
            }
            // New ranges become DailyRecords numbered consecutively from rateScale. For example,
            // rateScale 7 with two ranges gives ids 7 and 8. The ranges' own negative ids are
            // never stored.
            int maxId = payViewModel.rateScale;
            // save all rates
            for (Triple<DateValue, Float, Long> item : payViewModel.ranges) {
                DailyRecord r = new DailyRecord(maxId, company.getId(), company.isArchived(),
                        salaryViewModel.getUserId(), item.first, item.second);
                salaryViewModel.insertObject(r);
                maxId++;
            }

            // save or delete all brackets
            for (DailyRecord record : payViewModel.brackets) {
                // Marked brackets are deleted. All other brackets are inserted again so that any
                // edited wage or date is written back.
                if (deletedRateIds.contains(record.getId())) {
                    salaryViewModel.deleteObject(record);
                } else {
                    salaryViewModel.insertObject(record);
                }
            }
            requireActivity().onBackPressed();
            return;
        }
        // saving employee pay
        if (employeeId < 1) {
            requireActivity().onBackPressed();
            return;
        }

        // Everything below runs inside this callback. If the fetch returns no job, nothing is sent
        // and the screen stays open.
        salaryViewModel.fetchPeriod(company.toRef().getId(), employeeId, job -> {
            if (job != null) {
                // The job is updated and rebroadcast only when the type, the rate (compared
                // exactly as floats) or the currency differs from the edited values.
                if (job.getSalaryType() != payViewModel.unit ||
                        job.getHourlyWage() != payViewModel.rate || !job.getCurrency().equals(payViewModel.currency)) {
                    // user pay object was changed
                    job.setSalaryType(payViewModel.unit);
                    job.setHourlyWage(payViewModel.rate);
                    job.setCurrency(payViewModel.currency);
                    Intent intent = ScheduleHelper.createEmployeeUpdateIntent(job);
                    // sendBroadcastSync runs the registered receivers before it returns. The job
                    // update, the additions, the deletions and the bracket updates are therefore
                    // handled in the order they are sent.
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
                }

                // Each unsaved range becomes an add request identified by its date; its local
                // negative id is not sent.
                for (Triple<DateValue, Float, Long> item : payViewModel.ranges) {
                    // insert single range item
                    Intent intent = new Intent("simple_time.action.request_add_salary_rate");
                    Bundle args = new Bundle();
                    args.putString("jobID", Stamp.serialize(company.toRef()));
                    args.putLong("employeeID", employeeId);
                    args.putFloat("hourly_wage", item.second);
                    args.putInt("year", item.first.getYear());
                    args.putInt("month", item.first.getMonth());
                    args.putInt("day", item.first.getDay());
                    intent.putExtra("args", args);
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
                }

                if (!deletedRateIds.isEmpty()) {
                    // delete specific dates
                    long[] ids = new long[deletedRateIds.size()];
                    for (int j =0 ; j < deletedRateIds.size(); j++) {
                        ids[j] = deletedRateIds.get(j);
                    }

                    Intent intent = new Intent("simple_time.action.request_delete_salary_rate");
                    Bundle args = new Bundle();
                    args.putString("jobID", Stamp.serialize(company.toRef()));
                    args.putLong("employeeID", employeeId);
                    args.putLongArray("ids", ids);
                    intent.putExtra("args", args);
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
                }

                // now update any changed existing record brackets
                salaryViewModel.fetchByJob(company.toRef(), employeeId, list -> {
                    Map<Long, DailyRecord> existingSalaryIds = new HashMap<>();
                    for (DailyRecord existing : list) {
                        existingSalaryIds.put(existing.getId(), existing);
                    }
                    // compare existing rates to new rates & update if anyting changed
                    for (DailyRecord record : payViewModel.brackets) {
                        // skip deleted records
                        if (deletedRateIds.contains(record.getId())) continue;
                        // this is existing record date
                        DailyRecord existing = existingSalaryIds.get(record.getId());
                        if (existing == null)
                            continue;
                        // now lets see if anything changed
                        if (!existing.isSameAs(record)) {
                            // we need to update ranges
                            Intent updateReq = new Intent("simple_time.action.request_update_salary_rate");
                            Bundle updateArgs = new Bundle();
                            updateArgs.putString("jobID", Stamp.serialize(company.toRef()));
                            updateArgs.putLong("employeeID", employeeId);
                            updateArgs.putLong("id", record.getId());
                            updateArgs.putFloat("hourly_wage", record.getHourlyWage());
                            updateArgs.putInt("year", record.getDate().getYear());
                            updateArgs.putInt("month", record.getDate().getMonth());
                            updateArgs.putInt("day", record.getDate().getDay());
                            updateReq.putExtra("args", updateArgs);
                            LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(updateReq);
                        }
                    }
                    // Leaving happens inside the innermost callback, after the last update
                    // request.
                    requireActivity().getSupportFragmentManager().popBackStack();
                });
            }
        });
    }

    /**
     * Called from onCreateView, after onCreate has created the callbacks, so the adapter receives
     * assigned callbacks. The adapter is given the rows list itself, which refreshRows then
     * mutates in place before it notifies.
     */
    private void setupRecyclerView() {
        rowAdapter = new SalaryRateAdapter(requireContext(), rows, itemClickCallback, itemLongClickCallback);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        historyRecyclerView.setLayoutManager(layoutManager);
        historyRecyclerView.setItemAnimator(new DefaultItemAnimator());
        historyRecyclerView.setAdapter(rowAdapter);
        historyRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Rebuilds rows from ranges, non-deleted brackets and the current rate. Every row's start date
     * is derived from the row before it, so any edit to a boundary shifts its neighbour
     * automatically. It also updates the visibility of the list and of the header wage.
     */
    private void refreshRows() {
        rows.clear();
        DateValue lastEnd;

        // lets add all ranges, then brackets
        sortRates();

        // A row's end is the day before its record's date. A record dated day 10 with wage 12
        // therefore yields a row at 12 ending on day 9.
        for (int i = 0; i < payViewModel.brackets.size(); i++) {
            DailyRecord record = payViewModel.brackets.get(i);
            if (!deletedRateIds.contains(record.getId())) {
                String currency = PayCalculator.formatCurrency(requireContext(), payViewModel.currency, record.getHourlyWage(), false);
                DateValue recordEnd = record.getDate().copy();
                recordEnd.addDays(-1);
                rows.add(new Adjustment(record.getId(), record.getDate(), recordEnd, record.getHourlyWage(), currency, false));
            }
        }

        // Range rows are built the same way, with a null start because the walk below assigns
        // every start.
        for (Triple<DateValue, Float, Long> item : payViewModel.ranges) {
            String currency = PayCalculator.formatCurrency(requireContext(), payViewModel.currency, item.second, false);
            DateValue itemEnd = item.first.copy();
            itemEnd.addDays(-1);
            rows.add(new Adjustment(item.third, null, itemEnd, item.second, currency, false));
        }

        // After sorting, the first row gets a null (open) start and each later row starts the day
        // after the previous row ends. For example, ends on day 9 and day 19 give starts null and
        // day 10, and lastEnd becomes day 20.
        Collections.sort(rows);
        lastEnd = null;
        for (Adjustment row : rows) {
            row.setDate(lastEnd);
            lastEnd = row.getFallbackDate().copy();
            lastEnd.addDays(1);
        }
        // Reversing puts the last sorted row directly below the current-rate row that is inserted
        // at index 0.
        Collections.reverse(rows);


        // With no history rows at all, the current row starts today, with the time cleared.
        if (lastEnd == null) {
            lastEnd = new DateValue();
            lastEnd.clearTime();
        }

        // add last row with current date settings
        String currency = PayCalculator.formatCurrency(requireContext(), payViewModel.currency, payViewModel.rate, false);
        // The current row has id 0, starts where the history ends, has no end date and shows
        // payViewModel.rate.
        rows.add(0, new Adjustment(0, lastEnd, null, payViewModel.rate, currency, false));
        // Selection is restored by position, so it only matches if the row order has not shifted.
        for (int j = 0; j < rows.size(); j++) {
            rows.get(j).setEnabled(selectedPositions.contains(j));
        }
        rowAdapter.notifyDataSetChanged();
        // When only the current row exists, the list is hidden and the single rate appears in the
        // header text view, which then stays editable if editing is allowed.
        historyRecyclerView.setVisibility(rows.size() > 1 ? View.VISIBLE : View.GONE);
        hourlyWagesView.setVisibility(rows.size() > 1 ? View.GONE : View.VISIBLE);
        editHourlyWagesButton.setVisibility(!editable || rows.size() > 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * After sorting, the range at index i gets id -1 - i, and row ids decode back by (id + 1) *
     * -1, so -1 gives 0 and -2 gives 1. This runs before rows are built, so a decoded index is
     * valid only until the next renumbering.
     */
    private void sortRates() {
        Collections.sort(payViewModel.ranges);
        // be sure to assure unique ID for each item
        for (int i = 0; i < payViewModel.ranges.size(); i++) {
            payViewModel.ranges.get(i).third = (-1L - i);
        }
    }

    /**
     * Currency.getInstance throws IllegalArgumentException for an unknown code, so currency must
     * hold a valid ISO 4217 code. The rate is formatted with the default locale's separators. In
     * read-only mode the text views are disabled and all edit buttons hidden, and this method
     * never shows them again.
     */
    private void updateHeader() {
        String intervalText = getString(payViewModel.unit == Settings2.RateType.HOURLY ? R.string.hourly : R.string.fixed);
        salaryTypeView.setText(intervalText);

        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        String ratesText = nf.format(payViewModel.rate);
        hourlyWagesView.setText(ratesText);

        String symbol = Currency.getInstance(payViewModel.currency).getSymbol();
        currencySymbolView.setText(symbol);

        if (!editable) {
            salaryTypeView.setEnabled(false);
            hourlyWagesView.setEnabled(false);
            currencySymbolView.setEnabled(false);
            editIntervalButton.setVisibility(View.GONE);
            editCurrencyButton.setVisibility(View.GONE);
            editHourlyWagesButton.setVisibility(View.GONE);
        }
    }


    /**
     * Each text view forwards taps to its edit button, so tapping either one opens the same
     * editor. The add button opens the rate dialog with index -1 and id -1, today's date, and the
     * current rate and currency.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.fragment_edit_pay, container, false);
        salaryTypeView = (TextView) vi.findViewById(R.id.salaryTypeTextView);
        editIntervalButton = (ImageButton) vi.findViewById(R.id.editIntervalButton);
        hourlyWagesView = (TextView) vi.findViewById(R.id.hourlyWagesTextView);
        editHourlyWagesButton = (ImageButton) vi.findViewById(R.id.editHourlyWagesButton);
        currencySymbolView = (TextView) vi.findViewById(R.id.symbolTextView);
        editCurrencyButton = (ImageButton) vi.findViewById(R.id.editCurrencyButton);
        historyRecyclerView = (RecyclerView) vi.findViewById(R.id.historyRecyclerView);
        Button addRatebutton = (Button) vi.findViewById(R.id.addRateButton);
        Button nextButton = (Button) vi.findViewById(R.id.nextButton);

        addRatebutton.setOnClickListener(v -> {
            DateValue today = new DateValue();
            showRateEditDialog(-1, -1, today, payViewModel.rate, payViewModel.currency);
        });

        // Items 1 and 2 map to HOURLY and FIX. The choice only changes payViewModel.unit; it is
        // stored when savePay runs.
        editIntervalButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(requireContext(), editIntervalButton);
            popup.getMenu().add(Menu.FIRST, 1, Menu.FIRST, R.string.hourly);
            popup.getMenu().add(Menu.FIRST, 2, Menu.FIRST, R.string.fixed);
            popup.setOnMenuItemClickListener(item -> {

                switch (item.getItemId()) {
                    case 1:
                        payViewModel.unit = Settings2.RateType.HOURLY;
                        break;
                    case 2:
                        payViewModel.unit = Settings2.RateType.FIX;
                        break;
                }
                updateHeader();
                return true;
            });
            popup.show();
        });
        editHourlyWagesButton.setOnClickListener(v -> {
            showHourlyWageDialog(payViewModel.rate , 0);
        });
        // Currency selection opens SearchListFragment with the CURRENCY list type through a
        // ScheduleHelper broadcast, not through a dialog of this fragment.
        editCurrencyButton.setOnClickListener(v -> {
            // open list selector to choose currency
            Bundle args = new Bundle();
            args.putString("type", SearchListFragment.ListType.CURRENCY.name());
            ScheduleHelper.broadcastSwitchFragment(requireContext(), SearchListFragment.class.getSimpleName(), args);
        });
        // Reads Save when a company is current and Next otherwise; both call savePay. In read-only
        // mode the button and the add button are hidden.
        nextButton.setText( getString(salaryViewModel.getCurrentEmployee() != null ? R.string.save : R.string.next));
        nextButton.setOnClickListener(v -> savePay());
        nextButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        addRatebutton.setVisibility(!editable ? View.GONE : View.VISIBLE);

        salaryTypeView.setOnClickListener(v -> editIntervalButton.performClick());
        hourlyWagesView.setOnClickListener(v -> editHourlyWagesButton.performClick());
        currencySymbolView.setOnClickListener(v -> editCurrencyButton.performClick());

        setupRecyclerView();

        return vi;
    }

    /**
     * Missing arguments leave employeeId at its field default and editable at true.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            employeeId = args.getLong("employeeID", -1);
            editable = args.getBoolean("editable", true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actions_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Restores the selection and hooks the callbacks of this instance into any restored wage or
     * rate dialogs. The header and rows are drawn here, once both the views and the view models
     * exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            selectedPositions = savedInstanceState.getIntegerArrayList("selectedItems");
            // hook existing fragments
            Fragment frag = requireActivity().getSupportFragmentManager().findFragmentByTag("hourlyWage");
            if (frag != null) {
                ((EditTextDialog) frag).setCallback(hourlyWageCallback);
            }
            frag = requireActivity().getSupportFragmentManager().findFragmentByTag(EditPayRateDialog.class.getSimpleName());
            if (frag != null) {
                ((EditPayRateDialog) frag).setCallback(rateEditCallback);
            }
        }

        // When settings holds a value, it is cast to String and replaces currency before the
        // header reads it.
        if (payViewModel.settings != null) {
            payViewModel.currency = (String)payViewModel.settings.getValue();
        }
        updateHeader();
        refreshRows();
    }

    /**
     * Delete needs a selection and at least one history row. Edit needs exactly one selected row.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.delete_item);
        MenuItem editItem = menu.findItem(R.id.edit_item);
        if (deleteItem != null)
            deleteItem.setVisible(!selectedPositions.isEmpty() && rows.size() > 1);
        if (editItem != null)
            editItem.setVisible(selectedPositions.size() == 1);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delete only gathers what to remove and asks for confirmation; the actual change happens in
     * deleteCallback. With anything other than exactly one selection, edit_item falls through to
     * the default case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.delete_item: {
                if (!selectedPositions.isEmpty()) {
                    if (rows.size() >= 2) {
                        // ask user for confirmation
                        ArrayList<Integer> newRates = new ArrayList<>();
                        ArrayList<Integer> rates = new ArrayList<>();
                        ArrayList<Long> deletedIds = new ArrayList<>();
                        float keptRate = payViewModel.rate;
                        // go through all selected items
                        for (Integer pos : selectedPositions) {
                            Adjustment item;
                            // first row we keep value until remove all other items
                            if (pos == 0) {
                                // keep hourly wage and remove selected ranges
                                item = rows.get(1);
                                // keep amount for hourly wages settings
                                keptRate = item.getAmount();
                                if (item.getId() < 0) {
                                    // The contains check stops a range from being queued twice
                                    // when both row 0 and row 1 are selected.
                                    int rangeIndex = ((int)item.getId() + 1) * -1;
                                    if (!newRates.contains(rangeIndex)) newRates.add(rangeIndex);
                                } else {
                                    deletedIds.add(item.getId());
                                }
                            } else {
                                item = rows.get(pos);
                                if (item.getId() < 0) {
                                    int rangeIndex = ((int)item.getId() + 1) * -1;
                                    if (!newRates.contains(rangeIndex)) newRates.add(rangeIndex);
                                } else {
                                    // remember which dates we need to delete
                                    deletedIds.add(item.getId());
                                }
                            }
                        }

                        Bundle args = new Bundle();
                        // Ranges are removed only in deleteCallback once the user confirms. Only
                        // their indices, the stored ids and the kept rate are passed through the
                        // dialog arguments.
                        args.putIntegerArrayList("newRates", newRates);
                        args.putIntegerArrayList("rates", rates);
                        long[] ids = new long[deletedIds.size()];
                        for (int j = 0; j < ids.length; j++) {
                            ids[j] = deletedIds.get(j);
                        }
                        args.putLongArray("deletedIds", ids);
                        args.putFloat("rate", keptRate);
                        // The plural message is used when more than one row is selected.
                        AlertDialogFragment.newInstance(getString(selectedPositions.size() > 1 ? R.string.confirm_delete_pay_rates : R.string.confirm_delete_pay_rate),
                                getString(R.string.delete), getString(R.string.cancel_btn), true, deleteCallback, args)
                                .show(requireActivity().getSupportFragmentManager(), "deleteDialog");
                    }
                }
                return true;
            }
            case R.id.edit_item: {
                if (selectedPositions.size() == 1) {
                    int pos = selectedPositions.get(0);
                    // The row's derived start date is sent, and the row is deselected before the
                    // dialog returns.
                    Adjustment item = rows.get(pos);
                    showRateEditDialog(pos, item.getId(), item.getDate(), item.getAmount(), payViewModel.currency);
                    // unselect this item
                    deselectItems(pos);
                    return true;
                }
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Also creates every callback used by the dialogs and the adapter, before onCreateView hands
     * them out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        salaryViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        payViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        rows = new ArrayList<>();
        selectedPositions = new ArrayList<>();
        deletedRateIds = new ArrayList<>();

        // Applies a wage typed for row index: 0 sets the current rate, any other value edits that
        // row's bracket or range.
        hourlyWageCallback = (b) -> {
            if (b == null) return;
            // first of all, do we have our index
            Bundle data = b.getBundle("data");
            if (data == null) return;
            try {
                String value = b.getString("value", "");
                // Text that does not parse as a float throws here, before any state changes, and
                // the catch leaves everything as it was.
                float newHourlyWage = Float.parseFloat(value);
                int index = data.getInt("index", 0);
                // index 0 is the current hourly wage rate
                if (index == 0) {
                    payViewModel.rate = Float.parseFloat(value);
                    updateHeader();
                } else {
                    Adjustment row = rows.get(index);
                    // if this index is from our bracket
                    if (row.getId() > 0) {
                        updateRateById(row.getId(), newHourlyWage, -1, null);
                    } else {
                        // a new range amount was changed
                        int rangeIndex = ((int) row.getId() + 1) * -1;
                        payViewModel.ranges.get(rangeIndex).second = newHourlyWage;
                    }
                }
                refreshRows();
            } catch (Exception ex) {
            }
        };
        // interval is parsed with the pattern dd-MM-yyyy. Index -1 inserts a new rate boundary;
        // any other index edits the row at that position.
        rateEditCallback = (b) -> {
            if (b == null) return;
            int index = b.getInt("index");
            DateValue newEndDate = new DateValue(b.getString("interval"), "dd-MM-yyyy");
            float rate = b.getFloat("value");
            // new rate elemets
            if (index == -1) {
                // new ID for the added range
                long newId = -1L - payViewModel.ranges.size();
                Adjustment changedRow = null;
                boolean addNew = true;
                // search for effected item
                for (int i = 0; i < rows.size(); i++) {
                    Adjustment item = rows.get(i);
                    if (item.getFallbackDate() != null && item.getId() != 0) {
                        DateValue itemEnd = item.getFallbackDate().copy();
                        itemEnd.addDays(1);
                        if (itemEnd.isAfter(newEndDate)) {
                            addNew = false;
                        }
                    }
                    // make sure that item is within required date range
                    if (item.getDate() != null && newEndDate.isBefore(item.getDate())) {
                        changedRow = item;
                    }
                }
                // this is new item
                if (addNew) {
                    // just add item
                    payViewModel.ranges.add(new Triple<>(newEndDate, payViewModel.rate, newId));
                    //also update day rate
                    payViewModel.rate = rate;
                } else if (changedRow != null) {
                    // we will need to create another range
                    boolean done = false;
                    boolean changedBracketRate = false;

                    if (changedRow.getId() > 0) {
                        changedBracketRate = true;
                    } else {
                        // inside range item
                        for (Triple<DateValue, Float, Long> rateItem : payViewModel.ranges) {
                            // change end date of neighbouring item
                            if (rateItem.first.isSameDay(changedRow.getDate())) {
                                // add new item
                                payViewModel.ranges.add(new Triple<>(newEndDate, rateItem.second, newId));
                                rateItem.second = rate;
                                done = true;
                                break;
                            }
                        }
                        // this means that we need to see if we have item that matches this item in brackets
                        if (!done && changedRow.getId() >= 0) {
                            changedBracketRate = true;
                        }
                    }
                    // split brackets item
                    if (changedBracketRate) {
                        // first modify existing bracket for end date
                        for (DailyRecord record : payViewModel.brackets) {
                            if (record.getDate().isSameDay(changedRow.getDate())) {
                                // this is the aligned record. lets update it to match new amount
                                payViewModel.ranges.add(new Triple<>(newEndDate, record.getHourlyWage(), newId));
                                record.setHourlyWage( rate);
                                break;
                            }
                        }
                    }
                }
                updateHeader();
            } else {
                // updating exiting item
                Adjustment current = rows.get(index);
                // The row below, when there is one, shares this row's start boundary, so its date
                // is moved to newEndDate as well.
                Adjustment next = index + 1 < rows.size() ? rows.get(index + 1) : null;
                // modify current item
                if (index == 0) {
                    // last top row
                    // need to modify existing item
                    payViewModel.rate = rate;
                    updateHeader();
                } else if (current.getId() > 0) {
                    updateRateById(current.getId(), rate,  -1, null);
                } else {
                    updateRateValues(((int) current.getId() + 1) * -1, rate, -1, null);
                }

                // modify next row
                if (next == null) {
                    // no row below
                } else if (next.getId() > 0) {
                    // The wage half is given -1, so this call only moves next's date. In the range
                    // branch, -1 fails the range check and is skipped.
                    updateRateById(-1, rate,  next.getId(), newEndDate);
                } else {
                    updateRateValues(-1, rate, ((int) next.getId() + 1) * -1, newEndDate);
                }
            }
            refreshRows();
        };

        // The itemLongClickCallback field is read at the time of the tap, so it is already
        // assigned even though it is set after this lambda.
        itemClickCallback = (pos) -> {
            if (!editable) return;
            if (selectedPositions.isEmpty()) {
                Adjustment item = rows.get(pos);

                // last row: edit the wage only
                if (pos == rows.size() - 1) {
                    showHourlyWageDialog(item.getAmount(), pos);
                } else {
                    // this is range
                    // its start date is the day after the next row's end date
                    DateValue endDate = rows.get(pos+1).getFallbackDate().copy();
                    endDate.addDays(1);
                    showRateEditDialog(pos, item.getId(), endDate, item.getAmount(), payViewModel.currency);
                }
            } else {
                // While any row is selected, a plain tap toggles selection just like a long press.
                itemLongClickCallback.onValue(pos);
            }
        };
        // pos is an Integer, so remove(pos) removes by value rather than by index.
        itemLongClickCallback = (pos) -> {
            if (!editable) return;
            // switch selection
            if (selectedPositions.contains(pos)) {
                selectedPositions.remove(pos);
            } else {
                selectedPositions.add(pos);
            }
            // toggle selection
            boolean selected = selectedPositions.contains(pos);
            rows.get(pos).setEnabled(selected);
            rowAdapter.notifyItemChanged(pos);
            requireActivity().invalidateOptionsMenu();
        };
        // Runs only after confirmation. It marks stored ids for deletion, sets the kept current
        // rate and removes queued ranges.
        deleteCallback = (b) -> {
            if (b == null || !b.containsKey("newRates") || !b.containsKey("rates")) {
                return;
            }
            ArrayList<Integer> newRates = b.getIntegerArrayList("newRates");
            ArrayList<Integer> rates = b.getIntegerArrayList("rates");
            // return if any of the data arrays is missing
            if (newRates == null || rates == null) { return; }

            long[] ids = b.getLongArray("deletedIds");
            if (ids != null) {
                for (long delId : ids) {
                    deletedRateIds.add(delId);
                }
            }
            payViewModel.rate = b.getFloat("rate", payViewModel.rate);

            // For example, queued indices [0, 2] are removed as 2 first and then 0.
            if (!newRates.isEmpty()) {
                // remove from the highest index down so earlier removals don't shift later ones
                Collections.sort(newRates, Collections.reverseOrder());
                for (Integer val : newRates) {
                    payViewModel.ranges.remove((int)val);
                }
            }
            // The selection is cleared before the rebuild because the removals shift row
            // positions.
            selectedPositions.clear();
            refreshRows();
            requireActivity().invalidateOptionsMenu();
        };
    }

    /**
     * The selection is iterated through a copy because deselectItems removes from
     * selectedPositions, and changing the original list during the loop would throw
     * ConcurrentModificationException. Returns true only when there was a selection to clear.
     */
    @Override
    public boolean isActive() {
        // see if we have selected date items
        if (selectedPositions != null && selectedPositions.size() > 0) {
            for (Integer pos : new ArrayList<>(selectedPositions)) {
                deselectItems(pos);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated(Bundle) so the selection survives recreation.
        outState.putIntegerArrayList("selectedItems", selectedPositions);
    }
}
