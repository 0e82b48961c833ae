package ru.selrotor.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * A horizontally scrolling list of adapter views. A vertical fling on an item removes it when the
 * adapter implements IRemoveFromView; rotateTo turns the items against the device rotation.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	private int rotation;

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void rotateTo(int degrees) {
		rotation = degrees;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).animate().rotation(-degrees).setDuration(200).start();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getAnimation() == null) {
				child.setRotation(-rotation);
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 != null && Math.abs(velocityY) > 2 * Math.abs(velocityX) && getAdapter() instanceof IRemoveFromView) {
			int position = pointToPosition((int) e1.getX(), (int) e1.getY());
			if (position != INVALID_POSITION) {
				((IRemoveFromView) getAdapter()).onRemoveCallbackFromView(position);
				return true;
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
