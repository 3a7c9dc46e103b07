package com.jalvifen.simpletime.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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

public class UpdateAppDialog extends DialogFragment {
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
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            // Outside taps are blocked here and the back button by setCancelable(false), so only
            // the button reacts.
            dialog.setCanceledOnTouchOutside(false);
        }
        this.setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            // requestFeature must come before the dialog's content is set, so it runs before
            // inflating.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.update_app_dialog, container, false);
        Button cancelButton = view.findViewById(R.id.updateVersionButton);
        cancelButton.setOnClickListener(v-> {
            String packageName = this.requireContext().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", packageName))));
            } catch (ActivityNotFoundException e) {
                // No app can open the store link; keep the dialog shown.
            }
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
