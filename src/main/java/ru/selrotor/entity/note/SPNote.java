/*
 * Represents one note and its optional event: the text, a completion flag, start and end times,
 * time zone, alarms, repeat rules, location, password, smart settings and attachments. The same
 * fields are written out three ways (JSON, ContentValues for the notes provider, and a deep clone)
 * and read back from a JSON object or a database cursor. The key names in toJson,
 * parse(JsonObject), getContentValues and parse(Cursor) must stay in step. The UI methods mark the
 * note modified and unsynced and then hand it to the application's data manager. The comparison
 * helpers report which fields differ between two notes.
 */
package ru.selrotor.entity.note;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.selrotor.application.SPApplication;
import ru.selrotor.cache.CacheManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.data.SPRelation;
import ru.selrotor.data.parse.SPT;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.entity.SPGeo;
import ru.selrotor.entity.SPGeoInfo;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.provider.Contract;
import ru.selrotor.utils.BNUtils;
import ru.selrotor.utils.DateTime;

public class SPNote extends SPEntity {

	private static final String LOG_TAG = SPNote.class.getSimpleName();
	// column indexes looked up once per column name
	static Map<String, Integer> cacheColumnIndex = new HashMap<String, Integer>();

	public String message; // note data$
	public int complete; // complete tick
	public int eventEnabled; // flag for note is event or note
	public String eventTzName = "GMT"; // timezone for the start and end of the
										// event$
	public ArrayList<SPAlarm> eventAlarms = new ArrayList<SPAlarm>(0); // массив
																		// будильников
																		// для
																		// события
																		// $
	public SPRepeat repeats = new SPRepeat(); // массив паттернов$
	public SPGeo eventGeo = new SPGeo();
	public String password = "";
	public SPSmart smart = new SPSmart();
	public ArrayList<SPAttach> attachments = new ArrayList<SPAttach>();
	public boolean isCached = false;
	/**
	 * Each event bound is held twice, in whole seconds and in milliseconds. Change them only
	 * through the four setters below, which write both values together so the pair always agrees.
	 */
	private long eventStartTS, eventEndTS;
	private long eventStartMS, eventEndMS;

	/**
	 * Used by the parsers and clone, which overwrite the fields afterwards. Here message stays
	 * null, eventTzName stays "GMT" and isDraft is left at the base default, unlike the Context
	 * constructor.
	 */
	public SPNote() {
		super();
		this.id = UUID.randomUUID().toString();
		this.type = "note";
		this.status = 1;
		this.shared = 0;
	}

	/**
	 * Builds a fresh empty draft: the event zone is the device's current zone and isDraft is true,
	 * so saveToMainDB will not cache it until the draft flag is cleared.
	 */
	public SPNote(Context ctx) {
		super(ctx);
		this.id = UUID.randomUUID().toString();
		this.type = "note";
		this.status = 1;
		this.shared = 0;
		this.message = "";
		this.complete = 0;
		this.eventEnabled = 0;
		this.setEventStartMS(0);
		this.setEventEndMS(0);
		this.eventTzName = DateTime.getTimeZone().getID();
		this.eventAlarms = new ArrayList<SPAlarm>(0);
		this.repeats = new SPRepeat();
		this.eventGeo = new SPGeo();
		this.password = "";
		this.isDraft = true;
		this.smart = new SPSmart();
		this.attachments = new ArrayList<SPAttach>();
		this.isCached = false;
	}

	/**
	 * Throws if the text is not a JSON object, or if a key read by parse(JsonObject) is missing.
	 */
	public static SPNote fromStringJson(String data) {
		JsonParser parser = new JsonParser();
		JsonObject json = parser.parse(data).getAsJsonObject();
		return parse(json);
	}

	/**
	 * Seconds are scaled up by 1000, so setEventStartTS(1700) stores 1700 s and 1,700,000 ms.
	 */
	public void setEventStartTS(long v) {
		eventStartTS = v;
		eventStartMS = v * 1000;
	}

