/*
 * Robolectric tests of the PIN lock. The first test sets a PIN through the edit dialog and sends
 * the root screen to the background for two seconds. On return it checks that the check dialog
 * refuses a wrong PIN with a toast and closes on the right one. The second test shows the check
 * dialog for a signed-in user and drops the PIN through the dialog's save button and the
 * confirmation that follows. It then checks that the PIN, the sign-in and the password hash are
 * cleared and the launch screen is started. Each test first resets the lock's static foreground
 * state.
 */
package ru.selrotor.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.bossnote.R;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.entry.SPLaunchTest;

/**
 * The manifest's application runs here, and the second test relies on it being an SPApplication.
 */
@RunWith(RobolectricTestRunner.class)
public class SPPasswordLockTest {

	/**
	 * The array is indexed by digit, so KEYS[3] is the key for 3.
	 */
	private static final int[] KEYS = { R.id.keyboardButton0, R.id.keyboardButton1, R.id.keyboardButton2, R.id.keyboardButton3,
			R.id.keyboardButton4, R.id.keyboardButton5, R.id.keyboardButton6, R.id.keyboardButton7, R.id.keyboardButton8,
			R.id.keyboardButton9 };

	/** Robolectric keeps the static start/stop counts of earlier tests' activities; a new process starts them at 0. */
	private static void newProcess() throws Exception {
		for (String name : new String[] { "startCount", "stopCount" }) {
			Field f = SPForegroundCheckActivity2_old.class.getDeclaredField(name);
			f.setAccessible(true);
			((AtomicLong) f.get(null)).set(0);
		}
		Field f = SPForegroundCheckActivity2_old.class.getDeclaredField("changeState");
		f.setAccessible(true);
		f.set(null, true);
	}

	private static void type(SPPasswordFragment dialog, String keys) {
		View v = dialog.getView();
		for (char c : keys.toCharArray()) {
			// '<' presses delete and each digit presses its key, so "<<2" deletes twice and then
			// types 2.
			v.findViewById(c == '<' ? R.id.keyboardButtonDelete : KEYS[c - '0']).performClick();
		}
		// Clicks may post work, so the looper is drained before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setPinIsAskedBackInForegroundAndWrongPinRefused() throws Exception {
		newProcess();
		ActivityController<SPRootActivity> controller = Robolectric.buildActivity(SPRootActivity.class).setup();
		SPRootActivity activity = controller.get();
		activity.editPassword();
		shadowOf(Looper.getMainLooper()).idle();
		SPPasswordFragment edit = (SPPasswordFragment) activity.getSupportFragmentManager().findFragmentByTag("password_edit");
		type(edit, "2580");
		edit.getView().findViewById(R.id.pass_save_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		controller.pause().stop();
		// Two seconds in the background, followed by a restart and resume, make the root screen
		// ask for the PIN again through the "password" dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();

		SPPasswordFragment check = (SPPasswordFragment) activity.getSupportFragmentManager().findFragmentByTag("password");
		assertTrue(check.isAdded());
		type(check, "1111");
		assertEquals(activity.getString(R.string.wrong_pass_bnaccdel), ShadowToast.getTextOfLatestToast());
		assertTrue(check.isAdded());
		// Four deletes clear whatever is left of the wrong entry before the right PIN is typed,
		// which closes the dialog.
		type(check, "<<<<2580");
		assertFalse(check.isAdded());
	}

	@Test
	public void dropForgottenPinClearsItAndLogsOut() throws Exception {
		newProcess();
		SPLaunchTest.saveCredentials();
		SPApplication app = (SPApplication) RuntimeEnvironment.getApplication();
		app.authMgr.tryAutoAuth();
		assertTrue(app.authMgr.isAuth());
		SPRootActivity activity = Robolectric.buildActivity(SPRootActivity.class).setup().get();
		activity.setPassword("2580", true);
		// The static fragment is cleared first, so the lines below read the dialog that this call
		// shows.
		SPForegroundCheckActivity2_old.fragment = null;
		SPForegroundCheckActivity2_old.showPasswordDialog(activity.getSupportFragmentManager());

		SPForegroundCheckActivity2_old.fragment.getView().findViewById(R.id.pass_save_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The PIN preference ends as an empty string rather than absent.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("password", null));
		assertFalse(app.authMgr.isAuth());
		assertNull(app.getPrefs().getUserPassHash());
		assertEquals(SPLaunch.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
