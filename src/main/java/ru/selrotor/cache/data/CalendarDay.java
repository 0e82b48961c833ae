package ru.selrotor.cache.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import params.EMP;

import ru.selrotor.cache.Cache;
import ru.selrotor.cache.CacheUtils;
import ru.selrotor.utils.DateTime;

/**
 * This class wraps all data that can be in calendar tab for one day
 */
public class CalendarDay {
	/**
	 * Per-day summary for the calendar tab, read from and written to the cache_days table.
	 */
	private static final String LOG_TAG = CalendarDay.class.getSimpleName();
	/** number of day load slots per day */
	public static final int DAYLOAD_SIZE = 24 * 4;
	/** type of this day */
	public DAY_TYPE dayType;
	/** day number in format getDayKey() */
	public int dayKey;
	/** number of events (date notes) for this day */
	public int numEvents;
	/** numAll = numEvents + numNotes */
	public int numAll;
	/** number of notes (task, notes, links) for this day */
	public int numNotes;
	/** day of month */
	public int dayOfMonth;
	/** day of week */
	public int dayOfWeek;
	/** daily load in DAYLOAD_SIZE array (initialized with zeroes) */
	public int dayLoad[] = new int[DAYLOAD_SIZE];

	/** type of this days */
	public enum DAY_TYPE {
		TODAY, WEEKDAY, WEEKEND
	};

	/**
	 * Create a CalendarDay for given day key
	 * @param dayKey DateTime.getDayKey() day KEY
	 */
	public CalendarDay(int dayKey) {
		// The type is computed against the current time, so TODAY reflects the clock at
		// construction and goes stale after midnight.
		this.dayKey = dayKey;
		numEvents = 0;
		numNotes = 0;
		numAll = 0;
		dayLoad = new int[DAYLOAD_SIZE];
		computeDayType();
	}

	/**
	 * Move data from cursor to (this) calendar day.
	 * 
	 * @param cursor
	 *            cursor object(should be not null, moved to some record) with
	 *            days fields
	 */
	private CalendarDay(Cursor cursor) {
		dayKey = cursor.getInt(cursor
				.getColumnIndex(Cache.Day.DAY_KEY));
		numEvents = cursor.getInt(cursor
				.getColumnIndex(Cache.Day.NUM_EVENTS));
		numNotes = cursor.getInt(cursor
				.getColumnIndex(Cache.Day.NUM_NOTES));
		numAll = numEvents + numNotes;
		// The stored string replaces the zeroed array, so its length depends on the database text,
		// not on DAYLOAD_SIZE.
		dayLoad = CacheUtils.convertStringToIntArray(cursor.getString(cursor
				.getColumnIndex(Cache.Day.DAY_LOAD)));
	}

	/**
	 * Create a CalendarDay for given calendar
	 * 
	 * @param targetCalendar
	 *            the target calendar day
	 */
	public CalendarDay(Calendar targetCalendar) {
		dayKey = DateTime.getDayKey(targetCalendar);
		numEvents = 0;
		numNotes = 0;
		numAll = 0;		
		dayLoad = new int[DAYLOAD_SIZE];
		computeDayType(targetCalendar);
	}

	/**
	 * Move data from cursor to (this) calendar day.
	 * 
	 * @param cursor
	 *            cursor object(should be not null, moved to some record) with
	 *            days fields
	 * @param targetCalendar
	 *            calendar object than can has different from current day
	 */
	public CalendarDay(Cursor cursor, Calendar targetCalendar) {
		// The cursor constructor does not set dayType, dayOfMonth or dayOfWeek, so they are filled
		// in here.
		this(cursor);
		computeDayType(targetCalendar);
	}

	/**
	 * Compute calendar day type and fill field with it
	 */
	private void computeDayType() {
		Calendar targetCalendar = Calendar.getInstance(DateTime.getTimeZone());
		computeDayType(targetCalendar);
	}

