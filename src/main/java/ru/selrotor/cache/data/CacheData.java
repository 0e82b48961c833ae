package ru.selrotor.cache.data;

import java.util.ArrayList;

/**
 * This class holds all data that can be in local cache
 * @category DB
 */
public class CacheData {
	/** cells with calendar data */
	public ArrayList<CalendarItem> calendarCell;
	/** cached note cells */
	public ArrayList<NoteCell> noteCells;
	/** list of created alarms */
	public ArrayList<SPAlarmData> alarmData;

	/**
	 * Add new data to this cache object
	 * @param newCache cache object with additional data
	 */
	public void add(CacheData newCache){
		// Every list, in both this object and newCache, must be non-null, or this throws
		// NullPointerException. Items are appended, never deduplicated.
		noteCells.addAll(newCache.noteCells);
		calendarCell.addAll(newCache.calendarCell);
		alarmData.addAll(newCache.alarmData);
	}
}
