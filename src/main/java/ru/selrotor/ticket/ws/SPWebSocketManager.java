package ru.selrotor.ticket.ws;

import android.content.Context;

import ru.selrotor.connection.SPConnectionChangeListener;
import ru.selrotor.connection.SPConnectionChangeNotifier;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfo;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;

/**
 * The live log stream of the ticket manager. Ruslan.WEB_SOCKET is off and no socket address
 * exists, so it keeps the run, access and connection state it is given and sends nothing.
 */
public class SPWebSocketManager implements SPConnectionChangeListener, SPAccessChangeListener {

	private final Context ct;
	private final SPAppInfo appInfo;
	private SPRunInfo runInfo;
	private SPAccessInfo accessInfo;
	private SPConnectionChangeNotifier.ConnectionType connectionType;

	public SPWebSocketManager(Context ct, SPAppInfo appInfo, SPRunInfo runInfo, SPAccessInfo accessInfo) {
		this.ct = ct;
		this.appInfo = appInfo;
		this.runInfo = runInfo;
		this.accessInfo = accessInfo;
	}

	/**
	 * Called on the log thread for every log line; with the socket off the line is dropped.
	 */
	public void send(String message) {
	}

	public synchronized void setRunInfo(SPRunInfo runInfo) {
		this.runInfo = runInfo;
	}

	@Override
	public synchronized void accessChanged(SPAccessInfo accessInfo) {
		this.accessInfo = accessInfo;
	}

	@Override
	public synchronized void connectionChanged(Context ct, SPConnectionChangeNotifier.ConnectionType type) {
		this.connectionType = type;
	}
}
