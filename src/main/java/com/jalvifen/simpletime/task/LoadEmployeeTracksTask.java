/*
 * Fetches shifts, shift entries and expenses for a set of employee ids for one month through
 * ApiClient and records a load status for each id in the shared AppCache. onPreExecute marks every
 * id IN_PROGRESS, doInBackground makes the request, and onPostExecute replaces the mark with YES
 * or NO. The callback then gets the data plus a Bundle holding result, year and month. The ids
 * list is read at both ends, so it must not change while the task runs.
 */
package com.jalvifen.simpletime.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;

import java.util.ArrayList;

public class LoadEmployeeTracksTask extends AsyncTask<Object, Void, Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>>> {

    private Stamp stamp;
    private String label;
    private int year, month;
    private ArrayList<Long> ids;
    private ValueCallback<Pair<Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>>, Bundle>> callback;

    public LoadEmployeeTracksTask(Stamp stamp, String label, int year, int month, ArrayList<Long> ids,
                                  ValueCallback<Pair<Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>>, Bundle>> callback) {
        super();
        this.stamp = stamp;
        this.label = label;
        this.year = year;
        this.month = month;
        this.ids = ids;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>> arrays) {
        super.onPostExecute(arrays);

        // Any null result counts as failure, including the one returned for a local stamp or after
        // an exception.
        boolean result = arrays != null;

        AppCache.CheckResult checkResult = result ? AppCache.CheckResult.YES : AppCache.CheckResult.NO;

        for (int i = 0; i < ids.size(); i++) {
            // Unboxes the Long and narrows it to int for CompositeId; a value above
            // Integer.MAX_VALUE wraps, so 2147483648 becomes -2147483648.
            int id = (int) (long) ids.get(i);
            CompositeId compositeId = new CompositeId(id, stamp);
            // Status is keyed by the first of the month, which matches the IN_PROGRESS entries
            // written in onPreExecute.
            AppCache.getInstance().storeResult(new DateValue(year, month, 1), compositeId, checkResult);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("result", result);
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        callback.onValue(new Pair<>(arrays, bundle));
    }

    @Override
    protected Triple<ArrayList<Shift>, ArrayList<ShiftEntry>, ArrayList<Expense>> doInBackground(Object... objects) {
        try {
            // Local stamps skip the network and return null, which onPostExecute stores as NO.
            if (stamp.isLocal())
                return null;

            return ApiClient.getInstance().getTrackBundle(stamp, label, ids, year, month);
        } catch (Exception e) {
            // Errors are logged and swallowed, and the null result still reaches onPostExecute.
            CommonUtils.logError("GetTracksTask " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        for (int i = 0; i < ids.size(); i++) {
            int id = (int) (long) ids.get(i);
            CompositeId compositeId = new CompositeId(id, stamp);
            AppCache.getInstance().storeResult(new DateValue(year, month, 1), compositeId, AppCache.CheckResult.IN_PROGRESS);
        }
    }
}
