/*
 * Holds one geographic attachment: a point with motion values, an optional decoded address and the
 * map camera state to reopen it with, and converts it to and from a JSON file. The JSON
 * constructor reads the location, decode and map sections; getAsJson writes them back, and
 * makeJSON first stores a fresh camera and visible region. get returns the parsed attachment at
 * once when its file exists; otherwise it returns null, asks the sync manager for the file on a
 * background thread and reports through OnLoadCompleteListener. DecodeInfo is the flattened
 * address that GeoDecodingService also builds from geocoding results.
 */
package ru.selrotor.maps;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import params.EMP;

import ru.selrotor.application.SPApplication;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.google.api.models.AddressComponent;
import ru.selrotor.google.api.models.DecodeDetails;
import ru.selrotor.google.api.models.Place;

public class GeoAttachment {
	public static final String LOG_TAG = GeoAttachment.class.getSimpleName();

	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	
	/**
	 * Read without a null check by getAsJson, when place or decodeInfo is set, and by equals, so
	 * it must be set before either runs.
	 */
	public LatLng latlng;
	/**
	 * Never filled from JSON: the JSON constructor sets it to null, and getAsJson writes only the
	 * string "{}" under its key when it is set.
	 */
	public Place place;
	public double altitude = 0.0;
	public double speed = 0.0;
	public double direction = 0.0;
	public double accuracy = 0.0;
	
	// map properties
	public int mapType = 1; 
	/**
	 * Filled from the viewport section or passed to makeJSON; only its bounds' northeast and
	 * southwest corners are written back.
	 */
	@Deprecated public VisibleRegion vr;
	public CameraPosition cp;    //from json and from options of map
	

	/**
	 * Null when the JSON has no decode section or setDecodeInfo received null.
	 */
	public DecodeInfo decodeInfo;
	
	/**
	 * Leaves place, decodeInfo, cp and vr null and mapType at 1, so getAsJson writes the point and
	 * only mapType under map unless makeJSON supplies camera state.
	 */
	public GeoAttachment(LatLng latlng) {
		super();
		EMP.v("GeoAttachmnent", "new ("+latlng.latitude+","+latlng.longitude+");");
		this.latlng = latlng;
	}
	
	/**
	 * Requires a location object with lat and lng, otherwise Gson access throws; alt, speed,
	 * direction and acc default to 0.0 when absent.
	 */
	public GeoAttachment(JsonObject json) {
		EMP.v(LOG_TAG, json);
		
		JsonObject jloc = json.get("location").getAsJsonObject();
		
		this.latlng = new LatLng(jloc.get(KEY_LATITUDE).getAsDouble(), jloc.get(KEY_LONGITUDE).getAsDouble());
		this.altitude = jloc.has("alt")?jloc.get("alt").getAsDouble():0.0;
		this.speed = jloc.has("speed")?jloc.get("speed").getAsDouble():0.0;
		this.direction = jloc.has("direction")?jloc.get("direction").getAsDouble():0.0;
		this.accuracy = jloc.has("acc")?jloc.get("acc").getAsDouble():0.0;
		
		this.decodeInfo = json.has("decode")?new DecodeInfo(json.get("decode").getAsJsonObject()):null;
		this.place = null;
		
		if(json.has("map")){
			JsonObject jmap = json.get("map").getAsJsonObject();

			// A missing key or any mapType outside 1 to 4, for example 7 or -2, ends up as 1.
			mapType = jmap.has("mapType")?jmap.get("mapType").getAsInt():1;
			mapType = (mapType>0 && mapType<=4)?mapType:1;
			mapType = (mapType==0)?1:mapType;
			
			LatLng northeast;
			LatLng southwest;
			LatLng target;
			float tilt;
			float bearing;
			float zoom;
			
			if(jmap.has("viewport")){
				JsonObject jvp = jmap.get("viewport").getAsJsonObject();
				// The region is rebuilt only when both corners are present; its bounds span from
				// southwest to northeast.
				if(jvp.has("northeast") && jvp.has("southwest")){
					JsonObject jne = jvp.get("northeast").getAsJsonObject();
					JsonObject jsw = jvp.get("southwest").getAsJsonObject();
					
					northeast = new LatLng(jne.get(KEY_LATITUDE).getAsDouble(), jne.get(KEY_LONGITUDE).getAsDouble());
					southwest = new LatLng(jsw.get(KEY_LATITUDE).getAsDouble(), jsw.get(KEY_LONGITUDE).getAsDouble());
					
					vr = new VisibleRegion(southwest, new LatLng(southwest.latitude, northeast.longitude), new LatLng(southwest.latitude, northeast.longitude), northeast, new LatLngBounds(southwest, northeast));
				}
			}
			
			// With a target, camera defaults are zoom 16, tilt 0 and bearing 180; a tilt outside 0
			// to 90, say 120, is reset to 0.
			if(jmap.has("target")){
				JsonObject jtarget = jmap.get("target").getAsJsonObject();
				
				// The target coordinates pass through float, so they keep about seven significant
				// digits, less than the location's doubles.
				float lat = jtarget.get(KEY_LATITUDE).getAsFloat();
				float lng = jtarget.get(KEY_LONGITUDE).getAsFloat();
				
				target = new LatLng(lat, lng);
				
				zoom = jmap.has("zoom")?jmap.get("zoom").getAsFloat():16f;
				
				tilt = jmap.has("tilt")?jmap.get("tilt").getAsFloat():0f;
				tilt = (tilt<0f || tilt>90f)?0f:tilt;
				
				bearing = jmap.has("bearing")?jmap.get("bearing").getAsFloat():180f;
				
				cp = new CameraPosition(target, zoom, tilt, bearing);
			}else{
				// Without a target the camera centres on the point itself at zoom 16 with tilt and
				// bearing 0, so any map section leaves cp set.
				cp = new CameraPosition(latlng, 16f, 0f, 0f);
			}
		}
	}
	
