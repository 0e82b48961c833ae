/*
 * Draws a month-calendar home-screen widget with a day-load bar in each cell, and builds the same
 * grid on ordinary Views as a preview for the configuration screen. Each widget instance keeps a
 * day key in its saved bundle. The previous, next and home buttons send broadcasts back to this
 * provider, and onReceive stores a new key from them before calling updateWidget.
 * updateWidgetRemoteViews reads that key to choose the month it lays out. A periodic refresh under
 * one WidgetUpdater name starts with the first instance, stops with the last, and is restarted
 * when the date, time or time zone changes.
 */
package ru.selrotor.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.phone.SPPhone;
import ru.selrotor.ui.widgets.DayLoadIndicator;
import ru.selrotor.utils.DateTime;

public class CalendarWidget extends RootWidgetProvider {
	public static String	LOG_TAG = CalendarWidget.class.getSimpleName();


	/**
	 * Both actions are sent only by this widget's own buttons. MOVE carries a target day key,
	 * while RESET carries just the widget ID.
	 */
	private static final String	ACTION_MOVE = "ru.bossnote.widget.calendarwidget.action.MOVE";
	private static final String	ACTION_RESET = "ru.bossnote.widget.calendarwidget.action.RESET";
	private static final String	KEY_WIDGET_ID = "widgetID";
	/**
	 * Used as an intent extra and also as the key in the saved widget bundle, so broadcasts, the
	 * bundle and the cell intents sent to SPPhone all share this one name.
	 */
	private static final String KEY_DAYKEY = "dayKey";


	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();

