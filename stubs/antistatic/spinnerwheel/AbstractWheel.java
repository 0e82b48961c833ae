// Stand-in for the android-spinnerwheel library's AbstractWheel: a View that draws its adapter's
// item views in a column or row with the current item in the middle, moves item by item as it is
// dragged, and tells its changing listeners.
package antistatic.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

public abstract class AbstractWheel extends View {
	private static final int VISIBLE_ITEMS = 3;

	private final boolean vertical;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private final LinearLayout itemsParent;
	private final List<View> itemViews = new ArrayList<View>();
	private final Paint selection = new Paint();
	private AbstractWheelAdapter adapter;
	private int current;
	private boolean cyclic;
	private int itemSize;       // along the wheel, in px
	private float offset;       // drag not yet turned into whole items
	private float lastTouch;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			int count = adapter.getItemsCount();
			if (current >= count)
				current = Math.max(count - 1, 0);
			requestLayout();
			invalidate();
		}
	};

	AbstractWheel(Context context, AttributeSet attrs, boolean vertical) {
		super(context, attrs);
		this.vertical = vertical;
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		selection.setColor(0x2000A0FF);
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(dataObserver);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(dataObserver);
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false, true);
	}

	/**
	 * Goes to the item at once (animated is not drawn) and tells the listeners when notify is set.
	 * Out of range it wraps on a cyclic wheel and is ignored on another.
	 */
	public void setCurrentItem(int index, boolean animated, boolean notify) {
		int count = count();
		if (count == 0)
			return;
		if (cyclic)
			index = (index % count + count) % count;
		else if (index < 0 || index >= count)
			return;
		offset = 0;
		select(index, notify);
	}

	/** Ends a drag in progress; the wheel rests on its current item. */
	public void stopScrolling() {
		offset = 0;
		invalidate();
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void select(int index, boolean notify) {
		int old = current;
		current = index;
		invalidate();
		if (notify && old != index)
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(listeners))
				l.onChanged(this, old, index);
	}

	/** The adapter's view for an item, reusing the view the slot showed before. */
	private View itemView(int index, int slot) {
		while (itemViews.size() <= slot)
			itemViews.add(null);
		View v = adapter.getItem(index, itemViews.get(slot), itemsParent);
		if (v.getLayoutParams() == null)
			v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		itemViews.set(slot, v);
		return v;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = 0, h = 0;
		if (count() > 0) {
			View v = itemView(Math.min(current, count() - 1), 0);
			// An item sized in its layout keeps that size; otherwise it takes its content's.
			LayoutParams lp = v.getLayoutParams();
			v.measure(itemSpec(lp.width), itemSpec(lp.height));
			w = v.getMeasuredWidth();
			h = v.getMeasuredHeight();
		}
		itemSize = Math.max(vertical ? h : w, 1);
		setMeasuredDimension(resolveSize(vertical ? w : w * VISIBLE_ITEMS, widthSpec),
				resolveSize(vertical ? h * VISIBLE_ITEMS : h, heightSpec));
	}

	private static int itemSpec(int size) {
		return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = count();
		if (count == 0)
			return;
		int length = vertical ? getHeight() : getWidth();
		float middle = (length - itemSize) / 2f;
		int reach = length / itemSize / 2 + 2;
		for (int i = -reach; i <= reach; i++) {
			int index = current + i;
			if (cyclic)
				index = (index % count + count) % count;
			else if (index < 0 || index >= count)
				continue;
			View v = itemView(index, i + reach);
			int w = vertical ? getWidth() : itemSize, h = vertical ? itemSize : getHeight();
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			v.layout(0, 0, w, h);
			float at = middle + i * itemSize + offset;
			canvas.save();
			canvas.translate(vertical ? 0 : at, vertical ? at : 0);
			v.draw(canvas);
			canvas.restore();
		}
		if (vertical)
			canvas.drawRect(0, middle, getWidth(), middle + itemSize, selection);
		else
			canvas.drawRect(middle, 0, middle + itemSize, getHeight(), selection);
	}

	/** Dragging by half an item or more moves to the next item, reporting each step. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = count();
		if (count == 0)
			return false;
		float pos = vertical ? event.getY() : event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouch = pos;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			offset += pos - lastTouch;
			lastTouch = pos;
			int steps = Math.round(offset / itemSize);
			int target = current - steps;
			if (cyclic)
				target = (target % count + count) % count;
			else
				target = Math.max(0, Math.min(count - 1, target));
			offset -= (cyclic ? steps : current - target) * itemSize;
			if (!cyclic)
				offset = Math.max(-itemSize / 2f, Math.min(itemSize / 2f, offset));
			select(target, true);
			invalidate();
			return true;
		// Release rests on the current item at once; the real wheel keeps turning after a fling
		// and eases into place.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopScrolling();
			return true;
		}
		return true;
	}
}
