/*
 * Models a note's event: message, smart text and flag, enabled flag, time zone, alarms, repeat
 * rule, and a start held in startCalendar with the end derived as start plus durationMS. Instances
 * come from a stored JSON string, from an SPNote, or from clone. They are then updated from JSON
 * responses and from UI edits through the calendar setters. toString writes the key set that the
 * JSON constructor reads. Set the start before calling setEventEndMS, because the end is stored as
 * an offset from the current start.
 */
package ru.selrotor.note.event;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import params.Ant;
import params.EMP;

import ru.selrotor.entity.SPEntity;
import ru.selrotor.entity.note.SPAlarm;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.note.view.SPNoteView;
import ru.selrotor.utils.DateTime;

public class EventInfo {
	private static final String LOG_TAG = SPNoteView.LOG_TAG + "/" + EventInfo.class.getSimpleName();
	
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_EVENT_START_TS = "event_start_TS";
	private static final String KEY_EVENT_END_TS = "event_end_TS";
	private static final String KEY_SMART = "smart";
	private static final String KEY_SMART_ENABLED = "enable";
	private static final String KEY_RESULT = "result";
	private static final String KEY_COMPLETE = "complete";
	private static final String KEY_EVENT_ENABLED = "event_enable";
	private static final String KEY_EVENT_ALARMS = "event_alarms";
	/**
	 * Carries a TimeZone ID string: toJson writes timezone.getID() under this key and the JSON
	 * constructor passes it to TimeZone.getTimeZone.
	 */
	private static final String KEY_EVENT_TZ_ID = "event_tz_offset";
	
	public String message = "";
	public String smartMessage = "";
	/**
	 * Stays -1 until updateFromSN reads the complete value. It is compared in equals.
	 */
	public int complete = -1;
	public boolean enabled = false;
	public TimeZone timezone;
	/**
	 * The end is start plus this value, so a 10:00 start with the default ends at 10:30.
	 */
	public long durationMS = TimeUnit.MINUTES.toMillis(30);
	public ArrayList<SPAlarm> alarms = new ArrayList<SPAlarm>();
	public boolean snEnabled = true;
	/**
	 * This is the only place the start is stored. Every start, day, hour and end accessor reads or
	 * moves it, so it must exist before they run.
	 */
	public Calendar startCalendar; 
	public SPRepeat repeat;

