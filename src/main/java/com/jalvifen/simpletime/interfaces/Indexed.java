/*
 * Declares whether an item is selected and which index it holds.
 */
package com.jalvifen.simpletime.interfaces;

public interface Indexed {

    boolean isSelected();
    int getIndex();
}
