/*
 * Keeps three month pages side by side and always settles back on the middle one, so swiping
 * appears endless. When a swipe comes to rest, the page reached sets a direction that moves the
 * shared calendar and each page by one month. The pager then jumps back to the centre without
 * animation. setDate, setDayKey and reload each redraw the three pages around the pager's
 * calendar, and onMeasure lets the pager wrap its height to its page.
 */
package ru.selrotor.calendar.month;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

import params.EMP;

import ru.selrotor.utils.DateTime;

public class SP_MonthPager extends ViewPager {
	private static final String LOG_TAG = SP_MonthPager.class.getSimpleName();
	public static final int PAGE_LEFT = 0, PAGE_CENTER = 1, PAGE_RIGHT = 2;
	private SP_MonthPagerAdapter adapter;
	private Calendar calendar;
	private SP_MonthPage.OnDaySelectListener listener;
	private OnVisibilityChangeListener onVisibilityChangeListener;

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int scrollState) {
			switch (scrollState) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				// shift all pages by the scrolled direction and return to the center page
				int dir = getCurrentItem() - 1;
				// Example: at rest on the right page, dir is 1, so pages showing Feb/Mar/Apr
				// become Mar/Apr/May. The centre is updated before the jump, so it already shows
				// the month just reached. If idle is reported on the centre page, dir is 0 and no
				// month changes.
				calendar.add(Calendar.MONTH, dir);
				adapter.update(PAGE_CENTER, dir);
				setCurrentItem(PAGE_CENTER, false);
				EMP.d(LOG_TAG, " dir = " + dir);
				adapter.update(PAGE_LEFT, dir);
				adapter.update(PAGE_RIGHT, dir);
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
		}
	};

	public SP_MonthPager(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public SP_MonthPager(Context ctx, AttributeSet a) {
		super(ctx, a);
		init(ctx);
	}

	private void init(Context ctx) {
		setOnPageChangeListener(pageChangeListener);
		calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		// The adapter and its pages are created only outside layout edit mode.
		if (!isInEditMode()) {
			// listener is still null here; the real listener reaches the pages later through
			// setOnDaySelectListener.
			adapter = new SP_MonthPagerAdapter(ctx, listener);
			setAdapter(adapter);
			setCurrentItem(PAGE_CENTER);
		}
	}

	public void setOnDaySelectListener(SP_MonthPage.OnDaySelectListener l) {
		adapter.setOnDaySelectListener(l);
	}

	public void setDate(Calendar c) {
		EMP.d(LOG_TAG, "setDate(" + c.getTime().toString() + ");");
		calendar.setTime(c.getTime());
		adapter.update(c);
	}

	public void setDayKey(int dayKey) {
		// Moves the calendar to the given day and redraws the months before, at and after it.
		DateTime.setDayKey(calendar, dayKey);
		adapter.update(calendar);
	}

	public void reload() {
		adapter.update(calendar);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int mode = MeasureSpec.getMode(heightMeasureSpec);
		// Only an AT_MOST height is handled. The first child is measured at the pager's exact
		// width, then the pager is measured again at exactly that child's height.
		boolean wrapHeight = mode == MeasureSpec.AT_MOST;

		if (wrapHeight) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			int width_measure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			if (getChildCount() > 0) {
				View v = getChildAt(0);
				v.measure(width_measure, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
				height = v.getMeasuredHeight();
			}
			super.onMeasure(width_measure, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (onVisibilityChangeListener != null) {
			onVisibilityChangeListener.onVisibilityChanged(visibility, 0);
		}
	}

	public interface OnVisibilityChangeListener {
		public void onVisibilityChanged(int visibility, int index);
	}
}
