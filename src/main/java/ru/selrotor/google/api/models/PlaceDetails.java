package ru.selrotor.google.api.models;

import com.google.gson.JsonObject;

/**
 * The "result" of a Places details reply, kept as it came.
 */
public class PlaceDetails {

	private JsonObject json;

	public PlaceDetails(JsonObject jsonObject) {
		// Keeps the object itself, not a copy.
		json = jsonObject;
	}

	public static PlaceDetails getEmpty() {
		return new PlaceDetails(new JsonObject());
	}
}
