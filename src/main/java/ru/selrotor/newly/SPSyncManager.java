/*
 * Keeps a context and the latest SPAccessInfo. The constructor sets the first value, and each
 * accessChanged call logs it and replaces it.
 */
package ru.selrotor.newly;

import android.content.Context;

import ru.selrotor.ticket.SPLog;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

public class SPSyncManager  implements SPAccessChangeListener {
	public static final String TAG = SPSyncManager.class.getCanonicalName();
	private Context ct;
	
	private SPAccessInfo accessInfo;
	public SPSyncManager(Context ct, SPAccessInfo accessInfo) {
		SPLog.d(TAG, "SPSyncManager <init>", false);
		this.ct = ct;
		this.accessInfo = accessInfo;
		
	}
	@Override
	public void accessChanged(SPAccessInfo accessInfo) {
		SPLog.d(TAG, "accessChanged():\n" + accessInfo, false);
		// The new info replaces the old one rather than merging with it, so the field always holds
		// the last info received.
		this.accessInfo = accessInfo;
	}

}
