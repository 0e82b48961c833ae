/*
 * Flattens an SPNote into one row for the note cache. The constructor copies times, devices,
 * flags, event data and the last attachment, and getContentValues writes them under the table's
 * column names. Only events carry start and end times, an alarm count and a repeat flag; notes
 * leave these at their defaults. storeID and dayKey are not taken from the note, so the caller
 * sets them before the row is stored.
 */
package ru.selrotor.cache.data;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.utils.TextUtils;

public class NoteCell {
	public boolean isSelected = false;
	/**
	 * Completion state copied from the note, -1 until then; it is stored in the completeState
	 * column.
	 */
	public int isDone = -1;
	public boolean isRemoved = false;
	public int alarmNum = 0;
	public boolean isRepeat = false;

	public String storeID;
	public String noteID = ""; // String
	public int dayKey;
	public long createMS = 0; // Long
	public String createDevice = ""; // String
	public boolean createLocation = false; // bol
	public long modifyMS = 0; // Long
	public String modifyDevice = ""; // String
	public boolean modifyLocation = false; // bol
	public String noteMessage = ""; // String
	public int type = -1; // 0 - note, 1 - event
	public boolean hasPass = false; // bol
	public long eventStartMS; //  long
	public long eventEndMS; //  long
	public String attachmentID; //  String
	public int attachmentNum; //  int Amount of attachments
	public String attachmentPath; //  String Relative path
	public int attachmentVersion; //  int
	/**
	 * Ordering time: the last modification for notes, the event start for events.
	 */
	public long sortMS; //  long
	public int syncStatus;

	/**
	 * Search copy of the message from TextUtils.prepareForSearch. It is stored in the row but left
	 * out of toString.
	 */
	public String noteMessageNoTag;

	/**
	 * Defaults shared by the public constructor and clone; attachmentVersion starts at 1 and the
	 * attachment strings start empty.
	 */
	private NoteCell() {
		isSelected = false;
		isDone = -1;
		alarmNum = 0;
		isRepeat = false;
		eventStartMS = 0;
		eventEndMS = 0;
		attachmentID = "";
		attachmentNum = 0;
		attachmentPath = "";
		attachmentVersion = 1;
		sortMS = 0;
	}

	public NoteCell(SPNote note) {
		this();
		noteID = note.id;
		createMS = note.create.getMS();
		createDevice = note.create.deviceID;
		// A location flag is true when the note's geo value for that action is not empty.
		createLocation = !note.create.geo.isEmpty();
		modifyMS = note.modify.getMS();
		modifyDevice = note.modify.deviceID;
		modifyLocation = !note.modify.geo.isEmpty();
		sortMS = modifyMS;
		noteMessage = TextUtils.unescapeHtml3(note.message);
		noteMessageNoTag = TextUtils.prepareForSearch(noteMessage);
		// type takes eventEnabled as it is, and the event fields below are filled only when it
		// equals 1.
		type = note.eventEnabled;
		hasPass = !note.password.equals("");
		isSelected = false;
		isDone = note.complete;
		if (note.eventEnabled == 1) {
			alarmNum = note.eventAlarms.size();
			eventStartMS = note.getEventStartMS();
			eventEndMS = note.getEventEndMS();
			// Events sort by their start instead of the modification time set above.
			sortMS = eventStartMS;
			isRepeat = note.repeats.type != SPRepeat.REPEAT_TYPE.NONE;
		}
		isRemoved = note.status == 100;
		syncStatus = note.sync ? 1 : 0;
		// ------------- attachments
		// Сохраняем только данные самого последнего аттача
		if (note.attachments != null && note.attachments.size() > 0) {
			// attachmentNum counts all attachments, while ID, version and path come from the last
			// one. With no attachments, ID and path keep the empty strings from the default
			// constructor.
			SPAttach attachment = note.attachments.get(note.attachments.size() - 1);
			attachmentID = attachment.id;
			attachmentNum = note.attachments.size();
			attachmentVersion = attachment.prevVer;
			attachmentPath = attachment.getRelativePath(8);
		} else {
			attachmentNum = 0;
		}
	}

