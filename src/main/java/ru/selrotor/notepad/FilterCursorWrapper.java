/*
 * Wraps a note cursor so that, when a search word is set, the message column comes back as HTML
 * with each match in red, and it tallies notes, events and selected rows. The static get picks the
 * plain or the filtered constructor. Both constructors walk every underlying row once through the
 * wrapped cursor to fill the counters and selectedNoteIDs. With a non-empty filter, navigation
 * goes through moveToPosition, which maps the wrapper's own position pos to an underlying row
 * through index; with an empty filter most moves go straight to the base cursor. getString
 * rewrites only the noteMessage column, which getHighlighted builds from both message columns of
 * the current row.
 */
package ru.selrotor.notepad;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;

import params.EMP;

public class FilterCursorWrapper extends CursorWrapper {
	private static final String LOG_TAG = FilterCursorWrapper.class.getSimpleName();
	private static final String MORE_TAG = "[...]";
	private static final String HIGHLIGHT_TAG_OPEN = "<font color='red'>";
	private static final String HIGHLIGHT_TAG_CLOSE = "</font>";
	
	/**
	 * Lower-cased search word with <, > and & padded; the empty string means no filtering and
	 * sends every move and count method to the base cursor.
	 */
	private String filter;
	private int count = 0;
	/**
	 * Maps wrapper positions to underlying rows; it is filled as the identity (index[i] == i), so
	 * count equals the base row count.
	 */
	private int index[];
	/**
	 * Wrapper position, used only while filter is non-empty; it is 0 whenever the filter is empty,
	 * since changeFilterWord resets it and the other writes happen only with a filter.
	 */
	private int pos = 0;
	private int columnNoTag = -1; //Колонка в БД "noteMessageNoTag" (без тэгов)
	private int columnWithTag = -1; //Колонка в БД "noteMessage" (с тегами)  
	
	/**
	 * Filled by updateInfo and updateSelectionInfo during the row scans: rows whose type is 0
	 * count as notes, all others as events.
	 */
	public int selectedNotes = 0;
	public int selectedEvents = 0;
	public int notesNum = 0;
	public int eventsNum = 0;
	public ArrayList<String> selectedNoteIDs = new ArrayList<String>();
	
	/**
	 * Returns null for a null cursor; a null or empty word gives the unfiltered wrapper.
	 */
	public static FilterCursorWrapper get(Cursor cursor, String filterWord) {
		if (cursor == null)
			return null;
		if ("".equals(filterWord) || filterWord == null) {
			return new FilterCursorWrapper(cursor);
		} else {
			return new FilterCursorWrapper(cursor, filterWord);
		}
	}

	private FilterCursorWrapper(Cursor c, String filterWord) {
		super(c);
		columnNoTag = c.getColumnIndex("noteMessageNoTag");
		columnWithTag = c.getColumnIndex("noteMessage");
		if (c == null) {
			filter = "";
		} else {
			EMP.d(LOG_TAG, " " + c.getClass().getSimpleName());
			changeFilterWord(filterWord);
		}
	}
	
	private FilterCursorWrapper(Cursor c) {
		super(c);
		columnNoTag = c.getColumnIndex("noteMessageNoTag");
		columnWithTag = c.getColumnIndex("noteMessage");
		filter = "";
		count = super.getCount();
		index = new int[count];
		for (int i = 0; i < count; i++)
			index[i] = i;
		// Moves the wrapped cursor directly rather than this wrapper, so the overridden
		// moveToPosition and pos are left alone while the getInt calls read each row.
		for (int i = 0; i < count; i++) {
			getWrappedCursor().moveToPosition(i);
			updateInfo();
			updateSelectionInfo();
		}
		// Leaves the base cursor before the first row, the usual start state of a fresh cursor.
		getWrappedCursor().moveToPosition(-1);
	}
	
