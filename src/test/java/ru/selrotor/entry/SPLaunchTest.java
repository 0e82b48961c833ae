/*
 * Robolectric tests for what the launch activity does on start. With no stored user it shows the
 * login fragment: online it also starts the web form with the signUp command, and offline it shows
 * a connection dialog and starts nothing. Other tests check that recreating keeps a single login
 * fragment and that an empty email is refused with an error text. They also check that saved
 * credentials send the user to the phone activity, whose first fragment is the month calendar.
 * saveCredentials() is public so other tests can reuse the signed-in state.
 */
package ru.selrotor.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.calendar.month.SP_MonthCalendar;
import ru.selrotor.entry.auth.SPAuthorization;
import ru.selrotor.phone.SPPhone;
import ru.selrotor.utils.BNUtils;
import ru.selrotor.webform.SPWebForm;

@RunWith(RobolectricTestRunner.class)
public class SPLaunchTest {

	/**
	 * Builds the activity through create, start and resume, then drains the main looper so posted
	 * fragment transactions and activity starts are done before any assertion.
	 */
	private static SPLaunch launch() {
		SPLaunch launch = Robolectric.buildActivity(SPLaunch.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return launch;
	}

	/**
	 * Returns the fragment currently in the fragmentContainer view, or null when there is none.
	 */
	private static Fragment shown(android.support.v4.app.FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	@Test
	public void noUserShowsLoginAndOpensSignUpWhenOnline() {
		SPLaunch launch = launch();

		assertTrue(shown(launch) instanceof SPAuthorization);
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(SPWebForm.class.getName(), next.getComponent().getClassName());
		assertEquals("signUp", next.getStringExtra(SPWebForm.CMD));
	}

	@Test
	public void noUserOfflineShowsLoginAndConnectionAbsent() {
		Context ct = RuntimeEnvironment.getApplication();
		// Clearing the mobile network's info is what puts the device offline for this test.
		shadowOf((ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		SPLaunch launch = launch();

		assertTrue(shown(launch) instanceof SPAuthorization);
		assertTrue(launch.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SPConnectionAbsentDialog);
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void recreatedWithoutUserKeepsOneLogin() {
		ActivityController<SPLaunch> controller = Robolectric.buildActivity(SPLaunch.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() tears the activity down and rebuilds it from saved state; the count below
		// fails if restored fragments and the new onCreate together leave more than one login.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		int auths = 0;
		for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof SPAuthorization) auths++;
		}
		assertEquals(1, auths);
	}

	@Test
	public void loginRefusesEmptyEmail() {
		SPLaunch launch = launch();
		// Consumes the start queued at launch, so the final assertNull sees only starts caused by
		// the login click.
		shadowOf(launch).getNextStartedActivity();
		((EditText) launch.findViewById(R.id.auth_edt_user)).setText("");
		((EditText) launch.findViewById(R.id.auth_edt_passw)).setText("secret");
		launch.findViewById(R.id.auth_imgBtn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The expected text is read from the app's own string resource, so the check does not
		// depend on the locale.
		assertEquals(launch.getString(R.string.no_email_error), ((TextView) launch.findViewById(R.id.auth_txt_ErrMsg)).getText().toString());
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	/** Stores user u1 (password "secret") and saves its credentials, as a past sign-in with "save password" leaves them. */
	public static void saveCredentials() throws Exception {
		SPApplication app = (SPApplication) RuntimeEnvironment.getApplication();
		String hash = BNUtils.md5("secret");
		File users = new File(app.getFilesDir(), "users/users.bndata");
		users.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(users)) {
			// The user record is keyed by ID u1 and carries the same md5 hash of "secret" that is
			// saved in the preferences below, so the file and the preferences agree; both nodes
			// point at localhost port 9.
			out.write(("{\"u1\":{\"auth_status\":1,\"ID\":\"u1\",\"auth_secretKey\":\"k\",\"auth_algorithm\":[[0,2]],"
					+ "\"auth_apiNode\":\"http://localhost:9/\",\"auth_fileNode\":\"http://localhost:9/\","
					+ "\"auth_email\":\"a@b.c\",\"auth_passwrdHash\":\"" + hash + "\","
					+ "\"last_syncTS\":\"0.0\",\"lastProgrammUseTS\":\"0.0\"}}").getBytes("UTF-8"));
		}
		app.getPrefs().setUserEmail("a@b.c");
		app.getPrefs().setUserPassHash(hash);
		app.getPrefs().setUserSavePass(true);
	}

	@Test
	public void savedCredentialsOpenMonthCalendar() throws Exception {
		saveCredentials();

		SPLaunch launch = launch();
		// With saved credentials the launcher skips the login: its next start targets the phone
		// activity and it finishes itself.
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(SPPhone.class.getName(), next.getComponent().getClassName());
		assertTrue(launch.isFinishing());

		// The captured intent is replayed into a new phone activity to check which fragment it
		// shows first.
		SPPhone phone = Robolectric.buildActivity(SPPhone.class, next).setup().get();
		assertTrue(shown(phone) instanceof SP_MonthCalendar);
	}
}
