/*
 * Holds the editable state of a pay or job settings form, surviving configuration changes as a
 * ViewModel. Its fields start at fixed defaults, are filled either from a stored Settings2 or from
 * a Job, and are written back into a new Settings2 by applyRate. The Settings2 mapping in
 * applyRate and restoreFromSettings is symmetric, while applySettings copies Job getters into the
 * same fields under a different mapping. reset returns only part of the state to its defaults.
 */
package com.jalvifen.simpletime.viewmodel;

import android.graphics.Color;
import android.util.SparseBooleanArray;

import androidx.lifecycle.ViewModel;

import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.DayEntry;
import com.jalvifen.simpletime.model.SortableValue;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.model.Triple;

import java.util.ArrayList;
import java.util.TimeZone;

public class SettingsViewModel extends ViewModel {

    public int color;
    public int roleId;
    public int groupId;
    public int rateMode;
    public float rate;
    public String name;
    public String note;
    public String currency;
    public String title;
    public Job.PaymentType taxMode;
    public Job.Permission discountMode;
    public int rateScale;
    public int roundMode;
    public float tax;
    public float discount;
    public float minimum;
    public float maximum;
    public Settings2.RateType unit;
    public Settings2.PeriodType period;
    public float factorOne;
    public float factorTwo;
    public float factorThree;
    public float factorFour;
    public float factorFive;
    public long interval;
    public boolean showTax;
    public boolean showDiscount;
    public boolean showTotals;
    public boolean showRates;
    public boolean showNotes;
    public boolean roundAmounts;
    public boolean showProjects;
    public ArrayList<DayEntry> days;
    public ArrayList<Integer> dayNumbers;
    public TimeZone timeZone;
    public ArrayList<AbsentDay> expenses;

    public ArrayList<PayRule> rateList;
    public SparseBooleanArray selectedDays;
    public long lastId;
    public ArrayList<DailyRecord> brackets;
    public ArrayList<Triple<DateValue,Float,Long>>ranges;
    public SortableValue settings;
    public SettingsViewModel() {
        rateMode=1;
        rateScale=1;
        // Default colour is fully opaque pure green.
        color= Color.argb(255,0,255,0);
        roleId=0;
        groupId=0;
        roundMode=0;
        rate=0;
        name="";
        note ="";
        currency= Settings2.defaultCurrencyCode();
        taxMode = Job.PaymentType.NONE;
        discountMode = Job.Permission.NONE;
        tax=0;
        discount=0;
        minimum =0;
        maximum =0;
        unit = Settings2.RateType.HOURLY;
        period = Settings2.PeriodType.MONTH;
        // Default overtime multipliers in order are 1.25, 1.5, 1.5, 1.75 and 2.0; reset restores
        // the same five values.
        factorOne=1.25F;
        factorTwo=1.5F;
        factorThree=1.5F;
        factorFour=1.75F;
        factorFive=2.0F;
        interval=1;

        showTax=false;
        showDiscount=false;
        showTotals=true;
        showRates=true;

        showNotes=true;
        roundAmounts=false;
        showProjects=false;
        days=new ArrayList<>();
        dayNumbers=new ArrayList<>();
        expenses=new ArrayList<>();
        rateList=new ArrayList<>();
        selectedDays= new SparseBooleanArray();
        lastId=-1;
        brackets=new ArrayList<>();
        ranges=new ArrayList<>();
        title ="";
        timeZone=DateValue.getDefaultTimeZone();

    }
    /**
     * Creates a fresh Settings2 for the stamp's id, with enabled taken from whether the stamp is
     * local and the start day fixed at 0. Several fields land under different names: tax becomes
     * the fixed rate, discount the minimum rate, minimum the maximum rate and maximum the rounding
     * step. Form state such as name, note, role, group and the display flags is not written.
     */
    public Settings2 applyRate(Stamp stamp){
        Settings2 settings = new Settings2();
        settings.setCompanyId(stamp.getId());
        settings.setEnabled(stamp.isLocal());
        settings.setStartDay(0);
        settings.setColor(color);
        settings.setBaseRate(rate);
        settings.setRateType(unit);
        settings.setFixedRate(tax);
        settings.setCurrency(currency);
        settings.setPeriodType(period);
        settings.setPeriodLength(interval);
        settings.setMinRate(discount);
        settings.setFirstOvertimeMultiplier(factorOne);
        settings.setSecondOvertimeMultiplier(factorTwo);
        settings.setThirdOvertimeMultiplier(factorThree);
        settings.setFourthOvertimeMultiplier(factorFour);
        settings.setFifthOvertimeMultiplier(factorFive);
        settings.setMaxRate(minimum);
        settings.setRoundingStep(maximum);
        return settings;
    }
    /**
     * Reverses applyRate field for field, so a Settings2 built by applyRate and read back here
     * restores the same values, including the crossed minimum and maximum pairing.
     */
    public void restoreFromSettings(Settings2 settings){
        color=settings.getColor();
        rate=settings.getBaseRate();
        currency=settings.getCurrency();
        unit=settings.getRateType();
        tax=settings.getFixedRate();
        discount=settings.getMinRate();
        period=settings.getPeriodType();
        interval=settings.getPeriodLength();
        factorOne=settings.getFirstOvertimeMultiplier();
        factorTwo=settings.getSecondOvertimeMultiplier();
        factorThree=settings.getThirdOvertimeMultiplier();
        factorFour=settings.getFourthOvertimeMultiplier();
        factorFive=settings.getFifthOvertimeMultiplier();
        minimum=settings.getMaxRate();
        maximum=settings.getRoundingStep();

    }

