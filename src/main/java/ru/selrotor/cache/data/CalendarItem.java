/*
 * Holds one note or event as a block on a day calendar. Its vertical position is kept as fractions
 * of a day, and events also get a 96-cell occupancy map. Items are built from a NoteCell with
 * fromNoteCell or read from a database row by the Cursor constructor, and getContentValues writes
 * the same columns back. setDayStartMS ties an item to one day: it clips the item's times into
 * offsets within that day and, for events only, rebuilds dayLoad through computeDayLoad.
 */
package ru.selrotor.cache.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import params.EMP;

import ru.selrotor.cache.CacheUtils;
import ru.selrotor.utils.TextUtils;

public class CalendarItem {
	private static final String LOG_TAG = CalendarItem.class.getSimpleName();
	/**
	 * Fifteen minutes in milliseconds (900000); fromNoteCell gives notes, which have no end time,
	 * this length.
	 */
	public static final int DEFAULT_NOTE_DURATION = (int) TimeUnit.MINUTES.toMillis(15);

	// database fileds
	public String noteID;
	public String storeID;
	public int dayKey;
	/**
	 * Start of the day the item is shown on. It stays 0 until setDayStartMS runs, and it is
	 * neither read from nor written to the database row.
	 */
	long dayStartMS = 0;
	public String noteMessage;
	public int type; // 0 - note/task; 1 - event
	public boolean isProtected;
	public boolean isRepeat;
	public boolean isEditing;
	public String attachmentID;
	public int attachmentNum;
	public String attachmentPath;
	public int attachmentVersion;
	public int syncStatus;
	// one cell per quarter hour of the day
	public int dayLoad[] = new int[96];
	public int dayIndex;
	public RectF rect;
	public long itemStartMS;
	public long itemEndMS;

	// other fields
	public Map<Integer, Boolean> checkBoxPositions;
	/**
	 * Item start and end in milliseconds from dayStartMS, set by setDayStartMS and clipped on
	 * whichever side crosses the day edge.
	 */
	public long offsetStart;
	public long offsetEnd;
	public boolean showImage = true;
	public Bitmap attachmentImage;

	private CalendarItem() {
	}

	/**
	 * Reads one calendar row. dayStartMS and the offsets are not restored, so call setDayStartMS
	 * before relying on them.
	 */
	public CalendarItem(Cursor cursor) {
		noteID = cursor.getString(cursor.getColumnIndex("noteID"));
		storeID = cursor.getString(cursor.getColumnIndex("storeID"));
		dayKey = cursor.getInt(cursor.getColumnIndex("dayKey"));
		// Only leading and trailing runs of newlines are stripped; inner newlines stay.
		noteMessage = cursor.getString(cursor.getColumnIndex("noteMessage")).replaceAll("^\n{1,}", "").
				replaceAll("\n{1,}$", "");
		type = cursor.getInt(cursor.getColumnIndex("type"));
		isProtected = cursor.getInt(cursor.getColumnIndex("isProtected")) == 1;
		isRepeat = cursor.getInt(cursor.getColumnIndex("isRepeat")) == 1;
		isEditing = cursor.getInt(cursor.getColumnIndex("isEditing")) == 1;
		attachmentID = cursor.getString(cursor.getColumnIndex("attachmentID"));
		attachmentNum = cursor.getInt(cursor.getColumnIndex("attachmentNum"));
		attachmentPath = cursor.getString(cursor.getColumnIndex("attachmentPath"));
		attachmentVersion = cursor.getInt(cursor.getColumnIndex("attachmentVersion"));
		syncStatus = cursor.getInt(cursor.getColumnIndex("syncStatus"));
		float rectLeft = cursor.getFloat(cursor.getColumnIndex("rectLeft"));
		float rectTop = cursor.getFloat(cursor.getColumnIndex("rectTop"));
		float rectRight = cursor.getFloat(cursor.getColumnIndex("rectRight"));
		float rectBottom = cursor.getFloat(cursor.getColumnIndex("rectBottom"));
		rect = new RectF(rectLeft, rectTop, rectRight, rectBottom);
		dayIndex = cursor.getInt(cursor.getColumnIndex("dayIndex"));
		itemStartMS = cursor.getLong(cursor.getColumnIndex("startMS"));
		itemEndMS = cursor.getLong(cursor.getColumnIndex("endMS"));
		dayLoad = CacheUtils.convertStringToIntArray(cursor.getString(cursor.getColumnIndex("dayLoad")));
	}

