/*
 * Home-screen widget provider that shows a selected day's date, weekday and time, a drawn day-load
 * strip with hour markers and a current-time line, and a remote list of that day's events. The
 * MOVE and RESET broadcasts write a new selected day key into the per-widget info bundle, save it
 * and redraw that one widget. Date, time and timezone broadcasts cancel and re-schedule the
 * EVENTLIST updater. updateWidgetRemoteViews reads the widget size options to choose between a
 * compact view and a full view whose list is backed by PlannedEventsService. configurePreview and
 * then updatePreview fill the configuration screen's preview, using an adapter of made-up rows.
 */
package ru.selrotor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.ui.widgets.DayLoadIndicator;
import ru.selrotor.utils.DateTime;

public class PlannedEventsWidget extends RootWidgetProvider {


	private static final String LOG_TAG = PlannedEventsWidget.class.getSimpleName();

	/**
	 * Custom actions handled in onReceive; both read the widget ID from KEY_WIDGET_ID, and MOVE
	 * also reads the target day from KEY_SELECTED_DAYKEY.
	 */
	private static final String ACTION_MOVE = "ru.bossnote.widget.widget.events.action.MOVE";
	private static final String ACTION_RESET = "ru.bossnote.widget.widget.events.action.RESET";

	private static final String KEY_WIDGET_ID = "widgetID";
	/**
	 * Stores the day key that was current at the last render, so a later render can detect that
	 * midnight has passed.
	 */
	private static final String KEY_PREV_DAYKEY = "prevDayKey";
	public static final String KEY_SELECTED_DAYKEY = "selectedDayKey";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Base handling runs for every broadcast before the custom actions below are checked.
		super.onReceive(context, intent);
		Log.e(LOG_TAG, "onReveive(" + intent.getAction() + ");");
		String action = intent.getAction();

