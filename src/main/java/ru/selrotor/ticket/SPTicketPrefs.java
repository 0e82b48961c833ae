/*
 * Keeps the current and crashed ticket ids in one shared-preferences file; setters commit at once,
 * getters return null when the key is unset, and passing null removes the key.
 */
package ru.selrotor.ticket;

import android.content.Context;
import android.content.SharedPreferences;

public class SPTicketPrefs {

	private final static String NAME = "ticket_prefs";
	public final static String CRASH_TICKET_ID = "crashTicketID";
	public final static String TICKET_ID = "ticketID";
	
	public static final String TAG = SPTicketPrefs.class.getSimpleName();

	private static SharedPreferences getPrefs(Context ct) {
		// Multi-process mode makes later reads pick up values written by another process of the
		// app.
		int mode = Context.MODE_MULTI_PROCESS;
		return ct.getSharedPreferences(NAME, mode);
	}
	
	public static void setTicketID(Context ct, String ID){
		SharedPreferences prefs = getPrefs(ct);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(TICKET_ID, ID);
		// commit blocks until the value is written, so the stored id survives an immediate process
		// death.
		ed.commit();
	}
	
	public static String getTicketID(Context ct) {
		return getPrefs(ct).getString(TICKET_ID, null);
	}
	
	public static void setCrashTicketID(Context ct, String ID){
		SharedPreferences prefs = getPrefs(ct);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(CRASH_TICKET_ID, ID);
		ed.commit();
	}
	
	public static String getCrashTicketID(Context ct) {
		return getPrefs(ct).getString(CRASH_TICKET_ID, null);
	}
}
