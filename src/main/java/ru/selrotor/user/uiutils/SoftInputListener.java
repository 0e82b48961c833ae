/*
 * Reports each change in the height it is offered during measuring to an optional listener, before
 * measuring itself. This lets a layout that shrinks, for example when the soft keyboard opens, be
 * detected.
 */
package ru.selrotor.user.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SoftInputListener extends RelativeLayout{

	private OnSoftKeyboardListener onSoftKeyboardListener;
	
	public SoftInputListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoftInputListener(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		if(this.onSoftKeyboardListener!=null)
		{
			
			
			// The diff is the previous measured height minus the new one, so going from 1200 to
			// 800 gives 400. On the first pass the old height is 0, so a negative diff is
			// reported.
			int new_height = View.MeasureSpec.getSize(heightMeasureSpec);
			int old_height = this.getMeasuredHeight();
			
			// report height changes, e.g. when the soft keyboard appears
			if(old_height != new_height)
				this.onSoftKeyboardListener.onChange(old_height - new_height);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}	
	
	public final void setOnSoftKeyboardListener(OnSoftKeyboardListener e) 
	{
		onSoftKeyboardListener = e;
	}

	public interface OnSoftKeyboardListener
	{
		public void onChange(int diff);
	}
		
}
