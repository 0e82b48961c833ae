/*
 * Holds a single enabled flag, which is stored in JSON as 1 or 0 and defaults to true when the key
 * is missing.
 */
package ru.selrotor.entity.note;

import com.google.gson.JsonObject;

import ru.selrotor.entity.SPObject;

public class SPSmart extends SPObject { 
	public static final String TAG = SPSmart.class.getSimpleName();
	
	public boolean enabled = true;
	
	@Override
	public JsonObject toJson() {
		JsonObject obj = new JsonObject();
		obj.addProperty("enabled", (enabled ? 1 : 0));
		return obj;
	}

	public static SPSmart parse(JsonObject obj) {
		SPSmart smart = new SPSmart();
		if(obj.has("enabled")) {
			// older data stored the flag as a boolean; normalize it to 1/0
			if("true".equals(obj.get("enabled").getAsString()) || 
					"false".equals(obj.get("enabled").getAsString()))
				obj.addProperty("enabled", obj.get("enabled").getAsBoolean() ? 1 : 0);
			// Only a stored 1 means enabled; any other number reads as false. The boolean branch
			// above rewrites the caller's object in place before this read.
			smart.enabled = obj.get("enabled").getAsInt()==1;
		}
		else
			smart.enabled = true;
		
			return smart;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof SPSmart) ? this.enabled == ((SPSmart)o).enabled : false;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
	
	@Override
	protected SPSmart clone() {
		SPSmart c = new SPSmart();
		c.enabled = this.enabled;
		return c;
	}
}
