/*
 * Reads one address component's names and types from JSON, defaulting missing names to "" and
 * missing types to an empty list. It travels between components as a Parcelable.
 */
package ru.selrotor.google.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a geocoding result's "address_components": long_name, short_name and types.
 */
public class AddressComponent implements Parcelable {

	private String longName;
	private String shortName;
	private ArrayList<String> types = new ArrayList<String>();

	public AddressComponent(JsonObject jsonObject) {
		longName = jsonObject.has("long_name") ? jsonObject.get("long_name").getAsString() : "";
		shortName = jsonObject.has("short_name") ? jsonObject.get("short_name").getAsString() : "";
		if (jsonObject.has("types")) {
			for (JsonElement type : jsonObject.get("types").getAsJsonArray()) {
				types.add(type.getAsString());
			}
		}
	}

	/**
	 * Must read in the same order that writeToParcel writes: long name, short name, then the type
	 * list.
	 */
	private AddressComponent(Parcel in) {
		longName = in.readString();
		shortName = in.readString();
		// Fills the list that was created with the field.
		in.readStringList(types);
	}

	public String getLongName() {
		return longName;
	}

	public String getShortName() {
		return shortName;
	}

	public List<String> getTypes() {
		return types;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(longName);
		dest.writeString(shortName);
		dest.writeStringList(types);
	}

	/**
	 * Android looks up this static CREATOR to rebuild instances from a parcel, both singly and in
	 * arrays.
	 */
	public static Parcelable.Creator<AddressComponent> CREATOR = new Parcelable.Creator<AddressComponent>() {
		public AddressComponent createFromParcel(Parcel in) {
			return new AddressComponent(in);
		}

		public AddressComponent[] newArray(int size) {
			return new AddressComponent[size];
		}
	};
}
