/*
 * Shows a dialog with a title, a primary button and an optional secondary button. The primary
 * button dismisses the dialog and passes the stored Bundle to the callback, while the secondary
 * button only dismisses. newInstance fills the fields before showing. onCreateView inflates the
 * layout and finds the views, then onActivityCreated writes text and listeners into them, so it
 * depends on those views already existing. onSaveInstanceState writes title, button texts and data
 * under the same keys that onActivityCreated reads back after re-creation.
 */
package com.jalvifen.simpletime.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.ValueCallback;

public class AlertDialogFragment extends DialogFragment {
    private TextView titleView = null;
    private Button primaryButton = null;
    private Button secondaryButton = null;
    /**
     * When null, the primary button only dismisses.
     */
    private ValueCallback<Bundle> callback = null;
    private String title;
    private String primaryText;
    private String secondaryText;
    /**
     * Mirrors the flag given to super so that onCreateView can also apply it to touches outside
     * the dialog.
     */
    private boolean cancelable;
    private Bundle data;

    /**
     * The framework re-creates fragments through this empty constructor, so values given to
     * newInstance return only through saved instance state.
     */
    public AlertDialogFragment() {

    }

    public static AlertDialogFragment newInstance(String title, String primaryText, String secondaryText, boolean cancelable, ValueCallback<Bundle> callback) {
        return newInstance(title, primaryText, secondaryText, cancelable, callback, null);
    }

    /**
     * data may be null; it reaches the callback exactly as stored.
     */
    public static AlertDialogFragment newInstance(String title, String primaryText, String secondaryText, boolean cancelable, ValueCallback<Bundle> callback, Bundle data) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        dialogFragment.setTitle(title);
        dialogFragment.setCancelable(cancelable);
        dialogFragment.setCallback(callback);
        dialogFragment.setData(data);
        dialogFragment.setButtonTexts(primaryText, secondaryText);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside taps follow the same flag as the back button, which super.setCancelable
        // controls.
        this.getDialog().setCanceledOnTouchOutside(this.cancelable);
        View view = inflater.inflate(R.layout.alert_dialog, container, false);
        titleView = view.findViewById(R.id.titleView);
        primaryButton = view.findViewById(R.id.primaryButton);
        secondaryButton = view.findViewById(R.id.secondaryButton);
        return view;
    }

    public void show(FragmentManager fragmentManager) {
        // Uses the simple class name as the fragment tag.
        this.show(fragmentManager, AlertDialogFragment.class.getSimpleName());
    }

    public void setCallback(ValueCallback<Bundle> callback) {
        this.callback = callback;
    }

    public void setButtonTexts(String primary, String secondary) {
        // A null primary text becomes "", while the secondary text is kept as given because null
        // or "" hides that button.
        this.primaryText = (primary == null ? "" : primary);
        this.secondaryText = secondary;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getString with a default returns "" for a missing or null entry, so a secondary
        // text saved as null still hides the button after re-creation.
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString("title", "");
            this.primaryText = savedInstanceState.getString("primaryText", "");
            this.secondaryText = savedInstanceState.getString("secondaryText", "");
            this.data = savedInstanceState.getBundle("data");
        }
        titleView.setText(title);
        primaryButton.setText(primaryText);
        // Dismisses first and then hands data, which may be null, to the callback.
        primaryButton.setOnClickListener(v -> {
            this.dismiss();
            if (this.callback != null) {
                callback.onValue(this.data);
            }
        });
        // For example, a secondary text of null hides the button, while "Cancel" shows it with a
        // listener that only dismisses and never calls the callback.
        if (this.secondaryText == null || this.secondaryText.equals("")) {
            secondaryButton.setVisibility(View.GONE);
        } else {
            secondaryButton.setText(this.secondaryText);
            secondaryButton.setOnClickListener(v -> this.dismiss());
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated.
        outState.putString("title", this.title);
        outState.putString("primaryText", this.primaryText);
        outState.putString("secondaryText", this.secondaryText);
        outState.putBundle("data", this.data);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
    }

    public void setData(Bundle data) {
        this.data = data;
    }
}
