/*
 * Shows a paged month calendar and reloads it whenever cached day data changes. onCreateView
 * points the pager at today, or at a day key passed in beforehand, and starts a cursor loader on
 * the cached days. Each finished load, and each broadcast caught between onStart and onStop, makes
 * the pager reload. Selecting a day hands its key to the hosting activity so it can switch to the
 * week calendar. An analytics screen timer runs from onResume to onPause.
 */
package ru.selrotor.calendar.month;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.cache.Cache;
import ru.selrotor.phone.BackListeningFragment;
import ru.selrotor.phone.FragmentCallBackListener;
import ru.selrotor.settings.SettingSharedPreferences;
import ru.selrotor.utils.DateTime;

public class SP_MonthCalendar extends BackListeningFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		SP_MonthPage.OnDaySelectListener {

	private static final String LOG_TAG = SP_MonthCalendar.class
			.getSimpleName();
	/**
	 * onCreateLoader maps each id to a content URI, and onLoadFinished acts only on the calendar
	 * id.
	 */
	private static final int ID_LOADER_SETTINGS = 40;
	private static final int ID_LOADER_CALENDAR = 41;

	private SP_MonthPager monthPager;
	private Map<String, String> timeMap;
	private FragmentCallBackListener fragmentCallBackListener;
	private MonthCalendarUpdateReceiver receiver;
	/**
	 * Zero means no start day was chosen, so onCreateView opens on the current date.
	 */
	private int startDayKey = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EMP.d(LOG_TAG, "onCreate();");
		// One receiver instance per fragment, so onStop unregisters the same object that onStart
		// registered.
		receiver = new MonthCalendarUpdateReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		EMP.d(LOG_TAG, "onSaveInstanceState();");
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		EMP.d(LOG_TAG, "onCreateView();");

		View rootView = inflater.inflate(R.layout.sp_phone_monthcalendar,
				container, false);

		monthPager = (SP_MonthPager) rootView
				.findViewById(R.id.calendar_week_monthcal);
		monthPager.setOnDaySelectListener(this);

		Calendar calendar = Calendar.getInstance(DateTime.getTimeZone());
		// The start day key is applied onto a calendar in the app's time zone.
		if (startDayKey != 0) {
			DateTime.setDayKey(calendar, startDayKey);
		}

		monthPager.setDate(calendar);
		EMP.d(LOG_TAG, calendar.getTime().toString());

		// initLoader reuses a loader that already exists when the view is recreated, so its last
		// result still reaches onLoadFinished.
		getLoaderManager().initLoader(ID_LOADER_CALENDAR, null, this);

		return rootView;
	}

	/**
	 * Read only in onCreateView, so it has to be called before the view is created to take effect.
	 */
	public void setStartDayKey(int dayKey) {
		EMP.d(LOG_TAG, "setStartDaykey(" + dayKey + ");");
		startDayKey = dayKey;
	}

	@Override
	public boolean onBackPressed() {
		EMP.d(LOG_TAG, "onBackPressed();");
		return false;
	}

	@Override
	public void onDaySelect(int dayKey) {
		EMP.d(LOG_TAG, "onDaySelect(" + dayKey + ");");
		// fragmentCallBackListener is set in onAttach, so this relies on the fragment being
		// attached.
		fragmentCallBackListener.onCallBack(FragmentCallBackListener.Action.KEY_MONTHCALENDAR_TO_WEEKCALENDAR, dayKey, null, null);
	}

	@Override
	public void onGoHome() {
		EMP.d(LOG_TAG, "onGoHome();");
		// Moves the pager back to the current date in the app's time zone.
		monthPager.setDate(Calendar.getInstance(DateTime.getTimeZone()));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EMP.d(LOG_TAG, "onAttach();");
		try {
			// The host activity must implement FragmentCallBackListener, or attaching fails with a
			// ClassCastException.
			fragmentCallBackListener = (FragmentCallBackListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		CursorLoader cursorLoader = null;
		switch (id) {
		case ID_LOADER_SETTINGS:
			cursorLoader = new CursorLoader(getActivity(),
					SettingSharedPreferences.CONTENT_URI, null, null, null, null);
			break;
		case ID_LOADER_CALENDAR:
			cursorLoader = new CursorLoader(getActivity(),
					Cache.Day.CONTENT_URI, null, null, null, null);
			break;
		}
		// An unrecognised id gives null.
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case ID_LOADER_CALENDAR:
				// The cursor itself is never read; the load only signals that the pager should
				// reload its own data.
				monthPager.reload();
				break;
		}
	}
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EMP.d(LOG_TAG, "onResume();");
		SPEventLogger.logScreenShow(getActivity(), "Month calendar");
		// The map returned here is kept so onPause can end the same timer.
		timeMap = SPEventLogger.startTimer("View", "Month calendar", null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EMP.d(LOG_TAG, "onPause();");
		SPEventLogger.endTimer(getActivity(), timeMap);
		SPEventLogger.endScreen(getActivity(), "Month calendar");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EMP.d(LOG_TAG, "onStart()");
		// Registration here pairs with unregistration in onStop, so updates arrive only while the
		// fragment is started.
		getActivity().registerReceiver(receiver,
				new IntentFilter(MonthCalendarUpdateReceiver.RECEIVER_ID));
	};
	
	@Override
	public void onStop() {
		super.onStop();
		EMP.d(LOG_TAG, "onStop()");
		getActivity().unregisterReceiver(receiver);
	};
	
	public class MonthCalendarUpdateReceiver extends BroadcastReceiver {
		public static final String RECEIVER_ID = "cache_days_MONTHCALENDAR";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast must carry extras with a "dayKey" integer list, or this throws a
			// NullPointerException.
			ArrayList<Integer> arrayList = intent.getExtras().getIntegerArrayList("dayKey");

			EMP.d(LOG_TAG, "" + arrayList.toString());

			// restartLoader drops the current loader and queries again; the extras go in as loader
			// args, but onCreateLoader ignores them.
			getLoaderManager().restartLoader(ID_LOADER_CALENDAR, intent.getExtras(), SP_MonthCalendar.this);
		}
	}
}
