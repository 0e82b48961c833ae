/*
 * Holds a location as three strings (latitude, longitude, accuracy) plus reverse-geocoded address
 * info. The context constructor fills it from the application's cached location only if a provider
 * is enabled and a fix less than 30 minutes old exists; otherwise the coordinates stay "0.0". The
 * numeric getters parse the strings and fall back to 0.0, and equals and isEmpty compare through
 * those getters.
 */
package ru.selrotor.entity;

import android.content.Context;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.util.concurrent.TimeUnit;

import ru.selrotor.application.SPApplication;
import ru.selrotor.ticket.SPLog;

public class SPGeo extends SPObject {

    private static final String TAG = SPGeo.class.getSimpleName();

    /**
     * Coordinates are kept as text; the getters convert them to double when needed.
     */
    public String lat = "0.0";
    public String lng = "0.0";
    public String acc = "0.0";

    public SPGeoInfo inf = new SPGeoInfo();

    public SPGeo() {
        lat = "0.0";
        lng = "0.0";
        acc = "0.0";
        inf = new SPGeoInfo();
    }

    public SPGeo(Context context) {
        this();

        // Each flag stays false if its provider check throws. With both false, the constructor
        // returns with the default coordinates.
        LocationManager lm = null;
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // not enabled geoservices
        if (!gps_enabled && !network_enabled) return;

        final LocationInfo locationInfo = SPApplication.getApp(context).getLocation();
        if (locationInfo == null) return;

        // The refresh runs before the checks below, so they test the latest cached fix.
        locationInfo.refresh(context);

        // has data?
        if (!locationInfo.anyLocationDataReceived()) return;

        // not old data?
        if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - locationInfo.lastLocationUpdateTimestamp) >= 30) return;

        setLat(locationInfo.lastLat);
        setLng(locationInfo.lastLong);
        setAcc(locationInfo.lastAccuracy);

        // inf is replaced with an empty instance, so a fix taken here carries no address.
        inf = new SPGeoInfo();
    }

    public double getLatitude() {
        try {
            // An empty string reads as 0.0. A null or unparseable value is caught, logged and also
            // gives 0.0; for example "abc" gives 0.0.
            return Double.valueOf(lat.isEmpty() ? "0.0" : lat);
        } catch (Throwable t) {
            SPLog.x(TAG, "Geo lat parse error: " + lat, t, false);
        }
        return 0.0;
    }

    public double getLongitude() {
        try {
            return Double.valueOf(lng.isEmpty() ? "0.0" : lng);
        } catch (Throwable t) {
            SPLog.x(TAG, "Geo lng parse error: " + lng, t, false);
        }
        return 0.0;
    }

    public double getAcc() {
        try {
            return Double.valueOf(acc.isEmpty() ? "0.0" : acc);
        } catch (Throwable t) {
            SPLog.x(TAG, "Geo acc parse error: " + acc, t, false);
        }
        return 0.0;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLat(double lat) {
        // String.valueOf gives forms such as "55.75" or "0.0".
        this.lat = String.valueOf(lat);
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setLng(double lng) {
        this.lng = String.valueOf(lng);
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }

    public void setAcc(double acc) {
        this.acc = String.valueOf(acc);
    }

    @Override
    public JsonObject toJson() {
        final JsonObject obj = new JsonObject();
        obj.addProperty("lat", lat);
        obj.addProperty("lng", lng);
        obj.addProperty("acc", acc);
        obj.add("inf", inf.toJson());
        return obj;
    }

    public static SPGeo parse(final JsonObject obj) {
        final SPGeo geo = new SPGeo();
        geo.lat = obj.get("lat").getAsString();
        geo.lng = obj.get("lng").getAsString();
        geo.acc = obj.get("acc").getAsString();
        geo.inf = SPGeoInfo.parse(obj.get("inf").getAsJsonObject());
        return geo;
    }

    public static SPGeo make(Context ct) {
        final SPGeo geo = new SPGeo(ct);
        return geo;
    }

    public static SPGeo copy(SPGeo origin) {
        final SPGeo copy = new SPGeo();
        copy.lat = origin.lat;
        copy.lng = origin.lng;
        copy.acc = origin.acc;
        // inf is the same object as in origin, not a clone, so clearing one clears the other's
        // address. clone() makes a separate copy.
        copy.inf = origin.inf;
        return copy;
    }

    public SPGeo clone() {
        final SPGeo geo = new SPGeo();
        geo.lat = this.lat;
        geo.lng = this.lng;
        geo.acc = this.acc;
        geo.inf = this.inf.clone();
        return geo;
    }

    public boolean isEmpty() {
        // Compares parsed numbers, so "0", "0.0" and "" all count as zero.
        return getLatitude() == 0.0 && getLongitude() == 0.0 && getAcc() == 0.0 && inf.isEmpty();
    }

    /**
     * An overload that takes SPGeo. Because it compares numbers, "1" equals "1.0". geo must be
     * non-null.
     */
    public boolean equals(SPGeo geo) {
        boolean equal = true;
        equal &= getLatitude() == geo.getLatitude();
        equal &= getLongitude() == geo.getLongitude();
        equal &= getAcc() == geo.getAcc();
        equal &= (inf == null ? geo.inf == null : inf.equals(geo.inf));
        return equal;
    }

    public String toString() {
        return toJson().toString();
    }

    /**
     * Clears inf in place, which also affects any SPGeo that shares it through copy().
     */
    public void clear() {
        setLat(0.0);
        setLng(0.0);
        setAcc(0.0);
        inf.clear();
    }

}
