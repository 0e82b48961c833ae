/*
 * Serves a fixed set of three SP_MonthPage objects to the pager; they are created once and reused,
 * and their views are added and removed as the pager asks. update(Calendar) points the pages at
 * the previous, the given and the next month.
 */
package ru.selrotor.calendar.month;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Calendar;

import params.EMP;

import ru.selrotor.utils.DateTime;

public class SP_MonthPagerAdapter extends PagerAdapter {
	private static final String LOG_TAG = SP_MonthPagerAdapter.class.getSimpleName();
	private SP_MonthPage pages[] = new SP_MonthPage[3];

	public SP_MonthPagerAdapter(Context context, SP_MonthPage.OnDaySelectListener listener) {
		super();
		for (int i = 0; i < 3; i += 1) {
			pages[i] = new SP_MonthPage(context);
			pages[i].setOnDaySelectListener(listener);
		}
	}

	public void setOnDaySelectListener(SP_MonthPage.OnDaySelectListener l) {
		for (int i = 0; i < 3; i += 1) {
			pages[i].setOnDaySelectListener(l);
		}
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object instantiateItem(View view, int position) {
		View v = pages[position].getView();
		((ViewPager) view).addView(v);
		return v;
	}

	public void update(int pos, int dir) {
		EMP.d(LOG_TAG, "update(" + pos + "," + dir + ");");
		pages[pos].update(dir);
	}

	public void update(Calendar c) {
		EMP.d(LOG_TAG, "update(" + c.getTime().toString() + ");");
		int d = DateTime.getDayKey(c);
		for (int i = 0; i < 3; i += 1) {
			// c is reset to d after each page, so the offsets stay -1, 0 and +1 from the original
			// date. Resetting from the key avoids drift: 31 March minus a month is 28 or 29
			// February, and adding a month back would not return to 31 March.
			c.add(Calendar.MONTH, i - 1);
			pages[i].setDate(c);
			DateTime.setDayKey(c, d);
		}
	}

	@Override
	public void destroyItem(View view, int object, Object page) {
		((ViewPager) view).removeView((View) page);
	}

	@Override
	public boolean isViewFromObject(View view, Object page) {
		return view == ((View) page);
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		// Null until that page's setDate has run.
		return pages[pos].monthTitle;
	}
}
