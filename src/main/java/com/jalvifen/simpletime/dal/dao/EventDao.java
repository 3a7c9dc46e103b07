/*
 * Declares the Room reads and writes for the event table, whose rows map to Group and are selected
 * by occasion_id and type_id.
 */
package com.jalvifen.simpletime.dal.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.jalvifen.simpletime.dal.model.Group;

import java.util.List;

@Dao
public interface EventDao {
    @Insert
    void insertEvents(Group... eventInfo);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertEvent(Group eventInfo);

    @Query("SELECT * FROM event WHERE type_id = :typeId")
    LiveData<List<Group>> getEventsFor(long typeId);

    /**
     * Deletes every row with this occasion_id, whatever its type_id.
     */
    @Query("DELETE FROM event WHERE occasion_id = :occasionId")
    void deleteEvent(long occasionId);

    @Delete
    void deleteEvent(Group event);

    /**
     * Emits null when no row matches both ids.
     */
    @Query("SELECT * FROM event WHERE occasion_id = :occasionId AND type_id = :typeId")
    LiveData<Group> getEvent(long occasionId, long typeId);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateEvent(Group event);
}
