/*
 * Sync mode codes for checkAllowSync; DISABLED and unknown codes never allow.
 */
package ru.selrotor.sync.allow;

public interface SPSyncMode {
	public final static int ALWAYS 		= 	0;
	public final static int WIFI 		= 	1;
	public final static int DISABLED 	= 	2;
}
