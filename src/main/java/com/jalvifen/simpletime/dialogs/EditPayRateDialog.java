/*
 * Lets the user change a pay rate and the date it applies from, then returns both in a Bundle
 * through the callback from BaseDialog. newInstance fills the fields. onCreateView styles the
 * window and wires the buttons. onActivityCreated restores saved state and calls refreshViews,
 * which writes the date and rate into the views. Picking a date first copies the typed rate into
 * payRate, because refreshViews rewrites the input from that field. confirm sends index, id, value
 * and interval.
 */
package com.jalvifen.simpletime.dialogs;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;

public class EditPayRateDialog extends BaseDialog {
    /**
     * index and id go back unchanged in the result Bundle so the caller can tell which entry was
     * edited.
     */
    private int index;
    private long id;
    private DateValue date;
    private float payRate;
    /**
     * In this class currency is only saved and restored, and never shown.
     */
    private String currency;
    private TextView intervalTextView;
    private EditText payRateInput;
    private DatePickerDialog datePickerDialog;

    public EditPayRateDialog() {}

    /**
     * Fields are set straight on the instance. After re-creation only index, interval, currency
     * and value come back, from saved state in onActivityCreated().
     */
    public static EditPayRateDialog newInstance(int index, long id, DateValue date, float payRate, String currency, ValueCallback<Bundle> callback) {
        EditPayRateDialog editPayRateDialog = new EditPayRateDialog();
        editPayRateDialog.initFields(index, id, date, payRate, currency);
        editPayRateDialog.setCallback(callback);
        return editPayRateDialog;
    }

    private void initFields(int index, long id, DateValue date, float payRate, String currency) {
        this.index = index;
        this.id = id;
        this.date = date;
        this.payRate = payRate;
        this.currency = currency;
    }

    /**
     * With no callback nothing is parsed and the dialog just closes.
     */
    private void confirm() {
        if (callback != null) {
            // Float.parseFloat throws on empty or non-numeric text; the dialog then stays open.
            float newPayRate;
            try {
                newPayRate = Float.parseFloat(payRateInput.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            Bundle data = new Bundle();
            data.putInt("index", index);
            data.putLong("id", id);
            data.putFloat("value", newPayRate);
            // The fixed pattern dd-MM-yyyy is the same one onActivityCreated() parses, so the string does not
            // depend on the locale.
            data.putString("interval", date.format("dd-MM-yyyy"));
            callback.onValue(data);
        }
        // Reached after a successful callback or when there is no callback.
        this.dismiss();
    }

    private void showDatePicker() {
        try {
            // The date listener calls refreshViews, which overwrites the input with payRate, so an
            // unsaved edit would be lost without this read.
            payRate = Float.parseFloat(payRateInput.getText().toString());
        } catch (NumberFormatException ignored) {
            // Empty or non-numeric text keeps the previous rate.
        }
        DatePickerDialog.OnDateSetListener listener = (view, year, month, day) -> {
            // The picker gives 0-based months and DateValue is built with 1-based ones here, so
            // picking the third month gives month 2, stored as 3.
            date = new DateValue(year, month + 1, day);
            refreshViews();
        };

        int day = date.getDay();
        int month = date.getMonth();
        int year = date.getYear();
        // Subtracts 1 to go back to the picker's 0-based month, so a stored month of 3 opens the
        // picker at index 2.
        datePickerDialog = new DatePickerDialog(requireContext(), R.style.DatePickerTheme, listener, year, month - 1, day);
        datePickerDialog.show();
    }

    private void refreshViews() {
        // The display uses the locale pattern from DateValue.getDatePattern, while saving and the
        // result use the fixed dd-MM-yyyy pattern.
        String interval = date.format(DateValue.getDatePattern(requireContext()));
        intervalTextView.setText(interval);
        // String concatenation uses Float.toString, so 12f shows as "12.0" and 12.5f as "12.5".
        payRateInput.setText("" + payRate);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        // The window is sized in onStart, once it exists, so that it fills the screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the default window background, anchors the dialog to the bottom centre and asks
        // for the soft keyboard to stay visible.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            window.setAttributes(params);
        }
        View view = inflater.inflate(R.layout.dialog_edit_pay_rate, container, false);
        intervalTextView = view.findViewById(R.id.intervalTextView);
        payRateInput = view.findViewById(R.id.payRateEditText);
        ImageButton editIntervalButton = view.findViewById(R.id.editIntervalButton);
        Button confirmButton = view.findViewById(R.id.confirmButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        // Tapping the date text behaves like the edit button.
        intervalTextView.setOnClickListener(v -> editIntervalButton.performClick());
        editIntervalButton.setOnClickListener(v -> showDatePicker());
        cancelButton.setOnClickListener(v -> dismiss());
        confirmButton.setOnClickListener(v -> confirm());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = R.style.EditTextAnimationDialog;
        }
        // Saved values replace the ones from newInstance, and a missing rate becomes 0.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
            // Parsed with the same fixed pattern that onSaveInstanceState writes.
            date = new DateValue(savedInstanceState.getString("interval"), "dd-MM-yyyy");
            currency = savedInstanceState.getString("currency");
            payRate = savedInstanceState.getFloat("value", 0);
        }
        // date must be non-null here, coming either from newInstance or from saved state.
        refreshViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated.
        outState.putInt("index", index);
        outState.putString("interval", date.format("dd-MM-yyyy"));
        outState.putString("currency", currency);
        outState.putFloat("value", payRate);
    }
}
