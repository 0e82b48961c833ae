/*
 * Forwards each scroll-position change to one optional listener as deltas. It also records the
 * latest touch coordinates on down and move events in the x and y fields.
 */
package ru.selrotor.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import params.EMP;

public class ObservableScrollView extends ScrollView 
{
	private OnScrollListener mScrollListener;
	double x,y;
	
	public ObservableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}

	@Override
	protected void onScrollChanged(int x, int y, int lastX, int lastY) 
	{
		super.onScrollChanged(x, y, lastX, lastY);
		
		
		EMP.d("scroll", "onScrollChanged(x: "+ x +", y: "+ y + ", lx: "+ lastX +", ly: "+ lastY + ");");

		if (mScrollListener != null)
		{			
			// Both deltas are old minus new. A horizontal move from 20 to 5 gives 15. The vertical
			// delta is halved in int arithmetic before widening, so going from 41 to 30 gives 5.
			mScrollListener.onScrollChanged(this, (-(x) + lastX), ((lastY-y)/2));
		}
	}

	public void setOnScrollListener(OnScrollListener listener)
	{
		mScrollListener = listener;
	}

	public static interface OnScrollListener 
	{		
		void onScrollChanged(ObservableScrollView scrollView, int hDelta, float vDelta);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				x = ev.getX();
				y = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				x = ev.getX();
				y = ev.getY();
				break;
		}
		
		return super.onTouchEvent(ev);
	}
	
	
	
}
