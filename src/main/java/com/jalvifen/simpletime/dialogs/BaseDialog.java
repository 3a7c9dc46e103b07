/*
 * Gives dialog subclasses a shared Bundle callback for their results and a null-checked way to
 * reach the dialog's window.
 */
package com.jalvifen.simpletime.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jalvifen.simpletime.interfaces.ValueCallback;

public class BaseDialog extends DialogFragment {
    /**
     * Subclasses check this for null before sending their result Bundle.
     */
    protected ValueCallback<Bundle> callback;

    public void setCallback(ValueCallback<Bundle> callback) {
        this.callback = callback;
    }

    /**
     * Null when getDialog() gives no dialog or the dialog has no window.
     */
    @Nullable
    protected Window getWindow() {
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            return dialog.getWindow();
        }
        return null;
    }
}
