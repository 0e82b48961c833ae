/*
 * Maps between stored integer codes and enums for entity state and sync state. It also reads typed
 * values from cursor columns and from Gson JSON objects. The JSON readers return a default for a
 * missing or malformed field, and the string and int readers append the field name to a caller's
 * StringBuilder, so one parse can collect every bad field. Two string helpers build SQL IN lists.
 */
package ru.selrotor.data;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

public class SPDataUtils {

	public static final int STATE_DOWNLOAD = -1;

	// Status
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_TRASH = 30;
	public static final int STATE_DRAFT = 50;
	public static final int STATE_TEMP_REMOVE = 75;
	public static final int STATE_REMOVE = 100;

	// Sync
	public static final int SYNC_LOCK = -1;
	public static final int SYNC_NEW = 0;
	public static final int SYNC_UNSYNC = 5;
	public static final int SYNC_SYNC = 10;

	public static enum StateStatus {
		ACTIVE, TRASH, DRAFT, TEMP_REMOVE, REMOVE, DOWNLOAD
	};

	public static enum SyncStatus {
		NEW, UNSYNC, SYNC, LOCK
	};

	/**
	 * Codes not listed, 50 included, map to DRAFT, so 7 also yields DRAFT; the six listed codes
	 * round-trip with the overload below.
	 */
	public static StateStatus getStateStatus(int st) {
		return st == STATE_TRASH ? StateStatus.TRASH : st == STATE_REMOVE ? StateStatus.REMOVE : st == STATE_TEMP_REMOVE ? StateStatus.TEMP_REMOVE : st == STATE_DOWNLOAD ? StateStatus.DOWNLOAD
				: st == STATE_ACTIVE ? StateStatus.ACTIVE : StateStatus.DRAFT;
	}

	public static int getStateStatus(StateStatus st) {
		return st.equals(StateStatus.TRASH) ? STATE_TRASH : st.equals(StateStatus.REMOVE) ? STATE_REMOVE : st.equals(StateStatus.TEMP_REMOVE) ? STATE_TEMP_REMOVE : st
				.equals(StateStatus.DOWNLOAD) ? STATE_DOWNLOAD : st.equals(StateStatus.ACTIVE) ? STATE_ACTIVE : STATE_DRAFT;
	}

	/**
	 * Codes not listed become NEW, so both 0 and 3 yield NEW.
	 */
	public static SyncStatus getSyncStatus(int st) {
		return st == SYNC_UNSYNC ? SyncStatus.UNSYNC : st == SYNC_SYNC ? SyncStatus.SYNC : st == SYNC_LOCK ? SyncStatus.LOCK : SyncStatus.NEW;
	}

	public static int getSyncStatus(SyncStatus st) {
		// NEW, like any other unmatched value, maps to 0.
		return st.equals(SyncStatus.UNSYNC) ? SYNC_UNSYNC : st.equals(SyncStatus.SYNC) ? SYNC_SYNC : st.equals(SyncStatus.LOCK) ? SYNC_LOCK : SYNC_NEW;
	}

	public static String getS(Cursor cr, String column) {
		// The column must be in the cursor's projection, because getColumnIndex gives -1
		// otherwise; the same holds for the getters below.
		int index = cr.getColumnIndex(column);
		return cr.getString(index);

	}

	public static int getI(Cursor cr, String column) {
		int index = cr.getColumnIndex(column);
		return cr.getInt(index);
	}

	public static long getL(Cursor cr, String column) {
		int index = cr.getColumnIndex(column);
		return cr.getLong(index);
	}

	public static boolean getB(Cursor cr, String column) {
		int index = cr.getColumnIndex(column);
		// Reads the column as text, so it is true only for "true" in any letter case; a stored 1
		// reads as "1" and so gives false.
		return Boolean.parseBoolean(cr.getString(index));
	}

	public static double getD(Cursor cr, String column) {
		int index = cr.getColumnIndex(column);
		return cr.getDouble(index);
	}

