/*
 * Base class for the app's home-screen widget providers: it turns system update, resize and delete
 * callbacks into a per-widget refresh, and leaves the layout and its contents to subclasses. Every
 * refresh goes through updateWidget. That either shows a sign-in prompt that opens the launch
 * screen, or loads the widget's saved settings bundle, passes it to updateWidgetRemoteViews, saves
 * the bundle back and pushes the result. Style helpers map the bundle's style value to a
 * background drawable and main color that subclasses share. Deleting a widget clears its stored
 * settings.
 */
package ru.selrotor.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Arrays;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.entry.SPLaunch;

public abstract class RootWidgetProvider
	extends AppWidgetProvider {

	public static String LOG_TAG = RootWidgetProvider.class.getSimpleName();

	/**
	 * Keys inside the per-widget settings bundle that loadWidgetInfo and saveWidgetInfo move to
	 * and from storage.
	 */
	public static final String KEY_STYLE = "style";
	public static final String KEY_TYPE = "type";

	public static final int STYLE_LIGHT = 0;
	public static final int STYLE_DARK = 1;
	/**
	 * Used when the settings bundle has no style entry; the switch helpers below also fall back to
	 * dark for unknown style values.
	 */
	public static final int STYLE_DEFAULT = STYLE_DARK;

	public static final int COLOR_MAIN_LIGHT_STYLE = 0xAA111111;

	public static final int COLOR_MAIN_DARK_STYLE = 0xDDFFFFFF;

	public static final int COLOR_MAIN_DEFAULT = COLOR_MAIN_DARK_STYLE;

	/**
	 * The preview methods work on an inflated View rather than RemoteViews, so they can touch
	 * views directly.
	 */
	public abstract void configurePreview(View v);

	/**
	 * Fills the RemoteViews from the saved settings. widgetInfo may be changed here, since
	 * updateWidget saves it right after; newOptions is null below API 16.
	 */
	public abstract RemoteViews updateWidgetRemoteViews(final Context context, final RemoteViews remoteViews, final int widgetID, final Bundle newOptions, final Bundle widgetInfo);

	public abstract int getWidgetLayout();

	public abstract void updatePreview(View widgetView, final Bundle widgetInfo);

	protected static Bundle loadWidgetInfo(final Context context, final int widgetID) {
		return WidgetSettingsUtils.loadWidgetInfo(context, widgetID);
	}

	protected static void saveWidgetInfo(final Context context, final int widgetID, final Bundle widgetInfo) {
		WidgetSettingsUtils.saveWidgetInfo(context, widgetInfo, widgetID);
	}

	/**
	 * Wraps the intent in an activity PendingIntent and binds it to the view's click. With
	 * FLAG_UPDATE_CURRENT, a matching existing PendingIntent keeps its identity but takes the new
	 * extras. Extras don't count toward matching, so intents that must stay distinct per widget
	 * need a different action, data or requestCode.
	 */
	public static void setIntent(final Context con, final RemoteViews rw, final int view, final Intent intent, final int requestCode) {

		final PendingIntent pendingIntent = PendingIntent.getActivity(con, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		rw.setOnClickPendingIntent(view, pendingIntent);

	}

	/**
	 * Converts a size in dp into a cell count: the result is the smallest n of at least 1 with (n
	 * + 1) * 70 - 30 >= size. For size 110 the loop stops at once (140 - 30 = 110) and returns 1.
	 * For 180 it runs to cellCount 3 (210 - 30 = 180) and returns 2. Zero or negative sizes return
	 * 1.
	 */
	public int getCellsForSize(Context context, int size) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final float minCellSizeDp = 70.0F;

		final float paddingDp = 30.0F;

		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minCellSizeDp, displayMetrics);
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, displayMetrics);

		// size is given in dp, so the cell size and padding are compared in dp as well
		int cellCount = 2;
		while ((cellCount * minCellSizeDp) - paddingDp < size) {
			cellCount++;
		}

		EMP.d(LOG_TAG, "getCellsForSize(" + size + ");  cell num:" + (cellCount - 1));

		return cellCount - 1;
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		EMP.d(LOG_TAG, "onDeleted()");
		super.onDeleted(context, appWidgetIds);
		// Drops each deleted widget's saved settings so no bundle outlives its widget.
		for (final int appWidgetId : appWidgetIds) {
			WidgetSettingsUtils.clearWidgetInfo(context, appWidgetId);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
		EMP.d(LOG_TAG, "============\nonReceive(); action:" + intent.getAction() + ", extras size:" + (intent.getExtras() != null ? intent.getExtras().size() : 0));

		// super already routes the standard update broadcast to onUpdate using the system's ID
		// extra. This also accepts the same action with IDs under WidgetManager.KEY_WIDGET_IDs, so
		// an explicit broadcast can target chosen widgets; a null or empty array is ignored.
		final Bundle extras = intent.getExtras();
		final String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) && extras != null) {
			final int[] ids = extras.getIntArray(WidgetManager.KEY_WIDGET_IDs);
			if (ids != null && ids.length > 0)
				this.onUpdate(context, AppWidgetManager.getInstance(context.getApplicationContext()), ids);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIDs) {
		EMP.d(LOG_TAG, "onUpdate()");
		// The appWidgetIds array may contain more than one ID if more than one widget need to be updated.

		final ComponentName thisWidget = new ComponentName(context, this.getClass());
		// The full list of installed IDs for this provider is only logged next to the requested
		// ones; the loop refreshes just the IDs passed in.
		final int[] widgetIDs = appWidgetManager.getAppWidgetIds(thisWidget);

		EMP.d(this.getClass().getSimpleName(), "onUpdate(); appWidgetIDs: " + Arrays.toString(appWidgetIDs) + ", widgetIDs: " + Arrays.toString(widgetIDs));

		for (final int widgetId : appWidgetIDs) {
			updateWidget(context, appWidgetManager, widgetId);
		}
	}

	@TargetApi(16)
	@Override
	public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int widgetID, final Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, widgetID, newOptions);
		EMP.d(LOG_TAG, "onAppWidgetOptionsChanged(); widgetID:" + widgetID);

		updateWidget(context, appWidgetManager, widgetID);

	}

	/**
	 * Overload for callers that hold no AppWidgetManager, such as WidgetManager.
	 */
	protected void updateWidget(final Context context, final int widgetID) {
		this.updateWidget(context, AppWidgetManager.getInstance(context.getApplicationContext()), widgetID);
	}

	@SuppressLint("NewApi")
	protected void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetID) {
		if (!SPAuthManager.isAuth(context)) {
			final Bundle widgetOptions;
			if (Build.VERSION.SDK_INT >= 16)
				widgetOptions = appWidgetManager.getAppWidgetOptions(widgetID);
			else
				widgetOptions = null;
			final RemoteViews remoteViews = getAuthRequiredRemoteView(context, widgetOptions);
			appWidgetManager.updateAppWidget(widgetID, remoteViews);
		} else {
			EMP.d(LOG_TAG, "updateWidget(); widgetID:" + widgetID);
			final Bundle widgetOptions;
			if (Build.VERSION.SDK_INT >= 16)
				widgetOptions = appWidgetManager.getAppWidgetOptions(widgetID);
			else
				widgetOptions = null;
			final Bundle widgetInfo = loadWidgetInfo(context, widgetID);
			final RemoteViews rv = getRemoteViews(context);
			final RemoteViews v = updateWidgetRemoteViews(context, rv, widgetID, widgetOptions, widgetInfo);
			// Saved after the subclass ran so any changes it made to widgetInfo persist, and
			// before the views are pushed.
			saveWidgetInfo(context, widgetID, widgetInfo);
			appWidgetManager.updateAppWidget(widgetID, v);
		}
	}

	/**
	 * Inflated without a parent, so layout params on the layout's root element are not applied.
	 */
	protected View getWidgetView(final Context context) {
		final LayoutInflater inflate = LayoutInflater.from(context);
		final View widgetView = inflate.inflate(this.getWidgetLayout(), null);
		return widgetView;
	}

	/**
	 * Unknown style values get the dark background, the same as a missing entry.
	 */
	public static int getBackgroundResource(final Bundle widgetInfo) {
		int backgroundResource;

		switch (getStyle(widgetInfo)) {
			case STYLE_LIGHT:
				backgroundResource = R.drawable.widget_background_light;
				break;

			case STYLE_DARK:
				backgroundResource = R.drawable.widget_background_dark;
				break;

			default:
				backgroundResource = R.drawable.widget_background_dark;
				break;
		}
		return backgroundResource;
	}

	public static int getMainColor(final Bundle widgetInfo) {
		int mainColor;

		switch (getStyle(widgetInfo)) {
			case STYLE_LIGHT:
				mainColor = COLOR_MAIN_LIGHT_STYLE;
				break;

			case STYLE_DARK:
				mainColor = COLOR_MAIN_DARK_STYLE;
				break;

			default:
				mainColor = COLOR_MAIN_DARK_STYLE;
				break;
		}
		return mainColor;
	}

	/**
	 * A missing style key yields STYLE_DEFAULT, which is dark.
	 */
	public static int getStyle(final Bundle widgetInfo) {
		return widgetInfo.getInt(KEY_STYLE, STYLE_DEFAULT);
	}

	@SuppressLint("InlinedApi")
	private RemoteViews getAuthRequiredRemoteView(final Context context, final Bundle widgetOptions) {
		final Intent intent = new Intent(context, SPLaunch.class);
		intent.setAction(Intent.ACTION_MAIN);
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sp_widget_authorization_required);
		if (widgetOptions != null) {
			final int minWidthDp = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			final int minHeightDp = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

			final int minWidthCells = this.getCellsForSize(context, minWidthDp);
			final int minHeightCells = this.getCellsForSize(context, minHeightDp);

			remoteViews.setViewVisibility(R.id.widget_auth_req_title, minWidthCells <= 1 ? View.GONE : View.VISIBLE);
		}
		RootWidgetProvider.setIntent(context, remoteViews, R.id.widget_auth_req_root, intent, 0);
		return remoteViews;
	}

	/**
	 * Starts from the plain layout on every refresh, so the subclass must set everything it needs
	 * each time.
	 */
	private RemoteViews getRemoteViews(final Context context) {
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), this.getWidgetLayout());
		return remoteViews;
	}
}
