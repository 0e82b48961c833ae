/*
 * Integer sync states; the manager's status counter starts at 1.
 */
package ru.selrotor.sync;

public interface SPSyncStatus {
	public int STATUS_OFFLINE = 1;
	public int STATUS_ONLINE = 2;
	public int STATUS_REAUTH = 3;
}
