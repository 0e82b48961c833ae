/*
 * Holds the views of one row in the notes list and fills them from a cursor row. The constructor
 * looks up the child views for one of two layouts: a free-time slot (TYPE_NEW), or a note or event
 * (TYPE_NOTE), which also stores the cell as the view's tag. fill reads the cursor's current row
 * and records noteID, the locked state and the selection that setOnImageClickListener and
 * setSelected later use. setSelected writes a new selection state back through the content
 * resolver and redraws the check icon.
 */
package ru.selrotor.notepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.application.SPHelper;
import ru.selrotor.cache.Cache;
import ru.selrotor.imageloader.SPImageLoader;
import ru.selrotor.rtf.StyleTagHandler;
import ru.selrotor.utils.DateTime;

public class SP_NoteCell {
	private static final String LOG_TAG = SP_NoteCell.class.getSimpleName();
	
	public static final int TYPE_NEW = 0;
	public static final int TYPE_NOTE = 1;

	/**
	 * TYPE_NEW or TYPE_NOTE; it decides which views are looked up and which branch fill and
	 * setOnImageClickListener take.
	 */
	public int cellType;
	public String noteID;
	public String storeID;
	public int noteType;
	/**
	 * Start of the free slot in milliseconds, set only for TYPE_NEW cells.
	 */
	public long newEventMS;
	public int dayKey;
	private Context context;
	public String noteMessage = "";
	private String attachID;
	private StyleTagHandler tagHandler;
	
	//******** Default
	public boolean multiselect = false;
	public boolean search = false;
	
	//******** New container
	private TextView freeTime;
	private String from;
	private String to;
	private SP_NoteCellBackgroung background;

	//******** Note container
	private Calendar calendar;
	/**
	 * Both formatters use the locale from DateTime, matching the calendar created in the
	 * constructor.
	 */
	private SimpleDateFormat formatDateFull = new SimpleDateFormat("dd MMM yyyy HH:mm", DateTime.getLocale());
	private SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", DateTime.getLocale());
	private TextView eventDate;
	private TextView modifyDate;
	private TextView modifyDevice;
	private ImageView attachmentPreview;
	private TextView attachmentNum;
	private ViewGroup attachment;
	private TextView cellNumText;
	private TextView tv;
	private SPImageLoader imageLoader;
	private ImageView eventAlarm;
	private ImageView eventRepeat;
	private ImageView statSync;
	private ImageView check;
	/**
	 * Mirrors the row's isSelected column after fill and is flipped by setSelected; locked rows
	 * leave it as it was.
	 */
	public boolean selected;
	/**
	 * True when the row has a password; it blocks setSelected and removes the attachment click
	 * listener.
	 */
	public boolean locked = false;
    
    private View root;
    
    public SP_NoteCell(View v, int cellType) {
        root = v;
        context = v.getContext();
        noteMessage = "";
        tagHandler = new StyleTagHandler(context);
        
        locked = false;
        this.cellType = cellType;
        
        // One calendar, in DateTime's time zone, is shared by every formatting step in fill, so
        // each step sets its time before formatting.
        calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
        
        SPFontManager.applyFont(v);
        
        switch (cellType) {
        case TYPE_NEW:
        	from = v.getContext().getResources().getString(R.string.note_cell_space_from);
        	to = v.getContext().getResources().getString(R.string.note_cell_space_to);
        	freeTime = (TextView) v.findViewById(R.id.cell_time_info);
        	background = (SP_NoteCellBackgroung) v.findViewById(R.id.cell_time_bg);
        	break;
        case TYPE_NOTE:
        	context = v.getContext();
        	noteMessage = "";
        	locked = false;
        	eventDate = (TextView) v.findViewById(R.id.cell_event_date);
        	eventAlarm = (ImageView) v.findViewById(R.id.cell_alarm);
        	eventRepeat = (ImageView) v.findViewById(R.id.cell_repeat);
        	modifyDate = (TextView) v.findViewById(R.id.cell_modify_date);
        	modifyDevice = (TextView) v.findViewById(R.id.cell_modify_device);
        	attachment = (ViewGroup) v.findViewById(R.id.cell_container_attachment);
        	attachmentPreview = (ImageView) v.findViewById(R.id.cell_attachment);
        	attachmentNum = (TextView) v.findViewById(R.id.cell_attachments_num);
        	statSync = (ImageView) v.findViewById(R.id.cell_sync);
        	tv = (TextView) v.findViewById(R.id.cell_text);
        	check = (ImageView) v.findViewById(R.id.cell_check);
        	
        	imageLoader = SPHelper.getApp(context).getImageLoader();
        	
        	v.setTag(this);
        	break;
        }
    }
    
