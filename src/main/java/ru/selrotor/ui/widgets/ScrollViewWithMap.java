package ru.selrotor.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * The scrolling list of the note's history, which holds maps: a gesture that starts on one of the
 * views added with addInterceptScrollView (a map) is left to that view instead of scrolling.
 */
public class ScrollViewWithMap extends ScrollView {

	private ArrayList<View> interceptViews = new ArrayList<View>();

	public ScrollViewWithMap(Context context) {
		super(context);
	}

	public ScrollViewWithMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addInterceptScrollView(View view) {
		if (view != null) interceptViews.add(view);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Rect rect = new Rect();
		for (View view : interceptViews) {
			if (view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
