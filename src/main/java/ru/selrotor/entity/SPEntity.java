/*
 * Base record for items that sync: an ID, type, owner, status, sharing flag, a history of earlier
 * versions, relations, and sources for creation and modification. It has two matching formats:
 * toJson with parse(JsonObject), and getContentValues with parse(Cursor), which use the same
 * column names. Subclasses pass their own new instance into the protected parse methods to be
 * filled. The public parse(Cursor, String) sends the "note" and "user" types to their own parsers.
 * addToHistory stores a snapshot of an entity, without its history, under that entity's modify
 * server timestamp.
 */
package ru.selrotor.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.selrotor.application.SPApplication;
import ru.selrotor.data.SPRelation;
import ru.selrotor.data.SPUser;
import ru.selrotor.data.parse.SPT;
import ru.selrotor.entity.note.SPNote;

public class SPEntity extends SPObject {

    private static final String LOG_TAG = SPEntity.class.getSimpleName();
    /**
     * Holds a column index per column name and is shared by every call of index(). index()
     * overwrites the entry on each call.
     */
    private static Map<String, Integer> cacheColumnIndex = new HashMap<String, Integer>();

    public String id;
    public String type;
    public String ownerID;
    public int status;
    /**
     * Maps a server timestamp, as a string, to the JSON text of the entity at that version; see
     * addToHistory.
     */
    public JsonObject history = new JsonObject();
    public ArrayList<SPRelation> relations = new ArrayList<SPRelation>();
    /**
     * These defaults give instances made by the protected constructor a non-null create and
     * modify, which the parse methods fill in place.
     */
    public SPActionSource create = new SPActionSource();
    public SPActionSource modify = new SPActionSource();
    /**
     * The JSON parse overwrites this only when status is not 100; the cursor parse always does.
     */
    public String strucVer = "2.0";
    /**
     * Stored in the database as text and read back by parsing a double.
     */
    public long cmdTS = 0;
    /**
     * Written to JSON but not to ContentValues; equals does not compare it and clone does not copy
     * it.
     */
    public boolean sync = false;
    public boolean isDraft = false;
    /**
     * Not part of JSON, ContentValues, equals or clone.
     */
    public boolean isRemoved = false;
    public int shared;

    protected SPEntity() {
    }

    public SPEntity(Context context) {
        // Each locally created entity gets a new random UUID string.
        this.id = UUID.randomUUID().toString();

        // Requires the application context to be an SPApplication; the cast throws otherwise.
        this.ownerID = ((SPApplication) context.getApplicationContext()).authMgr.mUserID;

        this.create = new SPActionSource(context);
        // modify starts as a separate clone of create, so both begin with the same timestamps and
        // geo, and a later change to modify leaves the creation record alone.
        this.modify = this.create.clone();

        this.shared = 0;

        this.history = new JsonObject(); // history must not be null!
    }