	/**
	 * Compute calendar day type and fill field with it
	 */
	private void computeDayType(Calendar targetCalendar) {
		// Saves the caller's day so it can be restored below. The calendar is used as scratch
		// space, and only its day key, not its exact time, is put back.
		int tempKey = DateTime.getDayKey(targetCalendar); 
		
		// Reads today's year and day of year in this calendar's time zone before the calendar is
		// moved to dayKey.
		targetCalendar.setTimeInMillis(System.currentTimeMillis());
		int curYear = targetCalendar.get(Calendar.YEAR);
		int curDay = targetCalendar.get(Calendar.DAY_OF_YEAR);
		// dayKey must already be set, because it decides which day gets classified.
		DateTime.setDayKey(targetCalendar, dayKey);
		targetCalendar.set(Calendar.MILLISECOND, 0);
		// TODAY takes priority over WEEKEND, so a Saturday that is today counts as TODAY.
		if (curYear == targetCalendar.get(Calendar.YEAR) && curDay == targetCalendar.get(Calendar.DAY_OF_YEAR)) {
			dayType = DAY_TYPE.TODAY;
		} else if (targetCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
				|| targetCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			dayType = DAY_TYPE.WEEKEND;
		} else {
			dayType = DAY_TYPE.WEEKDAY;
		}
		dayOfMonth = targetCalendar.get(Calendar.DAY_OF_MONTH);
		dayOfWeek = targetCalendar.get(Calendar.DAY_OF_WEEK);
		DateTime.setDayKey(targetCalendar, tempKey);

	}

	/**
	 * return content values with only day cache table fields
	 * 
	 * @return content values
	 */
	public ContentValues getContentValues() {
		// Columns match Cache.Day. The _ID is left out so the provider assigns it; dayType and
		// numAll are derived values and are not stored.
		ContentValues values = new ContentValues();
		values.put(Cache.Day.DAY_KEY, dayKey);
		values.put(Cache.Day.DAY_LOAD,
				CacheUtils.convertIntArrayToString(dayLoad));
		values.put(Cache.Day.NUM_EVENTS, numEvents);
		values.put(Cache.Day.NUM_NOTES, numNotes);
		return values;
	}

	@Override
	public CalendarDay clone(){
		CalendarDay newCalendarDay = new CalendarDay(dayKey);
		newCalendarDay.numEvents = numEvents;
		newCalendarDay.numNotes = numNotes;
		newCalendarDay.numAll = numAll;
		// The dayLoad array is shared, not copied, so a change to a slot in the clone shows up in
		// the original.
		newCalendarDay.dayLoad = dayLoad;
		newCalendarDay.dayType = dayType;
		
		return newCalendarDay;
	}

	/** Debug output hook, currently empty */
	public void printInLogCat() {
	}


