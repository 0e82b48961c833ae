/*
 * Parses one geocoding result object into its address components, formatted address, geometry and
 * type strings, and keeps the source JSON for getJsonObject. It also round-trips through a Parcel,
 * but the JSON object is not written there, so a restored copy returns null from getJsonObject.
 */
package ru.selrotor.google.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class DecodeDetails implements Parcelable {

	/**
	 * The lists are created at declaration so that the Parcel constructor's readTypedList and
	 * readList can fill them in place.
	 */
	private ArrayList<AddressComponent> addressComponents = new ArrayList<AddressComponent>();
	public String formatedAddress;
	private Geometry geometry;
	private JsonObject json;
	private ArrayList<String> types = new ArrayList<String>(); 

	private DecodeDetails() {
		// An empty instance has an "" address, zeroed geometry, empty lists and a null json.
		formatedAddress = "";
		geometry = Geometry.getEmpty();
	}

	public DecodeDetails(Parcel in) {
		in.readTypedList(addressComponents, AddressComponent.CREATOR);
		this.formatedAddress = in.readString();
		this.geometry = in.readParcelable(Geometry.class.getClassLoader());
		in.readList(types, String.class.getClassLoader());
	}

	public DecodeDetails(JsonObject jsonObject) {
		formatedAddress = "";
		geometry = Geometry.getEmpty();
		{
			// "address_components", "formatted_address", "geometry" and "types" are all required;
			// any missing key throws NullPointerException before json is stored.
			JsonArray jsonAdressComponents = jsonObject.get("address_components").getAsJsonArray();
			for (JsonElement jsonElement : jsonAdressComponents) {
				AddressComponent addrComponent = new AddressComponent(jsonElement.getAsJsonObject());
				addressComponents.add(addrComponent);
			}
		}
		this.formatedAddress = jsonObject.get("formatted_address").getAsString();
		this.geometry = new Geometry(jsonObject.get("geometry").getAsJsonObject());
		{
			JsonArray jsonTypes = jsonObject.get("types").getAsJsonArray();
			for (JsonElement jsonElement : jsonTypes) {
				String type = jsonElement.getAsString();
				types.add(type);
			}
		}
		
		
		// Stored last, so it is set only when every field above parsed without error.
		this.json = jsonObject;
	} 

	public JsonObject getJsonObject(){
		return json;
	}

	public ArrayList<AddressComponent> getAddresComponent(){
		return addressComponents;
	}

	public String getFormattedAddress(){
		return formatedAddress;
	}

	public Geometry getGeometry(){
		return geometry;
	}

	public ArrayList<String> getTypes(){
		return types;
	}



	@Override
	public int describeContents() {
		return 0;
	}

	public static DecodeDetails getEmpty() {
		return new DecodeDetails();
	}

	public static Parcelable.Creator<DecodeDetails> CREATOR = new Parcelable.Creator<DecodeDetails>() {
		public DecodeDetails[] newArray(int size) {
			return new DecodeDetails[size];
		}

		public DecodeDetails createFromParcel(Parcel in) {
			return new DecodeDetails(in);
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Must mirror the Parcel constructor's order: components, address, geometry, then types.
		out.writeTypedList(addressComponents);
		out.writeString(formatedAddress);
		out.writeParcelable(geometry, flags);
		out.writeList(types);
	}

}
