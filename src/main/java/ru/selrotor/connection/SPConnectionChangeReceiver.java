/*
 * Reacts to each connectivity broadcast by having the application's notifier recompute the
 * connection type and pass it to its listeners. It then starts the ticket service whatever type
 * was found.
 */
package ru.selrotor.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.selrotor.application.SPHelper;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.ticket.SPTicketService;

public class SPConnectionChangeReceiver extends BroadcastReceiver {

	public static final String TAG = SPConnectionChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context ct, Intent intent) {
		SPLog.d(TAG, "onReceive", true);

		// notify all listeners
		SPConnectionChangeNotifier notifier = SPHelper.getApp(ct).connectionNotifier;
		// With no notifier set, listeners are skipped, but the ticket service below still starts.
		if (notifier != null) {
			notifier.connectionChanged(ct);
		}
		// tickets waiting in the outbox go out with the connection
		ct.startService(new Intent(ct, SPTicketService.class));
	}

}
