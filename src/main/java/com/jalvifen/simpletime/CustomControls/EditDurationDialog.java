/*
 * A dialog fragment anchored to the bottom of the screen that asks for a duration as hours and
 * minutes and returns it as fractional hours. newInstance stores the title, the starting minutes
 * and the callback. onCreateView styles the window, splits the starting minutes across two fields
 * and wires the buttons. onActivityCreated sets the title and animation, restoring saved values
 * after recreation. Confirm accepts only non-empty, parsable, non-negative integers, sends a
 * Bundle whose "value" holds the result, and then dismisses.
 */
package com.jalvifen.simpletime.CustomControls;

import android.app.Dialog;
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
import android.widget.TextView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dialogs.BaseDialog;
import com.jalvifen.simpletime.interfaces.ValueCallback;

public class EditDurationDialog extends BaseDialog {
    private String title;
    private int initialMinutes, minValue;
    private TextView titleView;
    private EditText minutesEditText, hoursEditText = null;

    /**
     * The arguments are held in plain fields, not fragment arguments. onSaveInstanceState keeps
     * title and minValue across recreation, but initialMinutes is not saved.
     */
    public static EditDurationDialog newInstance(String title, int initialMinutes, ValueCallback<Bundle> onInputCallback) {
        EditDurationDialog fragment = new EditDurationDialog();
        fragment.initArgs(title, initialMinutes);
        fragment.setCallback(onInputCallback);
        return fragment;
    }

    private void initArgs(String title, int initialMinutes) {
        this.title = title;
        this.initialMinutes = initialMinutes;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window == null) return;
            // Done in onStart, after the dialog window exists. It makes the dialog full width and
            // only as tall as its content.
            window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null){
                // A transparent window background lets the layout's own background show. The
                // keyboard is requested as soon as the dialog opens.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                window.setAttributes(wlp);
            }
        }

        View view = inflater.inflate(R.layout.fragment_edit_duration, container, false);
        titleView = view.findViewById(R.id.titleTextView);
        hoursEditText = view.findViewById(R.id.hoursEditText);
        minutesEditText = view.findViewById(R.id.minutesEditText);

        final Button confirmBtn = view.findViewById(R.id.confirmButton);
        Button cancelBtn = view.findViewById(R.id.cancelButton);

        // Splits the starting total with integer division and remainder; for example, 135 gives
        // hours "2" and minutes "15".
        String v1 = String.format("%s", initialMinutes/60);
        String v2 = String.format("%s", initialMinutes%60);

        hoursEditText.setText(v1);
        minutesEditText.setText(v2);
        confirmBtn.setOnClickListener(w -> {
            String hoursStr = hoursEditText.getText().toString();
            String minutesStr = minutesEditText.getText().toString();

            // Only the first empty field gets an error, and nothing is parsed until both fields
            // hold text.
            if(hoursStr.isEmpty())
                hoursEditText.setError(getString(R.string.empty_data));
            else if(minutesStr.isEmpty()) minutesEditText.setError(getString(R.string.empty_data));
            else {
                int hours = 0, minutes = 0;
                // Tracks which field is being parsed, so the catch marks the right one; with hours
                // "1" and minutes "x", the minutes field is flagged.
                EditText parsedEditText = hoursEditText;
                try {
                    hours = Integer.parseInt(hoursStr);
                    // The error message is built from minValue.
                    if(hours < 0) {
                        hoursEditText.setError(String.format(getString(R.string.min_value), minValue + ""));
                        return;
                    }

                    parsedEditText = minutesEditText;
                    minutes = Integer.parseInt(minutesStr);
                    if(minutes < 0) {
                        minutesEditText.setError(String.format(getString(R.string.min_value), minValue + ""));
                        return;
                    }
                }
                catch (Exception e){
                    // an unparsable value shows an error and keeps the dialog open
                    parsedEditText.setError(e.getLocalizedMessage());
                    return;
                }

                if(callback != null) {
                    // Minutes are not capped at 59 and are added as a float fraction of an hour;
                    // for example, 1 h 30 min gives "1.5", 0 h 90 min also gives "1.5", and 1 h 20
                    // min gives "1.3333334".
                    String result = String.format("%s", hours + ((float) minutes / 60));
                    Bundle b = new Bundle();
                    b.putString("value", result);
                    callback.onValue(b);
                }

                // Dismisses even when no callback is set, so the entered value is then dropped.
                dismiss();
            }
        });
        cancelBtn.setOnClickListener(w -> dismiss());
        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            // The animation style is set by writing into the window's current attributes object.
            if (window != null)
                window.getAttributes().windowAnimations=R.style.EditTextAnimationDialog;
        }

        // The focus listener is installed only on first creation; after recreation, title and
        // minValue are read back from the keys written in onSaveInstanceState.
        if(savedInstanceState == null) {
            hoursEditText.setOnFocusChangeListener((view, isActive) -> {
                if (isActive && dialog != null)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            });
        } else {
            title = savedInstanceState.getString("title");
            minValue = savedInstanceState.getInt("min");
        }

        // Runs after onCreateView, so titleView is already bound.
        titleView.setText(title);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onActivityCreated.
        outState.putString("title", title);
        outState.putInt("min", minValue);
    }
}
