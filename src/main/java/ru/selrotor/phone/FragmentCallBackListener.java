package ru.selrotor.phone;

/**
 * Implemented by the activity hosting SPPhone's screens; a screen asks it to move to another one.
 */
public interface FragmentCallBackListener {

	enum Action {
		KEY_MONTHCALENDAR_TO_WEEKCALENDAR
	}

	/**
	 * For KEY_MONTHCALENDAR_TO_WEEKCALENDAR, value is the day key the week opens at; SPPhone
	 * ignores data and extra.
	 */
	void onCallBack(Action action, int value, Object data, Object extra);
}
