/*
 * Checks rules of shared helpers under a plain Application: DateTime day keys and day counts, the
 * format of BNUtils.md5, TextUtils search text with FilterCursorWrapper highlighting, and how
 * SPRestoreUtils restores geo values. Dates are built in one fixed zone by at(), so the results
 * don't depend on the machine's zone.
 */
package ru.selrotor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

import ru.selrotor.notepad.FilterCursorWrapper;
import ruslan.research.restore.SPRestoreUtils;

/** Rules of the foundation classes that the calendar, sync and search jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoundationRulesTest {

	private static Calendar at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"));
		// clear() zeroes every field first, so seconds and milliseconds are 0 and only the given
		// fields count.
		c.clear();
		// m - 1 because Calendar months count from 0.
		c.set(y, m - 1, d, h, min);
		return c;
	}

	@Test
	public void dayKeysSortAcrossMonthAndYearEndsAndSetDayKeyKeepsTime() {
		Calendar c = at(2023, 12, 31, 22, 30);
		int yearEnd = DateTime.getDayKey(c);
		c.add(Calendar.DATE, 1);
		int newYear = DateTime.getDayKey(c);
		c.set(2024, Calendar.JANUARY, 31);
		int monthEnd = DateTime.getDayKey(c);
		c.add(Calendar.DATE, 1);
		int nextMonth = DateTime.getDayKey(c);
		// Day keys must order correctly across a year end and a month end.
		assertTrue(yearEnd < newYear && newYear < monthEnd && monthEnd < nextMonth);

		DateTime.setDayKey(c, yearEnd);
		// setDayKey changes only the date and keeps 22:30.
		assertEquals(at(2023, 12, 31, 22, 30).getTimeInMillis(), c.getTimeInMillis());
		DateTime.setDayKey(c, nextMonth);
		assertEquals(at(2024, 2, 1, 22, 30).getTimeInMillis(), c.getTimeInMillis());
	}

	@Test
	public void daysBetweenIsSignedAndCountsDaysNotHours() {
		Calendar lateEve = at(2023, 12, 31, 23, 0);
		Calendar earlyNextNext = at(2024, 1, 2, 1, 0);
		// From 23:00 on 31 December to 01:00 on 2 January is 26 hours, yet it counts as 2 days.
		assertEquals(2, DateTime.daysBetween(lateEve, earlyNextNext, true));
		assertEquals(-2, DateTime.daysBetween(earlyNextNext, lateEve, true));
		// An end exactly at midnight closes the day before it unless the end is inclusive.
		Calendar midnight = at(2024, 1, 1, 0, 0);
		assertEquals(1, DateTime.daysBetween(lateEve, midnight, true));
		assertEquals(0, DateTime.daysBetween(lateEve, midnight, false));
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("9e107d9d372bb6826bd81d3542a419d6",
				BNUtils.md5("The quick brown fox jumps over the lazy dog"));
	}

	@Test
	public void searchTextLinesUpWithTheHtmlSoMatchesHighlightInPlace() {
		String html = "<p><b>Tom</b> &amp; Jerry&nbsp;said &lt;Hi&gt;</p>";
		String noTag = TextUtils.prepareForSearch(html);
		// Each tag becomes the same number of spaces and entities stay as written, lower-cased, so
		// every character keeps its position in the HTML.
		assertEquals("      tom     &amp; jerry      said &lt;hi&gt;    ", noTag);

		MatrixCursor cursor = new MatrixCursor(
				new String[] { "noteID", "type", "isSelected", "noteMessage", "noteMessageNoTag" });
		cursor.addRow(new Object[] { "n1", 0, 0, html, noTag });
		// The filter word is matched against the entity-escaped search text, whatever its case,
		// and the highlight is put at the same place in the HTML.
		FilterCursorWrapper wrapper = FilterCursorWrapper.get(cursor, "& JERRY");
		wrapper.moveToFirst();
		String shown = wrapper.getString(cursor.getColumnIndex("noteMessage"));
		assertTrue(shown, shown.contains("<font color='red'>&amp; Jerry</font>"));
		// A new filter word applies to the same row without a new cursor.
		wrapper.changeFilterWord("<hi>");
		shown = wrapper.getString(cursor.getColumnIndex("noteMessage"));
		assertTrue(shown, shown.contains("<font color='red'>&lt;Hi&gt;</font>"));
	}

	@Test
	public void restoredGeoKeepsNegativeAndNumericCoordinates() {
		JsonObject geo = JsonParser.parseString("{\"lat\":\"-33.86\",\"lng\":151.2,\"acc\":\"1e3\"}").getAsJsonObject();
		SPRestoreUtils.restoreFromModel(geo, "geo");
		assertEquals("-33.86", geo.get("lat").getAsString());
		assertEquals(151.2, geo.get("lng").getAsDouble(), 0);
		// lat stays a negative string, lng stays a number, and acc given as "1e3" comes back as
		// "0.0".
		assertEquals("0.0", geo.get("acc").getAsString());
	}
}
