/*
 * Looks up a person's first and last name through ApiClient.getPersonName in the background. The
 * callback receives the outcome on the UI thread as a Bundle.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;

public class LoadNameTask extends AsyncTask<Void, Void, PersonName> {
    private String name;
    private Stamp session;
    private ValueCallback<Bundle> callback;

    public LoadNameTask(Stamp session, String id, ValueCallback<Bundle> callback) {
        this.session = session;
        // Despite the field's name, this holds the id string passed to the constructor, and that
        // string is sent to the API.
        this.name = id;
        this.callback = callback;
    }

    @Override
    protected PersonName doInBackground(Void... voids) {
        PersonName person;

        try {
            person = ApiClient.getInstance().getPersonName(session.getId(), name);
        } catch (Exception e) {
            // A thrown call becomes null, which later sets "result" to false.
            person = null;
        }

        return person;
    }

    @Override
    protected void onPostExecute(PersonName person) {
        super.onPostExecute(person);

        Bundle data = new Bundle();
        // "result" is always present. "first" and "last" are added only when it is true, so
        // callers should check "result" first.
        data.putBoolean("result", person != null);

        if (person != null) {
            data.putString("first", person.getFirstName());
            data.putString("last", person.getLastName());
        }

        callback.onValue(data);
    }
}
