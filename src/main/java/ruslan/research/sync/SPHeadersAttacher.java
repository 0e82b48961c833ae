/*
 * Adds device, app, locale, time zone, location and account identity headers to outgoing HTTP
 * connections. Two overloads write the same header set: one takes the info objects on each call,
 * and the other uses those given to the constructor, which is what SPSyncContext calls for each
 * connection it opens. Values pass through String.valueOf, so a null getter result is sent as the
 * text "null". The email header is the only optional one and is added only when access info is
 * non-null.
 */
package ruslan.research.sync;

import android.content.Context;

import java.net.HttpURLConnection;

import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;

import ruslan.research.access.SPAccessInfo;

public class SPHeadersAttacher {

    /* def */
    public static final String H_X_DEVICE_PLATFORM="x-dp";
    /**
     * Each key except x-e is the matching buildAuthURL query name with an x- prefix, for example
     * dp becomes x-dp.
     */
    public static final String H_X_DEVICE_NAME="x-dn";
    public static final String H_X_DEVICE_MODEL="x-dm";
    public static final String H_X_DEVICE_TYPE="x-dt";
    public static final String H_X_DEVICE_OS="x-do";
    public static final String H_X_APP_BUILD="x-ab";
    public static final String H_X_APP_VERSION="x-av";
    public static final String H_X_APP_CODE="x-a";
    public static final String H_X_TZ_NAME="x-t";
    public static final String H_X_LOCALE="x-l";
    public static final String H_X_GEO="x-geo";
    public static final String H_X_EMAIL="x-e";

    /* lifecycle */
    private Context ct;

    private SPAppInfo appInfo;
    private SPRunInfo runInfo;

    private SPAccessInfo accessInfo;

    /**
     * The context is kept for the location lookup on every call. The three info objects are read
     * only by the single-argument overload, and accessInfo may be null, which leaves out the email
     * header.
     */
    public SPHeadersAttacher(Context ct,
                             SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo) {
        this.ct = ct;
        this.appInfo = appInfo;
        this.runInfo = runInfo;
        this.accessInfo = accessInfo;
    }

    /* logic */
    public void attachHeaders(HttpURLConnection conn,
                              SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo) {

        // This overload reads the passed objects, not the fields, except that location still comes
        // from the stored context.
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_PLATFORM,
                String.valueOf(appInfo.getDevPlatform()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_NAME, String.valueOf(runInfo.getDevName()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_MODEL, String.valueOf(appInfo.getDevModel()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_TYPE, String.valueOf(appInfo.getDevType()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_OS, String.valueOf(appInfo.getDevOS()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_APP_BUILD, String.valueOf(appInfo.getBuildNumber()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_APP_VERSION, String.valueOf(appInfo.getVersionName()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_APP_CODE, String.valueOf(appInfo.getAppCode()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_TZ_NAME, String.valueOf(runInfo.getTZName()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_LOCALE, String.valueOf(runInfo.getLocale()));
        // makeGeoData returns null when no location is known, and String.valueOf turns that into
        // "null" rather than skipping the header.
        conn.addRequestProperty(SPHeadersAttacher.H_X_GEO, String.valueOf(SPUrlBuilder.makeGeoData(ct)));
        if(null!=accessInfo)conn.addRequestProperty(SPHeadersAttacher.H_X_EMAIL,
                String.valueOf(accessInfo.getEmail()));
    }

    /**
     * addRequestProperty appends rather than replaces, so calling this twice on one connection
     * sends every header twice.
     */
    public void attachHeaders(HttpURLConnection conn) {
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_PLATFORM, String.valueOf(appInfo.getDevPlatform()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_NAME, String.valueOf(runInfo.getDevName()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_MODEL, String.valueOf(appInfo.getDevModel()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_TYPE, String.valueOf(appInfo.getDevType()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_DEVICE_OS, String.valueOf(appInfo.getDevOS()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_APP_BUILD, String.valueOf(appInfo.getBuildNumber()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_APP_VERSION, String.valueOf(appInfo.getVersionName()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_APP_CODE, String.valueOf(appInfo.getAppCode()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_TZ_NAME, String.valueOf(runInfo.getTZName()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_LOCALE, String.valueOf(runInfo.getLocale()));
        conn.addRequestProperty(SPHeadersAttacher.H_X_GEO, String.valueOf(SPUrlBuilder.makeGeoData(ct)));
        if(null!=accessInfo)conn.addRequestProperty(SPHeadersAttacher.H_X_EMAIL,
                String.valueOf(accessInfo.getEmail()));
    }
}