	/**
	 * A null column raises SPParseException. Text that parses to something other than an object
	 * fails the cast with ClassCastException, and malformed text throws from Gson's parser.
	 */
	public static JsonObject getJSO(Context ct, Cursor cr, String column) throws SPParseException {
		String jsStr = SPDataUtils.getS(cr, column);
		if (jsStr == null) {
			throw new SPParseException("Error of read JsonObject from cursor " + column);
		}
		JsonParser jsonParser = new JsonParser();
		JsonObject json = (JsonObject) jsonParser.parse(jsStr);
		return json;
	}

	/**
	 * Same rules as getJSO, but the parsed value must be a JSON array.
	 */
	public static JsonArray getJSA(Context ct, Cursor cr, String column) throws SPParseException {
		String jsStr = SPDataUtils.getS(cr, column);
		if (jsStr == null) {
			throw new SPParseException("Error of read JsonArray from Cursor " + column);
		}
		JsonParser jsonParser = new JsonParser();
		JsonArray json = (JsonArray) jsonParser.parse(jsStr);
		return json;
	}

	/**
	 * A missing key returns defVal and appends name only if required. A key holding null, an
	 * object or an array appends name and also returns defVal, so {"a":[1]} read as "a" gives
	 * defVal and adds "a" to er. Names are appended with no separator, so failures on "a" and then
	 * "b" leave "ab".
	 */
	public static String getS(Context ct, JsonObject json, String name, String defVal, boolean required, StringBuilder er) {
		String ret = defVal;
		if (json.has(name)) {
			JsonElement el = json.get(name);
			if ((el == null) || !el.isJsonPrimitive()) {
				er.append(name);
			} else {
				try {
					JsonPrimitive val = (JsonPrimitive) el;
					ret = val.getAsString();
				} catch (ClassCastException e) {
					er.append(name);
				}
			}
		} else {
			if (required)
				er.append(name);
		}
		return ret;
	}

	/**
	 * Same rules as the string reader. A string value that is not a number, such as "x", throws
	 * NumberFormatException out of this method.
	 */
	public static int getI(Context ct, JsonObject json, String name, int defVal, boolean required, StringBuilder er) {
		int ret = defVal;
		if (json.has(name)) {
			JsonElement el = json.get(name);
			if ((el == null) || !el.isJsonPrimitive()) {
				er.append(name);
			} else {
				try {
					JsonPrimitive val = (JsonPrimitive) el;
					ret = val.getAsInt();
				} catch (ClassCastException e) {
					er.append(name);
				}
			}
		} else {
			if (required)
				er.append(name);
		}
		return ret;
	}

	/**
	 * Ignores required and er, so a missing or non-primitive field yields defVal with nothing
	 * reported.
	 */
	public static long getL(Context ct, JsonObject json, String name, long defVal, boolean required, StringBuilder er) {
		long ret = defVal;
		if (json.has(name)) {
			JsonElement el = json.get(name);
			if ((el != null) && el.isJsonPrimitive()) {
				try {
					JsonPrimitive val = (JsonPrimitive) el;
					ret = val.getAsLong();
				} catch (ClassCastException e) {
				}
			}
		}
		return ret;
	}

	// Convert List<String> to (value1, value2, ... valueN)
	public static String listToInArray(List<String> al) {
		// Values are joined exactly as given, with no quoting or escaping. For example, ["1","2"]
		// gives "(1,2)", and an empty list gives "()".
		int len = al.size();
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < len; i++) {
			sb.append(al.get(i));
			if (i + 1 < len) {
				sb.append(",");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	public static String jsonToInArray(String src) {
		// Replaces every square bracket with a parenthesis, nested and quoted ones included, so
		// ["a","b"] becomes ("a","b") and any quotes stay in place.
		char[] charArray = src.toCharArray();
		int len = charArray.length;
		for (int i = 0; i < len; i++) {
			if (charArray[i] == '[') {
				charArray[i] = '(';
			}
			if (charArray[i] == ']') {
				charArray[i] = ')';
			}
		}
		String ret = new String(charArray);
		return ret;
	}

}