	/**
	 * Overwrites the stored camera and region with the caller's values, which may be null, so they
	 * stay in this object as well as appearing in the returned JSON.
	 */
	public JsonObject makeJSON(CameraPosition cp, VisibleRegion vr){
		this.cp = cp;
		this.vr = vr;
		return getAsJson();
	}
	
	public JsonObject getAsJson(){
		// Null is returned only when point, place and address are all unset; saveToFile then
		// writes nothing.
		if(latlng == null && place == null && decodeInfo == null) return null;
		
		JsonObject json = new JsonObject();
		
		if(place != null) json.addProperty("place", "{}");
		if(decodeInfo != null) json.add("decode", decodeInfo.getAsJson());
		
		JsonObject jloc = new JsonObject();
		{
			jloc.addProperty(KEY_LATITUDE, latlng.latitude);
			jloc.addProperty(KEY_LONGITUDE, latlng.longitude);
			// Motion values are always written as 0, so the values read
			// by the constructor do not survive a save.
			jloc.addProperty("alt", 0);
			jloc.addProperty("speed", 0);
			jloc.addProperty("direction", 0);
			jloc.addProperty("acc", 0);
		}
		
		// mapType is always written; tilt, bearing, zoom and target only when cp is set, and the
		// viewport only when vr is set, mirroring what the constructor reads back.
		JsonObject jmap = new JsonObject();
		{
			jmap.addProperty("mapType", mapType);
			if(cp!=null){
				jmap.addProperty("tilt", cp.tilt);
				jmap.addProperty("bearing", cp.bearing);
				jmap.addProperty("zoom", cp.zoom);
				
				JsonObject jtarget = new JsonObject();
				{
					jtarget.addProperty(KEY_LATITUDE, cp.target.latitude);
					jtarget.addProperty(KEY_LONGITUDE, cp.target.longitude);
				}
				
				jmap.add("target", jtarget);
				
			}
			if(vr!=null){
				JsonObject jviewport = new JsonObject();
				{
					JsonObject jne = new JsonObject();
					{
						jne.addProperty(KEY_LATITUDE, vr.latLngBounds.northeast.latitude);
						jne.addProperty(KEY_LONGITUDE, vr.latLngBounds.northeast.longitude);
					}
					jviewport.add("northeast", jne);
					
					JsonObject jsw = new JsonObject();
					{
						jsw.addProperty(KEY_LATITUDE, vr.latLngBounds.southwest.latitude);
						jsw.addProperty(KEY_LONGITUDE, vr.latLngBounds.southwest.longitude);
					}
					jviewport.add("southwest", jsw);
				}
					
				jmap.add("viewport", jviewport);
			}
		}
		
		
		json.add("location", jloc);
		json.add("map", jmap);
		
		return json;
	}
	
