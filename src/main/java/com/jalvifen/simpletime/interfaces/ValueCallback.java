/*
 * Generic single-method callback that delivers one value of type T.
 */
package com.jalvifen.simpletime.interfaces;

public interface ValueCallback<T> {
    void onValue(T value);
}
