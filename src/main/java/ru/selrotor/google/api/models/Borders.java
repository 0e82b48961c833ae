/*
 * Holds a northeast/southwest pair of Coordinates for an area, parsed from JSON or restored from a
 * Parcel. getEmpty gives two zeroed corners.
 */
package ru.selrotor.google.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Borders implements Parcelable {
	
	private Coordinates northeast;
	private Coordinates southwest;
	
	private Borders() {
		northeast = Coordinates.getEmpty();
		southwest = Coordinates.getEmpty();
	}
	
	private Borders(Parcel in) {
		this.northeast = in.readParcelable(Coordinates.class.getClassLoader());
		this.southwest = in.readParcelable(Coordinates.class.getClassLoader());
	}
	
	public Borders(JsonObject jsonObject) {
		// Both keys are required. Gson's get returns null for a missing key, so an absent
		// "northeast" or "southwest" ends in a NullPointerException.
		this.northeast = new Coordinates(jsonObject.get("northeast").getAsJsonObject());
		this.southwest = new Coordinates(jsonObject.get("southwest").getAsJsonObject());
	}
	
	public static Borders getEmpty() {
		return new Borders();
	}

	@Override
	public int describeContents() {
		return 0;
	}

    public static final Parcelable.Creator<Borders> CREATOR = new Parcelable.Creator<Borders>() {

		public Borders createFromParcel(Parcel in) {
			return new Borders(in);
		}

		public Borders[] newArray(int size) {
			return new Borders[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order, northeast then
		// southwest, or the corners come back swapped.
		dest.writeParcelable(northeast, flags);
		dest.writeParcelable(southwest, flags);
	}
	
	
}