	@Override
	public String toString() {
		// Serializes the current state without changing cp or vr.
		return getAsJson().toString();
	}
	
	/**
	 * Both callbacks run on the background thread started by get, not on the caller's thread.
	 */
	public static interface OnLoadCompleteListener{
		void onLoadComplete(GeoAttachment ga);
		void onError();
	}
	
	/**
	 * When the file exists the loaded attachment is returned directly and the listener is not
	 * called. Otherwise null is returned, and the listener later gets onLoadComplete with the
	 * loaded result, which can itself be null if reading fails, or onError when the request fails.
	 */
	public static GeoAttachment get(final SPAttach attach, final Context context, final OnLoadCompleteListener listener){
		File file = new File(attach.getFilePath(context, 1));
		EMP.d(LOG_TAG, "get(); fileExists ?= "+file.exists());
		if(file.exists()){
			return loadFromFile(attach, context);
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The boolean answer of the file request decides which callback fires.
					boolean is =  SPApplication.getApp(context).getSyncManager().requestFile(attach, 1);
					if(is && listener!=null){
						listener.onLoadComplete(loadFromFile(attach, context));
					}else if(listener!=null){
						listener.onError();
					}
					
					EMP.d(LOG_TAG, 
							"request = "+is);
				}
			}).start();
		}
		
		return null;
	}
	
	/**
	 * Resolves the path with the same second argument, 1, that get uses, so both look at the same
	 * file.
	 */
	public static GeoAttachment loadFromFile(SPAttach attach, Context context){
		File file = new File(attach.getFilePath(context, 1));
		return loadFromFile(context, file);
	}
	
	/**
	 * Returns null when the file is missing or an IOException occurs; lines are joined without
	 * separators before parsing. Content that is not a JSON object makes the parser or
	 * getAsJsonObject throw, and that exception is not caught here.
	 */
	public static GeoAttachment loadFromFile(Context context, File file){
		EMP.d(LOG_TAG, "loadFromFile()");
		StringBuffer datax = new StringBuffer("");
		GeoAttachment geo = null;
		
		try {
			if(file.exists()){
				FileInputStream fIn = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader buffreader = new BufferedReader(isr);

				String readString = buffreader.readLine();
				while (readString != null) {
					datax.append(readString);
					readString = buffreader.readLine();
				}

				isr.close();
				
				JsonParser parser = new JsonParser();
				JsonObject json = parser.parse(datax.toString()).getAsJsonObject();
				geo = new GeoAttachment(json);
			}
		} catch (IOException ioe) {
		    EMP.e(LOG_TAG, " "+ioe.getLocalizedMessage());
		    ioe.printStackTrace();
		}
		
		return geo;
	}
	
	/**
	 * Null clears the address; otherwise it is rebuilt from the geocoding details.
	 */
	public void setDecodeInfo(DecodeDetails dd){
		if(dd == null){
			decodeInfo = null;
		}else{
			decodeInfo = new DecodeInfo(dd);
		}
	}
	
	/**
	 * Address fields start as empty strings; the JSON keys equal the geocoding component type
	 * names, except address for the formatted address.
	 */
	public static class DecodeInfo{
		
		public String formattedAddress = "";
		public String country = "";
		public String area = "";
		public String locality = "";
		public String route = "";
		public String street_num = "";
		public String postal_code	 = "";
		
		public DecodeInfo(JsonObject j){
			this.formattedAddress = j.has("address")?j.get("address").getAsString():"";
			this.country = j.has("country")?j.get("country").getAsString():"";
			this.area = j.has("administrative_area_level_1")?j.get("administrative_area_level_1").getAsString():"";
			this.locality = j.has("locality")?j.get("locality").getAsString():"";
			this.route = j.has("route")?j.get("route").getAsString():"";
			this.street_num = j.has("street_number")?j.get("street_number").getAsString():"";
			this.postal_code = j.has("postal_code")?j.get("postal_code").getAsString():"";
		}
		
		/**
		 * Components with none of the six types are ignored; when several carry the same type, the
		 * last one wins, and a type that never appears leaves its field empty.
		 */
		public DecodeInfo(DecodeDetails dd){
			this.formattedAddress = dd.formatedAddress;
			
			// Every address component is inspected, and each fills the fields matching its types.
			for (Object o : dd.getAddresComponent()) {
			AddressComponent ac = (AddressComponent) o;
			
			if(ac.getTypes().contains("country")){
				this.country = ac.getLongName();
			}
			if(ac.getTypes().contains("administrative_area_level_1")){
				this.area = ac.getLongName();
			}
			if(ac.getTypes().contains("locality")){
				this.locality = ac.getLongName();
			}
			if(ac.getTypes().contains("route")){
				this.route = ac.getLongName();
			}
			if(ac.getTypes().contains("street_number")){
				this.street_num = ac.getLongName();
			}
			if(ac.getTypes().contains("postal_code")){
				this.postal_code = ac.getLongName();
			}
			}
		}
		
		/**
		 * Writes all seven fields, empty ones included, under the keys the JSON constructor reads
		 * back.
		 */
		public JsonObject getAsJson(){
			JsonObject json = new JsonObject();
			
			json.addProperty("address", formattedAddress);
			json.addProperty("country", country);
			json.addProperty("administrative_area_level_1", area);
			json.addProperty("locality", locality);
			json.addProperty("route", route);
			json.addProperty("street_number", street_num);
			json.addProperty("postal_code", postal_code);
			
			return json;
		}
		
		/**
		 * Compares the seven strings pairwise, treating two nulls as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof DecodeInfo){
				if(o == null) return false;
				
				DecodeInfo that = (DecodeInfo)o;
				
				// @formatter:off
				return 
						(formattedAddress == null?that.formattedAddress == null:formattedAddress.equals(that.formattedAddress)) && 
						(country == null?that.country == null:country.equals(that.country)) && 
						(area == null?that.area == null:area.equals(that.area)) && 
						(locality == null?that.locality == null:locality.equals(that.locality)) && 
						(route == null?that.route == null:route.equals(that.route)) && 
						(street_num == null?that.street_num == null:street_num.equals(that.street_num)) &&
						(postal_code == null?that.postal_code == null:postal_code.equals(that.postal_code));
				// @formatter:on
			}
			return false;
		}
	}


	/**
	 * Compares the point, the motion values with exact double equality, the address and place, but
	 * not mapType or camera state, so two attachments differing only in map framing are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof GeoAttachment){
			if(o == null) return false;
			
			GeoAttachment that = (GeoAttachment)o;
			
			// @formatter:off
			return 
					latlng.equals(that.latlng) && 
					(altitude==that.altitude) && 
					(speed==that.speed) && 
					(direction==that.direction) && 
					(accuracy==that.accuracy) &&
					(decodeInfo == null?that.decodeInfo == null:decodeInfo.equals(that.decodeInfo)) && 
					(place == null?that.place == null:place.equals(that.place));
			// @formatter:on
		}
		return false;
	}

	/**
	 * Creates missing parent directories, then overwrites the file with the JSON; when getAsJson
	 * returns null nothing is written and an existing file stays as it was. Write failures are
	 * logged, not thrown.
	 */
	public void saveToFile(Context context, File file) {
		try {
			EMP.d(LOG_TAG, "save(target file path: "+file.getPath()+");");
			JsonObject json = getAsJson();
			if(json!=null){
				file.getParentFile().mkdirs();
				OutputStream outputStream = new FileOutputStream(file);
				Writer writer = new OutputStreamWriter(outputStream);
				writer.write(json.toString());
				writer.close();
				outputStream.close();
			}
			
			
		} catch (FileNotFoundException e) {
			EMP.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			EMP.e(LOG_TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
}
