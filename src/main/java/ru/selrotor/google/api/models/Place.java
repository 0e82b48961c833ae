package ru.selrotor.google.api.models;

import com.google.gson.JsonObject;

/**
 * One entry of a Places search result; its address is the "vicinity" (or "formatted_address").
 */
public class Place {

	private String address;

	public Place(JsonObject jsonObject) {
		// vicinity wins when both keys are present.
		if (jsonObject.has("vicinity")) {
			address = jsonObject.get("vicinity").getAsString();
		} else if (jsonObject.has("formatted_address")) {
			address = jsonObject.get("formatted_address").getAsString();
		} else {
			address = "";
		}
	}

	public String getAddress() {
		return address;
	}

	@Override
	public boolean equals(Object o) {
		// Places with the same address are equal, whatever else differs.
		return o instanceof Place && address.equals(((Place) o).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}
}
