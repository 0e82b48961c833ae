/*
 * Brings a raw JSON entity into the shape of a model registered in SPModel. restoreFromModel
 * visits every model key and gives a missing value a deep copy of the default. A present value
 * goes to restoreByType, which keeps it only when its JSON kind fits the key's SPTypes code and
 * otherwise substitutes a copy of the default. Keys outside the model are left alone there, and
 * trimObject removes them when called separately. getEntityType and getEntityStatus read two
 * fields, falling back to null and 1.
 */
package ruslan.research.restore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import ruslan.research.model.SPModel;
import ruslan.research.model.SPTypes;

public abstract class SPRestoreUtils
{
	public static final String TAG = SPRestoreUtils.class.getSimpleName();

	/**
	 * Returns null when type is missing, is not a primitive, or is a number or boolean.
	 */
	public static String getEntityType(JsonObject entity)
	{
		String s = null;
		if(entity.has("type"))
		{
			JsonElement typeElement = entity.get("type");

			if(typeElement.isJsonPrimitive())
			{
				JsonPrimitive typePrimitive = typeElement.getAsJsonPrimitive();

				if(typePrimitive.isString())
				{
					s = typePrimitive.getAsString();
				}
			}
		}

		return s;
	}

	/**
	 * Starts from 1 and keeps it when status is missing, is JSON null, is an object or array, or
	 * is a boolean.
	 */
	public static int getEntityStatus(JsonObject entity)
	{
		int i = 1;

		if(entity.has("status"))
		{
			JsonElement statusElement = entity.get("status");
			if(statusElement.isJsonPrimitive())
			{
				JsonPrimitive statusPrimitive = statusElement.getAsJsonPrimitive();

				if(statusPrimitive.isString() || statusPrimitive.isNumber())
				{
					// A string or numeric status is converted, so "3" and 3 both become 3, and
					// non-numeric text throws NumberFormatException.
					i = statusPrimitive.getAsInt();
				}
			}
		}

		return i;
	}

	/**
	 * Edits rawObject in place, and add replaces any existing value for the key. An unknown
	 * modelName makes the getters return null, and the loop then throws NullPointerException.
	 */
	public static void restoreFromModel(JsonObject rawObject, String modelName)
	{
		Set<String> keys = SPModel.getKeys(modelName);
		Map<String, Integer> types = SPModel.getTypes(modelName);
		JsonObject values = SPModel.getValues(modelName);

		for(String key : keys)
		{
			// find type for this key

			int type = types.get(key);

			// find value from json model
			JsonElement temp = values.get(key);
			// find raw value
			JsonElement raw = rawObject.get(key);

			// find result
			JsonElement result;

			// raw element into raw object not exist
			if(raw == null)
			{
				// A copy rather than the template itself, so later edits to this entity's objects
				// or arrays do not alter the shared SPModel default.
				result = deepCopy(temp);
			}else{
				result = restoreByType(type, raw, temp);
			}

			// replace result
			rawObject.add(key, result);
		}
	}

	/**
	 * Returns the replacement element. For a type code outside the six cases, raw comes back
	 * unchanged, and T_HASH is handled exactly like T_OBJECT.
	 */
	public static JsonElement restoreByType(int type, JsonElement raw, JsonElement temp)
	{
		switch(type)
		{
			case SPTypes.T_OBJECT:
			{
				// convert to object
				JsonObject tempObj = temp.getAsJsonObject();

				// find result
				JsonObject result = restoreObject(raw, tempObj);

				raw = result;

				break;
			}
			case SPTypes.T_HASH:
			{
				// convert to object
				JsonObject tempObj = temp.getAsJsonObject();

				// find result
				JsonObject result = restoreHash(raw, tempObj);

				raw = result;

				break;
			}
			case SPTypes.T_ARRAY:
			{
				// get array
				JsonArray tempArray = temp.getAsJsonArray();

				// find result
				JsonArray result = restoreArray(raw, tempArray);

				raw = result;

				break;
			}
			case SPTypes.T_STRING:
			{
				// get primitive
				JsonPrimitive tempPrim = temp.getAsJsonPrimitive();

				// find result
				JsonPrimitive result = restoreString(raw, tempPrim);

				raw = result;

				break;
			}
			case SPTypes.T_INTEGER:
			{
				// get primitive
				JsonPrimitive tempPrim = temp.getAsJsonPrimitive();

				// find result
				JsonPrimitive result = restoreInteger(raw, tempPrim);

				raw = result;

				break;
			}
			case SPTypes.T_DOUBLE:
			{
				// get primitive
				JsonPrimitive tempPrim = temp.getAsJsonPrimitive();

				// find result
				JsonPrimitive result = restoreDouble(raw, tempPrim);

				raw = result;

				break;
			}
		}

		return raw;
	}

