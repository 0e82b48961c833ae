package ru.selrotor.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the app, the device and this run, and the app's folders and server address.
 */
public class SPInfoUtils {

	public static final int PLATFORM_ANDROID = 2;
	public static final int DEVICE_TYPE_PHONE = 1;
	public static final int DEVICE_TYPE_TABLET = 2;
	public static final String APP_NAME = "notes";
	public static final int APP_CODE = 1;

	/**
	 * Base address of the auth and ticket server, without a trailing slash. Taken from the system
	 * property "sp.server" when set; setServerAddr changes it before any request is made.
	 */
	private static volatile String serverAddr = System.getProperty("sp.server", "http://localhost:8480");

	private static final String PREFS = "device_info";
	private static final String KEY_DEVICE_ID = "deviceID";

	/**
	 * The field is volatile, so an address set on one thread is seen by requests on others.
	 */
	public static void setServerAddr(String addr) {
		serverAddr = addr;
	}

	public static String getAuthAddr() {
		return serverAddr;
	}

	public static String getTicketAddr() {
		return serverAddr;
	}

	/** Root of the app's data: users/, tickets/, outbox/, report/, cacheres/ live under it. */
	public static File getRootFolder(Context ct) {
		return ct.getFilesDir();
	}

	/** The user's folder, made if missing; the path ends with "/". */
	public static String makeUserDir(Context ct, String userID) {
		File dir = new File(getRootFolder(ct), "users/" + userID);
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	/** ANDROID_ID, or where the device has none, an ID made once and kept in the app's prefs. */
	public static synchronized String getDeviceID(Context ct) {
		String id = Settings.Secure.getString(ct.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		// The method is synchronized, so two first calls cannot each make and keep their own ID.
		SharedPreferences prefs = ct.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		id = prefs.getString(KEY_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the ID is stored before anyone uses it.
			prefs.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}

	/** The name the user gave the device, else its model. */
	public static String getDeviceName(Context ct) {
		String name = Settings.Global.getString(ct.getContentResolver(), "device_name");
		// An empty name counts as none.
		return name != null && name.length() > 0 ? name : getDeviceModel();
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOS() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static int getPlatform() {
		return PLATFORM_ANDROID;
	}

	public static int getDeviceType(boolean isTablet) {
		return isTablet ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
	}

	public static boolean isTablet(Context ct) {
		int size = ct.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and xlarge both count, since the size values rise with screen size.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Current offset of the device's time zone from UTC, in seconds. */
	public static int getTZ() {
		// Includes any daylight saving in force now; UTC+3 gives 10800.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}

	public static String getTZName() {
		return TimeZone.getDefault().getID();
	}

	public static String getLocale(Context ct) {
		return ct.getResources().getConfiguration().locale.toString();
	}

	public static int getDeviceScreenHeight(Context ct) {
		return ct.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getDeviceScreenWidth(Context ct) {
		return ct.getResources().getDisplayMetrics().widthPixels;
	}

	public static String getAppName() {
		return APP_NAME;
	}

	public static int getAppCode() {
		return APP_CODE;
	}

	public static String getVersionName(Context ct) {
		PackageInfo info = getPackageInfo(ct);
		// "" when the package info or its version name is missing.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static String getBuildNumber(Context ct) {
		PackageInfo info = getPackageInfo(ct);
		// versionCode as text, e.g. 42 gives "42"; "" when the package info cannot be read.
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	private static PackageInfo getPackageInfo(Context ct) {
		try {
			return ct.getPackageManager().getPackageInfo(ct.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
