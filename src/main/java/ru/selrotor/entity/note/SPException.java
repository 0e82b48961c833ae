/*
 * Pairs an id with a timestamp ts and converts single items and lists to and from Gson JSON under
 * the keys id and ts.
 */
package ru.selrotor.entity.note;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.entity.SPObject;

public class SPException extends SPObject {

	private static final String LOG_TAG = SPException.class.getSimpleName();

	public String id;
	public long   ts;

	public SPException () {
		this.id = "";
		this.ts = 0;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	/**
	 * Both keys must exist; a missing one makes get return null, and the getAs call then throws.
	 */
	public SPException(JsonObject obj) {
		this.id = obj.get("id").getAsString();
		this.ts = obj.get("ts").getAsLong();
	}

	@Override
	public JsonObject toJson() {
		final JsonObject obj = new JsonObject();
		obj.addProperty("id", this.id);
		obj.addProperty("ts", this.ts);
		return obj;
	}

	public static JsonArray toJsonArray(List<SPException> list) {
		final JsonArray array = new JsonArray();
		for (SPException se : list) {
			array.add(se.toJson());
		}
		return array;
	}

	/**
	 * Every element must be a JSON object carrying id and ts, or the conversion throws.
	 */
	public static List<SPException> toList(JsonArray array) {
		List<SPException> list = new ArrayList<>();
		for (JsonElement el : array)
			list.add(new SPException(el.getAsJsonObject()));
		return list;
	}

	@Override
	protected SPException clone() {
		SPException se = new SPException();
		se.id = this.id;
		se.ts = this.ts;
		return se;
	}
}
