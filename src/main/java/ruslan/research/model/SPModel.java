/*
 * Keeps a static registry of record models, each identified by a name and described by three
 * parallel maps: the set of field keys, the SPTypes code for each key, and a JsonObject of default
 * values. The static initializer fills the geo, deviceInfo, relation, attachment and note models
 * once, when the class is first used. Afterwards the public getters hand out these shared
 * structures, which SPRestoreUtils.restoreFromModel reads to fill in and type-check entity fields.
 */
package ruslan.research.model;

import static ruslan.research.model.SPTypes.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SPModel
{
	// models
	private static Map<String, Set<String>> keys = new HashMap<String, Set<String>>();
	private static Map<String, Map<String, Integer>> types = new HashMap<String, Map<String, Integer>>();
	private static Map<String, JsonObject> values = new HashMap<String, JsonObject>();

	static
	{

		//
		// GEO
		//
		createModel("geo");
		// The String overload stores the default as the JSON string "0.0", not a number, and
		// restoreDouble accepts either form.
		put("geo", "lat", T_DOUBLE, "0.0");
		put("geo", "lng", T_DOUBLE, "0.0");
		put("geo", "acc", T_DOUBLE, "0.0");
		put("geo", "inf", T_OBJECT, new JsonObject());

		//
		// DEVICE INFO
		//
		createModel("deviceInfo");
		put("deviceInfo", "ID", T_STRING, "");
		put("deviceInfo", "name", T_STRING, "");
		put("deviceInfo", "platform", T_INTEGER, 1);
		put("deviceInfo", "model", T_STRING, "");

		//
		// RELATION
		//
		createModel("relation"); // object
		put("relation", "type", T_STRING, "");
		put("relation", "ID", T_STRING, "");
		put("relation", "srvTS", T_INTEGER, 0);

		//
		// ATTACHMENT
		//
		createModel("attachment"); // object

		put("attachment", "ID", T_STRING, "");
		put("attachment", "title", T_STRING, "");
		put("attachment", "desc", T_STRING, "");
		put("attachment", "file_name", T_STRING, "");
		put("attachment", "file_contentType", T_STRING, "");
		put("attachment", "file_size", T_INTEGER, 0);
		put("attachment", "file_mTS", T_INTEGER, 0);
		put("attachment", "file_fileUploaded", T_INTEGER, 0);
		put("attachment", "file_ver", T_INTEGER, 1);
		put("attachment", "file_info", T_STRING, "");
		put("attachment", "preview_size", T_INTEGER, 0);
		put("attachment", "preview_ver", T_INTEGER, 0);
		put("attachment", "devID", T_STRING, "");

		//
		// NOTE
		//
		createModel("note"); // object

		put("note", "ID", T_STRING, "");
		put("note", "type", T_STRING, "");
		put("note", "ownerID", T_STRING, "");
		put("note", "status", T_INTEGER, 1);
		put("note", "shared", T_INTEGER, 0);
		put("note", "history", T_OBJECT, new JsonObject());
		put("note", "relations", T_ARRAY, new JsonArray());
		put("note", "message", T_STRING, "");
		put("note", "complete", T_INTEGER, 0);
		put("note", "event_enable", T_INTEGER, 0);
		put("note", "event_start_TS", T_INTEGER, 0);
		put("note", "event_end_TS", T_INTEGER, 0);
		put("note", "event_tz_name", T_STRING, "");
		put("note", "event_alarms", T_ARRAY, new JsonArray());
		put("note", "event_repeat_type", T_INTEGER, 0);
		put("note", "event_repeat_expDay", T_INTEGER, 0);
		put("note", "event_repeat_rules", T_ARRAY, new JsonArray());
		put("note", "event_repeat_exceptions", T_ARRAY, new JsonArray());
		// Unlike the geo model these coordinates are typed T_STRING, so during restore a numeric
		// value such as 12.5 is replaced by the default "0.0", while the string "12.5" is kept.
		put("note", "event_geo_lat", T_STRING, "0.0");
		put("note", "event_geo_lng", T_STRING, "0.0");
		put("note", "event_geo_acc", T_STRING, "0.0");
		put("note", "event_geo_inf", T_OBJECT, new JsonObject());
		put("note", "pwd", T_STRING, ""); // hash
		put("note", "smart", T_OBJECT, new JsonObject());
		put("note", "attachments", T_ARRAY, new JsonArray());
		put("note", "create_TS", T_INTEGER, 0);
		put("note", "create_srvTS", T_INTEGER, 0);
		put("note", "create_devID", T_STRING, "");
		put("note", "create_geo_lat", T_STRING, "0.0");
		put("note", "create_geo_lng", T_STRING, "0.0");
		put("note", "create_geo_acc", T_STRING, "0.0");
		put("note", "create_geo_inf", T_OBJECT, new JsonObject());
		put("note", "modify_TS", T_INTEGER, 0); // which type?
		put("note", "modify_srvTS", T_INTEGER, 0); // which type?
		put("note", "modify_devID", T_STRING, "");
		put("note", "modify_geo_lat", T_STRING, "0.0"); // which type?
		put("note", "modify_geo_lng", T_STRING, "0.0"); // which type?
		put("note", "modify_geo_acc", T_STRING, "0.0"); // which type?
		put("note", "modify_geo_inf", T_OBJECT, new JsonObject());
		put("note", "strucVer", T_STRING, "2.0"); // which type?
		put("note", "cmdTS", T_STRING, "0.0"); // which type?
	}

	/**
	 * Must run before any put for the same name, because put looks up the per-model collections
	 * and throws NullPointerException for a name that was never created. Calling it again for an
	 * existing name replaces all three entries with empty ones.
	 */
	private static void createModel(String name)
	{
		Set<String> set = new HashSet<String>();
		keys.put(name, set);

		Map<String, Integer> map = new HashMap<String, Integer>();
		types.put(name, map);

		JsonObject obj = new JsonObject();
		values.put(name, obj);
	}

	/**
	 * Returns the set held by the registry itself, not a copy, or null for an unknown name.
	 */
	public static Set<String> getKeys(String name)
	{
		return keys.get(name);
	}

	public static Map<String, Integer> getTypes(String name)
	{
		return types.get(name);
	}

	public static JsonObject getValues(String name)
	{
		return values.get(name);
	}

	/**
	 * Repeating a key in one model keeps a single entry in the key set and overwrites its type and
	 * default.
	 */
	private static void put(String modelName, String key, int type, JsonElement value)
	{
		keys.get(modelName).add(key);
		types.get(modelName).put(key, type);
		values.get(modelName).add(key, value);
	}

	private static void put(String modelName, String key, int type, String value)
	{
		put(modelName, key, type, new JsonPrimitive(value));
	}

	/**
	 * Wraps the int as a JSON number primitive, the form used for the T_INTEGER defaults.
	 */
	private static void put(String modelName, String key, int type, int value)
	{
		put(modelName, key, type, new JsonPrimitive(value));
	}

}