	/**
	 * Used only by clone, which fills every field itself.
	 */
	private EventInfo() {
	}
	/**
	 * Timestamps in this JSON are in seconds and are multiplied by 1000. For example, start 1000
	 * and end 2800 give a duration of 2,800,000 - 1,000,000 = 1,800,000 ms, which is 30 minutes.
	 * Every key must be present: Gson's get returns null for a missing member, and the chained
	 * call then throws NullPointerException.
	 */
	public EventInfo(String eventInfoJSON) {
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(eventInfoJSON).getAsJsonObject();
		message = json.get(KEY_MESSAGE).getAsString();
		enabled = (json.get(KEY_EVENT_ENABLED).getAsInt() == 1);
		setEventStartMS(json.get(KEY_EVENT_START_TS).getAsLong()*1000);
		// Must run after the start is set, because it subtracts getEventStartMS().
		durationMS = json.get(KEY_EVENT_END_TS).getAsLong()*1000 - getEventStartMS();
		timezone = TimeZone.getTimeZone(json.get(KEY_EVENT_TZ_ID).getAsString());
		JsonArray json_alarms = json.get(KEY_EVENT_ALARMS).getAsJsonArray();
		alarms = SPAlarm.parse(json_alarms.getAsJsonArray());
		snEnabled = json.get(KEY_SMART).getAsJsonObject().get(KEY_SMART_ENABLED).getAsBoolean();
		smartMessage = json.get("smartMessage").getAsString();
	}
	public EventInfo(SPNote note) {
		startCalendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		if (null != note) {
			// Newlines become spaces, and a null message becomes an empty string.
			message = note.message != null ? note.message.replaceAll("\n", " ").replaceAll("'", "\\'"):"";
			smartMessage = "";
			snEnabled = note.smart.enabled;
			enabled = note.eventEnabled == 1;
			timezone = DateTime.getTimeZone();
			// Recreated with the event's zone, so hour and day fields are read in that zone.
			startCalendar = Calendar.getInstance(timezone, DateTime.getLocale());
			EMP.d(LOG_TAG,"note.enabled:"+note.eventEnabled+", sts:"+note.getEventStartTS() +", ets:"+note.getEventEndTS());
			// A zero start marks a note without an event. The calendar sits at the epoch and the
			// event gets the 30-minute default.
			if (note.getEventStartMS() == 0) {
				startCalendar.setTimeInMillis(0);
				durationMS = TimeUnit.MINUTES.toMillis(30);
			} else {
				startCalendar.setTimeInMillis(note.getEventStartMS());
				// Truncates the length to whole minutes. For example, 90,500 ms gives 90,500 /
				// 60000 = 1, and 1 * 60000 = 60,000.
				durationMS = (int)(note.getEventEndMS() - note.getEventStartMS())/60000*60000;
			}
			// A length under one minute, such as 45,000 ms, truncates to 0 and falls back to 30
			// minutes.
			if (0 == durationMS) {
				durationMS = TimeUnit.MINUTES.toMillis(30);
			}
			// Stores clone() results of the note's alarms and repeat rule instead of the note's
			// own objects.
			for(SPAlarm alm : note.eventAlarms) {
				Ant.d(LOG_TAG, "addEventInfo : 1 more eventAlarm");
				alarms.add(alm.clone());
			}
			repeat = note.repeats.clone();
			
			
			EMP.e(LOG_TAG, "new (" + this.toString() + "); " + this.startCalendar.getTime().toString());
		}
	}
	/**
	 * Resets to an enabled 30-minute event at the given time, with no alarms, a new SPRepeat and
	 * the smart flag on. The message is left as it is.
	 */
	public void initNewEvent(long initialTSinMS) {
		enabled = true;
		setEventStartMS(initialTSinMS);
		durationMS = TimeUnit.MINUTES.toMillis(30);
		alarms = new ArrayList<SPAlarm>();
		repeat = new SPRepeat();
		snEnabled = true;
	}
	/**
	 * Always reads complete, the message and the smart flag. Event times and alarms come only from
	 * the smart result object. The start is set before the end because the end is kept as a
	 * duration from the start.
	 */
	public void updateFromSN(String eventResponse) {
		EMP.d(LOG_TAG, "updateFromSN ("+eventResponse+");");
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(eventResponse).getAsJsonObject();
		JsonObject smart = json.get(KEY_SMART).getAsJsonObject();
		complete = json.get(KEY_COMPLETE).getAsInt();
		// Besides turning newlines into spaces, this removes the literal markup of an empty
		// paragraph holding a space and two tabs.
		message = json.get(KEY_MESSAGE).getAsString().replaceAll("\n", " ").replaceAll("<p> \t\t</p>", "");
		snEnabled = smart.get(KEY_SMART_ENABLED).getAsBoolean();
		// Without a result object the event is turned off and its times and alarms are cleared,
		// keeping the 30-minute length a note without an event has, so an unchanged note compares equal.
		if (smart.has(KEY_RESULT)) {
			JsonObject result = smart.get(KEY_RESULT).getAsJsonObject();
			smartMessage = result.get(KEY_MESSAGE).getAsString().replaceAll("\n", " ");
			enabled = (result.get(KEY_EVENT_ENABLED).getAsInt() == 1);
			setEventStartMS(DateTime.tsTOms(result.get(KEY_EVENT_START_TS).getAsLong()));
			setEventEndMS(DateTime.tsTOms(result.get(KEY_EVENT_END_TS).getAsLong()));

			JsonArray json_alarms = result.get(KEY_EVENT_ALARMS).getAsJsonArray();
			alarms = new ArrayList<SPAlarm>();
			// Each entry is an absolute timestamp in seconds, converted to seconds before the
			// start. For example, a start at 3600 s and an entry of 3000 pass 3600 - 3000 = 600.
			for (JsonElement tss : json_alarms) {
				alarms.add(new SPAlarm((int) ((getEventStartMS() / 1000) - tss.getAsLong())));
			}
		}else {
			enabled = false;
			smartMessage = "";
			setEventStartMS(0);
			setEventEndMS(TimeUnit.MINUTES.toMillis(30));
			alarms.clear();
		}
	}
	/**
	 * Changes state only when smart.enable is true. It then turns the smart flag on and replaces
	 * the message. A false value leaves every field, including snEnabled, unchanged.
	 */
	public void updateFromGetResult(String getResult) {
		EMP.d(LOG_TAG, "updateFromGetResult ("+getResult+");\n" + this.toString());
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(getResult).getAsJsonObject();
		// This local shadows the field, so the field is written through this.snEnabled below.
		boolean snEnabled = json.get(KEY_SMART).getAsJsonObject().get("enable").getAsBoolean();
		//add message if needed
		if (snEnabled) {
			this.snEnabled = true;
			message = json.get(KEY_MESSAGE).getAsString().replaceAll("\n", " ");
		}
	}
	/**
	 * The end is written as (start + duration) / 1000, so any fraction of a second is dropped.
	 * timezone must be non-null here, or getID throws NullPointerException.
	 */
	private JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty(KEY_MESSAGE, message);
		json.addProperty(KEY_EVENT_ENABLED, enabled ? 1 : 0);
		json.addProperty(KEY_EVENT_START_TS, getEventStartMS()/1000);
		json.addProperty(KEY_EVENT_END_TS, (getEventStartMS() + durationMS)/1000);
		json.addProperty(KEY_EVENT_TZ_ID, timezone.getID());
		json.add(KEY_EVENT_ALARMS, SPEntity.toJson(alarms));
		
