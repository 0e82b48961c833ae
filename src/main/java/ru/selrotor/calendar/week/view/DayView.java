package ru.selrotor.calendar.week.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * One day column of the week calendar. The image loader hands it the previews of its cells.
 */
public class DayView extends View {

	/**
	 * A cell of the day with the attachment whose preview it shows.
	 */
	public static class CalendarCellInfo {
		public int dayKey;
		public String noteID;
		public String attachmentID;
		public String attachmentPath;
		public int attachmentView;
		public int attachmentVersion;
	}

	private final Map<String, Bitmap> previews = new HashMap<String, Bitmap>();

	public DayView(Context context) {
		super(context);
	}

	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the loaded preview of a cell's attachment and redraws the day.
	 */
	public void imageLoaded(CalendarCellInfo cellInfo, Bitmap bitmap) {
		previews.put(cellInfo.attachmentID, bitmap);
		invalidate();
	}
}
