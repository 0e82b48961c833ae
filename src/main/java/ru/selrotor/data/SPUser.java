/*
 * Extends the common entity with the user's devices, keyed by device ID. The map is written as a
 * JSON object both in the entity's JSON and, as text, in the "devices" database column. Parsing
 * from JSON or from a cursor first fills a blank user through SPEntity.parse, then replaces the
 * device map from that object.
 */
package ru.selrotor.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import ru.selrotor.entity.SPEntity;

/**
 * The user as an entity: owner of himself, with the devices he works from, keyed by device ID.
 */
public class SPUser extends SPEntity {

	public Map<String, SPDeviceInfo> devices = new HashMap<String, SPDeviceInfo>();

	/**
	 * Blank user handed to SPEntity.parse, which fills in the common fields.
	 */
	private SPUser() {
		super();
	}

	public SPUser(String userID) {
		super();
		this.id = userID;
		this.type = "user";
		// A user is his own owner, so his ID serves as both id and ownerID.
		this.ownerID = userID;
		this.status = 1;
		this.shared = 0;
	}

	@Override
	public JsonObject toJson() {
		JsonObject json = super.toJson();
		json.add("devices", devicesToJson());
		return json;
	}

	private JsonObject devicesToJson() {
		JsonObject obj = new JsonObject();
		for (Map.Entry<String, SPDeviceInfo> entry : devices.entrySet()) {
			obj.add(entry.getKey(), entry.getValue().toJson());
		}
		return obj;
	}

	private void parseDevices(JsonObject obj) {
		// The map is replaced, not merged, so any device missing from obj is dropped.
		devices = new HashMap<String, SPDeviceInfo>();
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			devices.put(entry.getKey(), SPDeviceInfo.parse(entry.getValue().getAsJsonObject()));
		}
	}

	/** As SPNote, the sync column holds 0 for a synced user. */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = super.getContentValues();
		cv.put("devices", devicesToJson().toString());
		cv.put("sync", this.sync ? 0 : 1);
		return cv;
	}

	public static SPUser parse(JsonObject json) {
		SPUser user = (SPUser) SPEntity.parse(json, new SPUser());
		// Without a "devices" object the user keeps an empty map.
		if (json.has("devices") && json.get("devices").isJsonObject()) {
			user.parseDevices(json.get("devices").getAsJsonObject());
		}
		return user;
	}

	public static SPUser parse(Cursor cr) {
		SPUser user = (SPUser) SPEntity.parse(cr, new SPUser());
		String devices = cr.getString(cr.getColumnIndex("devices"));
		if (devices != null) {
			user.parseDevices(new JsonParser().parse(devices).getAsJsonObject());
		}
		user.sync = cr.getInt(cr.getColumnIndex("sync")) == 0;
		return user;
	}
}
