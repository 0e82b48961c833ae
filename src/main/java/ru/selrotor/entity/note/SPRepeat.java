/*
 * Holds an event's recurrence: a repeat type, an end time kept in seconds, a list of SPRule
 * entries and a list of SPException dates. It is loaded from a database cursor or a JSON object
 * and written back to JSON under the same four keys. The static helpers expand a note's recurrence
 * into concrete start times: each rule is stepped forward from the event start by weeks or by
 * years until the end time, and any time that matches an exception is dropped. The shared repeat
 * type decides how the SPRule fields are read, so the same fields mean different things for DAY,
 * WEEK, and MONTH or YEAR.
 */
package ru.selrotor.entity.note;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import params.EMP;

import ru.selrotor.note.event.EventInfo;
import ru.selrotor.utils.DateTime;

public class SPRepeat {
	private static final String LOG_TAG = SPRepeat.class.getSimpleName();
	private static final boolean DEV = false;

	/**
	 * The numeric codes 0 to 5 follow declaration order and are what the cursor column and the
	 * JSON key store; fromInt maps any unknown code to NONE, so an out-of-range value reads back
	 * as no repetition.
	 */
	public enum REPEAT_TYPE {NONE, DAY, WEEK, MONTH, YEAR, CUSTOM;
		public static REPEAT_TYPE fromInt(int state) {
			REPEAT_TYPE t;
			switch (state) {
			case 0: t = NONE; break;
			case 1: t = DAY; break;
			case 2: t = WEEK; break;
			case 3: t = MONTH; break;
			case 4: t = YEAR; break;
			case 5: t = CUSTOM; break;
			default: t = NONE; break;
			}
			return t;
		}
		int toInt() {
			int i = 0;
			switch (this) {
			case NONE: i = 0; break;
			case DAY: i = 1; break;
			case WEEK: i = 2; break;
			case MONTH: i = 3; break;
			case YEAR: i = 4; break;
			case CUSTOM: i = 5; break;
			}
			return i;
		}
	};
	
	/**
	 * The end of the repetition, in seconds; the MS accessors multiply or divide by 1000, so
	 * setExpiredDateMS(1500) stores 1 and getExpiredDateMS then returns 1000.
	 */
	private long expiredTS;
	public REPEAT_TYPE type;
	public List<SPRule> rules;
	public List<SPException> exceptions;
	
	public SPRepeat() {
		type = REPEAT_TYPE.NONE;
		setExpiredDateTS(0);
		rules = new ArrayList<SPRule>();
		exceptions = new ArrayList<SPException>();
	}
	/**
	 * Reads the four event_repeat columns from the cursor's current row; an empty or null rules or
	 * exceptions string gives an empty list instead of being parsed.
	 */
	public SPRepeat(Cursor u) {
		type = REPEAT_TYPE.fromInt(u.getInt(u.getColumnIndex("event_repeat_type")));
		setExpiredDateTS(u.getLong(u.getColumnIndex("event_repeat_expDay")));
		JsonParser parser = new JsonParser();
		JsonArray jrules;
		String repstr = u.getString(u.getColumnIndex("event_repeat_rules"));
		if("".equals(repstr)||repstr==null)
			jrules = new JsonArray();
		else {
			jrules = parser.parse(repstr).getAsJsonArray();
		}
		rules = new ArrayList<SPRule>();
		for (JsonElement r : jrules)
			rules.add(new SPRule(r.getAsJsonObject()));
		
		JsonArray jexcept;
		String expstr = u.getString(u.getColumnIndex("event_repeat_exceptions"));
		if("".equals(expstr)||expstr==null)
			jexcept = new JsonArray();
		else {
			jexcept = parser.parse(expstr).getAsJsonArray();
		}
		exceptions = new ArrayList<SPException>();
		for (JsonElement e : jexcept)
			exceptions.add(new SPException(e.getAsJsonObject()));
	}
	/**
	 * Unlike the cursor constructor, this one needs every key present and both list values to be
	 * JSON arrays, because get and getAs are called with no check.
	 */
	public SPRepeat(JsonObject obj) {
		setExpiredDateTS(obj.get("event_repeat_expDay").getAsLong());
		type = REPEAT_TYPE.fromInt(obj.get("event_repeat_type").getAsInt());
		rules = SPRule.toList(obj.get("event_repeat_rules").getAsJsonArray());
		exceptions = SPException.toList(obj.get("event_repeat_exceptions").getAsJsonArray());
	}
	@Override
	public String toString() {
		return toJson().toString();
			
	}
	/**
	 * Writes the same keys that the JSON constructor reads, so passing the result back to new
	 * SPRepeat(json) restores the type, end time and both lists.
	 */
	public JsonObject toJson() {
		JsonObject j = new JsonObject();
		j.addProperty("event_repeat_expDay", expiredTS);
		j.addProperty("event_repeat_type", type.toInt());
		j.add("event_repeat_rules", SPRule.toJsonArray(rules));
		j.add("event_repeat_exceptions", SPException.toJsonArray(exceptions));
		return j;
	}
	public static SPRepeat parse(Context c, JsonObject obj) {
		return new SPRepeat(obj);
	}
	public void setExpiredDateTS(long time) {
		expiredTS = time;
	}
	public void setExpiredDateMS(long time) {
		expiredTS = time/1000;
	}
	public long getExpiredDateTS() {
		return expiredTS;
	}
	public long getExpiredDateMS() {
		return expiredTS*1000;
	}
	@Override
	public SPRepeat clone() {
		SPRepeat r = new SPRepeat();
		r.setExpiredDateTS(this.expiredTS);
		r.type = this.type;
		r.exceptions = new ArrayList<SPException>();
		for (SPException e : this.exceptions)
			r.exceptions.add(e.clone());
		r.rules = new ArrayList<SPRule>();
		for (SPRule ru : this.rules)
			r.rules.add(ru.clone());
		return r;
	}
	/**
	 * Compares the lists position by position, so the same rules in a different order count as
	 * different; this is an overload and does not override Object.equals.
	 */
	public boolean equals(SPRepeat r) {
		if(this.expiredTS!=r.expiredTS || this.type!=r.type)
			return false;
		if(this.rules.size()==r.rules.size()) {
			for (int i = 0; i < rules.size(); i++)
				if(!this.rules.get(i).equals(r.rules.get(i)))
					return false;
		}
		else
			return false;
		if(this.exceptions.size()!=r.exceptions.size())
			return false;
		else
			for (int i = 0; i < exceptions.size(); i++)
				if(!this.exceptions.get(i).equals(r.exceptions.get(i)))
					return false;
		
		return true;
	}
	
