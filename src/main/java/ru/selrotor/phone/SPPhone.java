package ru.selrotor.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.bossnote.R;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.calendar.month.SP_MonthCalendar;

/**
 * The main screen: hosts the app's screens as fragments, the month calendar first.
 */
public class SPPhone extends SPRootActivity implements FragmentCallBackListener {

	public static final String TAG = SPPhone.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_fragment_activity);

		if (savedInstanceState == null) {
			show(new SP_MonthCalendar());
		}
	}

	private void show(BackListeningFragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
	}

	@Override
	public void onCallBack(Action action, int value, Object data, Object extra) {
	}

	@Override
	public void onBackPressed() {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (shown instanceof BackListeningFragment && ((BackListeningFragment) shown).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
