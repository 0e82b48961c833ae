/*
 * Shows a three-page day strip. The middle page shows the selected day held in calendar, and the
 * outer pages show the day before and the day after it. setDay, setDayKey and changePage each
 * rewrite calendar, then have the adapter refill every page and recentre on the middle one. The
 * adapter keeps each page at the child index equal to its position, and fillPage relies on this
 * when it calls getChildAt. Each page's DayLoadIndicator is kept in inds so that updateEventTime
 * can pass event times to all of them, and pages fade out as they move away from the centre.
 */
package ru.selrotor.note.event;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.bossnote.R;
import ru.selrotor.application.SPFontManager;
import ru.selrotor.ui.widgets.DayLoadIndicator;
import ru.selrotor.utils.DateTime;

public class SP_IndicatorPager extends ViewPager {

    /**
     * Selected day, shared with the adapter; the middle page shows it and the neighbouring pages
     * are computed as offsets from it.
     */
    public Calendar calendar;
    IndicatorPagerAdapter adapter;
    LayoutInflater inflater;
    private int lastPage = 0;
    private int currentPage = 0;
    /**
     * Indicator for each adapter position, filled in instantiateItem; a slot stays null until its
     * page has been created.
     */
    private DayLoadIndicator[] inds = new DayLoadIndicator[3];
    private View.OnClickListener onClickListner;

    public SP_IndicatorPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SP_IndicatorPager(Context context) {
        super(context);
        init();
    }

    public void setDay(Calendar cal)
    {
        // Copies only the date from cal and zeroes hour, minute and second, so the argument's time
        // of day is not carried over; milliseconds keep their earlier value.
        calendar.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
        adapter.update();
    }

    public void setDayKey(int dayKey)
    {
        DateTime.setDayKey(calendar, dayKey);
        adapter.update();
    }

    private void init() {
        // calendar must be assigned before the adapter is built, because the adapter's
        // fillCalendar field is initialised as a clone of it.
        calendar = Calendar.getInstance();
        inflater = LayoutInflater.from(getContext());
        // In the layout editor no adapter is set, so the preview shows an empty pager.
        if (!isInEditMode()) {
            adapter = new IndicatorPagerAdapter();
            setAdapter(adapter);
        }
        setPageTransformer(false, new IndicatorPagerTransformer());
        // A limit of 2 around the middle page keeps all three pages created at once, so fillPage
        // can reach the neighbours as well as the middle page.
        setOffscreenPageLimit(2);
        setCurrentItem(1);
    }

    public void changePage(int dt)
    {
        // dt is a count of days and may be negative; for example 31 January with dt 1 becomes 1
        // February, because Calendar rolls over into the next month.
        calendar.add(Calendar.DAY_OF_MONTH, dt);
        adapter.update();
    }

    public void setOnDayClickListener(View.OnClickListener l)
    {
        onClickListner = l;
    }

    public void updateEventTime(Calendar from, Calendar to, int type)
    {
        // calendar is passed as the reference day, and indicators whose pages do not exist yet are
        // skipped.
        for (DayLoadIndicator ind : inds)
            if (ind != null)
                ind.addEvent(from, to, calendar, type);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Child MUST have measured it's dimensions...

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Only an AT_MOST height, as produced by wrap content, is recomputed; EXACTLY and
        // UNSPECIFIED keep the result of the first pass.
        boolean measure = (mode == MeasureSpec.AT_MOST);
        if (measure) {
                int width  = super.getMeasuredWidth();
                int height = super.getMeasuredHeight();
                int mss    = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

                // Fallback height in pixels, used while no page has been added.
                int h = 150;
                if (getChildCount() > 0) {
                    final View child = getChildAt(0);
                        child.measure(mss, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                        h = child.getMeasuredHeight();
                }
                // For example, if the parent allows 400 px and the first child measures 120 px,
                // the pager is measured again at exactly 120 px high with the same width.
                super.onMeasure(mss, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    private class IndicatorPagerAdapter extends PagerAdapter
    {
        View[] pages = new View[3];
        View[] placeholders = new View[3];
        /**
         * Scratch calendar for neighbouring dates, reset on each fillPage call so that calendar
         * itself is never shifted.
         */
        Calendar fillCalendar = (Calendar) calendar.clone();
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy", DateTime.getLocale()),
                formatMonth = new SimpleDateFormat("MMMM", DateTime.getLocale()),
                formatWeek = new SimpleDateFormat("EEEE", DateTime.getLocale());

        /**
         * Inflates three pages, applies the app font to each and stores them in pages.
         */
        public IndicatorPagerAdapter()
        {
            for(int i=0; i<3; i++)
            {
                View page = inflater.inflate(R.layout.sp_editor_event_indicator, null);

                SPFontManager.applyFont(page);

                pages[i] = page;
            }
        }

        /**
         * pos is both the adapter position and the child index. The date shown is calendar plus
         * pos-1 days, so 10 March gives 9, 10 and 11 March for pos 0, 1 and 2. A page that is not
         * attached yet is skipped and is filled when instantiateItem adds it.
         */
        private void fillPage(int pos)
        {
            fillCalendar.setTimeInMillis(calendar.getTimeInMillis());
            fillCalendar.add(Calendar.DAY_OF_MONTH, pos-1);
            View view = getChildAt(pos);
            if (view == null)
                return;

            ((TextView) view.findViewById(R.id.edit_event_page_day_of_week)).setText(formatWeek.format(fillCalendar.getTime()));

            ((DayLoadIndicator) view.findViewById(R.id.edit_event_page_dayLoad)).setSource(1);
        }

        public void update()
        {
            // Fills the middle page and recentres on it without animation, so the selected day
            // stays in the middle after any day change; the two neighbours are filled afterwards.
            fillPage(1);
            setCurrentItem(1, false);
            fillPage(0);
            fillPage(2);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A placeholder holding this index is removed so the real page can take its place.
            if (placeholders[position] != null)
            {
                container.removeView(placeholders[position]);
                placeholders[position] = null;
            }
            // ViewPager may ask for a later position before earlier ones. A placeholder page is
            // inserted for each missing lower index so that the new view lands at child index
            // position; for example, with no children and position 2, placeholders go to indexes 0
            // and 1.
            if (position >= getChildCount())
            {
                for (int i=getChildCount(); i < position; i++)
                {
                    View view = inflater.inflate(R.layout.sp_editor_event_indicator, container, false);
                    placeholders[i] = view;
                    container.addView(view, i);
                    fillPage(i);
                }

            }

            View view = inflater.inflate(R.layout.sp_editor_event_indicator, container, false);

            // Only real pages record their indicator; placeholders never enter inds.
            inds[position] = (DayLoadIndicator) view.findViewById(R.id.edit_event_page_dayLoad);

            container.addView(view, position);
            fillPage(position);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == (View) o);
        }
    }

    private class IndicatorPagerTransformer implements ViewPager.PageTransformer
    {
        @Override
        public void transformPage(View page, float position) {
            // position is the page's offset from the centre in page widths. Between -1 and 1,
            // alpha falls linearly with distance (-0.25 gives 0.75, 0.5 gives 0.5); outside that
            // range the page is hidden.
            if (position < -1)
                page.setVisibility(View.GONE);
            else if (position <= 0)
            {
                page.setVisibility(View.VISIBLE);
                ViewHelper.setAlpha(page, 1f + position);
            }
            else if (position <= 1)
            {
                page.setVisibility(View.VISIBLE);
                ViewHelper.setAlpha(page, 1f - position);
            }
            else
                page.setVisibility(View.GONE);
        }
    }

}
