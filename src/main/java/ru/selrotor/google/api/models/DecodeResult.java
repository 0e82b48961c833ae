/*
 * Extends Result with one DecodeDetails for each element of the response's "results" array. When
 * that key is absent the list stays empty rather than null, and getDetails returns the live list.
 */
package ru.selrotor.google.api.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class DecodeResult extends Result {

	ArrayList<DecodeDetails> decodeDetails = new ArrayList<DecodeDetails>();

	public  DecodeResult(JsonObject jsonObject) {
		super(jsonObject);
		// load the decode details
		if( jsonObject.has( "results" ) ){
			JsonArray array = jsonObject.get("results").getAsJsonArray();

			for (JsonElement result : array) {

				DecodeDetails decodeDetail = new DecodeDetails(result.getAsJsonObject());
				decodeDetails.add(decodeDetail);
			}
		}
	}

	public ArrayList<DecodeDetails> getDetails(){
		return decodeDetails;
	}

}
