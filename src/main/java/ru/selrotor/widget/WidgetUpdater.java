/*
 * Broadcast receiver and alarm scheduler that keep time-dependent widgets current. onReceive maps
 * system time and date broadcasts and its own three actions onto WidgetManager refreshes. shedule
 * arms a repeating wall-clock alarm that sends one of those actions back to this receiver, and
 * cancel removes it. The checks are separate ifs, so one action can refresh more than one widget
 * class.
 */
package ru.selrotor.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import params.EMP;

public class WidgetUpdater
	extends BroadcastReceiver {

	public static final String LOG_TAG = WidgetUpdater.class.getSimpleName();
	public static final String ACTION_UPDATE_ALL = "ru.selrotor.widget.WidgetUpdater.ALL";
	public static final String ACTION_UPDATE_CALENDAR = "ru.selrotor.widget.WidgetUpdater.CALENDAR";
	public static final String ACTION_UPDATE_EVENTLIST = "ru.selrotor.widget.WidgetUpdater.EVENTLIST";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		EMP.d(LOG_TAG, "onReceive(" + action + ")");

		// A date change refreshes both the calendar and the planned-events list.
		if (Intent.ACTION_DATE_CHANGED.equals(action) || ACTION_UPDATE_CALENDAR.equals(action)) {
			WidgetManager.updateAllWidgetsForWidgetClass(context, CalendarWidget.class);
		}

		if (ACTION_UPDATE_EVENTLIST.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIME_TICK.equals(action)) {
			WidgetManager.updateAllWidgetsForWidgetClass(context, PlannedEventsWidget.class);
		}

		if (ACTION_UPDATE_ALL.equals(action)) {
			WidgetManager.updateAllWidgets(context);
		}
	}

	/**
	 * Each action gets its own alarm: all use request code 1, but PendingIntent matching compares
	 * the action, so scheduling one action replaces only its own earlier alarm. Seconds are
	 * cleared so the first firing lands on a minute boundary. At 14:37:25 an event-list alarm
	 * first fires at 14:38:00 and then every minute; a calendar alarm fires at the next midnight
	 * and then daily.
	 */
	public static void shedule(final Context context, final String action) {
		final Intent intent = new Intent(context, WidgetUpdater.class);
		intent.setAction(action);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Any other action keeps interval 0 and a start at the beginning of the current minute.
		long interval = 0;

		if (ACTION_UPDATE_EVENTLIST.equals(action)) {
			cal.add(Calendar.MINUTE, 1);
			interval = TimeUnit.MINUTES.toMillis(1);
		} else if (ACTION_UPDATE_CALENDAR.equals(action)) {
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.add(Calendar.DATE, 1);
			interval = TimeUnit.DAYS.toMillis(1);
		}

		// Type 1 is AlarmManager.RTC: wall-clock time, without waking a sleeping device.
		alarmManager.setRepeating(1, cal.getTimeInMillis(), interval, pendingIntent);
	}

	/**
	 * Must rebuild the same class, action and request code as shedule so the PendingIntent matches
	 * and the alarm is removed.
	 */
	public static void cancel(final Context context, final String action) {
		final Intent intent = new Intent(context, WidgetUpdater.class);
		intent.setAction(action);
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
	}
}
