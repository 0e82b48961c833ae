package ru.selrotor.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPDBConnectionChanageListener;
import ru.selrotor.ticket.SPLog;

/**
 * Knows the devices of the logged in user: loads them from his stored user when his database is
 * connected, again when an unknown device is asked for, and forgets them on disconnect.
 */
public class SPDeviceInfoAware implements SPDBConnectionChanageListener {

	private static final String TAG = SPDeviceInfoAware.class.getSimpleName();

	private Context ct;
	private SPAppInfo appInfo;
	private SPRunInfo runInfo;
	private String ownerID;
	private Map<String, SPDeviceInfo> devices = new HashMap<String, SPDeviceInfo>();

	public SPDeviceInfoAware(Context ct, SPAppInfo appInfo, SPRunInfo runInfo) {
		this.ct = ct;
		this.appInfo = appInfo;
		this.runInfo = runInfo;
	}

	private synchronized void load() {
		SPUser user = (SPUser) SPDM.load(ct, ownerID, "user");
		// The map is the stored user's own; with no stored user it is empty.
		devices = (user != null) ? user.devices : new HashMap<String, SPDeviceInfo>();
		SPLog.d(TAG, "load() devices = " + devices, false);
	}

	@Override
	public void dbConnected(String ownerID) {
		// The owner is set before load, which reads that owner's user.
		this.ownerID = ownerID;
		load();
	}

	@Override
	public synchronized void dbDisconnected() {
		ownerID = null;
		devices = new HashMap<String, SPDeviceInfo>();
	}

	public synchronized SPDeviceInfo getDeviceInfo(String devID) {
		// An unknown ID rereads the store while connected, so a device added since the last load
		// is found. An ID that is still absent rereads it on every call.
		if (!devices.containsKey(devID) && ownerID != null) {
			load();
		}
		return devices.get(devID);
	}

	/** The name of the device, or null when it is not known. */
	public String getDeviceName(String devID) {
		SPDeviceInfo info = getDeviceInfo(devID);
		return (info != null) ? info.devName : null;
	}
}