	public static JsonObject restoreObject(JsonElement raw, JsonObject temp)
	{
		// A JSON null or any other non-object raw value gives a fresh copy of the template, for
		// example {} for history.
		return raw.isJsonObject() ? raw.getAsJsonObject() : deepCopy(temp).getAsJsonObject();
	}

	public static JsonObject restoreHash(JsonElement raw, JsonObject temp)
	{
		return restoreObject(raw, temp);
	}

	public static JsonArray restoreArray(JsonElement raw, JsonArray temp)
	{
		return raw.isJsonArray() ? raw.getAsJsonArray() : deepCopy(temp).getAsJsonArray();
	}

	public static JsonPrimitive restoreString(JsonElement raw, JsonPrimitive temp)
	{
		JsonPrimitive result;

		if(!raw.isJsonPrimitive())
		{
			result = deepCopy(temp).getAsJsonPrimitive();
		}else{
			JsonPrimitive rawAsPrim = raw.getAsJsonPrimitive();
			if(!rawAsPrim.isString())
			{
				result = deepCopy(temp).getAsJsonPrimitive();
			}else{
				result = raw.getAsJsonPrimitive();
			}
		}

		return result;
	}

	/**
	 * Accepts any JSON number, including fractional ones such as 1.5, but not numeric strings, so
	 * "5" yields the default.
	 */
	public static JsonPrimitive restoreInteger(JsonElement raw, JsonPrimitive temp)
	{
		JsonPrimitive result;

		if(!raw.isJsonPrimitive())
		{
			result = deepCopy(temp).getAsJsonPrimitive();
		}else{
			JsonPrimitive rawAsPrim = raw.getAsJsonPrimitive();
			if(!rawAsPrim.isNumber())
			{
				result = deepCopy(temp).getAsJsonPrimitive();
			}else{
				result = raw.getAsJsonPrimitive();
			}
		}

		return result;
	}

	/**
	 * Decimals pass as JSON numbers or strings, for example 12.5, "-12.5" and "7." but not "1e3".
	 * At most 13 digits are allowed before the point.
	 */
	public static JsonPrimitive restoreDouble(JsonElement raw, JsonPrimitive temp)
	{
		JsonPrimitive result;

		if(!raw.isJsonPrimitive())
		{
			result = deepCopy(temp).getAsJsonPrimitive();
		}else{
			JsonPrimitive rawAsPrim = raw.getAsJsonPrimitive();
			if(!rawAsPrim.isString() && !rawAsPrim.isNumber())
			{
				result = deepCopy(temp).getAsJsonPrimitive();
			}else{
				// A number is matched through its string form, so a Double whose text is in
				// exponent form, such as 1.0E10, falls back to the default even though it is a
				// number.
				String doubleTest = rawAsPrim.getAsString();
				if(!doubleTest.matches("-?[0-9]{1,13}(\\.[0-9]*)?"))
				{
					result = deepCopy(temp).getAsJsonPrimitive();
				}else{
					result = raw.getAsJsonPrimitive();
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds objects and arrays recursively and returns primitives and JSON null as the same
	 * instance. For example, copying {"a":[1]} gives a new object holding a new array around the
	 * same primitive 1.
	 */
	public static JsonElement deepCopy(JsonElement origin)
	{
		JsonElement element;

		if(origin.isJsonObject())
		{
			// cast
			JsonObject obj = origin.getAsJsonObject();

			// create result
			JsonObject object = new JsonObject();
			element = object;

			for(Entry<String, JsonElement> entry : obj.entrySet())
			{
				object.add(entry.getKey(), deepCopy(entry.getValue()));
			}

		}else if(origin.isJsonArray())
		{
			// get array
			JsonArray arr = origin.getAsJsonArray();

			// init
			JsonArray array = new JsonArray();
			element = array;

			Iterator<JsonElement> iter = arr.iterator();
			for(; iter.hasNext(); )
			{
				JsonElement child = iter.next();

				array.add(deepCopy(child));
			}
		}else{
			element = origin;
		}

		return element;
	}

	/**
	 * Removes every key of raw that is not in keys, so an empty set empties raw.
	 */
	public static void trimObject(JsonObject raw, Set<String> keys)
	{
		// iterate over a copy so entries can be removed from raw
		for(Entry<String, JsonElement> entry : new ArrayList<Entry<String, JsonElement>>(raw.entrySet()))
		{
			String key = entry.getKey();
			if(!keys.contains(key))
			{
				raw.remove(key);
			}
		}
	}
}
