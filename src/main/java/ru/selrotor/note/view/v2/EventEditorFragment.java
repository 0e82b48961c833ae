/*
 * Edits one event's start time, day and duration, and the UI keeps an EventInfo built from the
 * note in sync as the user changes it. update() must run before onResume, because initEvent and
 * fillEventInfo do nothing while the event is null. onCreateView's initViews must run before
 * onResume as well, since initEvent writes into the wheel, clock and pager it creates. The user
 * changes the event through the clock face, the AM/PM toggles, the duration wheel, a three-page
 * day pager that snaps back to its center, and a date-picker popup. Each change writes to the
 * shared event and then calls fillEventInfo, which drops alarms already in the past and refreshes
 * the pager and arrow.
 */
package ru.selrotor.note.view.v2;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.analytics.consts.Action;
import ru.selrotor.entity.note.SPAlarm;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.note.event.SPDatePicker;
import ru.selrotor.note.event.SPNoteEditPageAdapter;
import ru.selrotor.note.event.SP_EditEventFragment;
import ru.selrotor.note.event.SP_RepeatEvents;
import ru.selrotor.note.view.SPPopUps;
import ru.selrotor.ui.widgets.Clock;
import ru.selrotor.ui.widgets.ObservableScrollView;
import ru.selrotor.utils.DateTime;

