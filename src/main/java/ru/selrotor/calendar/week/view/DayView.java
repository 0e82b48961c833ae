/*
 * Shows one day as 24 hour bands with the day's cells drawn over them as rects placed by the
 * fractions each cached item carries. setDayKey binds the view to a day and starts a CursorLoader
 * for that dayKey's cache rows; onLoadFinished turns the rows into items and asks the image loader
 * for previews, which come back through imageLoaded. A bound view drops its loader when detached
 * and starts it again when attached. Taps and long presses map y to a time of the day by its
 * fraction of the drawn height.
 */
package ru.selrotor.calendar.week.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.cache.Cache;
import ru.selrotor.cache.data.CalendarItem;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.settings.Settings;
import ru.selrotor.utils.DateTime;

/**
 * One day column of the week calendar: draws the day's cells from the cache, with the previews
 * the image loader hands it. A tap on a cell opens its note; a tap on free time is a diary call.
 */
public class DayView extends View implements LoaderManager.LoaderCallbacks<Cursor> {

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

	private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);
	/** The preview kind the notepad asks for too. */
	private static final int PREVIEW_VIEW = 8;

	/**
	 * Preview bitmaps keyed by attachment ID, cleared when the view is bound to another day.
	 */
	private final Map<String, Bitmap> previews = new HashMap<String, Bitmap>();
	/**
	 * The bound day's cells in cursor order; later items are drawn over earlier ones and are hit
	 * first.
	 */
	private final ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();
	private final Rect rectRoot = new Rect();
	private final RectF rectCell = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch calendar, moved to dayKey each time the day's start is needed.
	 */
	private final Calendar calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
	private AppColors appColors;
	private LoaderManager loaderManager;
	private GestureDetector gestureDetector;
	private View.OnClickListener onDiaryCallListener;
	private Settings settings;
	private int dayKey;
	private long tapMS;
	/**
	 * False until setDayKey; an unbound view starts and drops no loader on attach and detach.
	 */
	private boolean dayBound;

	public DayView(Context context) {
		super(context);
		init(null);
	}

	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Default text size is 12 dp in pixels, replaced by the first DayView styleable attribute
		// when the layout sets it.
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DayView);
			textSize = a.getDimensionPixelSize(0, textSize);
			a.recycle();
		}
		textPaint.setTextSize(textSize);
		// In the layout editor only colors are set; with no gesture detector, touches fall back to
		// View's handling.
		if (isInEditMode()) {
			appColors = new AppColors(getContext());
			return;
		}
		appColors = ((SPApplication) getContext().getApplicationContext()).getAppColors();
		// The context must be a FragmentActivity; its LoaderManager is shared with other views,
		// hence the id offsets.
		loaderManager = ((FragmentActivity) getContext()).getSupportLoaderManager();
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setOnDiaryCallListener(View.OnClickListener l) {
		onDiaryCallListener = l;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	/**
	 * The loader of the day shown before is dropped under its own id before the new day's starts.
	 */
	public void setDayKey(int dayKey) {
		loaderManager.destroyLoader(getDayLoaderID());
		this.dayKey = dayKey;
		// Old cells and previews go at once so the former day is never drawn under the new key.
		dayBound = true;
		items.clear();
		previews.clear();
		invalidate();
		Bundle args = new Bundle();
		args.putInt("dayKey", dayKey);
		// initLoader reuses a loader already under this id, else calls onCreateLoader with these
		// args.
		loaderManager.initLoader(getDayLoaderID(), args, this);
	}

	public int getDayKey() {
		return dayKey;
	}

	/** The time of the last tap on free time of this day. */
	public long getTapMS() {
		return tapMS;
	}

	private int getDayLoaderID() {
		// apart from the TopHeader loaders (300000000 + dayKey) on the same LoaderManager
		return 400000000 + dayKey;
	}

	/**
	 * Keeps the loaded preview of a cell's attachment and redraws the day.
	 */
	public void imageLoaded(CalendarCellInfo cellInfo, Bitmap bitmap) {
		previews.put(cellInfo.attachmentID, bitmap);
		invalidate();
	}

	/**
	 * What a long press at y edits: the event under it, else a new hour-long event from the
	 * quarter hour there; null over a note or a protected event.
	 */
	public EditCell.EditingInfo getEditingInfo(float x, float y) {
		CalendarItem item = getItemAt(x, y);
		if (item == null) {
			// Rounds down to the quarter hour counted from the day's start: a press at 10:38 gives
			// 10:30, and the new event runs to 11:30.
			long ms = getMSAt(y);
			ms -= (ms - getDayStartMS()) % TimeUnit.MINUTES.toMillis(15);
			return new EditCell.EditingInfo(ms, ms + TimeUnit.HOURS.toMillis(1));
		}
		// Only type 1 items that are not protected can be edited; any other item gives null.
		return item.type == 1 && !item.isProtected ? new EditCell.EditingInfo(item) : null;
	}

	private long getDayStartMS() {
		DateTime.setDayKey(calendar, dayKey);
		return DateTime.getDayStartMS(calendar);
	}

	private long getMSAt(float y) {
		// y as a fraction of the drawn height, clamped to [0, 1]; DAY_MS - 1 keeps the bottom edge
		// inside the same day. With a 2400 px height, y 600 is a quarter: 06:00.
		float part = (y - rectRoot.top) / rectRoot.height();
		return getDayStartMS() + (long) (Math.min(1f, Math.max(0f, part)) * (DAY_MS - 1));
	}

	private CalendarItem getItemAt(float x, float y) {
		// Searched from the last item, the one drawn on top.
		for (int i = items.size() - 1; i >= 0; i--) {
			getCellRect(items.get(i), rectCell);
			if (rectCell.contains(x, y))
				return items.get(i);
		}
		return null;
	}

	/** A cell's rect is kept in parts of its first day; dayIndex days on, it starts that much higher. */
	private void getCellRect(CalendarItem item, RectF rect) {
		// An item from 0.75 to 1.25 with dayIndex 0 covers 0.75 to 1 here; on the next day,
		// dayIndex 1 gives -0.25 to 0.25, clamped to 0 to 0.25.
		int h = rectRoot.height();
		rect.set(rectRoot.left + item.rect.left * rectRoot.width(),
				rectRoot.top + Math.max(0f, item.rect.top - item.dayIndex) * h,
				rectRoot.left + item.rect.right * rectRoot.width(),
				rectRoot.top + Math.min(1f, item.rect.bottom - item.dayIndex) * h);
	}

	private void onTap(float x, float y) {
		CalendarItem item = getItemAt(x, y);
		if (item != null) {
			// Type 1 opens the event editor, any other type the note.
			if (item.type == 1)
				Editor.openEvent(getContext(), item.noteID);
			else
				Editor.openNote(getContext(), item.noteID);
		} else {
			// The time is kept for the listener to read through getTapMS.
			tapMS = getMSAt(y);
			if (onDiaryCallListener != null)
				onDiaryCallListener.onClick(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the day's loader again when a bound view comes back after onDetachedFromWindow
		// dropped it.
		if (loaderManager != null && dayBound) {
			Bundle args = new Bundle();
			args.putInt("dayKey", dayKey);
			loaderManager.initLoader(getDayLoaderID(), args, this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (loaderManager != null && dayBound)
			loaderManager.destroyLoader(getDayLoaderID());
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Cells fill the width and the height inside the top and bottom padding.
		rectRoot.set(0, getPaddingTop(), w, h - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(0xFFE0E0E0);
		// 25 lines, from the start of hour 0 to the end of hour 23.
		for (int hour = 0; hour <= 24; hour++) {
			float y = rectRoot.top + rectRoot.height() * hour / 24f;
			canvas.drawLine(rectRoot.left, y, rectRoot.right, y, paint);
		}
		canvas.drawLine(rectRoot.right - 1, rectRoot.top, rectRoot.right - 1, rectRoot.bottom, paint);

		long now = System.currentTimeMillis();
		for (CalendarItem item : items) {
			getCellRect(item, rectCell);
			// Inset by a pixel so adjoining cells keep a gap; a cell thinner than that is skipped.
			rectCell.inset(1, 1);
			if (rectCell.height() <= 0)
				continue;
			int text;
			if (item.type == 0) {
				paint.setColor(appColors.calendar_cell_note_bg);
				text = appColors.calendar_cell_note_text;
			} else if (item.itemEndMS > now) {
				paint.setColor(appColors.calendar_cell_event_f_bg);
				text = appColors.calendar_cell_event_f_text;
			} else {
				paint.setColor(appColors.calendar_cell_event_p_bg);
				text = appColors.calendar_cell_event_p_text;
			}
			canvas.drawRect(rectCell, paint);

			canvas.save();
			// Clipped so the preview and text stay inside the cell; restore later undoes both the
			// clip and the translate.
			canvas.clipRect(rectCell);
			Bitmap preview = previews.get(item.attachmentID);
			float textRight = rectCell.right;
			if (preview != null && item.attachmentNum > 0) {
				// A square at the right whose side is the smaller of the cell's height and a third
				// of its width; the text takes the rest.
				float side = Math.min(rectCell.height(), rectCell.width() / 3);
				canvas.drawBitmap(preview, null, new RectF(rectCell.right - side, rectCell.top, rectCell.right, rectCell.top + side), null);
				textRight -= side;
			}
			// Protected items show no text; the 4 px leaves 2 px of padding on each side.
			if (!item.isProtected && item.noteMessage != null && textRight - rectCell.left > 4) {
				textPaint.setColor(text);
				StaticLayout layout = new StaticLayout(item.noteMessage, textPaint, (int) (textRight - rectCell.left - 4),
						Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
				canvas.translate(rectCell.left + 2, rectCell.top + 1);
				layout.draw(canvas);
			}
			canvas.restore();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The cache rows of this dayKey, ordered by day index.
		return new CursorLoader(getContext(), Cache.CalendarCell.CONTENT_URI, null, "dayKey = ?",
				new String[] { String.valueOf(args.getInt("dayKey")) }, Cache.CalendarCell.DAY_INDEX);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		items.clear();
		// Rewinds the cursor so every row is read even if it was moved before.
		data.moveToPosition(-1);
		while (data.moveToNext()) {
			CalendarItem item = new CalendarItem(data);
			items.add(item);
			// previews come to imageLoaded, now or once loaded
			if (item.attachmentNum > 0 && item.attachmentPath != null && !item.isProtected) {
				CalendarCellInfo info = new CalendarCellInfo();
				info.dayKey = dayKey;
				info.noteID = item.noteID;
				info.attachmentID = item.attachmentID;
				info.attachmentPath = item.attachmentPath;
				info.attachmentView = PREVIEW_VIEW;
				info.attachmentVersion = item.attachmentVersion;
				// Requested at the notepad preview width in both directions.
				int side = (int) getResources().getDimension(R.dimen.notepad_preview_width);
				((SPApplication) getContext().getApplicationContext()).getImageLoader().displayImage(info, this, side, side);
			}
		}
		invalidate();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is going away, so the items read from it are dropped.
		items.clear();
		invalidate();
	}
}
