/*
 * Holds device, user, app and run data for a ticket and converts it to and from a flat JSON object
 * keyed by the Keys constants. The Context constructor reads the current environment through
 * SPInfoUtils and SPMemoryInfo and leaves the run and user ids empty. The JSON constructor
 * restores all fields. setRunInfo and setAccessInfo fill the ids later, and toJson writes all 21
 * keys back.
 */
package ru.selrotor.ticket;

import android.content.Context;

import com.google.gson.JsonObject;

import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.info.SPMemoryInfo;
import ru.selrotor.info.SPRunInfo;

import ruslan.research.access.SPAccessInfo;

public class SPTicketInfo {
    /**
     * Empty until setRunInfo copies the run id in.
     */
    private String tRunID;
    private String uID;
    private String uEmail;
    private int uTimeZone;
    private String uTimeZoneName;
    private String uLocale;
    private String dID;
    private String dName;
    private int dType;
    private int dPlatform;
    private String dOS;
    private String dModel;
    private double dMemoryTotal;
    private double dStorageTotal;
    private int dScreenResH;
    private int dScreenResW;
    private String dMiscData;

    private String aName;
    private int aNameCode;
    private String aVersion;
    private String aBuild;


    public SPTicketInfo(Context context) {
        // Computed once and used only to derive dType.
        boolean tablet = SPInfoUtils.isTablet(context);

        // Run and user fields start empty and are filled later by setRunInfo and setAccessInfo.
        tRunID = "";
        uID = "";
        uEmail = "";
        uTimeZone = SPInfoUtils.getTZ();
        uTimeZoneName = SPInfoUtils.getTZName();
        uLocale = SPInfoUtils.getLocale(context);
        dID = SPInfoUtils.getDeviceID(context);
        dName = SPInfoUtils.getDeviceName(context);
        dType = SPInfoUtils.getDeviceType(tablet);
        dPlatform = SPInfoUtils.getPlatform();
        dOS = SPInfoUtils.getOS();
        dModel = SPInfoUtils.getDeviceModel();
        dMemoryTotal = SPMemoryInfo.getMemoryTotal();
        dStorageTotal = SPMemoryInfo.getExternalStorageTotalSpace();
        dScreenResH = SPInfoUtils.getDeviceScreenHeight(context);
        dScreenResW = SPInfoUtils.getDeviceScreenWidth(context);
        // This constructor always leaves misc data empty.
        dMiscData = "";
        aName = SPInfoUtils.getAppName();
        aNameCode = SPInfoUtils.getAppCode();
        aVersion = SPInfoUtils.getVersionName(context);
        aBuild = SPInfoUtils.getBuildNumber(context);
    }

    /**
     * Every key must be present: a missing key makes get return null, so the getAs call right
     * after it throws; a value of the wrong kind also fails inside getAs.
     */
    public SPTicketInfo(JsonObject ticketJsonObject) {
        tRunID = ticketJsonObject.get(Keys.T_RUN_ID).getAsString();
        uID = ticketJsonObject.get(Keys.U_ID).getAsString();
        uEmail = ticketJsonObject.get(Keys.U_EMAIL).getAsString();
        uTimeZone = ticketJsonObject.get(Keys.U_TZ).getAsInt();
        uTimeZoneName = ticketJsonObject.get(Keys.U_TZ_NAME).getAsString();
        uLocale = ticketJsonObject.get(Keys.U_LOCALE).getAsString();
        dID = ticketJsonObject.get(Keys.D_ID).getAsString();
        dName = ticketJsonObject.get(Keys.D_NAME).getAsString();
        dType = ticketJsonObject.get(Keys.D_TYPE).getAsInt();
        dPlatform = ticketJsonObject.get(Keys.D_PLATFORM).getAsInt();
        dOS = ticketJsonObject.get(Keys.D_OS).getAsString();
        dModel = ticketJsonObject.get(Keys.D_MODEL).getAsString();
        // getAsDouble also accepts integer JSON numbers, so a stored 2048 reads back as 2048.0.
        dMemoryTotal = ticketJsonObject.get(Keys.D_MEMORY_TOTAL).getAsDouble();
        dStorageTotal = ticketJsonObject.get(Keys.D_STORAGE_TOTAL).getAsDouble();
        dScreenResH = ticketJsonObject.get(Keys.D_SCREEN_RES_H).getAsInt();
        dScreenResW = ticketJsonObject.get(Keys.D_SCREEN_RES_W).getAsInt();
        dMiscData = ticketJsonObject.get(Keys.D_MISC_DATA).getAsString();
        aName = ticketJsonObject.get(Keys.A_NAME).getAsString();
        aNameCode = ticketJsonObject.get(Keys.A_NAME_CODE).getAsInt();
        aVersion = ticketJsonObject.get(Keys.A_VERSION).getAsString();
        aBuild = ticketJsonObject.get(Keys.A_BUILD).getAsString();
    }

