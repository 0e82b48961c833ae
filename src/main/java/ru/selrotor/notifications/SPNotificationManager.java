package ru.selrotor.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import ru.selrotor.cache.Cache;
import ru.selrotor.cache.data.SPAlarmData;
import ru.selrotor.ticket.SPLog;

/**
 * Puts the time alarms of the cache (Cache.Alarms rows) into the AlarmManager: each fires at
 * eventMS - deltaMS, when SPAlarmReceiver shows its notification. Alarms already past are not
 * set.
 */
public class SPNotificationManager {

	private static final String TAG = SPNotificationManager.class.getSimpleName();

	/** The extra of the alarm intent holding SPAlarmData.toString(). */
	public static final String EXTRA_ALARM = "alarm";

	/** Sets every stored alarm, as at login. */
	public static void setAllAlarms(Context ct) {
		for (SPAlarmData alarm : loadAlarms(ct, null)) {
			setAlarm(ct, alarm);
		}
	}

	/** Cancels every stored alarm, as at logout; the rows stay for the next login. */
	public static void cleanAlarms(Context ct) {
		for (SPAlarmData alarm : loadAlarms(ct, null)) {
			cancelAlarm(ct, alarm);
		}
	}

	public static void removeAlarmForNote(Context ct, String noteID) {
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(noteID);
		removeAlarmsForNotes(ct, ids);
	}

	/** Cancels the alarms of the notes and deletes their rows. */
	public static void removeAlarmsForNotes(Context ct, ArrayList<String> ids) {
		String selection = selection(ids);
		for (SPAlarmData alarm : loadAlarms(ct, selection)) {
			cancelAlarm(ct, alarm);
		}
		// The alarms are cancelled before the delete, because cancelling needs the rows to rebuild
		// the pending intents.
		ct.getContentResolver().delete(Cache.Alarms.CONTENT_URI, selection, null);
	}

	public static void setAlarmsForNotes(Context ct, ArrayList<String> ids) {
		for (SPAlarmData alarm : loadAlarms(ct, selection(ids))) {
			setAlarm(ct, alarm);
		}
	}

	private static String selection(List<String> ids) {
		// IDs are quoted by sqlEscapeString, so a quote inside an ID cannot end the literal; IDs a
		// and b give "NOTE_ID IN ('a','b')".
		StringBuilder sb = new StringBuilder(Cache.Alarms.NOTE_ID + " IN (");
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(DatabaseUtils.sqlEscapeString(ids.get(i)));
		}
		return sb.append(')').toString();
	}

	private static List<SPAlarmData> loadAlarms(Context ct, String selection) {
		List<SPAlarmData> list = new ArrayList<SPAlarmData>();
		// A null selection loads every row. A null cursor gives an empty list.
		Cursor cr = ct.getContentResolver().query(Cache.Alarms.CONTENT_URI, null, selection, null, null);
		if (cr != null) {
			try {
				while (cr.moveToNext()) {
					list.add(new SPAlarmData(cr));
				}
			} finally {
				cr.close();
			}
		}
		return list;
	}

	/** One pending intent per alarm row, told apart by the row's uri. */
	private static PendingIntent getIntent(Context ct, SPAlarmData alarm) {
		Intent intent = new Intent(ct, SPAlarmReceiver.class);
		// Intents match on data but not on extras, so the row uri keeps the alarms of different
		// rows apart. cancelAlarm builds the same intent to hit the one set here.
		intent.setData(ContentUris.withAppendedId(Cache.Alarms.CONTENT_URI, alarm.id));
		intent.putExtra(EXTRA_ALARM, alarm.toString());
		return PendingIntent.getBroadcast(ct, alarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void setAlarm(Context ct, SPAlarmData alarm) {
		// An event at 10:00 with deltaMS of 15 minutes fires at 9:45. Times already past and
		// alarms that are not TYPE_TIME are skipped, so a later setAllAlarms never fires them
		// late.
		long time = alarm.eventMS - alarm.deltaMS;
		if (alarm.type != SPAlarmData.TYPE_TIME || time < System.currentTimeMillis()) {
			return;
		}
		SPLog.d(TAG, "setAlarm " + alarm + " at " + time, false);
		AlarmManager am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device. Setting the same PendingIntent again replaces its earlier
		// alarm rather than adding one.
		am.set(AlarmManager.RTC_WAKEUP, time, getIntent(ct, alarm));
	}

	private static void cancelAlarm(Context ct, SPAlarmData alarm) {
		AlarmManager am = (AlarmManager) ct.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getIntent(ct, alarm));
	}
}