	/**
	 * Event times are put only for events, so a note's values lack eventMS and eventEndMS. An
	 * insert then gets the column defaults and an update keeps the old values.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();
		vals.put("storeID", storeID);
		vals.put("noteID", noteID);
		vals.put("dayKey", dayKey);
		vals.put("createMS", createMS);
		vals.put("createDevice", createDevice);
		vals.put("createLocation", createLocation ? 1 : 0);
		vals.put("modifyMS", modifyMS);
		vals.put("modifyDevice", modifyDevice);
		vals.put("modifyLocation", modifyLocation ? 1 : 0);
		vals.put("noteMessage", noteMessage);
		vals.put("noteMessageNoTag", noteMessageNoTag);
		vals.put("type", type);
		vals.put("hasPass", hasPass ? 1 : 0);
		vals.put("completeState", isDone);
		vals.put("isRepeat", isRepeat ? 1 : 0);
		vals.put("isSelected", isSelected ? 1 : 0);
		vals.put("isRemoved", isRemoved ? 1 : 0);
		vals.put("alarmNum", alarmNum);
		vals.put("syncStatus", syncStatus);
		if (type == 1) { // note == 0, event == 1
			vals.put("eventMS", eventStartMS);
			vals.put("eventEndMS", eventEndMS);
		}
		vals.put("attachmentID", attachmentID);
		vals.put("attachmentNum", attachmentNum);
		vals.put("attachmentPath", attachmentPath);
		vals.put("attachmentVersion", attachmentVersion);
		vals.put("sortMS", sortMS);
		return vals;
	}

	/**
	 * Copies every field into a new cell, so the copy's fields can be changed without touching the
	 * original.
	 */
	@Override
	public NoteCell clone() {
		NoteCell nc = new NoteCell();
		nc.noteID = noteID;
		nc.storeID = storeID;
		nc.dayKey = dayKey;
		nc.createMS = createMS;
		nc.createDevice = createDevice;
		nc.createLocation = createLocation;
		nc.modifyMS = modifyMS;
		nc.modifyDevice = modifyDevice;
		nc.modifyLocation = modifyLocation;
		nc.noteMessage = noteMessage;
		nc.noteMessageNoTag = noteMessageNoTag;
		nc.type = type;
		nc.hasPass = hasPass;
		nc.isSelected = isSelected;
		nc.isDone = isDone;
		nc.isRemoved = isRemoved;
		nc.alarmNum = alarmNum;
		nc.isRepeat = isRepeat;
		nc.syncStatus = syncStatus;
		nc.eventStartMS = eventStartMS;
		nc.eventEndMS = eventEndMS;
		nc.attachmentID = attachmentID;
		nc.attachmentNum = attachmentNum;
		nc.attachmentPath = attachmentPath;
		nc.attachmentVersion = attachmentVersion;
		nc.sortMS = sortMS;
		return nc;
	}

	/**
	 * JSON for logging. It omits noteMessageNoTag, isSelected and isRemoved and skips dayKey when
	 * it is -1. On a JSONException it returns whatever was added before the failure.
	 */
	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("storeID", storeID);
			obj.put("noteID", noteID);
			if (dayKey != -1)
				obj.put("dayKey", dayKey);
			obj.put("createMS", createMS);
			obj.put("createDevice", createDevice);
			obj.put("createLocation", createLocation ? 1 : 0);
			obj.put("modifyMS", modifyMS);
			obj.put("modifyDevice", modifyDevice);
			obj.put("modifyLocation", modifyLocation ? 1: 0);
			obj.put("noteMessage", noteMessage);
			obj.put("type", type);
			if (hasPass) {
				obj.put("hasPass", 1);
			} else {
				obj.put("hasPass", 0);
			}
			obj.put("completeState", isDone);
			obj.put("alarmNum", alarmNum);
			if (isRepeat) {
				obj.put("isRepeat", 1);
			} else {
				obj.put("isRepeat", 0);
			}
			obj.put("syncStatus", syncStatus);
			if (type == 1) { // note == 0, event == 1
				obj.put("eventMS", eventStartMS);
				obj.put("eventEndMS", eventEndMS);
			}
			obj.put("attachmentID", attachmentID);
			obj.put("attachmentNum", attachmentNum);
			obj.put("attachmentPath", attachmentPath);
			obj.put("attachmentVersion", attachmentVersion);
			obj.put("sortMS", sortMS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
