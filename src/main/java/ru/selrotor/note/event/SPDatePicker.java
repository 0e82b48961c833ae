/*
 * Builds a date chooser from three wheels (day, month, year) and three quick buttons for today,
 * tomorrow and the day after. One calendar holds the selection. Wheel moves write into it and
 * report the day key to the listener set through setOnDateChangeListener. The buttons and
 * setDayKey write into it and then move the wheels through updatePositions. getAsPopup wraps the
 * view in a PopupWindow whose move button sends the current key to its own listener. Each wheel
 * adapter keeps a separate calendar to count and label items, so the day wheel's length follows
 * the selected month.
 */
package ru.selrotor.note.event;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.note.view.SPPopUps;
import ru.selrotor.utils.DateTime;

public class SPDatePicker implements OnWheelChangedListener, OnClickListener{
	private final static String LOG_TAG = SPDatePicker.class.getSimpleName();
	
	private WheelVerticalView wheelDay, wheelMonth, wheelYear;
	private WheelAdapter adapterDay, adapterMonth, adapterYear;
	private View view;
	/**
	 * The selected date. Wheel, button and setDayKey changes all go through it, and every reported
	 * day key is read from it.
	 */
	private Calendar calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
	Calendar currentDayCalendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
	private int todayDayKey = DateTime.getDayKey(calendar);
	private Button buttonToday, buttonTomorrow, buttonDayAfterTomorrow;
	
	public SPDatePicker(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.sp_datepicker, null);
		
		adapterDay = new WheelAdapter(context, WheelAdapter.Type.day);
		adapterMonth = new WheelAdapter(context, WheelAdapter.Type.month);
		adapterYear = new WheelAdapter(context, WheelAdapter.Type.year);
		
		
		wheelDay = (WheelVerticalView)view.findViewById(R.id.datepicker_wheel_day);
		wheelMonth = (WheelVerticalView)view.findViewById(R.id.datepicker_wheel_month);
		wheelYear = (WheelVerticalView)view.findViewById(R.id.datepicker_wheel_year);
		
		wheelDay.setViewAdapter(adapterDay);
		wheelMonth.setViewAdapter(adapterMonth);
		wheelYear.setViewAdapter(adapterYear);
		
		wheelDay.addChangingListener(this);
		wheelMonth.addChangingListener(this);
		wheelYear.addChangingListener(this);
		
		
		
