/*
 * Callback interface through which the notifier hands each newly detected connection type to
 * interested code.
 */
package ru.selrotor.connection;

import android.content.Context;

public interface SPConnectionChangeListener {
	void connectionChanged(Context ct, SPConnectionChangeNotifier.ConnectionType type);
}
