/*
 * Declares one query, isActive, for objects that report whether they are currently active.
 */
package com.jalvifen.simpletime.interfaces;

public interface Activatable {

    boolean isActive();
}
