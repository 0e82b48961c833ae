package ru.selrotor.data.parse;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import ru.selrotor.data.SPUser;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.entity.note.SPNote;

/**
 * JSON tools for what comes from the server: templates give the keys an object must have, each
 * with its default, whose JSON type the value is brought to.
 */
public class SPT {

	/** What the sign in screens hand to SPAuthManager. */
	public static final JsonObject authIn = new JsonObject();
	/** What the auth server answers to a sign in. */
	public static final JsonObject authOut = new JsonObject();

	private static final JsonObject note;
	private static final JsonObject user;

	static {
		authIn.addProperty("auth_email", "");
		authIn.addProperty("auth_passwrdHash", "");
		authIn.addProperty("auth_savePasswrd", 0);

		authOut.addProperty("ID", "");
		authOut.addProperty("auth_apiNode", "");
		authOut.addProperty("auth_fileNode", "");
		authOut.addProperty("auth_secretKey", "");
		authOut.add("auth_algorithm", new JsonArray());

		// The entities' own JSON forms, with empty texts, hold every key their parse reads.
		SPNote n = new SPNote();
		n.id = "";
		n.ownerID = "";
		n.message = "";
		note = n.toJson();
		user = new SPUser("").toJson();
	}

	/** Parses an entity by its "type"; null for a type other than note and user. */
	public static SPEntity parse(JsonObject json) {
		JsonElement type = json.get("type");
		StringBuilder err = new StringBuilder();
		if (type != null && "note".equals(type.getAsString())) {
			// The input is first brought to the note's form, so parse finds each key with the JSON
			// type it reads.
			return SPNote.parse((JsonObject) updateJsonElement(null, json, note, err, false));
		}
		if (type != null && "user".equals(type.getAsString())) {
			return SPUser.parse((JsonObject) updateJsonElement(null, json, user, err, false));
		}
		return null;
	}

	public static JsonElement deepCopy(JsonElement element) {
		return element.deepCopy();
	}

	public static void skipJsonElement(JsonReader jr) throws IOException {
		jr.skipValue();
	}

	/**
	 * Returns a copy of src with the form of tpl: a missing or unfitting value becomes the
	 * template's default, a number, boolean or text is converted to the template's kind (true to
	 * 1, 5 to "5", "5" to 5), an object is filled key by key, and the elements of an array follow
	 * the first element of the template's array, if it has one. Each default used is noted in err.
	 * With trim, keys the template lacks are dropped.
	 */
	public static JsonElement updateJsonElement(Context ct, JsonElement src, JsonElement tpl, StringBuilder err,
			boolean trim) {
		if (tpl.isJsonObject()) {
			if (src == null || !src.isJsonObject()) {
				return byDefault(src, tpl, err);
			}
			// Works on a copy so src stays untouched; each template key is then replaced by its
			// fitted value.
			JsonObject obj = src.getAsJsonObject().deepCopy();
			JsonObject tplObj = tpl.getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : tplObj.entrySet()) {
				obj.add(entry.getKey(), updateJsonElement(ct, obj.get(entry.getKey()), entry.getValue(), err, trim));
			}
			if (trim) {
				// The keys are copied first, since removing from the object while iterating its
				// keySet would fail.
				for (String key : new ArrayList<String>(obj.keySet())) {
					if (!tplObj.has(key)) {
						obj.remove(key);
					}
				}
			}
			return obj;
		}
		if (tpl.isJsonArray()) {
			if (src == null || !src.isJsonArray()) {
				return byDefault(src, tpl, err);
			}
			JsonArray tplArr = tpl.getAsJsonArray();
			JsonArray arr = new JsonArray();
			for (JsonElement element : src.getAsJsonArray()) {
				// An empty template array gives no element form, so elements are copied as they
				// are. With template [0], ["2", true] becomes [2, 1].
				arr.add(tplArr.size() == 0 ? element.deepCopy()
						: updateJsonElement(ct, element, tplArr.get(0), err, trim));
			}
			return arr;
		}
		if (!tpl.isJsonPrimitive()) {
			// A JsonNull template accepts any value and is itself the default.
			return src == null ? tpl.deepCopy() : src.deepCopy();
		}
		if (src == null || !src.isJsonPrimitive()) {
			return byDefault(src, tpl, err);
		}
		JsonPrimitive t = tpl.getAsJsonPrimitive();
		JsonPrimitive s = src.getAsJsonPrimitive();
		if (t.isString()) {
			// A number or boolean becomes text: 5 gives "5", true gives "true".
			return s.isString() ? s : new JsonPrimitive(s.getAsString());
		}
		if (t.isNumber()) {
			if (s.isNumber()) {
				return s;
			}
			if (s.isBoolean()) {
				return new JsonPrimitive(s.getAsBoolean() ? 1 : 0);
			}
			try {
				// Text becomes a number through BigDecimal after trimming, so " 12.5 " gives 12.5;
				// text that is not a number takes the default.
				return new JsonPrimitive(new BigDecimal(s.getAsString().trim()));
			} catch (NumberFormatException e) {
				return byDefault(src, tpl, err);
			}
		}
		if (s.isBoolean()) {
			return s;
		}
		// A boolean template: a number is true unless zero, and text is true only for "true" in
		// any case.
		return new JsonPrimitive(s.isNumber() ? s.getAsDouble() != 0 : Boolean.parseBoolean(s.getAsString()));
	}

	private static JsonElement byDefault(JsonElement src, JsonElement tpl, StringBuilder err) {
		// Each fallback is noted as "src -> tpl"; a missing value shows as null.
		err.append(src).append(" -> ").append(tpl).append('\n');
		return tpl.deepCopy();
	}
}
