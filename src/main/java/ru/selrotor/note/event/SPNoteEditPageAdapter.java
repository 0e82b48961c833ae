/*
 * Supplies a ViewPager with three prebuilt pages for the day before, the selected day and the day
 * after, each showing a date, a weekday name and a day-load indicator. The constructor inflates
 * the pages once; the pager then only attaches and detaches them, so page positions 0 to 2 index
 * the arrays directly. changeCenterTime fills labels, colors and indicator days. updateEvent
 * recenters on an event's start day and forwards the event to each indicator.
 */
package ru.selrotor.note.event;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.ui.widgets.DayLoadIndicator;
import ru.selrotor.utils.DateTime;

public class SPNoteEditPageAdapter extends PagerAdapter {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = SPNoteEditPageAdapter.class.getSimpleName();
	
	
	private SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy", DateTime.getLocale());
	public View[] views;
	
	private SimpleDateFormat formatDayOfWeek = new SimpleDateFormat("EEEE", DateTime.getLocale());
	/**
	 * Parallel arrays with views, indexed by page position.
	 */
	private DayLoadIndicator[] inds;
	private CalendarDay[] calendarDays;
	/**
	 * Shared scratch calendar that changeCenterTime resets to the selected day after each page and
	 * leaves there. updateEventTime hands it to the indicators.
	 */
	private Calendar calendar;
	private Context context;
	private AppColors appColors;
	private LayoutInflater inflater;
	
	public SPNoteEditPageAdapter(Context context) {
		views = new View[3];
		inds = new DayLoadIndicator[3];
		calendarDays = new CalendarDay[3];
		inflater = LayoutInflater.from(context);
		this.context = context;
		appColors = ((SPApplication)context.getApplicationContext()).getAppColors();
		
		
		for (int i = 0; i < 3; i ++) {
			View v = inflater.inflate(R.layout.sp_editor_event_indicator, null);
			views[i] = v;
			
			
			SPFontManager.applyFont(v);
			
			inds[i] = (DayLoadIndicator)v.findViewById(R.id.edit_event_page_dayLoad);
			inds[i].setSource(1);
		}
		
		calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		
	}
	
	@Override
	public int getCount() {
		return 3;
	}
	
	
	public void updateEventTime(Calendar start, Calendar end, int change) {
		for (DayLoadIndicator ind : inds) {
			if (ind != null) {
				ind.addEvent(start, end, calendar, change);
			}
		}
	}
	
	public void setOnCenterViewClickListener(View.OnClickListener l) {
		// Index 1 is the center page, the selected day.
		views[1].setOnClickListener(l);
	}
	
	public void changeCenterTime(Calendar cal) {
		int selectedDayKey = DateTime.getDayKey(cal);
		// pages show the day before, the selected day and the day after
		DateTime.setDayKey(calendar, selectedDayKey);
		for (int i = 0; i < 3; i ++) {
			// Offsets the selected day by i - 1, so i = 0 gives -1, i = 1 gives 0 and i = 2 gives
			// +1. This works only because the calendar is reset to the selected day at the end of
			// each pass.
			calendar.add(Calendar.DAY_OF_YEAR,  i - 1);
			int dayKey =  DateTime.getDayKey(calendar);
			// A page's day is looked up again only when its key changes, so recentering on the
			// same day reuses the cached days.
			if (calendarDays[i] == null || calendarDays[i].dayKey != dayKey) {
				calendarDays[i] = CalendarDay.getDayByKey(context, DateTime.getDayKey(calendar));
			}
			
			((TextView)views[i].findViewById(R.id.edit_event_page_date)).setText(formatDate.format(calendar.getTime()));
			((TextView)views[i].findViewById(R.id.edit_event_page_day_of_week)).setText(formatDayOfWeek.format(calendar.getTime()));
			
			inds[i].setCalendarDay(calendarDays[i]);
			
			DateTime.setDayKey(calendar, selectedDayKey);
			
			// Stays black when the day type is none of the three handled types.
			int color = Color.BLACK;
			if (calendarDays[i].dayType == CalendarDay.DAY_TYPE.TODAY) {
				color = appColors.today;
			} else if (calendarDays[i].dayType == CalendarDay.DAY_TYPE.WEEKDAY) {
				color = appColors.weekday;
			} else if (calendarDays[i].dayType == CalendarDay.DAY_TYPE.WEEKEND) {
				color = appColors.weekend;
			} 
			
			((TextView)views[i].findViewById(R.id.edit_event_page_date)).setTextColor(color);
			((TextView)views[i].findViewById(R.id.edit_event_page_day_of_week)).setTextColor(color);
		}
		
	}
	
	
	
	public void updateEvent(EventInfo event) {
		changeCenterTime((Calendar)event.startCalendar.clone());
		
	
		for (DayLoadIndicator ind : inds) {
			if (ind != null) {
				ind.updateEvent(event);
			}
		}
		
	}
	
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same prebuilt view is returned every time, and destroyItem only detaches it.
		View v = views[position];
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An identity check is enough because instantiateItem returns the page view itself as the
		// key.
		return view == (View)object;
	}

}
