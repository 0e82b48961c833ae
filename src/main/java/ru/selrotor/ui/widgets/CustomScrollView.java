package ru.selrotor.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling by touch can be switched off (while the editor's web view
 * scrolls itself).
 */
public class CustomScrollView extends ScrollView {

	private boolean enableScrolling = true;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEnableScrolling(boolean enableScrolling) {
		this.enableScrolling = enableScrolling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return enableScrolling && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enableScrolling && super.onTouchEvent(ev);
	}
}
