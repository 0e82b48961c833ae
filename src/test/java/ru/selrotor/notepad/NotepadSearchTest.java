/*
 * Robolectric test for the notepad search. Three rows are wrapped first by SearchCursorWrapper and
 * then by FilterCursorWrapper for the word Milk. The result must keep the two matching rows with
 * their counters and selected IDs, highlight the match, and move between positions like a plain
 * cursor.
 */
package ru.selrotor.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The notepad search: the rows holding the word stay, the word is highlighted, positions follow the moves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotepadSearchTest {

	@Test
	public void searchKeepsMatchingRowsAndTheirPositions() {
		// The column order matters: index 1 is noteID and index 4 is noteMessage, as read below.
		MatrixCursor notes = new MatrixCursor(new String[] { "_id", "noteID", "type", "isSelected", "noteMessage", "noteMessageNoTag" });
		// Row a matches only when case is ignored and its message holds markup, row b has no
		// match, and row c matches with type 1 and selected set.
		notes.addRow(new Object[] { 1, "a", 0, 0, "Buy <b>Milk</b>", "buy    milk    " });
		notes.addRow(new Object[] { 2, "b", 1, 1, "Call Ann", "call ann" });
		notes.addRow(new Object[] { 3, "c", 1, 1, "milk again", "milk again" });

		FilterCursorWrapper shown = FilterCursorWrapper.get(SearchCursorWrapper.get(notes, "Milk"), "Milk");

		assertEquals(2, shown.getCount());
		// Of the two kept rows one is counted in notesNum and one as a selected event, and only
		// c's ID is collected as selected.
		assertEquals(1, shown.notesNum);
		assertEquals(1, shown.selectedEvents);
		assertEquals("[c]", shown.selectedNoteIDs.toString());
		assertTrue(shown.moveToPosition(1));
		assertEquals(1, shown.getPosition());
		assertEquals("c", shown.getString(1));
		// Row c's message is lower case, so the highlight wraps the word as it appears in the
		// text, not as it was searched.
		assertTrue(shown.getString(4).contains("<font color='red'>milk</font>"));
		assertTrue(shown.moveToPrevious());
		assertEquals("a", shown.getString(1));
		assertTrue(!shown.moveToPrevious());
	}
}
