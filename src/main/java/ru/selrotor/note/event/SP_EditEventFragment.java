/*
 * Edits a cloned EventInfo: the Clock and AM/PM toggles set the start time, a horizontal wheel
 * sets the duration, and a three-page ViewPager plus a date picker popup shift the start day.
 * Alarms are picked in a popup, and repeats in another popup whose panel is hidden. Every edit
 * goes through fillEventInfo, which drops alarms that are already in the past and pushes the event
 * to the pager adapter and the attached EventArrow. setEvent must run before onCreateView so that
 * initEvent has data, and attachEventArrow must run before the first refresh or scroll. The host
 * activity must implement EventFragmentCallbackListener; it receives the edited copy on save and
 * is asked to close on cancel or back.
 */
package ru.selrotor.note.event;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import java.util.Map;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.analytics.consts.Action;
import ru.selrotor.entity.note.SPAlarm;
import ru.selrotor.note.view.SPNoteView;
import ru.selrotor.note.view.SPPopUps;
import ru.selrotor.ui.widgets.Clock;
import ru.selrotor.ui.widgets.ObservableScrollView;
import ru.selrotor.utils.DateTime;

public class SP_EditEventFragment extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, OnWheelChangedListener, ObservableScrollView.OnScrollListener,
		SPDatePicker.OnDateChangeListener, ViewPager.OnPageChangeListener {
	private static final String LOG_TAG = SPNoteView.LOG_TAG + "/"
			+ SP_EditEventFragment.class.getSimpleName();

	/**
	 * The two edit-type values only serve as distinct tags, compared in onClick, changeEditType
	 * and the clock listener.
	 */
	private static final int CHANGE_START_HOUR = 10;
	private static final int CHANGE_START_MINUTE = 11;

	private Activity activity;

	private View view, alarms;
	private ToggleButton eventAm, eventPm;
	private Clock eventClock;
	private WheelHorizontalView wheel;
	private DurationWheelAdapter wheelAdapter;
	private SPNoteEditPageAdapter indicatorPagerAdapter;
	private ObservableScrollView scrollView;

	private EventInfo event;

	/**
	 * Timer maps are returned by SPEventLogger.startTimer when a popup opens and are handed back
	 * to endTimer when that popup is dismissed.
	 */
	private Map<String, String> notificationTimeMap;
	private Map<String, String> datePickerTimeMap;

	private ViewPager indicatorPager;

	private PopupWindow datePickerPopUp;
	private SPDatePicker datePicker;

	// задает шаг времени для редактирования начала
	private int editType = CHANGE_START_HOUR;

	/**
	 * Kept parallel to eventDurationTitles, so wheel item i shows title i and selects duration i.
	 */
	private ArrayList<Long> eventDurations;
	private ArrayList<String> eventDurationTitles;

	// предустановленные длительности события 15мин, 30мин, 45мин, 1час,
	// 1.5 часа, 2
	// 3 4 8 24
	final long[] durationsMS = { 
			TimeUnit.MINUTES.toMillis(15),
			TimeUnit.MINUTES.toMillis(30),
			TimeUnit.MINUTES.toMillis(45), 
			TimeUnit.HOURS.toMillis(1),
			TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30),
			TimeUnit.HOURS.toMillis(2), 
			TimeUnit.HOURS.toMillis(3),
			TimeUnit.HOURS.toMillis(4), 
			TimeUnit.HOURS.toMillis(8),
			TimeUnit.HOURS.toMillis(24), };

	/**
	 * Implemented by the host activity; onAttach casts the activity to this interface.
	 */
	public interface EventFragmentCallbackListener {
		public void requestSave(EventInfo event);

		public void requestClose();
	}

	private SPNoteView.EventArrow eventArrow;

	/**
	 * Builds the default duration lists from the presets; initViews hands eventDurationTitles to
	 * the wheel adapter, so this must run before onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EMP.d(LOG_TAG, "onCreate");

		eventDurations = new ArrayList<>();
		eventDurationTitles = new ArrayList<>();

		for (int i = 0; i < durationsMS.length; i++) {
			eventDurations.add(durationsMS[i]);
			eventDurationTitles.add(DateTime.getEventDuration(durationsMS[i],
					getActivity()));
		}

		datePicker = new SPDatePicker(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		EMP.d(LOG_TAG, "onCreateView");

		view = inflater.inflate(R.layout.sp_editor_event, container, false);
		// Consumes every touch so taps on empty parts of the editor do not reach views beneath it.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		alarms = view.findViewById(R.id.event_alarms);

		// initViews creates the wheel adapter, clock and pager adapter that initEvent writes into,
		// so the order matters.
		initViews();
		initEvent();

		fillEventInfo();

		// повторы событий скрыты
		view.findViewById(R.id.event_panel_repeats).setVisibility(View.GONE);

		return view;
	}

	/**
	 * Works on a clone, so the caller's event stays unchanged until save passes the copy back
	 * through requestSave.
	 */
	public void setEvent(EventInfo eventInfo) {
		EMP.d(LOG_TAG, "setEvent();");
		event = eventInfo.clone();
	}

	private EventFragmentCallbackListener callbackListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		EMP.d(LOG_TAG, "onAttach");
		try {
			// A host that does not implement the callback interface fails here at attach time, not
			// later on save or close.
			callbackListener = (EventFragmentCallbackListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " ");
		}
	}

	/**
	 * While shown, the editor is locked to portrait. Once hidden, orientation follows the sensor
	 * and the scroll position resets, so the next show starts at the top.
	 */
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		EMP.d(LOG_TAG, "onHiddenChanged " + hidden);

		if (getActivity() != null) {
			if (hidden) {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				if (scrollView != null) {
					scrollView.scrollTo(0, 0);
				}
			} else {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	public void onResume() {
		EMP.d(LOG_TAG, "onResume()");
		// Listeners are attached on every resume; setting a listener replaces the previous one, so
		// repeats are harmless.
		setListeners();
		super.onResume();
	}

	public void onPause() {
		EMP.d(LOG_TAG, "onPause()");
		super.onPause();
	}

	/**
	 * Rebuilds the duration list with the event's own duration inserted in sorted order among the
	 * presets. For example, 20 minutes gives 15, 20, 30, …, 24h and selects index 1. A value under
	 * 15 minutes goes first and one over 24 hours goes last. A value equal to a preset is not
	 * added twice, because the comparisons are strict.
	 */
	private void initEvent() {
		EMP.d(LOG_TAG, "initEvent()");

		if (event != null) {
			eventDurations = new ArrayList<>();

			if (event.durationMS < durationsMS[0]) {
				eventDurations.add(event.durationMS);
			}

			eventDurations.add(durationsMS[0]);

			for (int i = 1; i < durationsMS.length; i++) {
				if (event.durationMS > durationsMS[i - 1]
						&& event.durationMS < durationsMS[i]) {
					eventDurations.add(event.durationMS);
				}

				eventDurations.add(durationsMS[i]);
			}

			if (event.durationMS > durationsMS[durationsMS.length - 1]) {
				eventDurations.add(event.durationMS);
			}

			eventDurationTitles = new ArrayList<>();

			int i, current = 0;
			for (i = 0; i < eventDurations.size(); i++) {
				eventDurationTitles.add(DateTime.getEventDuration(
						eventDurations.get(i), activity));
				// There are no duplicates, so at most one index matches; if none does, the wheel
				// stays on the first item.
				if (event.durationMS == eventDurations.get(i)) {
					current = i;
				}
			}

			wheelAdapter.setTitles(eventDurationTitles);
			wheel.setCurrentItem(current, false, false);

			eventClock.setEditable(true);
			eventClock.setTimeZone(event.timezone);
			// The toggles and the event's AM/PM are set before setTime, so the clock reads the
			// hour against the right half of the day.
			setAmPm(event.getAmPm());
			eventClock.setAmPm(event.getAmPm());
			eventClock.setTime(event.getHour(), event.getMinute());
			indicatorPagerAdapter.updateEvent(event);
		}
	}

	private void initViews() {
		EMP.d(LOG_TAG, "initViews()");
		// Clock
		eventClock = (Clock) view.findViewById(R.id.edit_event_clock);

		eventAm = (ToggleButton) view.findViewById(R.id.edit_event_am);
		eventPm = (ToggleButton) view.findViewById(R.id.edit_event_pm);

		// Event duration
		wheel = (WheelHorizontalView) view
				.findViewById(R.id.edit_event_duration_wheel);
		// Starts with the titles built in onCreate; initEvent later swaps in the list that
		// includes any custom duration.
		wheelAdapter = new DurationWheelAdapter(eventDurationTitles);

		wheel.setViewAdapter(wheelAdapter);
		wheel.addChangingListener(this);
		wheel.setCyclic(false);

		// Indicator
		indicatorPager = (ViewPager) view.findViewById(R.id.edit_event_pager);
		indicatorPagerAdapter = new SPNoteEditPageAdapter(getActivity());
		indicatorPagerAdapter.setOnCenterViewClickListener(this);
		indicatorPager.setAdapter(indicatorPagerAdapter);
		indicatorPager.setOnPageChangeListener(this);
		// Page 1 is the centre (current day); pages 0 and 2 are the previous and next day, read
		// back in onPageScrollStateChanged.
		indicatorPager.setCurrentItem(1, false);

		scrollView = (ObservableScrollView) view
				.findViewById(R.id.edit_event_scrollview);

		if (scrollView != null) {
			scrollView.setOnScrollListener(this);
		}
	}

	private void setListeners() {
		EMP.d(LOG_TAG, "setListeners() start");

		view.findViewById(R.id.edit_event_page_arrow_left)
				.setOnClickListener(this);
		view.findViewById(R.id.edit_event_page_arrow_right)
				.setOnClickListener(this);
		view.findViewById(R.id.event_alarms).setOnClickListener(this);

		view.findViewById(R.id.event_panel_close).setOnClickListener(this);
		view.findViewById(R.id.event_panel_save).setOnClickListener(this);

		view.findViewById(R.id.edit_event_page_arrow_left).setOnClickListener(
				this);
		view.findViewById(R.id.edit_event_page_arrow_right).setOnClickListener(
				this);

		eventAm.setOnCheckedChangeListener(this);
		eventPm.setOnCheckedChangeListener(this);
		eventClock.setOnTimeChangelistener(clockTimeChangeListener);
		eventClock.setOnClickListener(this);

		view.findViewById(R.id.event_panel_repeats).setOnClickListener(this);

		EMP.d(LOG_TAG, "setListeners() end");
	}

	/**
	 * The resource-name lookup is for logging only. An id without a resource name throws
	 * NotFoundException, which is ignored.
	 */
	@Override
	public void onClick(View v) {
		try {
			EMP.v(LOG_TAG,
					"onClick = "
							+ getResources().getResourceName(v.getId()));
		} catch (Resources.NotFoundException e) {
		}

		switch (v.getId()) {
		case R.id.event_alarms:

			// Alarms cannot be set once the start time has passed; the popup opens only for future
			// events.
			if (System.currentTimeMillis() > event.getEventStartMS()) {
				Toast.makeText(
						getActivity(),
						"На событие с выбранным временем невозможно установить напоминание.",
						Toast.LENGTH_LONG).show();
			} else {
				SPEventLogger.logScreenShow(getActivity(), "Alarm picker");
				notificationTimeMap = SPEventLogger.startTimer("View",
						"Alarm picker", null);
				SPPopUps.getNotifficationPopup(view, getActivity(), event,
						new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								SPEventLogger.endTimer(getActivity(),
										notificationTimeMap);
								SPEventLogger.endScreen(getActivity(),
										"Alarm picker");
								// The popup may have changed the alarm list, so the views are
								// refreshed when it closes.
								fillEventInfo();
							}
						});
			}

			break;

		// event clock
		case R.id.edit_event_clock:

			// Each tap on the clock switches between editing the hour and editing the minute.
			if (editType == CHANGE_START_HOUR) {
				changeEditType(CHANGE_START_MINUTE);
			} else if (editType == CHANGE_START_MINUTE) {
				changeEditType(CHANGE_START_HOUR);
			}

			break;

		case R.id.event_panel_repeats:
			PopupWindow popup = new SP_RepeatEvents(getActivity(), view, event)
					.showTypeChoosePopup();

			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					fillEventInfo();
				}
			});
			break;

		case R.id.edit_event_page_arrow_right:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Next day",
					null, null);
			indicatorPager.setCurrentItem(2, true);
			break;

		case R.id.edit_event_page_arrow_left:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Previous day",
					null, null);
			indicatorPager.setCurrentItem(0, true);
			break;

		case R.id.event_panel_close:
			SPEventLogger
					.logEvent(getActivity(), "Edit event", "Cancel", null, null);
			close();
			break;

		case R.id.event_panel_save:
			SPEventLogger.logEvent(getActivity(), "Edit event", "Save", null,
					null);
			save();
			break;

		// This id arrives through the pager adapter's centre-view click listener. It opens the
		// date picker on the event's current day key.
		case R.id.edit_event_page_root:
			SPEventLogger.logEvent(getActivity(), "Edit event",
					"Fast_choose_day", null, null);
			datePicker.setDayKey(event.getEventStartDayKey());

			// Any picker still showing is dismissed before a new popup replaces the field.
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
			datePickerTimeMap = SPEventLogger.startTimer("View", "Date picker",
					null);
			datePickerPopUp.showAtLocation(getView(), Gravity.CENTER, 0, 0);
			break;

		}
	}

	/**
	 * Called by the host; back behaves like cancel and saves nothing.
	 */
	public void onBackPressed() {
		EMP.d(LOG_TAG, "onBackPressed()");
		SPEventLogger.logEvent(getActivity(), "Edit event", "Back", null, null);
		close();
	}

	/**
	 * The clock is made read-only before the host closes the editor, so no more time edits reach
	 * the event.
	 */
	private void close() {
		EMP.d(LOG_TAG, "close()");
		eventClock.setEditable(false);
		callbackListener.requestClose();
	}

	public void attachEventArrow(SPNoteView.EventArrow eventArrow) {
		EMP.d(LOG_TAG, "attachEventArrow()");
		this.eventArrow = eventArrow;
	}

	@Override
	public void onScrollChanged(ObservableScrollView view, int dx, float dy) {
		EMP.d(LOG_TAG, "onScrollChanged()");
		eventArrow.moveArrow(dy);
	}

	/**
	 * Shared refresh after every change. It removes alarms whose fire time (start minus delta
	 * seconds) is already past; for example, with a 10:00 start and a delta of 900, the alarm
	 * fires at 9:45 and is dropped at 9:50. The alarms panel stays fully opaque until one minute
	 * after the start and is dimmed after that.
	 */
	private void fillEventInfo() {
		if (event != null) {

			EMP.d(LOG_TAG, "fillEventInfo(" + event.enabled + ")");

			// Matches are collected first and then removed, because removing from event.alarms
			// inside the for-each loop would throw ConcurrentModificationException.
			ArrayList<SPAlarm> toRemove = new ArrayList<>();
			for (SPAlarm alarm : event.alarms) {
				// The 1000L literal makes the seconds-to-milliseconds product a long, so large
				// deltas cannot overflow int.
				if (event.getEventStartMS() - alarm.delta * 1000L < System.currentTimeMillis()) {
					toRemove.add(alarm);
				}
			}
			event.alarms.removeAll(toRemove);
			
			indicatorPagerAdapter.updateEvent(event);
			eventArrow.setEvent(event);

			if (event.getEventStartMS() + TimeUnit.MINUTES.toMillis(1) > System
					.currentTimeMillis()) {
				alarms.setAlpha(1f);
			} else {
				alarms.setAlpha(.3f);
			}

		}
	}

	/**
	 * 0 is AM and 1 is PM. setChecked fires onCheckedChanged only when the state actually changes,
	 * so the call back into this method settles after one extra round.
	 */
	private void setAmPm(int ampType) {
		EMP.d(LOG_TAG, "setAMPM(" + ampType + ")");
		eventAm.setChecked(ampType == 0);
		eventPm.setChecked(ampType == 1);
		eventClock.setAmPm(ampType);

		if (event != null) {
			event.setAmPm(ampType);
		}
	}

	// Изменение интервала - час или минута
	private void changeEditType(int newType) {
		EMP.d(LOG_TAG, "changeEditType(" + newType + ");");
		// Choosing the current type again only refreshes the views.
		if (editType == newType) {
			fillEventInfo();
			return;
		}

		editType = newType;

		switch (editType) {
		// Редактирование часа
		case CHANGE_START_HOUR:
			eventClock.setArrowType(2);
			break;

		// Редактирование минут
		case CHANGE_START_MINUTE:
			eventClock.setArrowType(1);
			break;

		default:
			break;
		}

		fillEventInfo();
	}

	/**
	 * A preset duration is logged by its preset index into Action.EVENT_DURATIONS; any other
	 * duration is logged as "Custom".
	 */
	private void save() {
		EMP.d(LOG_TAG, "save();");

		int id = -1;

		for (int i = 0; i < durationsMS.length; i++) {
			if (durationsMS[i] == event.durationMS) {
				id = i;
				break;
			}
		}

		if (id != -1) {
			SPEventLogger.logEvent(getActivity(), "Edit event",
					Action.EVENT_DURATIONS[id], null, null);
		} else {
			SPEventLogger.logEvent(getActivity(), "Edit event", "Custom", null,
					null);
		}

		if (callbackListener != null) {
			// snEnabled is cleared on the copy just before it goes to the host.
			event.snEnabled = false;
			callbackListener.requestSave(event);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		EMP.d(LOG_TAG, "onCheckedChanged(" + getActivity().getResources().getResourceName(
				buttonView.getId()) +");");

		switch (buttonView.getId()) {
		case R.id.edit_event_am:
			// Unchecking AM means PM, and unchecking PM means AM, so exactly one toggle stays on.
			setAmPm(isChecked ? 0 : 1);
			break;

		case R.id.edit_event_pm:
			setAmPm(isChecked ? 1 : 0);
			break;

		default:
			break;
		}
		fillEventInfo();
	}

	@Override
	public void onDateChanged(int key) {
		EMP.d(LOG_TAG, "onDateChanged("+key+");");
		// key is the day key chosen in the date picker, applied as the new start day.
		event.setEventStartDayKey(key);
		fillEventInfo();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

		switch (state) {
		// Once the swipe settles, the page index minus one is the day shift: page 0 is -1, page 2
		// is +1 and page 1 is 0. The pager then jumps back to the centre without animation, so
		// both neighbours stay available. Editing also goes back to hours.
		case ViewPager.SCROLL_STATE_IDLE:

		EMP.d(LOG_TAG, "onPageScrollStateChanged();");
			event.addDay(indicatorPager.getCurrentItem() - 1);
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
	public void onPageSelected(int page) {
	}

	@Override
	public void onPageScrolled(int page, float offset, int offsetPixels) {
	}

	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		EMP.d(LOG_TAG, "onChanged();");
		// newValue is a wheel index into eventDurations, which relies on both lists having the
		// same length.
		event.durationMS = eventDurations.get(newValue);
		fillEventInfo();
		indicatorPagerAdapter.updateEvent(event);
	}

	Clock.OnTimeChangeListener clockTimeChangeListener = new Clock.OnTimeChangeListener() {

		@Override
		public void onAmPmChange(int amPmType) {
			EMP.d(LOG_TAG, "onAmPmChange("+amPmType+");");

			if (editType == CHANGE_START_HOUR
					|| editType == CHANGE_START_MINUTE) {
				setAmPm(amPmType);
			}
			fillEventInfo();
		}

		@Override
		public void onTimeChanged(int hour, int minute) {
			if (event != null) {
				EMP.d(LOG_TAG, "onTimeChanged("+hour+", "+minute+");");

				if (editType == CHANGE_START_HOUR
						|| editType == CHANGE_START_MINUTE) {
					// The clock reports a 12-hour value; for example, PM (1) and hour 3 become
					// 1*12+3 = 15.
					event.setTime(
							eventClock.getAmPm() * 12 + hour, minute);
				}

				fillEventInfo();
				indicatorPagerAdapter.updateEvent(event);
			}

		}

		@Override
		public void onDayChange(int delta, int hour, int minute) {
			EMP.d(LOG_TAG, "onDayChange("+delta+");");

			if (editType == CHANGE_START_HOUR
					|| editType == CHANGE_START_MINUTE) {
				event.addDay(delta);
			}
			fillEventInfo();
			indicatorPagerAdapter.updateEvent(event);
		}
	};

	/**
	 * Displays the duration titles on the wheel; setTitles swaps the list and notifies the wheel
	 * so it redraws.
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
			// With a null list the wheel shows no items.
			return durationsTitles == null ? 0 : durationsTitles.size();
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {

			// A recycled item view is reused; a new one is inflated only when none is given.
			if (convertView == null) {
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.sp_editor_event_duration, parent,
								false);
			}

			((TextView) convertView
					.findViewById(R.id.note_edit_event_duration_text))
					.setText(durationsTitles.get(index));

			return convertView;
		}
	}

}
