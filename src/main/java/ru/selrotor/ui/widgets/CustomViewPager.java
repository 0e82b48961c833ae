/*
 * A ViewPager whose paging can be switched off, which shares touches with a second pager and wraps
 * its height to its first child. With paging on, it claims a gesture only when the gesture starts
 * in an edge zone that depends on the current page, and the dependent pager sees that event first.
 * With paging off, touches reach the children and onTouchEvent forwards them to the dependent
 * pager.
 */
package ru.selrotor.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {

    private boolean isPagingEnabled = true;
    private CustomViewPager dependentPager = null; //This ViewPager could handle input
    private int mLastTouchX;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Stays false while paging is off, so touches forwarded to the dependent pager are never
		// consumed here.
		boolean r = false;
        if (isPagingEnabled) {
	    	r = super.onTouchEvent(event);
        } else {
        	tryDelegateTouch(event);
        }
		return r;
    }

    private boolean tryDelegateTouch(MotionEvent ev) {
		return (null != dependentPager)?dependentPager.onTouchEvent(ev):false;
	}

    
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Set before the paging check and in view-local x, unlike the screen rawX tested below.
        mLastTouchX = (int)event.getX();
        if (isPagingEnabled) {
            // With a width of 1000, page 0 intercepts only past x 800, page 1 only before 300 and
            // page 2 only before 200; other pages intercept normally.
            switch (getCurrentItem()) {
	            case 0:
	                if (event.getRawX() > getWidth()*0.8) {
	                	tryDelegateTouch(event);
	                    return super.onInterceptTouchEvent(event);
	                }
	                return false;
	            case 1:
	            	if (event.getRawX() < getWidth()*0.3) {
	            		tryDelegateTouch(event);
	            		return super.onInterceptTouchEvent(event);
	            	}
	            	return false;
	            case 2:
	            	if (event.getRawX() < getWidth()*0.2) {
	            		tryDelegateTouch(event);
	            		return super.onInterceptTouchEvent(event);
	            	}
	            	return false;
	            default:
	                return super.onInterceptTouchEvent(event);
            }
        }

        return false;
    }

    public void setPagingEnabled(boolean b) {
        isPagingEnabled = b;
    }

    public void setDependentPager(CustomViewPager pager) {
        this.dependentPager = pager;
    }
    
    public int getLastTouchCoordinate() {
    	return mLastTouchX;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	if (wrapHeight) {
        	int width = getMeasuredWidth();
        	int height = getMeasuredHeight();
        	int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        
        	// Only the first child sets the height: a limit of 800 and a child of 300 gives a 300
        	// px pager. With no children the first-pass height stays.
        	if (getChildCount() > 0) {
            	View v = getChildAt(0);        	
            	v.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            	height = v.getMeasuredHeight();
        	}
    	    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    	} 
    }
}
