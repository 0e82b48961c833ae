/*
 * Checks sign-in first, then shows the month calendar and handles the starting intent; intents
 * that arrive later through onNewIntent are handled the same way. Every other screen goes over the
 * month with one back stack entry, after what was there is popped, so back from the notepad or the
 * week returns to the month. The options menu starts editors for new content, switches screens, or
 * opens the PIN, bug report, support and logout actions. The back press is offered to the shown
 * fragment first.
 */
package ru.selrotor.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.calendar.month.SP_MonthCalendar;
import ru.selrotor.calendar.week.SP_WeekCalendar;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.notepad.SP_Notepad;
import ru.selrotor.support.SPSupportActivity;
import ru.selrotor.ticket.bagreport.SPBugReport;
import ru.selrotor.webform.engine.SPWebFormUtils;

/**
 * The main screen: hosts the app's screens as fragments, the month calendar first. It opens what
 * it is started for: a note from a notification, the notepad, or a day of the calendar widget.
 */
public class SPPhone extends SPRootActivity implements FragmentCallBackListener {

	public static final String TAG = SPPhone.class.getSimpleName();
	/** The day a calendar widget cell opens. */
	public static final String KEY_DAY_KEY = "dayKey";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a widget starts this screen past SPLaunch, so the sign-in is checked here as in Editor
		if (!SPAuthManager.isAuth(this)) {
			// Sign-in happens in SPLaunch; this screen finishes, so back does not return to it.
			startActivity(new Intent(this, SPLaunch.class));
			finish();
			return;
		}
		setContentView(R.layout.sp_fragment_activity);

		// After a recreation the fragment manager restores the screens, and the starting intent is
		// not handled again.
		if (savedInstanceState == null) {
			show(new SP_MonthCalendar(), false);
			open(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest start.
		setIntent(intent);
		open(intent);
	}

	private void open(Intent intent) {
		Bundle extras = intent.getExtras();
		// An intent without extras, such as a plain launcher start, leaves the current screen as
		// it is.
		if (extras == null)
			return;
		String action = extras.getString(SPLaunch.ACTION);
		// OPEN_NOTE takes precedence; the day key is checked only when the action is neither of
		// the two.
		if (SPLaunch.OPEN_NOTE.equals(action)) {
			Editor.openNote(this, extras.getString("ID"));
		} else if (SPLaunch.OPEN_NOTEPAD.equals(action)) {
			showNotepad();
		} else if (extras.containsKey(KEY_DAY_KEY)) {
			showWeek(extras.getInt(KEY_DAY_KEY));
		}
	}

	private void show(BackListeningFragment fragment, boolean back) {
		if (back) {
			// one screen over the month calendar at a time: back returns to the month
			showMonth();
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, fragment);
		if (back)
			transaction.addToBackStack(null);
		transaction.commit();
		// Runs the transaction at once, so the fragment is in place before the method returns and
		// a later showMonth can pop it.
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showMonth() {
		// Pops every entry and leaves the month calendar, which was added without a back stack
		// entry.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void showNotepad() {
		show(new SP_Notepad(), true);
	}

	private void showWeek(int dayKey) {
		SP_WeekCalendar week = new SP_WeekCalendar();
		// The week screen opens at the given day key, from the widget or from the month calendar.
		week.setStartDayKey(dayKey);
		show(week, true);
	}

	@Override
	public void onCallBack(Action action, int value, Object data, Object extra) {
		switch (action) {
			case KEY_MONTHCALENDAR_TO_WEEKCALENDAR:
				showWeek(value);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sp_phone, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.phone_new_note:
				Editor.newNote(this);
				return true;
			case R.id.phone_new_event:
				// A new event starts at the current time.
				Editor.newEvent(this, System.currentTimeMillis());
				return true;
			case R.id.phone_photo:
				Editor.newAttachment(this, Editor.KEY_ATTACH_TYPE_PHOTO);
				return true;
			case R.id.phone_files:
				Editor.newAttachment(this, Editor.KEY_ATTACH_TYPE_FILES);
				return true;
			case R.id.phone_audio:
				Editor.newAttachment(this, Editor.KEY_ATTACH_TYPE_AUDIORECORD);
				return true;
			case R.id.phone_map:
				Editor.newAttachment(this, Editor.KEY_ATTACH_TYPE_GEO);
				return true;
			case R.id.phone_notepad:
				showNotepad();
				return true;
			case R.id.phone_calendar:
				showMonth();
				return true;
			case R.id.phone_pin:
				editPassword();
				return true;
			case R.id.phone_bugreport:
				SPBugReport.show(this);
				return true;
			case R.id.phone_support: {
				SPApplication app = SPApplication.getApp(this);
				// The support page is the auth address plus /onlineSupport/, with parameters added
				// for the signed-in user's ID.
				Uri support = SPWebFormUtils.addParams(this, Uri.parse(ru.selrotor.info.SPInfoUtils.getAuthAddr() + "/onlineSupport/"),
						app.getAuthManager().mUserID);
				SPSupportActivity.open(this, support.toString());
				return true;
			}
			case R.id.phone_logout:
				SPApplication.getApp(this).getAuthManager().logOut(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// The fragment decides first; only when it returns false does the activity pop the back
		// stack or finish.
		if (shown instanceof BackListeningFragment && ((BackListeningFragment) shown).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
