/*
 * Redraws every CalendarWidget instance whose ID arrives in the intent's "widget_IDs" int array
 * extra. For each ID it builds a RemoteViews from CalendarWidget's layout and lets CalendarWidget
 * fill it, using the widget's stored settings and, on API 16+, its options. It then pushes the
 * result through AppWidgetManager. Before that loop it logs all extras, and on API 16+ each
 * widget's options.
 */
package ru.selrotor.widget;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Arrays;

import params.EMP;

public class WidgetUpdatingService extends IntentService{
	public WidgetUpdatingService() {
		super(WidgetUpdatingService.class.getSimpleName());
	}

	public WidgetUpdatingService(String name) {
		super(name);
	}

	public static final String LOG_TAG = WidgetUpdatingService.class.getSimpleName();

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		EMP.d(LOG_TAG, "----------\nonHandleIntent()");
		ComponentName thisWidget = new ComponentName(this, CalendarWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		appWidgetManager.getAppWidgetIds(thisWidget);
		// The intent must carry extras, because getExtras() is dereferenced directly. If there is
		// no "widget_IDs" array, nothing is updated.
		int[] widgetIDs = intent.getExtras().getIntArray("widget_IDs");
		if (widgetIDs != null){
			Bundle bundle = intent.getExtras();
			for (String key : bundle.keySet()){
				Object i = bundle.get(key);
				EMP.d(LOG_TAG, key + " : " + ((i instanceof int[]) ? Arrays.toString(bundle.getIntArray(key)) : i.toString()));
			}
			CalendarWidget wp = new CalendarWidget();

			for (int widgetID : widgetIDs){
				Bundle appWidgetOptions = null;
				// Widget options can only be read from API 16. Below that, appWidgetOptions stays
				// null and is passed on as null.
				if (Build.VERSION.SDK_INT >= 16){
					appWidgetOptions = appWidgetManager.getAppWidgetOptions(widgetID);
					for (String key : appWidgetOptions.keySet()){
						EMP.d(LOG_TAG, key + " : " + appWidgetOptions.get(key).toString());
					}
				}

				RemoteViews widget = new RemoteViews(getPackageName(), wp.getWidgetLayout());

				// The RemoteViews returned by updateWidgetRemoteViews, not the one built above, is
				// what gets pushed.
				widget = wp.updateWidgetRemoteViews(this, widget, widgetID, appWidgetOptions, WidgetSettingsUtils.loadWidgetInfo(this, widgetID));
				appWidgetManager.updateAppWidget(widgetID, widget);
			}
		}
	}

}