    public void fill(Cursor data, int sortIndex) {
        switch (cellType) {
        case TYPE_NEW:
        	// Free-slot rows are read by column number: 2 is the slot start and 3 its end, both in
        	// milliseconds, shown as HH:mm after the localized from/to words.
        	calendar.setTimeInMillis(data.getLong(2));
        	newEventMS = calendar.getTimeInMillis();
        	String dateFrom = formatTime.format(calendar.getTime());
        	calendar.setTimeInMillis(data.getLong(3));
        	String dateTo = formatTime.format(calendar.getTime());
        	freeTime.setText(from + " " + dateFrom + " " + to + " " + dateTo);
        	
        	// Picks the background by list position: a single row gets NONE, the first BOTTOM, the
        	// last TOP and any middle row BOTH; with three rows that is BOTTOM, BOTH, TOP.
        	if (data.getPosition() == 0 && data.getPosition() == data.getCount()-1)
        		background.setType(SP_NoteCellBackgroung.TYPE.NONE);
        	else if (data.getPosition() == 0)
        		background.setType(SP_NoteCellBackgroung.TYPE.BOTTOM);
        	else if (data.getPosition() == data.getCount()-1)
        		background.setType(SP_NoteCellBackgroung.TYPE.TOP);
        	else 
        		background.setType(SP_NoteCellBackgroung.TYPE.BOTH);
        	break;
        case TYPE_NOTE:
			long eventDateStartMS = 0;
			long eventDateStopMS = 0;

	        noteID = data.getString(data.getColumnIndex("noteID"));
	        storeID = data.getString(data.getColumnIndex("storeID"));
			noteType = data.getInt(data.getColumnIndex("type"));
			dayKey = data.getInt(data.getColumnIndex("dayKey"));
			String date, dev;
			// Type 1 rows are events and also show their time range and their alarm and repeat
			// icons; other types leave those views untouched.
			if (noteType == 1) {
				eventDateStartMS = data.getLong(data.getColumnIndex("eventMS"));
				calendar.setTimeInMillis(eventDateStartMS);
				// The alarm icon shows only when at least one alarm exists and the event starts
				// after now.
				if (data.getInt(data.getColumnIndex("alarmNum")) <= 0 || calendar.getTimeInMillis() <= System.currentTimeMillis())
					eventAlarm.setVisibility(View.GONE);
				else
					eventAlarm.setVisibility(View.VISIBLE);
				// Builds "dd MMM yyyy HH:mm-HH:mm" from the start and end times; an end on another
				// day still shows only its time.
				date = formatDateFull.format(calendar.getTime());
				eventDateStopMS = data.getLong(data.getColumnIndex("eventEndMS"));
				calendar.setTimeInMillis(eventDateStopMS);
				date += "-" + formatTime.format(calendar.getTime());
				eventDate.setText(date);
				if (data.getInt(data.getColumnIndex("isRepeat")) == 1) {
					eventRepeat.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the icon's space, unlike the GONE used for the alarm.
					eventRepeat.setVisibility(View.INVISIBLE);
				}
			}
			// sortIndex 1 shows the last modification time and device; any other value shows
			// creation time and device.
			if (sortIndex == 1) {
				calendar.setTimeInMillis(data.getLong(data.getColumnIndex("modifyMS")));
				dev = data.getString(data.getColumnIndex("modifyDevice"));
				data.getInt(data.getColumnIndex("modifyLocation"));
			} else {
				calendar.setTimeInMillis(data.getLong(data.getColumnIndex("createMS")));
				dev = data.getString(data.getColumnIndex("createDevice"));
				data.getInt(data.getColumnIndex("createLocation"));
			}
			date = formatDateFull.format(calendar.getTime());
			// The stored device value is turned into a display name by the application.
			dev = SPApplication.getApp(context).getDeviceName(dev);
			modifyDate.setText(date);
			modifyDevice.setText(dev);
			statSync.setImageResource(data.getInt(data.getColumnIndex("syncStatus")) == 1 ? 
					R.drawable.note_cell_sync_1 : R.drawable.note_cell_sync_0);
			// A password-protected row shows a placeholder instead of its text and a lock image
			// instead of an attachment preview, and hides the check box without reading
			// isSelected.
			if (data.getInt(data.getColumnIndex("hasPass")) == 1) {
				locked = true;
				noteMessage = "";
				tv.setText(R.string.msg_protected);
				attachID = "";
				attachment.setVisibility(View.VISIBLE);
				attachmentPreview.setVisibility(View.VISIBLE);
				attachmentNum.setVisibility(View.INVISIBLE);
				attachmentPreview.setImageResource(R.drawable.note_preview_lock);
				check.setVisibility(View.GONE);
			} else {
				locked = false;
				// When data is a FilterCursorWrapper with a filter set, this value arrives with
				// red font markup around matches, which fromHtml renders as colored spans.
				noteMessage = data.getString(data.getColumnIndex("noteMessage"));
				String newMsgText = 
						(String) (noteMessage.length() > 300 ? (String) noteMessage.subSequence(0, 299) : noteMessage);
				EMP.d(LOG_TAG, "msg: " + noteMessage);
			    // If HTML parsing throws a RuntimeException, the error is logged and the text
			    // cleared, so one row's markup does not stop the list from rendering.
			    try {
						Spanned sp = Html.fromHtml(noteMessage, null, tagHandler);
						tv.setText(sp);
			    } catch (RuntimeException e)
			    {
			    	EMP.e(LOG_TAG, "runtume exception: "+e.getLocalizedMessage(), e);
			    	tv.setText(null);
			    }
				// noteID and attachID are stored as tags on both the preview and its container, so
				// click handling can tell which attachment was tapped.
				if (data.getInt(data.getColumnIndex("attachmentNum")) != 0) {
					attachment.setVisibility(View.VISIBLE);
					attachmentNum.setVisibility(View.VISIBLE);
					attachmentNum.setText(""+data.getInt(data.getColumnIndex("attachmentNum")));
					attachID = data.getString(data.getColumnIndex("attachmentID"));
					attachmentPreview.setTag(R.id.tag_note_id, noteID);
					attachmentPreview.setTag(R.id.tag_attach_id, attachID);
					attachment.setTag(R.id.tag_note_id, noteID);
					attachment.setTag(R.id.tag_attach_id, attachID);
					String path = data.getString(data.getColumnIndex("attachmentPath"));
					int version = data.getInt(data.getColumnIndex("attachmentVersion"));
					int imageWidth  =  (int) context.getResources().getDimension(R.dimen.notepad_preview_width);
			    	int imageHeight =  (int) context.getResources().getDimension(R.dimen.notepad_preview_height);
		    		// inSampleSize 2 makes the decoder keep every second pixel in each direction,
		    		// a quarter of the pixels, and the target size comes from the preview
		    		// dimension resources.
		    		BitmapFactory.Options options = new BitmapFactory.Options();
		    		options.inSampleSize = 2; //Just for preview bitmap
					imageLoader.displayImage(path, noteID, attachID, 8, version, attachmentPreview, options, imageWidth, imageHeight);
				} else {
					attachment.setVisibility(View.GONE);
				}
				
				// The check icon is shown only in multiselect mode, but its image always follows
				// the row's isSelected value.
				selected = data.getInt(data.getColumnIndex("isSelected")) == 1;
				check.setVisibility(multiselect ? View.VISIBLE : View.GONE);
				check.setImageResource(
					selected ? 
						R.drawable.notepad_multiselect_1 : 
						R.drawable.notepad_multiselect_0);
			}
        	break;
		}
	}
    
    
    /**
     * Replaces only the last occurrence: replaceLast("a-b-c", "-", "+") gives "a-b+c", and a
     * string without from comes back unchanged.
     */
    public String replaceLast(String string, String from, String to) {
    	if(string.lastIndexOf(from) != -1) {
    		StringBuilder b = new StringBuilder(string);
    		b.replace(string.lastIndexOf(from), string.lastIndexOf(from) + from.length(), to);
    		string = b.toString();
    	}
    	return string;
    }
    
