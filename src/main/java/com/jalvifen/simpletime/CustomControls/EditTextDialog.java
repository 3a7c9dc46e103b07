/*
 * A bottom-anchored dialog fragment with a single input field that returns the entered text to a
 * callback. InputType chooses the keyboard, and setMaxLength, setMinValue and setAllowEmptyString
 * add checks. Confirm applies a length limit to TEXT, a minimum to the numeric types, and rejects
 * empty input unless it is allowed. Once the checks pass, it sends a Bundle holding the raw string
 * under "value" and the caller's extra Bundle under "data", then dismisses. Every setting except
 * the initial text is saved in onSaveInstanceState and restored in onActivityCreated.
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

public class EditTextDialog extends BaseDialog {
    private EditText valueEditText = null;
    private Bundle extraData;
    private String title, initialText;
    /**
     * Read in the confirm handler and in applyInputType; after recreation it comes back from its
     * name stored under "type".
     */
    private InputType inputType;
    private TextView titleView;
    /**
     * A maxLength of 0 means no length limit. minValue defaults to 0.
     */
    private int minValue, maxLength;
    private boolean allowEmptyString;

    /**
     * TEXT leaves the layout's own input type unchanged; each other value sets a numeric keyboard.
     */
    public enum InputType{
        TEXT, NUMBER, SIGNED_NUMBER, DECIMAL_NUMBER
    }

    public static EditTextDialog newInstance(String title, InputType type, String initialText, Bundle data, ValueCallback<Bundle> onInputCallback) {
        EditTextDialog fragment = new EditTextDialog();
        fragment.initArgs(title, type, initialText, data);
        fragment.setCallback(onInputCallback);
        return fragment;
    }

    /**
     * Requires valueEditText to be bound, so it is called from onActivityCreated, after
     * onCreateView.
     */
    private void applyInputType(InputType type){
        switch (type){
            case TEXT:
                break;
            case NUMBER:
                valueEditText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                break;
            case SIGNED_NUMBER:
                valueEditText.setInputType(android.text.InputType.TYPE_NUMBER_FLAG_SIGNED |
                                      android.text.InputType.TYPE_CLASS_NUMBER);
                break;
            case DECIMAL_NUMBER:
                valueEditText.setInputType(android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL |
                                      android.text.InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    /**
     * The extra Bundle is returned to the callback under "data" unchanged.
     */
    private void initArgs(String title, InputType type, String initialText, Bundle data) {
        this.title = title;
        this.inputType = type;
        this.initialText = initialText;
        this.extraData = data;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window == null) return;
            window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null){
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                window.setAttributes(wlp);
            }
        }

        View view = inflater.inflate(R.layout.fragment_edittext, container, false);
        titleView = view.findViewById(R.id.titleTextView);
        valueEditText = view.findViewById(R.id.hoursEditText);

        final Button confirmBtn = view.findViewById(R.id.confirmButton);
        Button cancelBtn = view.findViewById(R.id.cancelButton);
        // The initial text is not saved, so after recreation the field shows only what it restores
        // itself.
        valueEditText.setText(initialText);
        confirmBtn.setOnClickListener(w -> {
            String valueStr = valueEditText.getText().toString();
            // Empty input continues only when setAllowEmptyString(true) was called; otherwise the
            // else branch marks the field.
            if(!valueStr.isEmpty() || allowEmptyString) {
                int intVal, len;
                float floatVal;
                switch (inputType){
                    case TEXT:
                        // For example, with maxLength 10, an 11-character entry is rejected and
                        // the dialog stays open.
                        if(maxLength > 0) {
                            len = valueStr.length();
                            if(len > maxLength) {
                                valueEditText.setError(String.format(getString(R.string.max_length), maxLength));
                                return;
                            }
                        }
                        break;
                    case SIGNED_NUMBER:
                    case NUMBER:
                        // Parsing is skipped only for allowed empty input. If parsing throws, as
                        // with an out-of-range number, the minimum check is skipped and the text
                        // is still sent.
                        if(!allowEmptyString || !valueStr.isEmpty()) {
                            try {
                                intVal = Integer.parseInt(valueStr);
                                // For example, with minValue 1, "0" is rejected and "-3" is
                                // rejected too.
                                if(intVal < minValue) {
                                    valueEditText.setError(String.format(getString(R.string.min_value), minValue + ""));
                                    return;
                                }
                            } catch (Exception ignore) {
                            }
                        }
                        break;
                    // A decimal is compared with the int minimum as a float; for example, "0.5"
                    // fails against minValue 1.
                    case DECIMAL_NUMBER:
                        if(!allowEmptyString || !valueStr.isEmpty()) {
                            try {
                                floatVal = Float.parseFloat(valueStr);
                                if(floatVal < minValue) {
                                    valueEditText.setError(String.format(getString(R.string.min_value), minValue + ""));
                                    return;
                                }
                            } catch (Exception ignore) {
                            }
                        }
                }

                if(callback != null) {
                    Bundle b = new Bundle();
                    // The callback gets the string as typed, not a parsed number; the caller
                    // parses it according to the input type.
                    b.putString("value", valueStr);
                    b.putBundle("data", extraData);
                    callback.onValue(b);
                }
                // Dismisses after delivery, and also when no callback is set.
                dismiss();
            }
            else
                valueEditText.setError(getString(R.string.empty_data));
        });
        cancelBtn.setOnClickListener(w -> dismiss());
        return view;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if (window != null)
                window.getAttributes().windowAnimations=R.style.EditTextAnimationDialog;
        }

        // On recreation the focus listener is not installed, and every setting is read back from
        // the saved state instead.
        if(savedInstanceState == null) {
            valueEditText.setOnFocusChangeListener((view, isActive) -> {
                if (isActive && dialog != null)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            });
        } else {
            extraData = savedInstanceState.getBundle("data");
            title = savedInstanceState.getString("title");
            // valueOf needs the exact name written by inputType.name() in onSaveInstanceState.
            inputType = InputType.valueOf(savedInstanceState.getString("type"));
            minValue = savedInstanceState.getInt("min");
            maxLength = savedInstanceState.getInt("maxLength");
            allowEmptyString = savedInstanceState.getBoolean("allowEmptyString", false);
        }
        titleView.setText(title);
        // Called after the restore, so the keyboard type survives recreation.
        applyInputType(inputType);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("data", extraData);
        outState.putString("title", title);
        outState.putString("type", inputType.name());
        outState.putInt("min", minValue);
        outState.putInt("maxLength", maxLength);
        outState.putBoolean("allowEmptyString", allowEmptyString);
    }

    /**
     * Zero or negative values are ignored, so a limit once set cannot be cleared through this
     * method.
     */
    public void setMaxLength(int val){
        if(val > 0) maxLength = val;
    }

    /**
     * Any int is accepted, including negatives, which are useful with SIGNED_NUMBER.
     */
    public void setMinValue(int val){
        minValue = val;
    }

    public void setAllowEmptyString(boolean value) { this.allowEmptyString = value; }
}
