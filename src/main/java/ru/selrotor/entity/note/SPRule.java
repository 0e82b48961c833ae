/*
 * Stores one recurrence rule as seven integer fields, with -1 meaning a field is unset, and
 * converts it to and from JSON, a seven-element array and copies. JSON uses the short keys dom and
 * dow for the two day fields. The JsonObject constructor fills any missing key with -1, while the
 * static parse needs every key present. Equality compares all seven fields, and compareTo orders
 * by year, then month, week, day of month, day of week, hour and minute.
 */
package ru.selrotor.entity.note;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.entity.SPObject;

public class SPRule extends SPObject implements Comparable<SPRule>{
	private static final String LOG_TAG = SPRule.class.getSimpleName();
	public int year;
	public int month;
	public int week;
	public int dayOfMonth;
	public int dayOfWeek;
	public int hour;
	public int minute;
	
	public SPRule() {
		year = -1;
		month = -1;
		week = -1;
		dayOfMonth = -1;
		dayOfWeek = -1;
		hour = -1;
		minute = -1;
	}
	/**
	 * The array order matches toArray: year, month, week, dayOfMonth, dayOfWeek, hour, minute; the
	 * array must hold at least seven elements.
	 */
	public SPRule(int[] a) {
		year = a[0];
		month = a[1];
		week = a[2];
		dayOfMonth = a[3];
		dayOfWeek = a[4];
		hour = a[5];
		minute = a[6];
		if(year==-1 && month==-1 && week==-1 && dayOfMonth==-1 && dayOfWeek==-1) {
		}
	}
	public SPRule(JsonObject rule) {
		year = get(rule,"year");;
		month = get(rule,"month");;
		week = get(rule,"week");;
		dayOfMonth = get(rule,"dom");;
		dayOfWeek = get(rule,"dow");;
		hour = get(rule,"hour");;
		minute = get(rule,"minute");;
		if(year==-1 && month==-1 && week==-1 && dayOfMonth==-1 && dayOfWeek==-1) {
		}
	}
	/**
	 * A missing key reads as -1, the same default that the empty constructor uses.
	 */
	private int get(JsonObject j, String pr) {
		return (j.has(pr) ? j.get(pr).getAsInt() : -1); 
	}
	@Override
	public String toString() {
		return toJson().toString();
	}
	@Override
	public JsonObject toJson() {
		JsonObject j = new JsonObject();
		j.addProperty("year", year);
		j.addProperty("month", month);
		j.addProperty("week", week);
		j.addProperty("dom", dayOfMonth);
		j.addProperty("dow", dayOfWeek);
		j.addProperty("hour", hour);
		j.addProperty("minute", minute);
		return j;
	}
	/**
	 * Each array element must be a JSON object; an empty array gives an empty list.
	 */
	public static ArrayList<SPRule> toList(JsonArray array) {
		ArrayList<SPRule> r = new ArrayList<SPRule>();
		for (int i = 0; i < array.size(); i++) {
			r.add(new SPRule(array.get(i).getAsJsonObject()));
		}
		return r;
	}
	public int[] toArray() {
		int[] a = new int[7];
		a[0] = year;
		a[1] = month;
		a[2] = week;
		a[3] = dayOfMonth;
		a[4] = dayOfWeek;
		a[5] = hour;
		a[6] = minute;
		return a;
	}
	public static JsonArray toJsonArray(List<SPRule> r) {
		JsonArray j = new JsonArray();
		for (SPRule rule : r) {
			j.add(rule.toJson());
		}
		return j;
	}
	
	@Override
	public SPRule clone() {
		SPRule rule = new SPRule();
		rule.year = this.year;
		rule.month = this.month;
		rule.week = this.week;
		rule.dayOfMonth = this.dayOfMonth;
		rule.dayOfWeek = this.dayOfWeek;
		rule.hour = this.hour;
		rule.minute = this.minute;
		return rule;
	}
	
	public boolean equals(SPRule o) {
		return ((o.year==this.year && o.month==this.month && o.dayOfMonth==this.dayOfMonth && o.dayOfWeek==this.dayOfWeek && o.hour==this.hour && o.minute==this.minute && o.week==this.week));
	}
	
	@Override
	public boolean equals(Object obj) {
		// The argument is cast to SPRule, so callers must pass an SPRule.
		return equals((SPRule)obj);
	}
	
	/**
	 * Unlike the JsonObject constructor, this needs every key present, because get is called with
	 * no has check.
	 */
	public static SPRule parse(JsonObject j) {
		SPRule r = new SPRule();
		r.year = j.get("year").getAsInt();
		r.month = j.get("month").getAsInt();
		r.week = j.get("week").getAsInt();
		r.dayOfMonth = j.get("dom").getAsInt();
		r.dayOfWeek = j.get("dow").getAsInt();
		r.hour = j.get("hour").getAsInt();
		r.minute = j.get("minute").getAsInt();
		return r;
	}
	
	public static ArrayList<SPRule> parse(JsonArray arr) {
		ArrayList<SPRule> r = new ArrayList<SPRule>();
		for (JsonElement re : arr)
			r.add(SPRule.parse(re.getAsJsonObject()));
		return r;
	}

	@Override
	public int compareTo(SPRule another) {
		// Uses comparisons instead of subtraction, so large values cannot overflow; an unset field
		// at -1 sorts before any set value of zero or more.
		if(this.year != another.year)
			return this.year>another.year ? 1:-1;
		else if (this.month != another.month)
			return this.month>another.month? 1:-1;
		else if (this.week != another.week)
			return this.week>another.week? 1:-1;
		else if (this.dayOfMonth != another.dayOfMonth)
			return this.dayOfMonth>another.dayOfMonth? 1:-1;
		else if (this.dayOfWeek != another.dayOfWeek)
			return this.dayOfWeek>another.dayOfWeek? 1:-1;
		else if (this.hour != another.hour)
			return this.hour>another.hour? 1:-1;
		else if (this.minute != another.minute)
			return this.minute>another.minute? 1:-1;
		else 
			return 0;
	}
}
