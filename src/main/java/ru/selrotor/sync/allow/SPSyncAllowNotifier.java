/*
 * Decides whether sync is allowed from the chosen sync mode and the current connection type, and
 * passes the result to registered listeners. Listeners get true only while the app counts as
 * foreground; going to background schedules a delayed task that clears the foreground flag and
 * sends false. Returning to foreground cancels that task and resends true if the last computed
 * state allowed sync. The Handler is created with the object, so the delayed task runs on the
 * looper of the creating thread.
 */
package ru.selrotor.sync.allow;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.selrotor.application.visibility.AppVisibilityState;
import ru.selrotor.application.visibility.SPAppVisibilityStateChangeListener;
import ru.selrotor.connection.SPConnectionChangeListener;
import ru.selrotor.connection.SPConnectionChangeNotifier;
import ru.selrotor.ticket.SPLog;

public class SPSyncAllowNotifier implements SPConnectionChangeListener, SPAppVisibilityStateChangeListener {

	public final static String TAG = SPSyncAllowNotifier.class.getSimpleName();
	/**
	 * 300000 ms is five minutes; until it elapses the app still counts as foreground.
	 */
	private static final int STOP_SYNC_DELAY = 300000; //Sync will be stopped (if background) when time is up 
	AtomicInteger syncMode = new AtomicInteger();
	public AtomicBoolean refSyncAllowState = new AtomicBoolean();
	AtomicBoolean refIsForeground = new AtomicBoolean();
	private Context ct;
	private Handler handler = new Handler();
	private Runnable task;
	private List<SPSyncAllowListener> listeners = new ArrayList<SPSyncAllowListener>();

	public SPSyncAllowNotifier(Context ct) {
		this.ct = ct;
	}

	public void changeSyncMode(Context ct, int mode) {
		SPLog.d(TAG, "changeSyncMode mode = "+mode , false);
		boolean allowed;
		syncMode.set(mode); 
		SPConnectionChangeNotifier.ConnectionType ct1 = SPConnectionChangeNotifier.getConnectionType(ct);
		allowed = (checkAllowSync(ct, mode, ct1));
		refSyncAllowState.set(allowed);
		// Always notifies: true only when foreground and allowed, otherwise false.
		if (refIsForeground.get() && allowed) {		
			notifyChange(ct, true);
		} else {
			notifyChange(ct, false);
		}
	}
	
	@Override
	public void connectionChanged(Context ct, SPConnectionChangeNotifier.ConnectionType ct1) {
		SPLog.d(TAG, "connectionChanged type = "+ct1 , false);
		
		boolean allow = checkAllowSync(ct, syncMode.get(), ct1);
		refSyncAllowState.set(allow);
		// Unlike changeSyncMode, nothing is sent while in background; the stored state is resent
		// on return to foreground.
		if (refIsForeground.get()) notifyChange(ct, allow);
	}
	
	public boolean checkAllowSync(Context ct, int syncMode, SPConnectionChangeNotifier.ConnectionType conType) {
		boolean allow =false;
		SPLog.d(TAG, "checkAllowSync syncMode = "+syncMode+" type = "+conType , false);
		// ALWAYS allows WIFI or MOBILE, WIFI allows only WIFI, and DISABLED or any unknown mode
		// falls to false; for example, WIFI mode on MOBILE gives false.
		switch (syncMode) {
		case SPSyncMode.ALWAYS:
			switch(conType) {
			case WIFI: allow = true; break;
			case MOBILE: allow = true; break;
			default: allow = false;
			} break;
		case SPSyncMode.WIFI:
			switch(conType) {
			case WIFI: allow = true; break;
			default: allow = false;
			} break;
		default: allow = false;
		} SPLog.d(TAG, "allow = "+allow , false);
		return allow;
	}

	public void addListener(SPSyncAllowListener l) {
		// Duplicates are checked with equals, so one listener is called once per change.
		if (!listeners.contains(l)) listeners.add(l);
	}
	
	public void removeListener(SPSyncAllowListener l) {
		listeners.remove(l);
	}
	
	void notifyChange(Context ct, boolean allow) {
		for (SPSyncAllowListener l : listeners) if (l != null) l.syncAllowChanged(ct, allow);
	}
	
	@Override
	public void appStateChanged(AppVisibilityState state) {
		boolean isForeground = (state == AppVisibilityState.FOREGROUND) ? true : false;
		// Any pending stop is cancelled first, so only the latest background transition can stop
		// sync.
		if (task != null) {
			handler.removeCallbacks(task);
			task = null;
		}
		if (isForeground) {
			refIsForeground.set(true);
			if (refSyncAllowState.get()) notifyChange(ct, true);
		} else {
			task = new Task();
			// refIsForeground stays true until this runs, so connection changes during the delay
			// still notify.
			handler.postDelayed(task, STOP_SYNC_DELAY);
		}
	} 
	
	private class Task implements Runnable {
		@Override
		public void run() {
			refIsForeground.set(false);
			notifyChange(ct, false);
		}
	}
	
}
