/*
 * Shows a dialog whose single button opens the notification settings screen, using the Intent
 * built by ScheduleHelper, and then dismisses it. The window's title bar is dropped in
 * onCreateView and an animation style is set in onActivityCreated.
 */
package com.jalvifen.simpletime.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.utils.ScheduleHelper;

public class NotificationPermissionDialog extends DialogFragment {
    /**
     * Null when there is no dialog or the dialog has no window.
     */
    @Nullable
    private Window getWindow() {
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            return dialog.getWindow();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getWindow();
        if (window != null) {
            // requestFeature must come before the dialog's content is set, so it runs before the
            // layout is inflated and returned.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.notification_permission_dialog, container, false);
        Button cancelButton = view.findViewById(R.id.settingsButton);
        cancelButton.setOnClickListener(v-> {
            // Starts the activity before dismissing, while the fragment is still attached so that
            // requireContext works.
            startActivity(ScheduleHelper.createNotificationSettingsIntent(this.requireContext()));
            dismiss();
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams frameLayout = window.getAttributes();
            // Assigns the dialog's animation style through the window attributes.
            frameLayout.windowAnimations = R.style.CustomDialogAnimation;
        }
    }
}
