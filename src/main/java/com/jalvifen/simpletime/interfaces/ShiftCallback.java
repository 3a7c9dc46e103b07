/*
 * Callback that reports whether a shift operation succeeded, along with its end date.
 */
package com.jalvifen.simpletime.interfaces;

import com.jalvifen.simpletime.model.DateValue;

public interface ShiftCallback {
    void onShiftResult(boolean bResult, DateValue endDate);
}
