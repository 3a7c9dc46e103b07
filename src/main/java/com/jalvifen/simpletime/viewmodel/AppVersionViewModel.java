/*
 * Holds one integer version, read once at construction from the private "myPreferences" store
 * under "version", with 23 used when the key is absent. setVersion changes only the held value and
 * writes nothing back to the store.
 */
package com.jalvifen.simpletime.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;

public class AppVersionViewModel extends AndroidViewModel {
    private int version = 23;
    private SharedPreferences preferences;

    public AppVersionViewModel(Application application) {
        super(application);
        preferences = application.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        version = preferences.getInt("version", version);
    }

    public void setVersion(int value) {
        version = value;
    }

    public int getVersion() {
        return version;
    }
}
