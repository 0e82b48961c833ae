/*
 * Extends Result with a single PlaceDetails read from the response's "result" object, falling back
 * to PlaceDetails.getEmpty() when that key is missing.
 */
package ru.selrotor.google.api.models;

import com.google.gson.JsonObject;

public class DetailsResult extends Result {

	private PlaceDetails details;

	public DetailsResult(JsonObject jsonObject) {
		super(jsonObject);
		// load the place details
		if( jsonObject.has( "result" ) ){
			JsonObject result = jsonObject.get("result").getAsJsonObject();
			this.details = new PlaceDetails(result); 
		} else {
			this.details = PlaceDetails.getEmpty();
		}
	}

	public PlaceDetails getDetails(){
		return details;
	}


}
