/*
 * Holds one device's ID, name, platform, model and OS, and converts it to and from a JSON object
 * under the keys ID, name, platform, model and os.
 */
package ru.selrotor.data;

import com.google.gson.JsonObject;

/**
 * One device of the user, as kept in the devices of SPUser.
 */
public class SPDeviceInfo {

	public String devID = "";
	public String devName = "";
	public String model = "";
	public String os = "";
	public int platform;

	public JsonObject toJson() {
		JsonObject obj = new JsonObject();
		obj.addProperty("ID", devID);
		obj.addProperty("name", devName);
		obj.addProperty("platform", platform);
		obj.addProperty("model", model);
		obj.addProperty("os", os);
		return obj;
	}

	public static SPDeviceInfo parse(JsonObject obj) {
		SPDeviceInfo info = new SPDeviceInfo();
		// A missing key leaves the field at its default, "" for the texts and 0 for platform, so a
		// partial object still parses.
		if (obj.has("ID")) info.devID = obj.get("ID").getAsString();
		if (obj.has("name")) info.devName = obj.get("name").getAsString();
		if (obj.has("platform")) info.platform = obj.get("platform").getAsInt();
		if (obj.has("model")) info.model = obj.get("model").getAsString();
		if (obj.has("os")) info.os = obj.get("os").getAsString();
		return info;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
