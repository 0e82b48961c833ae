/*
 * Rebuilds the alarm from its string extra and builds a notification whose tap starts SPLaunch
 * with OPEN_NOTE and the note ID. It then posts the notification and plays the notification sound.
 */
package ru.selrotor.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import ru.bossnote.R;
import ru.selrotor.cache.data.SPAlarmData;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.settings.sound.SPSound;
import ru.selrotor.settings.sound.SPSoundAction;

/**
 * Shows the notification of an alarm set by SPNotificationManager; a tap on it starts SPLaunch,
 * which opens the note.
 */
public class SPAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ct, Intent intent) {
		SPAlarmData alarm = new SPAlarmData(intent.getStringExtra(SPNotificationManager.EXTRA_ALARM));

		Intent open = new Intent(ct, SPLaunch.class);
		open.putExtra(SPLaunch.ACTION, SPLaunch.OPEN_NOTE);
		open.putExtra("ID", alarm.noteID);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The alarm's id is the request code, so alarms of different rows get separate pending
		// intents; FLAG_UPDATE_CURRENT refreshes the extras of a reused one.
		PendingIntent content = PendingIntent.getActivity(ct, alarm.id, open, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(ct)
				.setSmallIcon(R.drawable.notification_alarm)
				.setContentTitle(ct.getString(R.string.notification_alarm_title))
				.setContentText(Html.fromHtml(alarm.message).toString().trim())
				.setWhen(alarm.eventMS)
				.setContentIntent(content)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag is the note ID and the id is the alarm id, so two alarms of one note show side
		// by side, while a refire of the same alarm replaces its notification.
		nm.notify(alarm.noteID, alarm.id, notification);

		SPSound.getInstance(ct).play(ct, SPSoundAction.NOTIFICATION);
	}
}
