package ru.selrotor.cache;

import ru.selrotor.cache.data.CalendarDay;

/**
 * Day loads are stored as text: the values of the slots separated by commas.
 */
public class CacheUtils {

	/**
	 * E.g. {3,0,12} gives "3,0,12", and an empty array gives empty text.
	 */
	public static String convertIntArrayToString(int[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/** At most one value per slot of a day; null or empty text gives a day of empty slots. */
	public static int[] convertStringToIntArray(String string) {
		if (string == null || string.isEmpty()) {
			return new int[CalendarDay.DAYLOAD_SIZE];
		}
		String[] parts = string.split(",");
		// Values beyond DAYLOAD_SIZE are dropped, and fewer values give a shorter array. A part
		// that is not a number throws NumberFormatException.
		int[] array = new int[Math.min(parts.length, CalendarDay.DAYLOAD_SIZE)];
		for (int i = 0; i < array.length; i++) {
			array[i] = Integer.parseInt(parts[i].trim());
		}
		return array;
	}
}
