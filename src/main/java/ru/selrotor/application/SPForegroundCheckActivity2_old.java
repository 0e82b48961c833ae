/*
 * Tracks whether the app as a whole is visible by counting activity starts and stops in static
 * counters shared by every subclass instance, and asks for a stored PIN when the app comes back.
 * onStart raises startCount and settles the state at once. onStop raises stopCount and, when stops
 * catch up with starts, posts a Task that settles the state only after
 * FOREGROUND_TRANSITION_DELAY, so a switch between two activities within that delay doesn't read
 * as leaving. A switch to foreground arms showDialog, and the next onResume shows the PIN
 * fragment. setAppStateChangeNotifier must be called before the first state change, since
 * changeFlag calls the notifier directly.
 */
package ru.selrotor.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import params.Ant;

import ru.selrotor.application.visibility.AppVisibilityState;
import ru.selrotor.application.visibility.SPAppVisibilityStateChangeNotifier;

public class SPForegroundCheckActivity2_old extends FragmentActivity implements SPPasswordFragment.PasswordListener {
	
	private static final String TAG = SPForegroundCheckActivity2_old.class.getSimpleName();
	private static SPAppVisibilityStateChangeNotifier sNotifier;

	static Handler handler = new Handler();
	static Runnable check = null;
	static SPPasswordFragment fragment = null;		
	
	/**
	 * Milliseconds to wait after the last activity stops before the app is treated as backgrounded.
	 */
	public final static int FOREGROUND_TRANSITION_DELAY = 1000;
	
	private static boolean foreground = false;	
	protected static boolean showDialogOnStart = false;
	private static boolean changeState = true; 
	
	/**
	 * Both counters only grow. The app counts as foreground while starts exceed stops; for
	 * example, 3 starts and 2 stops means one activity is still started.
	 */
	private static AtomicLong stopCount = new AtomicLong();
	private static AtomicLong startCount = new AtomicLong();
	/**
	 * Set on each switch to foreground and cleared once an onResume has acted on it.
	 */
	private static AtomicBoolean showDialog = new AtomicBoolean(false);
	private static String password = "";
	private static final String PREF_PASSWORD = "password";
	
	
	public synchronized static boolean isForeground() {
		return foreground();
	}
	private static boolean foreground() {
		return startCount.get() > stopCount.get();
	}
	
	/**
	 * Compares the state derived from the counters with the cached flag and acts only on a real
	 * change, so repeated calls for an unchanged state notify nothing. It runs both from onStart
	 * and from the delayed Task.
	 */
	private static synchronized void changeFlag(Context ct, final FragmentManager fm){
		boolean newForeground = foreground();
		if (newForeground != SPForegroundCheckActivity2_old.foreground){
			SPForegroundCheckActivity2_old.foreground = newForeground;
			Ant.d(TAG, "change state to " + foreground);
			sNotifier.appVisibilityStateChanged(foreground ? 
										AppVisibilityState.FOREGROUND : 
										AppVisibilityState.BACKGROUND);
			if(foreground) {
				showDialog.set(true);
			}

		}
	}
	
	/**
	 * Dropping the pending background check first means a stop followed by a start within the
	 * delay never moves the app to background.
	 */
	private static synchronized void setForeground(Context ct, final FragmentManager fm){
		if (check != null ){
			handler.removeCallbacks(check);
			check = null;
		}
		changeFlag(ct.getApplicationContext(), fm);
	}
	
	/**
	 * Each call replaces any earlier pending check, so the delay restarts from the latest stop.
	 */
	private static synchronized void setBackground(Context ct){
		if (check != null ){
			handler.removeCallbacks(check);
			check = null;
		}
		check = new Task(ct);
		handler.postDelayed(check, FOREGROUND_TRANSITION_DELAY);
	}
		
