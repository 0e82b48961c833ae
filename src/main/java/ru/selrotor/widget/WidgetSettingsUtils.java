/*
 * Stores integer widget settings in one private preferences file, each key written as the widget
 * ID, a dot, then the bundle key. Loading collects that widget's integer entries back into a
 * bundle with the prefix stripped and adds the ID. Saving writes the bundle's integers, and
 * clearing removes every key of that widget.
 */
package ru.selrotor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * Keeps each widget's settings (style, type, shown day) in shared preferences under keys
 * prefixed with the widget ID.
 */
public class WidgetSettingsUtils {

	private static final String PREFS_NAME = "widget_settings";
	private static final String KEY_WIDGET_ID = "widgetID";

	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The dot keeps widgets apart: for widget 1 the prefix is "1.", and "17.style" of widget 17
	 * does not start with it.
	 */
	private static String getPrefix(final int widgetID) {
		return widgetID + ".";
	}

	/**
	 * Never null: an unconfigured widget gets a bundle holding only its ID.
	 */
	public static Bundle loadWidgetInfo(final Context context, final int widgetID) {
		final Bundle widgetInfo = new Bundle();
		final String prefix = getPrefix(widgetID);
		for (final Map.Entry<String, ?> entry : getPrefs(context).getAll().entrySet()) {
			// Only Integer values are read, so an entry of another type under the prefix is left
			// out of the bundle.
			if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof Integer) {
				widgetInfo.putInt(entry.getKey().substring(prefix.length()), (Integer) entry.getValue());
			}
		}
		widgetInfo.putInt(KEY_WIDGET_ID, widgetID);
		return widgetInfo;
	}

	public static void saveWidgetInfo(final Context context, final Bundle widgetInfo, final int widgetID) {
		final String prefix = getPrefix(widgetID);
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		for (final String key : widgetInfo.keySet()) {
			final Object value = widgetInfo.get(key);
			// The ID is added on load rather than stored, so it is kept out of the file. Keys
			// missing from the bundle keep their old stored values.
			if (value instanceof Integer && !KEY_WIDGET_ID.equals(key)) {
				editor.putInt(prefix + key, (Integer) value);
			}
		}
		editor.commit();
	}

	public static void clearWidgetInfo(final Context context, final int widgetID) {
		final String prefix = getPrefix(widgetID);
		final SharedPreferences prefs = getPrefs(context);
		final SharedPreferences.Editor editor = prefs.edit();
		for (final String key : prefs.getAll().keySet()) {
			if (key.startsWith(prefix)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