	public void setEventEndTS(long v) {
		eventEndTS = v;
		eventEndMS = v * 1000;
	}

	/**
	 * Integer division drops the sub-second part of the seconds value: setEventStartMS(1500)
	 * stores 1 s and 1500 ms, and -1500 ms gives -1 s because division truncates toward zero.
	 */
	public void setEventStartMS(long v) {
		eventStartTS = v / 1000;
		eventStartMS = v;
	}

	public void setEventEndMS(long v) {
		eventEndTS = v / 1000;
		eventEndMS = v;
	}

	public long getEventStartTS() {
		return eventStartTS;
	}

	public long getEventEndTS() {
		return eventEndTS;
	}

	public long getEventStartMS() {
		return eventStartMS;
	}

	public long getEventEndMS() {
		return eventEndMS;
	}

	/**
	 * Clears isCached first, so any later getContentValues call writes is_cached as 0.
	 */
	public void update(Context ctx) {
		this.isCached = false;
		SPApplication app = (SPApplication) ctx.getApplicationContext();
		app.dataMgr.update(this, false);
	}

	public void saveToMainDB(Context ctx) {
		ctx.getContentResolver().insert(Contract.Notes.CONTENT_URI,
				getContentValues());
		if (!this.isDraft) {
			CacheManager.cacheNote(ctx, this);
		}
	}

