/*
 * Opens and closes SPProvider for a user ID and reports each change to the registered
 * SPDBConnectionChanageListener objects. connect stores the user ID as the owner before it
 * notifies, so getOwnerID already returns the new value inside dbConnected. disconnect does not
 * clear it. Access changes are only logged.
 */
package ru.selrotor.newly;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.provider.SPProvider;
import ru.selrotor.ticket.SPLog;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

public class SPCPWrapper implements SPAccessChangeListener{
	public static final String TAG = SPCPWrapper.class.getSimpleName();
	private Context ct;
	private String ownerID;
	
	/**
	 * Holds listeners in registration order. addListener rejects duplicates by equals, but it can
	 * add a null once, which is why both notify loops skip nulls.
	 */
	private List<SPDBConnectionChanageListener> listeners;
	
	
	public SPCPWrapper(Context ct) {
		listeners = new ArrayList<SPDBConnectionChanageListener>();
		SPLog.d(TAG, "SPCPWrapper <init>", false);
		this.ct = ct;
	}
	@Override
	public void accessChanged(SPAccessInfo info) {
		SPLog.d(TAG, "accessChanged():\n" + info, false);
	}
	
	public String getOwnerID() {
		SPLog.d(TAG, "getOwnerID() ownerID = " + ownerID, false);
		return ownerID;
	}
	
	public boolean connect(String aUserID) {
		boolean success  =  false;
		SPProvider.open(ct, aUserID);
		ownerID = aUserID;
		SPLog.d(TAG, "connect() success = " + success, false);
		notifyConnectionLisntener(aUserID);
		return success;
	}
	
	public boolean disconnect() {
		boolean success  =  false;
		SPProvider.close(ct);
		SPLog.d(TAG, "disconnect() success = " + success, false);
		notifyDisconnectionLisntener();
		return success;
	}
	
	public void addListener(SPDBConnectionChanageListener lnr) {
		SPLog.d(TAG, "addListener", false);
		if (!listeners.contains(lnr)) {
			listeners.add(lnr);
		}
	}
	
	public void removeListener(SPDBConnectionChanageListener lnr) {
		SPLog.d(TAG, "removeListener", false);
		listeners.remove(lnr);
	}
	
	/**
	 * A callback must not add or remove listeners, because the for-each iterator over the
	 * ArrayList would then throw ConcurrentModificationException.
	 */
	void notifyConnectionLisntener(String aUserID) {
		SPLog.d(TAG, "notifyConnectionLisntener(" + aUserID + ")", false);
		for (SPDBConnectionChanageListener lnr : listeners) {
			if (null != lnr) {
				lnr.dbConnected(aUserID);
			}
		}
	}
	
	void notifyDisconnectionLisntener() {
		SPLog.d(TAG, "notifyDisconnectionLisntener", false);
		for (SPDBConnectionChanageListener lnr : listeners) {
			if (null != lnr) {
				lnr.dbDisconnected();
			}
		}
	}
	
}