	/**
	 * return array list with one CalendarDays for each calendar day include start and end dates
	 * @param context
	 * @param startsDate inclusive. see DateTime.daysBetween()
	 * @param endDate inclusive. see DateTime.daysBetween()
	 * @return arrayList of days
	 */
	public static ArrayList<CalendarDay> getDaysForInterval(Context context, Calendar startsDate, Calendar endDate) {
		// Returns one entry per day from startsDate to endDate. Days with no cache row come back
		// zeroed.
		int startDayKey = DateTime.getDayKey(startsDate);
		int endDayKey = DateTime.getDayKey(endDate);

		Calendar calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		calendar.setTime(startsDate.getTime());
		//get rows from database
		Cursor resultCursor = context.getContentResolver().query(Cache.Day.CONTENT_URI, null,
				Cache.Day.DAY_KEY + " >= ? AND " + Cache.Day.DAY_KEY + " <= ?", 
				new String[] { String.valueOf(startDayKey), String.valueOf(endDayKey)}, Cache.Day.DAY_KEY + " ASC");

		ArrayList<CalendarDay> result = new ArrayList<CalendarDay>();
		// Passing true requests an inclusive count, per DateTime.daysBetween.
		int numOfDays = DateTime.daysBetween(startsDate, endDate, true);

		//if db query return error OR count - 0 create new day objects
		//without initialization(with zero values)
		if(resultCursor == null || resultCursor.getCount() == 0){
			// Here the loop runs numOfDays times, the same as the branch that reads data below,
			// so the list length does not depend on whether any rows were found.
			for(int i = 0; i < numOfDays; i++){
				result.add(new CalendarDay(DateTime.getDayKey(calendar)));
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			if(resultCursor != null){
				resultCursor.close();
			}
			return result;
		}
		//from here resultCursor is good with at least 1 day
		resultCursor.moveToFirst();
		//arrayListDayKey is the key of the current day in the interval
		int arrayListDayKey = DateTime.getDayKey(calendar);
		//number of days already taken from the cursor
		int numOfDaysFromDB = 0;
		// The rows arrive in ascending day key order and the days are walked in the same order, so
		// one pass matches them like a merge. A row whose key is never reached is skipped.
		for(int i = 0; i < numOfDays; i++){
			arrayListDayKey = DateTime.getDayKey(calendar);
			//if the current cursor row belongs to this day
			if(numOfDaysFromDB != resultCursor.getCount() && 
					arrayListDayKey == resultCursor.getInt(resultCursor.getColumnIndex(Cache.Day.DAY_KEY))){
				CalendarDay calendarDay = new CalendarDay(resultCursor);
				result.add(calendarDay);
				// This classification uses the walking calendar, and computeDayType restores its
				// day key afterwards, so the add below still moves forward from the right day.
				calendarDay.computeDayType(calendar);
				resultCursor.moveToNext();
				numOfDaysFromDB++;
			}else{
				//otherwise add an empty day
				result.add(new CalendarDay(arrayListDayKey));
			}	
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		//do not forget to close cursor
		if(resultCursor != null){
			resultCursor.close();
		}
		return result;
	}

	/**
	 * return one Day by key from parameter
	 * @param context
	 * @param dayKey  
	 * @return empty day if key doesn't exist
	 */
	public static CalendarDay getDayByKey(Context context, int dayKey) {
		Cursor resultCursor = context.getContentResolver().query(Cache.Day.CONTENT_URI, null,
				Cache.Day.DAY_KEY + " = ? ",
				new String[] {String.valueOf(dayKey)}, null);
		if(resultCursor == null){
			return new CalendarDay(dayKey);
		}else if(resultCursor.getCount() == 0){
			resultCursor.close();
			return new CalendarDay(dayKey);
		}
		//we have data in database
		resultCursor.moveToFirst();
		CalendarDay dayResult = new CalendarDay(resultCursor);
		// Passing no calendar means the day type uses the default time zone calendar, which also
		// fills in dayOfMonth and dayOfWeek.
		dayResult.computeDayType();
		resultCursor.close();
		return dayResult;
	}

	/**
	 * return hashtable with one CalendarDays for every key in ArrayList
	 * @param context
	 * @param arrayListDayKey list of days key
	 * @return empty hashtable if this keys don't exist
	 */
	public static Hashtable<Integer, CalendarDay> getDaysForDayKeys(Context context, ArrayList<Integer> arrayListDayKey) {
		//resultHashTable hash table where get CacheDays by keys (id of day)
		Hashtable<Integer, CalendarDay> resultHashTable = new Hashtable<Integer, CalendarDay>();
		//Create this string "?,?,?,?,?" as selection clause
		// with count of elements in data ArrayList
		StringBuilder selection = new StringBuilder(arrayListDayKey.size() * 2);
		for (int i = 0; i < arrayListDayKey.size(); i++)
		{
			if (i > 0){
				selection.append(",");
			}
			selection.append("?");
		}
		//selection arguments must be strings
		String[] selectionArgs = new String[arrayListDayKey.size()];
		for (int i = 0; i < arrayListDayKey.size(); i++)
		{
			selectionArgs[i] = String.valueOf(arrayListDayKey.get(i));
		}
		//Select days whose key is one of the given keys
		Cursor resultCursor = context.getContentResolver().query(
				Cache.Day.CONTENT_URI, 
				null, 
				Cache.Day.DAY_KEY + " IN (" + selection.toString() + ")", 
				selectionArgs,
				null
				);
		//convert data from cursor to hashtable
		CalendarDay currentDay;
		// This uses the device default zone, unlike the other methods here, which use
		// DateTime.getTimeZone().
		Calendar calendar = Calendar.getInstance();
		// The cursor is not null-checked here, unlike the other queries, so a null result throws.
		while(resultCursor.moveToNext())
		{
			currentDay = new CalendarDay(resultCursor);
			//convert day key to dayOfWeek and dayOfMonth fields
			DateTime.setDayKey(calendar, currentDay.dayKey);
			currentDay.computeDayType(calendar);
			// Only keys that have rows appear in the table; keys that are missing are simply
			// absent, not mapped to empty days.
			resultHashTable.put(currentDay.dayKey, currentDay);
		}
		resultCursor.close();
		return resultHashTable;
	}

	/**
	 * return array with one Day load for every day from interval
	 * @param context
	 * @param startsDate inclusive. see DateTime.daysBetween()
	 * @param endDate inclusive. see DateTime.daysBetween()
	 * @return array of day loads, one per day
	 */
	public static int[][] getDayLoadForInterval(Context context, Calendar startsDate, Calendar endDate) {
		int startDayKey = DateTime.getDayKey(startsDate);
		int endDayKey = DateTime.getDayKey(endDate);
		EMP.d(LOG_TAG, "getDayLoadForInterval(" +startDayKey+", "+endDayKey+");");
		Calendar calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		calendar.setTime(startsDate.getTime());
		//get rows from database
		Cursor resultCursor = context.getContentResolver().query(Cache.Day.CONTENT_URI,
				new String[]{Cache.Day.DAY_KEY, BaseColumns._ID, Cache.Day.DAY_LOAD}, 
				Cache.Day.DAY_KEY + " >= ? AND " + Cache.Day.DAY_KEY + " <= ?", 
				new String[] { String.valueOf(startDayKey), String.valueOf(endDayKey)}, Cache.Day.DAY_KEY + " ASC");

		// The outer length comes from the inclusive day count, and each missing day below is given
		// a fresh zeroed 96-slot array.
		int[][] result = new int[DateTime.daysBetween(startsDate, endDate, true)][DAYLOAD_SIZE];
		//if db query return error OR count - 0 create new day objects
		//without initialization(with zero values)
		if(resultCursor == null || resultCursor.getCount() == 0){
			for(int i = 0; i < result.length; i++){
				result[i] = new int[DAYLOAD_SIZE];
			}
			if(resultCursor != null){
				resultCursor.close();
			}
			EMP.d(LOG_TAG, "returning empty dayloads with size " + result.length);
			return result;
		}
		//from here resultCursor is good with at least 1 day
		resultCursor.moveToFirst();
		//arrayListDayKey is the key of the current day in the interval
		int arrayListDayKey = DateTime.getDayKey(calendar);
		//number of days already taken from the cursor
		int numOfDaysFromDB = 0;
		for(int i = 0; i < result.length; i++){
			arrayListDayKey = DateTime.getDayKey(calendar);
			//if the current cursor row belongs to this day
			if(numOfDaysFromDB != resultCursor.getCount() && 
					arrayListDayKey == resultCursor.getInt(resultCursor.getColumnIndex(Cache.Day.DAY_KEY))){
				// A stored string may not hold DAYLOAD_SIZE values, so the rows of the result are
				// not guaranteed to be equal in length.
				int[] dayLoad = CacheUtils.convertStringToIntArray(resultCursor.getString(resultCursor.getColumnIndex(Cache.Day.DAY_LOAD)));
				result[i] = dayLoad;
				resultCursor.moveToNext();
				numOfDaysFromDB++;
			}else{
				//initialize empty int[]
				result[i] = new int[DAYLOAD_SIZE];
			}	
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		//do not forget to close cursor
		if(resultCursor != null){
			resultCursor.close();
		}
		EMP.d(LOG_TAG, "returning dayloads with size " + result.length);

		return result;
	}

}