	public void changeFilterWord(String filterWord) {
		filter = filterWord.toLowerCase();
		// Pad <, >, & the same way as their entities in getHighlighted()
		filter = filter.replaceAll("&", "&    ").replaceAll(">", ">   ").replaceAll("<", "<   ");
		// The counters are zeroed so the rescan below refills them from scratch.
		selectedNotes = 0;
		selectedEvents = 0;
		notesNum = 0;
		eventsNum = 0;
		count = super.getCount();
		index = new int[count];
		for (int i = 0; i < count; i++)
			index[i] = i;
		for (int i = 0; i < count; i++) {
			getWrappedCursor().moveToPosition(i);
			updateInfo();
			updateSelectionInfo();
		}
		// Unlike the plain constructor, this leaves the cursor on the first row with pos 0.
		pos = 0;
		getWrappedCursor().moveToFirst();
		
	}
	
	/**
	 * Reads type from whatever row the wrapped cursor is on, so callers position it first.
	 */
	public void updateInfo() {
		if (getInt(getColumnIndex("type")) == 0) notesNum++; else eventsNum++;
	}
	
	/**
	 * A selected row adds its noteID to selectedNoteIDs and bumps selectedNotes for type 0 or
	 * selectedEvents for any other type.
	 */
	public void updateSelectionInfo() {
		if (getInt(getColumnIndex("type")) == 0 && getInt(getColumnIndex("isSelected")) == 1) {
			selectedNotes++;
			selectedNoteIDs.add(getString(getColumnIndex("noteID")));
		} else if (getInt(getColumnIndex("isSelected")) == 1) {
			selectedEvents++;
			selectedNoteIDs.add(getString(getColumnIndex("noteID")));
		}
	}
	
	@Override
	public boolean move(int offset) {
	  if (isClosed()) return false;
		if (!"".equals(filter)) return moveToPosition(pos + offset);
		else return super.move(offset);
	}
	
	@Override
	public boolean moveToNext() {
	  if (isClosed()) return false;
		if (!"".equals(filter)) return moveToPosition(pos + 1);
		else return super.moveToNext();		
	}
	
	@Override
	public boolean moveToPrevious() {
	  if (isClosed()) return false;
		if (!"".equals(filter)) return moveToPosition(pos - 1);
		else return super.moveToPrevious();
	}
	
	/**
	 * With the filter empty pos is 0, so the fallback branch also lands on row 0.
	 */
	@Override
	public boolean moveToFirst() {
	  if (isClosed()) return false;
		if (!"".equals(filter)) return moveToPosition(0);
		else return super.moveToPosition(pos);
	}
	
	@Override
	public boolean moveToLast() {
	  if (isClosed()) return false;
		if (!"".equals(filter)) return moveToPosition(count-1);
		else return super.moveToLast();
	}
	
	@Override
	public boolean moveToPosition(int position) {
	  if (isClosed()) return false;
		// Accepts positions 0 to count-1; the mapped row is handed to the base cursor, whose
		// result is returned.
		if (position < count && position >= 0 && index[position] >= 0 && index[position] <= super.getCount()) {
			if (!"".equals(filter)) pos = position;
			return super.moveToPosition(index[position]);
		} else {
			// Moving to -1 with a filter records the before-first state, so a following moveToNext
			// reaches 0; other out-of-range positions leave pos unchanged.
			if (!"".equals(filter) && position == -1) pos = -1;
			return false;
		}
	}
	
	@Override
	public int getPosition() {
	  if (isClosed()) return -1;
		if (!"".equals(filter)) return pos;
		else return super.getPosition();
	}
	
	@Override
	public int getCount() {
	  if (isClosed()) return 0;
		if (!"".equals(filter)) return count;
		else return super.getCount();
	}
	
	@Override
	public String getString(int columnIndex) {
		String string;
		if (isClosed()) return null;
		string = super.getString(columnIndex);
		// Only the noteMessage column is rewritten; all other columns, including the noteID read
		// by updateSelectionInfo, pass through unchanged.
		if (columnIndex == columnWithTag) {
			if (string == null) string = "";
			if (columnWithTag != columnIndex || "".equals(filter))
				string = replaceTags(string);
			else 
				string = getHighlighted();
		}
		return string;
	}
	
