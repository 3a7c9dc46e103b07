/*
 * Builds the list of priced billable entries for one project, its first selected user and one day,
 * and republishes it whenever any input changes. A project loader supplies the project and user
 * selections; each time it emits, the old database sources are detached and new ones are attached
 * for pay rules, that day's shift entries and the day summary. Every source observer stores its
 * data in shared fields and then calls onActive, which rebuilds and publishes the list once both
 * rules and entries have arrived. Going inactive detaches everything, and becoming active again
 * reattaches the project observer, which triggers a full reload.
 */
package com.jalvifen.simpletime.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.ShiftEntry;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.Pair2;
import com.jalvifen.simpletime.model.Triple;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.PayCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillableEntriesLiveData extends LiveData<List<Expense>> {
    /**
     * Both flags must be true before anything is published, and both are reset on every project
     * change so a list mixing the old project's rules with the new one's entries is never built;
     * the summary has no flag, so a list can be published before it arrives, just without the
     * custom row.
     */
    private boolean ratesLoaded=false;
    private boolean entriesLoaded=false;
    private Company project;
    private ArrayList<Expense>entries;
    private HashMap<Long,PayRule>ratesById;
    private ShiftEntry summary;
    private Observer<List<PayRule>>rateObserver;
    private Observer<List<Expense>>entriesObserver;
    private Observer<ShiftEntry>summaryObserver;
    private LiveData<List<PayRule>>rateSource;
    private LiveData<List<Expense>>entriesSource;
    private LiveData<ShiftEntry>summarySource;




    private TimesheetLiveData2 projectLoader;
    private Observer<Triple<Company, ArrayList<Pair2<User, Job>>, CommonUtils.MemberType>> projectObserver;
    private ArrayList<Pair2<User,Job>> selections;
    private int year;
    private int month;
    private int day;
    private AppDatabase database;
    private Context context;
    /**
     * Set by onInactive so that the next onActive reattaches the project observer exactly once.
     */
    private boolean sourcesDropped;

    public BillableEntriesLiveData(Context context,int year,int month,int day){
        this.context=context;
        this.database=AppDatabase.getInstance(context);
        this.year=year;
        this.month=month;
        this.day=day;
        selections=new ArrayList<>();
        ratesById=new HashMap<>();
        entries=new ArrayList<>();
        projectLoader=new TimesheetLiveData2(context);
         // LiveData hands a newly attached observer the loader's latest value, so reattaching this
         // observer in onActive reruns this whole reload.
         projectObserver=triple -> {
            this.project=triple.first;
            this.selections=triple.second;
            // Old observers are detached first; otherwise late results from the previous project
            // would still write into the shared fields.
            removeSources();
            ratesLoaded=false;
            entriesLoaded=false;
            loadSources();
        };
        projectLoader.observeForever(projectObserver);
    }
    /**
     * Rebuilds from the current fields on every call. Entries are the same objects the entries
     * source delivered, so titles and totals are written onto them in place.
     */
    private ArrayList<Expense> buildEntries(){
        ArrayList<Expense> results = new ArrayList<>();
        // Bracket-priced entries are collected per rate and priced together afterwards.
        HashMap<Long,ArrayList<Expense>> bracketMgr=new HashMap<>();
        // A custom row is added only when a summary exists with a positive amount; it is
        // attributed to the first selected user and dated on the summary's date.
        if(summary!=null&&project!=null&&!selections.isEmpty()&&summary.getAmount()>0) {
            Expense custom = new Expense(0L, project.getId(), project.isArchived(), selections.get(0).first.getId(), summary.getDate(), summary.getDate(), 0L, summary.getAmount(), summary.getComment(), Expense.ExpenseStatus.APPROVED);
            custom.setTitle(context.getString(R.string.custom));
            custom.setTotal(summary.getAmount());
            results.add(custom);
        }
        for(Expense entry:entries){
            if(!entry.isValid()){
                continue;
            }
            // An entry whose type id matches no loaded rule is left out of the results entirely,
            // not shown unpriced.
            PayRule rule=ratesById.get(entry.getTypeId());
            if(rule!=null){
                entry.setTitle(rule.getName());
                // Flat rules price each entry on its own; plans other than FLAT and BRACKET keep
                // the entry in the list without setting a total here.
                if(rule.getPlan()== PayRule.PayPlan.FLAT){
                    entry.setTotal(entry.calculateAmount(rule.getType(),rule.getValue()));
                }else if(rule.getPlan()== PayRule.PayPlan.BRACKET){
                    ArrayList<Expense> bracket=bracketMgr.get(entry.getTypeId());
                    if(bracket==null){
                        bracket=new ArrayList<>();
                    }
                    bracket.add(entry);
                    bracketMgr.put(entry.getTypeId(),bracket);
                }

                results.add(entry);
            }
        }
        // Tiered pricing needs all entries of a rule together, so it runs after the loop and
        // updates objects already in results. Example: entries a and b both have type 7 with a
        // BRACKET rule, so the map holds 7 to [a, b] and applyTierRates receives that rule and [a,
        // b].
        for(Map.Entry<Long,ArrayList<Expense>>item:bracketMgr.entrySet()){
            long bracketId=item.getKey();
            PayRule rate=ratesById.get(bracketId);
            if(rate!=null){
                PayCalculator.applyTierRates(rate,item.getValue());
            }
        }
        return results;
    }
    private void loadSources(){
        // With no project or selection, no sources are attached; the flags were just reset, so
        // this call cannot publish and the last value stays.
        if(project==null||selections==null||selections.isEmpty()){
            onActive();
            return;
        }
         rateSource= EntityQueries.loadPayRules(database,project.toRef());
         rateObserver=rates -> {
             ratesLoaded=true;
             // Cleared first so rules deleted since the last emission are not still used for
             // lookups.
             ratesById.clear();
             for(PayRule rate:rates){
                 ratesById.put(rate.getId(),rate);
             }
             onActive();
        };
         rateSource.observeForever(rateObserver);
        // Entries and the summary are both queried for the first selected user only, on the fixed
        // year, month and day passed to the constructor.
        entriesSource = EntityQueries.loadShiftsWithOptionalLimit(database, project.toRef(), selections.get(0).first.getId(), year, month, day);
        entriesObserver = newEntries -> {
            entriesLoaded = true;
            entries.clear();
            entries.addAll(newEntries);
            onActive();
        };
        entriesSource.observeForever(entriesObserver);
        CompositeId summaryId=new CompositeId(selections.get(0).first.getId(), project.toRef());
        summarySource = EntityQueries.loadDayEntryByRef(database, summaryId, new DateValue(year, month, day));
        summaryObserver = newSummary -> {
            summary = newSummary;
            onActive();
        };
        summarySource.observeForever(summaryObserver);
    }

    private void removeSources(){
        if(rateSource!=null){
            if(rateObserver!=null){
                rateSource.removeObserver(rateObserver);
            }
        }
        if(entriesSource!=null){
            if(entriesObserver!=null){
                entriesSource.removeObserver(entriesObserver);
            }
        }
        if(summarySource!=null){
            if(summaryObserver!=null){
                summarySource.removeObserver(summaryObserver);
            }
        }
    }
    @Override
    protected void onActive(){
        super.onActive();
        // The project observer dropped by onInactive is attached again; it reloads the sources.
        if(sourcesDropped){
            sourcesDropped=false;
            projectLoader.observeForever(projectObserver);
        }
        // A list is published only when there is a selection and both rules and entries have
        // loaded at least once for the current project.
        if(selections!=null&&!selections.isEmpty()&&ratesLoaded&&entriesLoaded){
            ArrayList<Expense> summaryFormatted=buildEntries();
            setValue(summaryFormatted);
        }

    }
    @Override
    protected void onInactive(){
        super.onInactive();
        if(projectLoader!=null){
            if(projectObserver!=null){
                projectLoader.removeObserver(projectObserver);
            }
        }
        removeSources();
        sourcesDropped=true;
    }

}
