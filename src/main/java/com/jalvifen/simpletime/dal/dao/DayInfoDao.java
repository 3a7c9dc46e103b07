/*
 * Declares the Room queries and writes for the day_info table, whose rows map to ShiftEntry. Reads
 * return LiveData, and each read filters on the relation column by exact match, LIKE pattern, IN
 * list or a fixed prefix. Date filters either compare datetime(date) against from and to as text,
 * or split the date into integer year, month and day. Writes replace rows that conflict on insert,
 * and delete either one entry or every row of a relation.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.jalvifen.simpletime.dal.model.ShiftEntry;

import java.util.ArrayList;
import java.util.List;

@Dao
public interface DayInfoDao {
    /**
     * relation is a LIKE pattern, so % and _ act as wildcards. from is inclusive and to is
     * exclusive.
     */
    @Query("SELECT * FROM day_info WHERE relation LIKE :relation AND " +
            "datetime(date) >= :from AND datetime(date) < :to")
    LiveData<List<ShiftEntry>> getDaysLikeRelationInRange(String relation, String from, String to);

    /**
     * year, month and day are plain integers. A month of 3 matches the zero-padded '03' that
     * strftime produces, because of the CAST.
     */
    @Query("SELECT * FROM day_info WHERE relation = :shiftId AND " +
            "CAST(" +
            "strftime('%Y', datetime(date)) AS int" +
            ") = :year AND " +
            "CAST(" +
            "strftime('%m', datetime(date)) AS int" +
            ") = :month AND " +
            "CAST(" +
            "strftime('%d', datetime(date)) AS int" +
            ") = :day")
    LiveData<ShiftEntry> getDayByRelation(String shiftId, int year, int month, int day);

    @Query("SELECT * FROM day_info WHERE relation = :shiftId AND " +
            "CAST(" +
            "strftime('%Y', datetime(date)) AS int" +
            ") = :year AND " +
            "CAST(" +
            "strftime('%m', datetime(date)) AS int" +
            ") = :month")
    LiveData<List<ShiftEntry>> getDaysInMonth(String shiftId, int year, int month);

    @Query("SELECT * FROM day_info WHERE relation = :relation AND " +
            "datetime(date) >= :from AND datetime(date) < :to")
    LiveData<List<ShiftEntry>> getDaysInRange(String relation, String from, String to);

    @Query("SELECT * FROM day_info WHERE relation IN (:relations) AND " +
            "datetime(date) >= :from AND datetime(date) < :to")
    LiveData<List<ShiftEntry>> getDaysInRelationsInRange(ArrayList<String> relations, String from,
                                                         String to);

    /**
     * The '-2%' prefix is fixed in the SQL, so this query takes no arguments.
     */
    @Query("SELECT * FROM day_info WHERE relation LIKE '-2%'")
    LiveData<List<ShiftEntry>> getAbsentDays();

    @Query("SELECT * FROM day_info WHERE relation = :relation AND bonus > 0")
    LiveData<List<ShiftEntry>> getBonusDaysByRelation(String relation);

    /**
     * REPLACE overwrites any existing row that conflicts instead of failing the insert. This holds
     * for both the varargs and the list overload.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDays(ShiftEntry... days);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDays(ArrayList<ShiftEntry> shifts);

    @Query("DELETE FROM day_info WHERE relation = :relationId")
    void deleteByRelation(String relationId);

    @Delete
    void deleteDay(ShiftEntry shiftEntry);
}
