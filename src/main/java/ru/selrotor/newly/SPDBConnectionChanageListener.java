/*
 * Callbacks fired by SPCPWrapper after connecting for an owner ID, or after disconnecting.
 */
package ru.selrotor.newly;

public interface SPDBConnectionChanageListener {
	void dbConnected(String ownerID);
	void dbDisconnected();
}
