/*
 * String form of the preference-backed LiveData: the base class triggers the reads and publishes,
 * and this subclass reads the key with getString.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.SharedPreferences;

public class StringPreferenceLiveData extends PreferenceLiveData<String>  {
    public StringPreferenceLiveData(SharedPreferences preferences, String key, String defaultValue) {
        super(preferences, key, defaultValue);
    }

    @Override
    String readValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
