/*
 * Home-screen widget that shows the current time and date, an always-empty city line, four buttons
 * that open the note editor in different modes, and a settings button. Placing the first instance
 * starts a repeating one-minute alarm. The alarm sends the standard widget update broadcast to
 * this provider, and removing the last instance cancels it. Each update rebuilds the views and
 * refreshes the instance ids carried by the alarm, so the tick keeps reaching every instance.
 */
package ru.selrotor.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.utils.DateTime;

public class InfoWidget extends RootWidgetProvider
{
    private final static String LOG_TAG = InfoWidget.class.getSimpleName();

    /**
     * The pattern gives the full weekday name, a two-digit day, the full month name and a
     * four-digit year, in the locale from DateTime.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd MMMM, yyyy", DateTime.getLocale());

    @Override
    public int getWidgetLayout()
    {
        return R.layout.sp_widget_info;
    }

    @Override
    public void onEnabled(Context context)
    {
        EMP.d(LOG_TAG, "onEnabled()");

        PendingIntent pendingIntent = refreshTickIds(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // first update at the start of the next minute, then every minute
        Calendar c = Calendar.getInstance();
        // For example, at 10:41:37.250 the first trigger becomes 10:42:00.000, so the clock text
        // changes right as the minute turns.
        c.add(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // RTC does not wake the device, so ticks that fall while it sleeps are delivered when it
        // next wakes.
        alarmManager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), TimeUnit.MINUTES.toMillis(1), pendingIntent);
    }

    @Override
    public void onDisabled(Context context)
    {
        EMP.d(LOG_TAG, "onDisabled()");

        // This uses the same component, action and request code as refreshTickIds. PendingIntent
        // matching ignores extras, so this cancels the tick alarm without knowing the ids.
        Intent intent = new Intent(context, InfoWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The tick alarm's intent, carrying the ids of every instance placed so far. FLAG_UPDATE_CURRENT
     * puts them into an alarm already set, so instances added later are refreshed too.
     */
    private static PendingIntent refreshTickIds(Context context)
    {
        Intent intent = new Intent(context, InfoWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids come from the widget manager for this provider class, so they cover every
        // instance placed, not only the one being updated.
        int[] ids = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context, InfoWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public RemoteViews updateWidgetRemoteViews(Context context, RemoteViews views, int id, Bundle oldOptions, Bundle info)
    {
        EMP.d(LOG_TAG, "configureWidget()");

        // The return value is discarded. The call matters because FLAG_UPDATE_CURRENT rewrites the
        // ids on the pending intent the alarm already holds.
        refreshTickIds(context);

        views.setImageViewResource(R.id.widget_background, getBackgroundResource(info));

        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        // Each field is zero-padded by hand: 7 hours and 5 minutes become "07:05", while 14 and 30
        // stay "14:30".
        views.setTextViewText(R.id.widget_info_time, "" + (hours > 9 ? hours : "0" + hours) + ":" + (minutes > 9 ? minutes : "0" + minutes));
        views.setTextViewText(R.id.widget_info_date, formatter.format(c.getTime()));
        views.setTextViewText(R.id.widget_info_city, "");

        // The editor buttons differ only in their extras: type 0, type 2, and type 4 with
        // attachmentType 0 or 3. Each passes its own last argument, 1 to 4, to setIntent.
        Intent intent = new Intent(context, Editor.class);
        intent.putExtra("type", 0);
        setIntent(context, views, R.id.widget_info_new_note, intent, 1);

        intent = new Intent(context, Editor.class);
        intent.putExtra("type", 2);
        setIntent(context, views, R.id.widget_info_new_event, intent, 2);

        intent = new Intent(context, Editor.class);
        intent.putExtra("type", 4);
        intent.putExtra("attachmentType", 0);
        setIntent(context, views, R.id.widget_info_new_photo, intent, 3);

        intent = new Intent(context, Editor.class);
        intent.putExtra("type", 4);
        intent.putExtra("attachmentType", 3);
        setIntent(context, views, R.id.widget_info_new_geo, intent, 4);

        // Settings opens the configuration activity for this instance and passes the instance id
        // both as an extra and as setIntent's last argument.
        intent = new Intent(context, InfoWidgetConfiguration.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        setIntent(context, views, R.id.widget_info_settings, intent, id);

        return views;
    }

    @Override
    public void configurePreview(View preview)
    {

    }

    @Override
    public void updatePreview(View preview, Bundle info)
    {

    }
}
