package ru.selrotor.info;

import android.content.Context;

import java.io.File;

/**
 * Facts of one run of the process: its ID, the device's name, locale and time zone, the root folder.
 */
public class SPRunInfo {

	private final String runID;
	private final String devName;
	private final String locale;
	private final String tzName;
	private final File rootFolder;

	/**
	 * Every value is read once here, so a later change of locale or time zone is not seen by this
	 * object.
	 */
	public SPRunInfo(Context ct, String runID) {
		this.runID = runID;
		devName = SPInfoUtils.getDeviceName(ct);
		locale = SPInfoUtils.getLocale(ct);
		tzName = SPInfoUtils.getTZName();
		rootFolder = SPInfoUtils.getRootFolder(ct);
	}

	public String getRunID() {
		return runID;
	}

	public String getDevName() {
		return devName;
	}

	public String getLocale() {
		return locale;
	}

	public String getTZName() {
		return tzName;
	}

	public File getRootFolder() {
		return rootFolder;
	}

	/** The root folder's path, without a trailing slash. */
	public String getRootDir() {
		return rootFolder.getPath();
	}
}
