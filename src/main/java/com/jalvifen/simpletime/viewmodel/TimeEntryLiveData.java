/*
 * Publishes the shift entry found for a template at a given timestamp, titled with the name of its
 * matching pay rule. Two database sources, the entry and the template's pay rules, each store
 * their result and call onActive, which publishes once both have arrived. Going inactive detaches
 * both observers and becoming active reattaches them.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.ScheduleHelper;

import java.util.ArrayList;
import java.util.List;

public class TimeEntryLiveData extends LiveData<Expense> {
    private Expense entry;

    private boolean entryLoaded=false;
    private boolean ratesLoaded=false;
    private ArrayList<PayRule> rates;
    private AppDatabase database;
    private LiveData<Expense>entrySource;
    private Observer<Expense> entryObserver;

    private LiveData<List<PayRule>> ratesSource;
    private Observer<List<PayRule>> ratesObserver;
    private boolean sourcesDropped;



    /**
     * A null template publishes null at once and attaches no sources, which also keeps onActive
     * from trying to reattach them.
     */
    public TimeEntryLiveData(Context context, Stamp template, long timestampMs) {
        database = AppDatabase.getInstance(context);
        ScheduleHelper.getPreferences(context);
        rates=new ArrayList<>();
         if(template==null){
             setValue((Expense) null);
             return;
         }
        entrySource= EntityQueries.loadShiftAtTime(database,template,timestampMs);
        entryObserver = result -> {
            entry=result;
            entryLoaded=true;
            onActive();
        };
        entrySource.observeForever(entryObserver);
        ratesSource=EntityQueries.loadPayRules(database,template);
        ratesObserver=result -> {
            rates.clear();
            rates.addAll(result);
            ratesLoaded=true;
            onActive();
        };
        ratesSource.observeForever(ratesObserver);



    }
    /**
     * Linear search over the loaded rules; the first rule whose id equals the entry's type id sets
     * the title, and with no match the title is left as it was.
     */
    private void applyRate(){
        if(entry==null){
            return;
        }
        for(PayRule r:rates){
            if(r.getId()==entry.getTypeId()){
                entry.setTitle(r.getName());
                break;
            }
        }
    }
    // Publishes the entry only once both sources have delivered.
    @Override
    protected void onActive(){
        super.onActive();
        // Sources dropped by onInactive are observed again.
        if(sourcesDropped&&entrySource!=null){
            sourcesDropped=false;
            entrySource.observeForever(entryObserver);
            ratesSource.observeForever(ratesObserver);
        }
        // The loaded flags are never reset, so after reattaching, the previous entry is
        // republished at once, before fresh data arrives.
        if(entryLoaded&&ratesLoaded){
            applyRate();
            setValue(entry);
        }
    }
    @Override
    protected void onInactive(){
        super.onInactive();
        if(entrySource!=null) {
            if (entryObserver != null) {
                entrySource.removeObserver(entryObserver);
            }
        }
        if(ratesSource!=null) {
            if (ratesObserver != null) {
                ratesSource.removeObserver(ratesObserver);
            }
        }
        sourcesDropped=true;
    }

}