	/**
	 * Skips whitespace at both ends of seq[start, end); for example trim("  ab ", 0, 5) gives
	 * "ab", and an all-blank range gives an empty sequence.
	 */
	public static CharSequence trim(CharSequence seq, int start, int end) {
		while (start<end && Character.isWhitespace(seq.charAt(start))) start++;
		while (end>start && Character.isWhitespace(seq.charAt(end-1))) end--;
		return seq.subSequence(start,end);
	}
	
	private String getHighlighted() {
		StringBuilder sb = new StringBuilder();
		String wTag = super.getString(columnWithTag);
		String nTag = super.getString(columnNoTag);
		if (wTag == null) wTag = "";
		if (nTag == null) nTag = "";
		
		// Turns each entity into its character plus spaces of the same total length, so offsets in
		// nTag2 stay those of nTag; with the padded filter, a search for "a<b" becomes "a<   b"
		// and matches the stored "a&lt;b".
		String nTag2 = nTag.replaceAll("&gt;", ">   ").replaceAll("&lt;", "<   ").replaceAll("&amp;", "&    ");
		int startIndex = 0;
		int endIndex = 0;
		int filterWordLength = filter.length();
		int last = wTag.length();
		
		endIndex = nTag2.indexOf(filter, startIndex);
		
		EMP.d(LOG_TAG, "wT: " + wTag);
		EMP.d(LOG_TAG, "nT: " + nTag);
		EMP.d(LOG_TAG, "wF: " + filter);
		// Matches are found in nTag2, but the text copied out is taken from wTag at the same
		// offsets.
		while (endIndex != -1 && endIndex < nTag2.length()) {
			// A gap under 50 characters is copied whole; for a match at 80 after startIndex 0, the
			// output is wTag[0,25), the black marker, then wTag[55,80).
			if ((endIndex - startIndex) < 50) {
				sb.append(replaceTags(wTag.substring(startIndex, endIndex)));
			} else {
				// Long gap before the match: keep its head and tail, elide the middle
				sb.append(wTag.substring(startIndex, startIndex + 25)); 
				sb.append("<font color='black'> [...] </font>");
				sb.append(replaceTags(wTag.substring(endIndex - 25, endIndex)));
			}
			// The match is wrapped in the red tag only when it fits inside wTag.
			if ((endIndex + filterWordLength) <= wTag.length()) {
				sb.append(HIGHLIGHT_TAG_OPEN);
				sb.append(replaceTags(wTag.substring(endIndex, endIndex + filterWordLength)));
				sb.append(HIGHLIGHT_TAG_CLOSE);
			}
			startIndex = endIndex + filterWordLength;
			endIndex = nTag2.indexOf(filter, startIndex);
			EMP.d(LOG_TAG, "s:" + startIndex + ", e:" + (startIndex - filterWordLength) + ", i:" + endIndex + ", l:" + filterWordLength + ", al:" + wTag.length());
		}
		// After the last match, a message longer than 300 with more than 150 characters left keeps
		// 149 of them and adds MORE_TAG; with last 400 and startIndex 100 that is wTag[100,249)
		// then "[...]". Otherwise any remaining tail is appended whole.
		if (last > 300 && (last - startIndex) > 150) {
			sb.append(replaceTags(wTag.substring(startIndex, startIndex+149)));
			sb.append(MORE_TAG);
		} else if (startIndex < last) {
			sb.append(replaceTags(wTag.substring(startIndex)));
		}
		wTag = sb.toString();
		EMP.d(LOG_TAG, "getHighlighted(); " + wTag);
		return wTag;
	}
	
	// Currently returns the text unchanged
	private String replaceTags(String string) {
		return string;
	}

}