    public JsonObject toJson() {
        final JsonObject obj = new JsonObject();
        obj.addProperty("ID", this.id);
        obj.addProperty("type", this.type);
        obj.addProperty("ownerID", this.ownerID);
        obj.addProperty("status", this.status);
        obj.addProperty("shared", this.shared);
        obj.add("history", this.history);
        obj.add("relations", toJson(this.relations));
        // Timestamps are written in seconds through getTS(), so the milliseconds part does not
        // reach the JSON.
        obj.addProperty("create_TS", this.create.getTS());
        obj.addProperty("create_srvTS", this.create.srvTS);
        obj.addProperty("create_devID", this.create.deviceID);
        obj.addProperty("create_geo_lat", this.create.geo.lat);
        obj.addProperty("create_geo_lng", this.create.geo.lng);
        obj.addProperty("create_geo_acc", this.create.geo.acc);
        obj.add("create_geo_inf", this.create.geo.inf.toJson());
        obj.addProperty("modify_TS", this.modify.getTS());
        obj.addProperty("modify_srvTS", this.modify.srvTS);
        obj.addProperty("modify_devID", this.modify.deviceID);
        obj.addProperty("modify_geo_lat", this.modify.geo.lat);
        obj.addProperty("modify_geo_lng", this.modify.geo.lng);
        obj.addProperty("modify_geo_acc", this.modify.geo.acc);
        obj.add("modify_geo_inf", this.modify.geo.inf.toJson());
        obj.addProperty("strucVer", this.strucVer);
        obj.addProperty("cmdTS", this.cmdTS);
        obj.addProperty("sync", this.sync);
        obj.addProperty("is_draft", this.isDraft);
        return obj;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    /**
     * Fills the given instance and returns it. A missing key makes obj.get return null and the
     * parse throw. For status 100, shared, relations, create and strucVer keep the values the
     * instance already had.
     */
    protected static SPEntity parse(JsonObject obj, SPEntity entity) {

        entity.id = obj.get("ID").getAsString();
        entity.type = obj.get("type").getAsString();
        entity.ownerID = obj.get("ownerID").getAsString();
        entity.status = obj.get("status").getAsInt();
        // The history object is taken from obj as it is, not rebuilt, so the entity and obj hold
        // the same object.
        entity.history = obj.get("history").getAsJsonObject();

        entity.modify.setTS(obj.get("modify_TS").getAsLong());
        entity.modify.srvTS = obj.get("modify_srvTS").getAsLong();
        entity.modify.deviceID = obj.get("modify_devID").getAsString();
        entity.modify.geo.setLat(obj.get("modify_geo_lat").getAsString());
        entity.modify.geo.setLng(obj.get("modify_geo_lng").getAsString());
        entity.modify.geo.setAcc(obj.get("modify_geo_acc").getAsString());
        entity.modify.geo.inf = SPGeoInfo.parse(obj.get("modify_geo_inf").getAsJsonObject());

        entity.cmdTS = obj.get("cmdTS").getAsLong();

        // the remaining fields are read only when status is not 100
        if (entity.status != 100) {
            entity.shared = obj.get("shared").getAsInt();
            entity.relations = SPRelation.parse(obj.get("relations").getAsJsonArray());
            entity.create.setTS(obj.get("create_TS").getAsLong());
            entity.create.srvTS = obj.get("create_srvTS").getAsLong();
            entity.create.deviceID = obj.get("create_devID").getAsString();
            entity.create.geo.setLat(obj.get("create_geo_lat").getAsString());
            entity.create.geo.setLng(obj.get("create_geo_lng").getAsString());
            entity.create.geo.setAcc(obj.get("create_geo_acc").getAsString());
            entity.create.geo.inf = SPGeoInfo.parse(obj.get("create_geo_inf").getAsJsonObject());

            entity.strucVer = obj.get("strucVer").getAsString();
        }

        return entity;
    }

    /**
     * Keeps the order of the list; an empty list gives an empty array.
     */
    public static JsonArray toJson(List<? extends SPObject> list) {
        final JsonArray arr = new JsonArray();
        for (SPObject obj : list) {
            arr.add(obj.toJson());
        }
        return arr;
    }

    /**
     * JSON-valued columns (history, relations and geo info) are stored as text, and parse(Cursor)
     * parses them back.
     */
    public ContentValues getContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("ID", this.id);
        cv.put("type", this.type);
        cv.put("ownerID", this.ownerID);
        cv.put("status", this.status);
        cv.put("shared", this.shared);

        cv.put("history", this.history.toString());
        cv.put("relations", SPEntity.toJson(this.relations).toString());
        cv.put("create_TS", this.create.getTS());
        cv.put("create_srvTS", this.create.srvTS);
        cv.put("create_devID", this.create.deviceID);
        cv.put("create_geo_lat", this.create.geo.lat);
        cv.put("create_geo_lng", this.create.geo.lng);
        cv.put("create_geo_acc", this.create.geo.acc);
        cv.put("create_geo_inf", this.create.geo.inf.toJson().toString());
        cv.put("modify_TS", this.modify.getTS());
        cv.put("modify_srvTS", this.modify.srvTS);
        cv.put("modify_devID", this.modify.deviceID);
        cv.put("modify_geo_lat", this.modify.geo.lat);
        cv.put("modify_geo_lng", this.modify.geo.lng);
        cv.put("modify_geo_acc", this.modify.geo.acc);
        cv.put("modify_geo_inf", this.modify.geo.inf.toJson().toString());
        cv.put("strucVer", this.strucVer);
        // cmdTS is stored as text. parse(Cursor) reads it with Double.valueOf and truncates, so
        // "1500" becomes 1500.
        cv.put("cmdTS", String.valueOf(this.cmdTS));
        // Booleans are stored as 1 or 0; the cursor parse treats only 1 as true.
        cv.put("is_draft", this.isDraft ? 1 : 0);
        return cv;
    }

