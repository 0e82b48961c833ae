/*
 * Maps a note JsonObject onto ContentValues whose keys match the column names of the note table.
 */
package ruslan.research.db;

import android.content.ContentValues;

import com.google.gson.JsonObject;

public class SPEntityConverter {

	/**
	 * Every listed key is read with get, so a missing key yields null and the chained call throws
	 * a NullPointerException. A value of the wrong JSON kind makes getAsInt or getAsString throw.
	 * Table columns not listed here, such as is_cached and sync, are left unset.
	 */
	public ContentValues convert(JsonObject note) {
		ContentValues cv = new ContentValues();
		cv.put("ID", note.get("ID").getAsString());
		cv.put("type", note.get("type").getAsString());
		cv.put("ownerID", note.get("ownerID").getAsString());
		cv.put("status", note.get("status").getAsInt());
		cv.put("shared", note.get("shared").getAsInt());
		// history and relations are stored as their JSON text through toString, so nested objects
		// and arrays survive as strings. A JSON string value keeps its quotes: abc becomes "abc"
		// with the quote marks.
		cv.put("history", note.get("history").toString());
		cv.put("relations", note.get("relations").toString());

		//CREATE
		cv.put("create_TS", note.get("create_TS").getAsInt());
		// Timestamps are read with getAsInt, so each must fit in a 32-bit int, up to 2147483647.
		cv.put("create_srvTS", note.get("create_srvTS").getAsInt());
		cv.put("create_devID", note.get("create_devID").getAsString());
		cv.put("create_geo_lat", note.get("create_geo_lat").getAsString());
		cv.put("create_geo_lng", note.get("create_geo_lng").getAsString());
		cv.put("create_geo_acc", note.get("create_geo_acc").getAsString());
		cv.put("create_geo_inf", note.get("create_geo_inf").toString());

		//MODIFY
		cv.put("modify_TS", note.get("modify_TS").getAsInt());
		cv.put("modify_srvTS", note.get("modify_srvTS").getAsInt());
		cv.put("modify_devID", note.get("modify_devID").getAsString());
		cv.put("modify_geo_lat", note.get("modify_geo_lat").getAsString());
		cv.put("modify_geo_lng", note.get("modify_geo_lng").getAsString());
		cv.put("modify_geo_acc", note.get("modify_geo_acc").getAsString());
		cv.put("modify_geo_inf", note.get("modify_geo_inf").toString());

		//OTHER
		cv.put("strucVer", note.get("strucVer").getAsString());
		cv.put("cmdTS", note.get("cmdTS").getAsString());

		//INFO
		cv.put("message", note.get("message").getAsString());
		cv.put("complete", note.get("complete").getAsInt());

		//EVENT
		cv.put("event_enable", note.get("event_enable").getAsInt());
		// The event_* timestamp columns are declared TEXT, so SQLite's type affinity stores these
		// ints as text.
		cv.put("event_start_TS", note.get("event_start_TS").getAsInt());
		cv.put("event_end_TS", note.get("event_end_TS").getAsInt());
		cv.put("event_tz_name", note.get("event_tz_name").getAsString());
		cv.put("event_alarms", note.get("event_alarms").toString());
		cv.put("event_repeat_type", note.get("event_repeat_type").getAsInt());
		cv.put("event_repeat_expDay", note.get("event_repeat_expDay").getAsInt());

		//GEO
		cv.put("event_geo_lat", note.get("event_geo_lat").getAsString());
		cv.put("event_geo_lng", note.get("event_geo_lng").getAsString());
		cv.put("event_geo_acc", note.get("event_geo_acc").getAsString());
		cv.put("event_geo_inf", note.get("event_geo_inf").toString());

		//OTHER
		cv.put("pwd", note.get("pwd").getAsString());
		cv.put("smart", note.get("smart").toString());
		cv.put("attachments", note.get("attachments").toString());

		// The caller passes the result to a provider insert, either directly or inside a batch
		// operation.
		return cv;
   }	// convert

}
