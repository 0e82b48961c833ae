/*
 * Stores a latitude/longitude pair read from a JSON object's "lat" and "lng" fields or from a
 * Parcel; getEmpty gives 0,0. Either JSON key missing throws a NullPointerException, since Gson's
 * get returns null.
 */
package ru.selrotor.google.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Coordinates implements Parcelable {
	
	private double lat;
	private double lng;
	
	private Coordinates() {
		lat = 0;
		lng = 0;
	}
	
	public Coordinates(Parcel in) {
		lat = in.readDouble();
		// The read order must mirror writeToParcel: lat first, then lng.
		lng = in.readDouble();
	}
	
	public Coordinates(JsonObject jsonObject) {
		this.lat = jsonObject.get("lat").getAsDouble();
		this.lng = jsonObject.get("lng").getAsDouble();
	}

	public static Coordinates getEmpty() {
		return new Coordinates();
	}

	@Override
	public int describeContents() {
		return 0;
	}

    public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {

		public Coordinates createFromParcel(Parcel in) {
			return new Coordinates(in);
		}

		public Coordinates[] newArray(int size) {
			return new Coordinates[size];
		}
	};
	
	public double getLatitude() {
		return lat;
	}

	/**
	 * Unlike getLatitude, this returns a boxed Double.
	 */
	public Double getLongitude() {
		return lng;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lng);
	}

}
