/*
 * Callback that SPSyncAllowNotifier invokes with each recomputed sync-allowed flag.
 */
package ru.selrotor.sync.allow;

import android.content.Context;

public interface SPSyncAllowListener {
	void syncAllowChanged(Context ct, boolean allow);
}
