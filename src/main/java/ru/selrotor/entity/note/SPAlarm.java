/*
 * Holds one alarm of a note as an offset in delta, plus message, sound and geo fields, and
 * converts it to and from Gson JSON. Only delta goes into the JSON, with an empty meta property
 * beside it. As a result, parse restores delta and leaves message, sound and geo at the
 * no-argument constructor's defaults.
 */
package ru.selrotor.entity.note;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import ru.selrotor.entity.SPGeo;
import ru.selrotor.entity.SPObject;
import ru.selrotor.utils.BNUtils;

public class SPAlarm extends SPObject {

	public long   delta;
	public String message;
	public String sound;
	public SPGeo  geo;

	public SPAlarm() {
		// -1 is the delta kept when no offset is given.
		this.delta = -1;
		this.message = "";
		this.sound = "";
		this.geo = new SPGeo();
	}

	public SPAlarm(int delta) {
		this.delta = delta;
		this.message = "";
		this.sound = "";
		this.geo = new SPGeo();
	}

	@Override
	public JsonObject toJson() {
		JsonObject obj = new JsonObject();
		obj.addProperty("delta", delta);
		obj.addProperty("meta", "");
		return obj;
	}

	public static SPAlarm parse(JsonObject obj) {
		SPAlarm alarm = new SPAlarm();
		alarm.delta = obj.get("delta").getAsLong();
		return alarm;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	/**
	 * Elements without a delta key are skipped; an element that is not a JSON object makes
	 * getAsJsonObject throw.
	 */
	public static ArrayList<SPAlarm> parse(JsonArray arr) {
		ArrayList<SPAlarm> list = new ArrayList<>(0);
		for (JsonElement obj : arr) {
			if (obj.getAsJsonObject().has("delta")) list.add(parse(obj.getAsJsonObject()));
		}
		return list;
	}

	@Override
	public SPAlarm clone() {
		SPAlarm alarm = new SPAlarm();
		alarm.delta = this.delta;
		alarm.message = this.message;
		alarm.sound = this.sound;
		// message and sound are shared strings, while geo goes through SPGeo.clone().
		alarm.geo = this.geo.clone();
		return alarm;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is SPAlarm.
	 */
	public boolean equals(SPAlarm obj) {
		return this.delta == obj.delta 
				&& BNUtils.equals(this.message, obj.message) 
				&& BNUtils.equals(this.sound, obj.sound) 
				&& BNUtils.equals(this.geo, obj.geo);
	}
}
