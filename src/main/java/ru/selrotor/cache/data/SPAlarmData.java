/*
 * One reminder for an event, stored as a database row or as a JSON string. fromNote expands a
 * note's alarm list into these records, the Cursor and String constructors read them back, and
 * getContentValues and toString write them out. The JSON form carries the row id under _id, while
 * the ContentValues leave it out.
 */
package ru.selrotor.cache.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.selrotor.entity.note.SPAlarm;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.utils.DateTime;

public class SPAlarmData {
	private static final String LOG_TAG = SPAlarmData.class.getSimpleName();

	public static final int TYPE_TIME = 0;
	public static final int TYPE_GEO = 1;

	/**
	 * Row id, -1 until read from the _id column or from JSON.
	 */
	public int id = -1;
	public String noteID = "";
	public int dayKey; //  !!! Время от подписчика в дейкей не переводится. Требуется доработка
	public long eventMS; // Время события
	/**
	 * Lead time in milliseconds; fromNote converts it from the alarm's seconds.
	 */
	public long deltaMS;
	public String message = "";
	public int type = -1; // 0 - time, 1 - geo
	public String ownerID = "";

	public SPAlarmData() {
	}

	public SPAlarmData(Cursor cursor) {
		this.id = cursor.getInt(cursor.getColumnIndex("_id"));
		this.noteID = cursor.getString(cursor.getColumnIndex("noteID"));
		this.dayKey = cursor.getInt(cursor.getColumnIndex("dayKey"));
		this.message = cursor.getString(cursor.getColumnIndex("message"));
		this.eventMS = cursor.getLong(cursor.getColumnIndex("eventMS"));
		this.deltaMS = cursor.getLong(cursor.getColumnIndex("deltaMS"));
		this.type = cursor.getInt(cursor.getColumnIndex("type"));
		this.ownerID = cursor.getString(cursor.getColumnIndex("ownerID"));
	}

	/**
	 * Parses the JSON that toString produces. Every key must be present, since Gson returns null
	 * for a missing one and the getAs call then throws.
	 */
	public SPAlarmData(String str) {
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(str).getAsJsonObject();
		this.id = json.get("_id").getAsInt();
		this.noteID = json.get("noteID").getAsString();
		this.dayKey = json.get("dayKey").getAsInt();
		this.message = json.get("message").getAsString();
		this.eventMS = json.get("eventMS").getAsLong();
		this.deltaMS = json.get("deltaMS").getAsLong();
		this.type = json.get("type").getAsInt();
		this.ownerID = json.get("ownerID").getAsString();
	}

	@Override
	public String toString() {
		JsonObject object = new JsonObject();
		object.addProperty("_id", id);
		object.addProperty("noteID", noteID);
		object.addProperty("dayKey", dayKey);
		object.addProperty("message", message);
		object.addProperty("eventMS", eventMS);
		object.addProperty("deltaMS", deltaMS);
		object.addProperty("type", type);
		object.addProperty("ownerID", ownerID);
		return object.toString();
	}

	/**
	 * id is left out, so no row id is written from this object.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("noteID", noteID);
		cv.put("dayKey", dayKey);
		cv.put("message", message);
		cv.put("eventMS", eventMS);
		cv.put("deltaMS", deltaMS);
		cv.put("type", type);
		cv.put("ownerID", ownerID);
		return cv;
	}

	/**
	 * Returns one record per entry in note.eventAlarms, or an empty list when there are none. The
	 * calendar is set once before the loop, so all records share one dayKey and eventMS and differ
	 * only in type and deltaMS. For example, a delta of 600 seconds becomes 600000 ms.
	 */
	public static ArrayList<SPAlarmData> fromNote(SPNote note, NoteCell cell) {
		// Uses the note's own time zone when its name is set and not empty, and
		// DateTime.getTimeZone() otherwise.
		Calendar calendar = Calendar.getInstance((note.eventTzName != null && !"".equals(note.eventTzName))
				? TimeZone.getTimeZone(note.eventTzName)
				: DateTime.getTimeZone());
		calendar.setTimeInMillis(cell.eventStartMS);
		ArrayList<SPAlarmData> list = new ArrayList<SPAlarmData>();
		for (SPAlarm a : note.eventAlarms) {
			SPAlarmData ad = new SPAlarmData();
			// The day key comes from the event time in the chosen time zone.
			ad.dayKey = DateTime.getDayKey(calendar);
			ad.noteID = note.id;
			// Coordinates of 0.0 on both axes mean no location, so the alarm is time based.
			if (a.geo.getLatitude() == 0.0 && a.geo.getLongitude() == 0.0) {
				ad.type = TYPE_TIME;
			} else {
				ad.type = TYPE_GEO;
			}
			ad.deltaMS = TimeUnit.SECONDS.toMillis(a.delta);
			ad.eventMS = cell.eventStartMS;
			// Literal &nbsp; entities in the message become plain spaces.
			ad.message = note.message.replaceAll("\\&nbsp;", " ");
			ad.ownerID = note.ownerID;
			list.add(ad);
		}
		return list;
	}
}
