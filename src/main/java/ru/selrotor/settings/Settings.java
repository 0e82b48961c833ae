package ru.selrotor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The device settings, kept in the default shared preferences under the names of the fields.
 */
public class Settings {

	/** Sort of the notepad; 2 and 3 sort by creation. */
	public int notepad_sort = 0;
	/** Whether the editor recognises dates in the text. */
	public boolean device_smartdate = true;
	/** Whether to offer turning the location services on when they are off. */
	public boolean check_GPS_state = true;

	public static Settings load(Context ct) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ct);
		Settings s = new Settings();
		s.notepad_sort = prefs.getInt("notepad_sort", s.notepad_sort);
		s.device_smartdate = prefs.getBoolean("device_smartdate", s.device_smartdate);
		s.check_GPS_state = prefs.getBoolean("check_GPS_state", s.check_GPS_state);
		return s;
	}

	public void save(Context ct) {
		PreferenceManager.getDefaultSharedPreferences(ct).edit()
				.putInt("notepad_sort", notepad_sort)
				.putBoolean("device_smartdate", device_smartdate)
				.putBoolean("check_GPS_state", check_GPS_state)
				.commit();
	}
}
