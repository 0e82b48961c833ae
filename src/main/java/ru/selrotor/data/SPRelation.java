/*
 * Holds one typed link with its server timestamp and converts it to and from JSON under the keys
 * type, ID and srvTS, one at a time or as an array. Copies and comparisons use all three fields.
 */
package ru.selrotor.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import ru.selrotor.entity.SPObject;

/**
 * A link of an entity to another one: its type, its ID and the server time of the link.
 */
public class SPRelation extends SPObject {

	public String type = "";
	public String id = "";
	public long srvTS;

	@Override
	public JsonObject toJson() {
		JsonObject obj = new JsonObject();
		obj.addProperty("type", type);
		obj.addProperty("ID", id);
		obj.addProperty("srvTS", srvTS);
		return obj;
	}

	public static SPRelation parse(JsonObject obj) {
		SPRelation relation = new SPRelation();
		if (obj.has("type")) relation.type = obj.get("type").getAsString();
		if (obj.has("ID")) relation.id = obj.get("ID").getAsString();
		// Missing keys keep the defaults: an empty type and ID, and srvTS 0.
		if (obj.has("srvTS")) relation.srvTS = obj.get("srvTS").getAsLong();
		return relation;
	}

	public static ArrayList<SPRelation> parse(JsonArray arr) {
		ArrayList<SPRelation> list = new ArrayList<SPRelation>();
		for (JsonElement element : arr) {
			// Every array element must be a JSON object; Gson's getAsJsonObject throws on anything
			// else.
			list.add(parse(element.getAsJsonObject()));
		}
		return list;
	}

	@Override
	public SPRelation clone() {
		SPRelation relation = new SPRelation();
		relation.type = type;
		relation.id = id;
		relation.srvTS = srvTS;
		return relation;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SPRelation)) {
			return false;
		}
		SPRelation r = (SPRelation) o;
		return type.equals(r.type) && id.equals(r.id) && srvTS == r.srvTS;
	}

	@Override
	public int hashCode() {
		// Only the ID is hashed. Relations that equals finds equal always share an ID, so the hash
		// stays consistent, while links that differ only in type or time share a bucket.
		return id.hashCode();
	}
}