    /**
     * Mirrors the JSON constructor key for key, so its output can be read back. A null string
     * field is written as JSON null, though, and the constructor cannot read that back as a
     * string.
     */
    public JsonObject toJson() {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Keys.T_RUN_ID, tRunID);
        jsonObject.addProperty(Keys.U_ID, uID);
        jsonObject.addProperty(Keys.U_EMAIL, uEmail);
        jsonObject.addProperty(Keys.U_TZ, uTimeZone);
        jsonObject.addProperty(Keys.U_TZ_NAME, uTimeZoneName);
        jsonObject.addProperty(Keys.U_LOCALE, uLocale);
        jsonObject.addProperty(Keys.D_ID, dID);
        jsonObject.addProperty(Keys.D_NAME, dName);
        jsonObject.addProperty(Keys.D_TYPE, dType);
        jsonObject.addProperty(Keys.D_PLATFORM, dPlatform);
        jsonObject.addProperty(Keys.D_OS, dOS);
        jsonObject.addProperty(Keys.D_MODEL, dModel);
        // Doubles are written as JSON numbers, not formatted strings.
        jsonObject.addProperty(Keys.D_MEMORY_TOTAL, dMemoryTotal);
        jsonObject.addProperty(Keys.D_STORAGE_TOTAL, dStorageTotal);
        jsonObject.addProperty(Keys.D_SCREEN_RES_H, dScreenResH);
        jsonObject.addProperty(Keys.D_SCREEN_RES_W, dScreenResW);
        jsonObject.addProperty(Keys.D_MISC_DATA, dMiscData);
        jsonObject.addProperty(Keys.A_NAME, aName);
        jsonObject.addProperty(Keys.A_NAME_CODE, aNameCode);
        jsonObject.addProperty(Keys.A_VERSION, aVersion);
        jsonObject.addProperty(Keys.A_BUILD, aBuild);

        return jsonObject;
    }

    @Override
    public String toString() {
        // Compact single-line JSON from Gson.
        return toJson().toString();
    }


    /**
     * Changes only the run id; the other fields are left as they are.
     */
    public void setRunInfo(SPRunInfo runInfo) {
        this.tRunID = runInfo.getRunID();
    }

    public void setAccessInfo(SPAccessInfo accessInfo) {
        if (accessInfo == null) {
            // No signed-in user: keep empty user fields, as the Context constructor does.
            uID = "";
            uEmail = "";
        }else {
            uID = accessInfo.getUserID();
            uEmail = accessInfo.getEmail();
        }
    }


    /**
     * Key strings match the field names. Renaming one stops the JSON constructor from reading JSON
     * written under the earlier name.
     */
    public interface Keys {
        String
        T_RUN_ID = "tRunID",
        U_ID = "uID",
        U_EMAIL = "uEmail",
        U_TZ = "uTimeZone",
        U_TZ_NAME = "uTimeZoneName",
        U_LOCALE = "uLocale",
        D_ID = "dID",
        D_NAME = "dName",
        D_TYPE = "dType",
        D_PLATFORM = "dPlatform",
        D_OS = "dOS",
        D_MODEL = "dModel",
        D_MEMORY_TOTAL = "dMemoryTotal",
        D_STORAGE_TOTAL = "dStorageTotal",
        D_SCREEN_RES_H = "dScreenResH",
        D_SCREEN_RES_W = "dScreenResW",
        D_MISC_DATA = "dMiscData",
        A_NAME = "aName",
        A_NAME_CODE = "aNameCode",
        A_VERSION = "aVersion",
        A_BUILD = "aBuild";
    }
}
