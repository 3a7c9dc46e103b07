/*
 * Base for a LiveData that mirrors one SharedPreferences key. On activation it reads and publishes
 * the current value, then listens, and while active each change of that key is re-read through the
 * subclass's readValue and published. Changes made while inactive are picked up by the read on the
 * next activation.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

public abstract class PreferenceLiveData<T> extends LiveData<T> {
    /**
     * Package-private so subclasses can read from it in readValue.
     */
    SharedPreferences preferences;
    private T defaultValue;
    private String key;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    PreferenceLiveData(SharedPreferences preferences, String key, T defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
        preferenceListener = (sharedPreferences, changedKey) -> {
            if (this.key.equals(changedKey)) {
                setValue(readValue(changedKey, defaultValue));
            }
        };
    }

    /**
     * Returns the stored value for the key, or defaultValue when the key is absent.
     */
    abstract T readValue(String key, T defaultValue);

    @Override
    protected void onActive() {
        super.onActive();

        T value = readValue(key, defaultValue);
        setValue(value);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onInactive() {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onInactive();
    }
}