		if(ACTION_MOVE.equals(action)) {
 			Bundle extras = intent.getExtras();

			int widgetID = extras.getInt(KEY_WIDGET_ID);
			int dayKey = extras.getInt(KEY_DAYKEY);

			EMP.d(LOG_TAG, "widgetID:" + widgetID + ", dayKey:" + dayKey);


			// The new key goes into the saved bundle before updateWidget, so the redraw reads the
			// month that was just chosen.
			Bundle bundle = loadWidgetInfo(context, widgetID);

			bundle.putInt(KEY_DAYKEY, dayKey);
			
			saveWidgetInfo(context, widgetID, bundle);

			updateWidget(context, widgetID);

		} else if(ACTION_RESET.equals(action)) {
 			Bundle extras = intent.getExtras();

			int widgetID = extras.getInt(KEY_WIDGET_ID);

			Bundle bundle = loadWidgetInfo(context, widgetID);
	 		// Home goes back to the day key of today.
	 		bundle.putInt(KEY_DAYKEY, DateTime.getDayKey(Calendar.getInstance()));
			saveWidgetInfo(context, widgetID, bundle);

			updateWidget(context, widgetID);
		} else if (Intent.ACTION_DATE_CHANGED.equals(action)
				|| Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {

			// Cancel and then schedule again, so the refresh follows the changed date, time or
			// zone.
			WidgetUpdater.cancel(context, "ru.selrotor.widget.WidgetUpdater.CALENDAR");
			WidgetUpdater.shedule(context, "ru.selrotor.widget.WidgetUpdater.CALENDAR");
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// onEnabled runs when the first instance of this provider is placed, so the refresh starts
		// once for all instances.
		WidgetUpdater.shedule(context, "ru.selrotor.widget.WidgetUpdater.CALENDAR");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// onDisabled runs after the last instance is removed, so the shared refresh stops here.
		WidgetUpdater.cancel(context, "ru.selrotor.widget.WidgetUpdater.CALENDAR");
	}

	@Override
	public int getWidgetLayout() {
		return R.layout.sp_widget_calendar;
	}

	@SuppressLint("InlinedApi")
	@Override
	public RemoteViews updateWidgetRemoteViews(Context context, RemoteViews rv, int widgetID, Bundle widgetOptions, Bundle bundle) {

		// These IDs of all placed instances are only logged; nothing below uses them.
		ComponentName thisWidget = new ComponentName(context, CalendarWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		EMP.w(LOG_TAG, "Direct:" + Arrays.toString(appWidgetIds));

		EMP.d(LOG_TAG, "updateWidgetRemoteViews(); widgetID:" + widgetID);

		Calendar c = Calendar.getInstance();
		int mainColor = getMainColor(bundle);


		Resources res = context.getResources();
		// A value of 1 selects the vertical drawing in getDayLoadBitmap, and any other value
		// selects the horizontal one. The resource can differ by device configuration.
		int ind = res.getInteger(R.integer.widget_calendar_dayload_orientation);
		int scr = res.getConfiguration().orientation;

		EMP.d(LOG_TAG, "scr:" + scr + ", ind:" + ind);
		
		float density = res.getDisplayMetrics().density;
		// The bar is 24dp along its long side and 16dp across. At density 3 the scale becomes 2.5,
		// giving 60 by 40 px. The compound int *= float truncates, so at density 3.5 a 16dp side
		// gives 46, not 46.67.
		int dayloadHeight = (ind == 1 ? 24 : 16);
		int dayloadWidth = (ind == 0 ? 24 : 16);
		if(density >= 3) {
			density /= 1.2f;	
		}
		dayloadHeight *= density;
		dayloadWidth *= density;


		applyStyle(rv, bundle);


		boolean short_label = false;
		boolean small = false;
		int numOfRows = 6;

		// Sizes are in dp. Without options the widget shows a full month in 6 rows. A short height
		// switches to small mode, which uses 1 or 2 rows depending on a second threshold.
		if(widgetOptions != null) {
			int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

			short_label = (minWidth <= res.getInteger(R.integer.max_width_short_month_label_dp));
			small = minHeight <= res.getInteger(R.integer.max_height_mini_view_dp);
			
			if(!small) {
				// keep the default
			} else if(minHeight <= res.getInteger(R.integer.max_height_mini_view_1_row_dp)) {
				numOfRows = 1;
			} else {
				numOfRows = 2;
			}
		}

		EMP.d(LOG_TAG, "short:" + short_label + ", mini:" + small + ", numWeeks:" + numOfRows);


		int currentDayOfYear = c.get(Calendar.DAY_OF_YEAR);
		int currentYear = c.get(Calendar.YEAR);
		// The day key defaults to today when none is saved. Small mode ignores it, so c stays on
		// today and the rows begin at the current week.
		int dayKey = bundle.getInt(KEY_DAYKEY, DateTime.getDayKey(c));
		if(!small) {
			DateTime.setDayKey(c, dayKey);
		}




		// current month
		int month = c.get(Calendar.MONTH);
		// At this point c is still on the chosen day, not on the 1st. Prev and next later shift
		// from this key.
		int firstDayKey = DateTime.getDayKey(c);

		// "LLL" and "LLLL" give the short and full standalone month name in the app locale.
		SimpleDateFormat sdf = new SimpleDateFormat((short_label ? "LLL" : "LLLL"), DateTime.getLocale());
		String m = sdf.format(c.getTime());
		String y = String.valueOf(c.get(Calendar.YEAR));
		EMP.d(LOG_TAG, "m: " + m  + ", y: " + y);

		rv.setTextViewText(R.id.widget_calendar_month_label_month, m);
		rv.setTextViewText(R.id.widget_calendar_month_label_year, y);


		// setup row with the weekdays labels
		final int[] WEEKDAYS_I = { 
				Calendar.MONDAY,
				Calendar.TUESDAY,
				Calendar.WEDNESDAY,
				Calendar.THURSDAY,
				Calendar.FRIDAY,
				Calendar.SATURDAY,
				Calendar.SUNDAY,
		};


		// go to the first day in the first row: the Monday of the 1st's week, or if small of the current week
		if(!small) {
			// set day on the 1st
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		// Rows start on Monday. For example, if the day is a Wednesday (4), the shift is
		// -(4 + 5) % 7 = -2 days, back to Monday; a Sunday (1) goes back 6.
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		// substract start offset
		c.add(Calendar.DAY_OF_MONTH, -((dayOfWeek + 5) % 7));

		// start is the Monday of the first row and is kept for the load query. c itself moves on
		// through the grid.
		Calendar start = (Calendar) c.clone();
		Calendar end = (Calendar) start.clone();
		// For 6 rows end lies 44 days after start, which covers every cell the loop reads.
		end.add(Calendar.DAY_OF_MONTH, 7 * numOfRows + 2);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff3fa9f5);

		// One load array per day from start onward. Cell (dow, i) reads entry dow*7+i, so the
		// query and the grid must begin on the same day.
		int[][] dayLoad = CalendarDay.getDayLoadForInterval(context, start, end);

		// Clearing first keeps repeated updates from appending a second header and set of rows.
		rv.removeAllViews(R.id.widget_calendar_body);

		RemoteViews rvHeader = new RemoteViews(context.getPackageName(), R.layout.sp_widget_calendar_header);
		// getShortWeekdays is indexed by the Calendar day constants, so WEEKDAYS_I picks labels in
		// Monday-first order. It uses the default locale, not DateTime.getLocale().
		String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		for(int i : WEEKDAYS_I ) {
			RemoteViews rv_i = new RemoteViews(context.getPackageName(), R.layout.sp_widget_calendar_header_cell);
			rv_i.setTextViewText(R.id.widget_calendar_cell_text, weekdays[i]);
			rvHeader.addView(R.id.row_container, rv_i);
			rv_i.setTextColor(R.id.widget_calendar_cell_text, mainColor);
		}
		rv.addView(R.id.widget_calendar_body, rvHeader);



		{
			// traverse through the weekday offsets (rows)
			for (int dow = 0; dow < numOfRows; dow++) {
				RemoteViews rp = new RemoteViews(context.getPackageName(), R.layout.sp_widget_calendar_row);

				// loop through each day, checking if its today and/or in this month
				for (int i = 0; i < 7; i++) {
					boolean inThisMonth = (c.get(Calendar.MONTH) == month);
					boolean inThisYear = (c.get(Calendar.YEAR) == currentYear);
					// A cell is marked as today only if its year, displayed month and day-of-year
					// all match. Cells from the neighbouring months get the dimmed layout.
					boolean today = (inThisYear && inThisMonth && (c.get(Calendar.DAY_OF_YEAR) == currentDayOfYear));


					int layoutID = today ? R.layout.sp_widget_calendar_cell_today : 
						inThisMonth ? R.layout.sp_widget_calendar_cell_day :
							R.layout.sp_widget_calendar_cell_day_dimmed;

					RemoteViews rv_i = new RemoteViews(context.getPackageName(), layoutID);
					rv_i.setTextColor(R.id.widget_calendar_cell_text, mainColor);

					// Each day's load array is averaged in groups of four before it is drawn as a
					// small bitmap.
					rv_i.setImageViewBitmap(R.id.widget_calendar_cell_dayload, getDayLoadBitmap(paint, dayloadWidth, dayloadHeight, squezeDayLoad(dayLoad[dow * 7 + i]), ind));

					// day number
					rv_i.setTextViewText(R.id.widget_calendar_cell_text, Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
	

					// click
					Intent cellIntent = new Intent(context, SPPhone.class);
					cellIntent.putExtra(KEY_DAYKEY, DateTime.getDayKey(c));
					// The widget ID in the data URI makes intents from different widgets unequal.
					// Extras alone do not count for equality, so FLAG_UPDATE_CURRENT would
					// otherwise overwrite other widgets' cell intents.
					cellIntent.setData(Uri.parse("widget://" + getClass() + "/" + widgetID));
					// Request codes 0 to 41, one per cell, keep each cell's PendingIntent and its
					// day key separate within one widget.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, dow*7+i, cellIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					rv_i.setOnClickPendingIntent(R.id.widget_calendar_cell_root, pendingIntent);
					
	
					rp.addView(R.id.row_container, rv_i);
					c.add(Calendar.DAY_OF_MONTH, 1);
				}
				rv.addView(R.id.widget_calendar_body, rp);
			}
		}



		// previous
		rv.setViewVisibility(R.id.widget_calendar_previous, small ? View.GONE : View.VISIBLE);
		Intent movePreviousSpTabs = new Intent(context, getClass());
		movePreviousSpTabs.setAction(ACTION_MOVE);
		movePreviousSpTabs.setData(Uri.parse("widget://" + getClass() + "/" + widgetID));
		
		// The grid loop moved c past the last cell, so the base day is restored before each
		// button's target is computed.
		DateTime.setDayKey(c, firstDayKey);
		// One month back in full mode, for example from 15 May to 15 April. In small mode it goes
		// 7 days back, though the button is hidden there.
		c.add(small ? Calendar.DAY_OF_WEEK : Calendar.MONTH, small ? -7 : -1);

		movePreviousSpTabs.putExtra(KEY_WIDGET_ID, widgetID);
		movePreviousSpTabs.putExtra(KEY_DAYKEY, DateTime.getDayKey(c));
		
		// Prev and next share action and data and differ only in extras. Distinct request codes 0
		// and 1 keep one from replacing the other.
		PendingIntent previous = PendingIntent.getBroadcast(context, 0, movePreviousSpTabs, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_calendar_previous, previous);

		// next
		rv.setViewVisibility(R.id.widget_calendar_next, small ? View.GONE : View.VISIBLE);
		Intent moveNextSpTabs = new Intent(context, getClass());
		moveNextSpTabs.setAction(ACTION_MOVE);
		moveNextSpTabs.setData(Uri.parse("widget://" + getClass() + "/" + widgetID));
		
		DateTime.setDayKey(c, firstDayKey);
		c.add(small ? Calendar.DAY_OF_WEEK : Calendar.MONTH, small ? +7 : +1);

		moveNextSpTabs.putExtra(KEY_WIDGET_ID, widgetID);
		moveNextSpTabs.putExtra(KEY_DAYKEY, DateTime.getDayKey(c));
		
		PendingIntent next = PendingIntent.getBroadcast(context, 1, moveNextSpTabs, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_calendar_next, next);

		// home
		Intent homeSPTabs = new Intent(context, getClass());
		homeSPTabs.setAction(ACTION_RESET);
		homeSPTabs.setData(Uri.parse("widget://" + getClass() + "/" + widgetID));

		homeSPTabs.putExtra(KEY_WIDGET_ID, widgetID);
		
		// Request code 2 separates home from the prev and next broadcasts.
		PendingIntent home = PendingIntent.getBroadcast(context, 2, homeSPTabs, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_calendar_home, home);

		
		
		// The title is shown only when there is more than one row.
		rv.setViewVisibility(R.id.widget_calendar_title, (numOfRows > 1 ? View.VISIBLE : View.GONE));

		EMP.d(LOG_TAG, "updateWidgetRemoteViews(). done.");

		return rv;
	}

	/**
	 * Style 1 selects the light arrow icons, and any other value selects the dark ones. Text
	 * colour and background come from the same bundle.
	 */
	private void applyStyle(RemoteViews rv, Bundle bundle) {
		int style = getStyle(bundle);
		rv.setImageViewResource(R.id.widget_calendar_previous, style == 1 ? R.drawable.ic_action_previous_item_light : R.drawable.ic_action_previous_item_dark);
		rv.setImageViewResource(R.id.widget_calendar_next, style == 1 ? R.drawable.ic_action_next_item_light : R.drawable.ic_action_next_item_dark);

		rv.setTextColor(R.id.widget_calendar_month_label_year, getMainColor(bundle));
		rv.setTextColor(R.id.widget_calendar_month_label_month, getMainColor(bundle));

		rv.setImageViewResource(R.id.widget_background, getBackgroundResource(bundle));
	}



	/**
	 * Draws one cell's load bar. The whole bitmap is first filled faintly as a track, then
	 * DayLoadIndicator draws the load on top.
	 */
	private static Bitmap getDayLoadBitmap(Paint paint, int dayloadWidth, int dayloadHeight, int[] dayload, int orientation) {
		// day load bar
		Bitmap bitmap = Bitmap.createBitmap(dayloadWidth, dayloadHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The same Paint is reused for every cell, so its alpha is set here on each call before
		// the track fill.
		paint.setAlpha(0x19);
		canvas.drawPaint(paint);
	
		if(orientation == 1) {
			DayLoadIndicator.drawVerticalDayLoad(canvas, paint, dayload);
		} else {
			DayLoadIndicator.drawDayLoad(canvas, paint, dayload);
		}
		return bitmap;
	}
	


	/**
	 * Builds a grid like updateWidgetRemoteViews on inflated Views: always the current month in 6
	 * rows, with no click handlers and a larger load bar.
	 */
	@Override
	public void configurePreview(View view) {
		ViewGroup tv = (ViewGroup) view.findViewById(R.id.widget_calendar_body);

		Resources res = view.getResources();
		int ind = res.getInteger(R.integer.widget_calendar_dayload_orientation);
		float density = res.getDisplayMetrics().density;
		int dayloadHeight = (ind == 1 ? 48 : 18);
		int dayloadWidth = (ind == 0 ? 48 : 18);
		// At density 3 the scale becomes 2, so a 48 by 18 dp bar is 96 by 36 px.
		if(density > 2) {
			density -= 1;
		}
		dayloadHeight *= density;
		dayloadWidth *= density;


		// prepare date
		Calendar c = Calendar.getInstance();

		int currentDayOfYear = c.get(Calendar.DAY_OF_YEAR);
		int currentYear = c.get(Calendar.YEAR);


		// current month
		int month = c.get(Calendar.MONTH);

		SimpleDateFormat sdf = new SimpleDateFormat("LLLL", DateTime.getLocale());
		String m = sdf.format(c.getTime());
		String y = String.valueOf(c.get(Calendar.YEAR));
		EMP.d(LOG_TAG, "m: " + m  + ", y: " + y);

		((TextView) view.findViewById(R.id.widget_calendar_month_label_month)).setText(m);
		((TextView) view.findViewById(R.id.widget_calendar_month_label_year)).setText(y);


		// setup row with the weekdays labels
		final int[] WEEKDAYS_I = { 
				Calendar.MONDAY,
				Calendar.TUESDAY,
				Calendar.WEDNESDAY,
				Calendar.THURSDAY,
				Calendar.FRIDAY,
				Calendar.SATURDAY,
				Calendar.SUNDAY,
		};


		// go to the first day in the first row
		{
			// set day on the 1st
			c.set(Calendar.DAY_OF_MONTH, 1);
			int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			
			// substract start offset
			c.add(Calendar.DAY_OF_MONTH, -((dayOfWeek + 5) % 7));
		}

		tv.removeAllViews();
		final int numOfRows = 6;


		// header
		ViewGroup lrWeekdays = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.sp_widget_calendar_header, tv, false);
		DateFormatSymbols dfs = DateFormatSymbols.getInstance();
		String[] weekdays = dfs.getShortWeekdays();
		for(int i : WEEKDAYS_I ) {
			View llInflated = LayoutInflater.from(view.getContext()).inflate(R.layout.sp_widget_calendar_header_cell, lrWeekdays, false);
			((TextView) llInflated.findViewById(R.id.widget_calendar_cell_text)).setText(weekdays[i]);
			lrWeekdays.addView(llInflated);
		}
		tv.addView(lrWeekdays);



		Calendar start = (Calendar) c.clone();
		Calendar end = (Calendar) start.clone();
		// The preview queries exactly 42 days, one per cell.
		end.add(Calendar.DAY_OF_MONTH, 7 * numOfRows);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff3fa9f5);

		int[][] dayload = CalendarDay.getDayLoadForInterval(view.getContext(), start, end);
		
		
		{
			// traverse through the weekday offsets (rows)
			for (int dow = 0; dow < numOfRows; dow++) {
				ViewGroup ll = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.sp_widget_calendar_row, tv, false);

				// loop through each day, checking if its today and/or in this month
				for (int i = 0; i < 7; i++) {
					boolean inThisMonth = (c.get(Calendar.MONTH) == month);
					boolean inThisYear = (c.get(Calendar.YEAR) == currentYear);
					boolean today = (inThisYear && inThisMonth && (c.get(Calendar.DAY_OF_YEAR) == currentDayOfYear));


					int layoutID = today ? R.layout.sp_widget_calendar_cell_today : 
						inThisMonth ? R.layout.sp_widget_calendar_cell_day :
							R.layout.sp_widget_calendar_cell_day_dimmed;
					View llInflated = LayoutInflater.from(view.getContext()).inflate(layoutID, tv, false);

					((ImageView) llInflated.findViewById(R.id.widget_calendar_cell_dayload))
					.setImageBitmap(getDayLoadBitmap(paint, dayloadWidth, dayloadHeight, squezeDayLoad(dayload[dow * 7 + i]), ind));
	
					((TextView) llInflated.findViewById(R.id.widget_calendar_cell_text)).setText(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
					ll.addView(llInflated);
					c.add(Calendar.DAY_OF_MONTH, 1);
				}
				tv.addView(ll);
			}
		}
	}



	/**
	 * Mirrors applyStyle on the preview, then recolours every TextView, including the day and
	 * weekday cells.
	 */
	@Override
	public void updatePreview(View view, Bundle bundle) {
		int mainColor = getMainColor(bundle);
		int style = getStyle(bundle);

		((ImageButton) view.findViewById(R.id.widget_calendar_previous)).setImageResource(style == 1 ? R.drawable.ic_action_previous_item_light : R.drawable.ic_action_previous_item_dark);
		((ImageButton) view.findViewById(R.id.widget_calendar_next)).setImageResource(style == 1 ? R.drawable.ic_action_next_item_light : R.drawable.ic_action_next_item_dark);

		((TextView) view.findViewById(R.id.widget_calendar_month_label_month)).setTextColor(getMainColor(bundle));
		((TextView) view.findViewById(R.id.widget_calendar_month_label_year)).setTextColor(getMainColor(bundle));
		
		((ImageView) view.findViewById(R.id.widget_background)).setImageResource(getBackgroundResource(bundle));

		
		setTextViewsColor(view, mainColor);
	}

	/**
	 * Recurses depth-first through the view tree and sets the colour on each TextView it finds.
	 */
	private static void setTextViewsColor(View v, int color) {
	    try {
	        if (v instanceof ViewGroup) {
	            ViewGroup vg = (ViewGroup) v;
	            for (int i=0; i<vg.getChildCount(); i++) {
	                View child = vg.getChildAt(i);
	                setTextViewsColor(child,color);
	            }
	        } else if (v instanceof TextView) {
	            ((TextView)v).setTextColor(color);
	        }
	    } catch (Exception e) {
	        // Each recursive call has its own catch, so a failure in one child skips only that
	        // child and its siblings are still recoloured.
	        e.printStackTrace();
	    }
	}


	/**
	 * Averages each run of four entries over only the nonzero ones. For example, [0,2,4,0] gives
	 * 6/2 = 3. Entries beyond the last full group of four are dropped.
	 */
	private static int[] squezeDayLoad(int[] dayLoad) {
		int k = 4;
		int newDayLoad[] = new int[dayLoad.length / k];
		
		for(int i = 0; i < newDayLoad.length; i++) {
			int t = 0;
			for(int j = 0; j < k; j++) {
				newDayLoad[i] += dayLoad[i * k + j];
				if(dayLoad[i * k + j] > 0) {
					t++;
				}
			}
			// When all four entries are zero, t is 0 and the float division gives NaN, which
			// Math.round turns into 0.
			newDayLoad[i] = Math.round((float) newDayLoad[i] / (float) t);
		}
		
		return newDayLoad;
	}

}