	public void sortRepeats() {
		if(this.type==REPEAT_TYPE.DAY) {
			
		}
	} 
	
	/**
	 * Counts the occurrences for each rule from the event start up to, but not including, the end
	 * time, and sums them over all rules. It steps like generateFakeBeginMS but ignores exceptions
	 * and does no weekday or day clamping. In WEEK mode, a rule whose week is zero or less adds
	 * nothing.
	 */
	public static int countRepeatNum(EventInfo e) {
		int n = 0;
		Calendar cs = Calendar.getInstance();
		cs.setTimeInMillis(e.getEventStartMS());
		Calendar ce = (Calendar)cs.clone();
		ce.setTimeInMillis(e.repeat.getExpiredDateMS());
		
		for (SPRule r : e.repeat.rules) {
			cs.setTimeInMillis(e.getEventStartMS());
			switch (e.repeat.type) {
			case DAY:
				if(cs.getTimeInMillis()<e.getEventStartMS())
					cs.add(Calendar.WEEK_OF_YEAR, 1);
				while(cs.getTimeInMillis()<ce.getTimeInMillis()) {
					n++;
					cs.add(Calendar.WEEK_OF_YEAR, 1);
				}
				break;
			case WEEK:
				if(cs.getTimeInMillis()<e.getEventStartMS())
					cs.add(Calendar.WEEK_OF_YEAR, 1*r.week);
				while(r.week>0 && cs.getTimeInMillis()<ce.getTimeInMillis()) {
					n++;
					cs.add(Calendar.WEEK_OF_YEAR, 1*r.week);
				}
				break;
			case MONTH:
			case YEAR:
				// For MONTH and YEAR, the rule's day of month and month are set directly, and the
				// date moves one year ahead if it lands before the start.
				cs.set(Calendar.DAY_OF_MONTH, r.dayOfMonth);
				cs.set(Calendar.MONTH, r.month);
				if(cs.getTimeInMillis()<e.getEventStartMS())
					cs.add(Calendar.YEAR, 1);
				while(cs.getTimeInMillis()<ce.getTimeInMillis()) {
					n++;
					cs.add(Calendar.YEAR, 1);
				}
				break;
			default:
			}
		}
		return n;	
	}
	