	/**
	 * Booleans go out as 1/0 to match the == 1 checks in the Cursor constructor, and the item
	 * times go under the startMS and endMS columns.
	 */
	public ContentValues getContentValues() {
		ContentValues val = new ContentValues();
		val.put("noteID", noteID);
		val.put("storeID", storeID);
		val.put("dayKey", dayKey);
		val.put("noteMessage", noteMessage);
		val.put("type", type);
		val.put("isProtected", isProtected ? 1 : 0);
		val.put("isRepeat", isRepeat ? 1 : 0);
		val.put("isEditing", isEditing ? 1 : 0);
		val.put("attachmentID", attachmentID);
		val.put("attachmentNum", attachmentNum);
		val.put("attachmentPath", attachmentPath);
		val.put("attachmentVersion", attachmentVersion);
		val.put("syncStatus", syncStatus);
		val.put("rectLeft", rect.left);
		val.put("rectTop", rect.top);
		val.put("rectRight", rect.right);
		val.put("rectBottom", rect.bottom);
		val.put("startMS", itemStartMS);
		val.put("endMS", itemEndMS);
		val.put("dayIndex", dayIndex);
		val.put("dayLoad", CacheUtils.convertIntArrayToString(dayLoad));
		return val;
	}

	public static CalendarItem fromNoteCell(NoteCell cell, long dayStartMS) {
		CalendarItem item = new CalendarItem();
		item.storeID = cell.storeID;
		item.noteID = cell.noteID;
		item.dayKey = cell.dayKey;
		item.noteMessage = TextUtils.prepareForCalendar(cell.noteMessage);
		item.type = cell.type;
		item.isProtected = cell.hasPass;
		item.isRepeat = cell.isRepeat;
		item.isEditing = false;
		item.attachmentID = cell.attachmentID;
		item.attachmentNum = cell.attachmentNum;
		item.attachmentPath = cell.attachmentPath;
		item.attachmentVersion = cell.attachmentVersion;
		item.syncStatus = cell.syncStatus;
		item.dayStartMS = dayStartMS;
		// An event's end is pulled back one second. That way an event ending exactly at 10:00 ends
		// at 09:59:59 and marks cell 39, not also cell 40 (10:00 to 10:15).
		if (cell.type == 1) {
			item.itemStartMS = cell.eventStartMS;
			item.itemEndMS = cell.eventEndMS - 1000;
		} else {
			item.itemStartMS = cell.modifyMS;
			item.itemEndMS = cell.modifyMS + DEFAULT_NOTE_DURATION;
		}
		// Must follow the start and end assignments, because the offsets and dayLoad are derived
		// from them.
		item.setDayStartMS(item.dayStartMS);
		item.rect = new RectF();
		item.rect.left = 0f;
		// top and bottom are fractions of a day from dayStartMS, so a 06:00 start gives 0.25. They
		// are not clipped, so an item that crosses the day edge gets values below 0 or above 1.
		item.rect.top = (float) (item.itemStartMS - item.dayStartMS) / TimeUnit.DAYS.toMillis(1);
		item.rect.right = 1f;
		item.rect.bottom = (float) (item.itemEndMS - item.dayStartMS) / TimeUnit.DAYS.toMillis(1);
		return item;
	}

	/**
	 * Marks the quarter-hour cells from offsetStart to offsetEnd, both inclusive. Example: 09:00
	 * to 10:30 gives 32400000 / 900000 = 36 and 37800000 / 900000 = 42, so cells 36 through 42
	 * become 1.
	 */
	public void computeDayLoad() {
		long quarterHour = TimeUnit.MINUTES.toMillis(15);
		int startHalfHour = (int) (offsetStart / quarterHour);
		int endHalfHour = (int) (offsetEnd / quarterHour);
		// An end clipped to a full day divides to 96, one past the last cell.
		if (endHalfHour == 96) {
			endHalfHour = 95;
		}
		// A fresh array replaces the old one instead of clearing it, so a clone that shares the
		// previous array is left untouched.
		dayLoad = new int[96];
		for (int j = startHalfHour; j <= endHalfHour; j++) {
			dayLoad[j] = 1;
		}
	}

