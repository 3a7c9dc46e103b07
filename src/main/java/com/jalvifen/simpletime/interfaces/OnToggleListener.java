/*
 * Callback reporting the new on/off state of the item at a position.
 */
package com.jalvifen.simpletime.interfaces;

public interface OnToggleListener {

    void onToggled(int position, boolean state);
}
