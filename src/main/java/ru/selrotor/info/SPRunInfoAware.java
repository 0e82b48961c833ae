package ru.selrotor.info;

import android.content.Context;

/**
 * Holds the run info of this process.
 */
public class SPRunInfoAware {

	private final SPRunInfo runInfo;

	public SPRunInfoAware(Context ct, String runID) {
		// The run info is made once, at construction, and never replaced.
		runInfo = new SPRunInfo(ct, runID);
	}

	public SPRunInfo getRunInfo() {
		return runInfo;
	}
}
