/*
 * Works out which network the device is connected through and passes that result to registered
 * listeners. The broadcast receiver in this package calls connectionChanged, which computes the
 * type with getConnectionType and then fans it out in notifyChange. The listener list is the only
 * state, and it is held per notifier instance. getConnectionType is static, so other code can
 * query the current type without registering.
 */
package ru.selrotor.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.ticket.SPLog;

public class SPConnectionChangeNotifier {

	public static final String TAG = SPConnectionChangeNotifier.class.getSimpleName();

	/**
	 * Insertion-ordered, so listeners are called in the order they were added; addListener keeps
	 * each one at most once.
	 */
	private List<SPConnectionChangeListener> changeListeners = new ArrayList<SPConnectionChangeListener>();

	public static enum ConnectionType {
		DISCONNECT, WIFI, MOBILE, WIMAX
	}

	/**
	 * Checks WiFi, then mobile, then WiMAX and returns the first one in CONNECTED state, so with
	 * both WiFi and mobile connected the result is WIFI. A null NetworkInfo for a type counts as
	 * not connected, and with none connected the result is DISCONNECT.
	 */
	public static ConnectionType getConnectionType(Context ct) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE);
		// wifi
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// mobile
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// wimax
		NetworkInfo wimax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		return ((wifi != null) && (wifi.getState() == NetworkInfo.State.CONNECTED)) ? ConnectionType.WIFI
				: ((mobile != null) && (mobile.getState() == NetworkInfo.State.CONNECTED)) ? ConnectionType.MOBILE
						: ((wimax != null) && (wimax.getState() == NetworkInfo.State.CONNECTED)) ? ConnectionType.WIMAX
								: ConnectionType.DISCONNECT;
	}

	void connectionChanged(Context ct) {
		ConnectionType type = getConnectionType(ct);
		SPLog.d(TAG, "connectionChanged type = " + type.name(), true);
		notifyChange(ct, type);
	}

	public void addListener(SPConnectionChangeListener cl) {
		// The contains check uses equals, so adding the same listener twice keeps one entry and it
		// is notified once.
		if (!changeListeners.contains(cl)) {
			changeListeners.add(cl);
		}
	}

	public void removeListener(SPConnectionChangeListener cl) {
		changeListeners.remove(cl);
	}

	void notifyChange(Context ct, ConnectionType type) {
		for (SPConnectionChangeListener cl : changeListeners) {
			// Null entries are skipped rather than called.
			if (cl != null)
				cl.connectionChanged(ct, type);
		}
	}

}
