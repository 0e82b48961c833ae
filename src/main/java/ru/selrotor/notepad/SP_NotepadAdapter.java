/*
 * Binds a notes and events cursor to list rows, choosing one of three row layouts per row: notes,
 * events whose end time is still ahead, and events already ended. newView inflates the layout and
 * attaches an SP_NoteCell to it. bindView passes the adapter's multiselect, search and sort
 * settings to that cell and has it fill itself from the current row. getView is overridden so a
 * recycled row is reused only when its stored view type still matches.
 */
package ru.selrotor.notepad;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ru.bossnote.R;

public class SP_NotepadAdapter extends CursorAdapter {
	
	/**
	 * These values double as view types and must stay within 0 .. TYPE_NUM - 1, because
	 * getViewTypeCount returns TYPE_NUM.
	 */
	private final int TYPE_NOTE = 0;
    private final int TYPE_EVENT_PAST = 1;
    private final int TYPE_EVENT_FUTURE = 2;
    private final int TYPE_NUM = 3;
    private LayoutInflater inflater;
    private int sortType;
    private boolean multiselect = false;
    private boolean search = false;
    private AdapterView.OnItemClickListener listener;
    private Context context;
    
	public SP_NotepadAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		initParams();
	}

	public SP_NotepadAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;
		initParams();
	}

	public SP_NotepadAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context;
		initParams();
	}
	
	public void setMultiselect(boolean multiselect){
		this.multiselect = multiselect;
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike the multiselect and sort setters, this does not notify, so visible rows pick up the
	 * new state on their next bind.
	 */
	public void setSearchState(boolean state){
		search = state;
	}
	
	public void setSortType(int sort){
		sortType = sort;
		notifyDataSetChanged();
	}
	
	/**
	 * No notify here either; rows get the new listener when they are next bound.
	 */
	public void setOnImageClickListener(AdapterView.OnItemClickListener l){
		listener = l;
	}
	
	private void initParams(){
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions the cursor first so newView, getItemViewType and bindView all read this row.
		mCursor.moveToPosition(position);
		if (convertView == null) {
            convertView = newView(mContext, mCursor, parent);
        } else {
            // A row's type can change between binds (an event passing its end time), so a recycled
            // view of another type is replaced instead of rebound.
            final int type = (int) convertView.getTag(R.id.tag_type_view);
            if (type != getItemViewType(position)) {
                convertView = newView(context, mCursor, parent);
            }
        }
        bindView(convertView, mContext, mCursor);
        return convertView;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag holds the SP_NoteCell created in newView.
		SP_NoteCell item = (SP_NoteCell) view.getTag();
		item.multiselect = multiselect;
		item.search = search;
		item.fill(cursor, sortType);
		// The listener is given this row's cursor position.
		item.setOnImageClickListener(listener, cursor.getPosition());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = null;
        int pos = cursor.getPosition();
        int type = getItemViewType(pos);
        switch (type) {
            case TYPE_NOTE:
                view = inflater.inflate(R.layout.sp_cell_note, parent, false);
                break;
            case TYPE_EVENT_PAST:
                view = inflater.inflate(R.layout.sp_cell_event_past, parent, false);
                break;
            case TYPE_EVENT_FUTURE:
                view = inflater.inflate(R.layout.sp_cell_event_future, parent, false);
                break;
        }
        // The type is stored so getView can compare it before reusing this view.
        view.setTag(R.id.tag_type_view, type);
        // the cell attaches itself to the view as its tag
        new SP_NoteCell(view, 1);
        return view;
	}
	
	@Override
    public int getItemViewType(int position) {
        // Moves the shared cursor as a side effect, so the cursor stays on the queried row after
        // this call.
        if (mCursor.getPosition() != position) {
            mCursor.moveToPosition(position);
        }
        // A type column of 0 is a note; any other value is an event, split by whether eventEndMS
        // is after now, so the result depends on when it is called.
        if (mCursor.getInt(mCursor.getColumnIndex("type")) == 0) {
            return TYPE_NOTE;
        } else {
            if (mCursor.getLong(mCursor.getColumnIndex("eventEndMS")) > System.currentTimeMillis()) {
                return TYPE_EVENT_FUTURE;
            } else {
                return TYPE_EVENT_PAST;
            }
        }
    }
	
	@Override
    public int getViewTypeCount() {
        return TYPE_NUM;
    }
	
	@Override
	public int getCount() {
		// A null cursor counts as empty.
		return (mCursor == null)? 0 : mCursor.getCount();
	}
}