		JsonObject smart = new JsonObject();
		smart.addProperty(KEY_SMART_ENABLED, snEnabled);
		json.add(KEY_SMART, smart);
		json.addProperty("smartMessage", smartMessage);
		return json;
	}
	public String toString() {
		return toJson().toString();
	}
	
	/**
	 * Moves only the start and keeps durationMS, so the end moves with it. A 10:00–10:30 event
	 * moved to 11:00 ends at 11:30.
	 */
	public void setEventStartMS(long tsInMS) {
		EMP.d(LOG_TAG, "setEventStartMS(" + tsInMS + ");");
		startCalendar.setTimeInMillis(tsInMS);
	}
	/**
	 * Stores the given end minus the current start. An end before the start gives a negative
	 * duration.
	 */
	public void setEventEndMS(long tsInMS) {
		EMP.d(LOG_TAG, "setEventEndMS(" + tsInMS + ");");
		durationMS = tsInMS - getEventStartMS();
	}
	public long getEventStartMS() {
		return startCalendar.getTimeInMillis();
	}
	public long getEventEndMS() {
		return getEventStartMS() + durationMS;
	}
	public int getEventStartDayKey() {
		return DateTime.getDayKey(startCalendar);
	}
	/**
	 * Changes only startCalendar, so the end follows at the same duration.
	 */
	public void setEventStartDayKey(int dayKey){
		DateTime.setDayKey(startCalendar, dayKey);
	}
	/**
	 * Leaves seconds and milliseconds as they were. normalize clears them.
	 */
	public void setTime(int hour, int min) {
		startCalendar.set(Calendar.HOUR_OF_DAY, hour);
		startCalendar.set(Calendar.MINUTE, min);
	}
	
	public int getHourOfDay() {
		return startCalendar.get(Calendar.HOUR_OF_DAY);
	}
	/**
	 * Calendar.HOUR is the 12-hour value 0–11. Read it together with getAmPm.
	 */
	public int getHour() {
		return startCalendar.get(Calendar.HOUR);
	}
	public int getMinute() {
		return startCalendar.get(Calendar.MINUTE);
	}
	/**
	 * Calendar.add carries into month and year, so the 31st of a 31-day month plus 1 becomes the
	 * 1st of the next month.
	 */
	public void addDay(int days) {
		startCalendar.add(Calendar.DATE, days);
	}
	public int getAmPm() {
		int result = startCalendar.get(Calendar.AM_PM);
		EMP.d(LOG_TAG, "getAmPm(); " + result);
		return result;
	}
	public void setAmPm(int amPm) {
		EMP.d(LOG_TAG, "setAmPm(); " + amPm);
		startCalendar.set(Calendar.AM_PM, amPm);
	}
	
	/**
	 * Message strings are shared; time zone, calendar, alarms and repeat are copied.
	 */
	@Override
	public EventInfo clone() {
		EventInfo ret = new EventInfo();
		ret.message = message;
		ret.smartMessage = smartMessage;
		ret.complete = complete;
		ret.enabled = enabled;
		// timezone and repeat must be non-null, or these clone calls throw NullPointerException.
		ret.timezone = (TimeZone)timezone.clone();
		ret.startCalendar = (Calendar)startCalendar.clone();
		ret.durationMS = durationMS;
		ret.alarms = new ArrayList<SPAlarm>();
		for (SPAlarm alm : alarms) {
			ret.alarms.add(alm.clone());
		}
		ret.snEnabled = snEnabled;
		ret.repeat = repeat.clone();
		return ret;
	}
	/**
	 * Zeroes seconds and milliseconds, so starts in the same minute, such as 10:00:42.123 and
	 * 10:00:00.000, compare equal in equals.
	 */
	public void normalize() {
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
	}
	/**
	 * Compares the smart flag, complete, enabled, start and end first, then messages, repeat, and
	 * alarms pairwise in list order. timezone is not compared, so events at the same instant in
	 * different zones are equal.
	 */
	public boolean equals(Object obj) {
		boolean ret = (obj != null && obj instanceof EventInfo);
		if (ret) {
			EventInfo rhs = (EventInfo)obj;
			if (!(snEnabled  != rhs.snEnabled
					|| complete  != rhs.complete
					|| enabled  != rhs.enabled
					|| this.getEventStartMS() !=  rhs.getEventStartMS()
					|| this.getEventEndMS() !=  rhs.getEventEndMS()			)) {
				ret = message == null ? rhs.message == null : message.equals(rhs.message);
				if (ret) {
					ret = smartMessage == null ? rhs.smartMessage == null : smartMessage.equals(rhs.smartMessage);
					if (ret) {
						ret = repeat == null ? rhs.repeat == null : repeat.equals(rhs.repeat);
						if (ret) {
							ret = (alarms.size() == rhs.alarms.size());
							if (ret) {
								for (int i = 0; i < alarms.size(); i++) {
									if (!alarms.get(i).equals(rhs.alarms.get(i))) {
										ret = false;
										break;
									}
								}
							}
						}
					}
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Copies start, end, alarms, repeat and the smart flag. The start is set before the end, so
	 * the source's duration carries over. Message, smartMessage, enabled, complete and timezone
	 * stay as they were. source.repeat must be non-null.
	 */
	public void copyEventInfo(EventInfo source) {
		if(null != source) {
			this.setEventStartMS(source.getEventStartMS());
			this.setEventEndMS(source.getEventEndMS());
			this.alarms = new ArrayList<SPAlarm>();
			for(SPAlarm alm : source.alarms) {
				this.alarms.add(alm.clone());
			}
			this.repeat = source.repeat.clone();
			this.snEnabled = source.snEnabled;
		}
	}
}
