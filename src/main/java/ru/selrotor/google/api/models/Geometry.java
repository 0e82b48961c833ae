/*
 * Holds the geometry block of a geocoding result: bounds, location, location type and viewport.
 * Its JSON constructor treats each of the four keys as optional and substitutes zeroed borders, a
 * 0,0 location or an empty string. Of these fields, only the location is exposed, through
 * getCoordinates.
 */
package ru.selrotor.google.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Geometry implements Parcelable {
	private Borders bounds;
	private Coordinates location;
	private String locationType;
	private Borders viewport;
	
	private Geometry() {
		bounds = Borders.getEmpty();
		location = Coordinates.getEmpty();
		locationType = "";
		viewport = Borders.getEmpty();
	}
	
	private Geometry(Parcel in) {
		this.bounds = in.readParcelable(Borders.class.getClassLoader());
		this.location = in.readParcelable(Coordinates.class.getClassLoader());
		this.locationType = in.readString();
		this.viewport = in.readParcelable(Borders.class.getClassLoader());
	}
	
	public Geometry(JsonObject jsonObject) {
		// For example, a result that has only "location" and "viewport" gets empty bounds and an
		// "" location type. A present "bounds" that lacks "northeast" still throws inside Borders.
		if(jsonObject.has("bounds")) {
			this.bounds = new Borders(jsonObject.get("bounds").getAsJsonObject());
		} else {
			this.bounds = Borders.getEmpty();
		}
		if(jsonObject.has("location")) {
			this.location = new Coordinates(jsonObject.get("location").getAsJsonObject());
		} else {
			this.location = Coordinates.getEmpty();
		}
		if(jsonObject.has("location_type")) {
			this.locationType = jsonObject.get("location_type").getAsString();
		} else {
			this.locationType = "";
		}
		if(jsonObject.has("viewport")) {
			this.viewport = new Borders(jsonObject.get("viewport").getAsJsonObject());
		} else {
			this.viewport = Borders.getEmpty();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static Geometry getEmpty() {
		return new Geometry();
	}

    public static final Parcelable.Creator<Geometry> CREATOR = new Parcelable.Creator<Geometry>() {

		public Geometry createFromParcel(Parcel in) {
			return new Geometry(in);
		}

		public Geometry[] newArray(int size) {
			return new Geometry[size];
		}
	};
	
	public Coordinates getCoordinates() {
		return location;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Must mirror the Parcel constructor's order: bounds, location, location type, then
		// viewport.
		out.writeParcelable(bounds, flags);
		out.writeParcelable(location, flags);
		out.writeString(locationType);
		out.writeParcelable(viewport, flags);
	}
	
}
