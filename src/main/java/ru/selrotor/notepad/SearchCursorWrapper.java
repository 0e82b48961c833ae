/*
 * Wraps a notes cursor and, for a non-empty filter, exposes only the rows whose noteMessageNoTag
 * text contains the filter. index maps each filtered position to an underlying row, count is the
 * number of matches and pos is the filtered position. In filtered mode every move goes through
 * moveToPosition; with an empty filter most calls go straight to the wrapped cursor.
 * changeFilterWord rebuilds index and count, and once the cursor is closed most methods return a
 * neutral value.
 */
package ru.selrotor.notepad;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;

import params.EMP;

public class SearchCursorWrapper extends CursorWrapper {	

	public static String LOG_TAG = SearchCursorWrapper.class.getSimpleName();
	private int count = 0;
	private int pos = 0;
	/**
	 * The first count entries are underlying row numbers in ascending order; with an empty filter
	 * this is the identity 0..count-1.
	 */
	private int[] index;
	private String filter;
	private int columnNoTag = -1;
	private int columnID = -1;
	
	public SearchCursorWrapper(Cursor cursor){
		super(cursor);
		columnNoTag = getColumnIndex("noteMessageNoTag");
		columnID = getColumnIndex("_id");
		filter = "";
		count = super.getCount();
		index = new int[count];
		for(int i = 0; i < count; i++){
			index[i] = i;
		}
	}
	
	private SearchCursorWrapper(Cursor cursor, String filter){
		super(cursor);
		columnNoTag = getColumnIndex("noteMessageNoTag");
		columnID = getColumnIndex("_id");
		if(cursor == null){
			this.filter = "";
			return;
		}
		changeFilterWord(filter);
	}
	
	/**
	 * Returns null for a null cursor; a null or empty filter gives the unfiltered wrapper.
	 */
	public static SearchCursorWrapper get(Cursor cursor, String filter){
		if(cursor == null){
			return null;
		}
		
		if(!"".equals(filter) && filter != null)
			return new SearchCursorWrapper(cursor, filter);
		else
			return new SearchCursorWrapper(cursor);
	}
	
	/**
	 * Reads _id for every visible position in order, leaving the cursor on the last one; any
	 * exception yields an empty list.
	 */
	public ArrayList<String> getIds(){
		ArrayList<String> ids = null;
		try{
			moveToPosition(-1);
			ids = new ArrayList<String>();
			for(int i=0; i< getCount(); i++){
				moveToPosition(i);
				ids.add(getString(columnID));
			}
		}catch(Exception e){
			ids = new ArrayList<String>();
		}
		return ids;
	}
	
	public void changeFilterWord(String filter){
		this.filter = filter;
		// An empty filter restores the identity mapping over every row.
		if("".equals(filter)){
			if(isClosed()) return;
			count = super.getCount();
			index = new int[count];
			for(int i = 0; i < count; i++){
				index[i] = i;
			}
			for(int i = 0; i < count; i++){
				if(isClosed()) return;
				super.moveToPosition(i);
			}
		}else{
			if(isClosed()) return;
			count = super.getCount();
			index = new int[count];
			pos = 0;
			for(int i = 0; i < count; i++){
				if(!isClosed()){
					super.moveToPosition(i);
					EMP.d(LOG_TAG,"filter = "+filter);
					// The filter is lower-cased, while the stored text is compared as stored.
					String f = filter.toLowerCase();
					String nT = super.getString(columnNoTag);
					if(nT != null){
						// The HTML entities are decoded so that a typed <, > or & can match the
						// stored text. &amp; comes last so that &amp;gt; turns into &gt; and not
						// >.
						nT = nT.replaceAll("&gt;", ">");
						nT = nT.replaceAll("&lt;", "<");
						nT = nT.replaceAll("&amp;", "&");
					}
					EMP.d(LOG_TAG,"f:"+f);
					EMP.d(LOG_TAG,"nT:"+nT);
					// remember the rows that match the filter
					if(nT != null && nT.contains(f)){
						EMP.d(LOG_TAG,"we have match");
						// Example: five rows with matches at rows 1 and 3 give index [1, 3, 0, 0,
						// 0] and count 2, so filtered position 1 reads row 3.
						index[pos] = i;
						pos++;
					}
				}
			}
			count = pos;
		}
		// pos restarts at 0 and the wrapped cursor goes to its first row, whether or not that row
		// matched.
		pos = 0;
		if(isClosed()) return;
		super.moveToFirst();
	}
	
	
	
	@Override
	public boolean move(int offset) {
		if(isClosed())
			return false;
		if(!"".equals(filter)){
			// Relative moves count from pos, the filtered position.
			return moveToPosition(pos + offset);
		}else{
			return super.move(offset);
		}
	}

	@Override
	public boolean moveToNext() {
		if(isClosed())
			return false;
		if(!"".equals(filter)){
			return moveToPosition(pos + 1);
		}else{
			return super.moveToNext();
		}
	}

	@Override
	public boolean moveToPrevious() {
		if(isClosed())
			return false;
		if(!"".equals(filter)){
			return moveToPosition(pos - 1);
		}else{
			return super.moveToPrevious();
		}
	}

	@Override
	public boolean moveToFirst() {
		if(isClosed())
			return false;
		if(!"".equals(filter)){
			return moveToPosition(0);
		}else{
			// With an empty filter pos is never updated after changeFilterWord set it to 0, so
			// this reaches row 0.
			return super.moveToPosition(pos);
		}
	}

	@Override
	public boolean moveToLast() {
		if(isClosed())
			return false;
		if(!"".equals(filter)){
			return moveToPosition(count - 1);
		}else{
			return super.moveToLast();
		}
	}

	@Override
	public boolean moveToPosition(int position) {
		if(isClosed())
			return false;
		// Accepts 0 <= position < count and checks the mapped row against the wrapped count. In
		// filtered mode pos changes only on success, except that a negative position sets it to
		// -1, the before-first state; a position past the end leaves pos unchanged.
		if(position < count && position >= 0 
				&& index[position] >=0 
				&& index[position] <= super.getCount()
				){
			if(isClosed())
				return false;
			if (!"".equals(filter)) pos = position;
			return super.moveToPosition(index[position]);
		}else{
			if (position < 0 && !"".equals(filter)) pos = -1;
			return false;
		}
	}
	

	@Override
	public String getString(int columnIndex) {
		if(isClosed())
			return null;
		return super.getString(columnIndex);
	}
	
	@Override
	public int getCount() {
		if(isClosed())
			return 0;
		if(!"".equals(filter)){
			return count;
		}else{
			return super.getCount();
		}
	}

	@Override
	public int getPosition() {
		// A closed cursor reports the before-first position.
		if(isClosed())
			return -1;
		if(!"".equals(filter)){
			return pos;
		}else{
			return super.getPosition();
		}
	}

	
}