		buttonToday = (Button)view.findViewById(R.id.datepicker_quick_today);
		buttonTomorrow = (Button)view.findViewById(R.id.datepicker_quick_tomorrow);
		buttonDayAfterTomorrow = (Button)view.findViewById(R.id.datepicker_quick_day_after_tomorrow);
		buttonToday.setOnClickListener(this);
		buttonTomorrow.setOnClickListener(this);
		buttonDayAfterTomorrow.setOnClickListener(this);
	}
	
	/**
	 * Jumps the wheels to the new date without animation.
	 */
	public void setDayKey(int aCal) {
		DateTime.setDayKey(calendar, aCal);
		updatePositions(false);
	}
	
	/**
	 * The day adapter is refreshed first so its item count matches the month before the day wheel
	 * is placed. Wheel indices are the value minus the first value: day 15 gives index 14, a month
	 * keeps Calendar's zero-based index, and a year gives year minus 1970.
	 */
	private void updatePositions(boolean smoothScroll) {
		EMP.d(LOG_TAG, "updatePosition()" + calendar.getTime().toString());
		adapterDay.setDate(calendar);
		wheelDay.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - adapterDay.getFirstValue(), smoothScroll, false);
		wheelMonth.setCurrentItem(calendar.get(Calendar.MONTH), smoothScroll, false);
		wheelYear.setCurrentItem(calendar.get(Calendar.YEAR) - adapterYear.getFirstValue(), smoothScroll, false);
	}
	
	public View getView() {
		return view;
	}
	/**
	 * The listener passed here gets the day key only when move is pressed. It is separate from the
	 * field set by setOnDateChangeListener, which hears each wheel change. Each call installs new
	 * click handlers on the same view.
	 */
	public PopupWindow getAsPopup(final OnDateChangeListener onDateChangeListener) {
		view.findViewById(R.id.datepicker_container).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// consumes clicks inside the picker
			}
		});
		final PopupWindow popup = SPPopUps.getPopup(view.getContext(), view);
		
		view.findViewById(R.id.datepicker_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		view.findViewById(R.id.datepicker_move).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDateChangeListener.onDateChanged(DateTime.getDayKey(calendar));
				popup.dismiss();
			}
		});
		return popup;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.datepicker_quick_today:
			// Each quick button starts from the current time. Calendar.add then carries over month
			// and year ends, so the last day of December plus 1 becomes the first day of the next
			// year. The wheels scroll smoothly to the new date.
			calendar.setTimeInMillis(System.currentTimeMillis());
			updatePositions(true);
			break;
		case R.id.datepicker_quick_tomorrow:			
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.DATE, 1);
			updatePositions(true);
			break;
		case R.id.datepicker_quick_day_after_tomorrow:
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.DATE, 2);
			updatePositions(true);
			break;
		}
	}
	/**
	 * Optional. While it is null, wheel changes update the calendar and are only logged.
	 */
	public void setOnDateChangeListener(OnDateChangeListener onDateChangeListener) {
		this.onDateChangeListener = onDateChangeListener;
	}
	
	private OnDateChangeListener onDateChangeListener;
	public interface OnDateChangeListener {
		void onDateChanged(int newDateKey);
	};
	
	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		switch(wheel.getId()){
		case R.id.datepicker_wheel_day:
			// The day is set directly because the day wheel only offers days that exist in the
			// selected month.
			calendar.set(Calendar.DATE, adapterDay.getValueAt(newValue));
			break;
		case R.id.datepicker_wheel_month:
			setKeepingDay(Calendar.MONTH, adapterMonth.getValueAt(newValue));
			adapterDay.setDate(calendar);
			break;
		case R.id.datepicker_wheel_year:
			setKeepingDay(Calendar.YEAR, adapterYear.getValueAt(newValue));
			// A year change refreshes the month adapter and the day count, which February's
			// length depends on.
			adapterMonth.setDate(calendar);
			adapterDay.setDate(calendar);
			break;
		default:
			return;
		}
		if (null != onDateChangeListener) {
			onDateChangeListener.onDateChanged(DateTime.getDayKey(calendar));
		}
		EMP.d(LOG_TAG, "onChanged: "+wheel.getResources().getResourceName(wheel.getId())+", "+calendar.getTime().toString());
	}

	/**
	 * Sets the month or year and keeps the day, clamped to the new month's length, so the 31st
	 * becomes the 30th and 29 February the 28th instead of rolling into the next month.
	 */
	private void setKeepingDay(int field, int value) {
		int day = calendar.get(Calendar.DATE);
		// With the 31st of January and February chosen, the calendar passes through the 1st of
		// February. getActualMaximum then gives 28, or 29 in a leap year, and the day becomes
		// min(31, 28) = 28.
		calendar.set(Calendar.DATE, 1);
		calendar.set(field, value);
		calendar.set(Calendar.DATE, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}
	
	/**
	 * Maps wheel positions to calendar field values and labels, using its own calendar rather than
	 * the picker's.
	 */
	private static class WheelAdapter extends AbstractWheelAdapter {
		public enum Type {day, month, year};
		private Type type;
		private LayoutInflater inflater;
		/**
		 * Replaced in the constructor for each type. "LLLL" is the stand-alone full month name.
		 */
		SimpleDateFormat formatter = new SimpleDateFormat("LLLL", DateTime.getLocale());
		
		/**
		 * Uses the default zone and locale, unlike the picker's DateTime zone. setDate copies only
		 * the instant into it.
		 */
		private Calendar calendar = Calendar.getInstance();
		
		public WheelAdapter(Context cnt, Type type) {
			inflater = LayoutInflater.from(cnt);
			this.type = type;
			switch (type) {
			case day:
				formatter = new SimpleDateFormat("dd", DateTime.getLocale());//day filed
				break;
			case month:
				formatter = new SimpleDateFormat("LLLL", DateTime.getLocale());// month filed
				break;
			case year:
				formatter = new SimpleDateFormat("yyyy", DateTime.getLocale());//year filed
				break;
			default:
				return;
			}
		}
		/**
		 * Field value at position 0: day 1, month 0 (January) or year 1970.
		 */
		private int getFirstValue() {
			switch (type) {
			case day:
				return 1;
			case month:
				return 0; // months are zero-based in Calendar
			case year:
				return 1970;
			default:
				return 0;
			}
		}
		/**
		 * Sets the field to its first value, then rolls it by the position. Roll wraps within the
		 * field and leaves larger fields alone, so year position 45 gives 1970 + 45 = 2015. The
		 * day adapter's month stays as setDate left it, so its item count is unaffected.
		 */
		public int getValueAt(int position) {
			int field;
			switch (type) {
			case day:
				field = Calendar.DATE;
				break;
			case month:
				field = Calendar.MONTH;
				break;
			case year:
				field = Calendar.YEAR;
				break;
			default:
				return 0;
			}
			int ret;
			calendar.set(field, getFirstValue());
			calendar.roll(field, position);
			ret = calendar.get(field);
			return ret;
		}
		
		@Override
		public int getItemsCount() {
			switch(type){
			case day:
				// Length of the adapter's current month, for example 30 for April.
				return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			case month:
				return 12;
			case year:
				// Positions 0 to 59 cover the years 1970 to 2029.
				return 60;
			default:
				return 0;
			}
		}
		
		/**
		 * notifyDataChangedEvent makes the wheel read the item count and items again.
		 */
		public void setDate(Calendar date) {
			this.calendar.setTimeInMillis(date.getTimeInMillis());
			notifyDataChangedEvent();
		}

		@Override
		public View getItem(int position, View oldView, ViewGroup parent) {
			// Inflates only when there is no view to reuse. The item layout's root must be a
			// TextView. Month names keep the layout's gravity, and the other types are centered.
			if (null == oldView) {
				oldView = inflater.inflate(R.layout.sp_datepicker_item, parent, false);
				if (type != Type.month) {
					((TextView)oldView).setGravity(Gravity.CENTER);
				}
			}
			int field;
			switch(type){
			case day:
				field = Calendar.DATE;
				break;
			case month:
				field = Calendar.MONTH;
				break;
			case year:
				field = Calendar.YEAR;
				break;
			default:
				return oldView;
			}
			
			// Uses the same position-to-value mapping as getValueAt, then formats it: a two-digit
			// day, a stand-alone month name or a four-digit year.
			calendar.set(field, getFirstValue());
			calendar.roll(field, position);
			((TextView)oldView).setText(formatter.format(calendar.getTime()));
			return oldView;
		}
	}

}
