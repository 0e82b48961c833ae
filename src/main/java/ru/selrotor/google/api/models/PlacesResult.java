/*
 * Extends Result with one Place for each element of the response's "results" array, leaving the
 * list empty when the key is absent. getPlaces returns the live list, not a copy.
 */
package ru.selrotor.google.api.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PlacesResult extends Result {

	private ArrayList<Place> mPlaces = new ArrayList<Place>();

	public PlacesResult(JsonObject jsonObject) {
		super(jsonObject);
		// A "results" value that is not an array makes getAsJsonArray throw IllegalStateException.
		if( jsonObject.has( "results" ) ){
			JsonArray array = jsonObject.get("results").getAsJsonArray();

			for (JsonElement result : array) {

				Place place = new Place(result.getAsJsonObject());
				mPlaces.add(place); 
			}
		}
	}

	public ArrayList<Place> getPlaces(){
		return mPlaces;
	}

}
