/*
 * Merges two database queries, the track count and the shift stored under one composite key, into
 * one pair that is emitted only after both have delivered at least once. Both sources are observed
 * forever from construction, onInactive detaches them and the next onActive reattaches them. Each
 * source callback also runs onActive, so the pair is rebuilt on every update.
 */
package com.jalvifen.simpletime.viewmodel;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Shift;

/**
 * Helper LiveData that emits the database count plus one, along with
 * the shift stored under the given key (if it exists).
 */
public class PendingCountLiveData extends LiveData<Pair<Integer, Shift>>
{
	private LiveData<Integer> countSource;
	private Observer<Integer> countObserver;
	private LiveData<Shift> recordSource;
	private Observer<Shift> recordObserver;
	private boolean sourcesDropped;
	private int count = -1;
	private Shift record;
	private boolean hasRecord = false;
	private boolean hasCount = false;

	public PendingCountLiveData(AppDatabase database, CompositeId key)
	{
		countSource = EntityQueries.countTracks(database);
		countObserver = value ->
		{
			if(value == null)
				value = 0;

			// A null count is read as 0, so an empty table emits 1.
			count = value + 1;
			hasCount = true;
			onActive();
		};
		countSource.observeForever(countObserver);

		recordSource = EntityQueries.loadTrackByKey(database, key);
		recordObserver = value ->
		{
			record = value;
			hasRecord = true;
			onActive();
		};
		recordSource.observeForever(recordObserver);
	}

	@Override
	protected void onActive()
	{
		super.onActive();
		// Sources dropped by onInactive are observed again.
		if(sourcesDropped)
		{
			sourcesDropped = false;
			countSource.observeForever(countObserver);
			recordSource.observeForever(recordObserver);
		}
		// The record may be null once delivered; hasRecord, not the value, marks that it has
		// arrived.
		if(hasRecord && hasCount)
			setValue(new Pair<>(count, record));
	}

	@Override
	protected void onInactive()
	{
		super.onInactive();
		countSource.removeObserver(countObserver);
		recordSource.removeObserver(recordObserver);
		sourcesDropped = true;
	}
}