    /**
     * Counterpart of getContentValues. The cursor must be positioned on a row that has every
     * column read below. sync is not read back.
     */
    protected static SPEntity parse(Cursor cr, SPEntity entity) {
        final JsonParser parser = new JsonParser();

        entity.id = cr.getString(SPEntity.index(cr, "ID"));
        entity.type = cr.getString(SPEntity.index(cr, "type"));
        entity.ownerID = cr.getString(SPEntity.index(cr, "ownerID"));
        entity.status = cr.getInt(SPEntity.index(cr, "status"));
        entity.shared = cr.getInt(SPEntity.index(cr, "shared"));

        // Each JSON column must hold an object (an array for relations), or the getAs call throws.
        entity.history = parser.parse(cr.getString(SPEntity.index(cr, "history"))).getAsJsonObject();

        final JsonArray rls = parser.parse(cr.getString(SPEntity.index(cr, "relations"))).getAsJsonArray();
        entity.relations = SPRelation.parse(rls);

        entity.create.setTS(cr.getLong(SPEntity.index(cr, "create_TS")));
        entity.create.srvTS = cr.getLong(SPEntity.index(cr, "create_srvTS"));
        entity.create.deviceID = cr.getString(SPEntity.index(cr, "create_devID"));
        entity.create.geo.setLat(cr.getString(SPEntity.index(cr, "create_geo_lat")));
        entity.create.geo.setLng(cr.getString(SPEntity.index(cr, "create_geo_lng")));
        entity.create.geo.setAcc(cr.getString(SPEntity.index(cr, "create_geo_acc")));

        final String create_geo_inf_string = cr.getString(SPEntity.index(cr, "create_geo_inf"));
        JsonObject create_geo_inf;
        String s = create_geo_inf_string;

        create_geo_inf = parser.parse(s).getAsJsonObject();

        entity.create.geo.inf = SPGeoInfo.parse(create_geo_inf);

        // modify section

        entity.modify.setTS(cr.getLong(SPEntity.index(cr, "modify_TS")));
        entity.modify.srvTS = cr.getLong(SPEntity.index(cr, "modify_srvTS"));
        entity.modify.deviceID = cr.getString(SPEntity.index(cr, "modify_devID"));
        entity.modify.geo.setLat(cr.getString(SPEntity.index(cr, "modify_geo_lat")));
        entity.modify.geo.setLng(cr.getString(SPEntity.index(cr, "modify_geo_lng")));
        entity.modify.geo.setAcc(cr.getString(SPEntity.index(cr, "modify_geo_acc")));
        final JsonObject modify_geo_inf = parser.parse(cr.getString(SPEntity.index(cr, "modify_geo_inf"))).getAsJsonObject();
        entity.modify.geo.inf = SPGeoInfo.parse(modify_geo_inf);

        entity.strucVer = cr.getString(SPEntity.index(cr, "strucVer"));

        // A double also accepts decimal and exponent forms: "1.5E3" gives 1500.0, which is cast to
        // 1500.
        final double cmdTSValue = Double.valueOf(cr.getString(SPEntity.index(cr, "cmdTS")));
        entity.cmdTS = (long) cmdTSValue;

        entity.isDraft = cr.getInt(SPEntity.index(cr, "is_draft")) == 1;
        return entity;
    }

    /**
     * Returns Cursor.getColumnIndex for the name, which is -1 when the cursor lacks that column.
     */
    public static int index(Cursor cr, String name) {
        Integer cachedIndex = cacheColumnIndex.get(name);
        // the column index is always looked up again on the given cursor
        int columnIndex = cr.getColumnIndex(name);
        cacheColumnIndex.put(name, columnIndex);
        return columnIndex;
    }

    /**
     * Only "note" and "user" are handled; any other type, or null, returns null.
     */
    public static SPEntity parse(Cursor cr, String type) {
        // Stays null for any other type, so callers must handle a null result.
        SPEntity entity = null;
        if ("note".equals(type)) {
            entity = SPNote.parse(cr);
        } else if ("user".equals(type)) {
            entity = SPUser.parse(cr);
        }
        return entity;
    }

    /**
     * An overload that takes SPEntity and does not override Object.equals, so it applies only when
     * the argument's static type is SPEntity. cmdTS and sync are not compared. relations are
     * compared through List.equals, and so through each SPRelation's equals(Object).
     */
    public boolean equals(SPEntity entity) {
        return entity != null
                && (this.id == null ? entity.id == null : this.id.equals(entity.id))
                && (this.type == null ? entity.type == null : this.type.equals(entity.type))
                && (this.ownerID == null ? entity.ownerID == null : this.ownerID.equals(entity.ownerID))
                && this.status == entity.status
                && this.shared == entity.shared
                && (this.history == null ? entity.history == null : this.history.equals(entity.history))
                && (this.relations == null ? entity.relations == null : this.relations.equals(entity.relations))
                && (this.create == null ? entity.create == null : this.create.equals(entity.create))
                && (this.modify == null ? entity.modify == null : this.modify.equals(entity.modify))
                && (this.strucVer == null ? entity.strucVer == null : this.strucVer.equals(entity.strucVer))
                && this.isDraft == entity.isDraft;
    }

    /**
     * Every relation is cloned, and create and modify are cloned with their geo. cmdTS, sync and
     * isRemoved keep their field defaults in the result.
     */
    public SPEntity clone() {
        final SPEntity entity = new SPEntity();
        entity.id = this.id;
        entity.type = this.type;
        entity.ownerID = this.ownerID;
        entity.status = this.status;
        entity.shared = this.shared;
        entity.history = (JsonObject) SPT.deepCopy(this.history);
        entity.relations = new ArrayList<SPRelation>();
        for (SPRelation relation : this.relations) {
            entity.relations.add(relation.clone());
        }
        entity.create = this.create.clone();
        entity.modify = this.modify.clone();
        entity.strucVer = this.strucVer;
        entity.isDraft = this.isDraft;
        return entity;
    }

    /**
     * Stores a snapshot of entity, without its own history, keyed by its modify server timestamp.
     * For example, srvTS 970 gives the key "970" with the JSON text as its value; a second
     * snapshot with the same srvTS replaces the first.
     */
    public void addToHistory(SPEntity entity) {
        final JsonObject obj = entity.toJson();
        obj.remove("history"); // do not add history stack to history
        this.history.addProperty(String.valueOf(entity.modify.srvTS), obj.toString());
    }

}
