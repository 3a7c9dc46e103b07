/*
 * Single-method callback that hands one boolean result back to its caller.
 */
package com.jalvifen.simpletime.interfaces;

public interface BooleanCallback {
    void onResult(boolean result);
}