	/**
	 * Returns a set, so a time produced by two rules appears only once; here the end time is
	 * inclusive. A null note gives null, and a note without repeats gives only its start.
	 */
	public static Set<Long> generateFakeBeginMS(SPNote note) {
		if(note==null)
			return null;
		
		Set<Long> beginTS = new HashSet<Long>();
		if(note.repeats==null) {	
			EMP.d(LOG_TAG,false,"repeats == null");
			beginTS.add(note.getEventStartMS());
			return beginTS;
		}
		EMP.d(LOG_TAG,false,"repeats != null");
		
		// Exception timestamps are converted to milliseconds once, so each candidate is checked by
		// set lookup; a candidate is dropped only when it equals an exception exactly.
		Set<Long> workExceptions = new HashSet<Long>();
		for(SPException e : note.repeats.exceptions) {
			workExceptions.add(DateTime.tsTOms(e.ts));
		}
		// The event start itself is left out when an exception covers it.
		if(!workExceptions.contains(note.getEventStartMS()))
			beginTS.add(note.getEventStartMS());
		
		long time0 = System.nanoTime();	
		Calendar cs = Calendar.getInstance();
		cs.setTimeInMillis(note.getEventStartMS());
		Calendar ce = (Calendar)cs.clone();
		ce.setTimeInMillis(note.repeats.getExpiredDateMS());
		
		EMP.d(LOG_TAG,false,"repeatMode = " + note.repeats.type);
		EMP.d(LOG_TAG,false,"repeats.rules.size = " + note.repeats.rules.size());

		for (SPRule rule : note.repeats.rules) {
			// Each rule starts again from the event start, so one rule's stepping never affects
			// the next.
			cs.setTimeInMillis(note.getEventStartMS());
			switch (note.repeats.type) {
			case DAY:				
				// Moves to the rule's weekday within the start's week; if that is earlier than the
				// start, one week is added so the first occurrence is never before it. For
				// example, a Thursday start with a Monday rule gives the following Monday.
				cs.set(Calendar.DAY_OF_WEEK, getJavaDayOfWeek(rule.dayOfWeek));
				if(cs.getTimeInMillis()<note.getEventStartMS())
					cs.add(Calendar.WEEK_OF_YEAR, 1);
				while(cs.getTimeInMillis()<=ce.getTimeInMillis()) {
					if(!workExceptions.contains(cs.getTimeInMillis()))
						beginTS.add(cs.getTimeInMillis());
					cs.add(Calendar.WEEK_OF_YEAR, 1);
				}
				break;
			case WEEK:
				if(cs.getTimeInMillis()<note.getEventStartMS())
					cs.add(Calendar.WEEK_OF_YEAR, 1*rule.week);
				// A week value of zero or less would never move the calendar, so the loop is
				// skipped for it.
				while(rule.week>0 && cs.getTimeInMillis()<=ce.getTimeInMillis()) {
					if(!workExceptions.contains(cs.getTimeInMillis()))
						beginTS.add(cs.getTimeInMillis());
					cs.add(Calendar.WEEK_OF_YEAR, 1*rule.week);
				}
				break;
			case MONTH:
			case YEAR:
				// clamp the day to the last day of the target month
				int d = cs.get(Calendar.DAY_OF_MONTH);
				// Setting the day to 1 before the month keeps Calendar from rolling over. For
				// example, day 31 with rule month 1 (February) gives a lastDay of 28 or 29, and d
				// is cut to that.
				cs.set(Calendar.DAY_OF_MONTH, 1);
				cs.set(Calendar.MONTH, rule.month);
				int lastDay = cs.getActualMaximum(Calendar.DAY_OF_MONTH);
				if(d>lastDay)
					d = lastDay;
				cs.set(Calendar.DAY_OF_MONTH, d);
				// If the target date falls before the start within the start's year, the first
				// occurrence moves to the next year; each loop step then adds one year.
				if(cs.getTimeInMillis()<note.getEventStartMS())
					cs.add(Calendar.YEAR, 1);
				while(cs.getTimeInMillis()<=ce.getTimeInMillis()) {
					if(!workExceptions.contains(cs.getTimeInMillis()))
						beginTS.add(cs.getTimeInMillis());
					cs.add(Calendar.YEAR, 1);
				}
				break;
			default:
			}
		}
		EMP.d(LOG_TAG,false,"size = " + beginTS.size());
		long time = System.nanoTime()-time0;
		EMP.i(LOG_TAG,false,"time to generate fakeBeginTS "+time*Math.pow(10,-9));
		return beginTS;
	}
	
	/**
	 * Converts a day number where 1 is Monday and 7 is Sunday to Calendar's numbering, where
	 * Sunday is 1: 1 gives 2, and 7 or any higher value gives 1. getDayOfWeek does the reverse.
	 */
	public static int getJavaDayOfWeek(int dow) {
		return (dow<7 ? dow+1 : 1);
	}
	public static int getDayOfWeek(int jdow) {
		return (jdow==1 ? 7 : jdow-1);
	}
}
