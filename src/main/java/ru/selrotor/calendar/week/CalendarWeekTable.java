/*
 * Keeps one pixel scroll offset per axis and, on each layout, places only the day columns that
 * meet the visible width, giving the views of columns that left to the adapter to rebind for
 * columns that came in. A touch goes first to the edit cell if it claims the down, else to a
 * gesture detector; children get the events until a drag begins, and then get a cancel. Every
 * scroll, from a drag, a fling or the edit cell, passes through onScrollRequest, which clamps the
 * offset and tells the edit cell. setAdapter must come before layout or touches do anything.
 */
package ru.selrotor.calendar.week;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.calendar.week.view.EditCell;

/**
 * Lays out a BaseTableAdapter of one body row: the corner and the top and left headers stay in
 * place, the day columns scroll sideways and the hours up and down under them; the time line and
 * the edit cell lie over the body. A long press on a day starts the edit cell there.
 */
public class CalendarWeekTable extends ViewGroup implements EditCell.OnScrollRequestListener {
	private BaseTableAdapter adapter;
	private int scrollX, scrollY;
	/**
	 * Taken from the adapter in setAdapter: header sizes from row and column -1, body height and
	 * day width from the first row and column, so every column is dayWidth wide.
	 */
	private int headerWidth, headerHeight, bodyHeight, dayWidth;
	private View corner, leftHeader, timeLine;
	private EditCell editCell;
	/**
	 * Views of the visible columns keyed by column index: top headers (row -1) and day views (row
	 * 0).
	 */
	private final SparseArray<View> headers = new SparseArray<View>();
	private final SparseArray<View> bodies = new SparseArray<View>();
	/**
	 * Views of columns scrolled out of sight, handed back to the adapter as convertView for
	 * columns coming into sight.
	 */
	private final ArrayList<View> recycledHeaders = new ArrayList<View>();
	private final ArrayList<View> recycledBodies = new ArrayList<View>();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	/**
	 * dragging is set once the detector reports a scroll in the current touch; editing once the
	 * edit cell owns the touch stream, from the down or from a long press.
	 */
	private boolean dragging, editing;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// every visible column is bound again to its day
			for (int i = 0; i < headers.size(); i++)
				adapter.getView(-1, headers.keyAt(i), headers.valueAt(i), CalendarWeekTable.this);
			for (int i = 0; i < bodies.size(); i++)
				adapter.getView(0, bodies.keyAt(i), bodies.valueAt(i), CalendarWeekTable.this);
			requestLayout();
			invalidate();
		}
	};

	public CalendarWeekTable(Context context) {
		this(context, null);
	}

	public CalendarWeekTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				dragging = true;
				// The detector's distances are the finger's movement reversed, so adding them to
				// the offset makes the content follow the finger.
				onScrollRequest((int) dx, (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// The fling uses the same bounds as onScrollRequest; computeScroll then feeds each
				// step of it back through onScrollRequest.
				scroller.fling(scrollX, scrollY, (int) -vx, (int) -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
				postInvalidate();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// the finger that made the cell goes on to stretch it
				editing = startEdit(e.getX(), e.getY());
			}
		});
	}

	public void setAdapter(BaseTableAdapter adapter) {
		// The old adapter's observer is dropped so its changes no longer rebind this table.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		removeAllViews();
		headers.clear();
		bodies.clear();
		headerWidth = adapter.getWidth(-1);
		headerHeight = adapter.getHeight(-1);
		// With a single body row, its height is the whole vertical scroll content.
		bodyHeight = adapter.getHeight(adapter.getFirstRow());
		dayWidth = adapter.getWidth(adapter.getFirstColumn());
		timeLine = adapter.getView(-3, -3, null, this);
		leftHeader = adapter.getView(adapter.getFirstRow(), -1, null, this);
		// The adapter must return an EditCell for (-2,-2), or this cast fails.
		editCell = (EditCell) adapter.getView(-2, -2, null, this);
		corner = adapter.getView(-1, -1, null, this);
		// drawing order: day columns (added below these), time line, left header, edit cell,
		// top headers (added below the corner), corner
		addView(timeLine);
		addView(leftHeader);
		addView(editCell);
		addView(corner);
		editCell.setDayWidth(dayWidth);
		editCell.setFirstColumn(adapter.getFirstColumn());
		editCell.setOnScrollRequestListener(this);
		if (adapter instanceof CalendarWeekAdapter)
			editCell.setFirstDayKey(((CalendarWeekAdapter) adapter).firstDayKey);
		// Starts with the first column at the left edge of the body: first column 7 and dayWidth
		// 100 give scrollX 700.
		scrollX = adapter.getFirstColumn() * dayWidth;
		editCell.setActualScrollX(scrollX);
		requestLayout();
	}

	public BaseTableAdapter getAdapter() {
		return adapter;
	}

	public EditCell getEditCell() {
		return editCell;
	}

	/** Scrolls the body so that this hour of the day is at the top. */
	public void scrollToHour(int hour) {
		// bodyHeight * hour / 24 is the top of that hour: a 2400 px body and hour 8 give 800, then
		// clamped to the scroll range.
		scrollY = Math.min(getMaxScrollY(), Math.max(0, bodyHeight * hour / 24));
		requestLayout();
	}

	private int getMaxScrollX() {
		// All columns plus the left header, less the view width: 21 columns of 100 px, an 80 px
		// header and a 1080 px view give 1100.
		return Math.max(0, adapter.getColumnCount() * dayWidth + headerWidth - getWidth());
	}

	private int getMaxScrollY() {
		return Math.max(0, bodyHeight + headerHeight - getHeight());
	}

	@Override
	public boolean onScrollRequest(int dx, int dy) {
		if (adapter == null)
			return false;
		// Each axis is clamped to [0, max]; false is returned when the clamped offset is
		// unchanged, as at an edge.
		int x = Math.min(getMaxScrollX(), Math.max(0, scrollX + dx));
		int y = Math.min(getMaxScrollY(), Math.max(0, scrollY + dy));
		if (x == scrollX && y == scrollY)
			return false;
		scrollX = x;
		scrollY = y;
		// Only the horizontal offset is passed on; the edit cell is placed at the body's top, so
		// vertical scrolling already moves it.
		editCell.onScrollX(scrollX);
		requestLayout();
		return true;
	}

	@Override
	public void computeScroll() {
		// While the fling runs, each frame applies the gap between the scroller's position and the
		// offset, then asks for another frame.
		if (scroller.computeScrollOffset()) {
			onScrollRequest(scroller.getCurrX() - scrollX, scroller.getCurrY() - scrollY);
			postInvalidate();
		}
	}

	private boolean startEdit(float x, float y) {
		// A second edit cannot start while one is open.
		if (editCell.isEditing())
			return false;
		for (int i = 0; i < bodies.size(); i++) {
			View v = bodies.valueAt(i);
			// Only the part of a column right of the left header and below the top header counts,
			// since the headers cover the rest.
			if (x >= Math.max(v.getLeft(), headerWidth) && x < v.getRight() && y >= headerHeight) {
				// Coordinates are made local to the day view; a null info ends the search with no
				// edit.
				EditCell.EditingInfo info = ((DayView) v).getEditingInfo(x - v.getLeft(), y - v.getTop());
				if (info == null)
					return false;
				// Children that were receiving this touch get a cancel before the edit cell takes
				// it over.
				dispatchCancel();
				editCell.startEdit(info);
				return true;
			}
		}
		return false;
	}

	private void dispatchCancel() {
		// Sent through the ViewGroup's own dispatch so that this class's override does not swallow
		// it.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (adapter == null)
			return super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new touch stops any fling and clears the drag state.
			scroller.forceFinished(true);
			dragging = false;
			MotionEvent local = MotionEvent.obtain(ev);
			// The edit cell takes events in its own coordinates, so the copy is shifted by its
			// position.
			local.offsetLocation(-editCell.getLeft(), -editCell.getTop());
			editing = editCell.interceptTouchEvent(local);
			local.recycle();
		}
		// while the edit cell is dragged, its touches are its own
		if (editing) {
			MotionEvent local = MotionEvent.obtain(ev);
			local.offsetLocation(-editCell.getLeft(), -editCell.getTop());
			editCell.dispatchTouchEvent(local);
			local.recycle();
			return true;
		}
		// On the first scroll the detector reports, children get one cancel; the later moves of
		// that drag go to no child.
		boolean wasDragging = dragging;
		gestureDetector.onTouchEvent(ev);
		if (dragging) {
			if (!wasDragging)
				dispatchCancel();
			return true;
		}
		// Until a drag begins children get every event, so taps reach the day views and headers;
		// true keeps the stream coming here either way.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size from each spec whatever its mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null)
			return;
		int width = r - l;
		// A size change can shrink the scroll range, so the offsets are clamped again before
		// placing.
		scrollX = Math.min(scrollX, getMaxScrollX());
		scrollY = Math.min(scrollY, getMaxScrollY());
		int bodyTop = headerHeight - scrollY;
		// With scrollX 750, dayWidth 100, header 80 and width 1080, first is 7 and last is (750 +
		// 1000) / 100 = 17, capped at the last column.
		int first = Math.max(0, scrollX / dayWidth);
		int last = Math.min(adapter.getColumnCount() - 1, (scrollX + width - headerWidth) / dayWidth);

		// columns scrolled away give their views back
		recycle(headers, recycledHeaders, first, last);
		recycle(bodies, recycledBodies, first, last);
		for (int column = first; column <= last; column++) {
			int left = headerWidth + column * dayWidth - scrollX;
			// Index getChildCount() - 1 puts each header just under the corner, the last child;
			// bodies go to index 0, under everything.
			View header = obtain(headers, recycledHeaders, -1, column, getChildCount() - 1);
			place(header, left, 0, dayWidth, headerHeight);
			View body = obtain(bodies, recycledBodies, 0, column, 0);
			place(body, left, bodyTop, dayWidth, bodyHeight);
		}
		// The overlays span the visible width and the whole day height, and move up and down with
		// the body.
		place(timeLine, headerWidth, bodyTop, width - headerWidth, bodyHeight);
		place(leftHeader, 0, bodyTop, headerWidth, bodyHeight);
		place(editCell, 0, bodyTop, width, bodyHeight);
		place(corner, 0, 0, headerWidth, headerHeight);
	}

	private void recycle(SparseArray<View> views, ArrayList<View> recycled, int first, int last) {
		// Walks backwards so removeAt does not shift entries still to be visited.
		for (int i = views.size() - 1; i >= 0; i--) {
			int column = views.keyAt(i);
			if (column < first || column > last) {
				View v = views.valueAt(i);
				removeViewInLayout(v);
				recycled.add(v);
				views.removeAt(i);
			}
		}
	}

	private View obtain(SparseArray<View> views, ArrayList<View> recycled, int row, int column, int index) {
		View v = views.get(column);
		if (v == null) {
			// The last recycled view, if any, becomes convertView, and the adapter binds it to the
			// new column.
			View convert = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
			v = adapter.getView(row, column, convert, this);
			// Added without a new layout request, since this runs inside onLayout.
			addViewInLayout(v, index, v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams());
			views.put(column, v);
		}
		return v;
	}

	private static void place(View v, int left, int top, int width, int height) {
		// Exact specs make each child take just the cell it is given.
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		v.layout(left, top, left + width, top + height);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
}
