/*
 * Maps file extensions to MIME types using a JSON table read from the app asset mime.types. The
 * asset is an array of objects, and every key/value pair of every object is merged into one static
 * map. getMimeType loads the table lazily through create, which reads the asset and fills mimeMap
 * via parseStringToJSON. Lookups prepend a dot to the extension, so the asset's keys are expected
 * in that form. A failed load is printed and leaves the map null, and lookups then return an empty
 * string.
 */
package ru.selrotor.files;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import params.Ant;

public class MimeUtils {
	
	private static final String TAG = "MimeUtils";
	private static HashMap<String, String> mimeMap = null;
	
	public static void create (Context context) {
		AssetManager am = context.getAssets();
		String json = null;
		try {
			InputStream is = am.open("mime.types");
			// available() is taken as the whole asset length and a single read fills the buffer.
			// The bytes are then decoded as UTF-8 before parsing.
			int size = is.available();
	
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
			parseStringToJSON(json);
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}
	
	
	
	private static void parseStringToJSON(String json) throws JSONException {
		JsonParser parser = new JsonParser();
		JsonArray jArray = parser.parse(json).getAsJsonArray();
		Map <String, String> map = new HashMap<String, String>();
		
		for(int i=0; i<jArray.size(); i++){
			JsonObject jobject = jArray.get(i).getAsJsonObject();
				
			Set<Map.Entry<String, JsonElement>> entrys = jobject.entrySet();
			for (Map.Entry<String, JsonElement>  e : entrys) {
				
				// When two objects share a key, the later object's value overwrites the earlier
				// one.
				map.put(e.getKey(), e.getValue().getAsString()); 

			} 
		}

		// Assigned only after the whole array has parsed, so an exception midway leaves the
		// previous map in place (null on first load).
		mimeMap = (HashMap<String, String>) map;
		showMap();
		
	}

	public static void showMap () {
		if (mimeMap == null) {
			Ant.d(TAG, "map == null");
		} else {
			Ant.d(TAG, "map = ");
			
			for (String a: mimeMap.keySet()) {
				Ant.d(TAG, a + " " + mimeMap.get(a) );
			}
		}

		Ant.d(TAG, "map size = " +  (mimeMap == null ? 0 : mimeMap.size()));
		
	}


	public static String getMimeType(String extension, Context ct) {
		String result;
		
		// keys in the map start with a point
		extension = '.' + extension;
		// load the map on first use
		if(mimeMap == null) {
			// If loading fails, mimeMap stays null, so each later call tries create again.
			create(ct);
		}

		try {
			Ant.d(TAG, "extension = " + extension);	
			// get
			String mimeType = mimeMap.get(extension);
			Ant.d(TAG, "mimeType in utils = " + mimeType);
			// put in result
			result = mimeType != null ? mimeType : "";
			
		} catch (NullPointerException e) {
			// Reached when the load failed and mimeMap is still null. The result is then empty,
			// just as for an unknown extension such as "pdf" looked up as ".pdf" with no entry.
			Ant.e(TAG, "mimeTypesMap == null");
			result = "";
		}
		
		return result;
	}
}