	public void setDayStartMS(long ms) {
		dayStartMS = ms;
		long dayEndMS = dayStartMS + TimeUnit.DAYS.toMillis(1);
		// An item that began on an earlier day starts at offset 0, and one that ends after this
		// day ends at a full day, so a multi-day event covers only its share of this day.
		if (itemStartMS > dayStartMS) {
			offsetStart = itemStartMS - dayStartMS;
		} else {
			offsetStart = 0;
		}
		if (itemEndMS > dayEndMS) {
			offsetEnd = TimeUnit.DAYS.toMillis(1);
		} else {
			offsetEnd = itemEndMS - dayStartMS;
		}
		EMP.d(LOG_TAG, "dayStartMS:" + ms +
				", itemsStartMS:" + itemStartMS +
				", itemEndMS:" + itemEndMS +
				", dayEndMS:" + dayEndMS);
		// Only events get a computed dayLoad; notes keep the array they already hold.
		if (type == 1) {
			computeDayLoad();
		}
	}

	/**
	 * Gives the copy its own RectF but shares the same dayLoad array. checkBoxPositions, showImage
	 * and attachmentImage are not copied, so the copy has null, true and null.
	 */
	@Override
	public CalendarItem clone() {
		CalendarItem cc = new CalendarItem();
		cc.noteID = noteID;
		cc.storeID = storeID;
		cc.dayKey = dayKey;
		cc.dayStartMS = dayStartMS;
		cc.noteMessage = noteMessage;
		cc.type = type;
		cc.isProtected = isProtected;
		cc.isRepeat = isRepeat;
		cc.isEditing = isEditing;
		cc.attachmentID = attachmentID;
		cc.attachmentNum = attachmentNum;
		cc.attachmentPath = attachmentPath;
		cc.attachmentVersion = attachmentVersion;
		cc.syncStatus = syncStatus;
		cc.offsetStart = offsetStart;
		cc.offsetEnd = offsetEnd;
		cc.itemStartMS = itemStartMS;
		cc.itemEndMS = itemEndMS;
		cc.dayLoad = dayLoad;
		cc.dayIndex = dayIndex;
		cc.rect = new RectF(rect);
		return cc;
	}

	/**
	 * Equality is identity, so a distinct instance with identical fields is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CalendarItem)) {
			return false;
		}
		if (this == o)
			return true;
		return false;
	}


	/**
	 * JSON of the stored fields, with dayStartMS added only when nonzero. Any exception, including
	 * one from a null rect, is logged and yields an empty string.
	 */
	@Override
	public String toString() {
		JSONObject val = new JSONObject();
		try {
			val.put("noteID", noteID);
			val.put("storeID", storeID);
			val.put("dayKey", dayKey);
			if (dayStartMS != 0) {
				val.put("dayStartMS", dayStartMS);
			}
			val.put("noteMessage", noteMessage);
			val.put("type", type);
			val.put("isProtected", isProtected ? 1 : 0);
			val.put("isRepeat", isRepeat ? 1 : 0);
			val.put("isEditing", isEditing ? 1 : 0);
			val.put("attachmentID", attachmentID);
			val.put("attachmentNum", attachmentNum);
			val.put("attachmentPath", attachmentPath);
			val.put("attachmentVersion", attachmentVersion);
			val.put("syncStatus", syncStatus);
			val.put("rectLeft", rect.left);
			val.put("rectTop", rect.top);
			val.put("rectRight", rect.right);
			val.put("rectBottom", rect.bottom);
			val.put("startMS", itemStartMS);
			val.put("endMS", itemEndMS);
			val.put("dayLoad", CacheUtils.convertIntArrayToString(dayLoad));
			val.put("dayIndex", dayIndex);
		} catch (Exception e) {
			EMP.e(LOG_TAG, e.getLocalizedMessage());
			return "";
		}
		return val.toString();
	}
}