public class EventEditorFragment extends RootFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, OnWheelChangedListener, ObservableScrollView.OnScrollListener,
		SPDatePicker.OnDateChangeListener, ViewPager.OnPageChangeListener {

	private static final String LOG_TAG = Editor.LOG_TAG + "/" + SP_EditEventFragment.class.getSimpleName();
	private static boolean DEV = false;

	/**
	 * editType toggles between these two values on each clock tap; changeEditType gives the clock
	 * arrow type 2 for hour and 1 for minute.
	 */
	private static final int CHANGE_START_HOUR = 10;
	private static final int CHANGE_START_MINUTE = 11;

	private View view;

	private View alarms;

	private Clock eventClock;
	private ToggleButton eventAm;
	private ToggleButton eventPm;
	private WheelHorizontalView wheel;
	private DurationWheelAdapter wheelAdapter;
	/**
	 * eventDurations holds the same entries in the same order as eventDurationTitles, so the wheel
	 * position that onChanged receives indexes straight into this list.
	 */
	private ArrayList<Long> eventDurations;
	private ArrayList<String> eventDurationTitles;
	private EventArrow eventArrow;
	private SPDatePicker datePicker;

	private PopupWindow datePickerPopUp;

	private ViewPager indicatorPager;

	private SPNoteEditPageAdapter indicatorPagerAdapter;

	private ObservableScrollView scrollView;
	private int editType = CHANGE_START_HOUR;

	private EventInfo event;

	private Map<String, String> notificationTimeMap;
	private Map<String, String> datePickerTimeMap;

	// 15, 30, 45 min, 1, 1.5, 2, 3, 4, 8 h, 1 day
	final long[] durationsMS = { 900000L, 1800000L, 2700000L, 3600000L, 5400000L, 7200000L, 10800000L, 14400000L,
			28800000L, 86400000L };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EMP.d(LOG_TAG, DEV, "onCreate");
		// Fills a default preset list so the adapter that initViews creates has titles before any
		// event is loaded; initEvent later replaces both lists.
		eventDurations = new ArrayList<Long>();
		eventDurationTitles = new ArrayList<String>();
		for (int i = 0; i < durationsMS.length; i++) {
			eventDurations.add(durationsMS[i]);
			eventDurationTitles.add(DateTime.getEventDuration(durationsMS[i], getActivity()));
		}
		datePicker = new SPDatePicker(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EMP.d(LOG_TAG, DEV, "onCreateView");

		// t starts as minus the start time, so adding the end time leaves the elapsed nanoseconds.
		long t = -System.nanoTime();
		view = inflater.inflate(R.layout.sp_editor_event, container, false);
		t += System.nanoTime();
		EMP.d(LOG_TAG, DEV, "time to inflate View: " + TimeUnit.NANOSECONDS.toMillis(t) + " millis. " + t + " nanos.");

		// Returning true consumes every touch that reaches the root view, so it does not fall
		// through to views beneath this fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// consume event
				return true;
			}
		});

		alarms = view.findViewById(R.id.event_alarms);

		initViews();

		eventArrow = getEventArrow();

		// The repeats panel is hidden, but setListeners still attaches a click handler to it.
		view.findViewById(R.id.event_panel_repeats).setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void update(SPNote note) {
		event = new EventInfo(note);
	}

	@Override
	public void setState(EditorCallbacks.State state) {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		EMP.d(LOG_TAG, DEV, "onHiddenChanged " + hidden);
		// While the fragment is shown the activity is locked to portrait. Hiding it returns
		// orientation to the sensor and resets the scroll to the top for the next showing.
		if (getActivity() != null) {
			if (hidden) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				if (scrollView != null) {
					scrollView.scrollTo(0, 0);
				}
			} else {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@Override
	public void onResume() {
		EMP.d(LOG_TAG, DEV, "onResume()");
		super.onResume();
		// Order matters: the views are filled from the event first, then stale alarms are pruned,
		// then listeners are attached. On the first resume this means the initial AM/PM setChecked
		// calls and clock setTime run before their handlers are registered.
		initEvent();
		fillEventInfo();
		setListeners();
	}

	@Override
	public void onPause() {
		EMP.d(LOG_TAG, DEV, "onPause()");
		super.onPause();
	}

	private void initEvent() {
		EMP.d(LOG_TAG, DEV, "initEvent()");

		if (event != null) {

			// A disabled event with no start time is started from now. A disabled event that
			// already has a start is only switched on, and an enabled event is left as is.
			if (!event.enabled && event.getEventStartMS() == 0) {
				EMP.d(LOG_TAG, "init new event");
				event.initNewEvent(System.currentTimeMillis());
			} else if (!event.enabled) {
				EMP.d(LOG_TAG, "just turn it on");
				event.enabled = true;
			}

			// Builds the wheel list from the presets and inserts the event's own duration in
			// sorted position when it is not a preset. Example: 1,200,000 ms (20 min) lies between
			// 900,000 and 1,800,000, so the list reads 15m, 20m, 30m and so on. A value below 15
			// min is placed first and one above a day is placed last.
			eventDurations = new ArrayList<Long>();
			if (event.durationMS < durationsMS[0]) {
				eventDurations.add(event.durationMS);
			}
			eventDurations.add(durationsMS[0]);
			for (int i = 1; i < durationsMS.length; i++) {
				if (event.durationMS > durationsMS[i - 1] && event.durationMS < durationsMS[i]) {
					eventDurations.add(event.durationMS);
				}
				eventDurations.add(durationsMS[i]);
			}
			if (event.durationMS > durationsMS[durationsMS.length - 1]) {
				eventDurations.add(event.durationMS);
			}

			eventDurationTitles = new ArrayList<String>();
			int j = 0;
			// j records where the event's duration sits in the new list, so the wheel opens on it.
			// It stays 0 if nothing matches.
			for (int i = 0; i < eventDurations.size(); i++) {
				eventDurationTitles.add(DateTime.getEventDuration(eventDurations.get(i), getActivity()));
				if (event.durationMS == eventDurations.get(i)) {
					j = i;
				}
			}
			wheelAdapter.setTitles(eventDurationTitles);
			wheel.setCurrentItem(j, false, false);
			eventClock.setEditable(true);
			eventClock.setTimeZone(event.timezone);
			setAmPm(event.getAmPm());
			eventClock.setAmPm(event.getAmPm());
			eventClock.setTime(event.getHour(), event.getMinute());
			indicatorPagerAdapter.updateEvent(event);
		}

	}

	private void initViews() {
		EMP.d(LOG_TAG, DEV, "initViews()");

		eventClock = (Clock) view.findViewById(R.id.edit_event_clock);
		eventAm = (ToggleButton) view.findViewById(R.id.edit_event_am);
		eventPm = (ToggleButton) view.findViewById(R.id.edit_event_pm);

		wheel = (WheelHorizontalView) view.findViewById(R.id.edit_event_duration_wheel);
		wheelAdapter = new DurationWheelAdapter(eventDurationTitles);
		wheel.setViewAdapter(wheelAdapter);
		wheel.addChangingListener(this);
		wheel.setCyclic(false);

		indicatorPager = (ViewPager) view.findViewById(R.id.edit_event_pager);
		indicatorPagerAdapter = new SPNoteEditPageAdapter(getActivity());
		indicatorPagerAdapter.setOnCenterViewClickListener(this);
		indicatorPager.setAdapter(indicatorPagerAdapter);
		indicatorPager.setOnPageChangeListener(this);
		// Page 1 is the center day. The arrows or a swipe move to page 0 or 2, and
		// onPageScrollStateChanged turns that into a day shift and snaps back to 1.
		indicatorPager.setCurrentItem(1, false);

		scrollView = (ObservableScrollView) view.findViewById(R.id.edit_event_scrollview);
		if (scrollView != null) {
			scrollView.setOnScrollListener(this);
		}
	}

	private void setListeners() {
		EMP.d(LOG_TAG, DEV, "setListeners() start");
		view.findViewById(R.id.edit_event_page_arrow_left).setOnClickListener(this);
		view.findViewById(R.id.edit_event_page_arrow_right).setOnClickListener(this);
		view.findViewById(R.id.event_alarms).setOnClickListener(this);
		view.findViewById(R.id.event_panel_close).setOnClickListener(this);
		view.findViewById(R.id.event_panel_save).setOnClickListener(this);
		view.findViewById(R.id.edit_event_page_arrow_left).setOnClickListener(this);
		view.findViewById(R.id.edit_event_page_arrow_right).setOnClickListener(this);
		eventAm.setOnCheckedChangeListener(this);
		eventPm.setOnCheckedChangeListener(this);
		eventClock.setOnTimeChangelistener(clockTimeChangeListener);
		eventClock.setOnClickListener(this);

		view.findViewById(R.id.event_panel_repeats).setOnClickListener(this);
		EMP.d(LOG_TAG, DEV, "setListeners() end");
	}

	@Override
	public void onClick(View v) {
		try {
			// The resource name is only logged; a view without a resource id throws
			// NotFoundException, which is ignored.
			String refer = getResources().getResourceName(v.getId());
			EMP.v(LOG_TAG, "onClick = " + refer);
		} catch (Resources.NotFoundException e) {
			// only for logging purposes
		}

		switch (v.getId()) {
		case R.id.event_panel_save:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Save", null, null);
			save();
			break;

		case R.id.event_alarms:
			// An alarm can only be set while the start is more than one minute ahead. Example: for
			// a start at 10:00:00 and a current time of 9:59:30, the current time is later than
			// 9:59:00, so the toast shows and no popup opens.
			if (System.currentTimeMillis() > event.getEventStartMS() - TimeUnit.MINUTES.toMillis(1)) {
				Toast.makeText(getActivity(),
						"На событие с выбранным временем невозможно установить напоминание.", Toast.LENGTH_LONG)
						.show();
				return;
			}
			SPEventLogger.logScreenShow(getActivity(), "Alarm picker");
			notificationTimeMap = SPEventLogger.startTimer("View", "Alarm picker", null);

			SPPopUps.getNotifficationPopup(view, getActivity(), event,
					new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							SPEventLogger.endTimer(getActivity(), notificationTimeMap);
							SPEventLogger.endScreen(getActivity(), "Alarm picker");
							// The popup may have added or removed alarms, so the display is
							// refreshed on dismiss.
							fillEventInfo();
						}
					});
			break;

		case R.id.edit_event_clock:
			if (editType == CHANGE_START_HOUR) {
				changeEditType(CHANGE_START_MINUTE);
			} else if (editType == CHANGE_START_MINUTE) {
				changeEditType(CHANGE_START_HOUR);
			}
			break;

		case R.id.event_panel_repeats:
			PopupWindow repeatPopup = new SP_RepeatEvents(getActivity(), view, event).showTypeChoosePopup();
			repeatPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					fillEventInfo();
				}
			});
			break;

		case R.id.edit_event_page_arrow_right:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Next day", null, null);
			indicatorPager.setCurrentItem(2, true);
			break;

		case R.id.edit_event_page_arrow_left:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Previous day", null, null);
			indicatorPager.setCurrentItem(0, true);
			break;

		case R.id.event_panel_close:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Cancel", null, null);
			close();
			break;

		// This id belongs to the pager's center view, whose clicks reach here through
		// setOnCenterViewClickListener(this) in initViews. Any popup still showing is dismissed
		// first, so only one date picker is open at a time.
		case R.id.edit_event_page_root:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Fast_choose_day", null, null);
			datePicker.setDayKey(event.getEventStartDayKey());
			if (datePickerPopUp != null && datePickerPopUp.isShowing()) {
				datePickerPopUp.dismiss();
			}
			datePickerPopUp = datePicker.getAsPopup(this);
			datePickerPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					SPEventLogger.endTimer(getActivity(), datePickerTimeMap);
					SPEventLogger.endScreen(getActivity(), "Date picker");
				}
			});
			SPEventLogger.logScreenShow(getActivity(), "Date picker");
			datePickerTimeMap = SPEventLogger.startTimer("View", "Date picker", null);
			datePickerPopUp.showAtLocation(getView(), Gravity.CENTER, 0, 0);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onBackPressed() {
		EMP.d(LOG_TAG, DEV, "onBackPressed()");
		close();
		return true;
	}

	private void close() {
		EMP.d(LOG_TAG, DEV, "close()");
		// Clock editing is turned off before the close request; initEvent turns it back on at the
		// next resume.
		eventClock.setEditable(false);
		editorCallback.requestClose();
	}

	@Override
	public void onScrollChanged(ObservableScrollView view, int newX, float newY) {
		EMP.d(LOG_TAG, DEV, "onScrollChanged()");
		eventArrow.moveArrow(newY);
	}

	private void fillEventInfo() {
		if (event != null) {
			EMP.d(LOG_TAG, DEV, "fillEventInfo(" + event.enabled + ")" + event.startCalendar.get(Calendar.HOUR_OF_DAY)
					+ ":" + event.startCalendar.get(Calendar.MINUTE));

			ArrayList<SPAlarm> toRemove = new ArrayList<SPAlarm>();
			for (SPAlarm alarm : event.alarms) {
				// alarm.delta counts seconds before the start, so an alarm fires at start minus
				// delta × 1000 ms. Example: for a 12:00 start and a delta of 3600, the alarm fires
				// at 11:00 and is dropped if it is now 11:30. Alarms are collected first and
				// removed afterwards, so the list is not changed while the loop walks it.
				if (event.getEventStartMS() - alarm.delta * 1000L < System.currentTimeMillis()) {
					EMP.d(LOG_TAG, "remove alarm: " + alarm.delta);
					toRemove.add(alarm);
				}
			}
			if (toRemove.size() > 0) {
				event.alarms.removeAll(toRemove);
			}
			indicatorPagerAdapter.updateEvent(event);

			eventArrow.setEvent(event);
			// The alarms control stays fully opaque until the start is more than a minute in the
			// past, and is dimmed to 0.3 after that.
			if (event.getEventStartMS() + TimeUnit.MINUTES.toMillis(1) > System.currentTimeMillis()) {
				alarms.setAlpha(1f);
			} else {
				alarms.setAlpha(0.3f);
			}
		}
	}

	/**
	 * Keeps both toggles, the clock and the event on the same half of the day. A nested
	 * onCheckedChanged call ends once both toggles already hold the target state, because
	 * setChecked with an unchanged state fires no listener.
	 */
	private void setAmPm(int ampm) {
		EMP.d(LOG_TAG, DEV, "setAMPM(" + ampm + ")");
		eventAm.setChecked(ampm == Calendar.AM);
		eventPm.setChecked(ampm == Calendar.PM);
		eventClock.setAmPm(ampm);
		if (event != null) {
			event.setAmPm(ampm);
		}
	}

	private void changeEditType(int editType) {
		EMP.d(LOG_TAG, DEV, "changeEditType(" + editType + ");");
		// Picking the mode already active only refreshes the display.
		if (this.editType == editType) {
			fillEventInfo();
			return;
		}
		this.editType = editType;
		switch (editType) {
		case CHANGE_START_MINUTE:
			eventClock.setArrowType(1);
			break;

		case CHANGE_START_HOUR:
			eventClock.setArrowType(2);
			break;

		default:
			break;
		}
		fillEventInfo();
	}

	private void save() {
		EMP.d(LOG_TAG, DEV, "save();");
		int index = -1;
		// Only exact preset values get their own analytics label, found by position; any other
		// duration is logged as "Custom".
		for (int i = 0; i < durationsMS.length; i++) {
			if (durationsMS[i] == event.durationMS) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			SPEventLogger.logEvent(getActivity(), "Edit event", Action.EVENT_DURATIONS[index], null, null);
		} else {
			SPEventLogger.logEvent(getActivity(), "Edit event", "Custom", null, null);
		}

		// snEnabled is cleared on every save, before the event is handed to the editor callback.
		event.snEnabled = false;
		editorCallback.requestSave(event);
	}

	ru.selrotor.ui.widgets.Clock.OnTimeChangeListener clockTimeChangeListener = new ru.selrotor.ui.widgets.Clock.OnTimeChangeListener() {

		@Override
		public void onAmPmChange(int ampm) {
			EMP.d(LOG_TAG, DEV, "onAmPmChange(" + ampm + ");");
			if (editType == CHANGE_START_HOUR || editType == CHANGE_START_MINUTE) {
				setAmPm(ampm);
			}
			fillEventInfo();
		}

		@Override
		public void onTimeChanged(int hour, int minute) {
			if (event != null) {
				EMP.d(LOG_TAG, DEV, "onTimeChanged(" + hour + ", " + minute + ");");
				if (editType == CHANGE_START_HOUR || editType == CHANGE_START_MINUTE) {
					// Calendar.AM is 0 and PM is 1, so the clock's half-day value times 12 plus
					// the clock hour gives the hour of day. Example: PM with hour 3 gives 15.
					event.setTime(eventClock.getAmPm() * 12 + hour, minute);
				}
				fillEventInfo();
				indicatorPagerAdapter.updateEvent(event);
			}
		}

		@Override
		public void onDayChange(int days, int hour, int minute) {
			EMP.d(LOG_TAG, DEV, "onDayChange(" + days + ");");
			if (editType == CHANGE_START_HOUR || editType == CHANGE_START_MINUTE) {
				EMP.d(LOG_TAG, "time before:" + event.getHourOfDay() + ":" + event.getMinute());
				event.addDay(days);
				int ampm = event.getAmPm();
				// A clock turn that crosses midnight moves the day and flips the half. Example:
				// days = 1 on a PM event adds a day and sets AM; days = -1 on an AM event
				// subtracts one and sets PM.
				if (ampm == Calendar.PM && days > 0) {
					ampm = Calendar.AM;
				} else if (ampm == Calendar.AM && days < 0) {
					ampm = Calendar.PM;
				}
				event.setAmPm(ampm);
				event.setTime(eventClock.getAmPm() * 12 + hour, minute);
				EMP.d(LOG_TAG, "time after:" + event.getHourOfDay() + ":" + event.getMinute());
			}
			fillEventInfo();
			indicatorPagerAdapter.updateEvent(event);
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		EMP.d(LOG_TAG, DEV,
				"onCheckedChanged(" + getActivity().getResources().getResourceName(buttonView.getId()) + ");");
		switch (buttonView.getId()) {
		case R.id.edit_event_am:
			setAmPm(isChecked ? Calendar.AM : Calendar.PM);
			break;

		case R.id.edit_event_pm:
			setAmPm(isChecked ? Calendar.PM : Calendar.AM);
			break;

		default:
			break;
		}
		fillEventInfo();
	}

	@Override
	public void onDateChanged(int dayKey) {
		EMP.d(LOG_TAG, DEV, "onDateChanged(" + dayKey + ");");
		event.setEventStartDayKey(dayKey);
		fillEventInfo();
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			EMP.d(LOG_TAG, DEV, "onPageScrollStateChanged();");
			// Page 0 shifts the start by -1 day, page 2 by +1 and page 1 by 0. The pager then
			// jumps back to the center without animation and editing returns to hours.
			event.addDay(this.indicatorPager.getCurrentItem() - 1);
			indicatorPagerAdapter.changeCenterTime(event.startCalendar);
			changeEditType(CHANGE_START_HOUR);
			indicatorPagerAdapter.updateEvent(event);
			indicatorPager.setCurrentItem(1, false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		EMP.d(LOG_TAG, DEV, "onChanged();");
		// newValue indexes eventDurations, which lines up one to one with the titles the adapter
		// displays.
		event.durationMS = eventDurations.get(newValue);
		fillEventInfo();
		indicatorPagerAdapter.updateEvent(event);
	}

	/**
	 * Shows the duration titles on the wheel. setTitles swaps the list and notifies the wheel so
	 * it redraws with the new item count.
	 */
	private class DurationWheelAdapter extends AbstractWheelAdapter {
		ArrayList<String> durationsTitles;

		public DurationWheelAdapter(ArrayList<String> durationsTitles) {
			this.durationsTitles = durationsTitles;
		}

		public void setTitles(ArrayList<String> durationsTitles) {
			this.durationsTitles = durationsTitles;
			notifyDataChangedEvent();
		}

		@Override
		public int getItemsCount() {
			// A null list counts as an empty wheel.
			return durationsTitles == null ? 0 : durationsTitles.size();
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and only its text is replaced.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.sp_editor_event_duration, parent,
						false);
			}
			TextView textName = (TextView) convertView.findViewById(R.id.note_edit_event_duration_text);
			textName.setText(durationsTitles.get(index));
			return convertView;
		}
	}
}