	/**
	 * Marks the note as a final, unsynced, live edit before saving. The save runs on a new thread,
	 * so the sound plays at once on the calling thread without waiting for it.
	 */
	public void updateFromUI(final Context ctx) {
		this.modify = new SPActionSource(ctx);
		this.sync = false;
		this.status = 1;
		this.isDraft = false;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				update(ctx);
			}
		})).start();
		SPApplication app = (SPApplication) ctx.getApplicationContext();
		app.sound.play(ctx, 0);
	}

	public void deleteFromUI(Context ctx) {
		silentDeleteFromUI(ctx);
		SPApplication app = (SPApplication) ctx.getApplicationContext();
		app.sound.play(ctx, 3);
	}

	/**
	 * Deletion is a soft delete: status 100 is the same value parse(JsonObject) treats as deleted.
	 * The note is saved through the data manager on the calling thread, with no sound.
	 */
	public void silentDeleteFromUI(Context ctx) {
		this.status = 100;
		this.modify = new SPActionSource(ctx);
		this.sync = false;
		this.isDraft = false;
		update(ctx);
	}

	public static void removeNotes(Context ctx, List<String> notesIDs) {
		SPDM.deleteNotes(ctx, notesIDs);
	}

	/**
	 * Gives a debug view: the history object is left out and the local is_draft flag is added,
	 * which toJson itself does not include.
	 */
	public String printable() {
		JsonObject json = this.toJson();
		json.remove("history");
		json.addProperty("is_draft", isDraft);
		return json.toString();
	}

	public static SPNote loadByNoteID(Context ctx, String note_id) {
		SPNote note = SPDM.loadNoteByID(ctx, note_id);
		return note;
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();

		json.addProperty("message", this.message);
		json.addProperty("complete", this.complete);
		json.addProperty("event_enable", this.eventEnabled);
		json.addProperty("event_start_TS", this.getEventStartTS());
		json.addProperty("event_end_TS", this.getEventEndTS());
		json.addProperty("event_tz_name", this.eventTzName);
		json.add("event_alarms", SPEntity.toJson(this.eventAlarms));
		json.addProperty("event_repeat_type", this.repeats.type.toInt());
		json.addProperty("event_repeat_expDay", this.repeats.getExpiredDateTS());
		json.add("event_repeat_rules",
				SPRule.toJsonArray(this.repeats.rules));
		json.add("event_repeat_exceptions", SPException.toJsonArray(repeats.exceptions));
		json.addProperty("event_geo_lat", this.eventGeo.lat);
		json.addProperty("event_geo_lng", this.eventGeo.lng);
		json.addProperty("event_geo_acc", this.eventGeo.acc);
		// The meta entry is always written as an empty object.
		json.add("event_geo_inf", this.eventGeo.inf.toJson());
		json.addProperty("pwd", this.password);
		JsonObject smt = this.smart.toJson();
		json.add("smart", smt);
		json.add("attachments", SPEntity.toJson(this.attachments));
		JsonObject meta = new JsonObject();
		json.add("meta", meta);

		return json;
	}

	public static SPNote parse(JsonObject json) {
		SPNote note = new SPNote();
		note = (SPNote) SPEntity.parse(json, note);

		// deleted notes carry no note data
		if (note.status == 100)
			return note;

		// Every key read below must be present. When a key is absent, get returns null and the
		// chained getter throws a NullPointerException.
		note.message = json.get("message").getAsString();
		note.complete = json.get("complete").getAsInt();
		note.eventEnabled = json.get("event_enable").getAsInt();
		note.setEventStartTS(json.get("event_start_TS").getAsLong());
		note.setEventEndTS(json.get("event_end_TS").getAsLong());
		note.eventTzName = json.get("event_tz_name").getAsString();
		note.eventAlarms = SPAlarm.parse(json.get("event_alarms")
				.getAsJsonArray());
		// Repeat type, expiry, rules and exceptions are read from the same top-level object by the
		// SPRepeat constructor.
		note.repeats = new SPRepeat(json);
		note.eventGeo.setLat(json.get("event_geo_lat").getAsString());
		note.eventGeo.setLng(json.get("event_geo_lng").getAsString());
		note.eventGeo.setAcc(json.get("event_geo_acc").getAsString());
		note.eventGeo.inf = SPGeoInfo.parse(json.get("event_geo_inf")
				.getAsJsonObject());
		note.password = json.get("pwd").getAsString();
		JsonObject smt = json.get("smart").getAsJsonObject();
		note.smart = SPSmart.parse(smt);
		note.attachments = SPAttach.parse(json.get("attachments")
				.getAsJsonArray(), note.id);

		return note;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues ctValues = super.getContentValues();
		ctValues.put("message", this.message);
		ctValues.put("complete", this.complete);
		ctValues.put("event_enable", this.eventEnabled);
		ctValues.put("event_start_TS", this.getEventStartTS());
		ctValues.put("event_end_TS", this.getEventEndTS());
		ctValues.put("event_tz_name", this.eventTzName);
		ctValues.put("event_alarms", SPEntity.toJson(this.eventAlarms)
				.toString());
		ctValues.put("event_repeat_type", this.repeats.type.toInt());
		ctValues.put("event_repeat_expDay", this.repeats.getExpiredDateTS());
		ctValues.put("event_repeat_rules",
				SPRule.toJsonArray(this.repeats.rules).toString());
		ctValues.put("event_repeat_exceptions",
				SPException.toJsonArray(repeats.exceptions).toString());
		ctValues.put("event_geo_lat", this.eventGeo.lat);
		ctValues.put("event_geo_lng", this.eventGeo.lng);
		ctValues.put("event_geo_acc", this.eventGeo.acc);
		ctValues.put("event_geo_inf", this.eventGeo.inf.toJson().toString());
		ctValues.put("pwd", this.password);
		String sm = this.smart.toJson().toString();
		ctValues.put("smart", sm);
		ctValues.put("attachments", SPEntity.toJson(this.attachments)
				.toString());
		// The sync column is stored inverted: a synced note is written as 0, and parse(Cursor)
		// reads it back as true only when the column is 0.
		ctValues.put("sync", (this.sync) ? 0 : 1);
		ctValues.put("is_cached", (this.isCached) ? 1 : 0);
		return ctValues;
	}

	/**
	 * Reads the columns written by getContentValues. JSON-valued columns are parsed back into
	 * objects, so a column holding invalid JSON throws here.
	 */
	public static SPNote parse(Cursor cr) {
		JsonParser parser = new JsonParser();
		SPNote note = new SPNote();
		note = (SPNote) SPEntity.parse(cr, note);

		// Column positions come from the shared index cache, so every cursor passed in must have
		// the same column layout as the first one seen.
		note.message = cr.getString(index(cr, "message"));
		note.complete = cr.getInt(index(cr, "complete"));
		note.eventEnabled = cr.getInt(index(cr, "event_enable"));
		note.setEventStartTS(cr.getInt(index(cr, "event_start_TS")));
		note.setEventEndTS(cr.getInt(index(cr, "event_end_TS")));
		note.eventTzName = cr.getString(index(cr, "event_tz_name"));
		JsonArray ev_alarms = parser.parse(
				cr.getString(index(cr, "event_alarms"))).getAsJsonArray();
		note.eventAlarms = SPAlarm.parse(ev_alarms);
		note.repeats = new SPRepeat(cr);
		note.eventGeo.setLat(cr.getString(index(cr, "event_geo_lat")));
		note.eventGeo.setLng(cr.getString(index(cr, "event_geo_lng")));
		note.eventGeo.setAcc(cr.getString(index(cr, "event_geo_acc")));
		JsonObject ev_geo_inf = parser.parse(
				cr.getString(index(cr, "event_geo_inf"))).getAsJsonObject();
		note.eventGeo.inf = SPGeoInfo.parse(ev_geo_inf);
		note.password = cr.getString(index(cr, "pwd"));
		JsonObject smt = parser.parse(cr.getString(index(cr, "smart")))
				.getAsJsonObject();
		note.smart = SPSmart.parse(smt);
		JsonArray att = parser.parse(cr.getString(index(cr, "attachments")))
				.getAsJsonArray();
		note.attachments = SPAttach.parse(att, note.id);
		note.sync = cr.getInt(index(cr, "sync")) == 0;
		note.isCached = cr.getInt(cr.getColumnIndex("is_cached")) == 1;
		note.isDraft = cr.getInt(cr.getColumnIndex("is_draft")) == 1 ? true : false;
		return note;
	}

	/**
	 * The first lookup for a name is kept for the life of the process and reused for any cursor
	 * afterwards. A missing column gives -1 from getColumnIndex, and that -1 is cached as well.
	 */
	public static int index(Cursor cr, String name) {
		Integer i = cacheColumnIndex.get(name);
		if (i == null) {
			i = Integer.valueOf(cr.getColumnIndex(name));
			cacheColumnIndex.put(name, i);
		}
		return i.intValue();
	}

	@Override
	public SPNote clone() {
		SPNote clNote = new SPNote();
		clNote.id = this.id;
		clNote.type = this.type;
		clNote.ownerID = this.ownerID;
		clNote.status = this.status;
		clNote.shared = this.shared;
		// History, relations, alarms, geo, repeats, attachments and smart are copied rather than
		// shared, so editing the clone leaves the source untouched.
		clNote.history = (JsonObject) SPT.deepCopy(this.history);
		clNote.relations = new ArrayList<SPRelation>();
		for (SPRelation cRelation : this.relations) {
			clNote.relations.add(cRelation.clone());
		}
		clNote.create = this.create.clone();
		clNote.modify = this.modify.clone();
		clNote.strucVer = this.strucVer;
		clNote.isDraft = this.isDraft;
		clNote.message = this.message;
		clNote.complete = this.complete;
		clNote.eventEnabled = this.eventEnabled;
		// Copying through the seconds setter drops any sub-second part, so a clone's millisecond
		// getters can differ from the source.
		clNote.setEventStartTS(this.eventStartTS);
		clNote.setEventEndTS(this.eventEndTS);
		clNote.eventTzName = this.eventTzName;
		clNote.eventAlarms = new ArrayList<SPAlarm>();
		for (SPAlarm a : this.eventAlarms) {
			clNote.eventAlarms.add(a.clone());
		}
		clNote.eventGeo = this.eventGeo.clone();
		clNote.repeats = this.repeats.clone();
		clNote.password = this.password;
		clNote.attachments = new ArrayList<SPAttach>();
		if (this.attachments != null) {
			for (SPAttach a : this.attachments) {
				clNote.attachments.add(a.clone());
			}
		}
		clNote.smart = this.smart.clone();
		return clNote;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and equals(Object) callers do
	 * not use it. Event times are compared in seconds only.
	 */
	public boolean equals(SPNote n) {
		return super.equals(n) && this.complete == n.complete
				&& this.eventEnabled == n.eventEnabled
				&& this.getEventStartTS() == n.getEventStartTS()
				&& this.getEventEndTS() == n.getEventEndTS()
				&& BNUtils.equals(this.repeats, n.repeats)
				&& BNUtils.equals(this.message, n.message)
				&& BNUtils.equals(this.eventTzName, n.eventTzName)
				&& BNUtils.equals(this.eventAlarms, n.eventAlarms)
				&& BNUtils.equals(this.eventGeo, n.eventGeo)
				&& BNUtils.equals(this.password, n.password)
				&& BNUtils.equals(this.smart, n.smart)
				&& BNUtils.equals(this.attachments, n.attachments);
	}

	// инициализация события
	public void initEvent(long startTime) {
		// Gives a new event a default length of 30 minutes. For startTime 0 the end is 1,800,000
		// ms. Alarms, repeats and geo are reset to empty.
		this.eventEnabled = 1;
		this.setEventStartMS(startTime);
		// add by default duration for 30 min
		this.setEventEndMS(startTime + TimeUnit.MINUTES.toMillis(30));
		this.eventTzName = DateTime.getTimeZone().getID();
		this.eventAlarms = new ArrayList<SPAlarm>(0);
		this.repeats = new SPRepeat();
		this.eventGeo = new SPGeo();
	}

	/**
	 * Builds a note for testing: complete and eventEnabled are 0 or 1, and the end falls within
	 * 100,000 ms after a random start.
	 */
	public static SPNote randomNote() {
		Random r = new Random(System.currentTimeMillis());
		SPNote n = new SPNote();
		n.complete = r.nextInt(2);
		n.eventEnabled = r.nextInt(2);
		n.setEventStartMS(r.nextLong());
		n.setEventEndMS(n.getEventStartMS() + r.nextInt(100000));
		n.eventTzName = DateTime.getTimeZone().getID();
		return n;
	}

	private static boolean eq(Object o1, Object o2) {
		return (o1 == null) ? o2 == null : o1.equals(o2);
	}

	/**
	 * Returns the ContentValues keys whose values differ, with null equal only to null. Only keys
	 * present in this note are checked. ContentValues.keySet exists from API 11, so older systems
	 * walk valueSet instead.
	 */
	@SuppressLint("NewApi")
	public ArrayList<String> compare(SPNote n) {
		ArrayList<String> diff = new ArrayList<String>();
		ContentValues cv1 = this.getContentValues();
		ContentValues cv2 = n.getContentValues();
		StringBuilder builder = new StringBuilder();
		if (Build.VERSION.SDK_INT > 10) {
			for (String key : cv1.keySet()) {
				if (!eq(cv1.get(key), cv2.get(key))) {
					builder.append(key);
					builder.append(":{");
					builder.append(cv1.get(key) + ", " + cv2.get(key));
					builder.append("}\n");
					diff.add(key);
				}
			}
		} else {
			for (Map.Entry<String, Object> e : cv1.valueSet()) {
				if (!eq(e.getValue(), cv2.get(e.getKey()))) {
					builder.append(e.getKey());
					builder.append(":{");
					builder.append(e.getValue() + ", " + cv2.get(e.getKey()));
					builder.append("}\n");
					diff.add(e.getKey());
				}
			}
		}
		return diff;
	}

	/**
	 * The alarm list and geo object are shared with n, so later changes to either note show in
	 * both. The repeats are cloned.
	 */
	public void copyEvent(SPNote n) {
		this.eventEnabled = n.eventEnabled;
		this.setEventStartMS(n.eventStartMS);
		this.setEventEndMS(n.eventEndMS);
		this.eventAlarms = n.eventAlarms;
		this.eventGeo = n.eventGeo;
		this.repeats = n.repeats.clone();
		this.eventTzName = n.eventTzName;
	}

	/**
	 * The incoming info is normalized first so that it is compared in the same form as an
	 * EventInfo built from this note. Fields change only when the two differ. If the event is
	 * disabled, only the flag is cleared and the old times, alarms and repeats are kept.
	 */
	public boolean setEventInfo(EventInfo info) {
		info.normalize();
		boolean changed = !(new EventInfo(this)).equals(info);
		if (changed) {
			this.message = info.message;
			this.complete = info.complete;
			if (info.enabled) {
				this.eventEnabled = 1;
				this.eventTzName = info.timezone.getID();
				this.setEventStartMS(info.getEventStartMS());
				this.setEventEndMS(info.getEventEndMS());
				this.eventAlarms = info.alarms;
				this.smart.enabled = info.snEnabled;
				this.repeats = info.repeat;
			} else {
				this.eventEnabled = 0;
			}
		}
		return changed;
	}

	/**
	 * Returns editor-level names of changed groups. When exactly one note is null, every group
	 * counts as changed.
	 */
	public static Set<String> compareNotesForEditor(SPNote n1, SPNote n2) {
		Set<String> diff = new HashSet<String>();

		if (((n1 == null) && (n2 != null)) || (((n1 != null) && (n2 == null)))) {
			diff.add("ID");
			diff.add("ownerID");
			diff.add("create");
			diff.add("modify");
			diff.add("sync");
			diff.add("is_draft");
			diff.add("message");
			diff.add("complete");
			diff.add("event");
			diff.add("smart");
			diff.add("attachments");
		} else {

			if (!n1.id.equals(n2.id))
				diff.add("ID");
			if ((n1.ownerID == null) ? (n2.ownerID != null) : !n1.ownerID
					.equals(n2.ownerID))
				diff.add("ownerID");
			if (!n1.create.equals(n2.create))
				diff.add("create");
			if (!n1.modify.equals(n2.modify))
				diff.add("modify");
			if (n1.sync != n2.sync)
				diff.add("sync");
			if (n1.isDraft != n2.isDraft)
				diff.add("is_draft");
			if ((n1.message == null) ? (n2.message != null) : !n1.message
					.equals(n2.message))
				diff.add("message");
			if (n1.complete != n2.complete)
				diff.add("complete");
			// Event times are compared in seconds. A change in alarm count marks the event as
			// changed at once.
			if ((n1.eventEnabled != n2.eventEnabled)
					|| (n1.eventStartTS != n2.eventStartTS)
					|| (n1.eventEndTS != n2.eventEndTS)
					|| (n1.eventAlarms.size() != n2.eventAlarms.size()))
				diff.add("event");
			// The element-by-element alarm check runs only when the counts match, so the index is
			// valid in both lists. Example: two alarms each, where the second differs, adds
			// "event" and stops.
			if (!diff.contains("event"))
				for (int i = 0; i < n1.eventAlarms.size(); i++)
					if (n1.eventAlarms.get(i) == null) {
						if (n2.eventAlarms.get(i) != null) {
							diff.add("event");
							break;
						}
					} else if (!n1.eventAlarms.get(i).equals(
							n2.eventAlarms.get(i))) {
						diff.add("event");
						break;
					}
			if ((n1.smart == null) ? (n2.smart != null) : !n1.smart
					.equals(n2.smart))
				diff.add("smart");
			// Attachments are compared by position, so the same items in a different order count
			// as a change.
			if (n1.attachments.size() != n2.attachments.size()) {
				diff.add("attachments");
			} else
				for (int i = 0; i < n1.attachments.size(); i++) {
					if (n1.attachments.get(i) == null) {
						if (n2.attachments.get(i) != null) {
							diff.add("attachments");
							break;
						}
					} else if (!n1.attachments.get(i).equals(
							n2.attachments.get(i))) {
						diff.add("attachments");
						break;
					}
				}
		}
		return diff;
	}
}