		if (ACTION_MOVE.equals(action)) {

			Bundle extras = intent.getExtras();
			int widgetID = extras.getInt(KEY_WIDGET_ID);
			int dayKey = extras.getInt(KEY_SELECTED_DAYKEY);
			EMP.d(LOG_TAG, "widgetID:" + widgetID + ", dayKey:" + dayKey);
			// Load, modify and save happen before the redraw is requested, so a redraw that reads
			// stored info sees the new day.
			Bundle widgetInfo = loadWidgetInfo(context, widgetID);
			widgetInfo.putInt(KEY_SELECTED_DAYKEY, dayKey);
			saveWidgetInfo(context, widgetID, widgetInfo);
			WidgetManager.updateSingleWidget(context, getClass(), widgetID);
		} else if (ACTION_RESET.equals(action)) {
			int widgetID = intent.getExtras().getInt(KEY_WIDGET_ID);
			Bundle widgetInfo = loadWidgetInfo(context, widgetID);
			// Reset points the widget back at today's day key.
			widgetInfo.putInt(KEY_SELECTED_DAYKEY,
					DateTime.getDayKey(Calendar.getInstance()));
			saveWidgetInfo(context, widgetID, widgetInfo);
			WidgetManager.updateSingleWidget(context, getClass(), widgetID);
		} else if (Intent.ACTION_DATE_CHANGED.equals(action)
				|| Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			// Cancelling before scheduling again realigns the updater to the new clock instead of
			// keeping a schedule computed from the old time.
			WidgetUpdater.cancel(context, "ru.selrotor.widget.WidgetUpdater.EVENTLIST");
			WidgetUpdater.shedule(context, "ru.selrotor.widget.WidgetUpdater.EVENTLIST");
		}
	}


	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		EMP.d(LOG_TAG, "onEnabled()");

		WidgetUpdater.shedule(context, "ru.selrotor.widget.WidgetUpdater.EVENTLIST");
	}


	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		EMP.d(LOG_TAG, "onDisabled()");
		WidgetUpdater.cancel(context, "ru.selrotor.widget.WidgetUpdater.EVENTLIST");
	}


	@Override
	public int getWidgetLayout() {
		return R.layout.sp_widget_notelist;
	}


	@Override
	public RemoteViews updateWidgetRemoteViews(Context context,
			RemoteViews remoteViews,
			int widgetID,
			Bundle options,
			Bundle widgetInfo) {

		applyWidgetStyle(remoteViews, widgetInfo);
		// The row count depends on the minimum height: at or below the one-row threshold it is 1,
		// which hides the indicator; between that and the mini threshold it is 2; above the mini
		// threshold it stays 3 and the full list view is used.
		int rowsCount = 3;
		boolean shortView = false;
		boolean useShortWeekName = false;

		// Without options the widget renders the full view with long weekday names, except on old
		// API levels.
		if (options != null) {
			int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

			shortView = minHeight <= context.getResources().getInteger(R.integer.max_height_mini_view_dp);
			useShortWeekName = minWidth <= context.getResources().getInteger(R.integer.max_width_mini_view_dp);
			if (shortView) {
				if (minHeight <= context.getResources().getInteger(R.integer.max_height_mini_view_1_row_dp)) {
					rowsCount = 1;
				} else {
					rowsCount = 2;
				}
			}
		}

		// Below API 16 the short weekday name is always used, whatever the width.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			useShortWeekName = true;
		}

		Calendar mCalendar = Calendar.getInstance();
		int curDayKey = DateTime.getDayKey(mCalendar);

		int dayKey = widgetInfo.getInt(KEY_SELECTED_DAYKEY, curDayKey);

		// If no previous key is stored it defaults to today, so the first render keeps whatever
		// day is selected.
		int prevDayKey = widgetInfo.getInt(KEY_PREV_DAYKEY, curDayKey);

		// Example: the user moved to tomorrow yesterday, so prevDayKey is yesterday; today's
		// render finds it differs from curDayKey and snaps the selection back to today. Renders
		// later on the same day keep the chosen day. These changes go only into widgetInfo.
		if (prevDayKey != curDayKey) {
			dayKey = curDayKey;
			widgetInfo.putInt(KEY_SELECTED_DAYKEY, curDayKey);
		}
		widgetInfo.putInt(KEY_PREV_DAYKEY, curDayKey);

		DateTime.setDayKey(mCalendar, dayKey);

		// Current date
		remoteViews.setTextViewText(R.id.widget_notelist_date, new SimpleDateFormat("dd LLL")
				.format(mCalendar.getTime()));
		// Day Of Week
		SimpleDateFormat sdf = new SimpleDateFormat(useShortWeekName ? "EEE" : "EEEE");
		remoteViews.setTextViewText(R.id.widget_notelist_dow, sdf.format(mCalendar
				.getTime()));
		// Time
		remoteViews.setTextViewText(R.id.widget_notelist_time, new SimpleDateFormat(
				"HH:mm").format(mCalendar.getTime()));

		// The day-load strip is drawn for the selected day, not necessarily today.
		fillDayLoad(context, CalendarDay.getDayByKey(context, dayKey), remoteViews,
				options, widgetInfo);

		Intent restoreIntent = new Intent(context, SPLaunch.class);
		// Tapping the title area opens SPLaunch.
		setIntent(context, remoteViews, R.id.widget_notelist_title, restoreIntent, 0);

		remoteViews.setViewVisibility(R.id.widget_notelist_indicator,
				rowsCount == 1 ? View.GONE : View.VISIBLE);
		// The compact view hides both the event list and its background, leaving only the header
		// and the indicator.
		if (shortView) {
			remoteViews.setViewVisibility(R.id.widget_notelist_list, View.GONE);
			remoteViews.setViewVisibility(R.id.widget_background, View.GONE);
		} else {

			remoteViews.setViewVisibility(R.id.widget_notelist_list, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widget_background, View.VISIBLE);
			Intent intent = new Intent(context,
					PlannedEventsService.class);
			intent.putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					widgetID);
			intent.putExtra(KEY_SELECTED_DAYKEY, dayKey);
			// Intent equality ignores extras, so the intent's own URI is set as its data to make
			// each widget's adapter intent distinct; otherwise different widgets could share one
			// list factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(R.id.widget_notelist_list, intent);

			Intent editNoteIntent = new Intent(context, Editor.class);
			editNoteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			// The per-widget data URI and the widgetID request code keep each widget's
			// PendingIntent separate, and FLAG_UPDATE_CURRENT replaces the extras of an existing
			// one; list row clicks fill in this template.
			editNoteIntent.setData(Uri.parse("widget://" + widgetID).buildUpon().build());
			editNoteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent piEditNoteIntent = PendingIntent.getActivity(context, widgetID,
					editNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setPendingIntentTemplate(R.id.widget_notelist_list,
					piEditNoteIntent);
		}

		return remoteViews;
	}


	/**
	 * Applies the stored background image to both background views and the main color to the three
	 * header text views.
	 */
	public void applyWidgetStyle(RemoteViews remoteViews, Bundle widgetInfo) {
		widgetInfo.getInt("style");
		remoteViews.setImageViewResource(R.id.widget_background,
				getBackgroundResource(widgetInfo));
		remoteViews.setImageViewResource(R.id.widget_background_title,
				getBackgroundResource(widgetInfo));
		remoteViews.setTextColor(R.id.widget_notelist_dow,
				getMainColor(widgetInfo));
		remoteViews.setTextColor(R.id.widget_notelist_date,
				getMainColor(widgetInfo));
		remoteViews.setTextColor(R.id.widget_notelist_time,
				getMainColor(widgetInfo));
	}


	/**
	 * Renders the day-load bitmap and places it in the indicator ImageView.
	 */
	private static void fillDayLoad(
			Context context,
			CalendarDay day,
			RemoteViews views,
			Bundle appWidgetOptions,
			Bundle widgetInfo) {

		views.setImageViewBitmap(R.id.widget_notelist_indicator,
				getDayLoadBitmap(context, widgetInfo, day, appWidgetOptions));
	}


	/**
	 * Width comes from the widget's maximum width in dp, falling back to 300dp when options are
	 * null or the value is not positive. Height is fixed at 50dp. The strip is split into a
	 * text-marker band at the top and a load band from half height to 90% of the height.
	 */
	public static Bitmap getDayLoadBitmap(Context context,
			Bundle widgetInfo,
			CalendarDay day, Bundle appWidgetOptions) {

		int maxWidth = 300;
		if (appWidgetOptions != null) {
			maxWidth = appWidgetOptions
					.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		}

		if (maxWidth <= 0) {
			maxWidth = 300;
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example at density 2: 300dp gives px_w 600 and px_h 100, px_5sp is 30, and px_1dp is 2.
		int px_w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				maxWidth, metrics);
		int px_h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				metrics);
		// A text size of 15dp in pixels; it is also used as the vertical spacing unit below.
		int px_5sp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
				metrics);
		int px_1dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				metrics);

		Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mPaint.setColor(getMainColor(widgetInfo));
		mPaint.setTextSize(px_5sp);
		mPaint.setStrokeWidth(px_1dp);
		EMP.d(LOG_TAG, "getDayLoadBitmap()");
		Bitmap bitmap = Bitmap.createBitmap(px_w, px_h, Bitmap.Config.ARGB_8888);

		// The drawing area is inset on each side by the width of half a time label, so the
		// centered labels at 00:00 and 23:59 fit inside the bitmap.
		Rect bounds = new Rect((int) mPaint.measureText(" 00:"),
				0,
				px_w - (int) mPaint.measureText(":00 "),
				px_h);

		Canvas canvas = new Canvas(bitmap);

		// With px_h 100 and px_5sp 30, the marker band runs from y 6 to 33 and the load band from
		// y 50 to 90.
		Rect textMarkersRect = new Rect(bounds.left,
				(int) (bounds.top + px_5sp * 0.2f),
				bounds.right,
				(bounds.top * 2 / 3 + bounds.bottom * 1 / 3));

		Rect dayLoadRect = new Rect(bounds.left,
				bounds.top / 2 + bounds.bottom / 2,
				bounds.right,
				(int) (bounds.top + (bounds.bottom - bounds.top) * 0.9f));

		// Markers are drawn first in the main color; the load is then drawn over them in blue.
		drawTextMarkers(canvas, mPaint, textMarkersRect);

		mPaint.setColor(0xFF3FA9F5);
		DayLoadIndicator.drawDayLoad(canvas, mPaint, day.dayLoad, dayLoadRect);

		// Индикатор текущего времени
		Calendar mCalendar = Calendar.getInstance();
		// Minutes since midnight, mapped linearly across the load band in int arithmetic. Example:
		// 12:00 gives 720, which lands at the band's midpoint.
		int time = mCalendar.get(Calendar.HOUR_OF_DAY) * 60
				+ mCalendar.get(Calendar.MINUTE);
		final float x = dayLoadRect.left
				+ time * (dayLoadRect.right - dayLoadRect.left) / 1440;
		mPaint.setAlpha(255);
		mPaint.setColor(getMainColor(widgetInfo));
		// A baseline in the main color runs along the top edge of the load band.
		canvas.drawLine(dayLoadRect.left, dayLoadRect.top, dayLoadRect.right,
				dayLoadRect.top,
				mPaint);
		mPaint.setColor(0xFFB057E8);
		px_1dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				metrics);
		mPaint.setStrokeWidth(px_1dp);
		// The current-time marker is a 3dp-wide, 6dp-tall purple tab at the top, with a line below
		// it down to the bottom of the bitmap.
		canvas.drawRect(x - 1.5f * px_1dp, bounds.top, x + 1.5f * px_1dp,
				bounds.top + (px_1dp * 6),
				mPaint);

		canvas.drawLine(x, bounds.top + (px_1dp * 6), x, bounds.bottom, mPaint);
		return bitmap;
	}


	/**
	 * Draws nine labels three hours apart, span / 8 apart, each centered over a tick. 00:00, 12:00
	 * and 23:59 are full size and opaque, 06:00 and 18:00 are 70% size at alpha 200, and the rest
	 * are 50% size at alpha 150. The base size is read from the paint, so the caller must set it
	 * first. The paint is left center-aligned at full size.
	 */
	public static void drawTextMarkers(Canvas canvas, Paint mPaint, Rect bounds) {
		float px_5sp = mPaint.getTextSize();
		float span = bounds.right - bounds.left;
		mPaint.setTextAlign(Paint.Align.CENTER);
		String[] tm2 = { "00:00", "03:00", "06:00", "09:00", "12:00", "15:00",
				"18:00", "21:00", "23:59" }; // 9
		float tspan = span / (tm2.length - 1);
		for (int i = 0; i < tm2.length; i++) {
			if (i == 0 || i == tm2.length - 1 || i == (tm2.length - 1) / 2) {
				mPaint.setTextSize(px_5sp);
				mPaint.setAlpha(255);
			} else if (i == 2 || i == 6) {
				mPaint.setTextSize(0.7f * px_5sp);
				mPaint.setAlpha(200);
			} else {
				mPaint.setTextSize(0.5f * px_5sp);
				mPaint.setAlpha(150);
			}
			canvas.drawText(tm2[i], bounds.left + i * tspan, bounds.top + px_5sp,
					mPaint);
			// Each tick starts just below its label and runs past the band's bottom by 1.5 times
			// the current label size, so larger labels get longer ticks.
			canvas.drawLine(bounds.left + i * tspan, bounds.top + 1.1f * px_5sp,
					bounds.left + i * tspan, bounds.bottom + 1.5f * mPaint.getTextSize(),
					mPaint);
		}
	}


	/**
	 * Only marks the list data of every instance as changed, so the remote adapters reload their
	 * rows; the header and indicator are not rebuilt.
	 */
	public static void update(Context context) {
		EMP.d(LOG_TAG, "update()");
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName infoWidget = new ComponentName(context, PlannedEventsWidget.class);
		int[] appWidgetIds = mgr.getAppWidgetIds(infoWidget);
		mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_notelist_list);
	}


	/**
	 * Fills a locally inflated preview with fake rows and today's date, always using the full
	 * weekday name.
	 */
	@Override
	public void configurePreview(View view) {
		((ListView) view.findViewById(R.id.widget_notelist_list)).setAdapter(
				new FakeWidgetListAdapter(view.getContext()));

		Calendar mCalendar = Calendar.getInstance();
		((TextView) view.findViewById(R.id.widget_notelist_date))
		.setText(new SimpleDateFormat("dd LLL").format(mCalendar.getTime()));
		((TextView) view.findViewById(R.id.widget_notelist_dow))
		.setText(new SimpleDateFormat("EEEE").format(mCalendar.getTime()));
		((TextView) view.findViewById(R.id.widget_notelist_time)).setText(new SimpleDateFormat(
				"HH:mm").format(mCalendar.getTime()));
	}


	/**
	 * Restyles the preview to match widgetInfo. It casts the list's adapter to
	 * FakeWidgetListAdapter, so configurePreview must have run first. The indicator is drawn for
	 * today with null options, which gives the 300dp default width.
	 */
	@Override
	public void updatePreview(View widgetPreview, Bundle widgetInfo) {
		 RootWidgetProvider.getStyle(widgetInfo);
		 RootWidgetProvider.getMainColor(widgetInfo);

		((TextView) widgetPreview.findViewById(R.id.widget_notelist_dow)).setTextColor(getMainColor(widgetInfo));
		((TextView) widgetPreview.findViewById(R.id.widget_notelist_date)).setTextColor(getMainColor(widgetInfo));
		((TextView) widgetPreview.findViewById(R.id.widget_notelist_time)).setTextColor(getMainColor(widgetInfo));
		((FakeWidgetListAdapter) ((ListView) widgetPreview.findViewById(R.id.widget_notelist_list))
				.getAdapter()).setWidgetInfo(widgetInfo);
		((ImageView) widgetPreview.findViewById(R.id.widget_notelist_indicator))
		.setImageBitmap(getDayLoadBitmap(widgetPreview.getContext(),
				widgetInfo,
				new CalendarDay(DateTime.getDayKey(Calendar.getInstance())),
				null));

		((ImageView) widgetPreview.findViewById(R.id.widget_background))
		.setImageResource(getBackgroundResource(widgetInfo));
		((ImageView) widgetPreview.findViewById(R.id.widget_background_title))
		.setImageResource(getBackgroundResource(widgetInfo));
	}


	/**
	 * Preview adapter with two made-up rows: position 0 uses the past-event layout and position 1
	 * the future-event layout. Each call inflates a new view and ignores convertView, and times
	 * are random, so they change on every redraw.
	 */
	private class FakeWidgetListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Random random = new Random();

		public FakeWidgetListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}


		public int getCount() {
			return 2;
		}


		public Object getItem(int i) {
			return null;
		}


		public long getItemId(int i) {
			return 0;
		}


		private int getType(int position) {
			return position == 1 ? 1 : 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getType(position);
			View view = inflater.inflate(
					type == 1 ? R.layout.sp_widget_notelist_event_f
					: R.layout.sp_widget_notelist_event_p,
					parent, false);
			EMP.d(LOG_TAG, "getViewAt(" + position + ");");

			applyStyle(view);

			// Row 0 gets an hour from 0 to 11 and row 1 an hour from 12 to 23, so the future row
			// always comes later; for example, h 7 and m 5 show as "07:05". The duration is always
			// 15 minutes.
			int h = getType(position) * 12 + random.nextInt(12);
			int m = random.nextInt(60);

			((TextView) view.findViewById(R.id.widget_notelist_row_date))
			.setText((h > 9 ? h : "0" + h) + ":" + (m > 9 ? m : "0" + m));

			((TextView) view.findViewById(R.id.widget_notelist_row_duration))
			.setText(DateTime.getCompactEventDuration(TimeUnit.MINUTES
					.toMillis(15)));
			((TextView) view.findViewById(R.id.widget_notelist_row_message))
			.setText(getTitle(position));

			return view;
		}


		private String getTitle(int position) {
			return getType(position) == 1 ? "событие в будущем" : "событие в прошлом";
		}

		private Bundle widgetInfo;


		/**
		 * Does nothing until setWidgetInfo has been called. Style 1 picks the light duration icon;
		 * any other style picks the dark one.
		 */
		private void applyStyle(View view) {
			if (widgetInfo != null) {

				int color = RootWidgetProvider.getMainColor(widgetInfo);
				int style = RootWidgetProvider.getStyle(widgetInfo);

				((TextView) view.findViewById(R.id.widget_notelist_row_date)).setTextColor(color);
				((TextView) view.findViewById(R.id.widget_notelist_row_duration)).setTextColor(color);
				((ImageView) view.findViewById(R.id.widget_notelist_row_duration_ico))
						.setImageResource(style == 1 ? R.drawable.widget_notelist_duration_light : R.drawable.widget_notelist_duration_dark);

			}

		}


		/**
		 * Notifying the adapter re-renders the rows with the new colors, which also draws new
		 * random times.
		 */
		public void setWidgetInfo(Bundle widgetInfo) {
			this.widgetInfo = widgetInfo;
			notifyDataSetChanged();

		}
	}
}