    /**
     * Job values use their own mapping: tax takes base hours, discount takes overtime, factorOne
     * and factorTwo take rate1 and rate2, factorThree to factorFive take multipliers 1, 4 and 5,
     * and minimum and maximum take multipliers 2 and 3.
     */
    public void applySettings(Job company) {
        discountMode= company.getPermission();
        color=company.getColor();
        groupId=company.getGroup();
        roleId=company.getRole();
        name=company.getDescription();
        note =company.getPaymentAccountId();
        taxMode=company.getPaymentType();
        // roundMode is filled from the day duration and note from the payment account id.
        roundMode=company.getDayDuration();
        rate=company.getHourlyWage();
        currency=company.getCurrency();
        unit=company.getSalaryType();
        period=company.getPeriodType();
        interval=company.getStartPeriod();
        showProjects=company.isMonitorScreen();
        showTotals=company.isOvertimeEnabled();
        tax=company.getBaseHours();
        discount=company.getOvertime();
        factorOne=company.getRate1();
        factorTwo=company.getRate2();
        factorThree=company.getMultiplier1();
        factorFour=company.getMultiplier4();
        factorFive=company.getMultiplier5();
        minimum=company.getMultiplier2();
        maximum=company.getMultiplier3();

    }
    @Override
    protected void onCleared(){
        super.onCleared();

    }
    /**
     * Refills the existing list in place with seven entries, numbered 1 to 7, all built from the
     * same stamp.
     */
    public void buildDays(Stamp stamp){
        if(days==null){
            days=new ArrayList<>();
        }
        days.clear();
        for(int x=1;x<8;x++){
            DayEntry day=new DayEntry(stamp,x);
            days.add(day);
        }
    }
    /**
     * Clears the selected days and rate list and restores the rate, currency, tax, discount,
     * period and multiplier defaults, but leaves colour, name, note, title, unit, tax and discount
     * modes, showTax, showProjects, days and the other lists unchanged.
     */
    public void reset(){
        selectedDays.clear();
        rateList.clear();
        showDiscount=false;
        showTotals=true;
        showRates=true;
        showNotes=true;
        roundAmounts=false;
        timeZone=DateValue.getDefaultTimeZone();
        rate=0;
        currency=Settings2.defaultCurrencyCode();
        tax=0;
        discount=0;
        period=Settings2.PeriodType.MONTH;
        interval=1;
        factorOne=1.25F;
        factorTwo=1.5F;
        factorThree=1.5F;
        factorFour=1.75F;
        factorFive=2.0F;
        minimum =0;
        maximum =0;
        
    }
}
