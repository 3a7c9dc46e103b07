/*
 * Embeds a TimePicker for a shift's start or end time, styled by which one it is, and reports each
 * change to a ShiftCallback as a DateValue holding hour and minute. newInstance stores the flag
 * and initial time in the arguments, onAttach reads them, and onActivityCreated applies them or
 * the saved values to the picker. The listener lives only in a field set by setListener. After the
 * framework recreates the fragment it is null, so changes then show a toast and are not recorded.
 */
package com.jalvifen.simpletime.CustomControls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.interfaces.ShiftCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.utils.CommonUtils;

public class TimePickerFragment extends Fragment {

	private int hour;
	private int minute;
	private boolean isStart;
	private TimePicker timePicker = null;
	private ShiftCallback listener = null;

	public static TimePickerFragment newInstance (boolean isStart, ShiftCallback listener, int hour, int minute) {
		TimePickerFragment fragment = new TimePickerFragment ();
		fragment.setListener (listener);

		Bundle bundle = new Bundle ();
		bundle.putBoolean ("isStart", isStart);
		bundle.putInt ("hour", hour);
		bundle.putInt ("minute", minute);
		fragment.setArguments (bundle);

		return fragment;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Applying the style with force=true before inflating changes the host context's theme, so
		// the picker picks up the start or exit colors.
		int themeId = isStart ? R.style.StartTimePickerTheme : R.style.ExitTimePickerTheme;
		Context context = requireContext ();
		context.getTheme ().applyStyle (themeId, true);

		View view = inflater.inflate (R.layout.fragment_edit_time, container, false);
		timePicker = view.findViewById (R.id.timePickerView);
		// Whether the picker shows a 12- or 24-hour clock comes from DateValue.is24HourFormat.
		boolean is24Hour = DateValue.is24HourFormat (context);
		timePicker.setIs24HourView (is24Hour);

		return view;
	}

	@Override
	public void onAttach (Context context) {
		super.onAttach (context);

		Bundle bundle = getArguments ();
		if (bundle == null) {
			return;
		}

		isStart = bundle.getBoolean ("isStart");
		// Missing keys default to 0, that is midnight.
		hour = bundle.getInt ("hour", 0);
		minute = bundle.getInt ("minute", 0);
	}

	public void setListener (ShiftCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated (savedInstanceState);

		if (savedInstanceState != null) {
			// restore values from the saved state
			hour = savedInstanceState.getInt("hour", 0);
			minute = savedInstanceState.getInt("minute", 0);
		}

		timePicker.setHour (hour);
		timePicker.setMinute (minute);

		timePicker.setOnTimeChangedListener ((view, hourOfDay, minute) -> {
			if (listener == null) {
				CommonUtils.showToast (getContext (), "changeTimeListener is null because orientation changed");
				return;
			}

			// The fields change only when a listener is present, so onSaveInstanceState saves the
			// last time actually reported.
			TimePickerFragment.this.hour = hourOfDay;
			TimePickerFragment.this.minute = minute;

			DateValue dateValue = new DateValue ();
			dateValue.setHour (hourOfDay);
			dateValue.setMinute (minute);
			listener.onShiftResult (isStart, dateValue);
		});
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);

		outState.putInt ("hour", hour);
		outState.putInt ("minute", minute);
	}
}