    /**
     * Free-slot cells get no listener. For note cells, a locked row has its listener removed;
     * otherwise a tap on the attachment is reported in multiselect mode as a row click with root
     * and id pos, or else with the attachment view and id 0, so the listener can tell the two
     * apart.
     */
    public void setOnImageClickListener(final AdapterView.OnItemClickListener listener, final int pos) {
    	if (cellType != TYPE_NEW) {
    		if (locked) {
    			attachment.setOnClickListener(null);
    		} else {
		    	attachment.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			if (multiselect)
		    				listener.onItemClick(null, root, pos, pos);
		    			else
		    				listener.onItemClick(null, attachment, pos, 0);
		    		}
				});
    		}
    	}
    }

    /**
     * Does nothing for locked rows. Otherwise it stores the state in the cache table, updating
     * rows whose storeID matches this cell's noteID, then redraws the check icon.
     */
    public void setSelected(boolean state) {
    	if (!locked) {
	    	selected = state;
	    	ContentValues cv = new ContentValues();
	    	cv.put("isSelected", selected);
	    	context.getContentResolver().update(
	    			Cache.NoteCell.CONTENT_URI, 
	    			cv, 
	    			"(storeID = ?)", 
	    			new String[] {noteID});
			check.setImageResource(
					selected ? 
							R.drawable.notepad_multiselect_1 : 
							R.drawable.notepad_multiselect_0);
    	}
    }
    
    /**
     * Relies on selected having been set by fill or by an earlier setSelected.
     */
    public void toggleSelectedState() {
    	setSelected(!selected);
    }
}