	/**
	 * Takes the stored PIN; on the first screen after the launch (showDialogOnStart) it is asked at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the stored PIN before any onResume, so the dialog compares against the current
		// value; "" means no PIN, and then the dialog is never shown.
		setPassword(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_PASSWORD, ""));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		// Counted before settling the state, so setForeground already sees this activity as
		// started.
		startCount.incrementAndGet();
		setForeground(this, getSupportFragmentManager());
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		stopCount.incrementAndGet();
		// During a switch the new activity normally starts before the old one stops, so stops only
		// catch up when no activity of the app remains started.
		if (stopCount.get()>=startCount.get()){
			setBackground(this);
		}		
		super.onStop();
	}		
	
	@Override
	protected void onResume() {		
		// The flag is cleared right after the call, so only the first activity resumed after the
		// switch asks for the PIN.
		if(showDialog.get()) {
			showPasswordDialog(getSupportFragmentManager(), foreground);
			showDialog.set(false);
		}
		super.onResume();
	}
	
	@SuppressLint("NewApi") 
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if(hasFocus && Build.VERSION.SDK_INT > 15){
			getWindow().setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Holds the application context rather than the activity, so the pending check doesn't keep a
	 * stopped activity alive during the delay.
	 */
	static class Task implements Runnable{
		
		private Context ct;
		
		
		public Task(Context ct){
			this.ct = ct.getApplicationContext();
		}
		
		@Override
		public void run() {
			SPForegroundCheckActivity2_old.changeFlag(ct, null);
		}
		
	}
	
	
	/**
	 * Asks for the PIN when the app comes to the foreground, unless it comes back from an activity
	 * started with changeState false: then it only resets changeState to true.
	 */
	protected static void showPasswordDialog(FragmentManager fm, boolean foreground){
		// A changeState of false, set by startActivityForResult, skips exactly one prompt and then
		// reverts to true.
		if (!changeState && foreground){
			changeState = true;
		} else if (foreground) {
			showPasswordDialog(fm);
		}
	}
	
	protected static void showPasswordDialog(FragmentManager fm){
		// Skips the dialog when one is already attached, so a second resume doesn't stack another,
		// and when no PIN is stored. executePendingTransactions makes isAdded true at once for the
		// next check.
		if ((fragment == null || !fragment.isAdded()) && !password.equals("")) {
			fragment = new SPPasswordFragment();
			Bundle b = new Bundle();
			b.putString(SPPasswordFragment.INTENT_PASSWORD, password);
			fragment.setArguments(b);
			fragment.show(fm, "password");
			fm.executePendingTransactions();
		}
	};
	
	/**
	 * Passing false means that coming back from the started activity doesn't ask for the PIN that
	 * one time.
	 */
	public void startActivityForResult(Intent intent, int reqCode, boolean changeState) {
		SPForegroundCheckActivity2_old.changeState = changeState;
		super.startActivityForResult(intent, reqCode);
	}
	
	public void setPassword(String password){
		SPForegroundCheckActivity2_old.password = password;
		// Posting defers the dialog until onCreate has finished. showDialogOnStart is cleared
		// either way, so only the first created screen can prompt this way.
		if (showDialogOnStart){
			if (!password.equals("")){
				(new Handler()).post(new Runnable() {
					
					@Override
					public void run() {
						showPasswordDialog(getSupportFragmentManager());
					}
				});
			}			
			showDialogOnStart = false;
		}
	}
		
	/**
	 * Opens the PIN dialog in EDIT mode; the PIN entered there is stored and asked for from then on.
	 */
	public void editPassword() {
		SPPasswordFragment editor = new SPPasswordFragment();
		Bundle b = new Bundle();
		b.putString(SPPasswordFragment.INTENT_PASSWORD, "");
		editor.setArguments(b);
		editor.setPasswordListener(this);
		editor.show(getSupportFragmentManager(), "password_edit");
	}

	/**
	 * Stores the PIN ("" drops it) and takes it at once.
	 */
	@Override
	public void setPassword(String password, boolean savePass) {
		// commit writes synchronously, so the PIN is stored before the in-memory copy changes.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_PASSWORD, password).commit();
		setPassword(password);
	}

	/**
	 * Static, so one notifier serves every activity.
	 */
	public static void setAppStateChangeNotifier(SPAppVisibilityStateChangeNotifier notifier) {
		sNotifier = notifier;		
	}
	
}
