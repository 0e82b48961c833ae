/*
 * Records who made an action and when: a local timestamp kept in both seconds and milliseconds, a
 * server-relative timestamp, the device ID and a geo fix. Fresh instances come from the context
 * constructor or make(); stored ones come from parse(); duplicates come from copy() or clone().
 * toJson() writes the geo fields into the same flat object as the timestamps. equals and toString
 * both build on these fields and the nested SPGeo.
 */
package ru.selrotor.entity;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.application.SPApplication;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.sync.SPSyncUtils;
import ru.selrotor.ticket.SPLog;

public class SPActionSource extends SPObject {
    public static final String TAG = SPActionSource.class.getSimpleName();

    /**
     * ts is in seconds and ms is in milliseconds. The two setters keep them in step, so assign
     * them only through setTS or setMS.
     */
    private long ts;

    public long getTS() {
        return ts;
    }

    public void setTS(long ts) {
        this.ts = ts;
        // For example, setTS(5) gives ms 5000.
        this.ms = ts * 1000;
    }

    private long ms;

    public long getMS() {
        return ms;
    }

    public void setMS(long ms) {
        // Integer division drops the sub-second part. setMS(1234567) gives ts 1234 and ms 1234567,
        // so getMS() need not equal getTS() * 1000.
        this.ts = ms / 1000;
        this.ms = ms;
    }

    public String deviceID = "";
    public long srvTS;
    public SPGeo geo = new SPGeo();

    /**
     * parse, make, copy and clone use this constructor and fill the fields themselves. Until then
     * the fields keep their defaults: an empty device ID, srvTS 0 and a fresh SPGeo.
     */
    protected SPActionSource() {
    }

    public SPActionSource(Context context) {
        // The time is set first because the server timestamp is derived from getTS().
        setMS(System.currentTimeMillis());
        srvTS = SPSyncUtils.calculateServerTS(context, getTS());
        deviceID = SPInfoUtils.getDeviceID(context);
        geo = new SPGeo(context);
    }

    public JsonObject toJson() {
        final JsonObject obj = new JsonObject();
        obj.addProperty("TS", ts);
        obj.addProperty("srvTS", srvTS);
        obj.addProperty("dev_ID", deviceID);

        obj.addProperty("geo_lat", this.geo.lat);
        obj.addProperty("geo_lng", this.geo.lng);
        obj.addProperty("geo_acc", this.geo.acc);
        obj.add("geo_inf", this.geo.inf.toJson());

        return obj;
    }

    public String getDeviceName(Context context) {
        String devName = SPApplication.getApp(context).getDeviceName(this.deviceID);
        // A device the application does not know yields an empty name instead of null.
        if (devName == null) devName = "";
        return devName;
    }

    public static SPActionSource parse(JsonObject obj) {
        final SPActionSource history = new SPActionSource();
        // Every key must be present: obj.get returns null for a missing key and the getAs call
        // then fails, so one bad element aborts the whole array parse below.
        history.setTS(obj.get("TS").getAsLong());
        history.srvTS = obj.get("srvTS").getAsLong();
        history.deviceID = obj.get("dev_ID").getAsString();
        history.geo = SPGeo.parse(obj);
        return history;
    }

    public static List<SPActionSource> parse(JsonArray arr) {
        final List<SPActionSource> list = new ArrayList<SPActionSource>();
        for (JsonElement obj : arr) {
            list.add(parse(obj.getAsJsonObject()));
        }
        return list;
    }

    public static SPActionSource make(Context ct) {
        final SPActionSource as = new SPActionSource();
        as.setMS(System.currentTimeMillis());
        // The stored delta is narrowed to int before the subtraction. For example, TS 1000 with
        // delta 30 gives srvTS 970, and a negative delta makes srvTS larger than TS.
        int srvTSdelta = (int) ((SPApplication) ct.getApplicationContext()).prefs.getDeltaTS();
        SPLog.d(TAG, "srvTSdelta = " + srvTSdelta, true);
        as.srvTS = as.getTS() - srvTSdelta;
        as.deviceID = SPInfoUtils.getDeviceID(ct);
        as.geo = SPGeo.make(ct);
        return as;
    }

    /**
     * Copies only the timestamps and the device ID; geo stays the default SPGeo from the protected
     * constructor. clone() also clones geo.
     */
    public static SPActionSource copy(SPActionSource origin) {
        final SPActionSource copy = new SPActionSource();
        copy.setTS(origin.getTS());
        copy.srvTS = origin.srvTS;
        copy.deviceID = origin.deviceID;
        return copy;
    }

    public SPActionSource clone() {
        final SPActionSource actionSource = new SPActionSource();
        // Going through setMS keeps millisecond precision and derives ts from it.
        actionSource.setMS(ms);
        actionSource.srvTS = srvTS;
        actionSource.deviceID = deviceID;
        actionSource.geo = this.geo.clone();
        return actionSource;
    }

    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof SPActionSource) {
            SPActionSource as = (SPActionSource) o;
            // ms is compared as well, so sources built with setTS(1) and setMS(1500) differ even
            // though both have ts 1. geo is compared through SPGeo.equals, which compares the
            // coordinates as parsed numbers.
            equal = ts == as.ts
                    && ms == as.ms
                    && srvTS == as.srvTS
                    && deviceID.equals(as.deviceID)
                    && (geo == null ? as.geo == null : geo.equals(as.geo));
        }
        return equal;
    }

    public String toString() {
        return toJson().toString();
    }

}
