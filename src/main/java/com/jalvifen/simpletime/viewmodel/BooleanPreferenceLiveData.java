/*
 * Boolean form of the preference-backed LiveData: the base class decides when the key is read and
 * published, and this subclass reads it with getBoolean.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.SharedPreferences;

public class BooleanPreferenceLiveData extends PreferenceLiveData<Boolean>  {
    public BooleanPreferenceLiveData(SharedPreferences preferences, String key, Boolean defaultValue) {
        super(preferences, key, defaultValue);
    }

    @Override
    Boolean readValue(String key, Boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
