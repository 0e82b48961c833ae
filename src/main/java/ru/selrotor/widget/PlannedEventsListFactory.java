/*
 * Supplies the rows of a widget list that shows one day's timed events. The constructor reads the
 * widget id and its saved settings, fixes which day to show, and runs the first query. The list
 * host then calls getCount and getViewAt per row, onDataSetChanged to requery and onDestroy to
 * release the cursor. These calls all share the cursor field, which query fills by blocking until
 * the content resolver returns the day's rows in start order. Each row uses one of two layouts:
 * one for events still running or ahead, one for finished events.
 */
package ru.selrotor.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.cache.Cache;
import ru.selrotor.utils.DateTime;
import ru.selrotor.utils.TextUtils;

public class PlannedEventsListFactory implements RemoteViewsService.RemoteViewsFactory
{
    private final String LOG_TAG = PlannedEventsListFactory.class.getSimpleName();

    public static final String KEY_STYLE = "style";

    public static final int STYLE_LIGHT = 0;
    public static final int STYLE_DARK = 1;

    private Context context;
    private int widgetID;
    private Bundle widgetInfo;
    private Cursor cursor;

    private Calendar calendar;
    /**
     * This is the day key whose events are listed, and it is the only argument bound into the
     * query's selection.
     */
    private int selectedDayKey;

    public PlannedEventsListFactory(Context context, Intent intent)
    {
        this.context = context;
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        widgetInfo = WidgetSettingsUtils.loadWidgetInfo(context, widgetID);

        calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());

        // Falls back to today's key from the calendar when the intent has no extras or no
        // selectedDayKey.
        selectedDayKey = intent.getExtras() != null
                ? intent.getExtras().getInt("selectedDayKey", DateTime.getDayKey(calendar))
                : DateTime.getDayKey(calendar);

        cursor = null;
        query();
    }

    @Override
    public int getCount()
    {
        int count;
        // A null or already closed cursor is reported as an empty list, not an error.
        if (cursor != null && !cursor.isClosed())
        {
            EMP.d(LOG_TAG, "count:" + cursor.getCount());
            count =  cursor.getCount();
        } else
        {
            EMP.d(LOG_TAG, "count:0");
            count = 0;
        }
        return count;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        return new RemoteViews(context.getPackageName(), R.layout.sp_widget_loading);
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        EMP.d(LOG_TAG, "getViewAt(" + position + ");");

        // Assumes an open cursor and a position below getCount; every column read below comes from
        // this row.
        cursor.moveToPosition(position);

        // An event counts as future while its end is after now, so a running event still gets the
        // _f layout. These two layouts match getViewTypeCount of 2.
        boolean isFuture =
            cursor.getLong(cursor.getColumnIndex("eventEndMS"))
            > System.currentTimeMillis();

        RemoteViews row;
        if (isFuture)
        {
            row = new RemoteViews(context.getPackageName(), R.layout.sp_widget_notelist_event_f);
        } else
        {
            row = new RemoteViews(context.getPackageName(), R.layout.sp_widget_notelist_event_p);
        }
        applyStyle(row, widgetInfo);

        long startTime = cursor.getLong(cursor.getColumnIndex("eventMS"));
        long endTime = cursor.getLong(cursor.getColumnIndex("eventEndMS"));

        // The shared calendar, set to the app time zone, splits the start into local hours and
        // minutes, zero-padded as in 09:05.
        calendar.setTimeInMillis(startTime);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        row.setTextViewText(R.id.widget_notelist_row_date,
                (hours > 9 ? hours : "0" + hours)
                        + ":"
                        + (minutes > 9 ? minutes : "0" + minutes));

        // The duration is end minus start in milliseconds; for example, 5400000 is an hour and a
        // half, formatted by DateTime.
        row.setTextViewText(R.id.widget_notelist_row_duration,
                DateTime.getCompactEventDuration(endTime - startTime));

        String message = cursor.getString(cursor.getColumnIndex("noteMessage"));
        message = TextUtils.prepareForCalendar(message);
        row.setTextViewText(R.id.widget_notelist_row_message, message);

        int alarmNum = cursor.getInt(cursor.getColumnIndex("alarmNum"));
        // The bell shows only for events that have not started and have at least one alarm.
        // INVISIBLE rather than GONE keeps its space, so rows stay aligned.
        row.setViewVisibility(R.id.widget_notelist_row_alarm,
                startTime > System.currentTimeMillis() && alarmNum > 0 ? View.VISIBLE : View.INVISIBLE);

        // The fill-in intent carries only the note id and type 1. Android merges it into the
        // list's click template, so each row opens its own note.
        Bundle extras = new Bundle();
        extras.putString("noteID", cursor.getString(cursor.getColumnIndex("noteID")));
        extras.putInt("type", 1);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.widget_notelist_row_root, fillInIntent);

        return row;
    }

    public static void applyStyle(RemoteViews row, Bundle info)
    {
        // The widget's main color goes to both the message and the duration text.
        int color = RootWidgetProvider.getMainColor(info);
        row.setTextColor(R.id.widget_notelist_row_message, color);
        row.setTextColor(R.id.widget_notelist_row_duration, color);

        // The icon contrasts with the style: STYLE_DARK gets the light icon, and any other style
        // value gets the dark one.
        row.setImageViewResource(R.id.widget_notelist_row_duration_ico,
                RootWidgetProvider.getStyle(info) == STYLE_DARK
                        ? R.drawable.widget_notelist_duration_light
                        : R.drawable.widget_notelist_duration_dark);
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public void onCreate()
    {
        query();
    }

    @Override
    public void onDataSetChanged()
    {
        // The old cursor is closed before requerying so the replaced one is not left open.
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

        query();
    }

    @Override
    public void onDestroy()
    {
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
    }

    private void query()
    {
        // The query runs on a new thread that is joined at once, so the caller waits and the
        // cursor write is visible once join returns. An interrupt ends the wait, possibly before
        // cursor is set.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                EMP.d(LOG_TAG, "query()");

                // Only type 1 rows on the selected day are returned, ordered by sortMS ascending,
                // and the projection holds the columns getViewAt reads.
                cursor = context.getContentResolver().query(
                        Cache.NoteCell.CONTENT_URI,
                        new String[]{
                                "_id", "noteMessage", "noteID",
                                "type",
                                "eventMS", "eventEndMS",
                                "alarmNum"
                        },
                        "( dayKey = ? ) AND (type = 1 )",
                        new String[]{
                                String.valueOf(selectedDayKey)
                        },
                        "sortMS ASC");
            }
        };
        thread.start();
        try
        {
            thread.join();
        } catch (InterruptedException e)
        {
        }
    }
}
