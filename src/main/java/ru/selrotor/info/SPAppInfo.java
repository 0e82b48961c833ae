/*
 * Reads the device ID, platform, OS, model and device type, plus the app name, code, version name
 * and build number, once in the constructor, all from SPInfoUtils. It serves them through getters
 * and toString. Only the server address is looked up on each call.
 */
package ru.selrotor.info;

import android.content.Context;

import java.io.File;

/**
 * Facts about the app and the device that stay the same for the whole process, read once.
 */
public class SPAppInfo {

	private final String devID;
	private final int devPlatform;
	private final String devOS;
	private final String devModel;
	private final int devType;
	private final String appName;
	private final int appCode;
	private final String versionName;
	private final String buildNumber;

	public SPAppInfo(Context ct) {
		devID = SPInfoUtils.getDeviceID(ct);
		devPlatform = SPInfoUtils.getPlatform();
		devOS = SPInfoUtils.getOS();
		devModel = SPInfoUtils.getDeviceModel();
		// Screens of the large size class and up count as tablets.
		devType = SPInfoUtils.getDeviceType(SPInfoUtils.isTablet(ct));
		appName = SPInfoUtils.getAppName();
		appCode = SPInfoUtils.getAppCode();
		versionName = SPInfoUtils.getVersionName(ct);
		buildNumber = SPInfoUtils.getBuildNumber(ct);
	}

	public String getDevID() {
		return devID;
	}

	public int getDevPlatform() {
		return devPlatform;
	}

	public String getDevOS() {
		return devOS;
	}

	public String getDevModel() {
		return devModel;
	}

	public int getDevType() {
		return devType;
	}

	public String getAppName() {
		return appName;
	}

	public int getAppCode() {
		return appCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * Read from SPInfoUtils each time, so a later setServerAddr shows up here.
	 */
	public String getAuthAddr() {
		return SPInfoUtils.getAuthAddr();
	}

	/** rootFolder/users/userID */
	public File getUserFolder(File rootFolder, String userID) {
		// Only builds the path, for example root/users/42 for user "42"; unlike makeUserDir, it
		// makes no folder.
		return new File(rootFolder, "users/" + userID);
	}

	@Override
	public String toString() {
		return "SPAppInfo{devID=" + devID + ", devPlatform=" + devPlatform + ", devOS=" + devOS
				+ ", devModel=" + devModel + ", devType=" + devType + ", appName=" + appName
				+ ", appCode=" + appCode + ", versionName=" + versionName + ", buildNumber=" + buildNumber + "}";
	}
}
