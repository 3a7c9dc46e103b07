/*
 * A full-screen, bottom-anchored dialog for editing one text value, which is handed to the
 * BaseDialog callback in a Bundle under "value". It is created through newInstance; setMaxLength
 * and setAllowEmpty configure validation and are expected before the dialog is shown. On confirm,
 * empty text is rejected unless allowed, and text longer than a positive maxLength is rejected;
 * both cases show an error on the field and keep the dialog open. Title, hint, allowEmpty and
 * maxLength are saved in onSaveInstanceState and read back in onActivityCreated.
 */
package com.jalvifen.simpletime.CustomControls;

import android.app.Dialog;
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

public class EditTextDialogFragment extends BaseDialog {

	private String title;
	private String placeHolder;
	private String value;
	/**
	 * Zero or a negative value means no length limit.
	 */
	private int maxLength;
	/**
	 * Defaults to false, so empty input is rejected unless setAllowEmpty(true) is called.
	 */
	private boolean allowEmpty;
	private TextView titleView;
	private EditText inputView = null;

	public static EditTextDialogFragment newInstance (String title, String placeHolder, String value, ValueCallback<Bundle> callback) {
		EditTextDialogFragment fragment = new EditTextDialogFragment ();
		fragment.setValues (title, placeHolder, value);
		fragment.setCallback (callback);

		return fragment;
	}

	private void setValues (String title, String placeHolder, String value) {
		this.title = title;
		this.placeHolder = placeHolder;
		this.value = value;
	}

	@Override
	public void onStart () {
		super.onStart ();

		Dialog dialog = getDialog ();
		if (dialog == null) {
			return;
		}

		final Window window = dialog.getWindow ();
		if (window == null) {
			return;
		}

		// The size is set in onStart because the dialog window exists and is laid out by then;
		// both dimensions fill the screen.
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;

		window.setLayout (width, height);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog ();
		if (dialog != null) {
			Window window = dialog.getWindow ();
			if (window != null) {
				// The transparent background lets the layout's own shape show. The window is
				// pinned to the bottom center, and the keyboard is requested as soon as the dialog
				// opens.
				window.setBackgroundDrawable (new ColorDrawable (android.graphics.Color.TRANSPARENT));
				window.setGravity (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				WindowManager.LayoutParams params = window.getAttributes ();
				params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

				window.setAttributes (params);
			}
		}

		View view = inflater.inflate (R.layout.fragment_multilines_edittext, container, false);
		titleView = view.findViewById (R.id.titleTextView);
		inputView = view.findViewById (R.id.hoursEditText);
		Button confirmButton = view.findViewById (R.id.confirmButton);
		Button cancelButton = view.findViewById (R.id.cancelButton);

		// Prefills the field with the value passed to newInstance.
		inputView.setText (value);
		confirmButton.setOnClickListener (v -> {
			String textValue = inputView.getText ().toString ();
			if (textValue.isEmpty () && !allowEmpty) {
				inputView.setError (getString (R.string.empty_data));
				return;
			}

			// For example, with maxLength 10, a 12-character entry shows the max-length message
			// formatted with 10 and nothing is returned.
			if (maxLength > 0 && textValue.length () > maxLength) {
				inputView.setError (String.format (getString (R.string.max_length), maxLength));
				return;
			}

			// With no callback, confirm only closes the dialog once validation passes.
			if (callback != null) {
				Bundle params = new Bundle ();
				params.putString ("value", textValue);

				callback.onValue (params);
			}

			dismiss ();
		});

		cancelButton.setOnClickListener (v -> dismiss ());

		return view;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		Dialog dialog = getDialog ();
		if (dialog != null) {
			Window window = dialog.getWindow ();
			if (window != null) {
				// The enter/exit animation is set after the window exists.
				window.getAttributes ().windowAnimations = R.style.EditTextAnimationDialog;
			}
		}

		// The focus listener is attached only on a fresh start. After a restore, title,
		// placeHolder, allowEmpty and maxLength come from the saved state instead.
		if (savedInstanceState == null) {
			// Each time the field regains focus the keyboard is forced visible again; dialog is
			// the local captured above.
			inputView.setOnFocusChangeListener ((v, hasFocus) -> {
				if (hasFocus && dialog != null) {
					dialog.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
		} else {
			// restore values from the saved state
			title = savedInstanceState.getString ("title");
			placeHolder = savedInstanceState.getString ("placeHolder");
			// Missing keys fall back to allowing no empty input and no length limit.
			allowEmpty = savedInstanceState.getBoolean ("allowEmptyString", false);
			maxLength = savedInstanceState.getInt ("maxLength", 0);
		}

		// Title and hint are applied here rather than in onCreateView so that restored values take
		// effect.
		titleView.setText (title);
		inputView.setHint (placeHolder);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);

		outState.putString ("title", title);
		outState.putString ("placeHolder", placeHolder);
		outState.putBoolean ("allowEmptyString", allowEmpty);
		outState.putInt ("maxLength", maxLength);
	}

	public void setMaxLength (int maxLength) {
		this.maxLength = maxLength;
	}

	public void setAllowEmpty (boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
	}
}
