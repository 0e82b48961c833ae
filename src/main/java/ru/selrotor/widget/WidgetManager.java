/*
 * Refreshes widgets from app code, apart from the system's own update broadcasts. It keeps a fixed
 * list of provider classes. For one class it asks AppWidgetManager for that provider's installed
 * IDs, creates a provider with its no-argument constructor, calls updateWidget on each ID, then
 * calls PlannedEventsWidget.update. updateAllWidgets repeats this for every listed class, so
 * PlannedEventsWidget.update runs five times per call.
 */
package ru.selrotor.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import params.EMP;

public class WidgetManager {

	private static final String LOG_TAG = WidgetManager.class.getSimpleName();
	/**
	 * Extra key for an int array of widget IDs, which RootWidgetProvider.onReceive reads on update
	 * broadcasts.
	 */
	public static final String KEY_WIDGET_IDs = "widget_IDs";
	/**
	 * updateAllWidgets reaches only the classes listed here, so a new provider must be added to be
	 * refreshed by it.
	 */
	private static final ArrayList<Class<? extends RootWidgetProvider>> allWidgetClasses = new ArrayList<>();

	static {
		allWidgetClasses.add(SimpleButtonWidget.class);
		allWidgetClasses.add(ButtonsWidget.class);
		allWidgetClasses.add(CalendarWidget.class);
		allWidgetClasses.add(PlannedEventsWidget.class);
		allWidgetClasses.add(InfoWidget.class);
	}

	public static void updateAllWidgets(final Context context) {
		EMP.d(LOG_TAG, "updateAllWidgets()");

		for (final Class<? extends RootWidgetProvider> widgetClass : allWidgetClasses) {
			updateAllWidgetsForWidgetClass(context, widgetClass);
		}
	}

	public static void updateAllWidgetsForWidgetClass(final Context context, final Class<? extends RootWidgetProvider> widgetClazz) {
		EMP.d(LOG_TAG, "updateAllWidgetsForWidgetClass()");

		final AppWidgetManager instance = AppWidgetManager.getInstance(context.getApplicationContext());
		final ComponentName thisWidget = new ComponentName(context, widgetClazz);
		final int[] appWidgetIds = instance.getAppWidgetIds(thisWidget);

		RootWidgetProvider widget = null;
		try {
			// Needs a public no-argument constructor; reflection errors are only printed, leaving
			// widget null.
			widget = widgetClazz.getConstructor().newInstance();
		} catch (final InstantiationException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		}

		for (final int appWidgetID : appWidgetIds) {
			widget.updateWidget(context, appWidgetID);
		}

		PlannedEventsWidget.update(context);
	}

	/**
	 * Same as the per-class path but for one ID and without the PlannedEventsWidget.update call;
	 * the ID is not checked against the class's installed widgets.
	 */
	public static void updateSingleWidget(final Context context, final Class<? extends RootWidgetProvider> widgetClazz, final int appWidgetID) {
		EMP.d(LOG_TAG, "updateSingleWidget()");

		RootWidgetProvider widget = null;
		try {
			widget = widgetClazz.getConstructor().newInstance();
		} catch (final InstantiationException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		} catch (final InvocationTargetException e) {
			e.printStackTrace();
		} catch (final NoSuchMethodException e) {
			e.printStackTrace();
		}

		widget.updateWidget(context, appWidgetID);
	}
}
