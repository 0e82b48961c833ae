package ru.selrotor.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the app's events, timers and screens on to Flurry. An event is named by its category;
 * action, label and value go along as its parameters.
 */
public class SPEventLogger {

	private static final String P_ACTION = "action";
	private static final String P_LABEL = "label";
	private static final String P_VALUE = "value";
	private static final String P_CATEGORY = "category";
	private static final String SCREEN = "Screen: ";

	public static void logEvent(Context ct, String category, String action, String label, Long value) {
		Map<String, String> params = new HashMap<String, String>();
		put(params, P_ACTION, action);
		put(params, P_LABEL, label);
		// A null value is left out rather than sent as the text "null".
		if (value != null)
			params.put(P_VALUE, String.valueOf(value));
		FlurryAgent.logEvent(category, params);
	}

	/** Starts a timed event named category + ": " + name; endTimer ends it. */
	public static Map<String, String> startTimer(String category, String name, String label) {
		Map<String, String> timer = new HashMap<String, String>();
		put(timer, P_CATEGORY, category);
		put(timer, P_ACTION, name);
		put(timer, P_LABEL, label);
		// The true flag makes this a timed event. The returned map is what endTimer needs to end
		// it under the same name.
		FlurryAgent.logEvent(timerName(timer), timer, true);
		return timer;
	}

	public static void endTimer(Context ct, Map<String, String> timer) {
		// A null timer is ignored.
		if (timer != null)
			FlurryAgent.endTimedEvent(timerName(timer), timer);
	}

	/** A screen is a timed event from logScreenShow to endScreen. */
	public static void logScreenShow(Context ct, String screen) {
		FlurryAgent.logEvent(SCREEN + screen, true);
	}

	/** The first screen of a launch, with the action of the intent that started it. */
	public static void logFirstScreenShow(Context ct, String screen, Intent intent) {
		Map<String, String> params = new HashMap<String, String>();
		if (intent != null)
			put(params, P_ACTION, intent.getAction());
		// Params are empty when the intent is null or its action is null.
		FlurryAgent.logEvent(SCREEN + screen, params, true);
	}

	public static void endScreen(Context ct, String screen) {
		// The name must match the one logScreenShow or logFirstScreenShow gave, or the timed event
		// is not the one ended.
		FlurryAgent.endTimedEvent(SCREEN + screen);
	}

	public static void logCrashException(Context ct, Throwable ex) {
		// String.valueOf turns a null message into the text "null". ex itself must not be null,
		// since getMessage is called on it.
		FlurryAgent.onError("Crash", String.valueOf(ex.getMessage()), ex);
	}

	/** The install tracker has no library here: nothing to start. */
	public static void initMAT(Activity activity) {
	}

	public static void resumeMAT(Activity activity) {
	}

	/**
	 * A missing category or action shows as "null" in the name, e.g. "null: play".
	 */
	private static String timerName(Map<String, String> timer) {
		return timer.get(P_CATEGORY) + ": " + timer.get(P_ACTION);
	}

	/**
	 * Only non-null values go in, so the map never holds a key with a null value.
	 */
	private static void put(Map<String, String> params, String key, String value) {
		if (value != null)
			params.put(key, value);
	}
}
